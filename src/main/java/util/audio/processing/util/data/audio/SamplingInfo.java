/*
 * Holds sampling parameters as public mutable fields set by the constructor, with accessors for
 * sample size, sample rate and a fixed byte order.
 */
package util.audio.processing.util.data.audio;

public class SamplingInfo {
    public String name;
    public long chunkSizeInBytes;
    public short formatCode;
    public short numberOfChannels;
    public long samplesPerSecond;
    public short bitsPerSample;
    public long byteRate;


    public SamplingInfo(String name, long chunkSizeInBytes, short formatCode, short numberOfChannels, long samplesPerSecond, short bitsPerSample, long byteRate) {
        this.name = name;
        this.chunkSizeInBytes = chunkSizeInBytes;
        this.formatCode = formatCode;
        this.numberOfChannels = numberOfChannels;
        this.samplesPerSecond = samplesPerSecond;
        this.bitsPerSample = bitsPerSample;
        this.byteRate = byteRate;
    }

    /**
     * The short field widens to int without change of value.
     */
    public int getSampleSizeInBits() {
        return this.bitsPerSample;
    }

    public long getSampleRate() {
        return this.samplesPerSecond;
    }

    /**
     * Returns false for every instance, so callers always treat samples as little-endian whatever
     * the fields hold.
     */
    public boolean isBigEndian() {
        return false;
    }

}
