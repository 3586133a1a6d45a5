/*
 * Implements Mordant's TerminalInterface over caller-supplied PrintStreams instead of the
 * process's own streams. useStdErr selects both the stream written to and the TerminalInfo
 * reported. forStdErr returns a copy with that flag set that shares the same streams and infos.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.PrintRequest
import com.github.ajalt.mordant.terminal.TerminalInfo
import com.github.ajalt.mordant.terminal.TerminalInterface
import java.io.PrintStream

internal class RedirectingTerminalInterface(
    private val stdOut: PrintStream,
    private val stdErr: PrintStream,
    private val stdOutInfo: TerminalInfo,
    private val stdErrInfo: TerminalInfo,
    private val useStdErr: Boolean) : TerminalInterface {

    override val info: TerminalInfo
        get() = if (useStdErr) stdErrInfo else stdOutInfo

    override fun completePrintRequest(request: PrintRequest) {
        val stream = if (useStdErr) stdErr else stdOut
        if (request.trailingLinebreak) {
            // A request with empty text and a line break prints a bare newline.
            if (request.text.isEmpty()) stream.println() else stream.println(request.text)
        } else {
            stream.print(request.text)
        }
    }

    override fun forStdErr(): TerminalInterface = RedirectingTerminalInterface(stdOut, stdErr, stdOutInfo, stdErrInfo, true)

    /**
     * Hidden input uses the system console when one exists. Without a console, or when input need
     * not be hidden, a line is read from standard input and echoes normally.
     */
    override fun readLineOrNull(hideInput: Boolean): String? {
        if (hideInput) {
            val console = System.console()
            // readPassword() gives null at end of input
            if (console != null) return console.readPassword()?.concatToString()
        }
        return readlnOrNull()
    }
}
