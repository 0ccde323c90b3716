package se.dradedex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

/**
 * Measures the level of signed PCM audio written to it and passes the bytes on to the output
 * stream, if one is set. About 20 times a second of audio the peak sample value (0 to
 * Short.MAX_VALUE, scaled to 16 bits) is reported to the refresh listener. The output can be set
 * or changed while writing.
 */
public class VUOutputStream extends OutputStream {

    private final AudioFormat format;
    /**
     * Volatile so that a setOut from another thread is seen by the next write, flush or close.
     */
    private volatile OutputStream out;
    private Consumer<Integer> onRefresh;
    private final int bytesPerSample;
    private final int samplesPerRefresh;
    /**
     * Holds the bytes of one sample while it is incomplete, so a sample split over two writes is
     * still measured once.
     */
    private final byte[] partial;
    private int partialLength;
    private int samples;
    private int peak;

    public VUOutputStream(AudioFormat format, OutputStream out) {
        this.format = format;
        this.out = out;
        // Rounds bits up to whole bytes: 8 bits give 1, 16 give 2, 24 give 3. At least 1, so
        // partial is never empty.
        this.bytesPerSample = Math.max(1, (format.getSampleSizeInBits() + 7) / 8);
        // Counts samples over all channels. 44100 Hz stereo gives 44100*2/20 = 4410 samples per
        // report, about a twentieth of a second of audio.
        this.samplesPerRefresh = Math.max(1, (int) (format.getSampleRate() * format.getChannels() / 20));
        this.partial = new byte[bytesPerSample];
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOut() {
        return out;
    }

    public void onRefresh(Consumer<Integer> onRefresh) {
        this.onRefresh = onRefresh;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            partial[partialLength++] = b[i];
            if (partialLength == bytesPerSample) {
                partialLength = 0;
                measure(sample());
            }
        }
        // Read once, so a setOut between the null check and the write cannot change the target.
        // The level is measured even when no output is set.
        OutputStream o = out;
        if (o != null) {
            o.write(b, off, len);
        }
    }

    /** The sample in partial, scaled to 16 bits. */
    private int sample() {
        // Only the two most significant bytes are used, so 24- and 32-bit samples are cut down to
        // 16 bits.
        int msb = format.isBigEndian() ? 0 : bytesPerSample - 1;
        // The byte is sign-extended, which keeps signed samples negative after the shift.
        int value = partial[msb];
        int next = format.isBigEndian() ? 1 : bytesPerSample - 2;
        if (bytesPerSample > 1) {
            value = (value << 8) | (partial[next] & 0xff);
        } else {
            // An 8-bit sample is moved into the high byte, so 0x7f becomes 0x7f00.
            value <<= 8;
        }
        if (AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding())) {
            // Unsigned samples are recentred on zero: 0x8000 gives 0 and 0x0000 gives -32768.
            value = (value & 0xffff) - 0x8000;
        }
        return value;
    }

    private void measure(int sample) {
        // Math.abs(-32768) is 32768, one above Short.MAX_VALUE, hence the clamp.
        peak = Math.max(peak, Math.min(Short.MAX_VALUE, Math.abs(sample)));
        if (++samples >= samplesPerRefresh) {
            // Without a listener the interval still ends, and its peak is discarded.
            if (onRefresh != null) {
                onRefresh.accept(peak);
            }
            // Count and peak start over, so each report covers only its own interval.
            samples = 0;
            peak = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        OutputStream o = out;
        if (o != null) {
            o.flush();
        }
    }

    @Override
    public void close() throws IOException {
        OutputStream o = out;
        if (o != null) {
            o.close();
        }
    }
}
