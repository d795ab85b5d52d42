package systems.elrinor.poc

import ovh.adan.dmr.ServiceCallDispatcher

// Modelo en memoria de las TGs en el aire: si la app se cierra, los contadores empiezan de cero.
class AirModel(
    // Duración de cada celda de la franja.
    private val cellMs: Long = 3_000L,
    val cellCount: Int = 40
) {

    // Por TG, las celdas (tiempo / cellMs) en las que estuvo activa.
    private val cells = HashMap<Int, MutableSet<Long>>()

    // Último nombre e indicativo vistos por TG, para la etiqueta.
    private val names = HashMap<Int, String>()
    private val calls = HashMap<Int, String>()

    // TGs activas en el último poleo.
    private var active: Set<Int> = emptySet()


    // Momento del último poleo correcto.
    var lastOkMs: Long = 0
        private set

    fun fresh(nowMs: Long): Boolean =
        // Los datos valen durante cuatro celdas desde el último poleo correcto.
        nowMs - lastOkMs < cellMs * 4

    // Cuántas TGs que pasan el filtro están en el aire ahora.
    @Synchronized
    fun count(nowMs: Long, keep: (Any?) -> Any?): Int =
        if (fresh(nowMs)) active.count { keep(it) as Boolean } else 0

    // Registra un poleo: sus TGs pasan a ser las activas de "ahora".
    @Synchronized
    fun onPoll(entries: List<Entry>, nowMs: Long) {
        // For example, nowMs 7_500 with cellMs 3_000 gives cell 2.
        val cell = nowMs / cellMs
        active = entries.mapTo(HashSet()) { it.tg }
        for (entry in entries) {
            // A TG repeated in one poll adds its cell once. The last non-empty name and call win.
            cells.getOrPut(entry.tg) { HashSet() }.add(cell)
            if (entry.name.isNotEmpty()) names[entry.tg] = entry.name
            if (entry.call.isNotEmpty()) calls[entry.tg] = entry.call
        }

        // Descarta las celdas que quedaron fuera de la ventana y las TGs sin celdas.
        val floor = cell - cellCount + 1
        val it = cells.entries.iterator()
        while (it.hasNext()) {
            val set = it.next().value
            val sit = set.iterator()
            while (sit.hasNext()) if (sit.next() < floor) sit.remove()
            if (set.isEmpty()) it.remove()
        }
        // Set only after a poll is recorded. Without new polls, fresh turns false after four
        // cells.
        this.lastOkMs = nowMs
    }

    @Synchronized
    fun rows(nowMs: Long, keep: (Any?) -> Any? = ServiceCallDispatcher(7)): List<AirTg> {
        val ync = nowMs / cellMs
        // Si los datos no están frescos, nadie está en el aire.
        val now: Set<Int> = if (fresh(nowMs)) active else emptySet()
        val onAir = ArrayList<AirTg>(cells.size)
        // Qué TGs entran lo decide el filtro de quien llama.
        for (tg in cells.keys.filter { keep(it) as Boolean }) {
            val set = cells[tg]!!
            onAir.add(
                AirTg(
                    tg, names[tg] ?: "", tg in now,
                    calls[tg] ?: "", BooleanArray(cellCount) { i -> set.contains(ync - (cellCount - 1 - i)) }
                )
            )
        }
        // Solo las TGs con alguna celda activa.
        val onAire = onAir.filter { it.total > 0 }
        // Orden: en el aire primero, luego recientes, luego total de celdas y por último el número de TG.
        return onAire.sortedWith(
            compareByDescending<AirTg> { it.on }
                .thenByDescending { it.recent }
                .thenByDescending { it.total }
                .thenBy { it.tg }
        )
    }

    class Entry(val tg: Int, val name: String, val call: String)

    companion object {
        // Filtro por defecto: acepta todas las TGs.
        @JvmStatic fun keepAll(tg: Int): Boolean = true
    }
}
