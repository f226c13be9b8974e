package com.nornera.android.location.visits;

/**
 * One sample of where the device is: its location and the scans taken with it. Only its type is
 * used so far (by MovingStateUpdateEvent); the visit tracking gives it its members.
 */
public class LocationSample {
}
