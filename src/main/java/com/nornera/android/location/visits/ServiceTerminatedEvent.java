package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Event representing that service is terminated.
 *
 */
public class ServiceTerminatedEvent implements Event
{

}
