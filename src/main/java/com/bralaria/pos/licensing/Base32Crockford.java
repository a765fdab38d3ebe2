package com.bralaria.pos.licensing;

/**
 * Base32 in Douglas Crockford's alphabet (no I, L, O or U), used for the
 * licence key and the super-admin challenge codes. Bits are taken most
 * significant first; the last character is padded with zero bits.
 */
public final class Base32Crockford {

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

    private Base32Crockford() { }

    /** Encodes {@code data} as upper-case Crockford Base32, without separators. */
    public static String encode(byte[] data) {
        // Capacity is the character count, rounded up: 2 bytes are 16 bits, giving (16 + 4) / 5 =
        // 4 characters.
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            // bits never exceeds 12, so the high bits that shift out of buffer are never read.
            while (bits >= 5) {
                sb.append(ALPHABET[(buffer >> (bits - 5)) & 0x1F]);
                bits -= 5;
            }
        }
        // Leftover bits are shifted up and zero-padded: 16 bits leave 1 bit, which is followed by
        // four zero bits.
        if (bits > 0) sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1F]);
        return sb.toString();
    }

    /**
     * Decodes a Crockford Base32 string. Lower case is accepted, and I/L read as 1 and O as 0.
     * Trailing bits that do not fill a byte are dropped.
     *
     * @throws IllegalArgumentException on a character outside the alphabet
     */
    public static byte[] decode(String s) {
        // Length rounds down: 4 characters are 20 bits, giving 2 bytes, and the spare 4 bits are
        // dropped.
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (int i = 0; i < s.length(); i++) {
            buffer = (buffer << 5) | value(s.charAt(i));
            bits += 5;
            if (bits >= 8) {
                // The cast keeps only the low 8 bits, so older bits left in buffer need no
                // masking.
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    private static int value(char c) {
        char u = Character.toUpperCase(c);
        if (u == 'O') return 0;
        if (u == 'I' || u == 'L') return 1;
        for (int i = 0; i < ALPHABET.length; i++) {
            if (ALPHABET[i] == u) return i;
        }
        throw new IllegalArgumentException("Not a Base32 character: " + c);
    }
}
