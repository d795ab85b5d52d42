/*
 * Pairs a talkgroup number with its name; equality compares both fields.
 */
package systems.elrinor.poc

data class Talkgroup(val tg: Int, val name: String)
