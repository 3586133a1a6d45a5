/*
 * Tests how ExtendedNoSuchFileException describes a missing path: the nearest existing parent, its
 * contents, the closest file name there and the message text. They also check that the message
 * lists a folder's contents only once that folder is among the parents passed to
 * setParentsInWhichContentsLoggingIsOK. Each test builds its files in a JUnit temporary directory.
 */
package hydraulic.utils.error

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.div

class ExtendedNoSuchFileExceptionTest {
    @Test
    fun `finds the nearest folder and the closest name there`(@TempDir dir: Path) {
        (dir / "report.txt").createFile()
        (dir / "notes.md").createFile()

        // "reprot.txt" only swaps two letters of report.txt, so that is the name offered and
        // notes.md is not.
        val misspelt = ExtendedNoSuchFileException(dir / "reprot.txt", "needed for the report")
        assertEquals(dir, misspelt.nearestParent)
        assertEquals(dir.toString(), misspelt.descriptionOfRelativePath)
        assertEquals(listOf(dir / "notes.md", dir / "report.txt"), misspelt.contentsOfNearestParent)
        assertEquals("report.txt", misspelt.mostSimilarFileName)
        // The justification is appended to the path in parentheses.
        assertEquals("${dir / "reprot.txt"} (needed for the report)", misspelt.messagePlusJustification)

        // Neither archive nor 2020 exists, so the search climbs two levels to dir, and report.txt
        // there is not offered for a path that deep.
        val deeper = ExtendedNoSuchFileException(dir / "archive" / "2020" / "report.txt")
        assertEquals(dir, deeper.nearestParent)
        assertNull(deeper.mostSimilarFileName)

        // A bare relative name has no parent of its own to name.
        assertEquals("the current directory", ExtendedNoSuchFileException(Path.of("missing.txt")).descriptionOfRelativePath)
    }

    @Test
    fun `its message lists the folder only inside the permitted parents`(@TempDir dir: Path) {
        (dir / "secret.txt").createFile()
        val exception = ExtendedNoSuchFileException(dir / "missing.txt")
        // By default the message is only the path.
        assertEquals("${dir / "missing.txt"}", exception.message)

        // A permitted folder below the nearest parent does not turn the listing on.
        exception.setParentsInWhichContentsLoggingIsOK(setOf(dir / "elsewhere"))
        assertEquals("${dir / "missing.txt"}", exception.message)

        exception.setParentsInWhichContentsLoggingIsOK(setOf(dir))
        // With dir permitted, a header line follows the path, and each entry appears by file name
        // indented two spaces.
        assertEquals("${dir / "missing.txt"}\nContents of $dir:\n  secret.txt", exception.message)
    }
}
