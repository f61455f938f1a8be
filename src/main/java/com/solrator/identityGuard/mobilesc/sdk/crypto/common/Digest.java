/*
 * Abstract incremental hash: callers feed bytes through the bounds-checked update, which passes
 * only valid, non-empty ranges to a subclass's updateInternal, then call digest for the result.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public abstract class Digest {
    private byte[] m_oneByte;

    public abstract void reset();

    public final void update(final byte[] input, final int offset, final int len) {
        // A null array or zero length is a silent no-op, checked before the bounds, so offset -5
        // with len 0 throws nothing.
        if (   input == null
            || len == 0) {
            return;
        }
        if (   offset < 0
            || offset > input.length
            || len < 0
            || (offset + len) < 0
            || (offset + len) > input.length) {
            throw new IndexOutOfBoundsException();
        }
        updateInternal(input, offset, len);
    }

    public abstract void updateInternal(final byte[] input, final int offset, final int len);

    public abstract byte[] digest();

    public abstract int getDigestLength();
}
