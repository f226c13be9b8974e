/*
 * Event with no fields, so it is told apart only by its class.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

public class SignalEvent implements Event
{

}
