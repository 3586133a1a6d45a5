/*
 * Provides one process-wide Progress.Consumer, created lazily under a lock and torn down by
 * closeGlobalProgressTracker. Each update passes through ProgressFixup, then to a splitter that
 * feeds both a logging consumer and a display consumer. The display consumer is chosen at
 * construction: a terminal tracker when TerminalAccess.fancy, a paced printer when stdout is for
 * humans, and otherwise IgnoreProgress.
 */
package hydraulic.app.impl

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.LegacyTerminalProgressTracker
import hydraulic.progress.ProgressConsumerInvoker
import hydraulic.progress.ProgressConsumerResetter
import hydraulic.progress.ProgressFixup
import hydraulic.progress.ProgressLogger
import hydraulic.progress.ProgressPacer
import hydraulic.progress.ProgressPrinter
import hydraulic.types.progress.Progress
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class GlobalProgressTracker(stdOutIsForHumans: Boolean) : Progress.Consumer, AutoCloseable {

    /**
     * Fixed when the instance is built, so the stdOutIsForHumans argument of later
     * getGlobalTracker calls has no effect while an instance exists.
     */
    val tracker: Progress.Consumer = when {
        TerminalAccess.fancy -> ProgressConsumerInvoker.wrap(ProgressConsumerResetter { LegacyTerminalProgressTracker(TerminalAccess.terminal) })
        stdOutIsForHumans -> ProgressPacer(ProgressPrinter(), 2.0f)
        else -> IgnoreProgress
    }

    val log = ProgressConsumerResetter { ProgressLogger() }

    val splitter = Progress.Consumer {
        log.accept(it)
        tracker.accept(it)
    }

    val fixup = ProgressFixup(splitter)

    override fun accept(progress: Progress) {
        fixup.accept(progress)
    }

    override fun close() {
        // closeGlobalProgressTracker already holds this lock; taking it again works because
        // ReentrantLock allows it.
        lock.withLock {
            (tracker as? AutoCloseable)?.close()
            // Clearing the shared instance lets the next getGlobalTracker call build a fresh
            // tracker.
            _tracker = null
        }
    }
}

internal val lock = ReentrantLock()
internal var _tracker: GlobalProgressTracker? = null

fun getGlobalTracker(stdOutIsForHumans: Boolean): Progress.Consumer = lock.withLock {
    if (_tracker == null) _tracker = GlobalProgressTracker(stdOutIsForHumans)
    _tracker!!
}

fun closeGlobalProgressTracker() {
    lock.withLock { _tracker?.close() }
}
