package uk.co.ee.myee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that dispatches JavaScript actions by name. Each handled branch replies through
 * the callback context it was given.
 */
public class AppUtilsPlugin extends CordovaPlugin {

    private static String ACTION_READAPPVERSION = "getApplicationVersion";
    private static final String ACTION_IsAppInstalled = "isAppInstalled";
    private static final String ACTION_LaunchApp = "launchApp";
    private static final String ACTION_UNIQUEID = "getUniqueId";
    private static final String APPUTILS_FILE = "fileoperation";

    private static final String LOGGING_SET_BRAND = "setLoggingBrand";
    private static final String ACTION_COPYFILES = "copyFiles";

    private static final String LOGGING_IsEnabled = "isDataLoggerFeatureEnabled";
    private static final String LOGGING_ENABLE = "enableDataLoggerFeature";
    private static final String LOGGING_ForceUploadData = "forcePostingDBDataToWebServer";


    private PluginResult pluginResult = null;

    /**
     * Returns false only for an unknown action or when the copyFiles arguments cannot be read, and
     * true otherwise. The getBoolean and getInt calls in the data logger branches are not caught
     * here, so their JSONException propagates out of execute.
     */
    @Override
    public boolean execute(String action, JSONArray options,
                           CallbackContext callbackContext) throws JSONException {
        String retVal = "";
        boolean out = true;
        if (action.equals(ACTION_READAPPVERSION)) { // get application version
            retVal = getApplicationVersion();
            pluginResult = new PluginResult(PluginResult.Status.OK, retVal);
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals(ACTION_IsAppInstalled)) { // to find whether an app is installed or not
            try {
                boolean retValBool = false;
                String appPackageName = options.getString(0);
                retValBool = isAppInstalled(appPackageName);
                pluginResult = new PluginResult(PluginResult.Status.OK, retValBool);
                callbackContext.sendPluginResult(pluginResult);
            } catch (JSONException ex) {
                callbackContext.error("Error in finding app installation status");
            }
        } else if (action.equals(ACTION_LaunchApp)) { // to launch specific apps
            try {
                String appPackageName = options.getString(0);
                launchApp(appPackageName);
                callbackContext.success();
            } catch (JSONException | android.content.ActivityNotFoundException ex) {
                callbackContext.error("Error in launching App");
            }

        } else if (action.equals(ACTION_COPYFILES)) { // to copy files into a custom folder
            try {
                String fileName = options.getString(0);
                String folderName = options.getString(1);
                if (copyDirectory(fileName, folderName)) {
                    callbackContext.success();
                } else {
                    callbackContext.error("Error in copying files");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                out = false;
            }
        }  else if (action.equals(ACTION_UNIQUEID)) { // get unique ID
            retVal = getUniqID();
            pluginResult = new PluginResult(PluginResult.Status.OK, retVal);
            callbackContext.sendPluginResult(pluginResult);

        } else if (action.equals(LOGGING_IsEnabled)) { // datalogger status query
            isDataLoggerFeatureEnabled(callbackContext);

        } else if (action.equals(LOGGING_ENABLE)) { // datalogger enable request

            boolean status = options.getBoolean(0);
            enableDataLoggerFeature(status, callbackContext);

        } else if (action.equals(LOGGING_ForceUploadData)) { // datalogger force upload request

            forcePostingDBDataToWebServer(callbackContext);

        } else if (action.equals(LOGGING_SET_BRAND)) { // datalogger branding request

            int brandId = options.getInt(0);
            setDataLoggerBrandId(callbackContext, brandId);

        } else {
            // Unknown actions get an INVALID_ACTION error reply as well as a false return.
            callbackContext.error("INVALID_ACTION");
             out = false;
        }

        return out;
    }

    /*
     * Get application version of MyEE APK
     */
    private String getApplicationVersion() {
        // Returns the manifest versionName, or an empty string if the package lookup fails.
        Context mContext = cordova.getActivity().getApplicationContext();
        String mVersionNumber = "";
        try {
            String pkg = mContext.getPackageName();
            mVersionNumber = mContext.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return mVersionNumber;
    }

    /*
     * Get Unique ID of device
     */
    private String getUniqID() {
        String uniqID;
        Context mContext = cordova.getActivity().getApplicationContext();
        uniqID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return uniqID;
    }

    /*
     * Find installation status of an APK
     */
    private boolean isAppInstalled(String packageName) {
        boolean appInstallationStatus = false;
        Context parent = cordova.getActivity().getApplicationContext();
		PackageManager packageManager = parent.getPackageManager();
		try {
			// Only NameNotFoundException decides the result; any package the manager knows counts
			// as installed.
			packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			appInstallationStatus = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstallationStatus = false;
		}
        return appInstallationStatus;
	}

    /*
     * Launch an installed app, or open its store page when it is not installed
     */
	private void launchApp(String packageName) {
        // Installed apps are started through their launcher intent. Otherwise the store page is
        // opened instead.
        if (isAppInstalled(packageName)) {

            Context parent = cordova.getActivity().getApplicationContext();
            Intent launchIntent = parent.getPackageManager().getLaunchIntentForPackage(packageName);
            // An installed package without a launcher activity has no launch intent.
            if (launchIntent == null) {
                throw new android.content.ActivityNotFoundException("No launch intent for " + packageName);
            }
            parent.startActivity(launchIntent);

        } else {

            String appPlayStoreName = "market://details?id=" + packageName;
            String appGooglePlayName = "http://play.google.com/store/apps/details?id=" + packageName;
            try {
                // The market URI is tried first with the activity context. If no app handles it,
                // ActivityNotFoundException switches to the web URL.
                Context parent = cordova.getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appPlayStoreName));
                parent.startActivity(intent);

            } catch (android.content.ActivityNotFoundException anfe) {
                Context parent = cordova.getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appGooglePlayName));

                parent.startActivity(intent);

            }
        }

    }

    /*
     * Copy the files of the asset folder "app" + sourceLocation into the app's external cache
     * folder plus targetLocation; false when the cache folder is unavailable or a file fails
     */
    @SuppressLint("NewApi")
    private boolean copyDirectory(String sourceLocation, String targetLocation) {
        // For example, copyDirectory("/img", "/img") reads the asset folder "app/img" and writes
        // each file to the cache folder + "/img/" + name.
        File cacheFolder = cordova.getActivity().getExternalCacheDir();
        if (cacheFolder == null) {
            return false;
        }
        String cacheFolderPath = cacheFolder.getPath();
        boolean copied = true;
        String destFolderName = targetLocation + "/";
        AssetManager assetManager = cordova.getActivity().getApplicationContext().getAssets();
        String[] files = null;
        // If listing fails, files stays null and nothing is copied.
        try {
            sourceLocation = "app" + sourceLocation;
            files = assetManager.list(sourceLocation);
        } catch (IOException e) {
            copied = false;
        }
        if (files != null) {
            // Only the direct entries are copied. An entry that fails to open or copy is skipped,
            // the loop moves on and the copy is reported as failed.
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(sourceLocation + "/" + filename);
                    File outDir = new File(cacheFolderPath + destFolderName);
                    if (!outDir.exists()) {
                        outDir.mkdirs();
                    }
                    // FileOutputStream truncates an existing file, so earlier copies are
                    // overwritten.
                    File outFile = new File(cacheFolderPath + destFolderName, filename);
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                } catch (IOException e) {
                    copied = false;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException ioe) {
                        copied = false;
                    }
                }
            }
        }
        return copied;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The caller owns both streams and closes
     * them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    
    
    /**
     * Description : isDataLoggerFeatureEnabled : DataLogger status query; currently does nothing
     *
     * @param aCallbackContext : Response callback returned to JavaSCript
     */
    public void isDataLoggerFeatureEnabled(CallbackContext aCallbackContext) {        
    }
    
    /**
     * Description : enableDataLoggerFeature : DataLogger enable request; currently does nothing
     * 
     */
    private void enableDataLoggerFeature(boolean status, CallbackContext aCallbackContext) {
    }
    
    /**
     * Description : forcePostingDBDataToWebServer : DataLogger upload request; currently does nothing
     *
     * @param aCallbackContext : Response callback returned to JavaSCript
     */
    private void forcePostingDBDataToWebServer(CallbackContext aCallbackContext) {
    }

    /**
     * Description : setDataLoggerBrandId : reports success; the brand id is not used
     *
     * @param aBrandId: The data logger Brand Id for the current APK
     */
    private void setDataLoggerBrandId(CallbackContext aCallbackContext, int aBrandId) {
        // Always reports success; the brand id does not change anything.
        aCallbackContext.success();
    }
}
