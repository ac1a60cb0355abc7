/*
 * Runs a started service that tracks roaming and, while roaming, runs the cost observers for data,
 * SMS and calls. The static start methods send intents tagged with a type. onCreate registers a
 * RoamingStateListener, and on a roaming change that listener calls startOnRoamingStart or
 * startOnRoamingEnd. Those intents reach onStartCommand, which starts or stops the observers and
 * the CostHandler. The roaming start time is kept in RoamingPrefs, so a recreated service resumes
 * observing if roaming is already under way. Without a TelephonyManager the service neither
 * listens nor observes.
 */
package uk.co.ee.mytmo.roaming;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import uk.co.ee.mytmo.roaming.observers.CallObserver;
import uk.co.ee.mytmo.roaming.observers.DataUsageListener;
import uk.co.ee.mytmo.roaming.observers.SMSObserver;

public class RoamingService extends Service {
    
    private static final String TAG = RoamingService.class.getSimpleName();
    
    /**
     * Extra key that picks the action in onStartCommand; an intent without it reads as
     * INTENT_TYPE_UNKNOWN.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final int INTENT_TYPE_UNKNOWN = -1;
    private static final int INTENT_TYPE_BOOT_START = 0;
    private static final int INTENT_TYPE_ROAMING_START = 1;
    private static final int INTENT_TYPE_ROAMING_END = 2;
    private static final String INTENT_EXTRA_ROAMING_START = "extra_roaming_start";
    
    private TelephonyManager mTelephonyManager;
    private RoamingStateListener mRoamingListener;
    private DataUsageListener mDataUsageListener;
    private SMSObserver mSmsListener;
    private CallObserver mCallListener;
    private CostHandler mCostHandler;
    
    /**
     * onStartCommand ignores this type; starting the service is enough, because onCreate restores
     * observers from the stored roaming start.
     */
    public static void startOnBoot(Context aContext) {
        sendStartIntent(aContext, INTENT_TYPE_BOOT_START);
    }
    
    /**
     * The start time goes with the intent so the observers count usage from that moment.
     */
    public static void startOnRoamingStart(Context aContext,
            long aRoamingStart) {
        Intent service = new Intent(aContext, RoamingService.class);
        service.putExtra(INTENT_TYPE, INTENT_TYPE_ROAMING_START);
        service.putExtra(INTENT_EXTRA_ROAMING_START, aRoamingStart);
        aContext.startService(service);
    }
    
    public static void startOnRoamingEnd(Context aContext) {
        sendStartIntent(aContext, INTENT_TYPE_ROAMING_END);   
    }
    
    private static void sendStartIntent(Context aContext, int aType) {
        Intent service = new Intent(aContext, RoamingService.class);
        service.putExtra(INTENT_TYPE, aType);
        aContext.startService(service);
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service cannot be bound and is driven only through start intents.
        return null;
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        
        // set up listeners
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service, nothing starts here and onStartCommand returns
        // START_NOT_STICKY.
        if (mTelephonyManager != null) {
            startListeners();
            
            // Upon creation check whether we are roaming and if so start listening to calls / sms / data
            long roamingStart = mRoamingListener.roamingStart();
            // RoamingStateListener.NOT_ROAMING is -1; any other stored value is a start time, for
            // example after the process was killed mid-trip.
            if (roamingStart != RoamingStateListener.NOT_ROAMING) {
                startCostObservers(roamingStart);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        int ret = START_STICKY;
        if (mTelephonyManager == null) {
            ret = START_NOT_STICKY;
        }
        else if (aIntent != null) {
            // get intent type
            int type = aIntent.getIntExtra(INTENT_TYPE, INTENT_TYPE_UNKNOWN);
            Log.d(TAG, "onStartCommand " + type);
            switch (type) {
                case INTENT_TYPE_ROAMING_START:
                    onRoamingStart(aIntent);
                    break;
                
                case INTENT_TYPE_ROAMING_END:
                    onRoamingEnd();
                    break;
                
                case INTENT_TYPE_BOOT_START:
                case INTENT_TYPE_UNKNOWN:
                default:
                    // do nothing
            }
        }
        return ret;
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        stopListeners();
        stopCostObservers();
    }
    
    /**
     * Starts the data usage / events listeners
     * 
     * @param aIntent current intent
     */
    private void onRoamingStart(Intent aIntent) {
        // A missing extra yields 0 as the start time.
        long roamingStart = aIntent.getLongExtra(INTENT_EXTRA_ROAMING_START, 0);
        startCostObservers(roamingStart);
    }
    
    /**
     * Stops the data usage listeners
     */
    private void onRoamingEnd() {
        stopCostObservers();
    }
    
    private void startListeners() {
        // start RoamingStateListener
        if (mRoamingListener == null) {
            // The constructor registers with the TelephonyManager, so the null check keeps a
            // single registration.
            mRoamingListener = new RoamingStateListener(this, mTelephonyManager);
        }
    }
    
    private void stopListeners() {
        if (mRoamingListener != null) {
            mRoamingListener.stop();
            mRoamingListener = null;
        }
    }
    
    private void startCostObservers(long aRoamingStart) {
        // Observers run on the cost handler, which counts what they find
        mCostHandler = CostHandler.getCostHandler(this);
        // Wall clock minus time since boot gives the boot moment; for example, 1,000,000 ms now
        // with 400,000 ms elapsed gives 600,000 ms. That moment is then shifted with getTimeAtUtc.
        long bootTime = RoamingUtils.getTimeAtUtc(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        mDataUsageListener = new DataUsageListener(this, mTelephonyManager, aRoamingStart, bootTime);
        // SMS and call observers report to the shared CostHandler; the data listener is given the
        // boot time instead.
        mSmsListener = new SMSObserver(this, mCostHandler, aRoamingStart);
        mCallListener = new CallObserver(this, mCostHandler, aRoamingStart);
    }
    
    /**
     * Each field is nulled after stopping, so repeated calls, such as roaming end followed by
     * onDestroy, do nothing. The CostHandler is stopped after the observers that use it.
     */
    private void stopCostObservers() {
        if (mDataUsageListener != null) {
            mDataUsageListener.stop();
            mDataUsageListener = null;
        }
        
        if (mSmsListener != null) {
            mSmsListener.stop();
            mSmsListener = null;
        }
        
        if (mCallListener != null) {
            mCallListener.stop();
            mCallListener = null;
        }
        
        if (mCostHandler != null) {
            mCostHandler.stop();
            mCostHandler = null;
        }
    }
}
