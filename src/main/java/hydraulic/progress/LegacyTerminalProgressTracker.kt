package hydraulic.progress

import com.github.ajalt.mordant.animation.ProgressAnimation
import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.ProgressBuilder
import com.github.ajalt.mordant.widgets.progressLayout
import hydraulic.types.progress.Progress

/**
 * A live progress animation on [terminal]: the description, the percentage and a bar. It is stopped
 * when a report is complete or when it is closed.
 */
class LegacyTerminalProgressTracker(private val terminal: Terminal) : Progress.Consumer, AutoCloseable {
    private var animation: ProgressAnimation? = null
    private var description: String? = null

    override fun accept(progress: Progress) {
        // The animation's text is fixed when it is made, so a new description takes the place of the
        // old animation with a new one.
        if (progress.description != description) {
            // Removes the old animation's lines before a new animation starts.
            animation?.clear()
            description = progress.description
            animation = terminal.progressAnimation { cells(progress.description) }.also { it.start() }
        }
        val current = animation ?: return
        // The animation redraws its cells at a limited rate, so an update soon after the last frame
        // can show an older state. The complete state takes its place, drawn afresh.
        if (progress.complete) {
            current.clear()
            // Also resets description, so a later report with the same description starts a new
            // animation.
            close()
            // This plain line stays on the terminal after the animation is gone.
            terminal.println(progressLayout { cells(progress.description) }.build(progress.done, progress.expected))
            return
        }
        current.update(progress.done, progress.expected)
    }

    /**
     * Both the animation and the final line use this layout, so the final state looks like the
     * last frame.
     */
    private fun ProgressBuilder.cells(description: String) {
        text(description)
        percentage()
        progressBar()
    }

    override fun close() {
        // Stopped, not cleared, so the last frame stays visible.
        animation?.stop()
        animation = null
        description = null
    }
}
