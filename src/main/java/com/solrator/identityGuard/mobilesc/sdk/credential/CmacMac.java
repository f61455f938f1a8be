package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

/**
 * CMAC as a MacSpi. It runs the given block cipher in CBC mode without padding and pads itself.
 * Only 8- or 16-byte blocks are accepted, and the tag is one block long.
 */
public class CmacMac extends MacSpi {

    /**
     * Only the first blockSize bytes are used, as the CBC IV.
     */
    private static final byte[] ZERO_IV = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] ZERO_BLOCK_16 = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] ZERO_BLOCK_8 = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private Cipher cipher;
    private byte[] subkey1;
    private byte[] subkey2;
    private byte[] buffer;

    private int bufferedCount;
    private int processedLength;

    private byte padMarker = 0;

    private Key key;
    private AlgorithmParameterSpec iv;

    private int blockSize;
    private int macLength;

    /**
     * Providers are tried in order: Entrust, IAIK, then the platform default. If none has the
     * cipher, a SecurityException is thrown.
     */
    public CmacMac(String underlyingAlgorithm) {
        String algorithm = underlyingAlgorithm + "/CBC/NoPadding";// avoid padding by cipher
        // use the Entrust provider if possible...
        try {
            this.cipher = Cipher.getInstance(algorithm, "Entrust");
        } catch (GeneralSecurityException ex2) {
            try {
                this.cipher = Cipher.getInstance(algorithm, "IAIK");
            } catch (GeneralSecurityException ex) {
                try {
                    // try default provided...
                    this.cipher = Cipher.getInstance(algorithm);
                } catch (GeneralSecurityException gce) {
                    // need to have a CSP
                    throw new SecurityException("This DAC algorithm requries a JCA/JCE cryptographic service provider (CSP) be installed that supports the '" + algorithm + "' cipher algorithm", gce);
                }
            }
        }

        blockSize = cipher.getBlockSize();
        macLength = blockSize;
        buffer = new byte[blockSize];
    }

    /*
     * Doubles a block for subkey generation: shift left by one bit and
     * xor in the reduction constant if the high bit was set.
     */
    private byte[] doubleBlock(byte[] value, byte reductionByte) {
        byte result[] = new byte[blockSize];
        byte old = value[0];
        // shift the input
        for (int index = 0; index < (blockSize - 1); index++) {
            result[index] = (byte) ((value[index] << 1)
                    | ((value[(index + 1)] & 0xff) >>> 7));
        }

        // with left shift, shift in 0 to right-most bit
        result[(blockSize - 1)] = (byte) (value[(blockSize - 1)] << 1);

        // xor if old block's high bit was set
        result[(blockSize - 1)] ^= (old & 0x80) == 0 ? (byte) 0x00 : reductionByte;

        return result;
    }

    private byte[] xorBlocks(byte[] a, byte[] b) {
        byte[] result = new byte[blockSize];

        for (int index = 0; index < blockSize; index++) {
            result[index] = (byte) (a[index] ^ b[index]);
        }

        return result;
    }

    public void acceptParams(AlgorithmParameterSpec params) {
    }

    @Override
    public final byte[] engineDoFinal() {

        // see if there is extra data and handle if needed without AndFinal which resets
        byte[] tag = new byte[0];
        try {
            // Zero means the input is a whole number of blocks. engineUpdate then holds the last
            // full block in buffer, so bufferedCount equals blockSize. Example: 20 bytes with
            // 16-byte blocks gives padIndex 4, and the final block is 4 data bytes, 0x80 and 11
            // zeros.
            int padIndex = (processedLength + bufferedCount) % blockSize;

            // handle special empty message data cases BEFORE normal handling
            if ((processedLength == 0) && (padIndex == 0) && (bufferedCount == 0)) {
                // nothing was passed into the MAC,
                // so use a copy of a zero block as the buffer
                if (blockSize == 16) {
                    buffer = ZERO_BLOCK_16.clone();
                } else {
                    buffer = ZERO_BLOCK_8.clone();
                }
                // Forces empty input down the padded path: one block of 0x80 and zeros, xored with
                // subkey2.
                padIndex = buffer.length;
            }

            if (padIndex != 0)
            {
                // data is neither empty or an even block length, so pad
                buffer[bufferedCount] = (byte) 0x80;
                for (int i = (bufferedCount + 1); i < buffer.length; i++) {
                    buffer[i] = 0x00;
                }

                buffer = xorBlocks(buffer, subkey2);
                // doFinal ends the CBC chain, and the last ciphertext block is the MAC.
                tag = cipher.doFinal(buffer);
            } else {
                // data is of even block size multiple, so xor in subkey1 (and
                // not subkey2)
                buffer = xorBlocks(buffer, subkey1);
                tag = cipher.doFinal(buffer);
            }

        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(
                    "Internal padding routine must ensure a proper block size",
                    e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(
                    "padding error can only occur on decryption, MACing must only use encryption",
                    e);
        }

        int tagLength = tag.length;

        if (tagLength == 0) {
            tag = buffer;
            tagLength = tag.length;
        }

        // if not the same then need to truncate onto output
        engineReset();

        // The reset above restarts the chain with the zero IV for the next message. Longer cipher
        // output is cut to its final block, since macLength is only ever set to blockSize.
        if (tagLength == macLength) {
            return tag;
        } else {
            byte[] shortenedTag = new byte[macLength];
            System.arraycopy(tag, tagLength - blockSize, shortenedTag, 0, macLength);
            return shortenedTag;
        }
    }

    @Override
    public final int engineGetMacLength() {
        return macLength;
    }

    /**
     * This routine may not necessarily be "pure." If sent a null value for
     * params, then it will expect that we should use a default value.
     */
    @Override
    public final void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (key == null) {
            throw new IllegalArgumentException("'key' cannot be null");
        }
        // Subkey reduction constants exist only for 64- and 128-bit blocks.
        if (!((blockSize == 16) || (blockSize == 8))) {
            throw new IllegalArgumentException(
                    "BlockSize must be either 8 or 16 bytes");
        }

        processedLength = 0;
        bufferedCount = 0;
        this.key = key;

        // Generate L by encrypting a zero block
        byte[] encryptedZeroBlock = null;
        // The low byte of the reduction constant: 0x87 for 128-bit blocks, 0x1b for 64-bit blocks.
        byte reductionValue = (byte) 0xff;

        try {
            if (blockSize == 16) {
                // block size 16 == 128 bits
                reductionValue = (byte) 0x87;

                cipher
                        .init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
                                ZERO_BLOCK_16));
                encryptedZeroBlock = cipher.doFinal(ZERO_BLOCK_16);
            } else {
                // block size 8 = 64 bits
                reductionValue = (byte) 0x1b;

                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
                        ZERO_BLOCK_8));
                encryptedZeroBlock = cipher.doFinal(ZERO_BLOCK_8);
            }
        } catch (BadPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        }

        // K1 = double(L) and K2 = double(K1). K1 masks a complete final block and K2 a padded one.
        subkey1 = doubleBlock(encryptedZeroBlock, reductionValue);
        subkey2 = doubleBlock(subkey1, reductionValue);

        // using CBC, so a zero IV is needed
        iv = new IvParameterSpec(ZERO_IV, 0, blockSize);

        // Re-initialized after subkey derivation so the message chain starts fresh from the zero
        // IV.
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        // acceptParams changes nothing, so a non-null spec leaves macLength at its previous value.
        if (params == null) {
            macLength = blockSize;
        } else {
            acceptParams(params);
        }
    }

    @Override
    public final void engineReset() {
        processedLength = 0;
        bufferedCount = 0;

        // The partial block is cleared, and the cipher re-init below drops any chained CBC state.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0x00;
        }

        // reset the cipher by reinitializing it with the IV; key and params
        // were already checked in engineInit, so failures here are unexpected
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(
                    "Key should have already been checked for validity in a previous initialize operation",
                    e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(
                    "Algorithm parameters should have already been checked for validity in a previous initialize operation",
                    e);
        }
    }

    @Override
    public final void engineUpdate(byte input) {
        engineUpdate(new byte[]{input}, 0, 1);
    }

    @Override
    public final void engineUpdate(byte[] data, int offset, int dataLength) {
        int dataBufferedCount = 0;
        // Top up a partly filled buffer first. If the input fits, even when it fills the block
        // exactly, it stays buffered and nothing is encrypted yet. Example: 10 bytes buffered plus
        // 6 more gives bufferedCount 16 with no cipher call.
        if (bufferedCount != 0) {
            dataBufferedCount = blockSize - bufferedCount;

            // still under the block size, so we write to buffer
            if (dataBufferedCount >= dataLength) {
                System.arraycopy(data, offset, buffer, bufferedCount, dataLength);
                bufferedCount += dataLength;
                return;
            }
            System.arraycopy(data, offset, buffer, bufferedCount, dataBufferedCount);
            cipher.update(buffer, 0, blockSize);

            offset += dataBufferedCount;
            dataLength -= dataBufferedCount;
            processedLength += blockSize;
            bufferedCount = 0;
        }

        // Whole blocks go straight to the cipher, but the last block, partial or full, stays
        // buffered for engineDoFinal. With 16-byte blocks, 32 bytes encrypt one block and buffer
        // 16, and 20 bytes encrypt one block and buffer 4.
        int num_blocks = dataLength / blockSize;
        padMarker = 0;

        int lastBlockLength = dataLength % blockSize;

        // when the block size divides the data evenly, keep the last full
        // block buffered so that engineDoFinal can process it
        if ((num_blocks > 0) && (lastBlockLength <= 0)) {
            num_blocks--;
            lastBlockLength = blockSize;
        } else if (num_blocks > 0) {
            padMarker = (byte) 0x80;
        }

        while (--num_blocks >= 0) {
            cipher.update(data, offset, blockSize);
            offset += blockSize;
            processedLength += blockSize;
        }

        System.arraycopy(data, offset, buffer, 0, lastBlockLength);
        // Ranges from 1 to blockSize after non-empty input, and is 0 only when nothing is held.
        bufferedCount = lastBlockLength;
    }
}
