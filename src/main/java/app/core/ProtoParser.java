package app.core;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

/**
 * Reads one message's fields from a {@link ProtoReader} until it is at its end.
 */
public interface ProtoParser<T extends MessageLite> {
    T parsePartialFrom(ProtoReader input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;
}
