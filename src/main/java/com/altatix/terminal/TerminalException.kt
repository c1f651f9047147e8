package com.altatix.terminal

/** A refusal carrying the status code the caller should answer with. */
public class TerminalException(public val status: Int, override val message: String) : RuntimeException(message)
