/*
 * Runs the test application end to end in a child JVM and checks its exit codes, console output
 * and log files. Each run points the four XDG variables at subfolders of a fresh temporary folder,
 * so the app's folders, logs and licence agreement stay inside the test. Standard output is read
 * to its end, while standard error goes to a file that is read after exit. The last two tests use
 * the in-process entry points test and runFromToolProvider instead of a child JVM.
 */
package hydraulic.app.impl

import hydraulic.app.NonZeroExitCodeException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.deleteRecursively
import kotlin.io.path.div
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Starts [TestApp] in a JVM of its own, as a user starts an application, with its folders in [home].
 */
class ApplicationRunTest {
    /**
     * JUnit gives each test a new empty folder, so logs and the stored licence agreement never
     * carry over between tests.
     */
    @TempDir
    lateinit var home: Path

    private class Run(val exitCode: Int, val out: String, val err: String)

    /**
     * agree defaults to true, so most tests skip the licence prompt by setting the variable to the
     * licence version 2.
     */
    private fun run(vararg args: String, agree: Boolean = true): Run {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        /**
         * The child runs with the same java binary and class path as the test JVM and starts at
         * the main function that Kotlin compiles into TestAppKt.
         */
        val builder = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "hydraulic.app.impl.TestAppKt") + args)
        for (variable in listOf("XDG_CACHE_HOME", "XDG_DATA_HOME", "XDG_CONFIG_HOME", "XDG_STATE_HOME"))
            builder.environment()[variable] = (home / variable).toString()
        /**
         * Removed first, so that a value inherited from the environment running the tests cannot
         * decide whether the licence was agreed to.
         */
        builder.environment().remove("TESTAPP_AGREE_TO_LICENSE")
        if (agree)
            builder.environment()["TESTAPP_AGREE_TO_LICENSE"] = "2"
        val errors = home / "stderr.txt"
        /**
         * Standard error goes to a file, so reading standard output to its end cannot stall on a
         * full error pipe. Closing standard input gives the child end of input at once.
         */
        val process = builder.redirectError(errors.toFile()).start()
        process.outputStream.close()
        val out = process.inputStream.bufferedReader().readText()
        return Run(process.waitFor(), out, errors.readText())
    }

    /**
     * The state folder under the temporary home, then the cliName testapp, where the log of the
     * most recent run lands.
     */
    private val latestLog get() = (home / "XDG_STATE_HOME" / "testapp" / "log.latest.txt").readText()

    @Test
    fun `a run prints its output and paced progress, logs every report and exits with 0`() {
        val run = run()
        assertEquals(0, run.exitCode)
        assertTrue("Done working." in run.out)
        // Only the 25% and 100% reports reach the console, because the ones in between are paced
        // away. The log, checked below, still holds the 50% report.
        assertEquals(listOf("Working: 25%", "Working: 100%"), run.out.lines().filter { it.startsWith("Working") })
        assertFalse("an error line" in run.err)
        assertTrue("Working: 2 of 4 (50%)" in latestLog)
        assertTrue(latestLog.trimEnd().endsWith("Exited with code 0"))

        assertTrue(run("--help").out.startsWith("Usage: testapp"))
        // The version line is the vendor, the display name and the version.
        assertEquals("Tester Test App 2.5", run("--version").out.trim())
    }

    @Test
    fun `--show-log prints the last log, and --show-log=error the log of a failed run`() {
        // This first run leaves a log for --show-log to print.
        run()
        val shown = run("--show-log")
        assertEquals(0, shown.exitCode)
        assertTrue("Done working." in shown.out && "Exited with code 0" in shown.out)

        // --show-log=error prints this run's own log because the run fails, and the exit code
        // stays the crash's 1.
        val failed = run("--show-log=error", "--fail=crash")
        assertEquals(1, failed.exitCode)
        assertTrue("it broke" in failed.out && "Exited with code 1" in failed.out)
    }

    @Test
    fun `-v, -vv and -vvv print log lines at info, debug and trace, and errors on standard error`() {
        val info = run("-v")
        assertTrue("an info line" in info.out && "a debug line" !in info.out)
        // Errors go to standard error even at -v, and never to standard output.
        assertTrue("an error line" in info.err && "an error line" !in info.out)
        val debug = run("-vv")
        assertTrue("a debug line" in debug.out && "a trace line" !in debug.out)
        assertTrue("a trace line" in run("-vvv").out)
    }

    @Test
    fun `--show-legal prints the notices, or that there are none, and nothing else`() {
        assertEquals("There are no obligatory legal notices for this app.", run("--show-legal").out.trim())

        // The notices file is written under the code-source location of the test classes. It is
        // removed in finally, so other tests still see no notices.
        val appFiles = Path.of(TestApp::class.java.protectionDomain.codeSource.location.toURI())
        val notices = appFiles / "legal" / "NOTICES"
        notices.parent.createDirectories()
        notices.writeText("Some library, under the Apache License 2.0")
        try {
            val run = run("--show-legal")
            assertEquals(0, run.exitCode)
            assertEquals("Some library, under the Apache License 2.0", run.out.trim())
        } finally {
            @OptIn(kotlin.io.path.ExperimentalPathApi::class)
            notices.parent.deleteRecursively()
        }
    }

    @Test
    fun `the licence must be agreed to, once for each version`() {
        // Without agreement the run exits with 2, prints the licence text and the option that
        // agrees to it, and does none of its work.
        val refused = run(agree = false)
        assertEquals(2, refused.exitCode)
        assertTrue("You may use the test app for testing." in refused.out)
        assertTrue("--agree-to-license=2" in refused.out && "Done working." !in refused.out)

        assertEquals(0, run("--agree-to-license=2", agree = false).exitCode)
        // Agreeing stores the agreed version in a file in the cache folder. After that, runs
        // without the variable succeed.
        val agreement = home / "XDG_CACHE_HOME" / "testapp" / "license-agreement"
        assertEquals("2", agreement.readText())
        assertEquals(0, run(agree = false).exitCode)

        // Writing an older version back makes the app ask again with the updated-licence message.
        // Agreeing through the variable then rewrites the file to 2.
        agreement.writeText("1")
        val older = run(agree = false)
        assertEquals(2, older.exitCode)
        assertTrue("Please review this updated license agreement." in older.out)
        assertEquals(0, run(agree = true).exitCode)
        assertEquals("2", agreement.readText())
    }

    @Test
    fun `errors are reported with their exit codes`() {
        val user = run("--fail=user")
        assertEquals(2, user.exitCode)
        assertTrue("Wrong words." in user.err && "the cause of it" in user.err)

        val files = (home / "files").createDirectories()
        (files / "report.txt").createFile()
        // reprot.txt differs from report.txt in two letters, within max(2, 10 / 3) = 3, so the
        // output is expected to list the folder and suggest report.txt. The error line itself goes
        // to standard error.
        val missing = run("--fail=file", "--file=${files / "reprot.txt"}")
        assertEquals(2, missing.exitCode)
        assertTrue("File not found: ${files / "reprot.txt"} (needed for the test)" in missing.err)
        assertTrue("report.txt" in missing.out && "Did you mean report.txt?" in missing.out)

        val crash = run("--fail=crash")
        assertEquals(1, crash.exitCode)
        assertTrue("Internal error. Please submit a bug report to bugs@test.invalid." in crash.err)
        // The crash message must name the full path of the log file.
        assertTrue((home / "XDG_STATE_HOME" / "testapp" / "log.latest.txt").toString() in crash.err)

        val unknown = run("--bogus")
        assertEquals(2, unknown.exitCode)
        // An unknown option also exits with 2 and prints the usage on standard error.
        assertTrue("Unknown option: '--bogus'" in unknown.err && "Usage: testapp" in unknown.err)
    }

    @Test
    fun `an exception on another thread reaches the log`() {
        // A failure on another thread leaves the exit code at 0 and shows only in the log.
        assertEquals(0, run("--fail=thread").exitCode)
        assertTrue("Uncaught exception in" in latestLog && "broke on a thread" in latestLog)
    }

    @Test
    fun `test runs the command in this process, rethrows its exception and fails on a non-zero code`() {
        // test runs the command in this JVM. A thrown exception comes out as itself, and a
        // non-zero exit code comes out as NonZeroExitCodeException carrying that code.
        AppFrameworkRuntime.test(TestApp(), null)
        assertEquals("it broke", assertThrows<IllegalStateException> { AppFrameworkRuntime.test(TestApp(), null, "--fail=crash") }.message)
        assertEquals(3, assertThrows<NonZeroExitCodeException> { AppFrameworkRuntime.test(TestApp(), null, "--fail=code") }.exitCode)
    }

    @Test
    fun `runFromToolProvider writes picocli's output to the given writers and returns the exit code`() {
        val out = StringWriter()
        val err = StringWriter()
        // The given writers receive picocli's own output. The exit code is returned rather than
        // thrown, as 2 for an unknown option and 3 for --fail=code.
        assertEquals(0, AppFrameworkRuntime.runFromToolProvider(TestApp(), null, PrintWriter(out), PrintWriter(err), "--version"))
        assertEquals("Tester Test App 2.5", out.toString().trim())
        assertEquals(2, AppFrameworkRuntime.runFromToolProvider(TestApp(), null, PrintWriter(out), PrintWriter(err), "--bogus"))
        assertTrue("Unknown option: '--bogus'" in err.toString())
        assertEquals(3, AppFrameworkRuntime.runFromToolProvider(TestApp(), null, PrintWriter(out), PrintWriter(err), "--fail=code"))
    }
}
