package systems.elrinor.poc

/**
 * The talkgroups list may be empty when the source lists none.
 */
data class Master(
    val id: String,          // net_id del servidor
    val name: String,        // nombre corto
    val host: String,
    val hbpPort: Int,        // puerto HBP (62031 por defecto)
    val odtpPort: Int?,      // puerto ODTP; null si el servidor no lo expone
    val talkgroups: List<Talkgroup>,
)
