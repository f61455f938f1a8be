/*
 * Drives ProtoReader over hand-built protobuf wire bytes: each read method in turn, nested
 * messages through a small parser, skipping of unknown fields, and the checks on truncated input
 * and recursion depth.
 */
package app.core;

import com.google.protobuf.Int32Value;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProtoReaderTest {
    /**
     * Minimal message parser: reads tag 8 into Int32Value's value, skips any other field, and
     * stops when readTag returns 0 at the end of the input or at the end of the nested message's
     * length.
     */
    static final ProtoParser<Int32Value> PARSER = (input, registry) -> {
        Int32Value.Builder inner = Int32Value.newBuilder();
        for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
            if (tag == 8) {
                inner.setValue(input.readInt32());
            } else {
                input.skipField(tag);
            }
        }
        return inner.build();
    };

    private static byte[] bytes(int... values) {
        // Narrows each int to a byte, so values above 127 such as 0x96 become negative bytes with
        // the same bit pattern.
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void readsFieldsNestedMessagesAndSkipsUnknown() throws Exception {
        byte[] data = bytes(0x08, 0x96, 0x01, 0x12, 0x02, 'h', 'i', 0x1a, 0x02, 0x08, 0x05,
                0x25, 0x01, 0x02, 0x00, 0x00, 0x28, 0x03, 0x32, 0x01, 0xff, 0x3a, 0x02, 0x07, 0x09);
        ProtoReader reader = ProtoReader.newInstance(data, 0, data.length);
        // readTag returns the whole tag, field number and wire type together, which is why the
        // expected values are 8, 0x12, 0x1a and so on rather than bare field numbers.
        assertEquals(8, reader.readTag());
        assertEquals(150, reader.readInt32());
        assertEquals(0x12, reader.readTag());
        assertEquals("hi", reader.readStringRequireUtf8());
        assertEquals(0x1a, reader.readTag());
        // readMessage limits PARSER to the nested length, so PARSER's loop ends at the nested
        // message's end and not at the buffer's end.
        assertEquals(5, reader.readMessage(PARSER, null).getValue());
        assertEquals(0x25, reader.readTag());
        assertEquals(0x201, reader.readFixed32());
        assertEquals(0x28, reader.readTag());
        assertEquals(-2, reader.readSInt32());
        // skipField returns true for an ordinary field it skipped, as opposed to an end-group
        // marker.
        assertTrue(reader.skipField(reader.readTag()));
        assertEquals(0x3a, reader.readTag());
        assertArrayEquals(bytes(7, 9), reader.readByteString().toByteArray());
        // 0 marks the end of the input.
        assertEquals(0, reader.readTag());
    }

    @Test
    public void rejectsTruncatedInputAndDeepNesting() throws Exception {
        byte[] data = bytes(0x12, 0x05, 'h', 'i');
        ProtoReader reader = ProtoReader.newInstance(data, 0, data.length);
        reader.readTag();
        try {
            // The declared length runs past the two bytes that are left, so readString throws
            // instead of reading beyond the buffer.
            reader.readString();
            fail();
        } catch (InvalidProtocolBufferException expected) {
        }
        byte[] nested = bytes(0x02, 0x08, 0x01);
        reader = ProtoReader.newInstance(nested, 0, nested.length);
        // setRecursionLimit returns the previous limit, 100 on a new reader; with 0, any nested
        // message already exceeds it.
        assertEquals(100, reader.setRecursionLimit(0));
        try {
            reader.readMessage(PARSER, null);
            fail();
        } catch (InvalidProtocolBufferException expected) {
        }
    }
}
