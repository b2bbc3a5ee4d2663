package util;

final class UUIDGen
{
    private static long clockSeqAndNode = 0x8000000000000000L;

    public static long getClockSeqAndNode() {
        // Reset on every call to the variant bit: 31 random low bits plus a 14-bit random value at
        // bit 48.
        clockSeqAndNode = 0x8000000000000000L;
        long rand = (long) (Math.random() * 0x7FFFFFFFL);
        clockSeqAndNode += rand;
        /* Since Java is lacking a real MAC address and clock_seq facility,
         * we generate as an alternative a node started with a random number and a clock_seq composed of a 14 bit random number. 
         */
        clockSeqAndNode += ((long) (Math.random() * 0x3FFFL)) << 48;
        return clockSeqAndNode;
    }

    private static long lastTime = 0x8000000000000000L;
    
    // Returns a new time value; never returns the same time twice within one JVM.
	synchronized static public long newTime() {
		// Turns milliseconds since 1970 into 100-ns ticks since the UUID epoch of 1582-10-15.
		long time = System.currentTimeMillis() * 10000 + 0x01B21DD213814000L;
		// If the clock has not moved on, adding one keeps results strictly increasing.
		if (time > lastTime) {
			lastTime = time;
		} else {
			lastTime++;
			time = lastTime;
		}
		// time hi and version | time low | time mid
		return ((time >> 48) & 0xFFF) | 0x1000 | ((time << 32) | ((0xFFFF00000000L & time) >> 16));
	}
}
