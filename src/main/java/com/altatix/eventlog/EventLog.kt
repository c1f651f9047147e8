/*
 * Keeps a bounded window of entries in a deque, with first as the position of the oldest one, and
 * publishes the position after the newest through a state flow so followers can wait instead of
 * polling. append and close change that flow under the object's lock, and read copies a page under
 * the same lock. follow loops: wait for the flow to pass its position, read everything from there,
 * emit, advance.
 */
package com.altatix.eventlog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/** How much an [EventLog] keeps: the oldest entries are dropped once the kept ones pass [bytes]. */
public data class LogLimits(val bytes: Int)

/**
 * An append-only log of entries at increasing positions, from 0, that keeps only its newest entries
 * within its [limits] and lets readers follow what is appended.
 */
public class EventLog<T>(private val limits: LogLimits) : AutoCloseable {
  public class Entry<T>(public val value: T, internal val lines: Int, internal val bytes: Int)

  /**
   * The entries from a position on and [next], the position to read on from. [missing] counts the
   * entries asked for that were already dropped; it is null when none were.
   */
  public class Page<T>(public val entries: List<Entry<T>>, public val next: Long, public val missing: Long?)

  private class Tail(val next: Long, val closed: Boolean)

  private val kept = ArrayDeque<Entry<T>>()
  private var first = 0L
  private var keptBytes = 0L
  private val tail = MutableStateFlow(Tail(0, false))

  /** Adds [value] at the next position, then drops the oldest entries until the rest fit in the limit. */
  @Synchronized
  public fun append(value: T, lines: Int, bytes: Int) {
    kept.addLast(Entry(value, lines, bytes))
    keptBytes += bytes
    // An entry larger than the whole limit is dropped at once. Example: limit 5 and entries of 2
    // bytes: the third brings 6 bytes, so the oldest goes, first becomes 1 and 4 bytes stay.
    while (keptBytes > limits.bytes) {
      keptBytes -= kept.removeFirst().bytes
      first++
    }
    // Set inside the lock, so a follower woken by it finds the entry when it reads.
    tail.value = Tail(first + kept.size, false)
  }

  /**
   * The kept entries from [from] on, as many as fit in [max] lines. Where [from] was dropped already,
   * the page starts at the oldest kept entry.
   */
  @Synchronized
  public fun read(from: Long, max: Int): Page<T> {
    val start = maxOf(from, first)
    var lines = 0
    // Adds up lines as it goes and stops before the entry that would pass max; a first entry
    // larger than max gives an empty page whose next equals start.
    val entries = kept.drop((start - first).toInt()).takeWhile { lines += it.lines; lines <= max }
    // With first 1 and from 0, the page starts at 1 and missing is 1; from at or past first gives
    // null.
    return Page(entries, start + entries.size, (first - from).takeIf { it > 0 })
  }

  /**
   * Pages of what is appended from [from] on, each as it comes; a page with [Page.missing] set when
   * the follower fell behind the dropping. Completes once the log is closed and all was given.
   */
  public fun follow(from: Long): Flow<Page<T>> = flow {
    var at = from
    while (true) {
      // The state flow keeps only its latest value, so several appends can wake one wait; the read
      // below takes all of them.
      val seen = tail.first { it.next > at || it.closed }
      val page = read(at, Int.MAX_VALUE)
      // Being woken by close with nothing new gives an empty page, which is not emitted.
      if (page.entries.isNotEmpty() || page.missing != null) emit(page)
      at = page.next
      // Tests the tail seen before reading, so anything published after that wait is picked up on
      // the next turn.
      if (seen.closed && at >= seen.next) break
    }
  }

  /** Ends the followers once they have been given every entry. */
  @Synchronized
  override fun close() {
    tail.value = Tail(first + kept.size, true)
  }
}
