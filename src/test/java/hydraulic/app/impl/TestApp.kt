/*
 * A command-line application whose call reports progress, writes one log line at each of four
 * levels, then either fails in the way --fail names or finishes with a last report and a printed
 * notice. main records a start time, builds the app and passes it, its metadata and the arguments
 * to AppFrameworkRuntime.init.
 */
package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.app.printables.printInfo
import hydraulic.types.progress.Progress
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.nio.file.Path
import java.util.concurrent.Callable

/**
 * The application that the tests start, as a user would, in a JVM of its own.
 */
@Application.Generate(
    displayName = "Test App",
    cliName = "testapp",
    vendor = "Tester",
    version = "2.5",
    bugSubmissionURL = "mailto:bugs@test.invalid",
    stdOutIsForHumans = true,
)
class TestApp : AnnotatedApplication(), Callable<Int> {
    /**
     * Any value other than the five listed, or none at all, runs call through to completion and
     * exit code 0.
     */
    @CommandLine.Option(names = ["--fail"], description = ["user, file, crash, thread or code"])
    var fail: String? = null

    /**
     * Read only on the "file" path, where the !! means it has to be given along with --fail file.
     */
    @CommandLine.Option(names = ["--file"])
    var file: Path? = null

    override fun call(): Int {
        // Progress goes 1, 2 and later 4 of 4; step 3 is never reported.
        progressTracker.accept(Progress("Working", 1, 4))
        progressTracker.accept(Progress("Working", 2, 4))
        Logger.error("an error line")
        Logger.info("an info line")
        Logger.debug("a debug line")
        Logger.trace("a trace line")
        // On "thread" the exception goes to the new thread's uncaught-exception handler, not to
        // call, and join then returns normally, so call goes on to the last report and returns 0.
        when (fail) {
            "user" -> throw UserError("Wrong words.", IllegalStateException("the cause of it"))
            "file" -> throw ExtendedNoSuchFileException(file!!, "needed for the test")
            "crash" -> throw IllegalStateException("it broke")
            "thread" -> Thread { throw IllegalStateException("broke on a thread") }.apply { start() }.join()
            "code" -> return 3
        }
        progressTracker.accept(Progress("Working", 4, 4))
        printInfo("Done working.")
        return 0
    }
}

fun main(args: Array<String>) {
    // Set first, before the app object is built.
    AppFrameworkRuntime.startupNanoTime = System.nanoTime()
    val app = TestApp()
    AppFrameworkRuntime.init(app, app.applicationMetadata, args, null)
}
