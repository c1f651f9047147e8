package com.altatix.terminal

import com.pty4j.PtyProcessBuilder
import java.io.File
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** Starts shells in pseudo-terminals. */
class TerminalShell(
  private val cwd: () -> Path?,
  private val shell: () -> List<String>,
  private val scrollbackBytes: Int,
  private val now: () -> Long,
) {
  /**
   * @throws TerminalException 500 when the PTY could not be spawned.
   */
  fun start(
    cols: Int,
    rows: Int,
    vi: Boolean,
  ): TerminalSession {
    val dir =
      cwd()
        ?.takeIf { Files.isDirectory(it) }
        ?: Path.of(System.getProperty("user.home"))
    val command = shell()
    val env =
      HashMap(System.getenv())
        .apply {
          // Set the terminal type and color support, and a UTF-8 locale when none is set.
          set("TERM", "xterm-256color")
          set("COLORTERM", "truecolor")
          set("TERM_PROGRAM", "wtfcode")
          putIfAbsent("LANG", "en_US.UTF-8")
          // Strip Claude Code's own variables from the shell's environment.
          keys.removeIf { it == "CLAUDECODE" || it.startsWith("CLAUDE_CODE_") }
        }
    ZshStartup.prepare(command, env, vi)
    val process =
      try {
        PtyProcessBuilder(command.toTypedArray())
          .setEnvironment(env)
          .setDirectory(dir.toString())
          .setInitialColumns(cols.coerceIn(10, 500))
          .setInitialRows(rows.coerceIn(3, 300))
          .setConsole(false)
          .start()
      } catch (e: Exception) {
        System.err.println("Terminal: the shell could not start: $e")
        throw TerminalException(
          HttpURLConnection.HTTP_INTERNAL_ERROR,
          "The terminal could not start. Try again.",
        )
      }
    return TerminalSession(
      UUID.randomUUID().toString(),
      process,
      File(command.first()).name,
      dir,
      now(),
      scrollbackBytes,
    )
  }

  companion object {
    /**
     * The user's shell from `SHELL` when it is executable, else the first executable
     * fallback; on Windows, `COMSPEC`.
     */
    fun loginShell(): List<String> {
      if (System.getProperty("os.name").lowercase().startsWith("windows")) {
        return listOf(System.getenv("COMSPEC") ?: "")
      }
      val user = System.getenv("SHELL")?.takeIf { File(it).canExecute() }
      val shell = user ?: listOf("", "/bin/bash", "/bin/sh").first { File(it).canExecute() }
      return listOf(shell, "-l")
    }
  }
}
