/*
 * Runs an application's picocli command line, either for a real start through init, for tests, or
 * from a tool provider. init stores the stdout flag and an AppFrameworkInstance in shared object
 * state, passes arguments through the instance's previewArgs and hands the exit code to its
 * finish. Reading instance before init throws, since it is lateinit.
 */
package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.app.NonZeroExitCodeException
import hydraulic.types.progress.Progress
import picocli.CommandLine
import java.io.PrintWriter
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

object AppFrameworkRuntime {
    /**
     * Read by secondsSinceMainWasReached; if it stays zero, that method measures from the nanoTime
     * origin.
     */
    var startupNanoTime: Long = 0

    lateinit var instance: AppFrameworkInstance

    private var stdOutIsForHumans: Boolean = false

    fun init(app: InternalAccess, metadata: Application.Metadata, args: Array<String>, objectFactory: CommandLine.IFactory?) {
        try {
            this.stdOutIsForHumans = metadata.stdOutIsForHumans
            this.instance = AppFrameworkInstance(app, metadata)

            // Set before the CommandLine is built so picocli sizes usage help to the terminal
            // width.
            System.setProperty("picocli.usage.width", "auto")

            val factory = objectFactory ?: CommandLine.defaultFactory()

            val line = CommandLine(app, factory)
                .setExecutionStrategy(instance)
                .setExecutionExceptionHandler(ExceptionHandler(instance))

            app.customizeCommandLineParser(line)

            if (instance.hasEULA) {
                line.commandSpec.addOption(
                    CommandLine.Model.OptionSpec.builder("--agree-to-license")
                        .description(
                            "Automatically accept the specified version of the end user license agreement."
                        )
                        .type(Int::class.java)
                        .build()
                )
            }

            // Parse errors are collected rather than thrown at the first bad argument.
            line.commandSpec.parser().collectErrors(true)

            val executionResult =
                instance
                    .previewArgs(args)
                    .let { line.execute(*it) }

            instance.finish(executionResult)
        } catch (error: Error) {
            // Only Errors are caught here; exceptions from the command go to the ExceptionHandler
            // set above.
            error.printStackTrace()
            System.exit(70)
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        }
    }

    /**
     * Used in tests.
     */
    fun test(app: InternalAccess, objectFactory: CommandLine.IFactory?, vararg args: String) {
        // Keeps the handler's captured exception so it can be rethrown once execute returns.
        val lastThrown = AtomicReference<Exception>()

        val factory = objectFactory ?: CommandLine.defaultFactory()

        val executionResult = CommandLine(app, factory)
            .setExecutionStrategy {
                // The app's init runs before RunLast executes the last parsed subcommand.
                app.init()
                CommandLine.RunLast().execute(it)
            }
            .setExecutionExceptionHandler { exception, _, _ -> lastThrown.set(exception); CommandLine.ExitCode.SOFTWARE }
            .execute(*args)

        // A captured exception is rethrown in place of the SOFTWARE exit code the handler
        // returned.
        lastThrown.get()?.let { throw it }
        if (executionResult != 0) throw NonZeroExitCodeException(executionResult)
    }

    /**
     * Runs the application from a [java.util.spi.ToolProvider], writing to the given [out] and [err].
     */
    fun runFromToolProvider(
        app: InternalAccess,
        objectFactory: CommandLine.IFactory?,
        out: PrintWriter,
        err: PrintWriter,
        vararg args: String
    ): Int {
        val factory = objectFactory ?: CommandLine.defaultFactory()

        val line = CommandLine(app, factory)

        line.out = out
        line.err = err

        app.customizeCommandLineParser(line)

        return line.execute(*args)
    }

    fun versionArray(vendor: String, displayName: String, version: String, appClassName: String): Array<String> {
        // E.g. "a.b.App" reads "/a/b/App.version.txt"; if absent only the header line is returned,
        // else the header, a blank line and the file's lines.
        val versionFileText = Class.forName(appClassName)
            .getResourceAsStream("/${appClassName.replace('.', '/')}.version.txt")
            ?.use { it.bufferedReader().readLines() }
            ?: return arrayOf("$vendor $displayName $version")

        return arrayOf(
            "$vendor $displayName $version",
            ""
        ) + versionFileText
    }

    /**
     * Truncates to milliseconds before dividing: 1,234,567,890 ns gives 1.234.
     */
    fun secondsSinceMainWasReached(): Double = Duration.ofNanos(System.nanoTime() - startupNanoTime).toMillis() / 1000.0

    const val LATEST_LOG = "log.latest.txt"
    const val SHOW_LOG = "--show-log"
    const val SHOW_LEGAL = "--show-legal"
    const val EXITED_WITH_CODE = "Exited with code "

    /**
     * Uses the flag init stored, false until then.
     */
    fun getDefaultGlobalProgressTracker(): Progress.Consumer = getGlobalTracker(stdOutIsForHumans)
}
