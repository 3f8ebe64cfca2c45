package velrobex.pctv.player;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi calls of the tuner connect screen, over the system WifiManager.
 */
public class CiWifiManager {
    private static final String TAG = "CiWifiManager";
    private Context mContext;
    private WifiManager mWifiManager;

    public CiWifiManager(Context context) {
        this.mContext = context;
        this.mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * From Android 10 on the system refuses setWifiEnabled for apps, so the Wi-Fi panel is opened
     * for the user instead.
     */
    public void openWifi() {
        if (!mWifiManager.isWifiEnabled() && !mWifiManager.setWifiEnabled(true)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i(TAG, "setWifiEnabled refused, opening the Wi-Fi panel");
            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * The results arrive later with SCAN_RESULTS_AVAILABLE_ACTION.
     */
    public void startScan() {
        mWifiManager.startScan();
    }

    /**
     * The last scan's access points; empty, never null, when there are none.
     */
    public List<ScanResult> getWifiList() {
        List<ScanResult> list = mWifiManager.getScanResults();
        return list == null ? new ArrayList<ScanResult>() : list;
    }

    /**
     * The connected network's SSID in quotes, as WifiInfo gives it, or "" when not connected.
     */
    public String getConnectNetworkSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return ssid;
    }

    /**
     * The IPv4 address as dotted text. WifiInfo holds it with the first byte lowest.
     */
    public String getConnectNetworkIP() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
