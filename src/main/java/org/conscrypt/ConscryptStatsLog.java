package org.conscrypt;

/**
 * No-op stand-in for stats logging; events passed to {@link #write} are discarded.
 */
public class ConscryptStatsLog {
  /**
   * Sole event id defined here; write accepts any id without checking.
   */
  public static final int TLS_HANDSHAKE_REPORTED = 0;

  public static void write(int eventId, boolean isClient, int protocol, int cipherSuite,
      int handshakeDuration) {}
}
