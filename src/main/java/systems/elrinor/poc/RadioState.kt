package systems.elrinor.poc

import ovh.adan.dmr.AppState

// Snapshot publié à l'UI : connexion, TX/RX, historique, alias, scan, appels privés.
data class RadioState(
    val running: Boolean = false,
    val connected: Boolean = false,
    val authRejected: Boolean = false,
    val status: String = "",
    // ── TX ──
    val tx: Boolean = false,
    val txSeconds: Long = 0,
    val txTg: Int = 0,
    // ── RX ──
    val rx: Boolean = false,
    val rxPrivate: Boolean = false,
    val rxTg: Int = 0,
    val rxLabel: String = "",
    val rxAlias: String = "",
    val rxSeconds: Long = 0,
    val rxSrc: Int = 0,
    // ── Talkback ──
    val talkbackTg: Int = 0,
    val level: Float = 0f,
    // Historique des derniers appels entendus.
    val heard: List<AppState.Heard> = emptyList(),
    val rxScan: Boolean = false,
    val skipping: Boolean = false,
    // ── Appels privés ──
    val privateId: Int = 0,
    val privateLabel: String = "",
    val privateLeft: Int = 0,
    // ── Paramètres en cours ──
    val totSeconds: Long = 180,
    val warnSeconds: Int = 10,
    val phoneCall: Boolean = false,
    // ── Sourdine ──
    val muted: Boolean = false,
)
