/*
 * Prints info, warning and error notices to standard output and logs the same text through
 * tinylog; warnOnce shows each distinct warning text once and then passes it to every registered
 * hook.
 */
@file:JvmName("PrintUtils")

package hydraulic.app.printables

import hydraulic.types.printables.Notice.Error
import hydraulic.types.printables.Notice.Info
import hydraulic.types.printables.Notice.Warning

import java.util.Collections

import org.tinylog.kotlin.Logger

/**
 * Only warnOnce calls these hooks, in list order, after printing.
 */
val globalWarningHooks: MutableList<(CharSequence) -> Unit> = ArrayList()

fun printInfo(message: CharSequence) {
    println(Info(message))
    Logger.info(message)
}

fun printWarning(message: CharSequence) {
    println(Warning(message))
    Logger.warn(message)
}

@JvmOverloads
fun printError(message: CharSequence, throwable: Throwable? = null) {
    println(Error(message))
    if (throwable != null) Logger.error(throwable, message.toString())
    else Logger.error(message)
}

private val warnedAlready = Collections.synchronizedSet(HashSet<String>())

fun warnOnce(message: CharSequence) {
    // Keys on the string form, so equal text in any CharSequence type counts as a repeat and is
    // skipped.
    if (warnedAlready.add(message.toString())) {
        printWarning(message)
        for (hook in globalWarningHooks)
            hook(message)
    }
}
