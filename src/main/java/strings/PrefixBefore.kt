package strings

/** The part before the first [delimiter], or the whole string when it has none. */
fun String.prefixBefore(delimiter: String): String = substringBefore(delimiter)
