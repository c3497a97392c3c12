package com.calbera.shortcut.unbound;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import com.evvivia.dordano.paperboy.account.DordanoAccountManager;
import com.evvivia.dordano.paperboy.search.FileDownloader;
import com.evvivia.dordano.paperboy.search.FileSaver;
import com.evvivia.dordano.paperboy.session.Authenticator;
import com.evvivia.dordano.paperboy.store.ParameterStore;
import com.evvivia.dordano.paperboy.store.PropertyStore;
import com.evvivia.dordano.paperboy.store.StoreSyncAlarmReceiver;
import com.evvivia.dordano.paperboy.util.LogUtils;

/**
 * Holds app-wide configuration in static fields, filled in onCreate from the ParameterStore (and a
 * few from the PropertyStore). Until onCreate runs, these fields still hold their initial values:
 * "", null or 0.
 */
public class PaperboyApplication extends Application {

    /**
     * Global per-app shared preferences file name.  Use with
     * getSharedPreferences(String, int) or getPreferences(int) to maintain shared preferences
     * across the entire app, for all of its activities.
     * To save things that are specifically per-activity or per-object, create your own
     * SharedPreferences file instead.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    /** The application's identifier. */
    public static String APP_IDENTIFIER;

    /** The application's short name for display. */
    public static String APP_SHORT_NAME;

    /** The DB filename to open. */
    public static String DB_NAME = "";

    /** The maximum width of the image jpg that is uploaded. */
    public static int UPLOADED_JPG_MAX_WIDTH_HEIGHT = 800;

    /* Query server url */
    public static String QUERY_SERVER_URL = "";
    public static String QUERY_PATH = "";
    public static String CHOOSE_QUERY_PATH = "";

    /* Session server url */
    public static String SESSION_SERVER_URL = "";

    /* Account server url */
    public static String ACCOUNT_SERVER_URL = "";

    /* ShortCut url */
    public static String SHORTCUT_SERVER = "";

    /** Session cookie name */
    public static String SESSION_COOKIE_NAME = "";

    /** Old url regex */
    public static String OLD_URL_REGEX = "";

    /** User agent string */
    public static String USER_AGENT_STRING = "";

    /** Log tag used for logging. Set to APP_SHORT_NAME */
    public static String LOG_TAG;

    /** The URL of the remote properties file */
    public static String PROPERTIES_FILE_URL = "";

    /** The support email address */
    public static String SUPPORT_EMAIL = "";

    /** The support email subject */
    public static String SUPPORT_SUBJECT = "";

    /** The Facebook app id */
    public static String FACEBOOK_APP_ID = "";

    /**
     * This is used as the quality parameter for saving images captured.
     * Set from the loaded parameters.
     */
    public static int SAVED_IMAGE_QUALITY;

    /**
     * Maximum size of large size in pixels (used for saving images).
     * Set from the loaded parameters.
     */
    public static int SAVED_IMAGE_LONGER_SIDE;

    /**
     * Maximum size of small size in pixels (used for saving images).
     * Set from the loaded parameters.
     */
    public static int SAVED_IMAGE_SHORTER_SIDE;

    /**
     * This is used as the quality parameter for the uploaded jpg.
     * Set from the loaded parameters.
     */
    public static int UPLOADED_JPG_QUALITY;

    /**
     * The read timeout for the opening a http-socket connection.
     * Set from the loaded parameters.
     */
    public static int SOCKET_READ_TIMEOUT_MILLIS;

    /**
     * The timeout for connection establishment for a http connection.
     * Set from the loaded parameters.
     */
    public static int CONNECTION_TIMEOUT_MILLIS;

    /**
     * The minimum change in location (in meters) before a location change should be reported.
     * Set from the loaded parameters.
     */
    public static int LOCATION_MINIMUM_CHANGE_METERS;

    /**
     * The minimum time in milli-seconds before a next location change should be reported.
     * Set from the loaded parameters.
     */
    public static int LOCATION_MINIMUM_CHANGE_MILLIS;

    /**
     * The time in milli-seconds that the phone should vibrate.
     * Set from the loaded parameters.
     */
    public static int VIBRATE_TIME_MILLIS;

    /**
     * This value will define the interval of the sync between remote Properties file and local
     * shared preferences.
     * Set from the loaded parameters.
     */
    public static int PROPERTIES_FILE_SYNC_INTERVAL_MILLIS;

    /** The version code as defined in the manifest */
    public static int VERSION_CODE;

    /** The version name as defined in the manifest */
    public static String VERSION_NAME;

    /**
     * Set in the constructor, before onCreate. The instance can therefore exist while the
     * configuration fields are still unset.
     */
    public static PaperboyApplication sInstance;

    private Authenticator.AuthenticatorFactory authenticatorFactory =
        new Authenticator.AuthenticatorFactory();

    private DordanoAccountManager.DordanoAccountManagerFactory accountManagerFactory =
        new DordanoAccountManager.DordanoAccountManagerFactory();

    private FileDownloader.FileDownloaderFactory fileDownloaderFactory =
            new FileDownloader.FileDownloaderFactory();

    private FileSaver fileSaver = new FileSaver();

    public PaperboyApplication() {
        super();
        sInstance = this;
    }

    /**
     * Returns null if no PaperboyApplication has been constructed yet.
     */
    public static PaperboyApplication getApplication() {
        return sInstance;
    }

    /**
     * Whether the app was built in debug mode. Returns false if a problem occurs.
     * @return the value of ApplicationInfo.FLAG_DEBUGGABLE
     */
    public static boolean debugMode() {
        // Reads the debuggable flag from the installed package at runtime, not from
        // BuildConfig.DEBUG. It calls getApplication(), so it throws NullPointerException if used
        // before the application object exists.
        try {
            PackageInfo pi = getApplication().getPackageManager()
                .getPackageInfo(getApplication().getPackageName(), 0);
            return (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that all later logging in startup follows the debug setting.
        LogUtils.setDebugLog(debugMode());

        try {
            final PackageManager manager = getPackageManager();
            // Looks up the package by this class's Java package name, not getPackageName(). If the
            // two differ, the lookup fails and startup aborts with the RuntimeException below.
            final PackageInfo info = manager.getPackageInfo(getClass().getPackage().getName(), 0);
            VERSION_CODE = info.versionCode;
            VERSION_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        final ParameterStore paramStore = new ParameterStore(this);
        // app_short_name, app_identifier and db_name are required. A missing one stops the app at
        // startup.
        APP_SHORT_NAME = paramStore.getParameterString("app_short_name", null);

        if (APP_SHORT_NAME == null) {
            throw new RuntimeException("Error: app_short_name was not specified!");
        }

        // Must follow the null check, so LOG_TAG is never null once onCreate passes this point.
        LOG_TAG = APP_SHORT_NAME;

        APP_IDENTIFIER = paramStore.getParameterString("app_identifier", null);

        if (APP_IDENTIFIER == null) {
            throw new RuntimeException("Error: app_identifier was not specified!");
        }

        DB_NAME = paramStore.getParameterString("db_name", null);
        if (DB_NAME == null) {
            throw new RuntimeException("Error: db_name was not specified!");
        }

        // Each default is the field's current value: 0 for uninitialised ints, 800 for
        // UPLOADED_JPG_MAX_WIDTH_HEIGHT, "" for most strings.
        UPLOADED_JPG_QUALITY =
            paramStore.getParameterInt("uploaded_jpg_quality", UPLOADED_JPG_QUALITY);

        UPLOADED_JPG_MAX_WIDTH_HEIGHT = paramStore.getParameterInt("uploaded_jpg_max_width_height",
                UPLOADED_JPG_MAX_WIDTH_HEIGHT);

        SAVED_IMAGE_QUALITY = paramStore.getParameterInt("saved_jpg_quality", SAVED_IMAGE_QUALITY);

        SAVED_IMAGE_LONGER_SIDE =
            paramStore.getParameterInt("saved_jpg_width", SAVED_IMAGE_LONGER_SIDE);

        SAVED_IMAGE_SHORTER_SIDE =
            paramStore.getParameterInt("saved_jpg_height", SAVED_IMAGE_SHORTER_SIDE);

        // Milliseconds conversion
        SOCKET_READ_TIMEOUT_MILLIS = paramStore.getParameterInt("request_socket_read_timeout_secs",
            SOCKET_READ_TIMEOUT_MILLIS) * 1000;

        // The parameter is in seconds, e.g. 15 becomes 15000 ms. Values above 2147483 seconds
        // overflow int.
        CONNECTION_TIMEOUT_MILLIS = paramStore.getParameterInt("request_connection_timeout_secs",
            CONNECTION_TIMEOUT_MILLIS) * 1000;

        LOCATION_MINIMUM_CHANGE_METERS = paramStore.getParameterInt("location_minimum_change_meters",
            LOCATION_MINIMUM_CHANGE_METERS);

        // Milliseconds conversion
        LOCATION_MINIMUM_CHANGE_MILLIS = paramStore.getParameterInt("location_minimum_change_secs",
            LOCATION_MINIMUM_CHANGE_MILLIS) * 1000;

        // Already in milliseconds, so unlike the timeouts it is not multiplied by 1000.
        VIBRATE_TIME_MILLIS = paramStore.getParameterInt("vibrate_time_millis", VIBRATE_TIME_MILLIS);

        // Milliseconds conversion
        PROPERTIES_FILE_SYNC_INTERVAL_MILLIS =
            paramStore.getParameterInt("properties_file_sync_interval_secs",
                PROPERTIES_FILE_SYNC_INTERVAL_MILLIS) * 1000;

        SESSION_COOKIE_NAME = paramStore.getParameterString("session_cookie_name",
            SESSION_COOKIE_NAME);

        QUERY_SERVER_URL = paramStore.getParameterString("query_server_url",
            QUERY_SERVER_URL);

        SHORTCUT_SERVER = paramStore.getParameterString("shortcut_server",
            SHORTCUT_SERVER);

        QUERY_PATH = paramStore.getParameterString("query_path",
            QUERY_PATH);

        CHOOSE_QUERY_PATH = paramStore.getParameterString("choose_query_path",
            CHOOSE_QUERY_PATH);

        SESSION_SERVER_URL = paramStore.getParameterString("session_server_url",
            SESSION_SERVER_URL);

        ACCOUNT_SERVER_URL = paramStore.getParameterString("account_server_url",
            ACCOUNT_SERVER_URL);


        PROPERTIES_FILE_URL = paramStore.getParameterString("properties_file_url",
            PROPERTIES_FILE_URL);

        // Remote properties take precedence over the local parameters for the support email and
        // the Facebook id. Each '+' in the email is replaced with Uri.encode("+"), which is %2B.
        final PropertyStore propertyStore = new PropertyStore(this);

        // Property first, parameter store as fallback
        SUPPORT_EMAIL = propertyStore.getPropertyString("support_email_address",
            paramStore.getParameterString("support_email",
                SUPPORT_EMAIL)).replace("+", Uri.encode("+"));

        // Must run after VERSION_NAME and VERSION_CODE are read. For example, a subject of
        // "Feedback" with version 1.2, build 12 gives "Feedback (version 1.2, build 12)".
        SUPPORT_SUBJECT = paramStore.getParameterString("support_subject",
            SUPPORT_SUBJECT) + " (version " + VERSION_NAME + ", build " + VERSION_CODE + ")";

        // Facebook app id
        FACEBOOK_APP_ID = propertyStore.getPropertyString("facebook_app_id", FACEBOOK_APP_ID);

        // Old url regex
        OLD_URL_REGEX = paramStore.getParameterString("old_url_regex", OLD_URL_REGEX);

        // Must come last, after PROPERTIES_FILE_SYNC_INTERVAL_MILLIS has been loaded. Otherwise
        // the alarm would use an interval of 0.
        scheduleStoreSyncAlarm();
    }

    /**
     * Schedule the Properties file synking (to do be done on app startup)
     */
    void scheduleStoreSyncAlarm() {
        Intent intent = new Intent(this, StoreSyncAlarmReceiver.class);
        // Request code 0 and the same Intent yield a matching PendingIntent each time, so
        // rescheduling replaces the existing alarm rather than adding another.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, 0);
        // The first sync fires one full interval after now, not immediately. For example, a
        // 3600-second setting delays it by 3600000 ms.
        final long refresh_time = (SystemClock.elapsedRealtime()) +
            PROPERTIES_FILE_SYNC_INTERVAL_MILLIS;
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device. An alarm due during
        // sleep is delivered when the device wakes.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
            refresh_time, PROPERTIES_FILE_SYNC_INTERVAL_MILLIS, pending);
    }

    /** Sets the AuthenticatorFactory. */
    void setAuthenticatorFactory(Authenticator.AuthenticatorFactory factory) {
        // Package-private setters allow classes in this package to substitute the factories and
        // the file saver after construction.
        authenticatorFactory = factory;
    }

    /** Sets the AccountManagerFactory. */
    void setAccountManagerFactory(DordanoAccountManager.DordanoAccountManagerFactory factory) {
        accountManagerFactory = factory;
    }

    /**
     * Return a factory for an {@link Authenticator} instance.
     * @return an AuthenticatorFactory instance
     */
    public Authenticator.AuthenticatorFactory getAuthenticatorFactory() {
        return authenticatorFactory;
    }

    /**
     * Return a factory for an {@link DordanoAccountManager} instance.
     */
    public DordanoAccountManager.DordanoAccountManagerFactory getAccountManagerFactory() {
        return accountManagerFactory;
    }


    /**
     * Return a factory for a {@link FileDownloader} instance.
     * @return a FileDownloaderFactory instance
     */
    public FileDownloader.FileDownloaderFactory getFileDownloaderFactory() {
        return fileDownloaderFactory;
    }

    /** Sets the FileDownloaderFactory. */
    void setFileDownloaderFactory(FileDownloader.FileDownloaderFactory factory) {
        fileDownloaderFactory = factory;
    }

    /**
     * Returns the file saver.
     * @return the FileSaver instance
     */
    public FileSaver getFileSaver() {
        return fileSaver;
    }

    /** Sets the FileSaver instance. */
    void setFileSaver(FileSaver fileSaver) {
        this.fileSaver = fileSaver;
    }
}
