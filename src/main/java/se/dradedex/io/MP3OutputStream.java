/*
 * Collects written PCM bytes in a block the size of the encoder's PCM buffer and passes each full
 * block to the LAME encoder, writing its MP3 bytes to the output. Closing encodes any partly
 * filled block and writes the encoder's final frames. It then releases the encoder and closes the
 * output even if encoding failed; a second close does nothing.
 */
package se.dradedex.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Encodes signed PCM audio written to it as MP3 (variable bit rate) into the output stream.
 * Closing it writes the last frames and closes the output.
 */
public class MP3OutputStream extends OutputStream {

    private final OutputStream out;
    private final LameEncoder encoder;
    private final byte[] pcm;
    private final byte[] mp3;
    private int filled;
    private boolean closed;

    public MP3OutputStream(AudioFormat format, OutputStream out) {
        this.out = out;
        this.encoder = new LameEncoder(format, LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO,
                LameEncoder.QUALITY_MIDDLE, true);
        this.pcm = new byte[encoder.getPCMBufferSize()];
        this.mp3 = new byte[encoder.getMP3BufferSize()];
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // Copies only what fits: with a 4096-byte buffer already holding 4000 bytes, a
            // 300-byte write copies 96, encodes, then loops to copy the remaining 204 into the
            // emptied buffer.
            int n = Math.min(len, pcm.length - filled);
            System.arraycopy(b, off, pcm, filled, n);
            filled += n;
            off += n;
            len -= n;
            if (filled == pcm.length) {
                encode();
            }
        }
    }

    private void encode() throws IOException {
        if (filled > 0) {
            int n = encoder.encodeBuffer(pcm, 0, filled, mp3);
            out.write(mp3, 0, n);
            filled = 0;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            encode();
            int n = encoder.encodeFinish(mp3);
            out.write(mp3, 0, n);
        } finally {
            encoder.close();
            out.close();
        }
    }
}
