/*
 * Tracks whether the phone is roaming by checking the serving network's country code against the
 * home list on each cell location change, and keeps the roaming start time in the
 * RoamingPrefs.ROAMING_START preference. onServiceStateChanged caches the last service state, and
 * that check only runs when the cached state is in service, so location changes that arrive before
 * any in-service state are ignored. On a change into or out of roaming it starts RoamingService
 * with a start or end intent, and roamingStart() reads the same preference back.
 */
package uk.co.ee.myee.roaming;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

public class RoamingStateListener extends PhoneStateListener {
    /**
     * Stored in preferences while no roaming period is open; any other stored value is the UTC
     * start time.
     */
    public static final long NOT_ROAMING = -1;

    private static final String TAG = RoamingStateListener.class.getSimpleName();
    
    private TelephonyManager mTelManager;
    private ServiceState mServiceState;
    private Context mContext;
    
    public RoamingStateListener(Context aContext, TelephonyManager aTelManager) {
        mContext = aContext;
        mTelManager = aTelManager;
        // Registration happens in the constructor, so callbacks can arrive as soon as the object
        // exists; stop() must be called to unregister.
        mTelManager.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
    }
    
    public void stop() {
        // Stop listening for cell location and service state changes
        mTelManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onCellLocationChanged(CellLocation aLocation) {
        Log.d(TAG, "onCellLocationChanged " + RoamingUtils.getMcc(mTelManager) + " isRoaming " + mTelManager.isNetworkRoaming());
        String mcc = RoamingUtils.getMcc(mTelManager);
        if(mServiceState != null && mServiceState.getState() == ServiceState.STATE_IN_SERVICE && mcc != null) {
            boolean roaming = RoamingUtils.isRoaming(mcc);
            long roamingStart = RoamingPrefs.getLong(mContext, RoamingPrefs.ROAMING_START, NOT_ROAMING);
            // Only a change of state starts the service; when already roaming with a stored start,
            // or at home with none, the unchanged value is written back.
            if(roaming && roamingStart == NOT_ROAMING) {
                // In service, roaming, roamingStart not initialized
                roamingStart = RoamingUtils.getBundleComparisonTime();
                RoamingService.startOnRoamingStart(mContext, roamingStart);
            } else if(!roaming && roamingStart != NOT_ROAMING) {
            	roamingStart = NOT_ROAMING;
                RoamingService.startOnRoamingEnd(mContext);
            } 
            RoamingPrefs.setLong(mContext, RoamingPrefs.ROAMING_START, roamingStart);
        }//else ignore - not expecting to roam from no service.
    }
    
    public long roamingStart() {
        return RoamingPrefs.getLong(mContext, RoamingPrefs.ROAMING_START, NOT_ROAMING);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        mServiceState = serviceState;
    }
}
