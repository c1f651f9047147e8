package com.altatix.terminal

import com.altatix.client.response.TerminalResponse
import kotlinx.coroutines.flow.Flow

/**
 * Owns the terminal sessions.
 */
public interface TerminalManager : AutoCloseable {
  /**
   * Starts a shell in a new session.
   */
  public suspend fun open(cols: Int, rows: Int, vi: Boolean = false): TerminalResponse
  public fun list(): List<TerminalResponse>

  /**
   * The output stream of a session.
   *
   * @throws TerminalException(404) Once the session has been taken off the map.
   */
  public fun output(id: String): Flow<TerminalOutput>

  /**
   * Ignored when the session is unknown or its process has exited.
   */
  public suspend fun write(id: String, input: String)

  public suspend fun resize(id: String, cols: Int, rows: Int)
  /**
   * Takes the session off the map and closes it; an unknown id is ignored.
   */
  public suspend fun kill(id: String)
}
