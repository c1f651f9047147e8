package com.altatix.terminal

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs one blocking read loop per shell on a bounded IO pool.
 */
public class TerminalReader(maxSessions: Int) : AutoCloseable {
  /**
   * Each read loop holds a thread while its shell runs, so the pool has one more thread than the
   * maximum number of live sessions.
   */
  private val scope = CoroutineScope(
    SupervisorJob() + Dispatchers.IO.limitedParallelism(maxSessions + 1),
  )

  /**
   * Blocks in `read` and loops until the shell's output stream ends, then records the exit code.
   */
  public fun follow(session: TerminalSession) {
    scope.launch(CoroutineName("terminal-${session.id.take(8)}")) {
      // The buffer is reused for every read, and only its first n bytes are new each time.
      val buffer = ByteArray(READ_BYTES)
      val input = session.process.inputStream
      try {
        while (true) {
          val n = input.read(buffer)
          if (n < 0) break
          when (n) {
            // A zero-byte read appends nothing.
            0 -> Unit
            else -> session.append(buffer, n)
          }
        }
      } catch (_: Exception) {
        // A failing read ends the loop like end of stream.
      }
      // -1 when waiting for the process fails.
      val code = runCatching { session.process.waitFor() }.getOrDefault(-1)
      // Runs once reading stops, whether at end of stream or after a failed read.
      session.finish(code)
    }
  }

  /**
   * Cancelling does not unblock a read that is already waiting.
   */
  override fun close() = scope.cancel()

  private companion object {
    // Size of one read from the shell's output.
    const val READ_BYTES = 16 * 1024
  }
}
