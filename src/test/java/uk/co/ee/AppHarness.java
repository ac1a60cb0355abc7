package uk.co.ee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Plays the parts of the page and the host around a started app: the page's cordova.exec on the
 * plugin that Cordova registered, and the phone's own content providers.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** Keeps every result a plugin sends back, as the bridge would hand it to the page. */
    public static class Recorder extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Recorder(CordovaWebView aWebView) {
            super("callback", aWebView);
        }

        @Override
        public void sendPluginResult(PluginResult aResult) {
            results.add(aResult);
        }

        /** Waits, running the main looper, until the plugin has sent aCount results. */
        public PluginResult await(int aCount) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (results.size() < aCount && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            if (results.size() < aCount) {
                throw new AssertionError("no result " + aCount + ", got " + results.size());
            }
            return results.get(aCount - 1);
        }
    }

    /**
     * Starts the activity and finishes loading its launch page, which Robolectric's WebView never
     * does by itself: Cordova would otherwise show its load error 20 s later, in a later test.
     */
    public static <T extends Activity> T start(Class<T> aActivityClass) {
        T activity = Robolectric.buildActivity(aActivityClass).setup().get();
        finishPageLoad(activity);
        return activity;
    }

    public static void finishPageLoad(Activity aActivity) {
        WebView page = (WebView) webView(aActivity).getView();
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    public static CordovaWebView webView(Activity aActivity) {
        return ((CordovaWebViewEngine.EngineView) aActivity.findViewById(100)).getCordovaWebView();
    }

    public static CordovaPlugin plugin(Activity aActivity, String aService) {
        return webView(aActivity).getPluginManager().getPlugin(aService);
    }

    /** Runs an action as cordova.exec(service, action, args) would, and returns its recorder. */
    public static Recorder exec(Activity aActivity, String aService, String aAction, String aJsonArgs) throws Exception {
        Recorder recorder = new Recorder(webView(aActivity));
        plugin(aActivity, aService).execute(aAction, new JSONArray(aJsonArgs), recorder);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    /**
     * A phone store (call log, SMS or contacts) for the run, kept in SQLite so that selections
     * work as on the phone. Inserting notifies the observers of the URI.
     */
    public static class HostStore extends ContentProvider {
        private SQLiteDatabase mDb;

        public static HostStore register(String aAuthority) {
            return Robolectric.setupContentProvider(HostStore.class, aAuthority);
        }

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY, date INTEGER, type INTEGER, number TEXT, duration INTEGER)");
            mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, date INTEGER, type INTEGER, address TEXT)");
            mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT, type INTEGER)");
            return true;
        }

        private static String table(Uri aUri) {
            return aUri.getAuthority().equals("com.android.contacts") ? "contacts" : aUri.getAuthority();
        }

        @Override
        public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aOrder) {
            if (aUri.getPathSegments().contains("phone_lookup")) {
                return mDb.query("contacts", aProjection, "number = ?", new String[] {aUri.getLastPathSegment()}, null, null, null);
            }
            return mDb.query(table(aUri), aProjection, aSelection, aArgs, null, null, aOrder);
        }

        @Override
        public Uri insert(Uri aUri, ContentValues aValues) {
            long id = mDb.insert(table(aUri), null, aValues);
            getContext().getContentResolver().notifyChange(aUri, null);
            return Uri.withAppendedPath(aUri, String.valueOf(id));
        }

        @Override
        public String getType(Uri aUri) {
            return null;
        }

        @Override
        public int delete(Uri aUri, String aSelection, String[] aArgs) {
            return 0;
        }

        @Override
        public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
            return 0;
        }
    }
}
