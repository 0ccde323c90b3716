package se.dradedex.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;

/**
 * Converts raw PCM samples written in one format to another sample layout of the same size: signed
 * or unsigned, big or little endian. Bytes of a sample split over two writes are kept until the
 * sample is complete.
 */
public class WaveRecodingOutputStream extends FilterOutputStream {

    private final boolean flipSign;
    private final boolean swapBytes;
    private final boolean outBigEndian;
    private final int bytesPerSample;
    /**
     * Holds the bytes of one sample until it is complete. filled counts them and carries over
     * between writes.
     */
    private final byte[] sample;
    private int filled;

    public WaveRecodingOutputStream(AudioFormat inFormat, AudioFormat outFormat, OutputStream out) {
        super(out);
        // Only PCM to PCM of the same bit size is accepted. Sample rate and channel count are not
        // compared.
        if (!isPCM(inFormat.getEncoding()) || !isPCM(outFormat.getEncoding())
                || inFormat.getSampleSizeInBits() != outFormat.getSampleSizeInBits()) {
            throw new IllegalArgumentException("Unsupported conversion: " + inFormat + " to " + outFormat);
        }
        // Rounds up to whole bytes, so 24 bits give 3 and 8 bits give 1.
        this.bytesPerSample = Math.max(1, (inFormat.getSampleSizeInBits() + 7) / 8);
        // Signed and unsigned differ only in the sign bit, so flipping that bit converts either
        // way.
        this.flipSign = !inFormat.getEncoding().equals(outFormat.getEncoding());
        // Single-byte samples have no byte order and are never swapped.
        this.swapBytes = bytesPerSample > 1 && inFormat.isBigEndian() != outFormat.isBigEndian();
        this.outBigEndian = outFormat.isBigEndian();
        this.sample = new byte[bytesPerSample];
    }

    private static boolean isPCM(Encoding encoding) {
        return Encoding.PCM_SIGNED.equals(encoding) || Encoding.PCM_UNSIGNED.equals(encoding);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Sized for whole samples only. With 1 byte pending, 2-byte samples and len 5, (1+5)/2*2 =
        // 6 bytes come out.
        byte[] converted = new byte[(filled + len) / bytesPerSample * bytesPerSample];
        int n = 0;
        for (int i = off; i < off + len; i++) {
            sample[filled++] = b[i];
            if (filled == bytesPerSample) {
                filled = 0;
                // The swap comes first, so afterwards the sign byte is found by the output layout.
                if (swapBytes) {
                    for (int j = 0; j < bytesPerSample / 2; j++) {
                        byte t = sample[j];
                        sample[j] = sample[bytesPerSample - 1 - j];
                        sample[bytesPerSample - 1 - j] = t;
                    }
                }
                if (flipSign) {
                    // The sign bit is in the most significant byte of the output layout
                    sample[outBigEndian ? 0 : bytesPerSample - 1] ^= (byte) 0x80;
                }
                // sample is reused for the next sample, so its bytes are copied out now.
                System.arraycopy(sample, 0, converted, n, bytesPerSample);
                n += bytesPerSample;
            }
        }
        // Only complete samples are written. A write that completes none passes zero bytes, and
        // leftover bytes wait in sample for a later write.
        out.write(converted, 0, n);
    }
}
