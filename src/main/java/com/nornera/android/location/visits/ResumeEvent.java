package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Event that makes registered services resume.
 *
 */
public class ResumeEvent implements Event
{

}
