/*
 * Checks the host app's setup: registration through a valid client id, manifest entries,
 * permissions and library dependencies. It also flags mock locations. Static checks take a context
 * directly, while instance methods read the shared CoreContext that the constructor sets. A
 * missing optional permission or service only logs a warning, whereas checkSetup throws.
 */
package com.nornera.android.location.visits;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ConfigurationException;
import com.nornera.android.core.private_.PersistentId;
import com.nornera.android.core.private_.UnsupportedSdkException;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.LocationReceiver;
import com.nornera.android.location.LocationService;

public class LocationValidator
{

    private static final String LOG_TAG = Logger.getTag(LocationValidator.class);

    /**
     * Sets the shared CoreContext that the instance methods below read.
     */
    public LocationValidator(Context context)
    {
        CoreContext.setContext(context);
    }

    /**
     * Checks the platform version first, then throws ConfigurationException when no valid client
     * id is stored.
     */
    public static void checkSetup(Context context) throws UnsupportedSdkException, ConfigurationException
    {
        Validator.sdkVersion();
        if (!isRegistered(context))
        {
            throw new ConfigurationException("You must register your application for ads before using this service");
        }
    }

    /**
     * Reads the shared auth id instance, so once it exists, the context passed here does not
     * change the result.
     */
    public static boolean isRegistered(Context context)
    {
        PersistentId clientId = LocationAuthManager.getInstance(context);

        return Validator.clientId(clientId);
    }

    /**
     * True when the package manager resolves at least one service for an explicit intent to
     * LocationService.
     */
    private static boolean hasLocationService(Context context)
    {
        return context.getPackageManager().queryIntentServices(
                new Intent(context, LocationService.class),
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void warnMissingService(Context context)
    {
        if (!hasLocationService(context))
        {
            DevLogger.w("Missing optional Service: "
                    + LocationService.class.getName()
                    + ". It's recommended to include the service in your AndroidManifest file for better performance");
        }
    }

    /**
     * Each missing Wi-Fi permission logs its own warning. The location warning appears only below
     * API 23, and only when both fine and coarse location are missing.
     */
    public static void warnMissingPermissions(Context context)
    {
        if (!hasWifiStatePermission(context))
        {
            DevLogger.w("Missing optional permission: android.permission.ACCESS_WIFI_STATE. It's recommended to include the permission in your AndroidManifest file for better performance");
        }

        if (!hasChangeWifiStatePermission(context))
        {
            DevLogger.w("Missing optional permission: android.permission.CHANGE_WIFI_STATE. It's recommended to include the permission in your AndroidManifest file for better performance");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && !Validator.isPermissionEnabled(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !Validator.isPermissionEnabled(context, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            DevLogger
                    .w("Missing optional permission: " + Manifest.permission.ACCESS_FINE_LOCATION
                            + " | " + Manifest.permission.ACCESS_COARSE_LOCATION
                            + ". It's recommended to include either permission in your AndroidManifest file for better performance");
        }
    }

    /**
     * True when LocationReceiver is registered for the boot-completed action.
     */
    public static boolean isBootReceiverRegistered(Context context)
    {
        return Validator.isReceiverRegistered(context, LocationReceiver.class, Intent.ACTION_BOOT_COMPLETED);
    }

    public static boolean hasWifiStatePermission(Context context)
    {
        return Validator.isPermissionEnabled(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean hasChangeWifiStatePermission(Context context)
    {
        return Validator.isPermissionEnabled(context, Manifest.permission.CHANGE_WIFI_STATE);
    }

    public static boolean hasBootPermission(Context context)
    {
        return Validator.isPermissionEnabled(context, Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    /**
     * Either fine or coarse location is enough.
     */
    public static boolean hasLocationPermission(Context context)
    {
        return Validator.isPermissionEnabled(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || Validator.isPermissionEnabled(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Validator.manifest runs first; the two checks that follow only log warnings.
     */
    public static void validateManifest(Context context)
    {
        Validator.manifest(context);

        warnMissingPermissions(context);
        warnMissingService(context);
    }

    public static void checkLibraryDependencies()
    {
        Validator.libraryDependencies();
    }

    public boolean canChangeWifiState()
    {
        return hasChangeWifiStatePermission(CoreContext.getContext());
    }

    public boolean canReceiveBootCompleted()
    {
        return hasBootPermission(CoreContext.getContext());
    }

    public boolean hasFineLocationPermission()
    {
        return Validator.isPermissionEnabled(CoreContext.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean hasCoarseLocationPermission()
    {
        return Validator.isPermissionEnabled(CoreContext.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Returns false for a null location and for any exception. From API 23 the result is true when
     * the mock-location app op is allowed for this package or the location reports a mock
     * provider. From API 18 only the location's flag counts. Below that, any value of the global
     * allow-mock setting other than "0" counts as mock.
     */
    public boolean isMockLocation(Location location)
    {
        boolean isMock = false;

        if (location != null)
        {
            try
            {
                if (Validator.isAboveOrEqualsAndroid23())
                {
                    AppOpsManager opsManager = (AppOpsManager) CoreContext.getContext().getSystemService(Context.APP_OPS_SERVICE);
                    // If AppOpsManager is unavailable, only the location's own flag decides the
                    // result.
                    if (opsManager != null)
                    {
                        isMock = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                                CoreContext.getContext().getPackageName()) == AppOpsManager.MODE_ALLOWED);

                    }
                    isMock = isMock || location.isFromMockProvider();
                }
                else if (Validator.isAboveOrEqualsToAndroid18())
                {
                    isMock = location.isFromMockProvider();
                }
                else
                {
                    // Below API 18 the location itself is ignored. If the setting is absent,
                    // getString returns null and the resulting NullPointerException is caught
                    // below, giving false.
                    isMock = !Settings.Secure.getString(CoreContext.getContext().getContentResolver(),
                            Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
                }
            }
            catch (SecurityException ex)
            {
                return false;
            }
            catch (Throwable ex)
            {
                return false;
            }
        }

        return isMock;
    }

    /**
     * Passes the result of Validator.checkDeviceIrregularity straight through.
     */
    public String getDeviceIrregularity()
    {
        return Validator.checkDeviceIrregularity();
    }

}
