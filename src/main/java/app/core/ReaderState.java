package app.core;

/**
 * State a parser keeps on a {@link ProtoReader} while it reads; the reader itself never uses it.
 */
public interface ReaderState {
}
