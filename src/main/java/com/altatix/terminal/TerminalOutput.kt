package com.altatix.terminal

/**
 * What a terminal's output stream carries.
 */
public sealed interface TerminalOutput {
  /**
   * The process exit code, or -1 when waiting for it failed.
   */
  public class Exit(public val code: Int) : TerminalOutput

  /** Raw bytes as read; a multibyte character may be split across two of these. */
  public class Bytes(public val bytes: ByteArray) : TerminalOutput

  public data object Behind : TerminalOutput
  public data object Live : TerminalOutput
}
