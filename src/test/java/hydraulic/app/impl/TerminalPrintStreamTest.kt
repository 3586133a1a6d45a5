/*
 * Checks how output through TerminalPrintStream renders notices, markdown, pattern-styled text and
 * lists of paths. Each test installs the stream as System.out over a recording terminal and
 * compares what was recorded. A test picks either a plain terminal without colour or a fancy
 * terminal with true colour, both 60 columns wide. System.out is restored after each test, so
 * later tests and JUnit print normally.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.app.printables.globalWarningHooks
import hydraulic.app.printables.printError
import hydraulic.app.printables.printInfo
import hydraulic.app.printables.printWarning
import hydraulic.app.printables.warnOnce
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.io.path.div

class TerminalPrintStreamTest {
    /**
     * Captured at construction, before any test replaces System.out, so that it can be wrapped and
     * later restored.
     */
    private val originalOut = System.out
    private lateinit var recorder: TerminalRecorder

    private fun useTerminal(fancy: Boolean) {
        recorder = TerminalRecorder(if (fancy) AnsiLevel.TRUECOLOR else AnsiLevel.NONE, width = 60)
        // A new recorder is made on each call, so a test that switches terminals compares only the
        // output after the switch.
        System.setOut(TerminalPrintStream(originalOut, Terminal(terminalInterface = recorder), fancy))
    }

    @AfterEach
    fun restoreOut() = System.setOut(originalOut)

    @Test
    fun `notices name their kind on a plain terminal`() {
        useTerminal(fancy = false)
        printError("Disk full. Free some space.")
        printWarning("Low memory.")
        printInfo("All done.")
        // On a plain terminal, errors and warnings get a text prefix and info gets none.
        assertEquals("Error: Disk full. Free some space.\nWarning: Low memory.\nAll done.\n", recorder.stdout())
    }

    @Test
    fun `notices get an icon and a bold first sentence on a fancy terminal`() {
        useTerminal(fancy = true)
        printError("Disk full. Free some space.")
        printWarning("Low memory: close something")
        printInfo("All done")
        // The first sentence, up to its first full stop or colon and the space after it, is bold
        // and coloured by kind. A text without one is bold throughout.
        assertEquals(
            "❌ \u001b[31;1mDisk full. \u001b[39;22mFree some space.\n" +
                "🔔 \u001b[33;1mLow memory: \u001b[39;22mclose something\n" +
                "💬 \u001b[1mAll done\u001b[22m\n",
            recorder.stdout()
        )
    }

    @Test
    fun `warnOnce prints a text once, then runs the hooks`() {
        useTerminal(fancy = false)
        val hooked = mutableListOf<String>()
        globalWarningHooks += { hooked += it.toString() }
        try {
            warnOnce("Careful.")
            // A StringBuilder with the same text counts as already printed, so the text decides,
            // not the object. The hooks receive the text once.
            warnOnce(StringBuilder("Careful."))
        } finally {
            // Cleared in finally, because the hooks list is global and would otherwise reach into
            // other tests.
            globalWarningHooks.clear()
        }
        assertEquals("Warning: Careful.\n", recorder.stdout())
        assertEquals(listOf("Careful."), hooked)
    }

    @Test
    fun `markdown and pattern styled text are printed styled`() {
        useTerminal(fancy = true)
        println(MimeTypedString.markdown("Some **bold** words"))
        println(PatternStyledTerminalText("error at line 12 and 13", Regex("\\d+") to TextStyles.bold.style))
        assertEquals("Some \u001b[1mbold\u001b[22m words\nerror at line \u001b[1m12\u001b[22m and \u001b[1m13\u001b[22m\n", recorder.stdout())
    }

    @Test
    fun `paths are listed in a grid when fancy and as a bulleted list when plain`(@TempDir dir: Path) {
        val paths = listOf((dir / "b.txt").createFile(), (dir / "a.txt").createFile(), (dir / "sub").createDirectory())
        useTerminal(fancy = true)
        println(paths)
        // Fancy output sorts the entries, shows only their names and colours the folder. Plain
        // output keeps the given order and prints full paths as bullets.
        assertEquals("a.txt   b.txt   \u001b[94;1msub\u001b[39;22m  \n", recorder.stdout())
        useTerminal(fancy = false)
        println(paths)
        assertEquals(paths.joinToString("") { " • $it\n" }, recorder.stdout())
    }
}
