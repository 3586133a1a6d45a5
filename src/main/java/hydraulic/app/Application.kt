package hydraulic.app

import hydraulic.types.progress.Progress
import picocli.CommandLine
import java.net.URI
import java.nio.file.Path
import java.util.Objects

/**
 * Defines an application.
 */
interface Application : Progress.Trackable, AutoCloseable {
    /**
     * Immutable description of an application; `bugSubmissionURL` takes no part in equality,
     * hashing or the text form.
     */
    class Metadata @JvmOverloads constructor(
        val displayName: String,
        val cliName: String,
        val vendor: String?,
        val version: String,
        val stdOutIsForHumans: Boolean,
        val description: String? = null,
        val bugSubmissionURL: URI? = null
    ) {
        /**
         * Compares the five text fields only; `bugSubmissionURL` and `stdOutIsForHumans` are
         * ignored.
         */
        override fun equals(other: Any?): Boolean {
            val otherMetadata = other as? Metadata ?: return false
            return displayName == otherMetadata.displayName &&
                    cliName == otherMetadata.cliName &&
                    vendor == otherMetadata.vendor &&
                    description == otherMetadata.description &&
                    version == otherMetadata.version
        }

        override fun hashCode(): Int {
            // Hashes the five fields that `equals` compares.
            return Objects.hash(displayName, cliName, vendor, description, version)
        }

        override fun toString(): String {
            val prefix = if (vendor != null) "$vendor " else ""
            // A null or blank description adds nothing; otherwise it follows after one empty line.
            val descriptionText = if (description.isNullOrBlank().not()) {
                System.lineSeparator().repeat(2) + description
            } else ""

            // Example: vendor "Acme", name "Tool", version "1.2", cli "tool" gives "Acme Tool 1.2
            // (tool)".
            return "$prefix$displayName $version ($cliName)$descriptionText"
        }
    }

    val applicationMetadata: Metadata

    /**
     * Returns a writable path for temporary application data.
     */
    val pathToCache: Path

    /**
     * Returns a writable path for storing permanent application data of the current user.
     */
    val pathToPersistentData: Path

    /**
     * Returns a writable path for storing configuration data.
     */
    val pathToConfiguration: Path

    /**
     * Returns a read-only path for reading runtime and bundled data.
     */
    val pathToAppFiles: Path

    /**
     * Allows to write custom settings into the CLI parser before it's initialized.
     */
    fun customizeCommandLineParser(picocli: CommandLine) {}

    /**
     * Triggers after all options are initialized, but before [CommandLine.RunLast] is executed.
     */
    fun init() {}

    override fun close() {

    }

    /**
     * An empty string in any text member acts as "not given", since annotation members cannot be
     * null.
     */
    @Target(allowedTargets = [AnnotationTarget.CLASS])
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Generate(
        val displayName: String = "",
        val cliName: String = "",
        val vendor: String = "",
        val description: String = "",
        val version: String = "",
        val bugSubmissionURL: String = "",
        val usesCache: Boolean = true,
        val usesPrivateDataFiles: Boolean = true,
        val stdOutIsForHumans: Boolean = false,
    )

    /**
     * Receives progress reports for this application.
     */
    val progressTracker: Progress.Consumer
}
