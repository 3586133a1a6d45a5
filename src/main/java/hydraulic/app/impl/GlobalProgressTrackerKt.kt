@file:JvmName("GlobalProgressTrackerKt")

package hydraulic.app.impl

import hydraulic.types.progress.Progress
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Guards creation and closing of the single shared tracker.
 */
internal val lock = ReentrantLock()
internal var _tracker: GlobalProgressTracker? = null

fun getGlobalTracker(stdOutIsForHumans: Boolean): Progress.Consumer = lock.withLock {
    // stdOutIsForHumans only matters on first creation; later calls reuse the existing tracker
    // whatever they pass.
    if (_tracker == null) _tracker = GlobalProgressTracker(stdOutIsForHumans)
    _tracker!!
}

fun closeGlobalProgressTracker() {
    lock.withLock { _tracker?.close() }
}
