/*
 * Runs the RoamingPlugin actions and the roaming service's cost counting against each app, whose
 * roaming classes are found by name under its package. The phone is played by Robolectric shadows:
 * the telephony manager, the traffic counters, and HostStore providers for the call log and SMS. A
 * service built by Robolectric receives the start intents the app sent, because
 * deliverServiceStarts hands them over. Static state that outlives a test (the cost handler's
 * thread and RoamingPrefs' cached value) is reset by reflection before and after each test. Usage
 * is read with two getBundleUsage calls so that counted usage has reached the answer.
 */
package uk.co.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

import uk.co.ee.AppHarness.Recorder;

/**
 * The RoamingPlugin actions and the roaming service's cost tracking, run for each app by its
 * RoamingTest. The phone's parts (telephony, call log, SMS store, traffic counters, the delivery
 * of the service's start intents) are played here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoamingJobs {
    /**
     * One day in milliseconds, used to set bundle expiries.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    protected Activity activity;
    protected Application app;
    private ShadowTelephonyManager telephony;
    /**
     * Only the roaming tests build the service and stores; deliverServiceStarts needs service to
     * be set.
     */
    private ServiceController<? extends Service> service;
    private AppHarness.HostStore callLog;
    private AppHarness.HostStore smsStore;

    protected abstract Class<? extends Activity> activityClass();

    /**
     * The roaming classes sit in a "roaming" package under the activity's package, so the same
     * tests fit each app's package name.
     */
    private Class<?> roamingClass(String aName) throws Exception {
        return Class.forName(activityClass().getPackage().getName() + ".roaming." + aName);
    }

    /**
     * Reads a static field of a roaming class through reflection, even a private one; with aClear
     * it also sets the field to null, and it answers the value from before.
     */
    private Object staticField(String aClass, String aField, boolean aClear) throws Exception {
        Field field = roamingClass(aClass).getDeclaredField(aField);
        field.setAccessible(true);
        Object value = field.get(null);
        if (aClear) {
            field.set(null, null);
        }
        return value;
    }

    /** Ends what an earlier test left in the app's static state: the cost handler and cached prefs. */
    @Before
    @After
    public void clearStaticState() throws Exception {
        // The cost handler left by an earlier test is stopped through its stop method, and its
        // looper thread is joined for up to 10 s so that it cannot count into this test.
        Handler costHandler = (Handler) staticField("CostHandler", "sCostHandler", false);
        if (costHandler != null) {
            costHandler.getClass().getMethod("stop").invoke(costHandler);
            costHandler.getLooper().getThread().join(10000);
        }
        // Cleared so that RoamingPrefs starts again from null rather than from a value cached in
        // an earlier test.
        staticField("RoamingPrefs", "sSp", true);
    }

    @Before
    public void startApp() {
        activity = AppHarness.start(activityClass());
        app = activity.getApplication();
        // The shadow of this app's telephony manager, on which tests set the operator, service
        // state and cell.
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    }

    protected static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * aArgs may be a JSONArray or a String; either way its toString is the JSON argument text.
     */
    protected Recorder exec(String aAction, Object aArgs) throws Exception {
        return AppHarness.exec(activity, "RoamingPlugin", aAction, aArgs.toString());
    }

    /**
     * Type 1 is calls, 2 SMS and 0 data, as the usage keys read back show; the duration is always
     * 1, and a data allowance is in MB.
     */
    protected static JSONObject bundle(int aType, int aId, long aAllowance, int aRepeats, long aExpiry) throws Exception {
        return new JSONObject().put("type", aType).put("id", aId).put("duration", 1).put("allowance", aAllowance)
            .put("repeats", aRepeats).put("expiry_utc", aExpiry);
    }

    private void buy(JSONObject... aBundles) throws Exception {
        // Each bundle is one element of the argument array.
        PluginResult bought = exec("updatePurchasedBundles", new JSONArray(java.util.Arrays.asList(aBundles))).await(1);
        assertEquals(PluginResult.Status.OK.ordinal(), bought.getStatus());
    }

    private void alerts(int aType, int... aThresholds) throws Exception {
        JSONObject group = new JSONObject().put("type", aType).put("enabled", true).put("thresholds", new JSONArray(aThresholds));
        // One enabled alert group for aType; the result is awaited but its status is not checked.
        exec("setUsageAlerts", new JSONArray().put(group)).await(1);
    }

    /** The bundle usage, read after what the cost handler had queued has been counted. */
    private JSONObject usage() throws Exception {
        // The first answer is awaited and dropped, so that only the second, asked for after it, is
        // read.
        exec("getBundleUsage", "[]").await(1);
        return new JSONObject(exec("getBundleUsage", "[]").await(1).getMessage());
    }

    // Plugin actions

    @Test
    public void getMccStartsTheServiceAndAnswersTheNetworksMcc() throws Exception {
        telephony.setNetworkOperator("20810");
        // The MCC is the first three digits of the operator code "20810"; getMcc also starts
        // RoamingService.
        assertEquals("208", exec("getMcc", "[]").await(1).getStrMessage());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(roamingClass("RoamingService").getName(), started.getComponent().getClassName());

        // With no operator there is no MCC to answer, so an error is expected.
        telephony.setNetworkOperator("");
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("getMcc", "[]").await(1).getStatus());
    }

    @Test
    public void storesPurchasedBundlesAndAnswersTheirUsage() throws Exception {
        long expiry = now() + 7 * DAY;
        buy(bundle(1, 11, 100, 0, expiry), bundle(2, 12, 50, 0, expiry), bundle(0, 13, 500, 0, expiry));
        JSONObject usage = usage();
        assertEquals(100, usage.getJSONObject("calls").getLong("allowance"));
        assertEquals(50, usage.getJSONObject("sms").getLong("allowance"));
        assertEquals("data in MB", 500, usage.getJSONObject("data").getLong("allowance"));
        assertEquals(expiry, usage.getJSONObject("calls").getLong("expiry"));
        // Nothing is used before roaming starts.
        assertEquals(0, usage.getJSONObject("calls").getLong("used"));
    }

    @Test
    public void aMalformedBundleAnswersArgErrorAndStoresNothing() throws Exception {
        JSONArray bundles = new JSONArray().put(bundle(1, 11, 100, 0, now() + DAY)).put(new JSONObject().put("type", 2));
        // The second bundle has only a type, so the whole list is refused.
        assertEquals("\"PLUGIN_ARG_ERROR\"", exec("updatePurchasedBundles", bundles).await(1).getMessage());
        // No keys at all come back, so the first, valid bundle was not stored either.
        assertEquals(0, usage().length());
    }

    @Test
    public void storesUsageAlertsAndAnswersThemBack() throws Exception {
        JSONArray groups = new JSONArray()
            .put(new JSONObject().put("type", 0).put("enabled", true).put("thresholds", new JSONArray("[80, 50]")))
            .put(new JSONObject().put("type", 1).put("enabled", false).put("thresholds", new JSONArray("[90]")));
        assertEquals(PluginResult.Status.OK.ordinal(), exec("setUsageAlerts", groups).await(1).getStatus());
        JSONArray stored = new JSONArray(exec("getUsageAlerts", "[]").await(1).getMessage());
        // Three groups come back although two were sent; the third has no thresholds.
        assertEquals(3, stored.length());
        assertTrue(stored.getJSONObject(0).getBoolean("enabled"));
        // Thresholds come back in the order they were sent, not sorted.
        assertEquals("[80,50]", stored.getJSONObject(0).getJSONArray("thresholds").toString());
        assertFalse(stored.getJSONObject(1).getBoolean("enabled"));
        assertEquals("[90]", stored.getJSONObject(1).getJSONArray("thresholds").toString());
        assertEquals(0, stored.getJSONObject(2).getJSONArray("thresholds").length());
    }

    @Test
    public void malformedAlertsAndUnknownActionsAnswerArgError() throws Exception {
        JSONArray noEnabled = new JSONArray().put(new JSONObject().put("type", 0));
        // A group without "enabled" is refused.
        assertEquals("\"PLUGIN_ARG_ERROR\"", exec("setUsageAlerts", noEnabled).await(1).getMessage());
        Recorder unknown = new Recorder(AppHarness.webView(activity));
        // Unlike AppUtilsPlugin's INVALID_ACTION, this plugin answers PLUGIN_ARG_ERROR for an
        // unknown action, and execute still returns false.
        assertFalse(AppHarness.plugin(activity, "RoamingPlugin").execute("getRoamingZone", new JSONArray(), unknown));
        assertEquals("\"PLUGIN_ARG_ERROR\"", unknown.await(1).getMessage());
    }

    // The roaming service and cost tracking

    /** Delivers the start intents the app sent to its service, as the system would. */
    private void deliverServiceStarts() {
        Intent start;
        // Drains the shadow's queue of started services, handing each intent to the one built
        // service with flags 0 and start id 1.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(start).startCommand(0, 1);
        }
    }

    /** The phone camps on a network in service and reports a cell. */
    private void onNetwork(String aOperator) {
        telephony.setNetworkOperator(aOperator);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        telephony.setServiceState(inService);
        telephony.setCellLocation(new GsmCellLocation());
        // Any start intents the app has sent so far are delivered to the service.
        deliverServiceStarts();
    }

    private long roamingStart() throws Exception {
        // Reads RoamingPrefs' stored roaming start with a default of -1, so -1 means no roaming
        // start is recorded.
        return (Long) roamingClass("RoamingPrefs").getMethod("getLong", android.content.Context.class, String.class, long.class)
            .invoke(null, app, "roaming_start_time", -1L);
    }

    private void startRoaming() throws Exception {
        // The call log and SMS stores are registered before the service is created and the network
        // set, so they already exist when the service is started by onNetwork.
        callLog = AppHarness.HostStore.register(CallLog.AUTHORITY);
        smsStore = AppHarness.HostStore.register("sms");
        service = Robolectric.buildService(roamingClass("RoamingService").asSubclass(Service.class)).create();
        // A network whose MCC, 208, differs from the 234 and 235 networks that
        // aHomeNetworkIsNotRoaming treats as home.
        onNetwork("20810");
    }

    private void call(int aSeconds) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.DATE, now());
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        call.put(CallLog.Calls.NUMBER, "+33612345678");
        call.put(CallLog.Calls.DURATION, aSeconds);
        // HostStore's insert notifies the observers of the call log URI.
        callLog.insert(CallLog.Calls.CONTENT_URI, call);
    }

    private void sentSms() {
        ContentValues sms = new ContentValues();
        sms.put("date", now());
        // Type 2 is the sent-message type of Android's SMS store.
        sms.put("type", 2);
        sms.put("address", "+33612345678");
        smsStore.insert(Uri.parse("content://sms"), sms);
    }

    private Notification alert(int aId) {
        // Null when no notification with that id was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(aId);
    }

    @Test
    public void roamingCountsCallsSmsAndDataAndAlertsUntilBackHome() throws Exception {
        long expiry = now() + 7 * DAY;
        buy(bundle(1, 21, 10, 0, expiry), bundle(2, 22, 5, 0, expiry), bundle(0, 23, 100, 0, expiry));
        // A calls alert at threshold 10, against a calls allowance of 10 minutes.
        alerts(1, 10);
        startRoaming();
        assertNotEquals("roaming start recorded", -1L, roamingStart());

        call(61);
        sentSms();
        ShadowTrafficStats.setMobileTxBytes(3000000);
        ShadowTrafficStats.setMobileRxBytes(2000000);
        // The last listener registered with the shadow telephony manager is expected to be the
        // app's data usage listener.
        PhoneStateListener dataListener = telephony.getListener();
        assertEquals("DataUsageListener", dataListener.getClass().getSimpleName());
        // The traffic counters total 3,000,000 + 2,000,000 = 5,000,000 bytes; this data activity
        // makes the listener read them.
        dataListener.onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        JSONObject usage = usage();
        // Calls are counted in started minutes: 61 s makes 2.
        assertEquals("61 s is 2 minutes", 2, usage.getJSONObject("calls").getLong("used"));
        assertEquals(1, usage.getJSONObject("sms").getLong("used"));
        assertEquals(5, usage.getJSONObject("data").getLong("used"));

        Notification notification = alert(1235);
        assertNotNull("calls alert posted", notification);
        assertEquals("Calls usage alert", notification.extras.getString(Notification.EXTRA_TITLE));
        // 10 minutes allowed, 2 used, leaves 8, as the text says.
        assertEquals("You have 8 minutes of calls left", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activityClass().getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // No data alert group was set, so id 1234 has no notification.
        assertNull("no data alert set", alert(1234));

        // Taken before going home, since the handler's thread is checked after it stops.
        Thread costThread = ((Handler) staticField("CostHandler", "sCostHandler", false)).getLooper().getThread();
        // A network with MCC 234 ends roaming, resetting the start time to -1 and stopping the
        // cost handler's thread.
        onNetwork("23415");
        assertEquals("roaming ended", -1L, roamingStart());
        costThread.join(10000);
        assertFalse("the observers' cost handler stopped", costThread.isAlive());
        call(120);
        assertEquals("not counted at home", 2, usage().getJSONObject("calls").getLong("used"));
    }

    @Test
    public void anAlertFiresOncePerThresholdAndReArmsOnANewBundle() throws Exception {
        long expiry = now() + 7 * DAY;
        buy(bundle(1, 31, 100, 0, expiry));
        // Threshold 1 on a 100-minute bundle, so the first counted minute already crosses it.
        alerts(1, 1);
        startRoaming();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        call(60);
        usage();
        assertNotNull(alert(1235));
        // Cleared so that a second post of the same alert would show.
        notifications.cancelAll();
        call(60);
        usage();
        // The threshold already fired for this bundle, so no new alert comes.
        assertNull("fired once", alert(1235));

        // A new set that holds a new voice bundle makes the calls threshold fire again on the next
        // counted call.
        buy(bundle(0, 32, 100, 0, expiry), bundle(1, 33, 100, 0, expiry + DAY));
        call(60);
        usage();
        assertNotNull("re-armed by the new voice bundle", alert(1235));
    }

    @Test
    public void aHomeNetworkIsNotRoaming() throws Exception {
        callLog = AppHarness.HostStore.register(CallLog.AUTHORITY);
        // Only a call log is registered; no SMS store is needed here.
        service = Robolectric.buildService(roamingClass("RoamingService").asSubclass(Service.class)).create();
        // Neither 234 nor 235 networks record a roaming start.
        onNetwork("23430");
        assertEquals(-1L, roamingStart());
        onNetwork("23520");
        assertEquals(-1L, roamingStart());
        buy(bundle(1, 41, 10, 0, now() + DAY));
        call(60);
        // Calls made on a home network are not counted against the bundle.
        assertEquals(0, usage().getJSONObject("calls").getLong("used"));
    }
}
