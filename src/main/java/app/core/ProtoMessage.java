package app.core;

/**
 * A message read by a {@link ProtoParser}.
 */
public interface ProtoMessage {
}
