/*
 * Signals a failed run by carrying the nonzero exit code.
 */
package hydraulic.app

class NonZeroExitCodeException(val exitCode: Int) : RuntimeException("Application terminated with exit code: $exitCode")
