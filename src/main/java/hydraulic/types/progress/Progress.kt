package hydraulic.types.progress

/**
 * One report of how far an operation has come: what is being done, how much of it is done and how
 * much is expected in all. The operation is complete when [done] reaches [expected].
 */
data class Progress(val description: String, val done: Long, val expected: Long) {
    /**
     * An operation with expected 0 is complete at its first report.
     */
    val complete: Boolean get() = done >= expected

    /** How much is done, as a whole percentage; an operation that expects nothing is all done. */
    val percentage: Long get() = if (expected > 0) done * 100 / expected else 100

    /**
     * Receives progress reports.
     */
    fun interface Consumer {
        fun accept(progress: Progress)
    }

    /**
     * Something whose progress can be followed.
     */
    interface Trackable
}
