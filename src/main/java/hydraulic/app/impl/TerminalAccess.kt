/*
 * Creates one shared Mordant terminal when the object is first used, decides once whether styled
 * output is allowed, and replaces the process-wide standard output and error streams with wrappers
 * that print through that terminal.
 */
package hydraulic.app.impl

import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.Theme
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.utils.os.CurrentOperatingSystem

internal object TerminalAccess {
    val terminal: Terminal
    val fancy: Boolean
    init {
        // This first terminal only probes the console; its info, and its standard error variant's
        // info, are passed to the final terminal.
        val terminal = Terminal()
        // Plain output on Windows consoles not running inside Windows Terminal.
        val fancy = if (CurrentOperatingSystem.isRunningOnWindows()
            && System.getenv("WT_SESSION") == null
        ){
            false
        } else {
            terminal.info.outputInteractive
        }
        if (fancy) {
            terminal.info.updateTerminalSize()
        }

        //set up colors
        val theme = Theme {
            styles["markdown.code.span"] =
                TextStyle(color = RGB("#002080"), bold = true)
            styles["markdown.code.block"] =
                TextStyle(color = RGB("#002080"))
        }

        // The original System.out and System.err are read here, before being replaced below, so
        // the terminal writes to the real streams rather than to the wrappers installed next.
        this.terminal = Terminal(
            theme = theme,
            terminalInterface = RedirectingTerminalInterface(
                System.out,
                System.err,
                terminal.info,
                terminal.forStdErr().info,
                false
            )
        )
        // Both wrappers share one terminal, and the one for standard error writes there.
        System.setOut(TerminalPrintStream(System.out, this.terminal, fancy))
        System.setErr(TerminalPrintStream(System.err, this.terminal.forStdErr(), fancy))

        this.fancy = fancy
    }
}
