/*
 * Contract for an object that can schedule and cancel a recurring location task.
 */
package com.nornera.android.location.visits;

public interface LocationScheduler
{

    void schedule();

    void cancel();

}
