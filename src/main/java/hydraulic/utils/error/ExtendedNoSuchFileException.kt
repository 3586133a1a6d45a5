package hydraulic.utils.error

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * A missing [path], told with [justification] (why the file was needed), the nearest folder on its way
 * that does exist and what that folder holds, so that the user can see what went wrong.
 */
class ExtendedNoSuchFileException @JvmOverloads constructor(
    val path: Path,
    val justification: String? = null
) : NoSuchFileException(path.toString()) {
    /**
     * Absolute and normalized, so "a/../b" walks up through real parent folders.
     */
    private val absolutePath = path.absolute().normalize()
    /**
     * The empty path made absolute is the working directory.
     */
    private val workingDirectory = Path.of("").absolute()
    private var parentsInWhichContentsLoggingIsOK: Set<Path> = emptySet()

    /**
     * Found once at construction, from the file system as it was then. It is null when no ancestor
     * is a folder.
     */
    val nearestParent: Path? = generateSequence(absolutePath.parent) { it.parent }.firstOrNull { it.isDirectory() }

    val messagePlusJustification: String
        get() = path.toString() + (justification?.let { " ($it)" } ?: "")

    /**
     * The nearest folder, relative to the working directory where it lies inside it.
     */
    val descriptionOfRelativePath: String
        get() = when {
            // With no existing parent, "/" is reported.
            nearestParent == null -> "/"
            nearestParent == workingDirectory -> "the current directory"
            else -> nearestParent.relativeToWorkingDirectory().toString()
        }

    /**
     * The entries of the nearest folder, relative to the working directory where they lie inside it.
     */
    val contentsOfNearestParent: List<Path>
        get() {
            // Sorted, so the listing and the suggestion do not depend on the order the file system
            // returns.
            val entries = nearestParent?.listDirectoryEntries()?.sorted() ?: emptyList()
            return entries.map { it.relativeToWorkingDirectory() }
        }

    /**
     * The entry of the nearest folder whose name is closest to the name that is missing there, or null
     * when none differs from it in few enough letters.
     */
    val mostSimilarFileName: String?
        get() {
            val parent = nearestParent ?: return null
            // The first missing component below the parent. For a missing /w/a/b/c.txt with
            // nearest folder /w/a, that is "b".
            val missing = parent.relativize(absolutePath).first().name
            val (name, distance) = contentsOfNearestParent.map { it.name }
                .map { it to editDistance(it.lowercase(), missing.lowercase()) }
                .minByOrNull { it.second } ?: return null
            // Case is ignored, and ties go to the first sorted entry. Example: "reprot.txt" (10
            // letters) allows 3 edits, and "report.txt" is 2 away, so it is suggested.
            return name.takeIf { distance <= maxOf(2, missing.length / 3) }
        }

    /**
     * The folder's entries go into the message, and so into the log, only where the folder lies inside
     * one of [parents], such as the application's own folders.
     */
    fun setParentsInWhichContentsLoggingIsOK(parents: Set<Path>) {
        // Replaces any earlier set. The default empty set keeps folder contents out of every
        // message.
        parentsInWhichContentsLoggingIsOK = parents
    }

    override val message: String
        get() {
            val parent = nearestParent
            // Parents are normalized before comparing, so a permitted folder given as a relative
            // path still matches.
            if (parent == null || parentsInWhichContentsLoggingIsOK.none { parent.startsWith(it.absolute().normalize()) })
                return messagePlusJustification
            return "$messagePlusJustification\nContents of $parent:\n" + contentsOfNearestParent.joinToString("\n") { "  ${it.name}" }
        }

    private fun Path.relativeToWorkingDirectory(): Path =
        if (startsWith(workingDirectory)) workingDirectory.relativize(this) else this

    /**
     * Levenshtein distance with two rows, in O(a.length × b.length) time. For example, "kitten"
     * and "sitting" give 3.
     */
    private fun editDistance(a: String, b: String): Int {
        var previous = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val current = IntArray(b.length + 1)
            current[0] = i + 1
            for (j in b.indices)
                current[j + 1] = minOf(previous[j + 1] + 1, current[j] + 1, previous[j] + if (a[i] == b[j]) 0 else 1)
            previous = current
        }
        return previous[b.length]
    }
}
