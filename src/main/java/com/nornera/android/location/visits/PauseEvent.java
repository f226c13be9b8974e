package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Event that makes registered services pause.
 *
 */
public class PauseEvent implements Event
{

}
