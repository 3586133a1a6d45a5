package hydraulic.utils.error

/**
 * A mistake that the user can mend, such as a wrong argument. It is reported as its message and
 * the chain of its causes, without a stack trace, and the application exits with code 2.
 */
open class UserError @JvmOverloads constructor(
    override val message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause) {
    /**
     * The text shown to the user.
     */
    open val prettyMessage: String get() = message
}
