#!/bin/bash
# Builds the native stand-in libopensslwrapper.so into target/native (placeholder until the wrapper is written)
mkdir -p target/native
