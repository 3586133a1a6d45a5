/*
 * Tests for the progress pipeline: the global tracker's capping and printing, ProgressPacer's
 * time-based dropping, ProgressConsumerResetter's consumer per operation,
 * ProgressConsumerInvoker's delivery on another thread, and the final drawing of
 * LegacyTerminalProgressTracker. Recording is the consumer each test wraps and then inspects.
 */
package hydraulic.progress

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import hydraulic.app.impl.GlobalProgressTracker
import hydraulic.types.progress.Progress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Keeps what it is given, the thread it ran on and whether it was closed.
 */
private class Recording : Progress.Consumer, AutoCloseable {
    val received = mutableListOf<Progress>()
    var thread: Thread? = null
    var closed = false

    override fun accept(progress: Progress) {
        received += progress
        thread = Thread.currentThread()
    }

    override fun close() {
        closed = true
    }
}

class ProgressTest {
    @Test
    fun `the global tracker fixes reports up and prints them paced where standard output is for humans`() {
        val tracker = GlobalProgressTracker(stdOutIsForHumans = true)
        val originalOut = System.out
        val out = ByteArrayOutputStream()
        // Autoflush makes each printed line reach the buffer at once; the finally block puts the
        // real stream back even if accept throws.
        System.setOut(PrintStream(out, true))
        try {
            tracker.accept(Progress("Copying", -5, 10))
            tracker.accept(Progress("Copying", 5, 10))
            tracker.accept(Progress("Checking", 1, 4))
            tracker.accept(Progress("Checking", 9, 4))
        } finally {
            System.setOut(originalOut)
            tracker.close()
        }
        // The expected lines show that -5 of 10 prints as 0%, that 5 of 10 straight after it is
        // not printed, and that 9 of 4 is capped at 100% and printed although it follows 1 of 4 at
        // once.
        assertEquals(listOf("Copying: 0%", "Checking: 25%", "Checking: 100%"), out.toString().lines().filter { it.isNotEmpty() })
    }

    @Test
    fun `the pacer passes a report again once its time has gone by`() {
        val recording = Recording()
        val pacer = ProgressPacer(recording, 0.05f)
        pacer.accept(Progress("Copying", 1, 10))
        // Comes straight after report 1 and is dropped.
        pacer.accept(Progress("Copying", 2, 10))
        Thread.sleep(80)
        // Passes because the 80 ms sleep is longer than the pacer's 0.05 interval.
        pacer.accept(Progress("Copying", 3, 10))
        assertEquals(listOf(1L, 3L), recording.received.map { it.done })
    }

    @Test
    fun `the resetter makes a fresh consumer for each operation and closes the finished one`() {
        val made = mutableListOf<Recording>()
        // The factory keeps each consumer it makes, so the test can check which were closed.
        val resetter = ProgressConsumerResetter { Recording().also { made += it } }
        resetter.accept(Progress("Copying", 1, 2))
        resetter.accept(Progress("Copying", 2, 2))
        resetter.accept(Progress("Checking", 1, 2))
        // The switch from Copying to Checking closed the first consumer and made a second, which
        // stays open until the resetter is closed.
        assertEquals(listOf(true, false), made.map { it.closed })
        resetter.close()
        // Each consumer saw only the reports of its own operation.
        assertEquals(listOf(listOf(1L, 2L), listOf(1L)), made.map { recording -> recording.received.map { it.done } })
        assertTrue(made[1].closed)
    }

    @Test
    fun `the invoker delivers in order on another thread, and close delivers what is queued and closes`() {
        val recording = Recording()
        val invoker = ProgressConsumerInvoker.wrap(recording)
        // Many reports, so ordering is checked while the queue has work in it.
        for (done in 0L until 200L)
            invoker.accept(Progress("Copying", done, 200))
        // The assertions below read the list at once, so close has to deliver everything queued
        // before it returns.
        invoker.close()
        assertEquals((0L until 200L).toList(), recording.received.map { it.done })
        assertNotEquals(Thread.currentThread(), recording.thread)
        assertTrue(recording.closed)
    }

    @Test
    fun `the terminal tracker draws the complete state last`() {
        // No ANSI codes keeps the recorded text plain, and an interactive output makes the tracker
        // animate as on a live terminal.
        val recorder = TerminalRecorder(AnsiLevel.NONE, width = 60, outputInteractive = true)
        val tracker = LegacyTerminalProgressTracker(Terminal(terminalInterface = recorder))
        tracker.accept(Progress("Copying", 1, 4))
        // Lets the animation draw the first state before the last one comes.
        Thread.sleep(200)
        tracker.accept(Progress("Copying", 4, 4))
        val lastLine = recorder.output().lines().last { it.isNotBlank() }
        assertTrue(lastLine.startsWith("Copying") && "100%" in lastLine, lastLine)
    }
}
