package systems.elrinor.poc

import android.content.Context
import android.content.Intent
import ovh.adan.dmr.DmrService
import ovh.adan.dmr.ReceiverCompat

/** Acciones de radio compartidas por la pantalla, las teclas y el arranque. */
object Radio {
    /** Siguiente (dir > 0) o anterior favorito: lo guarda, avisa al servicio y devuelve el TG. */
    fun stepTg(ctx: Context, store: Store, dir: Int): Int {
        val favs = store.favorites
        if (favs.isEmpty()) return store.tg
        val i = favs.indexOf(store.tg)
        // Un TG fuera de la lista pasa al primero (adelante) o al último (atrás).
        val next = if (i < 0) (if (dir > 0) favs.first() else favs.last())
            else favs[Math.floorMod(i + (if (dir > 0) 1 else -1), favs.size)]
        store.setTg(next)
        if (store.wantOn) ctx.startService(Intent(ctx, DmrService::class.java).setAction(DmrService.ACTION_RELOAD))
        return next
    }

    /** El anuncio de voz del TG, o null. */
    fun stepSay(ctx: Context, store: Store, tg: Int): String? {
        if (tg <= 0) return null
        val name = TgNames.name(tg)
        val say = ctx.getString(R.string.say_tg, tg)
        return if (name.isEmpty()) say else "$say, $name"
    }

    fun connectOnBoot(ctx: Context) {
        Store(ctx).wantOn = true
        ReceiverCompat.startForegroundCompat(ctx, Intent(ctx, DmrService::class.java).setAction(DmrService.ACTION_START))
    }
}
