package hydraulic.app.impl

import hydraulic.app.Application
import picocli.CommandLine.Option
import java.nio.file.Path

/**
 * What the framework needs of an application beside [Application].
 */
interface InternalAccess : Application {
    /**
     * Mixed into the command line by AnnotatedApplication, so every application parses these
     * options.
     */
    val baseFlags: BaseFlags

    /**
     * The folder of `log.{count}.txt`, `log.latest.txt` and the logging override `logging.txt`.
     */
    val pathToLogging: Path
}

/**
 * The options that every application's command line gets.
 */
class BaseFlags {
    @Option(
        names = [AppFrameworkRuntime.SHOW_LOG], arity = "0..1", fallbackValue = "<default>", paramLabel = "error",
        description = ["Show the log of the last run; with =error, show the log of this run if it fails."]
    )
    var showLog: String? = null

    @Option(names = ["-v", "--verbose"], description = ["Print log lines on the console; repeat for more detail (-vv, -vvv)."])
    var verbosity: BooleanArray = BooleanArray(0)

    @Option(names = [AppFrameworkRuntime.SHOW_LEGAL], description = ["Show the legal notices of the third-party software in this app."])
    var showLegal: Boolean = false
}
