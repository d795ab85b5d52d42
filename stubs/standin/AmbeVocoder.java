package standin;

/**
 * STAND-IN for an AMBE+2 vocoder, which no served package provides. It is no part of the app: it
 * lets DmrAudio turn microphone PCM into 72-bit voice frames and back, one call each way.
 *
 * A real AMBE+2 vocoder models speech (pitch, voicing, spectral envelope) and codes it, with FEC,
 * into 72 bits per 20 ms. This one keeps only the level: encode() writes the RMS of the 160 PCM
 * samples (20 ms at 8 kHz) into the first two bytes of the 9-byte frame, the rest stays zero;
 * decode() gives back 160 samples of a 500 Hz tone with that RMS. Speech is not intelligible
 * through it, and frames from a real AMBE+2 coder decode to a tone at a level their first bytes
 * happen to give.
 */
public final class AmbeVocoder {
    public static final int SAMPLES = 160, FRAME_BYTES = 9;

    private AmbeVocoder() {}

    /** 160 PCM samples -> one 72-bit frame (9 bytes). */
    public static byte[] encode(short[] pcm) {
        double sum = 0;
        for (int i = 0; i < SAMPLES; i++) sum += (double) pcm[i] * pcm[i];
        int rms = (int) Math.min(32767, Math.round(Math.sqrt(sum / SAMPLES)));
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) (rms >> 8);
        frame[1] = (byte) rms;
        return frame;
    }

    /** One 72-bit frame -> 160 PCM samples; 160 samples are ten whole periods, so frames join. */
    public static short[] decode(byte[] frame) {
        int rms = ((frame[0] & 0x7f) << 8) | (frame[1] & 0xff);
        double amp = Math.min(32767, rms * Math.sqrt(2));
        short[] pcm = new short[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) pcm[i] = (short) Math.round(amp * Math.sin(2 * Math.PI * i / 16));
        return pcm;
    }
}
