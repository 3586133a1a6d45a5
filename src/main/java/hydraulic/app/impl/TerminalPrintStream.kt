/*
 * Routes everything printed through this PrintStream to a Mordant terminal instead of the wrapped
 * target stream. Object arguments pass through convert, which turns markdown strings, iterables,
 * pattern-styled text and notices into widgets or plain text. The `fancy` flag picks between
 * emoji, tables and coloured grids on one side and text prefixes and bulleted lists on the other.
 * Primitive and string overloads skip conversion and go straight to the terminal.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.BorderType
import com.github.ajalt.mordant.rendering.OverflowWrap
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.Borders
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.Text

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.types.printables.Notice

import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

class TerminalPrintStream(
  target: PrintStream,
  private val terminal: Terminal,
  private val fancy: Boolean,
) : PrintStream(target) {

  /**
   * Path is itself an Iterable of its name parts, so it is excluded here and a path prints as one
   * value. Markdown is only chosen when the MIME type is exactly "text/markdown".
   */
  private fun convert(obj: Any?): Any? = when {
    obj == null -> obj

    obj is MimeTypedString && obj.mimeType() == "text/markdown" -> Markdown(obj.content().trim())
    obj is Iterable<*> && obj !is Path -> if (fancy) obj.renderIterable(terminal) else obj.bulletedList()

    obj is PatternStyledTerminalText -> obj.call()

    obj is Notice -> renderNotice(obj)

    else -> obj
  }

  private fun emojiOr(emoji: String, fallback: String): String = if (fancy) emoji else fallback

  private fun renderNotice(obj: Notice): Widget {
    val (icon, style) = when (obj) {
      is Notice.Error -> emojiOr("❌", "Error: ") to TextColors.red
      is Notice.Warning -> emojiOr("🔔", "Warning: ") to TextColors.yellow
      is Notice.Info -> emojiOr("💬", "") to null
    }

    // Multi-line notices keep their line breaks, while single-line ones wrap normally.
    val whitespace = if (obj.contains('\n')) Whitespace.PRE_WRAP else Whitespace.NORMAL

    // Plain mode just prefixes the label, e.g. "Error: disk full".
    if (!fancy)
      return Text(icon + obj, whitespace = whitespace)

    return table {
      borderType = BorderType.BLANK
      tableBorders = Borders.NONE
      padding(0)

      body {
        // A non-markdown notice gets a bold head and a plain tail. For "Build failed. See log", ".
        // " is at 12, so the head is "Build failed. " and the tail is "See log". With no ". ", a
        // ": " before the first "." is used instead: "Error: bad" gives the head "Error: ". If
        // neither matches, the first line is the head.
        val rhs: Widget = if (obj.string is MimeTypedString) {
          Markdown(obj.toString().trim())
        } else {
          val text = obj.toString()
          val firstLine = text.substringBefore('\n')
          val sentencePos = firstLine.indexOf(". ").takeIf { it != -1 }
            ?: firstLine.substringBefore(".").indexOf(": ")

          val head: String
          val tail: String

          when {
            sentencePos != -1 -> {
              head = text.substring(0..(sentencePos + 1))
              tail = text.substring(sentencePos + 2)
            }
            text.indexOf('\n') != -1 -> {
              head = text.substringBefore('\n') + '\n'
              tail = text.substringAfter('\n', "")
            }
            else -> {
              head = text
              tail = ""
            }
          }

          // The head is coloured by the notice's style (Info has none) and then bolded. Carriage
          // returns are removed before wrapping.
          val bold = TextStyles.bold(style?.invoke(head) ?: head)
          (TextStyles.bold(bold) + tail).replace("\r", "").let { Text(it, whitespace = whitespace) }
        }

        // The icon and the message sit in separate columns, so wrapped message lines stay to the
        // right of the icon.
        row(Text(icon), rhs)
      }
    }
  }

  // Lays the entries out as a grid sorted by name; paths are styled like a colourised directory listing.
  private fun Iterable<*>.renderIterable(active: Terminal): Widget {
    class Renderable(val text: String, val style: TextStyle? = null)

    val sortedContents = map {
      when (it) {
        is Path -> {
          // Failures such as a missing file or a non-POSIX file system count as false rather than
          // throwing.
          val hidden = runCatching { Files.isHidden(it) }.getOrDefault(false)
          val executable = runCatching {
            // NOFOLLOW_LINKS reads a symlink's own permissions, not its target's.
            PosixFilePermission.OWNER_EXECUTE in Files.getPosixFilePermissions(it, LinkOption.NOFOLLOW_LINKS)
          }.getOrDefault(false)
          val directory = Files.isDirectory(it)
          Renderable(
            text = it.fileName.toString(),
            style = TextStyle(
              color = when {
                // A directory's colour wins over the executable colour.
                directory -> TextColors.brightBlue
                executable -> TextColors.brightGreen
                else -> null
              },
              bold = directory,
              dim = hidden,
            )
          )
        }

        else -> Renderable(text = "$it")
      }
    }.sortedBy { it.text }

    val cells = sortedContents.map {
      Text(it.style?.invoke(it.text) ?: it.text, overflowWrap = OverflowWrap.ELLIPSES)
    }

    // The widest cell's minimum width, capped at the terminal width, sets the column size.
    var maxCellSize = cells.maxOfOrNull { it.measure(active).min } ?: 0
    if (maxCellSize > active.info.width) maxCellSize = active.info.width

    return grid {
      // The +2 accounts for each cell's right padding. Width 80 and widest cell 18 give 80/20 = 4
      // columns, and a cell as wide as the terminal still gets 1 column.
      val columns = (active.info.width / (maxCellSize + 2)).coerceAtLeast(1)
      for (rowCells in cells.chunked(columns)) {
        row {
          for (cellText in rowCells) {
            cell(cellText) {
              padding {
                right = 2
              }
            }
          }
        }
      }
    }
  }

  /**
   * Both branches call terminal.print, but the smart cast makes the Widget branch pick the widget
   * overload.
   */
  override fun print(obj: Any?) {
    when (val converted = convert(obj)) {
      is Widget -> terminal.print(converted)
      else -> terminal.print(converted)
    }
  }

  override fun print(s: String?) {
    // A trailing newline goes through terminal.println, presumably so the terminal notes the line
    // end. println adds the line break, so the string's own is dropped.
    if (s?.endsWith('\n') == true) terminal.println(s.dropLast(1)) else terminal.print(s)
  }

  /**
   * Primitive overloads bypass convert and print as the terminal formats them.
   */
  override fun print(b: Boolean) = terminal.print(b)
  override fun print(b: Char) = terminal.print(b)
  override fun print(b: Int) = terminal.print(b)
  override fun print(b: Long) = terminal.print(b)
  override fun print(b: Float) = terminal.print(b)
  override fun print(b: Double) = terminal.print(b)

  override fun print(s: CharArray) = terminal.print(s)

  override fun println() = terminal.println()
  override fun println(x: Boolean) = terminal.println(x)
  override fun println(x: Char) = terminal.println(x)
  override fun println(x: Int) = terminal.println(x)
  override fun println(x: Long) = terminal.println(x)
  override fun println(x: Float) = terminal.println(x)
  override fun println(x: Double) = terminal.println(x)
  override fun println(x: CharArray) = terminal.println(x)
  override fun println(x: String?) = terminal.println(x)

  /**
   * Same conversion as print, with a line break added by the terminal.
   */
  override fun println(obj: Any?) {
    when (val converted = convert(obj)) {
      is Widget -> terminal.println(converted)
      else -> terminal.println(converted)
    }
  }
}
