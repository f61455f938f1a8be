/*
 * Checks BtMessage parsing and building against raw hex frames, with rejected asserting that a
 * frame is refused by an IllegalArgumentException. The presence test also sets the static
 * clientMode and resets it in finally.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The reader protocol's framing: two length bytes (code and body), two code bytes, the body. */
public class BtMessageTest {
    private static void rejected(boolean isRequest, String hex) {
        try {
            new BtMessage(isRequest, HexUtils.fromHexString(hex));
            fail("accepted " + hex);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void framesCarryTheirLengthAndCode() {
        // Code 5 with a 3-byte body gives length 5 (2 code bytes plus 3 body bytes), so the frame
        // is 00 05, 00 05, 01 02 03.
        BtMessage message = new BtMessage(false, 5, new byte[] {1, 2, 3});
        assertEquals("00 05 00 05 01 02 03 ", message.toString());
        BtMessage parsed = new BtMessage(true, message.toBytes());
        assertEquals(5, parsed.getCode());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getBody());
        // Refused: a length of 5 with only 3 bytes after it, a length of 3 with 4 after it, and a
        // frame too short to hold a length.
        rejected(true, "0005000501");
        rejected(true, "000300050102");
        rejected(true, "00");
    }

    @Test
    public void presenceNeedsVersionZeroAndIsAnsweredByKeyHash() {
        rejected(true, "000800010001AABBCCDD");
        rejected(true, "00050001000011");
        // Version 0 with a 4-byte hash is accepted; the reply body ends in 02 when the given key
        // hash matches and in 01 when it does not, here for an empty array.
        BtMessage presence = new BtMessage(true, HexUtils.fromHexString("000800010000AABBCCDD"));
        assertEquals("00 06 00 01 00 00 00 02 ", presence.respondToKeyHash(HexUtils.fromHexString("AABBCCDD")).toString());
        assertEquals("00 06 00 01 00 00 00 01 ", presence.respondToKeyHash(new byte[0]).toString());
        BtMessage.clientMode = true;
        try {
            assertEquals("00 06 00 01 00 00 00 02 ", presence.respondToKeyHash(HexUtils.fromHexString("AABBCCDD")).toString());
        } finally {
            BtMessage.clientMode = false;
        }
        // A session key request carries a whole 2048-bit modulus.
        rejected(true, "000400020102");
    }

    @Test
    public void outgoingCodesStopAtTheBadCommandReply() {
        assertEquals(9, new BtMessage(false, 9, null).getCode());
        try {
            new BtMessage(false, 10, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
