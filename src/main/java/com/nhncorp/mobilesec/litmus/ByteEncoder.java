package com.nhncorp.mobilesec.litmus;

/**
 * Reversible byte encoding of the report fields and of the config data: each byte is XORed with
 * one fixed key, so encoding the result again gives the input back.
 */
public final class ByteEncoder {
    private static final int KEY = 0x5A;

    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY);
        }
        return out;
    }
}
