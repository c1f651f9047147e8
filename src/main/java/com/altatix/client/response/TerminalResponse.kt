package com.altatix.client.response

/** What the caller is told of one terminal session. [exitCode] is null while the shell runs. */
public data class TerminalResponse(
  val id: String,
  val title: String,
  val cwd: String,
  val alive: Boolean,
  val exitCode: Int?,
  val createdAt: Long,
)
