package hydraulic.types.printables

/**
 * A message for the user, printed by the terminal with the look of its kind. It reads as the text it
 * was made from, which [string] gives back as it was (a MimeTypedString, say).
 */
sealed class Notice(val string: CharSequence) : CharSequence by string {
    /**
     * The subclass picks how the terminal shows the notice, while the text is the same for all
     * three.
     */
    class Error(string: CharSequence) : Notice(string)
    class Warning(string: CharSequence) : Notice(string)
    class Info(string: CharSequence) : Notice(string)

    /**
     * Delegates to string, so a MimeTypedString gives its content.
     */
    override fun toString(): String = string.toString()
}
