/*
 * Exposes device and app helpers to the web layer as a Cordova plugin: the app's version name, the
 * device's ANDROID_ID, whether a package is installed, launching a package or its store page, and
 * copying a bundled asset folder into external cache storage. The JavaScript side calls execute
 * with an action string, and execute matches it against the constants and runs one private helper.
 * Each helper's outcome goes back through the CallbackContext of that call. Nothing is kept
 * between calls except the pluginResult field, which each action overwrites.
 */
package uk.co.ee.mytmo;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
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

public class AppUtilsPlugin extends CordovaPlugin {

	/**
	 * Each constant is an action name compared with equals in execute, so the JavaScript side must
	 * send exactly these strings.
	 */
	private static  String ACTION_READAPPVERSION="getApplicationVersion";
	private static final String ACTION_IsAppInstalled ="isAppInstalled";
	private static final String ACTION_LaunchApp ="launchApp";
	private static final String ACTION_COPYFILES="copyFiles";
	private static final String ACTION_UNIQUEID="getUniqueId";
	private static final String LOGGING_IsEnabled="isDataLoggerFeatureEnabled";
	private static final String LOGGING_ENABLE="enableDataLoggerFeature";
	private static final String LOGGING_ForceUploadData="forcePostingDBDataToWebServer";
	private static final String LOGGING_SET_BRAND="setLoggingBrand";
	private static final String APPUTILS_FILE = "fileoperation";


	/**
	 * Holds only the result built by the current action and is replaced on the next call, so it
	 * carries no state between calls.
	 */
	private PluginResult pluginResult = null;


	/**
	 * Returns false only for an unknown action or unreadable copyFiles arguments, and Cordova
	 * answers a false return with its own invalid-action result. A JSONException from getBoolean
	 * or getInt in the logging actions leaves this method, and Cordova reports it as a JSON error.
	 */
	public boolean execute(String action, JSONArray data,CallbackContext callbackContext) throws JSONException {

		boolean returnResult = true;
		if(action.equals(ACTION_READAPPVERSION)){
			
			String appVersion =getApplicationVersion();
			pluginResult =new PluginResult(PluginResult.Status.OK, appVersion);
			callbackContext.sendPluginResult(pluginResult);
		}
		else if(action.equals(ACTION_IsAppInstalled)){
			
			try{
				// getString(0) throws when no first argument is given, which the catch turns into
				// an error callback.
				boolean retVal = isAppInstalled(data.getString(0));
				pluginResult = new PluginResult(PluginResult.Status.OK, retVal);
				callbackContext.sendPluginResult(pluginResult);
			}
			catch(JSONException e)
			{
				callbackContext.error("Error in finding app installation status");
			}
		}
		else if(action.equals(ACTION_LaunchApp)){

			try {
				launchApp(data.getString(0));
				callbackContext.success();
			} catch (JSONException | ActivityNotFoundException e) {
				callbackContext.error("Error in launching App");	
			}

		}

		else if(action.equals(ACTION_COPYFILES)){
			try {
				// Both arguments are folder paths with a leading slash: the first is relative to
				// the "app" asset folder and the second to the external cache folder.
				if (copyDirectory(data.getString(0), data.getString(1))) {
					callbackContext.success();
				} else {
					callbackContext.error("Error in copying files");
				}
			} catch (JSONException e) {
				// With a missing argument no callback is sent; only the false return reports the
				// problem.
				returnResult = false;
				e.printStackTrace();
			}

		}

		else if(action.equals(ACTION_UNIQUEID)){
			String uniqID =getUniqID();
			pluginResult =new PluginResult(PluginResult.Status.OK, uniqID);
			callbackContext.sendPluginResult(pluginResult);

		}
		else if(action.equals(LOGGING_IsEnabled)){
			isDataLoggerFeatureEnabled(callbackContext);
		}
		else if(action.equals(LOGGING_ENABLE)){

			// getBoolean throws when the first argument is missing or is not a boolean, and the
			// exception is not caught here.
			boolean status = data.getBoolean(0);
			enableDataLoggerFeature(status,callbackContext);

		}
		else if(action.equals(LOGGING_ForceUploadData)){

			forcePostingDBDataToWebServer(callbackContext);

		}
		else if (action.equals(LOGGING_SET_BRAND)){
			setDataLoggerBrandId(callbackContext, data.getInt(0));
		}
		else{
			callbackContext.error("INVALID_ACTION");
			returnResult = false;
		}
		return returnResult;
	}



	/**
	 * Reads versionName from the PackageInfo of the app's own package, and returns an empty string
	 * if the package manager cannot find it.
	 */
	private String getApplicationVersion() {
		Context mContext =  cordova.getActivity().getApplicationContext();

		String mVersionNumber = "";
		try {
			String pkg = mContext.getPackageName();
			mVersionNumber = mContext.getPackageManager().getPackageInfo(pkg,
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Version stays empty
		}
		return mVersionNumber;
	}

	private String getUniqID() {
		Context mContext =  cordova.getActivity().getApplicationContext();

		// ANDROID_ID is a hex string that stays the same for this app on this device until a
		// factory reset, and on Android 8 and later it also differs per signing key and user.
		String uniqID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		return uniqID;
	}

	/**
	 * The answer depends only on whether getPackageInfo throws NameNotFoundException. On Android
	 * 11 and later, a package the app cannot see through its manifest queries also counts as not
	 * installed.
	 */
	private boolean isAppInstalled(String pkgName){
		Context parent =  cordova.getActivity().getApplicationContext();
		PackageManager packageManager = parent.getPackageManager();
		boolean installed = false;
		try {  
			packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);  
			installed =true;  
		} catch (PackageManager.NameNotFoundException e) {  
			installed =false;  
		} 
		return installed;

	}


	/**
	 * An installed package is started through its launch intent; any other package gets its store
	 * page opened instead, first through a market URI and then through the web address.
	 */
	private void launchApp(String pkgName) {
		if(isAppInstalled(pkgName)){

			Context parent =  cordova.getActivity().getApplicationContext();
			Intent launchIntent = parent.getPackageManager().getLaunchIntentForPackage(pkgName);
			// An installed package without a launcher activity has no launch intent
			if (launchIntent == null) {
				throw new ActivityNotFoundException("No launch intent for " + pkgName);
			}
			// getLaunchIntentForPackage returns an intent that already carries
			// FLAG_ACTIVITY_NEW_TASK, which startActivity needs when it is called on an
			// application context.
			parent.startActivity(launchIntent);

		}
		else
		{
			String appPlayStoreName = "market://details?id=" +pkgName;
			String appGooglePlayName = "http://play.google.com/store/apps/details?id=" +pkgName;
			try {
				// The activity is used as context here because these plain ACTION_VIEW intents
				// have no FLAG_ACTIVITY_NEW_TASK.
				Context parent = cordova.getActivity();
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appPlayStoreName));
				parent.startActivity(intent);

			} catch (ActivityNotFoundException activtynotfound) {
				// A market URI has no handler when no store app is installed, so the web address
				// is tried next. If that fails too, the exception reaches execute.
				Context parent = cordova.getActivity();
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appGooglePlayName));
				parent.startActivity(intent);
			} 

		}

	}


	/**
	 * Copies into the app's external cache folder. Returns false when that folder is unavailable,
	 * the destination is rejected, or a file fails to copy.
	 */
	@SuppressLint("NewApi")
	private boolean copyDirectory(String assetDir, String destDir) {
		// For example, assetDir "/img" reads assets under "app/img", and destDir "/img" writes
		// into the cache folder + "/img/".
		String assetActualPath = "app"+assetDir;
		String destActualPath = destDir+"/";
		File cacheFolder = cordova.getActivity().getExternalCacheDir();
		if (cacheFolder == null) {
			return false;
		}
		String cacheFolderPath = cacheFolder.getPath();
		boolean copied = true;

		// If the destination escapes the cache root, for example "/../../x", it returns without
		// copying anything.
		if (!isInsideCacheFolder(cacheFolder, new File(cacheFolderPath + destActualPath))) {
			return false;
		}

		AssetManager assetManager = cordova.getActivity().getApplicationContext().getAssets();

		// Get all files and folder from a folder
		String[] filesArray = null;
		try {
			// list returns the names of both files and subfolders. For a path with no assets it
			// returns an empty array, so nothing is copied and the result stays true.
			filesArray = assetManager.list(assetActualPath);
		} catch (IOException e) {
			// Nothing to copy
			copied = false;
		}

		// Check whether there is at least one file exist or not.
		if (filesArray != null) {
			// Iterate through the folder
			for (String filename : filesArray) {
				InputStream inStream = null;
				OutputStream outStream = null;
				try {
					// Open input stream for the files in folder
					inStream = assetManager.open(assetActualPath + "/"
							+ filename);

					// Create the destination folder in the cache directory
					File cacheDirPath = new File(cacheFolderPath + destActualPath);
					// The result of mkdirs is not checked; if the folder cannot be made, the
					// FileOutputStream below throws and the file counts as failed.
					if (!cacheDirPath.exists()) {
						cacheDirPath.mkdirs();
					}
					// Open output stream for the file in cache directory
					File outFile = new File(cacheFolderPath + destActualPath,
							filename); 

					// FileOutputStream replaces any file already at this path.
					outStream = new FileOutputStream(outFile);

					copyFile(inStream, outStream);

				} catch (IOException e) {
					// Skip this file, and report the copy as failed
					copied = false;
				} finally {
					// Errors from closing also mark the copy as failed; the output is flushed
					// before close so buffered bytes are written.
					try {
						if (inStream != null) {
							inStream.close();
						}
						if (outStream != null) {
							outStream.flush();
							outStream.close();
						}
					} catch (IOException ex) {
						copied = false;
					}
				}
			}
		}
		return copied;
	}


	/**
	 * Canonical paths resolve ".." and symbolic links before they are compared. Adding the
	 * separator keeps a sibling from passing: with base "/x/cache", the target "/x/cache2/a" does
	 * not start with "/x/cache/".
	 */
	private boolean isInsideCacheFolder(File cacheFolder, File file) {
		try {
			String base = cacheFolder.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Copies in 1024-byte chunks until read returns -1; the caller opens and closes both streams.
	 */
	private void copyFile(InputStream inStream, OutputStream outStream)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, read);
		}
	}


	public void isDataLoggerFeatureEnabled(CallbackContext cb) {
	}

	private void enableDataLoggerFeature(boolean status, CallbackContext cb) {
	}

	private void forcePostingDBDataToWebServer(CallbackContext cb) {
	}

	private void setDataLoggerBrandId(CallbackContext aCallbackContext, int aBrandId){
		aCallbackContext.success();
	}

}
