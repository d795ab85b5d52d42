package ovh.adan.dmr

import android.view.MotionEvent
import android.view.View

/** El PTT flotante (Bubble) sobre otras apps. */
class FloatingPtt {
    companion object {
        @JvmStatic fun runKeyRun(fp: FloatingPtt): Unit = throw UnsupportedOperationException("pending:screen2")
        @JvmStatic fun handleGrip(fp: FloatingPtt, v: View, e: MotionEvent): Boolean = throw UnsupportedOperationException("pending:screen2")
        @JvmStatic fun handleDrag(fp: FloatingPtt, v: View, e: MotionEvent): Boolean = throw UnsupportedOperationException("pending:screen2")
    }
}
