/*
 * Wraps a single user-session update interval in milliseconds, defaulting to 10,000 when no value
 * or null is given. equals and hashCode are value-based.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class UserSessionConfig {

  private long userSessionUpdateInterval;
  private static long DEFAULT_SESSION_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(10);

  public UserSessionConfig(Long userSessionUpdateInterval) {
    this.userSessionUpdateInterval =
        userSessionUpdateInterval != null ? userSessionUpdateInterval : DEFAULT_SESSION_UPDATE_INTERVAL;
  }

  public UserSessionConfig() {
    this.userSessionUpdateInterval =
        DEFAULT_SESSION_UPDATE_INTERVAL;
  }

  public long getUserSessionUpdateInterval() {
    return userSessionUpdateInterval;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof rather than the getClass checks in the sibling configs, so a subclass
    // instance with the same interval compares equal.
    if (!(o instanceof UserSessionConfig)) return false;

    UserSessionConfig that = (UserSessionConfig) o;

    return userSessionUpdateInterval == that.userSessionUpdateInterval;
  }

  @Override
  public int hashCode() {
    // 10,000 fits in the low 32 bits, so the default hashes to 10,000.
    return (int) (userSessionUpdateInterval ^ (userSessionUpdateInterval >>> 32));
  }

  @NonNull
  @Override
  public String toString() {
    return "UserSessionConfig{" +
        "userSessionUpdateInterval=" + userSessionUpdateInterval +
        '}';
  }
}
