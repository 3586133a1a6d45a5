@file:JvmName("Text")

package hydraulic.kotlin.utils.text

enum class CasingStyle {
    /** Words split at case changes, underscores and hyphens, each starting upper case: "IllegalState" gives "Illegal State". */
    NATURAL_TITLE_CASE,
}

/**
 * Examples: "HTTPServer" splits into "HTTP" and "Server", and "parse_json-file" into "parse",
 * "json" and "file".
 */
private val wordBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|[_\\-\\s]+")

fun String.toCasingStyle(style: CasingStyle): String = when (style) {
    // The filter drops the empty piece left by a leading separator, as in "_x". Only the first
    // letter of each word is changed.
    CasingStyle.NATURAL_TITLE_CASE -> split(wordBoundary).filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
}

/**
 * One line for each item, each starting with a bullet.
 */
fun Iterable<*>.bulletedList(): String = joinToString("\n") { " • $it" }
