package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.TextStyle
import java.util.concurrent.Callable

/**
 * A text in which every match of each pattern is printed in that pattern's style.
 */
class PatternStyledTerminalText(val text: String, vararg val patterns: Pair<Regex, TextStyle>) : Callable<String> {
    /**
     * The text with every match styled. Where matches overlap, the one that starts first wins.
     */
    override fun call(): String {
        // sortedBy is stable, so matches with the same start keep pattern order and the earlier
        // pattern wins.
        val matches = patterns.flatMap { (regex, style) -> regex.findAll(text).map { it.range to style } }
            .sortedBy { it.first.first }
        val result = StringBuilder()
        var position = 0
        for ((range, style) in matches) {
            // Example: in "abc", a match "ab" is styled, an overlapping "bc" is dropped, and "c"
            // stays plain. Empty matches would style nothing and are skipped.
            if (range.first < position || range.isEmpty())
                continue
            result.append(text, position, range.first).append(style(text.substring(range)))
            position = range.last + 1
        }
        return result.append(text, position, text.length).toString()
    }
}
