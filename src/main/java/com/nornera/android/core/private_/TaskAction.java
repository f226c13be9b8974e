package com.nornera.android.core.private_;

/**
 * The work of a {@link TaskManager} task that gives no result.
 */
public interface TaskAction extends Runnable {
}
