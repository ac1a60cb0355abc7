package uk.co.ee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: starts the app named by -Dstart.app (myee or mytmo) in Robolectric, prints
 * the page it loaded and the plugins Cordova registered, then runs each action of -Dstart.run
 * ("Service action [json args]", separated by ';') on the registered plugin, as the page's
 * cordova.exec would, and prints every result. The user grants the manifest's permissions. The
 * phone's parts can be fed: -Dstart.contacts=number=name,... and -Dstart.operator=mccmnc.
 * Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getPackageName().equals("uk.co.ee." + System.getProperty("start.app", "myee"))) {
            return; // the build's run for the other app
        }
        shadowOf(app).grantPermissions(app.getPackageManager()
            .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppHarness.HostStore contacts = AppHarness.HostStore.register("com.android.contacts");
        for (String contact : System.getProperty("start.contacts", "").split(",")) {
            if (contact.contains("=")) {
                ContentValues row = new ContentValues();
                row.put("number", contact.split("=")[0]);
                row.put("display_name", contact.split("=")[1]);
                contacts.insert(ContactsContract.Contacts.CONTENT_URI, row);
            }
        }
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator(System.getProperty("start.operator", ""));

        Activity activity = AppHarness.start(Class.forName(app.getPackageName() + ".MyEE").asSubclass(Activity.class));
        System.out.println("Started " + app.getPackageName() + ", page "
            + shadowOf((WebView) AppHarness.webView(activity).getView()).getLastLoadedUrl());
        for (PluginEntry entry : AppHarness.webView(activity).getPluginManager().getPluginEntries()) {
            System.out.println("Plugin " + entry.service + ": " + entry.pluginClass);
        }
        List<String> actions = new ArrayList<>();
        List<AppHarness.Recorder> callbacks = new ArrayList<>();
        Map<AppHarness.Recorder, Integer> printed = new HashMap<>();
        for (String action : System.getProperty("start.run", "").split(";")) {
            String[] words = action.trim().split("\\s+", 3);
            if (words.length < 2) {
                continue;
            }
            System.out.println("> " + action.trim());
            AppHarness.Recorder results = AppHarness.exec(activity, words[0], words[1], words.length > 2 ? words[2] : "[]");
            actions.add(action.trim());
            callbacks.add(results);
            // Answers may come later from other threads, and events to the callbacks of earlier calls
            for (int waited = 0; results.results.isEmpty() && waited < 3000; waited += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < callbacks.size(); i++) {
                List<PluginResult> sent = callbacks.get(i).results;
                for (int shown = printed.getOrDefault(callbacks.get(i), 0); shown < sent.size(); shown++) {
                    PluginResult result = sent.get(shown);
                    System.out.println("< " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()
                        + (result.getKeepCallback() ? " (the callback stays open)" : "")
                        + (callbacks.get(i) == results ? "" : "   [to the callback of: " + actions.get(i) + "]"));
                }
                printed.put(callbacks.get(i), sent.size());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  started activity " + intent.toUri(0));
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("  started service " + intent.getComponent().getClassName());
            }
        }
    }
}
