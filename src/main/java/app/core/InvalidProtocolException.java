package app.core;

import java.io.IOException;

/**
 * Input that is not a well-formed protocol message.
 */
public class InvalidProtocolException extends IOException {

    public InvalidProtocolException(String message) {
        super(message);
    }
}
