package obnonex.controller;

/**
 * An interval in seconds. A value of zero or less means polling stops.
 */
public final class PollInterval {
  /**
   * This one is in milliseconds, unlike every other value here.
   */
  static final int RETRY_INTERVAL_DURING_REGISTRATION_MS = 10000;

  static final int DEFAULT_IN_SECONDS = 15;

  public static final int ONE_HOUR_IN_SECONDS = 60 * 60;
  public static final PollInterval EVERY_FIVE_SECONDS = new PollInterval(5);

  public static final PollInterval DEFAULT = new PollInterval(DEFAULT_IN_SECONDS);

  // any value exceeding one hour is capped at one hour
  public static final PollInterval EVERY_HOUR = new PollInterval(ONE_HOUR_IN_SECONDS);

  // A poll interval that signals that polling should stop.
  private static final PollInterval NEVER = new PollInterval(-1L);

  private final long pollIntervalInSeconds;

  public static PollInterval valueOf(final long seconds) {
    // Examples: -5 gives NEVER, 7200 gives EVERY_HOUR (3600), and 0 gives a zero interval that
    // also stops polling.
    if (seconds < 0L) {
      return NEVER;
    } else if (seconds > ONE_HOUR_IN_SECONDS) {
      // everybody gets one hour, maximum
      return EVERY_HOUR;
    } else {
      return new PollInterval(seconds);
    }
  }

  // hide this constructor from users
  private PollInterval(long seconds) {
    this.pollIntervalInSeconds = seconds;
  }

  public long getInterval() {
    return pollIntervalInSeconds;
  }

  public boolean shouldScheduleAgain() {
    // Zero stops polling too, not only NEVER.
    return (pollIntervalInSeconds > 0L);
  }
}
