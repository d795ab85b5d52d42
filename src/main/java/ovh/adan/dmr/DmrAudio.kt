package ovh.adan.dmr

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import standin.AmbeVocoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/** Audio de la radio: reproducción de RX (AudioTrack 8 kHz) y captura del micro para TX. */
class DmrAudio {
    // tramas AMBE de 72 bits (9 octetos) por reproducir
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var running = false
    private var player: Thread? = null
    private var mic: AudioRecord? = null
    private var agc = 1f

    /** Arranca el hilo de reproducción. */
    fun start() {
        if (running) return
        running = true
        player = Thread(CallbackRunnable(3, AudioCallsignSource(this)), "dmr-rx-audio").apply { start() }
    }

    fun stop() {
        running = false
        player?.interrupt()
        player = null
        queue.clear()
    }

    /** Las 3 tramas AMBE de una ráfaga de voz. */
    fun play(frames: Array<ByteArray>) { for (f in frames) queue.offer(f) }

    private fun loop() {
        val n = AmbeVocoder.SAMPLES
        val track = if (Build.VERSION.SDK_INT >= 23) AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(8000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), n * 2 * 6)).build()
        else @Suppress("DEPRECATION") AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, n * 2 * 6, AudioTrack.MODE_STREAM)
        val out = ByteArray(n * 2)
        try {
            track.play()
            while (running) {
                val frame = try { queue.poll(300, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { break }
                // 300 ms sin tramas: fin de la recepción para el vúmetro
                if (frame == null) { AppState.rxLevel = 0f; continue }
                val pcm = AmbeVocoder.decode(frame)
                val rms = rms(pcm)
                // AGC lento: solo sube la voz floja (x1..x4) hacia AGC_TARGET
                if (AppState.rxAgc && rms > 50f) agc += ((AGC_TARGET / rms).coerceIn(1f, 4f) - agc) * 0.1f
                // expansor: por debajo del umbral, silencio
                val gate = AppState.rxExpander > 0 && rms < AppState.rxExpander * 100
                val g = if (AppState.rxMuted || gate) 0f else AppState.rxVolume * (if (AppState.rxAgc) agc else 1f)
                for (i in 0 until n) {
                    val s = (pcm[i] * g).coerceIn(-32768f, 32767f).toInt()
                    out[2 * i] = s.toByte(); out[2 * i + 1] = (s shr 8).toByte()
                }
                AppState.rxLevel = level(rms * g)
                track.write(out, 0, out.size)
            }
        } finally {
            AppState.rxLevel = 0f
            try { track.stop() } catch (_: Exception) {}
            track.release()
        }
    }

    /** Abre el micro (8 kHz, mono, 16 bits); false si no se puede. */
    fun openMic(): Boolean {
        return try {
            val size = maxOf(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200)
            val r = AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
            r.startRecording()
            mic = r
            true
        } catch (e: Exception) { false }
    }

    /** 20 ms del micro con su ganancia, codificados en una trama de 72 bits. */
    fun readFrame(): ByteArray {
        val pcm = ShortArray(AmbeVocoder.SAMPLES)
        var got = 0
        while (got < pcm.size) {
            val r = mic?.read(pcm, got, pcm.size - got) ?: -1
            if (r <= 0) break
            got += r
        }
        val raw = rms(pcm)
        // control automático: la ganancia se acerca despacio a la que da MIC_TARGET
        if (AppState.micAuto && raw > 100f) AppState.micAutoGain += ((MIC_TARGET / raw).coerceIn(0.5f, 8f) - AppState.micAutoGain) * 0.05f
        // silencio mientras suena un aviso (txMuteUntilMs)
        val g = if (System.currentTimeMillis() < AppState.txMuteUntilMs) 0f else if (AppState.micAuto) AppState.micAutoGain else AppState.micGain
        for (i in pcm.indices) pcm[i] = (pcm[i] * g).coerceIn(-32768f, 32767f).toInt().toShort()
        AppState.txLevel = level(raw * g)
        return AmbeVocoder.encode(pcm)
    }

    fun closeMic() {
        val r = mic ?: return
        mic = null
        try { r.stop() } catch (_: Exception) {}
        r.release()
        AppState.txLevel = 0f
        if (AppState.micAuto) AppState.onMicAutoGain?.invoke(AppState.micAutoGain)
    }

    companion object {
        private const val AGC_TARGET = 6000f
        private const val MIC_TARGET = 6000f

        private fun rms(pcm: ShortArray): Float {
            var sum = 0.0
            for (s in pcm) sum += s.toDouble() * s
            return sqrt(sum / pcm.size).toFloat()
        }

        // nivel 0..1 del vúmetro: 1 = un seno a media escala
        private fun level(rms: Float) = (rms / 11585f).coerceIn(0f, 1f)

        @JvmStatic fun runPlayLoop(audio: DmrAudio): Any = audio.loop()
        /** La devolución de llamada que no hace nada. */
        @JvmStatic fun unit(): Any = Unit
    }
}
