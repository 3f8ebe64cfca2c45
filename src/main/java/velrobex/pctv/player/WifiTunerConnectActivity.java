/*
 * Guides the user through getting a Wi-Fi TV tuner ready, then hands control back to the app's
 * launch activity. Each run of checkTunerDevice goes through three gated checks, and each check
 * writes a coloured status into its row. First, Wi-Fi must be on. Second, the connected network
 * must be a tuner access point and DataContainer.checkTunerReady must pass. Third, a device source
 * is opened on the CIPL session. Checks run on resume and whenever the broadcast receiver sees
 * Wi-Fi enabled or disabled, or the network connected or disconnected; the listener's onInitEnd is
 * posted to mHandler, which on success restores the scan cache and relaunches the launch activity
 * three seconds later.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the playback listener to receive onInitEnd from the default CIPL session, which
 * openTuner points at this activity.
 */
public class WifiTunerConnectActivity extends Activity implements CiplContainer.CiplSessionItem.MediaPlaybackListener {
    private static final String TAG = "WifiTunerConnectActivity";

    public static final String[] mWifiDeviceBSSIDList = { "3C:6A:9D", "00:1f:CF" };


    /**
     * Matched as substrings of scanned SSIDs in getDeviceList, so an SSID such as iDTV_WiFi_01
     * counts as a tuner through the iDTV_WiFi_ entry.
     */
    public static final String[] mWifiDeviceApNameList = {"Meron_1", "iDTV_WiFi_", "Meron_L"};

    /**
     * Message codes for mHandler; onPause drops only MSG_CHECK_DEVICE and MSG_ACTIVITY_FINISH,
     * leaving scan and init-end messages queued.
     */
    private static final int MSG_CHECK_DEVICE = 1;
    private static final int MSG_SCAN_NETWORK = 2;
    private static final int MSG_UPDATE_CONNECT_NETWORK_INFO = 3;
    private static final int MSG_UPDATE_WIFI_STATE = 4;
    private static final int MSG_TUNER_INITIAL_END = 6;
    private static final int MSG_ACTIVITY_FINISH = 7;

    private CiplContainer mCiplContainer;
    private Cipl mCiplMgr;
    /**
     * Session on which the tuner source is opened and, after a successful init, the cache path is
     * set and restorescan is run.
     */
    private CiplSession mCiplSession;

    private TextView mTvOfflineMode = null;

    private TextView mTvRow1_status = null;
    private TextView mTvRow2_status = null;
    private TextView mTvRow4_status = null;

    private TextView mTvRow1_operation = null;
    private TextView mTvRow2_operation = null;
    private TextView mTvRow4_operation = null;

    private CiWifiManager mCiWifiMan = null;
    private DataContainer mDataContainer;

    private final String mStrSession = "sessionA";
    /** True from onPause to onResume. */
    private boolean mIsPaused = false;
    /**
     * Picks the text colour setStatusInfo applies: normal for progress text, valid for a passed
     * check, invalid for a failure.
     */
    public enum InfoType{
        INFO_TYPE_NORMAL,
        INFO_TYPE_VALID,
        INFO_TYPE_INVALID
    }

    /**
     * Created during activity construction on the main thread, so every message, including those
     * posted from onInitEnd, is handled where the status views may be touched.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_DEVICE: {
                    // Clearing first keeps at most one poll pending, so a repeated post cannot
                    // start a second 500 ms loop.
                    mHandler.removeMessages(MSG_CHECK_DEVICE);

                    // Poll until the tuner is ready, then relaunch the main activity
                    boolean tuner_ready = DataContainer.checkTunerReady(WifiTunerConnectActivity.this);
                    if (tuner_ready) {
                        // Launch intent of this app's own package; with FLAG_ACTIVITY_CLEAR_TOP,
                        // if that activity is already in the task, the activities above it, this
                        // one included, are closed.
                        Intent intent = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        // Not ready yet, so check again in 500 ms; the loop ends when the tuner is
                        // ready or onPause removes the message.
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE, 500);
                    }
                }
                break;
                case MSG_SCAN_NETWORK: {
                    Log.i(TAG, "MSG: MSG_SCAN_NETWORK");
                    // Results come back as SCAN_RESULTS_AVAILABLE_ACTION, whose handler queues
                    // this message again after 5 s, so scanning repeats about every 5 s while
                    // Wi-Fi stays on.
                    mCiWifiMan.startScan();
                }
                break;

                case MSG_UPDATE_CONNECT_NETWORK_INFO:
                case MSG_UPDATE_WIFI_STATE:
                    break;
                case MSG_TUNER_INITIAL_END: {
                    // arg1 is 1 for success and 0 for failure, as set in onInitEnd.
                    int nResult = msg.arg1;
                    if (nResult == 1) {
                        Log.i(TAG, "Tuner init successed!");

                        DataContainer.mHasOpenSDKDevices = true;
                        // The tuner is back: the relaunched main screen leaves offline mode.
                        ((SysApplication) getApplication()).setLocalMode(false);
                        // Both the cache path and the restorescan argument come from
                        // getTVCachePath, and the path is set on the session before the command
                        // naming it runs.
                        mCiplSession.setCachePath(mDataContainer.getTVCachePath());

                        mCiplSession.execute("restorescan " + mDataContainer.getTVCachePath());
                        Log.i(TAG, "restore scan from:" + mDataContainer.getTVCachePath());

                        // Offline mode stops being offered once the tuner is up; the failure
                        // branch shows it again.
                        mTvOfflineMode.setVisibility(View.INVISIBLE);

                        setStatusInfo(mTvRow4_status, DataContainer.getResString(WifiTunerConnectActivity.this, R.string.str_ok), InfoType.INFO_TYPE_VALID);

                        // The 3 s delay keeps the OK status visible before relaunching. onPause
                        // cancels this message and none is posted while paused, so leaving the
                        // screen first cancels the relaunch; onResume opens the tuner again.
                        if (!mIsPaused)
                            mHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_FINISH,3000);
                    } else {
                        Log.e(TAG, "Tuner init failed!!");

                        mTvOfflineMode.setVisibility(View.VISIBLE);

                        setStatusInfo(mTvRow4_status, DataContainer.getResString(WifiTunerConnectActivity.this, R.string.str_wifituner_inner_error), InfoType.INFO_TYPE_INVALID);
                        // Shows the row 4 action, which opens an information dialog about the
                        // error.
                        mTvRow4_operation.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case MSG_ACTIVITY_FINISH:{
                    // Same relaunch as in MSG_CHECK_DEVICE, reached 3 s after a successful init
                    // that happened while the screen was not paused.
                    Intent intent = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;

                default:
                    super.handleMessage(msg);
                    break;
            }

        }

    };

    /**
     * Touch form of the offline action: it sets local mode and finishes this screen, and returning
     * false leaves the touch unconsumed for other handlers.
     */
    public OnTouchListener mLocalModeTxtListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            ((SysApplication) getApplication()).setLocalMode(true);
            WifiTunerConnectActivity.this.finish();
            return false;
        }

    };

    /**
     * Turns Wi-Fi broadcasts into status updates and check reruns; the RSSI, network-ID and
     * connectivity actions in the filter only reach the log line.
     */
    private BroadcastReceiver mBReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "receive intent:" + intent + " context:" + context);

            // Only a result seen while Wi-Fi is on schedules the next scan, and updateWifiState
            // removes the pending scan when Wi-Fi turns off, which ends the loop.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (mCiWifiMan.isWifiEnabled()) {
                    mHandler.sendEmptyMessageDelayed(MSG_SCAN_NETWORK, 5 * 1000);
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                Log.i(TAG, "[sailor check] =========================>");
                if (wInfo != null) {
                    Log.i(TAG, "ssid: " + wInfo.getSSID());
                }
                updateNetworkState(networkInfo);
                Log.i(TAG, "[sailor check] <=========================");
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra reads as 0, the value of WifiManager.WIFI_STATE_DISABLING.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.i(TAG, "wifiState: " + wifiState);
                updateWifiState(wifiState);
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Log.i(TAG, "[SUPPLICANT_STATE_CHANGED_ACTION] supplicantState: " + supplicantState.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, which is why both window calls
        // precede the layout.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wifi_tuner_connect);
        // The CIPL session must be in place before onResume runs the checks that call openTuner.
        initCiplEngine();
        mDataContainer = DataContainer.getInstance();
        {
            TextView tvWifiSettingPage = (TextView) findViewById(R.id.tvWifiSettingPage);
            tvWifiSettingPage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWifiSettingPage();
                }
            });
        }

        {
            mTvOfflineMode = (TextView) findViewById(R.id.tvOfflineMode);
            // Offline mode is offered from the start until the tuner finishes initialising
            // successfully.
            mTvOfflineMode.setVisibility(View.VISIBLE);

            // Choosing offline mode sets the application's local-mode flag and finishes this
            // screen without opening a tuner.
            mTvOfflineMode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SysApplication) getApplication()).setLocalMode(true);
                    WifiTunerConnectActivity.this.finish();
                }
            });
        }

        mTvRow1_status = (TextView) findViewById(R.id.tvRow1_status);
        mTvRow2_status = (TextView) findViewById(R.id.tvRow2_status);
        mTvRow4_status = (TextView) findViewById(R.id.tvRow4_status);

        mTvRow1_operation = (TextView) findViewById(R.id.tvRow1_operation);
        mTvRow2_operation = (TextView) findViewById(R.id.tvRow2_operation);
        mTvRow4_operation = (TextView) findViewById(R.id.tvRow4_operation);

        // Row 1 action, shown when Wi-Fi is found off, turns Wi-Fi on; the resulting state
        // broadcast then re-runs the checks.
        mTvRow1_operation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mCiWifiMan.openWifi();
            }
        });
        // Row 2 action, shown while Wi-Fi is on, opens the system Wi-Fi settings so the user can
        // join a tuner access point.
        mTvRow2_operation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openWifiSettingPage();
            }
        });
        mTvRow4_operation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = DataContainer.getResString(WifiTunerConnectActivity.this, R.string.str_wifituner_info_title);
                String msg = DataContainer.getResString(WifiTunerConnectActivity.this, R.string.str_wifituner_info_msg2);
                showInfoDialog(title, msg);
            }
        });

        // Must exist before registerReceiver, since the receiver's handlers call it as soon as
        // broadcasts arrive.
        mCiWifiMan = new CiWifiManager(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);


        // Stays registered from here until onDestroy, so broadcasts still update rows and re-run
        // checks while the screen is paused.
        registerReceiver(mBReceiver, filter);
    }

    private void initCiplEngine() {
        mCiplContainer = CiplContainer.getCiplContainerInstance(this, mStrSession);
        mCiplMgr = mCiplContainer.getCiplMgr();
        mCiplSession = mCiplContainer.getCiplSession();

        // Detaches any playback listener from the default session; openTuner attaches this
        // activity just before opening a source.
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back exits the whole application through SysApplication; returning true consumes the key
        // so the default finish does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((SysApplication) getApplication()).exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;

        // Every return to the screen re-runs all checks, which can reopen the tuner source.
        checkTunerDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;

        mHandler.removeMessages(MSG_CHECK_DEVICE);
        mHandler.removeMessages(MSG_ACTIVITY_FINISH);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mBReceiver);
        Log.i(TAG, "unregisterReceiver(mBReceiver)");
    }

    /**
     * Keeps each scan result whose SSID contains any name in mWifiDeviceApNameList; the break
     * stops a result being added once per matching name. An empty scan gives an empty list.
     */
    private List<ScanResult> getDeviceList() {
        List<ScanResult> scanResult = mCiWifiMan.getWifiList();
        List<ScanResult> deviceList = new ArrayList<ScanResult>();

        for (int i = 0; i < scanResult.size(); i++) {
            ScanResult sRlt = scanResult.get(i);

            for (int j = 0; j < mWifiDeviceApNameList.length; j++) {
                if (sRlt.SSID.contains(mWifiDeviceApNameList[j])) {
                    deviceList.add(sRlt);
                    Log.i(TAG, "Found Device: " + sRlt.SSID);
                    break;
                }
            }
        }
        return deviceList;
    }

    private void updateDeviceList() {
        getDeviceList();
    }

    private PopupWindow mDeviceSelectPopup = null;

    private void showDeviceSelectPopWnd() {
    }

    /**
     * Only the settled DISABLED and ENABLED states re-run the checks; the transitional states just
     * show progress text. Disabling cancels the pending scan, while enabling starts a scan after
     * 500 ms that the scan loop then repeats.
     */
    private void updateWifiState(int wifiState) {
        if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
            setStatusInfo(mTvRow1_status, DataContainer.getResString(this, R.string.str_disabling), InfoType.INFO_TYPE_NORMAL);
        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            setStatusInfo(mTvRow1_status, DataContainer.getResString(this, R.string.str_disabled), InfoType.INFO_TYPE_INVALID);
            mHandler.removeMessages(MSG_SCAN_NETWORK);

            mTvRow1_operation.setVisibility(View.VISIBLE);
            mTvRow2_operation.setVisibility(View.INVISIBLE);

            checkTunerDevice();

        } else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
            setStatusInfo(mTvRow1_status, DataContainer.getResString(this, R.string.str_enabling), InfoType.INFO_TYPE_NORMAL);
        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            setStatusInfo(mTvRow1_status, DataContainer.getResString(this, R.string.str_enabled), InfoType.INFO_TYPE_VALID);

            mHandler.sendEmptyMessageDelayed(MSG_SCAN_NETWORK, 500);

            mTvRow1_operation.setVisibility(View.INVISIBLE);
            mTvRow2_operation.setVisibility(View.VISIBLE);

            checkTunerDevice();
        }
    }

    /**
     * CONNECTED and DISCONNECTED re-run all checks, so joining or leaving a tuner network updates
     * every row; the other states only change row 2.
     */
    private void updateNetworkState(NetworkInfo networkInfo) {
        NetworkInfo.State state = networkInfo.getState();
        Log.i(TAG, "NetworkInfo: " + networkInfo.toString());

        networkInfo.getExtraInfo();
        Log.i(TAG, String.format("updateNetworkState --- State: %s, DetailedState: %s", state.toString(), networkInfo.getDetailedState()));

        if (state == NetworkInfo.State.CONNECTING) {
            setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_connecting), InfoType.INFO_TYPE_NORMAL);
        } else if (state == NetworkInfo.State.CONNECTED) {
            setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_connected), InfoType.INFO_TYPE_VALID);
            checkTunerDevice();
        } else if (state == NetworkInfo.State.SUSPENDED) {
            setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_suspended), InfoType.INFO_TYPE_INVALID);
        } else if (state == NetworkInfo.State.DISCONNECTING) {
            setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_disconnecting), InfoType.INFO_TYPE_INVALID);
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_disconnected), InfoType.INFO_TYPE_INVALID);
            checkTunerDevice();
        } else if (state == NetworkInfo.State.UNKNOWN) {
            setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_unknown), InfoType.INFO_TYPE_INVALID);
        }
    }


    /**
     * Returns true only when CiplContainer finds a device index of 0 or more and openSource
     * succeeds; a negative index returns false without touching the session. The session's current
     * source is closed before the new one is opened.
     */
    private boolean openTuner() {
        boolean bOpen = false;
        int index = -1;
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(this);

        String source_name = "device";
        String url_name = "";
        index = CiplContainer.getDeviceIndex(this, mCiplMgr);
        if (index >= 0) {
            Log.i(TAG, String.format("openSource --- index: %d", index));

            mCiplSession.closeSource();

            // The device index becomes the URL, so index 0 opens source "device" with URL "0".
            url_name = String.valueOf(index);
            CiplError hr = mCiplSession.openSource(source_name, url_name);
            if (hr.failed()) {
                Log.e(TAG, "Cannot openSource: " + hr.errname() + ", source : " + source_name);
            } else {
                bOpen = true;
            }
        }
        return bOpen;
    }

    /**
     * Sets rows 2 and 4 to waiting, then runs the steps in order and stops at the first failure,
     * so later rows keep the waiting text. A true result only means the source opened; the final
     * outcome arrives through onInitEnd.
     */
    private boolean checkTunerDevice() {
        boolean bCheck = false;

        resetCheckStep();


        bCheck = checkStep1();
        if (bCheck) {
            bCheck = checkStep2();
            if (bCheck) {
                bCheck = checkStep4();
            }
        }

        return bCheck;
    }

    /**
     * Passes when Wi-Fi is on, and swaps the row 1 and row 2 action buttons the same way
     * updateWifiState does.
     */
    private boolean checkStep1() {
        boolean bRet = false;
        Log.i(TAG, "checkStep1");

        boolean bWifiEnabled = mCiWifiMan.isWifiEnabled();
        if (bWifiEnabled == true) {
            setStatusInfo(mTvRow1_status, DataContainer.getResString(this, R.string.str_enabled), InfoType.INFO_TYPE_VALID);

            mTvRow1_operation.setVisibility(View.INVISIBLE);
            mTvRow2_operation.setVisibility(View.VISIBLE);

            bRet = true;
        } else {
            setStatusInfo(mTvRow1_status, DataContainer.getResString(this, R.string.str_disabled), InfoType.INFO_TYPE_INVALID);

            mTvRow1_operation.setVisibility(View.VISIBLE);
            mTvRow2_operation.setVisibility(View.INVISIBLE);

        }
        return bRet;
    }

    /**
     * Fails with the not-available text when no SSID is connected, with the SSID in invalid colour
     * when it is not a tuner network, and with the illegal-tuner text when the tuner is not ready.
     */
    private boolean checkStep2() {
        boolean bRet = false;
        Log.i(TAG, "checkStep2");

        String connect_ssid = mCiWifiMan.getConnectNetworkSSID();
        if (connect_ssid.isEmpty()) {
            setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_wifi_not_avaiable), InfoType.INFO_TYPE_INVALID);
        } else {
            boolean bDeviceConnected = false;
            getDeviceList();
            bDeviceConnected = isDeviceConnected(getDeviceList(), connect_ssid);

            // The IP is appended only after matching, because isDeviceConnected compares the bare
            // quoted SSID; the row then shows the quoted SSID followed by the IP in parentheses.
            connect_ssid += " (" + mCiWifiMan.getConnectNetworkIP() + ")";
            if (bDeviceConnected == true) {
                boolean tuner_ready;
                tuner_ready = DataContainer.checkTunerReady(this);

                if (tuner_ready == false) {
                    setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_wifituner_illegal), InfoType.INFO_TYPE_INVALID);
                } else {
                    setStatusInfo(mTvRow2_status, connect_ssid, InfoType.INFO_TYPE_VALID);
                    bRet = true;
                }
            } else {
                setStatusInfo(mTvRow2_status, connect_ssid, InfoType.INFO_TYPE_INVALID);
            }
        }
        return bRet;
    }

    /**
     * Success here only means the source was opened, so row 4 shows the checking text until
     * onInitEnd reports the init result; failure shows the inner-error text and its info action at
     * once.
     */
    private boolean checkStep4() {
        boolean bRet = false;
        if (openTuner() == true) {
            setStatusInfo(mTvRow4_status, DataContainer.getResString(this, R.string.str_checking), InfoType.INFO_TYPE_NORMAL);
            bRet = true;
        } else {
            setStatusInfo(mTvRow4_status, DataContainer.getResString(this, R.string.str_wifituner_inner_error), InfoType.INFO_TYPE_INVALID);
            mTvRow4_operation.setVisibility(View.VISIBLE);
        }
        return bRet;
    }

    /**
     * Row 1 is not reset because checkStep1 always overwrites it, whereas rows 2 and 4 can be
     * skipped after an earlier failure.
     */
    private void resetCheckStep() {
        setStatusInfo(mTvRow2_status, DataContainer.getResString(this, R.string.str_waiting), InfoType.INFO_TYPE_NORMAL);
        setStatusInfo(mTvRow4_status, DataContainer.getResString(this, R.string.str_waiting), InfoType.INFO_TYPE_NORMAL);
        mTvRow4_operation.setVisibility(View.INVISIBLE);
    }

    private void setStatusInfo(TextView textview, String info, InfoType type) {
        // Starts from the normal colour, so INFO_TYPE_NORMAL passes both tests unchanged.
        int txt_color = getResources().getColor(R.color.info_text_normal);
        if (type == InfoType.INFO_TYPE_VALID) {
            txt_color = getResources().getColor(R.color.info_text_valid);
        } else if (type == InfoType.INFO_TYPE_INVALID) {
            txt_color = getResources().getColor(R.color.info_text_invalid);
        }

        textview.setText(info);
        textview.setTextColor(txt_color);
    }

    // The connected SSID is reported in quotes, so the scan SSIDs are quoted before comparing
    private boolean isDeviceConnected(List<ScanResult> deviceList, String connect_ssid) {
        boolean bResult = false;
        if (connect_ssid.isEmpty() == false) {
            for (ScanResult sRes : deviceList) {
                // For a scanned SSID iDTV_WiFi_01 this builds "iDTV_WiFi_01" with quotes, which
                // equals a connected SSID reported the same way; an empty connected SSID never
                // matches.
                String sRes_ssid = "\"" + sRes.SSID + "\"";
                if (sRes_ssid.equals(connect_ssid)) {
                    bResult = true;
                    break;
                }
            }
        }

        return bResult;
    }

    private void showInfoDialog(String title, String msg) {
        AlertDialog alert = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(msg);
        builder.setTitle(title);

        String strOK = DataContainer.getResString(this, R.string.str_ok);
        // Back and outside touches cannot dismiss the dialog; the OK button's empty listener still
        // closes it, since AlertDialog buttons dismiss by default.
        builder.setCancelable(false);
        builder.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert = builder.create();
        alert.show();
    }

    private void openWifiSettingPage() {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);

    }

    @Override
    public void onInitEnd(boolean success) {
        Log.i(TAG, "onInitEnd");

        // Posting to mHandler moves the result onto the main thread, where MSG_TUNER_INITIAL_END
        // updates the views 100 ms later.
        Message msg = new Message();
        if (success)
        {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }

        msg.what = MSG_TUNER_INITIAL_END;
        mHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * The remaining playback callbacks carry nothing this screen uses and are left empty.
     */
    @Override
    public void onDeinitEnd(boolean success) {

    }

    @Override
    public void onPlaybackEnd() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }

    @Override
    public void onGetStreamingTime() {

    }

    @Override
    public void onSignalChanged(String info) {

    }
}
