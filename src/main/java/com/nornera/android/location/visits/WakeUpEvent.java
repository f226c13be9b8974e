/*
 * Marker event with no fields; subscribers act on its type alone.
 */
package com.nornera.android.location.visits;

public class WakeUpEvent implements com.nornera.android.core.private_.Event {
}
