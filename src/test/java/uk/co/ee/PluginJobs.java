/*
 * Runs the plugin actions of each app as its page would, through the plugins Cordova registered,
 * with the outcomes read from the Android shadows. Each test starts the activity named by the
 * subclass and calls actions through exec with a JSON argument string. It then waits on the
 * returned Recorder for the numbered result it expects. Installed apps and the activities that
 * answer intents are fed to the shadow package manager beforehand, and started intents are read
 * back from the shadow application. Actions that need a runtime permission are resumed by
 * answerPermission, which plays the system's reply to the permission request the plugin started.
 */
package uk.co.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.ee.AppHarness.Recorder;

/**
 * The actions of AppUtilsPlugin, ChildBrowser, ContactsPlugin and SMS, run for each app by its
 * PluginTest through the plugins that Cordova registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginJobs {
    /**
     * The shadow WebView only records the URL it is told to load, so this host is never contacted.
     */
    private static final String PAGE = "http://example.invalid/account";
    private static final String OTHER_APP = "com.example.other";

    /**
     * Both are set again by startApp before every test, so no test sees another's activity.
     */
    protected Activity activity;
    protected Application app;

    /**
     * Each app's subclass names its own main activity, so the same tests run once per app.
     */
    protected abstract Class<? extends Activity> activityClass();

    @Before
    public void startApp() {
        activity = AppHarness.start(activityClass());
        app = activity.getApplication();
    }

    /**
     * Arguments go in as JSON text, so strings inside them need their own quotes and escapes.
     */
    protected Recorder exec(String aService, String aAction, String aArgs) throws Exception {
        return AppHarness.exec(activity, aService, aAction, aArgs);
    }

    /**
     * Answers 0 when no drawable of that name exists in the app's package, which would not match a
     * real logo's id.
     */
    private int drawable(String aName) {
        return activity.getResources().getIdentifier(aName, "drawable", activity.getPackageName());
    }

    /**
     * getStatus answers an int, so the enum's ordinal is compared; the plugin's message is the
     * failure text, so a failing test shows why the plugin refused.
     */
    private static void assertOk(PluginResult aResult) {
        assertEquals(aResult.getMessage(), PluginResult.Status.OK.ordinal(), aResult.getStatus());
    }

    /**
     * getMessage answers the JSON encoding, so a string error is expected with its quotes, such as
     * "\"INVALID_ACTION\"", while a number error is bare, such as "20".
     */
    private static void assertError(String aMessage, PluginResult aResult) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), aResult.getStatus());
        assertEquals(aMessage, aResult.getMessage());
    }

    /**
     * Registers only the package, with no launcher activity, so an installed check sees it but
     * nothing resolves a launch for it.
     */
    private void install(String aPackage) {
        PackageInfo info = new PackageInfo();
        info.packageName = aPackage;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = aPackage;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Lets the activity Main of aPackage handle aIntent. */
    private void handle(Intent aIntent, String aPackage) {
        // The resolve info answers only an intent equal to aIntent, so the test must build the
        // same action, category, package or data that the plugin will query.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = aPackage;
        handler.activityInfo.name = aPackage + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(aIntent, handler);
    }

    private void installOtherApp() {
        install(OTHER_APP);
        // With a launcher activity resolved for its package, launching OTHER_APP yields an intent
        // for OTHER_APP.Main.
        handle(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(OTHER_APP), OTHER_APP);
    }

    // AppUtilsPlugin

    @Test
    public void answersTheManifestVersionName() throws Exception {
        // getStrMessage gives the raw string, not its JSON encoding as getMessage would.
        assertEquals("1.0", exec("AppUtilsPlugin", "getApplicationVersion", "[]").await(1).getStrMessage());
    }

    @Test
    public void tellsWhetherAnAppIsInstalled() throws Exception {
        installOtherApp();
        // A boolean result's message is the bare JSON text "true" or "false".
        assertEquals("true", exec("AppUtilsPlugin", "isAppInstalled", "[\"" + OTHER_APP + "\"]").await(1).getMessage());
        assertEquals("false", exec("AppUtilsPlugin", "isAppInstalled", "[\"com.example.absent\"]").await(1).getMessage());
    }

    @Test
    public void launchesAnInstalledAppElseOpensItsStorePage() throws Exception {
        installOtherApp();
        assertOk(exec("AppUtilsPlugin", "launchApp", "[\"" + OTHER_APP + "\"]").await(1));
        // getNextStartedActivity takes the intent off the shadow's queue, so the next call reads
        // only the store intent started after it.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(OTHER_APP + ".Main", launched.getComponent().getClassName());

        assertOk(exec("AppUtilsPlugin", "launchApp", "[\"com.example.absent\"]").await(1));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.absent", store.getDataString());

        install("com.example.nolauncher");
        // The package is installed but has no launcher, so no launch intent can be built and no
        // store page is opened either.
        assertError("\"Error in launching App\"", exec("AppUtilsPlugin", "launchApp", "[\"com.example.nolauncher\"]").await(1));

        // No app handles market: links, a browser handles the web store page
        shadowOf(app).checkActivities(true);
        String webStore = "http://play.google.com/store/apps/details?id=com.example.absent";
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse(webStore)), "com.example.browser");
        assertOk(exec("AppUtilsPlugin", "launchApp", "[\"com.example.absent\"]").await(1));
        assertEquals(webStore, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void copiesTheAssetFolderIntoTheCacheFolder() throws Exception {
        // Deleted first so that the existence check proves this run's copy.
        File copy = new File(activity.getExternalCacheDir(), "img/placeholder.png");
        copy.delete();
        // The source folder is read under the assets' app folder, as the open of
        // app/img/placeholder.png below shows, and the target under the external cache folder.
        assertOk(exec("AppUtilsPlugin", "copyFiles", "[\"/img\", \"/img\"]").await(1));
        assertTrue(copy.exists());
        // The copy is expected to have the same size as the asset stream reports.
        assertEquals(activity.getAssets().open("app/img/placeholder.png").available(), copy.length());

        // A file in the way of the target folder
        new File(activity.getExternalCacheDir(), "taken").createNewFile();
        assertError("\"Error in copying files\"", exec("AppUtilsPlugin", "copyFiles", "[\"/img\", \"/taken\"]").await(1));
    }

    @Test
    public void answersTheAndroidId() throws Exception {
        // The shadow settings store answers this value to any reader of ANDROID_ID in this run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e4f3a2b1c0d9e8f");
        assertEquals("5e4f3a2b1c0d9e8f", exec("AppUtilsPlugin", "getUniqueId", "[]").await(1).getStrMessage());
    }

    @Test
    public void setsTheLoggingBrandAndRefusesAnUnknownAction() throws Exception {
        assertOk(exec("AppUtilsPlugin", "setLoggingBrand", "[2]").await(1));
        // execute is called directly, not through exec, so its boolean return can be checked;
        // false marks an unknown action, yet an error result is still sent.
        Recorder unknown = new Recorder(AppHarness.webView(activity));
        assertFalse(AppHarness.plugin(activity, "AppUtilsPlugin").execute("noSuchAction", new org.json.JSONArray(), unknown));
        assertError("\"INVALID_ACTION\"", unknown.await(1));
    }

    // ChildBrowser

    private Recorder showPage(String aBrand) throws Exception {
        // The options object carries the brand; the first result must keep the callback so later
        // location and close events reach the same recorder.
        Recorder page = exec("ChildBrowser", "showWebPage", "[\"" + PAGE + "\", {\"brand\": \"" + aBrand + "\"}]");
        PluginResult opened = page.await(1);
        assertOk(opened);
        assertTrue(opened.getKeepCallback());
        return page;
    }

    /**
     * Depth-first search that answers the first view of aType in pre-order, or null. When aText is
     * given, aType must be a TextView type, since the match casts to TextView.
     */
    private static <T extends View> T find(View aRoot, Class<T> aType, String aText) {
        if (aType.isInstance(aRoot) && (aText == null || aText.equals(((TextView) aRoot).getText().toString()))) {
            return aType.cast(aRoot);
        }
        if (aRoot instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aRoot).getChildCount(); i++) {
                T found = find(((ViewGroup) aRoot).getChildAt(i), aType, aText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebView childWebView(Dialog aDialog) {
        // The view with id 10 is the footer; its parent holds the toolbar at index 0 and the
        // page's container at index 1, which is searched for the WebView.
        View footer = aDialog.findViewById(10);
        return find(((ViewGroup) footer.getParent()).getChildAt(1), WebView.class, null);
    }

    private int logoOf(Dialog aDialog) {
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) aDialog.findViewById(10).getParent()).getChildAt(0);
        // The toolbar's second child is the logo; the shadow drawable tells which resource id it
        // was created from, to compare with drawable().
        return shadowOf(((ImageView) toolbar.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsThePageInABrandedDialogAndReportsLocationChanges() throws Exception {
        Recorder page = showPage("brandEE");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "MY EE"));
        assertEquals(drawable("icon_titlebar_ee_small"), logoOf(dialog));
        WebView child = childWebView(dialog);
        assertEquals(PAGE, shadowOf(child).getLastLoadedUrl());

        // The shadow WebView never calls its client, so the start and finish of the load are
        // played here; the finish is what makes the plugin send a location event of type 1.
        shadowOf(child).getWebViewClient().onPageStarted(child, PAGE, null);
        shadowOf(child).getWebViewClient().onPageFinished(child, PAGE);
        JSONObject location = new JSONObject(page.await(2).getMessage());
        assertEquals(1, location.getInt("type"));
        assertEquals(PAGE, location.getString("location"));
        // The location event also keeps the callback, so the page can go on listening.
        assertTrue(page.results.get(1).getKeepCallback());

        // The first dialog is still showing, so a second showWebPage is refused on its own
        // callback.
        assertError("\"ChildBrowser is already open\"",
            exec("ChildBrowser", "showWebPage", "[\"" + PAGE + "\", {}]").await(1));
    }

    @Test
    public void showsTheOtherBrandsLogosWithoutTheTitle() throws Exception {
        showPage("brandOrange");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(drawable("icon_titlebar_orange_small"), logoOf(dialog));
        // Only the EE brand shows the title text.
        assertNull(find(dialog.getWindow().getDecorView(), TextView.class, "MY EE"));
        // Closed first, since the plugin refuses a second page while one is open.
        exec("ChildBrowser", "close", "[]");
        showPage("brandTmobile");
        assertEquals(drawable("icon_titlebar_tm_small"), logoOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void doneClosesTheDialogAndEndsTheCallback() throws Exception {
        Recorder page = showPage("brandEE");
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), TextView.class, "Done").performClick();
        // Idled so that work posted by the click runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Done sends "done" and then a close event of type 0, the last without keepCallback, which
        // ends the page's callback.
        assertEquals("\"done\"", page.await(2).getMessage());
        assertEquals(0, new JSONObject(page.await(3).getMessage()).getInt("type"));
        assertFalse(page.results.get(2).getKeepCallback());
    }

    @Test
    public void closeActionClosesTheDialogWithACloseEvent() throws Exception {
        // With no dialog open, close still answers a close event of type 0 on its own callback.
        assertEquals(0, new JSONObject(exec("ChildBrowser", "close", "[]").await(1).getMessage()).getInt("type"));
        Recorder page = showPage("brandEE");
        Dialog dialog = ShadowDialog.getLatestDialog();
        exec("ChildBrowser", "close", "[]");
        assertFalse(dialog.isShowing());
        PluginResult closed = page.await(2);
        assertEquals(0, new JSONObject(closed.getMessage()).getInt("type"));
        assertFalse(closed.getKeepCallback());
    }

    @Test
    public void footerButtonsGoBackForwardReloadAndOpenTheBrowser() throws Exception {
        showPage("brandEE");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView child = childWebView(dialog);
        // Two history entries give the page somewhere to go back and forward to.
        shadowOf(child).pushEntryToHistory(PAGE);
        shadowOf(child).pushEntryToHistory(PAGE + "/next");
        ViewGroup footer = dialog.findViewById(10);

        // Footer children by index: 0 goes back, 1 forward, 2 opens the browser, 3 reloads.
        footer.getChildAt(0).performClick();
        assertEquals(1, shadowOf(child).getGoBackInvocations());
        footer.getChildAt(1).performClick();
        assertEquals(1, shadowOf(child).getGoForwardInvocations());
        footer.getChildAt(3).performClick();
        assertEquals(1, shadowOf(child).getReloadInvocations());

        footer.getChildAt(2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the browser waits for the confirmation; nothing is started before its positive
        // button is pressed.
        assertNull(shadowOf(app).peekNextStartedActivity());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so that the work the confirmation's button posted runs and the browser intent is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the child page's current URL.
        assertEquals(child.getUrl(), browser.getDataString());
    }

    @Test
    public void opensAUrlInTheExternalBrowser() throws Exception {
        assertOk(exec("ChildBrowser", "openExternal", "[\"" + PAGE + "\"]").await(1));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
    }

    @Test
    public void aPageStillLoadingAfterTheTimeoutGoesToTheExternalBrowser() throws Exception {
        Recorder page = showPage("brandEE");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView child = childWebView(dialog);
        // A redirect that finishes, then a new load: the timeout counts from the new load
        shadowOf(child).getWebViewClient().onPageStarted(child, PAGE, null);
        shadowOf(child).getWebViewClient().onPageStarted(child, PAGE + "/moved", null);
        shadowOf(child).getWebViewClient().onPageFinished(child, PAGE + "/moved");
        Thread.sleep(3000);
        long started = System.currentTimeMillis();
        shadowOf(child).getWebViewClient().onPageStarted(child, PAGE, null);
        // Polls for up to 20 s, idling the main looper so the plugin's delayed work can run, until
        // some activity is started.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertNotNull("handed to the browser after 15 s", browser);
        assertTrue("not before 15 s", System.currentTimeMillis() - started >= 15000);
        assertEquals(PAGE, browser.getDataString());
        // Idled again so that the dialog's dismissal, posted with the hand-over, has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The last result, whatever its number, must be the close event of type 0.
        assertEquals(0, new JSONObject(page.await(page.results.size()).getMessage()).getInt("type"));
    }

    // ContactsPlugin

    private void feedContact(String aNumber, String aName, long aId) {
        ContentValues contact = new ContentValues();
        contact.put("_id", aId);
        contact.put("display_name", aName);
        contact.put("number", aNumber);
        // Registers a HostStore under the contacts authority; its insert goes to the contacts
        // table, and _id becomes the id in the contact URI the plugin answers.
        AppHarness.HostStore.register("com.android.contacts").insert(
            android.provider.ContactsContract.Contacts.CONTENT_URI, contact);
    }

    @Test
    public void mapsNumbersToContactNames() throws Exception {
        feedContact("07700900123", "Alice Smith", 7);
        // Granted beforehand, so the lookup runs at once with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The single argument is a string holding a JSON object, so its quotes are escaped twice,
        // once for the JSON text and once for Java.
        PluginResult names = exec("ContactsPlugin", "getContactDisplayNames",
            "[\"{\\\"input_phone_numbers\\\":[\\\"07700900123\\\",\\\"07700900999\\\"]}\"]").await(1);
        JSONObject found = new JSONObject(names.getMessage());
        assertEquals("Alice Smith", found.getString("07700900123"));
        // A number with no contact is still a key, with a JSON null value.
        assertTrue(found.isNull("07700900999"));
    }

    @Test
    public void mapsNumbersToContactUris() throws Exception {
        feedContact("07700900123", "Alice Smith", 7);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Here the numbers are the arguments themselves; the phone_lookup query of HostStore
        // matches each one exactly.
        JSONObject found = new JSONObject(exec("ContactsPlugin", "getContactDisplayPic",
            "[\"07700900123\", \"07700900999\"]").await(1).getMessage());
        // The URI is built from the contact's _id, 7.
        assertEquals("content://com.android.contacts/contacts/7", found.getString("07700900123"));
        assertTrue(found.isNull("07700900999"));
    }

    private void answerPermission(int aGrant) {
        // The last permission request the plugin made in the shadow activity; the tests expect
        // exactly one permission in it, as the one-element results array below shows.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the plugin asked for permission", request);
        // Granted into the shadow first, so a permission check the plugin makes on resuming
        // succeeds.
        if (aGrant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The user's answer comes back to the permission request as the system delivers it
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {aGrant});
        // The permission request was recorded as a started activity; taking it off the queue and
        // answering it sends the user's choice back to the activity, and from there to the plugin.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, answer);
    }

    @Test
    public void contactLookupsAskForThePermissionAndResumeOrAnswerError20() throws Exception {
        feedContact("07700900123", "Alice Smith", 7);
        // No permission is held, so the plugin asks for it and sends nothing until the answer.
        Recorder denied = exec("ContactsPlugin", "getContactDisplayPic", "[\"07700900123\"]");
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A refusal answers the numeric error 20, so the message has no quotes.
        assertError("20", denied.await(1));

        Recorder granted = exec("ContactsPlugin", "getContactDisplayNames", "[\"{\\\"input_phone_numbers\\\":[\\\"07700900123\\\"]}\"]");
        // No result yet: the lookup waits for the permission answer.
        assertTrue(granted.results.isEmpty());
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("Alice Smith", new JSONObject(granted.await(1).getMessage()).getString("07700900123"));
    }

    // SMS

    private static String sms(String aBody) throws Exception {
        return sms("07700900123", aBody);
    }

    private static String sms(String aNumber, String aBody) throws Exception {
        // The single argument is an object whose toRecipients is the number and whose body is the
        // text.
        return "[" + new JSONObject().put("toRecipients", aNumber).put("body", aBody) + "]";
    }

    @Test
    public void opensTheSmsComposerWithNumberAndBody() throws Exception {
        // Granted beforehand, so send opens the composer at once.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        assertOk(exec("SMS", "send", sms("Back at 6")).await(1));
        Intent composer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("smsto:07700900123", composer.getDataString());
        assertEquals("Back at 6", composer.getStringExtra("sms_body"));
    }

    @Test
    public void refusesANumberWithAPlusAndAnEmptyOrOverlongBody() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // A number starting with + is refused.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("SMS", "send", sms("+447700900123", "Hi")).await(1).getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("SMS", "send", sms("")).await(1).getStatus());
        // 161 NUL characters turned into x; 161 is refused, while the 160 below is accepted, so
        // 160 is the longest body.
        String body = new String(new char[161]).replace('\0', 'x');
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("SMS", "send", sms(body)).await(1).getStatus());
        assertOk(exec("SMS", "send", sms(body.substring(1))).await(1));
    }

    @Test
    public void sendAsksForThePermissionAndResumesOrAnswersError20() throws Exception {
        Recorder denied = exec("SMS", "send", sms("Back at 6"));
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertError("20", denied.await(1));
        // After the refusal, no composer may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Recorder granted = exec("SMS", "send", sms("Back at 7"));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertOk(granted.await(1));
        assertEquals("Back at 7", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));

        // Taken away again, so this send must ask once more; after the grant, the bad number is
        // still refused.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        Recorder badNumber = exec("SMS", "send", sms("+447700900123", "Back at 8"));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), badNumber.await(1).getStatus());
    }
}
