package com.altatix.terminal

import com.altatix.client.response.TerminalResponse
import com.altatix.eventlog.EventLog
import com.altatix.eventlog.LogLimits
import com.pty4j.PtyProcess
import com.pty4j.WinSize
import java.nio.file.Path
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile

/** One interactive shell behind a terminal pane, holding its OS process and output buffer. */
@OptIn(ExperimentalCoroutinesApi::class)
class TerminalSession(
  val id: String,
  val process: PtyProcess,
  name: String,
  private val cwd: Path,
  val createdAt: Long,
  private val capacity: Int,
) : AutoCloseable {
  private val log = EventLog<ByteArray>(LogLimits(capacity))

  @Volatile
  private var title = name

  @Volatile
  private var exitCode: Int? = null

  val alive get() = exitCode == null

  fun response() = TerminalResponse(id, title, cwd.toString(), alive, exitCode, createdAt)

  /**
   * Records PTY output and keeps its buffer inside [capacity] bytes. A single chunk
   * larger than the cap keeps only its tail. Also picks up the title a running
   * program has set.
   */
  fun append(
    buffer: ByteArray,
    size: Int,
  ) {
    val chunk = buffer.copyOfRange((size - capacity).coerceAtLeast(0), size)
    titleIn(chunk)?.let { title = it }
    log.append(chunk, lines = 1, bytes = chunk.size)
  }

  /** Marks the process finished with [code] and closes the output log. */
  fun finish(code: Int) {
    exitCode = code
    log.close()
  }

  /**
   * Flows the buffered scrollback, then `Live` when the replay ends, then output as
   * it arrives, then `Exit` when the process finishes. A reader that falls behind
   * the buffer's eviction gets `Behind` and the flow ends.
   */
  fun output(): Flow<TerminalOutput> = flow {
    val replay = log.read(0, capacity)
    for (entry in replay.entries) emit(TerminalOutput.Bytes(entry.value))
    emit(TerminalOutput.Live)
    // Once a page reports missing entries, Behind is emitted and following stops.
    var behind = false
    emitAll(
      log
        .follow(replay.next)
        .transformWhile { page ->
          behind = page.missing != null
          if (behind) {
            emit(TerminalOutput.Behind)
          } else {
            for (entry in page.entries) emit(TerminalOutput.Bytes(entry.value))
          }
          !behind
        },
    )
    if (!behind) emit(TerminalOutput.Exit(exitCode ?: -1))
  }

  /** Sends [input] to the process's stdin (keystrokes, or a `\n` for a command). */
  fun write(input: String) {
    runCatching {
      process.outputStream.write(input.toByteArray())
      process.outputStream.flush()
    }
  }

  /** Resizes the PTY so the program lays out to the pane's character grid. */
  fun resize(
    cols: Int,
    rows: Int,
  ) {
    runCatching {
      process.winSize = WinSize(cols.coerceIn(10, 500), rows.coerceIn(3, 300))
    }
  }

  /** Stops the process and its descendants; failures are ignored, so it is safe once the process has exited. */
  override fun close() {
    runCatching { ProcessHandle.of(process.pid()).get().descendants().forEach { it.destroy() } }
    runCatching { process.destroyForcibly() }
  }

  private companion object {
    // The xterm title sequence, OSC 0 or 2, ended by BEL or ST; group 1 is the title.
    val TITLE = Regex("\u001b][02];([^\u0007\u001b]*)(?:\u0007|\u001b\\\\)")

    fun titleIn(chunk: ByteArray) =
      TITLE
        .findAll(String(chunk))
        .lastOrNull()
        ?.groupValues
        ?.get(1)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
  }
}
