/*
 * Turns exceptions from picocli command execution, and from threads with no handler of their own,
 * into console messages and log entries. Construction installs this object as the JVM's default
 * uncaught-exception handler and fixes the log file path. handleExecutionException unwraps the
 * error and picks an exit code. It then prints either a styled report for an interactive terminal
 * or plain text to the cached stderr, logs the error, closes the global progress tracker and shuts
 * logging down. Both print paths share printNonCrashingError for expected errors and
 * printExceptionCauses for the cause chain.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.io.PrintStream
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import picocli.CommandLine.IExecutionExceptionHandler
import picocli.CommandLine.ParseResult

internal class ExceptionHandler(private val instance: AppFrameworkInstance) : IExecutionExceptionHandler, Thread.UncaughtExceptionHandler {

    /**
     * Captured once at construction, so a later reassignment of System.err does not move the
     * plain-text output or the last-resort stack trace.
     */
    private val cachedStdErr = System.err
    private val pathToLogFile: Path

    init {
        // This is a process-wide setting: constructing another handler replaces this one.
        Thread.setDefaultUncaughtExceptionHandler(this)

        pathToLogFile = instance.app.pathToLogging.resolve(AppFrameworkRuntime.LATEST_LOG)
    }

    // Tells every missing-file exception in the chain which app directories may have their contents logged.
    private fun prepareExceptionForLogging(e: Throwable) {
        // The whole cause chain is walked because a missing-file exception may be wrapped inside
        // other exceptions.
        var exception: Throwable? = e
        while (exception != null) {
            if (exception is ExtendedNoSuchFileException) {
                // The cache and persistent-data getters are wrapped in runCatching, so if either
                // throws it is left out of the set instead of aborting the report; setOfNotNull
                // drops those nulls.
                exception.setParentsInWhichContentsLoggingIsOK(setOfNotNull(
                    instance.app.pathToLogging,
                    runCatching { instance.app.pathToCache }.getOrNull(),
                    runCatching { instance.app.pathToPersistentData }.getOrNull(),
                    instance.app.pathToConfiguration
                ))
            }
            exception = exception.cause
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        prepareExceptionForLogging(e)
        Logger.error(e, "Uncaught exception in ${t.name} (TID ${t.id})")
    }

    override fun handleExecutionException(originalEx: Exception, cmd: CommandLine?, parseResult: ParseResult): Int {
        return try {
            // An ExecutionException with no cause makes !! throw, and the outer catch turns that
            // into -99.
            val e = if (originalEx is ExecutionException) originalEx.cause!! else originalEx

            // these are most probably caused by the user and hence are not real crashes
            val exitCode = if (e.isNonCrashException()) 2 else 1

            val t = TerminalAccess.terminal

            // Only interactive terminals get the styled report; pipes and redirected output get
            // plain text.
            if (t.info.interactive) {
                prettyError(e, t)
            } else {
                uglyError(e)
            }

            if (e is UserError) {
                prepareExceptionForLogging(e)
                // substringAfter drops the "ClassName: message" header of the stack trace, so the
                // message is not logged twice; for example "UserError: bad flag\n\tat X" leaves
                // "\n\tat X".
                Logger.error("User error, reported on the console:\n${e.message}${e.stackTraceToString().substringAfter(e.message)}")
            } else {
                // Other errors reuse uncaughtException so they are prepared and logged the same
                // way as errors from other threads.
                uncaughtException(Thread.currentThread(), e)
            }

            closeGlobalProgressTracker()
            instance.shutdownLogging(exitCode)
            exitCode
        } catch (e: Throwable) {
            e.printStackTrace(cachedStdErr)
            -99
        }
    }

    private fun uglyError(ex: Throwable) {
        // Expected errors get only their message, plus the cause messages for a UserError, and no
        // stack trace.
        if (printNonCrashingError(ex, cachedStdErr)) {
            if (ex is UserError) {
                ex.printExceptionCauses(this::uglyPrint)
            }
            return
        } else {
            val additionalText =
                instance.app.applicationMetadata.bugSubmissionURL?.let { "Please submit a bug report to ${it.toString().removePrefix("mailto:")}. " } ?: ""
            cachedStdErr.println("Internal error. $additionalText\nFull log can be found in $pathToLogFile")
            cachedStdErr.println(ex.stackTraceToString())
        }
    }

    /**
     * These count as user-caused rather than crashes, which gives exit code 2 instead of 1.
     */
    private fun Throwable.isNonCrashException(): Boolean {
        return this is UserError
                || this is FileNotFoundException
                || this is NoSuchFileException
                || this is kotlin.io.NoSuchFileException
    }

    /**
     * Returns true once it has printed a message for a known non-crash type, and false otherwise
     * so the caller prints a crash report. The ExtendedNoSuchFileException test comes before the
     * generic missing-file test so that it gets the richer output.
     */
    private fun printNonCrashingError(ex: Throwable, err: PrintStream): Boolean {
        if (ex is UserError) {
            err.println(Notice.Error(ex.prettyMessage))
        } else if (ex is ExtendedNoSuchFileException) {
            err.println(Notice.Error("File not found: ${ex.messagePlusJustification}"))
            // The headline goes to err, while the directory listing and the suggestion are written
            // to standard output.
            println()
            println("Contents of ${ex.descriptionOfRelativePath}:")
            println(ex.contentsOfNearestParent)
            ex.mostSimilarFileName?.let {
                println()
                println(MimeTypedString.markdown("Did you mean **$it**?"))
            }
        } else if (ex is FileNotFoundException || ex is NoSuchFileException) {
            err.println(Notice.Error("File not found: ${ex.message}"))
        } else if (ex is kotlin.io.NoSuchFileException) {
            err.println(Notice.Error("File not found: ${ex.message ?: ex.file.toString()}"))
        } else {
            return false
        }
        return true
    }

    private fun prettyError(ex: Throwable, t: Terminal) {
        // The size is refreshed so that prettyPrint wraps at the terminal's current width.
        t.info.updateTerminalSize()

        if (printNonCrashingError(ex, System.err)) {
            if (ex is UserError) {
                // Causes of a user error use the info style; causes of a crash use the danger
                // style.
                ex.printExceptionCauses { prettyPrint(it, t, t.theme.info) }
            }
            return
        } else {
            System.err.println(Notice.Error("Internal error: ${TextStyles.bold(ex.betterExceptionMessage())}"))
            ex.printExceptionCauses { prettyPrint(it, t, t.theme.danger) }
            // The link targets the full URL, while its visible text drops any mailto: prefix.
            val additionalText = instance.app.applicationMetadata.bugSubmissionURL?.let { "to ${TextStyles.hyperlink(it.toString())(it.toString().removePrefix("mailto:"))} " } ?: ""
            System.err.println(
                t.render(
                    t.theme.info(
                        "The application has crashed. Use --show-log for details.\n\nPlease submit a bug report $additionalText" +
                                        "with the log file below:\n$pathToLogFile")
                )
            )
        }
    }

    private fun prettyPrint(msg: String, t: Terminal, style: TextStyle) {
        // Wraps at the terminal's width, and at no more than 120 columns.
        System.err.println(t.render(style(msg), whitespace = Whitespace.PRE_WRAP, width = minOf(120, t.info.width)))
    }

    /**
     * Passed as a function reference to printExceptionCauses by uglyError.
     */
    internal fun uglyPrint(msg: String) {
        cachedStdErr.println(msg)
    }

    private fun Throwable.printExceptionCauses(render: (String) -> Unit) {
        // isMulti is true when the chain holds at least two causes, and then every printed cause
        // gets a bullet.
        val isMulti = cause?.cause != null
        var accumulatedMessage = message
        var cause: Throwable? = cause
        while (cause != null) {
            // A cause is skipped when its message equals the last one shown. For example, A("x")
            // caused by B("x") caused by C("y") prints only C, as " • <name>: y".
            if (cause.message != accumulatedMessage) {
                val msgToPrint = cause.betterExceptionMessage().let {
                    if (isMulti) " • $it" else it
                }
                render(msgToPrint)
                accumulatedMessage = cause.message
            }
            cause = cause.cause
        }
    }

    private fun Throwable.betterExceptionMessage(): String {
        // A class named exactly Exception, or an anonymous class, gives a blank name, which routes
        // to the description-only branches below.
        val simpleName = this::class.java.simpleName.removeSuffix("Exception").toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
        // The localized message is preferred, then the plain message, then empty text.
        val description = this.localizedMessage ?: message ?: ""

        return if (simpleName.isBlank() && description.isNotBlank()) {
            description
        } else if (simpleName.isBlank() && description.isBlank()) {
            "An unknown error occurred"
        } else if (description.isNotBlank()) {
            "${simpleName}: $description"
        } else {
            "Error: $simpleName"
        }
    }
}
