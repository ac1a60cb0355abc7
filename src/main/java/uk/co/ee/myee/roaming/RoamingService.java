package uk.co.ee.myee.roaming;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import uk.co.ee.myee.roaming.observers.CallObserver;
import uk.co.ee.myee.roaming.observers.DataUsageListener;
import uk.co.ee.myee.roaming.observers.SMSObserver;

/**
 * Started-only service that watches roaming state. Cost observers are torn down when roaming ends
 * and when the service is destroyed.
 */
public class RoamingService extends Service {
    // Name of the extra value containing the roaming start time
    private static final String INTENT_EXTRA_ROAMING_START = "extra_roaming_start";
    // Name of the extra intent value containing the reason for the intent receipt
    private static final String INTENT_TYPE = "intent_type";
    private static final int INTENT_TYPE_BOOT_START = 0;
    private static final int INTENT_TYPE_ROAMING_START = 1;
    private static final int INTENT_TYPE_ROAMING_END = 2;
    private static final int INTENT_TYPE_UNKNOWN = -1;
    
    private static final String TAG = RoamingService.class.getSimpleName();
    
    private TelephonyManager mTelephonyManager;
    private RoamingStateListener mRoamingListener;
    private DataUsageListener mDataUsageListener;
    private SMSObserver mSmsListener;
    private CallObserver mCallListener;
    private CostHandler mCostHandler;

    /**
     * Starts this service with an intent of the specified type
     * @param aContext - context
     * @param aType - intent type
     */
    private static void sendStartIntent(Context aContext, int aType) {
        // Start up the service with the specified intent
        final Intent intent = new Intent(aContext, RoamingService.class);
        // Every start goes through onStartCommand. onCreate runs only when the service is not
        // already running.
        intent.putExtra(INTENT_TYPE, aType);
        aContext.startService(intent);
    }

    /**
     * Starts this service when the boot completes and there is a valid sim
     * @param aContext - context
     */
    public static void startOnBoot(Context aContext) {
        // Start up the service with the specified intent
        sendStartIntent(aContext, INTENT_TYPE_BOOT_START);
    }

    /**
     * Starts this service when roaming has started
     * @param aContext - context
     * @param aRoamingStart - time roaming started
     */
    public static void startOnRoamingStart(Context aContext, long aRoamingStart) {
        // Start up the service with the specified intent
        final Intent intent = new Intent(aContext, RoamingService.class);
        // This cannot reuse sendStartIntent because the start time must travel as a second extra.
        intent.putExtra(INTENT_TYPE, INTENT_TYPE_ROAMING_START);
        intent.putExtra(INTENT_EXTRA_ROAMING_START, aRoamingStart);
        aContext.startService(intent);
    }
    
    /**
     * Starts this service when roaming has ended
     * @param aContext - context
     */
    public static void startOnRoamingEnd(Context aContext) {
        // Start up the service with the specified intent
        sendStartIntent(aContext, INTENT_TYPE_ROAMING_END);
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        
        // With no telephony service no listener is created, and onStartCommand then asks not to be
        // restarted.
        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(mTelephonyManager != null) {
            // If we have a valid phone stack, start listeners for state changes
            startListeners();
            
            // If the roaming start has already been initialised
            long roamingStart = mRoamingListener.roamingStart();
            if(roamingStart != RoamingStateListener.NOT_ROAMING) {
                // Start listeners and log potential cost
                startCostObservers(roamingStart);
            }
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // With START_STICKY the system may recreate the service and deliver a null intent, which
        // is why the intent is null-checked below.
        int res = START_STICKY;
        // Make sure something sane has been received (requires a stateful intent)
        if(mTelephonyManager == null) {
            // No telephony manager, cancel
            res = START_NOT_STICKY;
        } else if(aIntent != null) {
            int type = aIntent.getIntExtra(INTENT_TYPE, INTENT_TYPE_UNKNOWN);
            Log.d(TAG, "onStartCommand " + type);
            // Boot start has no case of its own. Its work, creating the listener and resuming from
            // the saved start time, is already done in onCreate.
            switch(type) {
            case INTENT_TYPE_ROAMING_START:
                onRoamingStart(aIntent);
                break;
            case INTENT_TYPE_ROAMING_END:
                onRoamingEnd();
                break;
            case INTENT_TYPE_UNKNOWN:
            default:
                // Currently do nothing
                break;
            }
        }
        
        return res;
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        
        stopListeners();
        stopCostObservers();
    }
    
    private void onRoamingStart(Intent aIntent) {
        // Start listeners and log potential cost
        final long roamingStart = aIntent.getLongExtra(INTENT_EXTRA_ROAMING_START, 0);
        startCostObservers(roamingStart);
    }
    
    private void onRoamingEnd() {
        stopCostObservers();
    }
    
    private void startListeners() {
        if(mRoamingListener == null) {
            // Roaming observer to manage roaming state
            mRoamingListener = new RoamingStateListener(this, mTelephonyManager);
        }
    }
    
    private void stopListeners() {
        // Stopping unregisters the phone state listener and clears the field, so calling this
        // twice is harmless.
        if(mRoamingListener != null) {
            mRoamingListener.stop();
            mRoamingListener = null;
        }
    }
    
    private void startCostObservers(long aRoamingStart) {
        // The content observers run on the cost handler, which counts what they find.
        mCostHandler = CostHandler.getCostHandler(this);
        // Boot time in the same UTC clock as the roaming start
        long bootTime = RoamingUtils.getTimeAtUtc(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        mDataUsageListener = new DataUsageListener(this, mTelephonyManager, aRoamingStart, bootTime);
        mSmsListener = new SMSObserver(this, mCostHandler, aRoamingStart);
        mCallListener = new CallObserver(this, mCostHandler, aRoamingStart);
    }
    
    private void stopCostObservers() {
        // Each observer is null-checked and cleared after stopping. This lets roaming end and
        // onDestroy both call this method without stopping anything twice.
        if(mDataUsageListener != null) {
            mDataUsageListener.stop();
            mDataUsageListener = null;
        }
        if(mSmsListener != null) {
            mSmsListener.stop();
            mSmsListener = null;
        }
        if(mCallListener != null) {
            mCallListener.stop();
            mCallListener = null;
        }
        if(mCostHandler != null) {
            mCostHandler.stop();
            mCostHandler = null;
        }
    }
}
