package hydraulic.progress

import hydraulic.types.progress.Progress
import org.tinylog.kotlin.Logger
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Drops every report.
 */
object IgnoreProgress : Progress.Consumer {
    override fun accept(progress: Progress) {}
}

/**
 * Prints each report as one line to standard output.
 */
class ProgressPrinter : Progress.Consumer {
    override fun accept(progress: Progress) {
        // Example: 1 of 3 prints "Copying: 33%".
        println("${progress.description}: ${progress.percentage}%")
    }
}

/**
 * Writes each report to the log.
 */
class ProgressLogger : Progress.Consumer {
    override fun accept(progress: Progress) {
        Logger.debug { "${progress.description}: ${progress.done} of ${progress.expected} (${progress.percentage}%)" }
    }
}

/**
 * Passes a report on to [next] only when [seconds] have gone by since the last one that it passed, when
 * the description changes or when the report is complete.
 */
class ProgressPacer(private val next: Progress.Consumer, private val seconds: Float) : Progress.Consumer {
    private var lastPassed: Progress? = null
    private var lastPassedNanos = 0L

    @Synchronized
    override fun accept(progress: Progress) {
        val now = System.nanoTime()
        val last = lastPassed
        // The first report, complete reports and description changes always pass. Example: with
        // seconds = 0.5, other reports within 500 ms of the last passed one are dropped and never
        // resent.
        if (last == null || progress.complete || progress.description != last.description || now - lastPassedNanos >= seconds * 1_000_000_000) {
            // Report and time are updated together under the lock, so concurrent callers see a
            // matching pair.
            lastPassed = progress
            lastPassedNanos = now
            next.accept(progress)
        }
    }
}

/**
 * Makes reports sane before they are passed on to [next]: done is clamped into 0..expected.
 */
class ProgressFixup(private val next: Progress.Consumer) : Progress.Consumer {
    override fun accept(progress: Progress) {
        // Examples with expected 10: done 12 becomes 10, and done -5 becomes 0. A negative
        // expected gives done 0.
        next.accept(progress.copy(done = progress.done.coerceAtMost(progress.expected).coerceAtLeast(0)))
    }
}

/**
 * Makes a consumer with [factory] at the first report of an operation and passes the reports to it.
 * After a complete report it closes that consumer and forgets it, so that the next operation starts
 * with a fresh one.
 */
class ProgressConsumerResetter(private val factory: () -> Progress.Consumer) : Progress.Consumer, AutoCloseable {
    private var current: Progress.Consumer? = null

    @Synchronized
    override fun accept(progress: Progress) {
        // The factory runs lazily, once per operation. The lock keeps two first reports from
        // making two consumers.
        val consumer = current ?: factory().also { current = it }
        consumer.accept(progress)
        if (progress.complete)
            // A consumer that is AutoCloseable is closed after the complete report, so a later
            // report starts a new one from the factory.
            close()
    }

    @Synchronized
    override fun close() {
        (current as? AutoCloseable)?.close()
        current = null
    }
}

/**
 * Hands each report to [consumer], in order, on one background thread, so that a slow consumer never
 * holds up the thread that reports.
 */
class ProgressConsumerInvoker private constructor(private val consumer: Progress.Consumer) : Progress.Consumer, AutoCloseable {
    /**
     * A single thread keeps reports in the order accept received them. As a daemon thread, it
     * never keeps the JVM running.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Progress reporting").apply { isDaemon = true }
    }

    override fun accept(progress: Progress) {
        // An accept after close is rejected by the executor, which is shut down by then.
        executor.execute { consumer.accept(progress) }
    }

    /**
     * Delivers the reports that are queued, stops the thread and closes [consumer].
     */
    override fun close() {
        executor.shutdown()
        // Waits at most one minute for queued reports before closing consumer.
        executor.awaitTermination(1, TimeUnit.MINUTES)
        (consumer as? AutoCloseable)?.close()
    }

    companion object {
        @JvmStatic
        fun wrap(consumer: Progress.Consumer) = ProgressConsumerInvoker(consumer)
    }
}
