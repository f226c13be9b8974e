/*
 * Marker event with no data; its type alone is the message.
 */
package com.nornera.android.location.visits;

public class IdleEvent implements com.nornera.android.core.private_.Event {
}
