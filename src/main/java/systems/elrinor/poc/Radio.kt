package systems.elrinor.poc

import android.content.Context

/** Acciones de radio compartidas por la pantalla, las teclas y el arranque. */
object Radio {
    /** Siguiente (dir > 0) o anterior favorito: lo guarda, avisa al servicio y devuelve el TG. */
    fun stepTg(ctx: Context, store: Store, dir: Int): Int = throw UnsupportedOperationException("pending:service")
    /** El anuncio de voz del TG, o null. */
    fun stepSay(ctx: Context, store: Store, tg: Int): String? = throw UnsupportedOperationException("pending:service")
    fun connectOnBoot(ctx: Context): Unit = throw UnsupportedOperationException("pending:service")
}
