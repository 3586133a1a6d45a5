/*
 * Tells whether the os.name property starts with "Windows", ignoring case.
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
    @JvmStatic
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
}
