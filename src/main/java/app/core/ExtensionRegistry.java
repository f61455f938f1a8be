package app.core;

/**
 * Handed by {@link ProtoReader#readMessage} to the message's parser for looking up extensions;
 * no extensions are known here.
 */
public final class ExtensionRegistry {
}
