/*
 * Writes numbers and byte arrays to an Appendable as fixed-width lowercase hex digits, and parses
 * hex text back into a long or short. Each append fills a char buffer from its last slot
 * backwards, taking the low nibble and then shifting right by 4, so the output is most-significant
 * first and padded to the full width of the type unless a width is given. Appending stops silently
 * at the first IOException, and the same Appendable is returned for chaining.
 */
package util;

import java.io.IOException;

public final class Hex {
    /**
     * Indexed by a nibble value 0-15.
     */
    private final static char[] DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    private Hex() {
    }  // no instances

    public static Appendable append(Appendable base, int input) {
        int i;
        // Eight digits cover 32 bits, so 255 gives "000000ff".
        int howLarge = 8;
        char[] buf = new char[howLarge];
        for (i = howLarge - 1; i > -1; --i) {
            buf[i] = DIGITS[input & 0xF];
            // The arithmetic shift copies the sign bit, so -1 gives "ffffffff"; the fixed loop
            // count ends it.
            input = input >> 4;
        }
        for (i = 0; i < howLarge; i++) {
            try {
                base.append(buf[i]);
            } catch (IOException e) {
                break;
            }
        }
        return base;
    }

    public static Appendable append(Appendable base, int input, int howLarge) {
        int i;
        // A width smaller than the type drops the high digits, so (0x1234, 2) gives "34". A larger
        // width pads with 0 for positive input and f for negative input.
        char[] buf = new char[howLarge];
        for (i = howLarge - 1; i > -1; --i) {
            buf[i] = DIGITS[input & 0xF];
            input = input >> 4;
        }
        for (i = 0; i < howLarge; i++) {
            try {
                base.append(buf[i]);
            } catch (IOException e) {
                break;
            }
        }
        return base;
    }

    public static Appendable append(Appendable base, long input) {
        int i;
        int howLarge = 16;
        char[] buf = new char[howLarge];
        for (i = howLarge - 1; i > -1; --i) {
            // The masked value is already 0-15, so the byte cast does not change the index.
            buf[i] = DIGITS[(byte) (input & 0xF)];
            input = input >> 4;
        }
        for (i = 0; i < howLarge; i++) {
            try {
                base.append(buf[i]);
            } catch (IOException e) {
                break;
            }
        }
        return base;
    }

    public static Appendable append(Appendable base, long input, int howLarge) {
        int i;
        char[] buf = new char[howLarge];
        for (i = howLarge - 1; i > -1; --i) {
            buf[i] = DIGITS[(byte) (input & 0xF)];
            input = input >> 4;
        }
        for (i = 0; i < howLarge; i++) {
            try {
                base.append(buf[i]);
            } catch (IOException e) {
                break;
            }
        }
        return base;
    }

    public static Appendable append(Appendable base, short input) {
        int i;
        int howLarge = 4;
        char[] buf = new char[howLarge];
        for (i = howLarge - 1; i > -1; --i) {
            buf[i] = DIGITS[input & 0xF];
            // Casting back to short keeps the value, and so the sign extension, within 16 bits.
            input = (short) (input >> 4);
        }
        for (i = 0; i < howLarge; i++) {
            try {
                base.append(buf[i]);
            } catch (IOException e) {
                break;
            }
        }
        return base;
    }

    public static Appendable append(Appendable base, short input, int howLarge) {
        int i;
        char[] buf = new char[howLarge];
        for (i = howLarge - 1; i > -1; --i) {
            buf[i] = DIGITS[input & 0xF];
            input = (short) (input >> 4);
        }
        for (i = 0; i < howLarge; i++) {
            try {
                base.append(buf[i]);
            } catch (IOException e) {
                break;
            }
        }
        return base;
    }

    public static Appendable append(Appendable base, byte[] input) {
        // Two characters per byte, so {0x0A, 0xFF} gives "0aff"; an empty array appends nothing.
        int howLarge = input.length << 1;
        char[] buf = new char[howLarge];
        int pos;
        for (int i = input.length-1; i > -1; --i) {
            pos = i * 2; //high nibble first
            // Masking with 0xF0 before the shift discards the sign bits a negative byte gains when
            // it is promoted to int.
            buf[pos] = DIGITS[(input[i] & 0xF0) >> 4];
            buf[pos+1] = DIGITS[input[i] & 0xF];
        }
        for (int i = 0; i < howLarge; i++) {
            try {
                base.append(buf[i]);
            } catch (IOException e) {
                break;
            }
        }
        return base;
    }

    /**
     * Reads characters from left to right and skips anything that is not a hex digit, so "0x1F"
     * yields 31. Digits after the 16th are ignored, and input with no digits returns 0.
     */
    public static long parseLong(final CharSequence input) {
        long ret = 0;
        byte place = 0;
        // Sixteen hex digits fill all 64 bits.
        for (int i = 0; i < input.length() && place < 16; ++i) {
            int value = input.charAt(i);
            switch (value) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // Subtracting '0' (48) turns the digit character into 0-9.
                    value -= 48;
                    place++;
                    // Shifting left and then ORing appends the new nibble as the lowest digit.
                    ret = ret << 4;
                    ret = ret | value;
                    break;
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    // 55 is 'A' minus 10, so 'A' to 'F' become 10 to 15.
                    value -= 55;
                    place++;
                    ret = ret << 4;
                    ret = ret | value;
                    break;
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    // 87 is 'a' minus 10.
                    value -= 87;
                    place++;
                    ret = ret << 4;
                    ret = ret | value;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Same scan capped at 4 digits, so "ffff" returns -1 as a short.
     */
    public static short parseShort(final String input) {
        short ret = 0;
        byte place = 0;
        for (int i = 0; i < input.length() && place < 4; ++i) {
            int value = input.charAt(i);
            switch (value) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    value -= 48;
                    place++;
                    ret = (short) (ret << 4);
                    ret = (short) (ret | value);
                    break;
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    value -= 55;
                    place++;
                    ret = (short) (ret << 4);
                    ret = (short) (ret | value);
                    break;
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    value -= 87;
                    place++;
                    ret = (short) (ret << 4);
                    ret = (short) (ret | value);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }
}
