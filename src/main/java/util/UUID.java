/*
 * Prints a time value and a clock-sequence-and-node value from UUIDGen as a hyphenated hex id.
 */
package util;

/**
 * A time-based id from UUIDGen, printed 8-4-4-4-12 in lower-case hex.
 */
public final class UUID {
    private final long time = UUIDGen.newTime();
    private final long clockSeqAndNode = UUIDGen.getClockSeqAndNode();

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(36);
        // time fills the first three groups: its top 32 bits, then bits 16 to 31, then the low 16.
        Hex.append(b, (int) (time >> 32));
        b.append('-');
        Hex.append(b, (short) (time >> 16));
        b.append('-');
        Hex.append(b, (short) time);
        b.append('-');
        Hex.append(b, (short) (clockSeqAndNode >> 48));
        b.append('-');
        Hex.append(b, clockSeqAndNode, 12);
        return b.toString();
    }
}
