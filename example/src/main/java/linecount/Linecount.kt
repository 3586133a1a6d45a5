/*
 * A command-line tool that prints how many lines each file named on its command line has, with a
 * progress report before each file is counted. picocli fills files from the positional arguments,
 * and call then walks them in order. A missing file or a folder throws at that file, after the
 * earlier files have already been printed. main records the start time first, then hands the app,
 * its metadata and the arguments to the framework runtime.
 */
package linecount

import hydraulic.app.Application
import hydraulic.app.impl.AnnotatedApplication
import hydraulic.app.impl.AppFrameworkRuntime
import hydraulic.app.printables.printInfo
import hydraulic.types.progress.Progress
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import picocli.CommandLine
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.isDirectory
import kotlin.io.path.notExists
import kotlin.io.path.useLines

@Application.Generate(
    displayName = "Linecount",
    cliName = "linecount",
    vendor = "Hydraulic",
    version = "1.0",
    description = "Counts the lines of files.",
    bugSubmissionURL = "mailto:bugs@example.com",
    stdOutIsForHumans = true,
)
@CommandLine.Command(description = ["Counts the lines of the files it is given."])
class Linecount : AnnotatedApplication(), Callable<Int> {
    @CommandLine.Parameters(paramLabel = "FILE", description = ["The files whose lines to count."])
    var files: List<Path> = emptyList()

    override fun call(): Int {
        if (files.isEmpty())
            throw UserError("No files given. Name one or more files whose lines to count.")
        for ((index, file) in files.withIndex()) {
            // The report for the file at index i says i of n are done, so no report inside the
            // loop is complete. With 3 files the reports are 0/3, 1/3 and 2/3, and the report
            // after the loop (3/3) completes the operation.
            progressTracker.accept(Progress("Counting the lines of $file", index.toLong(), files.size.toLong()))
            if (file.notExists())
                throw ExtendedNoSuchFileException(file, "its lines were to be counted")
            if (file.isDirectory())
                throw UserError("$file is a folder. Name the files in it whose lines to count.")
            // useLines closes the file after counting. Lines are split as a reader splits them, so
            // "a\nb\n" counts 2 and an empty file counts 0.
            val lines = file.useLines { it.count() }
            printInfo("$file: $lines lines")
        }
        progressTracker.accept(Progress("Counted the lines of every file", files.size.toLong(), files.size.toLong()))
        return 0
    }
}

fun main(args: Array<String>) {
    // Recorded before the app is constructed, so the time taken by construction falls after this
    // point.
    AppFrameworkRuntime.startupNanoTime = System.nanoTime()
    val app = Linecount()
    AppFrameworkRuntime.init(app, app.applicationMetadata, args, null)
}
