/*
 * Watches service state and cell location to detect when the phone starts or stops roaming. The
 * constructor registers for both events and stop unregisters. The latest service state is cached.
 * On each cell change while in service, the network MCC decides roaming. The result is compared
 * with the start time saved in RoamingPrefs, and RoamingService is told about each change.
 */
package uk.co.ee.mytmo.roaming;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

public class RoamingStateListener extends PhoneStateListener {
    
    private static final String TAG = RoamingStateListener.class.getSimpleName();
    
    /**
     * Stored under ROAMING_START while not roaming; any other stored value counts as a start time.
     */
    public static final long NOT_ROAMING = -1;
    
    private Context mContext;
    private TelephonyManager mTelManager;
    /**
     * Stays null until the first service state callback, and until then cell changes are ignored.
     */
    private ServiceState mServiceState;
    
    public RoamingStateListener(Context aContext, TelephonyManager aTelManager) {
        mContext = aContext;
        mTelManager = aTelManager;
        mTelManager.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
    }
    
    public void stop() {
        mTelManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }
    
    @Override
    public void onCellLocationChanged(CellLocation aLocation) {
        Log.d(TAG, "onCellLocationChanged " + RoamingUtils.getMcc(mTelManager) + " isRoaming " + mTelManager.isNetworkRoaming());
        // If the phone is not in service do not process roaming status as the MCC will be the home network rather than the roaming network 
        String mcc = RoamingUtils.getMcc(mTelManager);
        // getMcc returns null when the operator string is shorter than five characters.
        if (mServiceState != null && mServiceState.getState() == ServiceState.STATE_IN_SERVICE
                && mcc != null) {
            
            boolean isRoaming = RoamingUtils.isRoaming(mcc);
            long roamingStart = RoamingPrefs.getLong(mContext, RoamingPrefs.ROAMING_START, NOT_ROAMING);
            
            // The start time is stamped only on entering roaming; later cell changes abroad keep
            // the stored value.
            if (isRoaming && roamingStart == NOT_ROAMING) {
                roamingStart = RoamingUtils.getBundleComparisonTime();
                RoamingService.startOnRoamingStart(mContext, roamingStart);
            }
            else if (!isRoaming && roamingStart != NOT_ROAMING) {
                roamingStart = NOT_ROAMING;
                RoamingService.startOnRoamingEnd(mContext);
            }
            
            // Rewritten on every in-service cell change, even when the value is unchanged.
            RoamingPrefs.setLong(mContext, RoamingPrefs.ROAMING_START, roamingStart);
        }
    }
    
    /**
     * Read from preferences on each call, so it reflects updates made by other instances.
     */
    public long roamingStart() {
        return RoamingPrefs.getLong(mContext, RoamingPrefs.ROAMING_START, NOT_ROAMING);
    }
    
    @Override
    public void onServiceStateChanged(ServiceState aServiceState) {
        mServiceState = aServiceState;
    }
}
