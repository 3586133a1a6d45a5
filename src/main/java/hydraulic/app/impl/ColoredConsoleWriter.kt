/*
 * Writes tinylog entries to the console, one line per entry, prefixed by a marker and an optional
 * muted scope tag and colored by level through Mordant. write reads the level, message, exception
 * and thread-context scope, asks renderPaddedMessage for the text, and drops entries it returns
 * null for. Errors print to standard error, all other levels to the shared terminal.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.writers.Writer
import java.util.EnumSet

class ColoredConsoleWriter(@Suppress("UNUSED_PARAMETER") properties: Map<String, String>) : Writer {
    /**
     * Tells tinylog which fields to fill so write can read them.
     */
    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
        return EnumSet.of(
            LogEntryValue.LEVEL,
            LogEntryValue.MESSAGE,
            LogEntryValue.EXCEPTION,
            LogEntryValue.CONTEXT,
        )
    }

    override fun write(logEntry: LogEntry) {
        val loggedMessage = logEntry.message
        val exception = logEntry.exception
        val level = logEntry.level!!
        // The scope comes from the thread context and is absent where no scope name is set.
        val scope = logEntry.context?.get("scope-name")

        // A null result means the level is OFF and nothing is printed.
        val string = renderPaddedMessage(
            exception = exception,
            level = level,
            loggedMessage = loggedMessage,
            scope = scope
        )
            ?: return

        if (level == Level.ERROR) {
            System.err.println(string)
        } else {
            TerminalAccess.terminal.println(string)
        }
    }

    override fun flush() {
        System.out.flush()
    }

    override fun close() {}

    companion object {
        private const val symbol = "❯ "

        internal fun renderPaddedMessage(
            exception: Throwable?,
            level: Level,
            loggedMessage: String?,
            scope: String?,
        ) = with(TerminalAccess.terminal) {
            // Appends just the exception text and its first stack frame, if it has one, not the
            // whole trace.
            fun String.addException() = this + (exception?.toString()?.let { it + exception.stackTrace.take(1).joinToString { " @ $it" } }?.let { System.lineSeparator() + it } ?: "")
            // Falls back to the exception's message, then a placeholder; continuation lines get a
            // tab, e.g. "a\nb" becomes "a\n\tb".
            val message: String = (loggedMessage ?: exception?.message ?: "<no message>").replace("\n", "\n\t")

            // Becomes a muted "[name] " tag, or nothing when no scope is set.
            val scope = scope?.let { theme.muted("[$scope] ") } ?: ""

            render(
                when (level) {
                    Level.ERROR -> (symbol + scope + message).let { TextColors.red(it) }.addException()
                    Level.WARN -> (symbol + scope + message).let { theme.warning(it) }.addException()
                    Level.INFO -> (symbol + scope + message).addException()
                    Level.DEBUG -> (symbol + scope + message).addException()
                    // Trace entries are dimmed and, unlike the other levels, never get exception
                    // text.
                    Level.TRACE -> (symbol + scope + message).let { TextStyles.dim(it) }

                    Level.OFF -> {
                        return@with null
                    }
                }
            )
        }
    }
}
