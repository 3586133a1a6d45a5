@file:JvmName("Pager")

package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import java.io.BufferedWriter
import java.io.IOException
import java.io.StringWriter

/**
 * Matches CSI sequences (colour codes among them) and OSC sequences ended by BEL or ESC \.
 */
private val escapeSequence = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B].*?(\u0007|\u001B\\\\)")

/**
 * Shows what [block] writes in `less`, with [title] in its prompt, and returns when the user quits it.
 * Colour codes are shown as colour; on a terminal without colour they are removed, unless [forceColor].
 * With [startAtEnd] the pager opens at the end of the text. Where no pager can be started, the text
 * goes to standard output.
 */
fun pager(title: String, startAtEnd: Boolean = false, forceColor: Boolean = false, block: (BufferedWriter) -> Unit) {
    val buffer = StringWriter()
    // use closes the writer and flushes its buffer, so all of block's text is in buffer before
    // less starts.
    BufferedWriter(buffer).use(block)
    var text = buffer.toString()
    if (!forceColor && TerminalAccess.terminal.info.ansiLevel == AnsiLevel.NONE)
        text = text.replace(escapeSequence, "")

    // Characters that less gives a meaning in a prompt are escaped.
    val prompt = title.replace(Regex("[?:.%\\\\]")) { "\\" + it.value } + " ?ltline %lt?L/%L.."
    // -R shows colour codes as colour, -Ps sets the short prompt, and +G starts at the end.
    val command = listOf("less", "-R", "-Ps$prompt") + if (startAtEnd) listOf("+G") else emptyList()
    val process = try {
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
    } catch (e: IOException) {
        // For example, when less is not installed, the text is printed unpaged.
        print(text)
        return
    }
    try {
        // Closing the writer ends less's input, so it can show the line count and reach the end.
        process.outputStream.bufferedWriter().use { it.write(text) }
    } catch (e: IOException) {
        // The user quit the pager before reading it all.
    }
    process.waitFor()
}
