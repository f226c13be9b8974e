package com.nornera.android.location.visits;

import com.nornera.android.core.private_.ExceptionHandler;

/**
 * Passes instances of {@link Throwable} to an {@link com.nornera.android.core.log.ErrorLogger}, together with a tag and
 * a module category that groups the logs.
 */
public class ErrorLogger implements ExceptionHandler
{

    private com.nornera.android.core.log.ErrorLogger logger;

    private LocationModules.LocationModule logCategory;

    private String logTag;

    /**
     * Create a new instance of ErrorLogger.
     *
     * @param logger      that receives the errors.
     * @param logCategory to classify logs.
     * @param logTag      to tag logs.
     */
    public ErrorLogger(com.nornera.android.core.log.ErrorLogger logger, LocationModules.LocationModule logCategory, String logTag)
    {
        this.logger = logger;
        this.logCategory = logCategory;
        this.logTag = logTag;
    }

    @Override
    public void handle(Throwable t)
    {
        // With a null logger, throwables are silently dropped.
        if (logger != null)
        {
            logger.logError(logTag, t, logCategory);
        }
    }
}
