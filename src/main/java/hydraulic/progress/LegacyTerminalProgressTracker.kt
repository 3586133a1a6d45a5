package hydraulic.progress

import com.github.ajalt.mordant.animation.ProgressAnimation
import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.terminal.Terminal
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
            animation?.clear()
            description = progress.description
            animation = terminal.progressAnimation {
                text(progress.description)
                percentage()
                progressBar()
            }.also { it.start() }
        }
        val current = animation ?: return
        // A stopped animation draws each update at once, so the complete state is the last one drawn.
        if (progress.complete)
            close()
        current.update(progress.done, progress.expected)
    }

    override fun close() {
        animation?.stop()
        animation = null
        description = null
    }
}
