package com.altatix.terminal

import com.altatix.client.response.TerminalResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Opens, lists and closes terminal sessions, allowing at most [maxSessions] live ones at a time.
 *
 * Reading a shell's output is done by [TerminalReader]; starting the shell is done by [TerminalShell].
 */
public class DefaultTerminalManager(
    cwd: () -> Path,
    shell: () -> List<String> = Companion::loginShell,
    scrollbackBytes: Int = 256 * 1024,
    private val maxSessions: Int = 12,
    now: () -> Long = System::currentTimeMillis,
) : TerminalManager {
  private val sessions = ConcurrentHashMap<String, TerminalSession>()

  private val shells = TerminalShell(cwd, shell, scrollbackBytes, now)
  private val reader = TerminalReader(maxSessions)

  override suspend fun open(cols: Int, rows: Int, vi: Boolean): TerminalResponse = runInterruptible(Dispatchers.IO) {
    // Only live sessions count toward the limit, so exited sessions left on the map never block a
    // new open. The check and the registration share one lock, so concurrent opens can't both pass.
    val session = synchronized(sessions) {
      if (sessions.values.count { it.alive } >= maxSessions) throw TerminalException(429, "$maxSessions terminals are open already. Close one first.")
      // Registered in the map before the reader starts following it.
      shells.start(cols, rows, vi).also { sessions[it.id] = it }
    }
    reader.follow(session)
    session.response()
  }

  /**
   * Includes exited sessions that have not been killed, oldest first.
   */
  override fun list(): List<TerminalResponse> = sessions.values.sortedBy { it.createdAt }.map(TerminalSession::response)

  /**
   * An exited session's output stays readable until it is killed; after removal this throws 404.
   */
  override fun output(id: String): Flow<TerminalOutput> = (sessions[id] ?: throw TerminalException(404, "That terminal is gone.")).output()

  // Ignored when the session is unknown or its process has exited.
  override suspend fun write(id: String, input: String) {
    val session = sessions[id]?.takeIf { it.alive } ?: return
    runInterruptible(Dispatchers.IO) { session.write(input) }
  }

  override suspend fun resize(id: String, cols: Int, rows: Int) {
    // Like write, ignored when the session is unknown or its process has exited.
    val session = sessions[id]?.takeIf { it.alive } ?: return
    runInterruptible(Dispatchers.IO) { session.resize(cols, rows) }
  }

  override suspend fun kill(id: String) = withContext(Dispatchers.IO) { end(id) }

  private fun end(id: String) {
    // Removing before closing means only the call that took it off the map closes it, so a
    // repeated kill does nothing.
    sessions.remove(id)?.close()
  }

  override fun close() {
    // Sessions are ended before the reader pool is cancelled.
    sessions.keys.toList().forEach(::end)
    reader.close()
  }

  public companion object {
    public fun loginShell(): List<String> = TerminalShell.loginShell()
  }
}
