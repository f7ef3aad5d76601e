/*
 * Small numeric helpers; the CRC table is filled once in the static block and then read by
 * crc64Long one byte at a time.
 */
package com.oblatix.gallery.common;

public class Utils {
    // CRC-64 (ECMA-182, reflected) lookup table
    private static final long[] CRC_TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                // Each entry is its index shifted right eight times, folding in the polynomial
                // whenever a one bit drops out.
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
            }
            CRC_TABLE[i] = c;
        }
    }

    public static float clamp(float x, float min, float max) {
        // If min exceeds max, max wins: clamp(5, 10, 3) returns 3.
        return x > max ? max : x < min ? min : x;
    }

    public static int clamp(int x, int min, int max) {
        return x > max ? max : x < min ? min : x;
    }

    public static long crc64Long(byte[] buffer) {
        long crc = -1L;
        for (byte b : buffer) {
            // The byte is sign-extended before the XOR, so & 0xff keeps the table index within
            // 0..255.
            crc = CRC_TABLE[(int) (crc ^ b) & 0xff] ^ (crc >>> 8);
        }
        return ~crc;
    }

    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }
}
