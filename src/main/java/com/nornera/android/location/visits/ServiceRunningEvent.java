package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Event representing that service has started.
 *
 */
public class ServiceRunningEvent implements Event
{

}
