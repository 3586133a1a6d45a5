/*
 * Gives an application class the metadata declared in its Application.Generate annotation, its
 * per-user folders, the framework's base options and picocli's standard help and version options.
 * The annotation is read once, at construction, and a missing one throws IllegalStateException.
 * Blank annotation fields are filled with defaults. Every folder path is built from the metadata's
 * cliName, so changing cliName moves the cache, data, configuration and log folders. The version
 * provider reaches back to the application instance through picocli's command spec.
 */
package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.types.progress.Progress
import hydraulic.utils.os.CurrentOperatingSystem
import picocli.CommandLine
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.isDirectory

/**
 * The base of an application class annotated with [Application.Generate]: it gives the application
 * what the annotation says, its folders, the framework's options and `--help` and `--version`.
 */
@CommandLine.Command(mixinStandardHelpOptions = true, versionProvider = AnnotatedApplication.VersionProvider::class)
abstract class AnnotatedApplication : InternalAccess {
    /**
     * javaClass is the concrete subclass, so the annotation is looked up on the application's own
     * class, not on this base.
     */
    private val generate: Application.Generate = javaClass.getAnnotation(Application.Generate::class.java)
        ?: throw IllegalStateException("${javaClass.name} is not annotated with @Application.Generate")

    override val applicationMetadata: Application.Metadata = with(generate) {
        // Example: a class named Linecount with an empty displayName gets the name "Linecount" and
        // the cliName "linecount". A display name "Line Count" gives the cliName "line-count".
        val name = displayName.ifEmpty { this@AnnotatedApplication.javaClass.simpleName }
        // An empty vendor, description or bug URL becomes null. A non-empty bug URL is parsed with
        // the URI constructor, which throws on malformed text.
        Application.Metadata(
            displayName = name,
            cliName = cliName.ifEmpty { name.lowercase().replace(' ', '-') },
            vendor = vendor.ifEmpty { null },
            version = version,
            stdOutIsForHumans = stdOutIsForHumans,
            description = description.ifEmpty { null },
            bugSubmissionURL = bugSubmissionURL.ifEmpty { null }?.let(::URI)
        )
    }

    @CommandLine.Mixin
    override val baseFlags = BaseFlags()

    override val pathToCache: Path
        get() {
            // Asking an app whose annotation leaves usesCache off for its cache folder throws
            // rather than returning a path. The same holds for private data below.
            if (!generate.usesCache)
                throw UnsupportedOperationException("${applicationMetadata.displayName} does not use a cache")
            return userFolder("XDG_CACHE_HOME", ".cache", "LOCALAPPDATA", "Cache")
        }

    override val pathToPersistentData: Path
        get() {
            if (!generate.usesPrivateDataFiles)
                throw UnsupportedOperationException("${applicationMetadata.displayName} does not use private data files")
            return userFolder("XDG_DATA_HOME", ".local/share", "APPDATA", "Data")
        }

    override val pathToConfiguration: Path
        get() = userFolder("XDG_CONFIG_HOME", ".config", "APPDATA", "Config")

    override val pathToLogging: Path
        get() = userFolder("XDG_STATE_HOME", ".local/state", "LOCALAPPDATA", "Logs")

    override val pathToAppFiles: Path
        get() = Path.of(javaClass.protectionDomain.codeSource.location.toURI()).let { if (it.isDirectory()) it else it.parent }

    override val progressTracker: Progress.Consumer
        get() = AppFrameworkRuntime.getDefaultGlobalProgressTracker()

    override fun customizeCommandLineParser(picocli: CommandLine) {
        picocli.commandName = applicationMetadata.cliName
    }

    /**
     * The application's folder in one of the user's standard places: the XDG variable or its fallback
     * under the home folder, and on Windows a folder of its own under the Windows variable.
     */
    private fun userFolder(xdgVariable: String, homeFallback: String, windowsVariable: String, windowsFolder: String): Path {
        val name = applicationMetadata.cliName
        if (CurrentOperatingSystem.isRunningOnWindows())
            return Path.of(System.getenv(windowsVariable)) / name / windowsFolder
        // An empty XDG variable counts as unset. Example: for logging with XDG_STATE_HOME unset
        // and cliName linecount, this gives ~/.local/state/linecount. On Windows it gives
        // %LOCALAPPDATA%\linecount\Logs.
        val base = System.getenv(xdgVariable)?.ifEmpty { null }?.let { Path.of(it) } ?: (Path.of(System.getProperty("user.home")) / homeFallback)
        return base / name
    }

    class VersionProvider : CommandLine.IVersionProvider {
        @CommandLine.Spec
        lateinit var spec: CommandLine.Model.CommandSpec

        override fun getVersion(): Array<String> {
            // picocli's user object is the command instance, so this cast relies on the provider
            // being attached to an AnnotatedApplication. A missing vendor is passed on as an empty
            // string.
            val app = spec.userObject() as AnnotatedApplication
            val metadata = app.applicationMetadata
            return AppFrameworkRuntime.versionArray(metadata.vendor ?: "", metadata.displayName, metadata.version, app.javaClass.name)
        }
    }
}
