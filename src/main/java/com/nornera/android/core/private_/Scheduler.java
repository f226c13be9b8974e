/*
 * Contract for a repeating job: change its period, start it and stop it; IntervalTimer implements
 * it.
 */
package com.nornera.android.core.private_;

public interface Scheduler {

    void setInterval(long interval);

    void schedule();

    void cancel();
}
