package ovh.adan.dmr

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.ToneGenerator
import android.os.IBinder

/** El servicio en primer plano que es la radio: conexión, RX, TX y PTT. */
class DmrService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        // Órdenes a DmrService por Intent (startService / ReceiverCompat.startForegroundCompat).
        const val ACTION_START = "ovh.adan.dmr.START"       // conectar con lo que diga Store
        const val ACTION_STOP = "ovh.adan.dmr.STOP"         // desconectar y parar el servicio
        const val ACTION_PTT_DOWN = "ovh.adan.dmr.PTT_DOWN"
        const val ACTION_PTT_UP = "ovh.adan.dmr.PTT_UP"
        const val ACTION_RELOAD = "ovh.adan.dmr.RELOAD"     // TG, escaneo o prioritario cambiados en Store

        @JvmStatic fun stopTxAndForeground(svc: DmrService): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun pttDownFromStart(svc: DmrService): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun pttUpFromStart(svc: DmrService): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun pttDownFromBt(svc: DmrService): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun pttUpFromBt(svc: DmrService): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun getTg(svc: DmrService): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun createNetCb(svc: DmrService): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun sendDmrdForStart(svc: DmrService, packet: ByteArray): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun sendDmrdForOtg(svc: DmrService, packet: ByteArray): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun postAndNotify(svc: DmrService, status: String): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun onDmrdInfo(svc: DmrService, info: HbpClient.DmrdInfo): Any = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun runPendingTx(svc: DmrService): Unit = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun runListsRefresh(svc: DmrService): Unit = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun resetBtPtt(svc: DmrService): Unit = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun releaseTone(tone: ToneGenerator): Unit = throw UnsupportedOperationException("pending:service")
        @JvmStatic fun hwPttPressed(ctx: Context): Unit = throw UnsupportedOperationException("pending:service")

        // Líneas de registro de cada parte del servicio, con su prefijo.
        @JvmStatic fun postStartMessage(line: String): Any = AppState.post(null, line)
        @JvmStatic fun postScanMessage(line: String): Any = AppState.post(null, "scan: $line")
        @JvmStatic fun postBtMessage(line: String): Any = AppState.post(null, "BT: $line")
        @JvmStatic fun postOtgMessage(line: String): Any = AppState.post(null, "OTG: $line")
        @JvmStatic fun postReconnectMessage(line: String): Any = AppState.post(null, "reconexión: $line")
    }
}
