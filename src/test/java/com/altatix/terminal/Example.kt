/*
 * Opens a terminal session, copies its output to standard output until the stream ends, and feeds
 * standard input to it from a separate thread, then prints the session's entry and closes the
 * manager.
 */
package com.altatix.terminal

import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Opens the login shell in the current directory, prints its output as it comes, writes each line
 * of standard input to it, and once the shell exits prints the session's entry and closes.
 */
fun main(): Unit = runBlocking {
  val manager = DefaultTerminalManager(cwd = { Path.of("").toAbsolutePath() })
  val id = manager.open(cols = 80, rows = 24).id
  // A daemon thread, so a read blocked on standard input does not keep the process alive after
  // main returns.
  thread(isDaemon = true) {
    // The sequence ends when readlnOrNull returns null at end of input.
    generateSequence(::readlnOrNull).forEach { runBlocking { manager.write(id, it + "\n") } }
  }
  // Returns only when the output flow completes, after the shell exits.
  manager.output(id).collect { if (it is TerminalOutput.Bytes) System.out.apply { write(it.bytes) }.flush() }
  println()
  println(manager.list().single { it.id == id })
  manager.close()
}
