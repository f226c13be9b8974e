package com.nornera.android.location.visits;

import com.nornera.android.core.private_.ErrorEvent;

/**
 * Class that represents an error occurred within a service, made of an error code
 * and the type of request that failed.
 */
public class ServiceError implements ErrorEvent
{

    private int errorCode;

    private int requestType;

    private ServiceError()
    {
        errorCode = 0;
        requestType = 0;
    }

    private ServiceError(int errorCode, int requestType)
    {
        this.errorCode = errorCode;
        this.requestType = requestType;
    }

    /**
     * Describes the error code as a human readable string.
     *
     * @return the description of the error.
     */
    public String describeError()
    {
        // Codes that no factory here produces, such as 0 from the default constructor, read as
        // unknown.
        switch (errorCode)
        {
            case 1:
                return "Timeout";
            case 2:
                return "Service Unavailable";
            case 3:
                return "External API error";
            case 8:
                return "System service error";
            case 10:
                return "System policy error";
            default:
                return "Unknown error";
        }
    }

    /**
     * Request types used here: BleScanner uses 7 and LocationFetcher uses 5.
     */
    private String describeRequest()
    {
        switch (requestType)
        {
            case 4:
                return "Wifi";
            case 5:
                return "Gps";
            case 6:
                return "Geofencing";
            case 7:
                return "Bluetooth";
            case 9:
                return "ActivityRecognition";
            case 10:
                return "MobileNetwork";
            default:
                return "Unknown";
        }
    }

    /**
     * Create a timeout error to be reported to the service.
     *
     * @param requestType the type of request that was timed out.
     * @return an instance of {@link ServiceError} with timeout type and the
     * given request type.
     */
    public static ServiceError timeout(int requestType)
    {
        return new ServiceError(1, requestType);
    }

    /**
     * Create a service unavailable error to be reported to the service.
     *
     * @param requestType the type of request whom service is unavailable.
     * @return an instance of {@link ServiceError} with service unavailable type
     * and the given request type.
     */
    public static ServiceError serviceUnavailable(int requestType)
    {
        return new ServiceError(2, requestType);
    }

    /**
     * Create a system error
     * @param requestType the type of request that occured from.
     * @return an instance of {@link ServiceError} with system service error
     */
    public static ServiceError systemServiceError(int requestType)
    {
        return new ServiceError(8, requestType);
    }

    /**
     * Create an external api error for a geofencing request.
     *
     * @return an instance of {@link ServiceError} with external api error type.
     */
    public static ServiceError externalApiError()
    {
        // Always a geofencing request, type 6.
        return new ServiceError(3, 6);
    }

    /**
     * Create a system policy error
     *
     * @return an instance of {@link ServiceError} with system policy error
     */
    public static ServiceError systemPolicyError(int requestType)
    {
        return new ServiceError(10, requestType);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceError that = (ServiceError) o;

        // Two errors are equal only when both error code and request type match.
        if (errorCode != that.errorCode) return false;
        return requestType == that.requestType;
    }

    @Override
    public int hashCode()
    {
        // Example: code 8 with type 7 hashes to 31 * 8 + 7 = 255.
        int result = errorCode;
        result = 31 * result + requestType;
        return result;
    }

    @Override
    public String toString()
    {
        return "ServiceError{" +
                "error=" + describeError() +
                ", requestType=" + describeRequest() +
                '}';
    }
}
