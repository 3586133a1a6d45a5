/*
 * Runs one command-line invocation after picocli has parsed the arguments. Help and version
 * requests, and a request only to view the log, are answered before any setup. Otherwise it sets
 * the HTTP user agent, configures tinylog, logs a startup report, may show legal notices or the
 * licence prompt, calls app.init, and then runs the last matched command inside app.use. finish
 * ends the run: it shuts logging down once, may page the latest log, and exits the process. The
 * log viewer re-parses the prefix layout that setupTinyLog writes, so the writer1.format string
 * and the fixed column offsets in colorLogFileAndWriteTo must change together.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.Application
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.hashToHSLColor
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.BufferedWriter
import java.lang.management.ManagementFactory
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolute
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isReadable
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.system.exitProcess
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import picocli.CommandLine

/**
 * picocli calls execute once it has parsed the arguments, and the int returned becomes the exit
 * code. loggingInitialized records whether setupTinyLog finished. loggingShutdownAlready makes
 * shutdownLogging act at most once.
 */
class AppFrameworkInstance(internal val app: InternalAccess, private val metadata: Application.Metadata) : CommandLine.IExecutionStrategy {
    private var loggingInitialized = false
    /**
     * User-editable tinylog properties. They are appended last in setupTinyLog, so their keys
     * override both the built-in template and the classpath files.
     */
    private val tinyLogOverrideFile = app.pathToLogging / "logging.txt"
    private val loggingShutdownAlready = AtomicBoolean(false)

    /**
     * Throws the first error with every later one attached as suppressed, so none is lost; an
     * empty list returns normally. For example, three errors throw errors[0] carrying two
     * suppressed exceptions.
     */
    private fun checkParseErrors(errors: List<Exception>) {
        if (errors.isNotEmpty()) {
            val toThrow = errors[0]

            for (i in 1 until errors.size)
                toThrow.addSuppressed(errors[i])
            throw toThrow
        }
    }

    override fun execute(parseResult: CommandLine.ParseResult): Int {
        Thread.currentThread().name = metadata.displayName + " main thread"

        // These return before the terminal, logging, the licence check or app.init are touched, so
        // no log file is created for them.
        if (parseResult.isUsageHelpRequested || parseResult.isVersionHelpRequested)
            return CommandLine.RunLast().execute(parseResult)

        // Only displaying the last log file was requested.
        if (app.baseFlags.showLog == "<default>") {
            // Missing required parameters are tolerated here, so the log can be viewed without
            // supplying them, but any other parse error still aborts.
            checkParseErrors(parseResult.errors().filter{ it !is CommandLine.MissingParameterException })
            displayLastLogFile(startAtEnd = false)
            return 0
        }

        checkParseErrors(parseResult.errors())

        // Any setup failure, including one from app.init, is turned into an exit code by
        // ExceptionHandler. The command itself runs outside this try.
        try {
            HTTP.setDefaultUserAgent(metadata.vendor + " " + metadata.displayName + " " + metadata.version)

            TerminalAccess.terminal    // Accessed to initialize the terminal early.
            // setupTinyLog must come before any Logger call, or tinylog's configuration can no
            // longer be replaced. The startup report is logged right after it.
            setupTinyLog()
            logStartupMessage(parseResult)
            maybeCreateCacheDirectory()
            Logger.trace { "Reached app startup in ${AppFrameworkRuntime.secondsSinceMainWasReached()} seconds." }
            // Legal notices are shown before the licence check and exit the process, so viewing
            // them never requires agreement.
            maybeDisplayThirdPartyLegalNotices()
            maybeShowEULA(parseResult)
            app.init()
        } catch (e: Exception) {
            return ExceptionHandler(this).handleExecutionException(e, null, parseResult)
        }

        // use closes app whether the command returns or throws.
        return app.use { CommandLine.RunLast().execute(parseResult) }
    }

    private fun maybeCreateCacheDirectory() {
        // Ignored where the file system doesn't support creating the directory.
        try {
            if (app.pathToCache.notExists())
                app.pathToCache.createDirectories()
        } catch (e: UnsupportedOperationException) { }
    }

    /**
     * Returns Nothing because exitProcess never returns. Logging is shut down only if setupTinyLog
     * completed, so early help or version paths never touch tinylog.
     */
    fun finish(exitCode: Int): Nothing {
        closeGlobalProgressTracker()
        if (loggingInitialized)
            shutdownLogging(exitCode)

        // The latest log is paged only for a failing run and only when showLog is "error". Exit
        // codes 0 and 2 never trigger it.
        if (exitCode != 0 && exitCode != 2 && app.baseFlags.showLog == "error") {
            displayLastLogFile(startAtEnd = true)
        }

        exitProcess(exitCode)
    }

    /**
     * {count} is filled in by tinylog's rolling writer with the backup number. logStartupMessage
     * replaces it with "latest" only for display.
     */
    private fun getLogFile() = app.pathToLogging / "log.{count}.txt"

    private fun logStartupMessage(parseResult: CommandLine.ParseResult) {
        // With the lambda form, the report is built only when the debug level is enabled.
        Logger.debug {
            val time = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.RFC_1123_DATE_TIME)
            val commandLine = indent(parseResult.expandedArgs())
            val workingDir = Path.of(".").absolute().normalize()
            val jvmOpts = indent(ManagementFactory.getRuntimeMXBean().inputArguments)
            val jvmVendor = System.getProperty("java.vm.vendor")
            val jvmVersion = System.getProperty("java.version")
            val jvmVendorVersion = System.getProperty("java.vendor.version")
            val os = System.getProperty("os.name")
            val osVersion = System.getProperty("os.version")
            val osArch = System.getProperty("os.arch")
            val configDir = app.pathToConfiguration
            // Reading pathToCache may throw, so the report shows "<unused>" instead of failing.
            val cacheDir = runCatching{ app.pathToCache.toString() }.getOrDefault("<unused>")
            val logFile = getLogFile().toString().replace("{count}", "latest")
            """
                |${metadata.displayName} ${metadata.version} starting up. Time is $time
                |• Command line:      $commandLine 
                |• Working directory: $workingDir
                |• JVM arguments:     $jvmOpts
                |• JVM info:          $jvmVendor $jvmVersion ($jvmVendorVersion)
                |• Running on:        $os $osVersion $osArch
                |• Config path:       $configDir
                |• Cache path:        $cacheDir
                |• Logging to:        $logFile
                |You may specify TinyLog logging configuration in $tinyLogOverrideFile (see https://tinylog.org/v2/configuration/).
                |
            """.trimMargin()
        }
    }

    private fun indent(list: List<String>): String {
        // The separator keeps the | margin on continuation lines, so that after trimMargin they
        // line up under the value column. For example, ["-a", "-b"] becomes "-a" and then "-b" on
        // the next line, indented 21 spaces.
        return list.joinToString("\n|                     ")
    }

    private fun setupTinyLog() {
        // Properties.load treats a backslash as an escape, so Windows separators are doubled to
        // survive parsing.
        val logFilePath = getLogFile().toString().replace("\\", "\\\\")
        val latestPath = (app.pathToLogging / AppFrameworkRuntime.LATEST_LOG).toString().replace("\\", "\\\\")
        // The LOGGING environment variable sets the file writer's level. Without it, the level is
        // debug.
        val level = System.getenv("LOGGING") ?: "debug"

        // If any frame lacks a source file name, the log prefix uses the class name instead of
        // file:line.
        val hasFileNames = Throwable().stackTrace.all { it.fileName != null }

        // TinyLog is configured from .properties text.
        var config = """
            # Normal logging to a file, viewable with --show-log. 20 logs are kept and old logs are deleted.
            writer1 = rolling file
            writer1.level = $level
            writer1.format = {L{level-code} {T{thread-id}|min-size=4} {uptime: HH:mm:ss.SS} [{context: scope-name}] ${if (hasFileNames) "{file}:{line}" else "{class-name}"}|min-size=48}{pipe}  {message|indent=2}  
            writer1.file = $logFilePath
            writer1.latest = $latestPath
            writer1.policies = startup
            writer1.locale = en_US
            writer1.charset = UTF-8
            writer1.backups = 20

            # We'll handle shutdown ourselves thanks.
            autoshutdown = false
            
            # Cleaner error messages.
            exception = strip: jdk.internal
        """

        // Each repeat of the verbose flag raises the console level: one gives info, two give
        // debug, and three or more give trace. A console writer is added only when the flag was
        // given at all.
        val verbosity = app.baseFlags.verbosity.size
        if (verbosity > 0) {
            val levelName = when (verbosity) {
                1 -> "info"
                2 -> "debug"
                else -> "trace"
            }

            config += """
            # Enabled by the --verbose flag.
            writer2 = colored console
            writer2.level = $levelName
            """
        }

        // Every tinylog.properties on the classpath is appended and then the user override file.
        // Properties keeps the last value for a repeated key, so later sources win. The closing
        // line break keeps a last line without one apart from the override file's first.
        val systemConfiguration = Collections.list(app.javaClass.classLoader.getResources("tinylog.properties"))
            .joinToString(separator = "\n\n", postfix = "\n") { it.openStream().use { stream -> stream.bufferedReader().readText() } }
        config += systemConfiguration
        // The override file is appended last, so its keys beat every earlier source.
        if (tinyLogOverrideFile.exists())
            config += tinyLogOverrideFile.readText()

        val properties = Properties()
        // Properties.load ignores leading whitespace on each line, so the indented template lines
        // parse correctly either way.
        properties.load(config.trimIndent().reader())

        // tinylog rejects a replacement once logging has already been used. That rejection is
        // rethrown here with an explanation.
        try {
            @Suppress("UNCHECKED_CAST")
            Configuration.replace(properties as MutableMap<String, String>)
        } catch (e: UnsupportedOperationException) {
            throw IllegalStateException("You accessed the logging system from the constructor of your application class. " +
                           "This prevents logging from being properly configured.")
        }

        // finish checks this flag before calling shutdownLogging.
        loggingInitialized = true
    }

    /**
     * Keeps only the last show-log argument and drops the earlier ones. For example, with S as the
     * show-log flag, [a, S, b, S=error] becomes [a, b, S=error]. Arguments without the flag are
     * returned unchanged.
     */
    fun previewArgs(args: Array<String>): Array<String> {
        val showLogIndex = args.indexOfLast(::isShowLog)
        if (showLogIndex < 0)
            return args

        return args.filterIndexed { i, s ->
            !isShowLog(s) || i == showLogIndex
        }.toTypedArray()
    }

    /**
     * Matches both the bare flag and its "=value" form.
     */
    private fun isShowLog(s: String) = s == AppFrameworkRuntime.SHOW_LOG || s.startsWith(AppFrameworkRuntime.SHOW_LOG + "=")

    private fun getEulaStream() = app.javaClass.getResourceAsStream("/" + EULA_FILE_NAME)

    /**
     * The stream is opened only to test that the resource exists, then closed straight away.
     */
    val hasEULA: Boolean
        get() {
            val eulaStream = getEulaStream()
            eulaStream?.close()
            return eulaStream != null
        }

    /**
     * Returns silently when no EULA resource exists. Agreement is recorded as an integer version
     * in the cache directory. A stored file, the environment variable and the flag are checked in
     * that order, and each can return early. Later checks overwrite the reason kept in disagree.
     */
    private fun maybeShowEULA(parseResult: CommandLine.ParseResult) {
        val eulaStream = getEulaStream() ?: return

        // Find the version in the first line
        val latestVersion = eulaStream.bufferedReader().use { it.lines().findFirst().get() }.lowercase().let {
            text -> Regex("version ([0-9]+)").find(text) ?: throw IllegalStateException("Could not locate 'version X' string in first line of $EULA_FILE_NAME, where X must be an integer")
        }.groupValues[1].toInt()

        var disagree: String? = null
        maybeCreateCacheDirectory()

        val path = app.pathToCache / "license-agreement"

        // If we already have a valid license agreement, don't show it again.

        if (path.isReadable()) {
            // An earlier agreement counts only if its version is at least the current one.
            // Otherwise the prompt is shown again with an update notice.
            val agreedVersion = path.readText().toInt()
            if (agreedVersion >= latestVersion)
                return

            disagree = "Please review this updated license agreement."
        }

        // Check if the user has agreed by way of an environment variable
        val envVar = app.applicationMetadata.cliName.uppercase().replace("-", "_") + "_AGREE_TO_LICENSE"
        // A value that is not an integer is treated as if the variable were unset.
        val agreedVersion = System.getenv(envVar)?.toIntOrNull()

        if (agreedVersion != null) {
            if (agreedVersion >= latestVersion) {
                Logger.info("Automatically agreeing to license agreement via the $envVar environment variable (${agreedVersion} >= $latestVersion)")
                path.writeText(agreedVersion.toString())
                return
            }

            disagree = "The `${envVar}=${agreedVersion}` environment variable is agreeing to a previous version.\nPlease review this updated license agreement."
        }

        // Check if the user has passed the agree flag
        if (parseResult.hasMatchedOption("--agree-to-license")) {
            // picocli converts the flag's value to Int.
            val flagVersion = parseResult.matchedOption("--agree-to-license").getValue<Int>()

            if (flagVersion >= latestVersion) {
                Logger.info("Automatically agreeing to license agreement version $latestVersion via flag ($flagVersion >= $latestVersion)")
                path.writeText(flagVersion.toString())
                return
            }

            disagree = "The --agree-to-license=$flagVersion flag is agreeing to a previous version. Please review this updated license agreement."
        }

        Logger.info("Showing license agreement.")

        // Show the EULA
        val eula = getEulaStream()!!.bufferedReader().use { it.readText() }

        if (TerminalAccess.fancy) {
            pager("LEGAL") { out ->
                disagree?.let {
                    out.appendLine(TextColors.brightYellow(it))
                }
                out.appendLine()
                out.append(eula)
                out.flush()
            }

            println("To indicate agreement, please type 'agree' and press enter, or anything else to disagree and quit.")

            // The answer is trimmed, stripped of surrounding single quotes and lowercased, so
            // 'Agree' is accepted. A null answer fails the comparison and raises UserError.
            val answer = System.console().readLine("❯ ")?.trim()?.removeSurrounding("'")?.lowercase()
            if (answer != "agree")
                throw UserError("You must agree to the license before using this software.")

            println()
            println(Notice.Info("Nice. You can use the --agree-to-license=$latestVersion flag or set $envVar=$latestVersion to bypass this prompt in future."))
            println()
            // The current version is recorded, so the prompt is skipped on later runs until the
            // EULA's version number rises.
            path.writeText(latestVersion.toString())
        } else {
            if (disagree != null)
                println("$disagree\n\n")

            println(eula)
            println()
            println("--------")
            println()
            println("No supported terminal is available with which to interactively obtain agreement.")
            println("Use the --agree-to-license=$latestVersion flag or set $envVar=$latestVersion " +
                    "to indicate agreement non-interactively after reviewing the above agreement.")
            if (CurrentOperatingSystem.isRunningOnWindows()) {
                println()
                println("Tip: use Windows Terminal to benefit from full functionality: https://docs.microsoft.com/en-us/windows/terminal/")
            }
            // Without an interactive terminal, the run stops with exit code 2 after printing the
            // text and how to agree non-interactively.
            exitProcess(2)
        }
    }

    /**
     * When showLegal is set, this always ends the process with exit code 0, whether or not the
     * notices file exists.
     */
    private fun maybeDisplayThirdPartyLegalNotices() {
        if (!app.baseFlags.showLegal)
            return

        val path = app.pathToAppFiles / "legal" / "NOTICES"
        if (path.notExists()) {
            println("There are no obligatory legal notices for this app.")
            exitProcess(0)
        }

        if (TerminalAccess.fancy) {
            pager("NOTICES", forceColor = true) { out: BufferedWriter ->
                path.inputStream().bufferedReader().use { reader ->
                    reader.lines().forEach {
                        out.appendLine(it)
                    }
                }
            }
        } else {
            path.inputStream().bufferedReader().use { reader ->
                reader.lines().forEach {
                    println(it)
                }
            }
        }

        exitProcess(0)
    }

    /**
     * With a console, the latest log is colourised and paged; startAtEnd is passed to the pager.
     * Without one, the raw lines go to standard output.
     */
    private fun displayLastLogFile(startAtEnd: Boolean) {
        val logFile = app.pathToLogging / AppFrameworkRuntime.LATEST_LOG

        if (System.console() != null) {
            pager("Log", startAtEnd, false) { out: BufferedWriter ->
                colorLogFileAndWriteTo(logFile, out)
            }
        } else {
            logFile.inputStream().bufferedReader().use { reader ->
                reader.lineSequence().forEach(::println)
            }
        }
    }
    
    /**
     * Each line that starts with "L" and contains a pipe is split into uptime, thread id, level
     * and message, using the fixed offsets set by writer1.format. Other lines reuse the colours,
     * stripes and indent of the last decoded entry. For example, "L3 T1   00:00:01.23 [x] A.kt:5
     * ... |  hi" yields level 3, thread 1 and uptime 00:00:01.23, and prints "hi" in bold.
     */
    private fun colorLogFileAndWriteTo(logPath: Path, output: BufferedWriter) {
        val terminal = Terminal()
        var previousStripe = "  "
        var previousIndentLength = 0
        var backgroundColor: TextStyle? = null
        var textColor: TextColors? = null
        var textStyle: TextStyle? = null

        terminal.info.updateTerminalSize()
        val helpMessage = "💡 Type -S<return> to toggle wrapping. / to search. Arrow keys to move. Stripes indicate threads/source files."
        // The help bar is padded to the terminal width. maxOf stops repeat from receiving a
        // negative count when the message is wider than the terminal.
        output.append((TextColors.brightWhite on TextColors.blue)(helpMessage + " ".repeat(maxOf(0, terminal.info.width - helpMessage.length))))
        output.append('\n')

        FileChannel.open(logPath).use { fileChannel ->
            Channels.newInputStream(fileChannel).bufferedReader().lineSequence().forEach { line ->
                val prefixLength = line.indexOf('|')
                // Decode the prefix of a log line.
                if (line.startsWith('L') && prefixLength != -1) {
                    // The text runs from the uptime up to the character before the pipe. Its first
                    // space separates the uptime from the scope and location, which is cut at the
                    // first colon.
                    val prefix = line.substring(8, prefixLength - 1)
                    val scopeAndLocation = prefix.substringAfter(" ").split(':').firstOrNull()
                    val uptime = prefix.substringBefore(" ")
                    var threadId = -1

                    var decoration = ""
                    if (line[3] == 'T') {
                        threadId = line.substring(4, 8).trim().toInt()
                        // The thread label is padded to five characters, so each entry's indent
                        // length stays steady.
                        decoration = " T$threadId".padEnd(5)
                    }

                    // Skips the pipe and the two spaces that follow it in the format.
                    val content = line.substring(prefixLength + 3)
                    // tinylog level codes: 1 is error, 2 is warning, 3 is info, 4 is debug and 5
                    // is trace.
                    val levelId = line[1].digitToInt()

                    previousStripe =
                        if (scopeAndLocation != null) (stripe(levelId, threadId) + stripe(levelId, scopeAndLocation))
                        else "  "
                    previousIndentLength = (uptime + decoration).length

                    // Background color of the level column.
                    backgroundColor = when (levelId) {
                        1 -> TextColors.red
                        2 -> TextColors.brightYellow
                        else -> TextColors.gray(0.2)
                    }

                    textColor = when (levelId) {
                        2 -> TextColors.black
                        4, 5 -> TextColors.white
                        else -> TextColors.brightWhite
                    }

                    textStyle = when (levelId) {
                        4 -> TextStyle()
                        5 -> TextStyle(dim = true)
                        else -> TextStyle(bold = true)
                    }

                    val formatted = (textColor!! on backgroundColor!!)(uptime + decoration) +
                            previousStripe + " " + textStyle!!(content)
                    output.append(terminal.render(formatted))
                    output.append('\n')
                } else if (line.startsWith(AppFrameworkRuntime.EXITED_WITH_CODE)) {
                    output.append(line)
                    output.append('\n')
                } else {
                    // Continuation lines and other output are formatted like the previous entry,
                    // dropping the first two chars where the level ID would be.
                    val formatted = (textColor!! on backgroundColor!!)(" ".repeat(previousIndentLength)) +
                            previousStripe + " " + textStyle!!(line.drop(2))
                    output.append(terminal.render(formatted))
                    output.append('\n')
                }

                // Flushing after every line hands each line to the pager as soon as it is
                // formatted.
                output.flush()
            }
        }
    }

    /**
     * getAndSet lets only the first caller proceed, even across threads. The provider is shut down
     * before the exit marker is appended, so the marker becomes the last line of the latest log.
     */
    fun shutdownLogging(exitCode: Int) {
        if (loggingShutdownAlready.getAndSet(true)) {
            // We already did this, so don't do it again.
            return
        }

        Logger.debug { "Shutting down logging." }

        ProviderRegistry.getLoggingProvider().shutdown()
        val logFile = app.pathToLogging / AppFrameworkRuntime.LATEST_LOG

        if (logFile.exists()) {
            logFile.outputStream(StandardOpenOption.APPEND)
                .bufferedWriter()
                .use { it.append(AppFrameworkRuntime.EXITED_WITH_CODE + exitCode).append('\n') }
        }
    }

    /**
     * The colour is derived from a hash of the value, so the same thread or source keeps the same
     * stripe colour. Error entries (level 1) show "!" in the stripe.
     */
    private fun stripe(levelId: Int, value: Any): String {
        val (h, s, l) = hashToHSLColor(value)
        return (TextColors.white on TextColors.hsl(h, s, l))(if (levelId < 2) "!" else " ")
    }

    companion object {
        /**
         * Looked up at the classpath root through the application's class.
         */
        private const val EULA_FILE_NAME = "EULA.md"
    }
}
