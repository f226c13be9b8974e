package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Event that makes registered services stop.
 *
 */
public class StopEvent implements Event
{

}
