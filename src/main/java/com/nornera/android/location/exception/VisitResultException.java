/*
 * Passes a message and its cause straight to SdkException and adds no fields or behavior of its
 * own.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.private_.SdkException;

public class VisitResultException extends SdkException
{
   public VisitResultException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
