/*
 * Checks EventLog's dropping past the byte limit, how read and follow report dropped positions,
 * and that follow waits for appends and ends on close.
 */
package com.altatix.eventlog

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EventLogTest {
  /**
   * Each value counts as one line and as many bytes as it has characters.
   */
  private fun EventLog<String>.add(vararg values: String) = values.forEach { append(it, lines = 1, bytes = it.length) }

  @Test
  fun `the oldest entries are dropped past the byte limit, and reading from them reports them missing`() {
    val log = EventLog<String>(LogLimits(5)).apply { add("ab", "cd", "ef") }
    val page = log.read(0, 10)
    assertEquals(listOf("cd", "ef"), page.entries.map { it.value })
    assertEquals(1L, page.missing)
    assertEquals(3L, page.next)
    // Reading from the oldest kept position reports nothing missing.
    assertNull(log.read(1, 10).missing)
    assertEquals(1L, runBlocking { log.follow(0).first() }.missing)
  }

  @Test
  fun `follow waits for new entries and completes once closed`() = runBlocking {
    val log = EventLog<String>(LogLimits(100)).apply { add("a") }
    val pages = async { log.follow(0).toList() }
    // Lets the follower take "a" and suspend on the tail, so the append below must wake it.
    yield()
    log.add("b")
    log.close()
    // Pages may group entries in any way, so only the flattened values are compared.
    assertEquals(listOf("a", "b"), pages.await().flatMap { page -> page.entries.map { it.value } })
  }
}
