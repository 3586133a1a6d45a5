/*
 * Checks that Application.Metadata equality, hashing and printing depend on its text fields, not
 * on its flag or its bug URL.
 */
package hydraulic.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.net.URI

class ApplicationMetadataTest {
    @Test
    fun `metadata compares, hashes and prints its text fields`() {
        val metadata = Application.Metadata("Tool", "tool", "Acme", "1.2", true, null, URI("mailto:bugs@acme.invalid"))
        // These two differ only in the stdOutIsForHumans flag and the bug URL, yet must be equal
        // and hash equally.
        val sameText = Application.Metadata("Tool", "tool", "Acme", "1.2", false)
        assertEquals(metadata, sameText)
        assertEquals(metadata.hashCode(), sameText.hashCode())

        val newer = Application.Metadata("Tool", "tool", "Acme", "1.3", true)
        assertNotEquals(metadata, newer)
        assertNotEquals(metadata.hashCode(), newer.hashCode())

        // The vendor leads when present. Without a vendor the name leads, and a description
        // follows after a blank line made of the platform line separator.
        assertEquals("Acme Tool 1.2 (tool)", metadata.toString())
        val described = Application.Metadata("Tool", "tool", null, "1.2", true, "Does things.")
        assertEquals("Tool 1.2 (tool)" + System.lineSeparator().repeat(2) + "Does things.", described.toString())
    }
}
