package dev.hydraulic.types.mimetyped

/**
 * A text together with the MIME type that says how to read it, such as `text/markdown`.
 */
class MimeTypedString(private val mimeType: String, private val content: String) : CharSequence by content {
    /**
     * Callers read the type here to decide how to render content.
     */
    fun mimeType(): String = mimeType

    fun content(): String = content

    /**
     * Gives only the content, so code that ignores the type still prints the raw text.
     */
    override fun toString(): String = content

    companion object {
        @JvmStatic
        fun markdown(text: String) = MimeTypedString("text/markdown", text)
    }
}
