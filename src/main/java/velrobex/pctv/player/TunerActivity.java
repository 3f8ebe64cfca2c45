/*
 * Waiting screen shown until a tuner is usable. The tuner-type constant picks the layout: Wi-Fi
 * tuner with a Wi-Fi settings button, or insert-tuner. onResume starts a Handler poll
 * (MSG_CHECK_DEVICE). For the Wi-Fi tuner, the poll waits until DataContainer reports the tuner
 * ready and CiplContainer finds a device index, then opens that device as the session source. The
 * Cipl playback callbacks drive what follows: onInitEnd success schedules MSG_FINISH to close the
 * source, failure resumes polling, and onDeinitEnd after a successful init clears local mode and
 * finishes. Tapping the local-mode text sets local mode and leaves.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplSession;
import com.soldalio.itetuner.Bridge;

public class TunerActivity extends Activity implements
        CiplContainer.CiplSessionItem.MediaPlaybackListener
{
    private static final String TAG = "TunerActivity";

    /**
     * Session name passed to CiplContainer.getCiplContainerInstance.
     */
    private final String mStrSession = "sessionA";

    /*------------thread message-------------*/
    private final int MSG_CHECK_DEVICE = 1;
    private final int MSG_FINISH = 2;

    /*-----------member variable--------------*/

    private CiplContainer mCiplContainer;
    private Cipl mCiplMgr;
    private CiplSession mCiplSession;
    /**
     * Holds the last onInitEnd result; onDeinitEnd finishes the activity only when this is true.
     */
    private boolean mIsInitSuccessed = false;

    /*-----------resource variable------------*/
    private TextView mLocalModeText;
    private Button mWiFiSettingButton;

    /**按钮监听器*/
    public View.OnClickListener mWiFiSettingBtnListener = new View.OnClickListener(){
        public void onClick(View v) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    };

    public View.OnTouchListener mLocalModeTxtListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ((SysApplication)getApplication()).setLocalMode(true);

            TunerActivity.this.finish();
            // Returns false, so the touch is not consumed after local mode is set and the activity
            // is finishing.
            return false;

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((SysApplication) getApplication()).addActivity(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title feature is requested before any setContentView call, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if("SianoMeronWiFi".equals("ITE")) /* tuner type chooses the activity layout */
        {
            setContentView(R.layout.insert_tuner);
        }
        else
        {
            setContentView(R.layout.connect_wifi_tuner);

            mWiFiSettingButton=(Button)findViewById(R.id.btnWifiSetting);
            mWiFiSettingButton.setOnClickListener(mWiFiSettingBtnListener);

            mCiplContainer = CiplContainer.getCiplContainerInstance(this,mStrSession);

         /*----------get cipl & session from container--------------*/

            mCiplMgr = mCiplContainer.getCiplMgr();
            mCiplSession = mCiplContainer.getCiplSession();
            // Registers this activity as playback listener on the container's default session, so
            // the init and deinit callbacks below reach it.
            mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(this);

        }

        mLocalModeText=(TextView)findViewById(R.id.local_mode_text);
        mLocalModeText.setOnTouchListener(mLocalModeTxtListener);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bDone = false;
        // BACK runs SysApplication.exit, which finishes every tracked activity and ends the
        // process, not just this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            ((SysApplication) getApplication()).exit();
            bDone = true;
        }
        else
        {
            bDone = super.onKeyDown(keyCode, event);
        }
        return bDone;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ((SysApplication) getApplication()).removeActivity(this);
    }

    private final Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_DEVICE:
                {
                    // Dropping pending checks first keeps at most one poll queued, even when
                    // onResume and onInitEnd both scheduled one.
                    mHandler.removeMessages(MSG_CHECK_DEVICE);

                    if ("SianoMeronWiFi".equals("SianoMeronWiFi"))  {

                        // Polls once a second until the tuner is ready and its device is listed.
                        // A failed openSource retries after 500 ms.
                        if (DataContainer.checkTunerReady(getApplicationContext())) {
                            int deviceIndex = CiplContainer.getDeviceIndex(TunerActivity.this, mCiplMgr);
                            if (deviceIndex != -1) {
                                if (mCiplSession.openSource("device", String.valueOf(deviceIndex)).succeeded()) {
                                    // No further check is scheduled after a successful open;
                                    // polling resumes only if onInitEnd reports failure.
                                    mCiplSession.waitFor("device");
                                } else
                                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE, 500);
                            } else
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE, 1000);
                        } else
                            mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE, 1000);


                    }
                    else if ("SianoMeronWiFi".equals("ITE")) {

                        int checkDeviceResult = Bridge.getBridge().CheckDevice((UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE));
                        // A result of 0 relaunches the app via SysApplication.restart; any other
                        // value polls again after a second.
                        if ( checkDeviceResult == 0)
                        {
                            ((SysApplication) getApplication()).restart();
                        }
                        else
                        {
                            mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE, 1000);
                        }
                    }
                    break;
                }
                case MSG_FINISH:
                {
                    // Runs after a successful init: clears the open-device flag and closes the
                    // source. The activity itself finishes only in onDeinitEnd.
                    DataContainer.mHasOpenSDKDevices = false;
                    mCiplSession.closeSource();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    };

    /**
     * Playback callbacks this screen does not use; empty bodies satisfy the listener interface.
     */
    public void onPlaybackEnd() {
    }

    public void onVideoSizeChanged(int width, int height) {
    }
    public void onGetStreamingTime() {
    }
    public void onSignalChanged(String dbmStrength) {
    }
    /**
     * Success schedules MSG_FINISH after 100 ms; failure restarts device polling after one second.
     */
    public void onInitEnd(boolean success)
    {
        mIsInitSuccessed = success;
        if (success)
        {
            mHandler.sendEmptyMessageDelayed(MSG_FINISH,100);
        }
        else
        {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE,1000);
        }
    }

    @Override
    public void onDeinitEnd(boolean success) {
        // The success argument is not checked; only the earlier init result decides whether to
        // leave local mode and finish.
        if (mIsInitSuccessed) {
            ((SysApplication) getApplication()).setLocalMode(false);
            finish();
        }
    }

    @Override
    protected void onResume()  {
        super.onResume();
        ((SysApplication) getApplication()).setLocalMode(false);
        // Local mode is cleared on every resume, and the first device check runs 100 ms later.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE,100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while hidden; a queued MSG_FINISH is not removed and still runs.
        mHandler.removeMessages(MSG_CHECK_DEVICE);
    }
}
