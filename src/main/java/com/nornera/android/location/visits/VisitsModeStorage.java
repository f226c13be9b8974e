/*
 * Persists the visits mode state in one named Preferences store: the detection config and
 * prediction settings as JSON strings, each with a last-change time and an origin code, plus two
 * WiFi access points and four boolean flags. Every setter commits at once. Readers of JSON values
 * return null when the key is missing and, when the stored text no longer parses, delete the key
 * before returning null, so a bad entry is read at most once. Writers delete the key when
 * serialization fails instead of leaving an older value.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.Preferences;

public class VisitsModeStorage
{
    private static final String LOG_TAG = Logger.getTag(VisitsModeStorage.class);
    /**
     * Used only by getDb to report a failed open.
     */
    private ErrorLogger logger;

    /**
     * Key names inside the store; renaming one orphans values already saved under the old name.
     */
    private interface Keys
    {
        public static final String DETECTION_MODE = "detection_mode";
        public static final String LAST_CHANGE_DETECTION = "last_change_detection";
        public static final String DETECTION_ORIGIN = "detection_origin";

        public static final String PREDICTION_MODE = "prediction_mode";
        public static final String LAST_CHANGE_PREDICTION = "last_change_prediction";
        public static final String PREDICTION_ORIGIN = "prediction_origin";

        public static final String HOME_WIFI = "home_wifi";
        public static final String WORK_WIFI = "work_wifi";

        public static final String TRAVELLING = "travelling";
        public static final String HOME_WORK = "home_work";
        public static final String SHOPPING_MALL = "shopping_mall";
        public static final String GROCERY_STORE = "grocery_store";
    }

    public VisitsModeStorage(Context context) {
        CoreContext.setContext(context);
        // The logger comes from SdkRegistry at construction; the context set just before is the
        // one getDb opens the store with.
        logger = SdkRegistry.getLogger();
    }

    public void setDetectionMode(@NonNull VisitDetectionConfig detectionMode)
    {
        // Serialized before the store is touched; a ConfigParseException from parseToJSON removes
        // the old entry, so getDetectionMode then returns null.
        VisitDetectionJsonConfig detectionJsonConfig = new VisitDetectionJsonConfig(detectionMode);
        Preferences.Editor db = getDb();
        try {
            db.putString(
                    Keys.DETECTION_MODE,
                    detectionJsonConfig.parseToJSON().toString())
                    .commit();
        } catch (ConfigParseException e) {
            db.remove(Keys.DETECTION_MODE).commit();
        }
    }

    @Nullable
    public VisitDetectionConfig getDetectionMode()
    {
        Preferences.Editor db = getDb();
        if (db.contains(Keys.DETECTION_MODE)) {
            try {
                return new VisitDetectionJsonConfig(
                        new JSONObject(db.getString(Keys.DETECTION_MODE)))
                        .toSettings();
            } catch (JSONException|ConfigParseException e) {
                // Text that is not valid JSON or fails conversion is deleted, so the next call
                // finds no key.
                db.remove(Keys.DETECTION_MODE).commit();
                return null;
            }
        }
        return null;
    }

    public void setLastChangeDetection(long lastDetectionChange)
    {
        getDb().putLong(Keys.LAST_CHANGE_DETECTION, lastDetectionChange).commit();
    }

    public long getLastChangeDetection()
    {
        // 0 when no change has been saved.
        return getDb().getLong(Keys.LAST_CHANGE_DETECTION, 0L);
    }

    public void setDetectionOrigin(int origin)
    {
        getDb().putInt(Keys.DETECTION_ORIGIN, origin).commit();
    }

    public int getDetectionOrigin()
    {
        // Defaults to 1 when nothing was saved, which VisitsDetector's isNew checks treat as
        // letting origin-1 updates through.
        return getDb().getInt(Keys.DETECTION_ORIGIN, 1);
    }

    public void setPredictionMode(@NonNull AccuracySettings predictionMode)
    {
        // Same pattern as setDetectionMode, under the prediction key.
        VisitPredictionJsonConfig predictionJsonConfig = new VisitPredictionJsonConfig(predictionMode);
        Preferences.Editor db = getDb();
        try {
            db.putString(
                    Keys.PREDICTION_MODE,
                    predictionJsonConfig.parseToJSON().toString())
                    .commit();
        } catch (ConfigParseException e) {
            db.remove(Keys.PREDICTION_MODE).commit();
        }
    }

    @Nullable
    public AccuracySettings getPredictionMode()
    {
        Preferences.Editor db = getDb();
        if (db.contains(Keys.PREDICTION_MODE)) {
            try {
                return new VisitPredictionJsonConfig(
                        new JSONObject(db.getString(Keys.PREDICTION_MODE))
                ).toSettings();
            } catch (JSONException|ConfigParseException e) {
                // Same recovery as getDetectionMode: the bad entry is removed and null returned.
                db.remove(Keys.PREDICTION_MODE).commit();
                return null;
            }
        }
        return null;
    }

    public void setLastChangePrediction(long lastPredictionChange)
    {
        getDb().putLong(Keys.LAST_CHANGE_PREDICTION, lastPredictionChange).commit();
    }

    public long getLastChangePrediction()
    {
        // 0 when no change has been saved.
        return getDb().getLong(Keys.LAST_CHANGE_PREDICTION, 0L);
    }

    public void setPredictionOrigin(int origin)
    {
        getDb().putInt(Keys.PREDICTION_ORIGIN, origin).commit();
    }

    public int getPredictionOrigin()
    {
        // Defaults to 1, matching getDetectionOrigin.
        return getDb().getInt(Keys.PREDICTION_ORIGIN, 1);
    }

    public void setHomeWifi(@NonNull WifiScanEntry accessPoint)
    {
        // Stored as WifiApJson text under its own key; a failed serialization removes any earlier
        // home entry.
        saveWifi(Keys.HOME_WIFI, accessPoint);
    }

    @Nullable
    public WifiScanEntry getHomeWifi()
    {
        return loadWifi(Keys.HOME_WIFI);
    }

    public void setWorkWifi(@NonNull WifiScanEntry accessPoint)
    {
        saveWifi(Keys.WORK_WIFI, accessPoint);
    }

    /**
     * Like getHomeWifi, returns null when nothing usable is stored.
     */
    public WifiScanEntry getWorkWifi()
    {
        return loadWifi(Keys.WORK_WIFI);
    }

    public boolean isTravelling()
    {
        // Each flag reads false until its setter has stored a value.
        return getDb().getBoolean(Keys.TRAVELLING, false);
    }

    public void setTravelling(boolean travelling)
    {
        getDb().putBoolean(Keys.TRAVELLING, travelling).commit();
    }

    public boolean isHomeWork()
    {
        return getDb().getBoolean(Keys.HOME_WORK, false);
    }

    public void setHomeWork(boolean homeWork)
    {
        getDb().putBoolean(Keys.HOME_WORK, homeWork).commit();
    }

    public boolean isShoppingMall()
    {
        return getDb().getBoolean(Keys.SHOPPING_MALL, false);
    }

    public void setShoppingMall(boolean shoppingMall)
    {
        getDb().putBoolean(Keys.SHOPPING_MALL, shoppingMall).commit();
    }

    public boolean isGroceryStore()
    {
        return getDb().getBoolean(Keys.GROCERY_STORE, false);
    }

    public void setGroceryStore(boolean groceryStore)
    {
        getDb().putBoolean(Keys.GROCERY_STORE, groceryStore).commit();
    }

    private void saveWifi(String key, @NonNull WifiScanEntry accessPoint)
    {
        // Shared by both access-point keys, so home and work use the same JSON shape.
        WifiApJson config = new WifiApJson(accessPoint);
        Preferences.Editor db = getDb();
        try {
            db.putString(
                    key,
                    config.parseToJSON().toString())
                    .commit();
        } catch (ConfigParseException e) {
            db.remove(key).commit();
        }
    }

    private WifiScanEntry loadWifi(String key)
    {
        Preferences.Editor db = getDb();
        if (db.contains(key)) {
            try {
                // Parsing goes through WifiApJson's JSONObject constructor, which can throw
                // ConfigParseException.
                return new WifiApJson(
                        new JSONObject(db.getString(key))
                ).toModel();
            } catch (JSONException|ConfigParseException e) {
                db.remove(key).commit();
                return null;
            }
        }
        return null;
    }

    @NonNull
    private Preferences.Editor getDb()
    {
        // The store is reopened on every call rather than cached.
        try
        {
            return Preferences.with(CoreContext.getContext())
                     .open("com.nornera.android.location.visits.VisitsModeDb");
        }
        catch (IllegalArgumentException ex)
        {
            // The failure is logged and the same open is tried once more; if it throws again, the
            // IllegalArgumentException reaches the caller.
            logger.logError(LOG_TAG, ex, LocationModules.LOCATION_MODULE);
            return Preferences.with(CoreContext.getContext())
                     .open("com.nornera.android.location.visits.VisitsModeDb");
        }
    }
}
