/*
 * Drives DefaultTerminalManager with real shells, bash without rc files by default or zsh as a
 * login shell, and checks what its output flows, list, write, resize, kill and close show. Output
 * is a flow of TerminalOutput items: Bytes of the scrollback and live output, then Live, then a
 * final Exit with the shell's code. The await helper matches a pattern against all text received
 * so far, since a match can span chunks. Every manager made through manager() is recorded so
 * closeAll ends its sessions after each test.
 */
package com.altatix.terminal

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DefaultTerminalManagerTest {
  private val managers = mutableListOf<DefaultTerminalManager>()

  /**
   * The clock is passed in so a test can give sessions strictly increasing creation times.
   */
  private fun manager(
    cwd: String = ".",
    shell: List<String> = listOf("/bin/bash", "--norc"),
    maxSessions: Int = 12,
    now: () -> Long = System::currentTimeMillis,
  ) = DefaultTerminalManager({ Path.of(cwd) }, { shell }, maxSessions = maxSessions, now = now)
      .also { managers += it }

  @AfterEach
  fun closeAll() = managers.forEach { it.close() }

  /** Reads the session's output, scrollback first, until [pattern] matches it. */
  private suspend fun TerminalManager.await(id: String, pattern: String): MatchResult {
    // Grows across chunks, so text split over two Bytes items still matches.
    val seen = StringBuilder()
    return withTimeout(10_000) {
      // first() stops collecting at the first match; the withTimeout calls fail a test instead of
      // hanging it when the text never comes.
      output(id).mapNotNull { out -> (out as? TerminalOutput.Bytes)?.let { Regex(pattern).find(seen.append(String(it.bytes))) } }.first()
    }
  }

  /**
   * The last item of the flow is expected to be Exit; any other type fails the cast.
   */
  private suspend fun TerminalManager.exit(id: String) = withTimeout(10_000) { output(id).last() as TerminalOutput.Exit }.code

  @Test
  fun `open runs the login shell, in home when the cwd is missing`() = runBlocking {
    val terminals = manager(cwd = "/no/such/folder", shell = DefaultTerminalManager.loginShell())
    val id = terminals.open(80, 24).id
    // The terminal echoes the typed line, which holds $((6*7)) unexpanded, so only the shell's
    // output has "] 42" and the pattern cannot match the echo.
    terminals.write(id, "echo \"[\$PWD]\" \$((6*7))\n")
    val home = System.getProperty("user.home")
    assertEquals(home, terminals.await(id, "\\[(.*)] 42").groupValues[1])
    // The listed cwd is where the shell really started, not the missing folder asked for.
    assertEquals(home, terminals.list().single().cwd)
  }

  @Test
  fun `open answers 429 at maxSessions, and an exited session no longer counts`() = runBlocking {
    val terminals = manager(maxSessions = 1)
    val id = terminals.open(80, 24).id
    // open suspends and assertThrows takes a plain lambda, hence the inner runBlocking.
    assertEquals(429, assertThrows<TerminalException> { runBlocking { terminals.open(80, 24) } }.status)
    terminals.write(id, "exit\n")
    // Waiting for Exit makes sure the session has ended before the next open is counted against
    // the limit.
    terminals.exit(id)
    terminals.open(80, 24)
    // Opens that arrive together still stop at the limit.
    val racing = manager(maxSessions = 2)
    // Eight opens on IO threads against a limit of 2: exactly two may succeed and every failure
    // must be a 429.
    val opened = (1..8).map { async(Dispatchers.IO) { runCatching { racing.open(80, 24) } } }.awaitAll()
    assertEquals(2, opened.count { it.isSuccess })
    assertTrue(opened.mapNotNull { it.exceptionOrNull() }.all { (it as TerminalException).status == 429 })
  }

  @Test
  fun `list gives sessions oldest first, with a title set by the shell and an exit code`() = runBlocking {
    var clock = 0L
    val terminals = manager(now = { ++clock })
    val ids = List(3) { terminals.open(80, 24).id }
    // The escape sequence sets the window title to "build" before the shell exits with 5.
    terminals.write(ids[0], "printf '\\e]0;build\\a'; exit 5\n")
    terminals.exit(ids[0])
    val list = terminals.list()
    assertEquals(ids, list.map { it.id })
    assertEquals(listOf("build", false, 5), list[0].let { listOf(it.title, it.alive, it.exitCode) })
    // A session whose shell set no title is titled "bash".
    assertEquals(listOf("bash", true, null), list[1].let { listOf(it.title, it.alive, it.exitCode) })
  }

  @Test
  fun `a late reader gets the scrollback, then Live, then Exit`() = runBlocking {
    val terminals = manager()
    val id = terminals.open(80, 24).id
    terminals.write(id, "echo \$((6*7)); exit 2\n")
    terminals.exit(id)
    // The session has already exited, yet its flow still replays the scrollback before ending.
    val output = withTimeout(10_000) { terminals.output(id).toList() }
    val live = output.indexOf(TerminalOutput.Live)
    // Every item before Live must be Bytes, or the cast fails.
    assertTrue("42" in output.take(live).joinToString("") { String((it as TerminalOutput.Bytes).bytes) })
    assertEquals(2, (output.drop(live + 1).single() as TerminalOutput.Exit).code)
  }

  @Test
  fun `write and resize reach the shell, and an unknown id is ignored`() = runBlocking {
    val terminals = manager()
    val id = terminals.open(80, 24).id
    terminals.resize(id, 100, 30)
    // stty prints rows then columns, so the resize to 100 by 30 shows as "30 100".
    terminals.write(id, "stty size\n")
    terminals.await(id, "30 100")
    // An unknown id in write or resize throws nothing.
    terminals.write("unknown", "exit\n")
    terminals.resize("unknown", 100, 30)
  }

  /** Starts `sleep` as a job of the shell; the pids of the shell and the job. */
  private suspend fun TerminalManager.startJob(id: String): List<Long> {
    // $$ is the shell's pid and $! the pid of the background sleep.
    write(id, "sleep 300 & echo pids \$\$ \$!\n")
    // The trailing \s ensures the second number was read in full before matching.
    return await(id, "pids (\\d+) (\\d+)\\s").groupValues.drop(1).map(String::toLong)
  }

  private suspend fun assertGone(pids: List<Long>) = withTimeout(10_000) {
    // A pid with no process handle counts as gone; polls every 50 ms.
    while (pids.any { pid -> ProcessHandle.of(pid).map { it.isAlive }.orElse(false) }) delay(50)
  }

  @Test
  fun `kill ends the shell and its jobs and the stream, and forgets the session`() = runBlocking {
    val terminals = manager()
    val id = terminals.open(80, 24).id
    val pids = terminals.startJob(id)
    // Taken before kill, because after it output(id) answers 404.
    val output = terminals.output(id)
    terminals.kill(id)
    withTimeout(10_000) { output.last() as TerminalOutput.Exit }
    assertGone(pids)
    assertEquals(404, assertThrows<TerminalException> { terminals.output(id) }.status)
    // A second kill of a forgotten id throws nothing.
    terminals.kill(id)
  }

  @Test
  fun `close ends every session's shell and jobs and stream`() = runBlocking {
    val terminals = manager()
    val id = terminals.open(80, 24).id
    val pids = terminals.startJob(id)
    val output = terminals.output(id)
    terminals.close()
    withTimeout(10_000) { output.last() as TerminalOutput.Exit }
    assertGone(pids)
  }

  @Test
  fun `the shell runs in an xterm with truecolor`() = runBlocking {
    val terminals = manager()
    val id = terminals.open(80, 24).id
    // The echoed command starts "<$?", so the pattern below needs a digit after "<" and matches
    // only the expanded line.
    terminals.write(id, "clear; echo \"<\$? \$TERM \$COLORTERM \$TERM_PROGRAM>\"\n")
    // An exit status of 0 from clear shows its terminal type was usable.
    assertEquals("0 xterm-256color truecolor wtfcode", terminals.await(id, "<(\\d[^$]*)>").groupValues[1])
  }

  @Test
  fun `a zsh login shell opens with the Vi keymap only when asked, and the user's ZDOTDIR`() = runBlocking {
    val terminals = manager(shell = listOf("/usr/bin/zsh", "-l"))
    for ((vi, keymap) in listOf(true to "viins", false to "emacs")) {
      val id = terminals.open(80, 24, vi).id
      // bindkey -lL main prints the command that binds the main keymap, naming viins or emacs.
      terminals.write(id, "bindkey -lL main; echo \"<\$ZDOTDIR>\"\n")
      assertEquals(keymap, terminals.await(id, "bindkey -A (\\w+) main").groupValues[1])
      // Matches only an expanded line, since the echoed command contains a dollar sign; with no
      // ZDOTDIR in the environment the shell must see it empty.
      assertEquals(System.getenv("ZDOTDIR") ?: "", terminals.await(id, "<([^$]*)>").groupValues[1])
    }
  }

  @Test
  fun `Vi mode in a shell other than zsh answers 400`() {
    // The default manager runs bash, so asking for Vi mode is refused.
    assertEquals(400, assertThrows<TerminalException> { runBlocking { manager().open(80, 24, vi = true) } }.status)
  }
}
