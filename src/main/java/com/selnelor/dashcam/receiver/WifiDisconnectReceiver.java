package com.selnelor.dashcam.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.dashcam.utils.LogHelper;

/**
 * Watches the Wi-Fi connection for a screen that needs the camera (register it for
 * NETWORK_STATE_CHANGED_ACTION). With a listener set, every new network state goes to the
 * listener; without one, losing the Wi-Fi closes the screen, since the camera is gone with it.
 * The state the system replays on registering (the sticky broadcast) is not a change and is skipped.
 */
public class WifiDisconnectReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiDisconnectReceiver";
    public HiWifiManager mHiWifiManager;
    private Context mContext;
    private setNetworkListener mListener;

    public interface setNetworkListener {
        void onWifiStateChanged(NetworkInfo.DetailedState state);
    }

    public WifiDisconnectReceiver(Context context) {
        mContext = context;
        mHiWifiManager = new HiWifiManager(context);
    }

    public void setOnWifilistener(setNetworkListener listener) {
        mListener = listener;
    }

    /** Drops the listener and the screen; call before unregistering. */
    public void release() {
        mListener = null;
        mContext = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || !WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null) {
            return;
        }
        NetworkInfo.DetailedState state = info.getDetailedState();
        LogHelper.d(TAG, "wifi state " + state);
        if (mListener != null) {
            mListener.onWifiStateChanged(state);
        } else if (state == NetworkInfo.DetailedState.DISCONNECTED && mContext instanceof Activity) {
            LogHelper.e(TAG, "wifi lost, closing " + mContext.getClass().getSimpleName());
            ((Activity) mContext).finish();
        }
    }
}
