/*
 * Runs the home screen of a digital TV player. Three pages, for the live channel list, the
 * recordings grid and settings, are switched by the top buttons, while the settings page swaps
 * detail panels for channel sorting, scanning with a region choice, parental control, device
 * information and a hidden debug panel into one frame. Tuner work goes through one main-looper
 * Handler: onResume queues device preparation, and the default Cipl session's onInitEnd callback
 * then queues channel-list setup, which restores the stored scan and selects the current service.
 * Recording thumbnails come from a second Cipl session driven by a chain of handler messages, with
 * callers blocking on a shared lock so that only one file is handled at a time. Parental settings
 * are kept in fields, persisted through ParentalSetting and pushed into the session, and exiting
 * stores the scan before killing the process.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The four listener interfaces feed the callbacks near the end of the class. The three session
 * listeners are attached to the default session item in initCiplEngine and again in onResume, and
 * set to null in onPause. UpdataEnvInfoListener is called back by the UpdataCurrentEnvInfo task
 * that PMSG_UPDATE_CHANNEL_LIST starts.
 */
public class MainActivity extends Activity implements CiplContainer.CiplSessionItem.MediaPlaybackListener,
        CiplContainer.CiplSessionItem.ProgramInfoUpdateListener, UpdataCurrentEnvInfo.UpdataEnvInfoListener,
        CiplContainer.CiplSessionItem.ServiceInfoUpdateListener {
    private static String TAG = "PCTVMainActivity";
    private Button mLiveBtn = null;
    private Button mRecordBtn = null;
    private Button mEpgBtn = null;
    private Button mSettingBtn = null;
    private RelativeLayout mPassBtn = null;
    private TextView mSetRegionTv;

    private RelativeLayout mSortChannels = null;
    private RelativeLayout mScanChannels = null;
    private RelativeLayout mParentalCtrl = null;
    private RelativeLayout mDeviceInfo   = null;
    private RelativeLayout mDebug        = null;

    private RegionChoosePop mCountryChoosePop;
    private Typeface typeFace;
    private ImageView mSortChannelsBtnBg;
    private TextView mSortText = null;
    private ImageView mSortCtrlBtn = null;
    private ImageView mScanChannelsBtnBg;
    private TextView mScanText = null;
    private ImageView mParentalCtrlBtnBg;
    private TextView mParentalText = null;
    private ImageView mDeviceInfoBtnBg;
    private TextView mDeviceText = null;
    private ImageView mDebugBtnBg;
    private TextView mDebugText = null;
    /**
     * Index of the settings panel that showDetails builds, always one of the *_ID constants below.
     * It starts at SORT_CHANNELS_ID and is set to DEVICE_INFO_ID on a local-mode resume; each
     * panel row listener stores its own id here before rebuilding.
     */
    private int mCurrentId = 0;
    /**
     * One of the PAGE_* values. The live, record and setting button listeners compare against it
     * so that clicking the page already shown does nothing; it is only assigned PAGE_LIVE_TV,
     * PAGE_RECORD or PAGE_SETTING, because the EPG button starts another activity instead.
     */
    private int mCurrentPage = 0;

    private FrameLayout mDetailsLayout = null;
    private TextView mTitleText = null;

    private ListView mChannelListView = null;
    private ChannelListAdapter mChannelListAdapter;
    private GridView mRecordGridView;
    private RecordGridAdapter mRecordGridAdapter;
    /**
     * Page indices matched by the switch in showCurPage; PAGE_EPG has no case there, so passing it
     * would fall through to the default and change nothing.
     */
    private static final int PAGE_LIVE_TV = 0;
    private static final int PAGE_RECORD = 1;
    private static final int PAGE_SETTING = 2;
    private static final int PAGE_EPG = 3;

    private RelativeLayout mPageLiveList = null;
    private RelativeLayout mPageRecord = null;
    private RelativeLayout mPageSetting = null;

    /**
     * Message codes handled by mHandler. Codes 7 through 12 form one contiguous block for the
     * thumbnail pipeline, which ClearCache and stopRecordLoaderWait clear with a single loop from
     * PMSG_TN_OPENSOURCE to PMSG_TN_TIME_OUT, so a new thumbnail step must be numbered inside that
     * range and any other message outside it.
     */
    private static final int PMSG_TVLIVING_PREPARE_DEV = 1;
    private static final int PMSG_TVLIVING_INIT_CHLIST = 2;
    private static final int PMSG_TVLIVING_SHOW_EPG = 3;
    private static final int PMSG_UPDATE_CHANNEL_LIST = 4;
    private static final int PMSG_GET_RECORD_LIST = 5;
    private static final int PMSG_PLAY_RECORD_FILE_ITEM = 6;
    private static final int PMSG_TN_OPENSOURCE = 7;
    private static final int PMSG_TN_INITENDED = 8;
    private static final int PMSG_TN_TVC_SERVICE_CHANGED = 9;
    private static final int PMSG_TN_GET_THUMBNAIL_FROM_SDK = 10;
    private static final int PMSG_TN_FINISHED = 11;
    private static final int PMSG_TN_TIME_OUT = 12;
    private static final int PMSG_SERVICE_UPDATE = 13;

    /**
     * Channel rows as returned by mDataContainer.loadDataPctv(104). It is reloaded at several
     * points, edited in place by the sort panel's drop and remove listeners, and set to null by
     * ClearCache; doUpdataFinished copies program details into its entries.
     */
    private ArrayList<DataContainer.ChannelInfo> mChannelList = null;
    /**
     * Recordings shown in the grid, replaced from updateRecordFilePctv whenever the record page is
     * shown. The grid's click, long-click and delete code all index into it by grid position, so
     * it must stay in the same order as the adapter's data.
     */
    private ArrayList<DataContainer.RecordFileInfo> mRecordList = new ArrayList<DataContainer.RecordFileInfo>();
    private int mChCount;
    private int mCurChannel;

    /**
     * Panel ids matched by the switch in showDetails; mCurrentId holds one of them.
     */
    private final int SORT_CHANNELS_ID = 0;
    private final int SCAN_CHANNELS_ID = 1;
    private final int DEVICE_INFO_ID = 2;
    private final int PARENTAL_CTRL_ID = 3;
    private final int DEBUG_ID = 4;
    String sql_str = "insert into channel_list (channel_name,id,channel_const_info,channel_hz)values (?,?,?,?)";
    /**
     * Recomputed each time the parental panel is opened: true when the stored password is empty,
     * which routes the click to the password setup dialog.
     */
    private boolean mNeedCreatePassword = true;
    /**
     * Gate for the parental panel. While true, opening the panel asks for the password; a correct
     * entry sets it false and re-clicks the row, and showing the panel sets it back to true, so
     * each later opening asks again.
     */
    private boolean mNeedInputPassword = true;
    private EditText mTextPass = null;
    /**
     * Key passed to CiplContainer.getCiplContainerInstance when the shared container is fetched.
     */
    private final String mStrSession = "sessionA";

    private CheckBox mCheckSex;
    private CheckBox mCheckViolence;
    private CheckBox mCheckDrugs;
    private int updataCnt = 0;
    /**
     * Mirrors of the stored parental settings. They are loaded in onResume or in
     * PMSG_TVLIVING_PREPARE_DEV, changed by the parental panel's controls, and turned into session
     * values by setAge and setContent.
     */
    private boolean mIsSex = false;
    private boolean mIsViolence = false;
    private boolean mIsDrugs = false;
    private int mAge = 0;

    /**
     * Set when onResume hands over to the welcome or tuner-connection screen. Once true, the
     * first-run welcome check is skipped on later resumes; this class never sets it back to false.
     */
    public boolean mInOtherActivityFormCreate = false;
    /**
     * Makes the setup body of onResume run once per pause/resume cycle, since onPause clears it.
     * doUpdataFinished also drops results that arrive while it is false.
     */
    private boolean mIsActivityRun = false;
    /**
     * Read from SysApplication.localMode() on each resume. In local mode tuner setup and
     * StateManager registration are skipped, the live and EPG buttons are disabled and the
     * channel-related setting rows are hidden.
     */
    private boolean mLocalMode = false;
    /**
     * Registered with StateManager while the activity is resumed and not in local mode. The state
     * argument is not inspected: after a tuner-type switch has set mRestartApp the whole
     * application is restarted, and otherwise the tuner connection screen is opened.
     */
    private StateReceiver mStateReceiver = new StateReceiver() {

        @Override
        public void onReceive(Context context, int state) {
            if(mRestartApp == true){
                SysApplication app = (SysApplication) getApplication();
                app.restart();
            } else {
                if("SianoMeronWiFi".equals("ITE"))
                    startActivity(new Intent(context,TunerActivity.class));
                else
                    startActivity(new Intent(context, WifiTunerConnectActivity.class));
            }
        }
    };

    /**
     * Fetches the shared container for mStrSession, caches its manager and session in fields, and
     * attaches this activity as playback, program and service listener of the default session
     * item. The fields it sets are used by onResume, onPause and the handler, so it must run in
     * onCreate before any of them.
     */
    private void initCiplEngine()
    {
        mCiplContainer = CiplContainer.getCiplContainerInstance(this, mStrSession);
        mCiplMgr = mCiplContainer.getCiplMgr();
        mCiplSession = mCiplContainer.getCiplSession();

        // The same three listeners are attached again in onResume because onPause sets them to
        // null.
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(this);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(this);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setServiceUpdateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags and the no-title feature are set before setContentView, since the
        // platform only accepts window features requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SysApplication app = (SysApplication) getApplication();
        // Registers with the application's activity list; exitApp removes it again.
        app.addActivity(this);

        setContentView(R.layout.activity_main);

        // Opens the recording database for the grid and thumbnail lookups; ClearCache closes it
        // when the app exits.
        mDataContainer = DataContainer.getInstance();
        mDataContainer.openRecoredFileDB();

        /*player engine*/
        initCiplEngine();
        /*UI*/
        initUI();
        /*receiver*/
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADACTION_PLAYCURRENTSERVICE);
        filter.addAction(BROADACTION_EXIT);
        // From API 33 the receiver must be registered with an export flag; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts sent from within the app itself.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mBReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBReceiver, filter);
        }

    }

    /**
     * Runs its setup only when mIsActivityRun is false, so the sequence happens once per
     * pause/resume cycle: read local mode, redirect to the welcome or tuner screen when needed,
     * re-attach session listeners, queue device preparation or channel setup, adjust the UI for
     * local or tuner mode, reload channels for the EPG button, and check permissions. Each
     * redirect returns early, skipping everything after it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(mIsActivityRun == false) {
            mLocalMode = ((SysApplication) getApplication()).localMode();
            mIsActivityRun = true;

            DataContainer.checkTunerReady(getApplicationContext());

            // First run: with no scanned channels saved, the welcome screen is opened and nothing
            // else is set up. For example, a saved count of 0 with the flag still false sets the
            // flag, starts WelcomeActivity and returns; on the next resume the flag is true, so
            // this check is skipped.
            if (!mInOtherActivityFormCreate && DataContainer.getScanedChannelCntFromPref(this) == 0) {
                mInOtherActivityFormCreate = true;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, WelcomeActivity.class);
                startActivity(intent);
                boolean isPermissionGranted = PermissionManagerActivity.checkPermissions(MainActivity.this);
                if (!isPermissionGranted) {
                    showPermissionManagerActivity();
                }
                return;
            }

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // Tuner checks are made only while the screen is on and not in local mode. If the
            // tuner is not ready, or initTuner fails on a ready tuner, the user is sent to the
            // tuner connection screen and the rest of the setup is skipped for this resume.
            if (pm.isScreenOn() && !mLocalMode) {
                if (mDataContainer.checkTunerReady(getApplicationContext()) == false) {
                    mInOtherActivityFormCreate = true;
                    if ("SianoMeronWiFi".equals("ITE"))
                        startActivity(new Intent(this,TunerActivity.class));
                    else
                        startActivity(new Intent(this, WifiTunerConnectActivity.class));
                    boolean isPermissionGranted = PermissionManagerActivity.checkPermissions(MainActivity.this);
                    if (!isPermissionGranted) {
                        showPermissionManagerActivity();
                    }
                    return;
                } else if (!mDataContainer.initTuner(this)) {
                    mInOtherActivityFormCreate = true;
                    if ("SianoMeronWiFi".equals("ITE"))
                        startActivity(new Intent(this,TunerActivity.class));
                    else
                        startActivity(new Intent(this, WifiTunerConnectActivity.class));
                    boolean isPermissionGranted = PermissionManagerActivity.checkPermissions(MainActivity.this);
                    if (!isPermissionGranted) {
                        showPermissionManagerActivity();
                    }
                    return;
                }
            }


            // Restores the listeners cleared in onPause so that onInitEnd, program and service
            // updates reach this activity again.
            mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(this);
            mCiplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(this);
            mCiplContainer.getSession(CiplContainer.mDefSessionStr).setServiceUpdateListener(this);

            if (!mLocalMode)
                StateManager.getStateManager().registerReceiver(this, mStateReceiver);

            // If the SDK devices are not open yet, PMSG_TVLIVING_PREPARE_DEV opens the device and
            // a successful onInitEnd then queues channel setup. Otherwise channel setup is queued
            // directly.
            if (!mLocalMode) {
                if (!DataContainer.mHasOpenSDKDevices) {
                    mHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_PREPARE_DEV, 0);
                } else {
                    // Opened by another screen: the stored parental settings are loaded and sent
                    // here, as PMSG_TVLIVING_PREPARE_DEV would have done.
                    mAge = ParentalSetting.getInstance().getAge(this);
                    mIsSex = ParentalSetting.getInstance().getBlockSex(this);
                    mIsViolence = ParentalSetting.getInstance().getBlockViolence(this);
                    mIsDrugs = ParentalSetting.getInstance().getBlockDrugs(this);
                    setAge();
                    setContent();
                    mHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_INIT_CHLIST, 0);
                }
            }
            // Local mode: a ready tuner still opens the tuner screen. The live and EPG buttons are
            // disabled, the device info panel becomes current, and the record page is shown unless
            // the settings button is already selected, in which case the device panel is rebuilt.
            if (mLocalMode) {
                if (mDataContainer.checkTunerReady(getApplicationContext()) == true) {
                    if("SianoMeronWiFi".equals("ITE"))
                        startActivity(new Intent(this,TunerActivity.class));
                    else
                        startActivity(new Intent(this, WifiTunerConnectActivity.class));
                }

                mLiveBtn.setEnabled(false);
                mEpgBtn.setEnabled(false);

                mCurrentId = DEVICE_INFO_ID;
                if (mDeviceInfoBtnBg != null) {
                    mDeviceInfoBtnBg.setVisibility(View.VISIBLE);
                }

                if (mSettingBtn.isSelected() == false)
                    showCurPage(PAGE_RECORD);
                else
                    showDetails(mCurrentId);

                //hide sort channels, scan channels, parental control buttons
                View view = this.findViewById(R.id.divider0);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = this.findViewById(R.id.sort_layout);
                if (view != null)
                    view.setVisibility(View.GONE);
                view = this.findViewById(R.id.divider1);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = this.findViewById(R.id.scan_layout);
                if (view != null)
                    view.setVisibility(View.GONE);
                view = this.findViewById(R.id.divider2);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = this.findViewById(R.id.parental_layout);
                if (view != null)
                    view.setVisibility(View.GONE);

            } else {
                // A disabled live button means the previous resume was in local mode, so this
                // block runs once when switching back: it re-enables the buttons, shows the hidden
                // rows and dividers again, and resets the highlighted panel to channel sorting.
                if (!mLiveBtn.isEnabled()) {
                    mLiveBtn.setEnabled(true);
                    mEpgBtn.setEnabled(true);

                    //show sort channels, scan channels, parental control buttons
                    View view = this.findViewById(R.id.divider0);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    view = this.findViewById(R.id.sort_layout);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = this.findViewById(R.id.divider1);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = this.findViewById(R.id.scan_layout);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = this.findViewById(R.id.divider2);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = this.findViewById(R.id.parental_layout);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);


                    mCurrentId = SORT_CHANNELS_ID;
                    if (mSortChannelsBtnBg != null) {
                        mSortChannelsBtnBg.setVisibility(View.VISIBLE);
                    }
                    if (mScanChannelsBtnBg != null) {
                        mScanChannelsBtnBg.setVisibility(View.INVISIBLE);
                    }
                    if (mDeviceInfoBtnBg != null) {
                        mDeviceInfoBtnBg.setVisibility(View.INVISIBLE);
                    }
                    if (mParentalCtrlBtnBg != null) {
                        mParentalCtrlBtnBg.setVisibility(View.INVISIBLE);
                    }
                    if (mDebugBtnBg != null) {
                        mDebugBtnBg.setVisibility(View.INVISIBLE);
                    }

                }
            }


            // The EPG button stays usable only with a non-empty channel list outside local mode;
            // for example a null or empty result from loadDataPctv disables it.
            mChannelList = mDataContainer.loadDataPctv(104);
            if (mLocalMode || mChannelList == null || mChannelList.size() <= 0) {
                mEpgBtn.setEnabled(false);
            } else {
                mEpgBtn.setEnabled(true);
            }
            // The permission screen is opened last, after any page has been set up;
            // showPermissionManagerActivity repeats this check itself before starting it.
            boolean isPermissionGranted = PermissionManagerActivity.checkPermissions(MainActivity.this);
            if (!isPermissionGranted) {
                showPermissionManagerActivity();
            }
        }
    }

    /**
     * Undoes what onResume set up. mIsActivityRun is cleared first so the next resume runs its
     * setup again; the session listeners are detached, the thumbnail pipeline is stopped on the
     * main thread, service -1 is selected on the live session, a pending channel-list refresh is
     * dropped and the state receiver is unregistered.
     */
    @Override
    protected void onPause() {
        mIsActivityRun = false;
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(null);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(null);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setServiceUpdateListener(null);
        stopRecordLoaderWait();
        if (mCiplSession != null) {
            if (mCiplSession.select("service", -1).failed()) {
                Log.e(TAG, "select -1 found error");
            } else {
                Log.i(TAG, "select -1 succeed");
            }
        }

        if (mHandler != null) {
            if (mHandler.hasMessages(PMSG_UPDATE_CHANNEL_LIST)) {
                mHandler.removeMessages(PMSG_UPDATE_CHANNEL_LIST);
            }
        }

        // Same condition as the registration in onResume.
        if (mLocalMode == false)
            StateManager.getStateManager().unregisterReceiver(mStateReceiver);

        // In local mode leaving this screen opens the tuner screen, except while a recording is
        // being opened from the grid; mWillPlayRecordFile stays true for 500 ms after such a
        // click, so PlaybackActivity is not covered by the tuner screen.
        if(mLocalMode && mWillPlayRecordFile == false){
            if("SianoMeronWiFi".equals("ITE"))
                startActivity(new Intent(this,TunerActivity.class));
            else
                startActivity(new Intent(this, WifiTunerConnectActivity.class));
        }
        super.onPause();
    }

    /**
     * Shutdown work called from exitApp. The thumbnail session is torn down first, with its queued
     * messages removed so none runs on a closed session; errors there are swallowed, but the
     * finally block still destroys the session and clears the field. If the SDK devices are open,
     * the scan is stored to the cache path, the channel database is rebuilt, the live source is
     * closed and mChannelList cleared. The recording database opened in onCreate is closed last.
     */
    public void ClearCache() {
        if (mGTNSession != null) {
            try {
                for (int i = PMSG_TN_OPENSOURCE; i <= PMSG_TN_TIME_OUT; i++) {
                    if (mHandler.hasMessages(i)) {
                        mHandler.removeMessages(i); //PMSG_TN_OPENSOURCE == 7
                    }
                }
                closeGTNSession();
            } catch (Exception e) {
            } finally {
                try {
                    mCiplContainer.destoryGTNSession();
                    mGTNSession = null;
                } catch (Exception e) {
                }
            }
        }
        if (mCiplSession != null && DataContainer.mHasOpenSDKDevices == true) {
            // The flag is cleared before storing, so a later PMSG_TVLIVING_INIT_CHLIST would
            // restore the scan again instead of assuming the device is still open.
            DataContainer.mHasOpenSDKDevices = false;
            mCiplSession.setCachePath(mDataContainer.getTVCachePath());
            CiplError ce = mCiplSession.storeScan();
            if (CiplError.CI_SOK != ce) {
                DataContainer.writeString2Logtxt("ClearCache-->" + ce.errname());
            }
            else {
                if (mDataContainer != null) {
                    // After a successful store the channel rows are refreshed with new ids, the
                    // table is dropped and each row is added back in list order, the same rewrite
                    // the sort panel uses.
                    ArrayList<DataContainer.ChannelInfo> chList = mDataContainer.loadDataPctv(104);
                    mDataContainer.updateChanListId(chList);
                    mDataContainer.dropChDb();
                    for (int i = 0; i < chList.size(); i++) {
                        DataContainer.ChannelInfo chItem = chList.get(i);
                        mDataContainer.addCh2Db(chItem.channelName, chItem.channelId, chItem.chLstConstInfo, chItem.channelHz);
                    }
                }
                DataContainer.writeString2Logtxt("ClearCache-->ddCI_SOK-->" + ce.errname());
            }
            // Service -1 is selected before closeSource, the same selection onPause makes before
            // the screen is left.
            if (mCiplSession.select("service", -1).failed()) {
                Log.e(TAG, "select -1 found error");
            } else {
                Log.i(TAG, "select -1 succeed");
            }
            mCiplSession.closeSource();
            mChannelList = null;
        }
        DataContainer.closeRecordFileDB();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "+++++++++++++++++++++++++onDestroy");
        DataContainer.writeString2Logtxt("onDestroy-->MainActivity");

        // Pairs with the registerReceiver call in onCreate; the receiver must be unregistered
        // exactly once.
        unregisterReceiver(mBReceiver);
        super.onDestroy();
    }

    /**
     * Looks up the views of activity_main, applies the asset typeface to the row labels and title,
     * and attaches the click listeners. The optional views are null-checked, so a layout without
     * one of them just leaves that feature unwired.
     */
    private void initUI() {
        typeFace = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro-Bold.otf");

        mLiveBtn  = (Button) findViewById(R.id.btn_live_tv);
        mRecordBtn = (Button) findViewById(R.id.btn_record);
        mEpgBtn    = (Button) findViewById(R.id.btn_epg);
        mSettingBtn = (Button) findViewById(R.id.btn_setting);

        // The live page starts selected, matching the initial mCurrentPage of PAGE_LIVE_TV; page
        // visibility itself is set later, when channel setup posts showCurPage.
        mLiveBtn.setSelected(true);

        mSortChannels = (RelativeLayout) findViewById(R.id.sort_layout);
        mScanChannels = (RelativeLayout) findViewById(R.id.scan_layout);
        mParentalCtrl = (RelativeLayout) findViewById(R.id.parental_layout);
        mDeviceInfo   = (RelativeLayout) findViewById(R.id.device_layout);
        mDebug        = (RelativeLayout) findViewById(R.id.debug_layout);

        mPageSetting  = (RelativeLayout) findViewById(R.id.page_setting);
        mPageLiveList = (RelativeLayout) findViewById(R.id.page_live_tv);
        mPageRecord   = (RelativeLayout) findViewById(R.id.page_record);

        mSortChannelsBtnBg  = (ImageView) findViewById(R.id.sort_bg);
        mScanChannelsBtnBg  = (ImageView) findViewById(R.id.scan_bg);
        mParentalCtrlBtnBg  = (ImageView) findViewById(R.id.parental_bg);
        mDeviceInfoBtnBg    = (ImageView) findViewById(R.id.device_bg);
        mDebugBtnBg         = (ImageView) findViewById(R.id.debug_bg);

        mDetailsLayout = (FrameLayout) findViewById(R.id.details);
        mSortText = (TextView) findViewById(R.id.sort_tv);
        mScanText = (TextView) findViewById(R.id.scan_tv);
        mParentalText = (TextView) findViewById(R.id.parental_tv);
        mDeviceText = (TextView) findViewById(R.id.device_tv);
        mDebugText = (TextView) findViewById(R.id.debug_tv);
        mTitleText = (TextView) findViewById(R.id.title);

        mChannelListView = (ListView) findViewById(R.id.channellist);
        mRecordGridView = (GridView) findViewById(R.id.grid_content);

        if (mSortChannels != null) {
            mSortChannels.setOnClickListener(sortChannelsListener);
        }
        if (mScanChannels != null) {
            mScanChannels.setOnClickListener(scanChannelsListener);
        }
        if (mParentalCtrl != null) {
            mParentalCtrl.setOnClickListener(parentalCtrlListener);
        }
        if (mDeviceInfo != null) {
            mDeviceInfo.setOnClickListener(deviceInfoListener);
        }
        if (mDebug != null) {
            mDebug.setOnClickListener(debugListener);
        }
        if (mSortChannelsBtnBg != null) {
            mSortChannelsBtnBg.setVisibility(View.VISIBLE);
        }

        if (mSortText != null) {
            mSortText.setTypeface(typeFace);
        }
        if (mScanText != null) {
            mScanText.setTypeface(typeFace);
        }
        if (mParentalText != null) {
            mParentalText.setTypeface(typeFace);
        }
        if (mDeviceText != null) {
            mDeviceText.setTypeface(typeFace);
        }
        if (mDebugText != null) {
            mDebugText.setTypeface(typeFace);
        }
        if (mTitleText != null) {
            mTitleText.setTypeface(typeFace);
        }
        if (mLiveBtn != null) {
            mLiveBtn.setOnClickListener(liveBtnListener);
        }
        if (mRecordBtn != null) {
            mRecordBtn.setOnClickListener(recordBtnListener);
        }
        if (mEpgBtn != null) {
            mEpgBtn.setOnClickListener(epgBtnListener);
        }
        if (mSettingBtn != null) {
            mSettingBtn.setOnClickListener(settingBtnListener);
        }
    }

    /**
     * Empties mDetailsLayout, then inflates and wires the panel for the given *_ID. An unknown
     * index leaves the frame empty. It is called from the panel row listeners, from the settings
     * button, from a local-mode resume and, through performClick, from the parental password
     * dialogs.
     */
    private void showDetails(int index) {
        if (mDetailsLayout != null) {
            mDetailsLayout.removeAllViews();
        }
        switch (index) {
            case SORT_CHANNELS_ID : {
                View view = View.inflate(this, R.layout.sort_channel_list, null);
                // The sort panel reloads the channel list each time, but reuses one sort adapter
                // across openings. The drop and remove listeners below edit mChannelList and then
                // refresh this adapter.
                mDraglistView = (DraggableListView)view.findViewById(R.id.list);
                mDraglistView.setCacheColorHint(0);
                mDraglistView.setDivider(null);
                mChannelList = mDataContainer.loadDataPctv(104);
                RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                if (mChannelListAdapterSort == null) {
                    mChannelListAdapterSort = new ChannelListAdapter(this, R.layout.channels_item, 2);
                }
                mChannelListAdapterSort.setChannelList(mChannelList);
                mDraglistView.setAdapter(mChannelListAdapterSort);
                mDraglistView.setDropListener(onDrop);
                mDraglistView.setRemoveListener(onRemove);
                mDraglistView.getAdapter();

                mDetailsLayout.addView(mDraglistView, lp);
                break;
            }
            case SCAN_CHANNELS_ID : {
                View view = View.inflate(this, R.layout.scan_channels, null);
                RelativeLayout layout = new RelativeLayout(this);

                RelativeLayout scanBtn = (RelativeLayout) view.findViewById(R.id.set_scan_btn);
                mRegionFlag = (ImageView) view.findViewById(R.id.flag);
                mRegionBtn = (RelativeLayout) view.findViewById(R.id.reg_chs_btn);
                mSetRegionTv = (TextView) view.findViewById(R.id.region_text);
                mSetRegionTv.setSingleLine();
                // The saved region is checked against the country list. If its name is missing or
                // its type differs from the current tuner type, a default is chosen and saved: the
                // last country for tuner type 1, the first entry of type 2 for tuner type 2. For
                // example, a saved region of type 1 with tuner type 2 becomes the first type-2
                // entry; any other tuner type keeps the saved region.
                DataContainer.ScanRegion sr = DataContainer.getScanRegionInPref(this);
                boolean needUpdate = true;
                // The country list is loaded once and shared with the region picker in
                // doChooseRegionListener.
                if(mCountryList == null)
                    mCountryList = mDataContainer.loadScanCountry();
                for(DataContainer.ScanRegion item:mCountryList)
                {
                    if(sr.countryName.compareTo(item.countryName) == 0)
                    {
                        needUpdate = false;
                        break;
                    }
                }

                if(DataContainer.getTunerType() != sr.type)
                    needUpdate = true;
                if(needUpdate == true)
                {
                    int tunerType = DataContainer.getTunerType();
                    if(tunerType == 1) {
                        sr = mCountryList.get(mCountryList.size()-1);
                        DataContainer.setScanRegionInPref(this,sr);
                    }
                    if(tunerType == 2) {
                        for(DataContainer.ScanRegion item:mCountryList)
                        {
                            if(item.type == 2) {
                                sr = item;
                                DataContainer.setScanRegionInPref(this,sr);
                                break;
                            }
                        }
                    }
                }

                // Label and flag come from the resource ids of the region resolved above.
                mSetRegionTv.setText(sr.countryNameStrId);
                mSetRegionTv.setSingleLine();
                mSetRegionTv.setSelected(true);
                mRegionFlag.setImageResource(sr.flagId);
                // The scan button opens ChannelScanActivity; the region button opens the region
                // picker popup.
                scanBtn.setOnClickListener(doScanChannelListener);
                mRegionBtn.setOnClickListener(doChooseRegionListener);

                RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout.addView(view, lp);
                mDetailsLayout.addView(layout);

                break;
            }
            case DEVICE_INFO_ID : {
                View view = View.inflate(this, R.layout.device_info, null);
                RelativeLayout layout = new RelativeLayout(this);

                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout.addView(view, lp);
                // The panel is attached before the version text and logo are looked up, because
                // findViewById on the activity only finds views already in its hierarchy.
                mDetailsLayout.addView(layout);
                PackageManager manager=getPackageManager();
                try {
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    String name = info.versionName;
                    TextView tv = (TextView) findViewById(R.id.text_Version_Number);
                    if (tv != null)
                        tv.setText(name);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                ImageView iv = (ImageView) findViewById(R.id.logo);
                if (iv != null) {
                    // The logo is the hidden entry to the debug row: see debugBackDoorListener.
                    iv.setOnClickListener(debugBackDoorListener);
                }
                break;
            }
            // Three outcomes: with no stored password a setup dialog is shown; with a password and
            // mNeedInputPassword set, an entry dialog is shown; otherwise the panel itself is
            // built. Each dialog's OK re-clicks the parental row, which runs this case again, so a
            // correct entry leads to the panel and a failed one back to a dialog.
            case PARENTAL_CTRL_ID : {
                // check password
                mNeedCreatePassword = ParentalSetting.getInstance().getPassword(this).isEmpty();
                if (mNeedCreatePassword) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setTitle(R.string.str_title_setup_parental_control_password);
                    LayoutInflater inflater = getLayoutInflater();
                    final  View view = inflater.inflate(R.layout.setup_parental_ctrl_password, null);
                    builder.setView(view).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            EditText textPassword =(EditText) view.findViewById(R.id.editTextInputPassword);
                            EditText textConfirmPassword =(EditText) view.findViewById(R.id.editTextConfirmPassword);
                            String strPassword = textPassword.getText().toString();
                            String strConfirmPassword = textConfirmPassword.getText().toString();
                            // For example "1234" typed twice is saved and the panel opens next;
                            // "1234" and "1243" save nothing, the stored password stays empty, and
                            // the setup dialog appears again.
                            if (strPassword.isEmpty() == false) {
                                if (strPassword.compareTo(strConfirmPassword) == 0) {
                                    ParentalSetting.getInstance().setPassword(MainActivity.this, strPassword);
                                    mNeedInputPassword = false;
                                }
                            }
                            mParentalCtrl.performClick();
                        }
                    });
                    builder.create().show();
                } else {
                    if (mNeedInputPassword) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setTitle(R.string.str_title_input_parental_control_password);
                        LayoutInflater inflater = getLayoutInflater();
                        final View view = inflater.inflate(R.layout.input_parental_ctrl_password, null);
                        builder.setView(view).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String strSettingValue = ParentalSetting.getInstance().getPassword(MainActivity.this);
                                EditText textPass =(EditText) view.findViewById(R.id.editTextInputPassword);
                                String strPass = textPass.getText().toString();
                                // Only an exact match opens the panel on the re-click; anything
                                // else shows the entry dialog again.
                                if (strPass.compareTo(strSettingValue) == 0) {
                                    mNeedInputPassword = false;
                                }
                                mParentalCtrl.performClick();
                            }
                        });
                        builder.create().show();
                    } else {
                        // Re-armed as soon as the panel is shown, so the next opening asks for the
                        // password again.
                        mNeedInputPassword = true;
                        View viewPC = View.inflate(this, R.layout.parental_ctrl, null);

                        mCheckSex = (CheckBox) viewPC.findViewById(R.id.checkBoxSex);
                        mCheckViolence = (CheckBox) viewPC.findViewById(R.id.checkBoxViolence);
                        mCheckDrugs = (CheckBox) viewPC.findViewById(R.id.checkBoxDrugs);
                        final RadioButton radioAge0 = (RadioButton) viewPC.findViewById(R.id.radioAge0);
                        final RadioButton radioAge10 = (RadioButton) viewPC.findViewById(R.id.radioAge10);
                        final RadioButton radioAge12 = (RadioButton) viewPC.findViewById(R.id.radioAge12);
                        final RadioButton radioAge14 = (RadioButton) viewPC.findViewById(R.id.radioAge14);
                        final RadioButton radioAge16 = (RadioButton) viewPC.findViewById(R.id.radioAge16);
                        final RadioButton radioAge18 = (RadioButton) viewPC.findViewById(R.id.radioAge18);
                        final LinearLayout buttonResetPassword = (LinearLayout) viewPC.findViewById(R.id.reset_password_btn);
                        // The listeners are attached before the saved states are restored below,
                        // so a setChecked call that changes a box runs its listener, which sends
                        // the same value to the session and ParentalSetting again.
                        mCheckSex.setOnCheckedChangeListener(doSexListener);
                        mCheckViolence.setOnCheckedChangeListener(doViolenceListener);
                        mCheckDrugs.setOnCheckedChangeListener(doDrugsListener);

                        // Each age radio's click listener unchecks the other five itself, so the
                        // one-of-six choice is kept by this code; all six are cleared first before
                        // the saved age is checked.
                        radioAge0.setChecked(false);
                        radioAge10.setChecked(false);
                        radioAge12.setChecked(false);
                        radioAge14.setChecked(false);
                        radioAge16.setChecked(false);
                        radioAge18.setChecked(false);

                        mCheckDrugs.setChecked(mIsDrugs);
                        mCheckViolence.setChecked(mIsViolence);
                        mCheckSex.setChecked(mIsSex);
                        // Only the ages 0, 10, 12, 14, 16 and 18 have a button. Any other stored
                        // value, for example 15, shows the 0 button checked while mAge and the
                        // session keep 15 until a button is clicked.
                        switch (mAge) {
                            case 0:
                                radioAge0.setChecked(true);
                                break;
                            case 10:
                                radioAge10.setChecked(true);
                                break;
                            case 12:
                                radioAge12.setChecked(true);
                                break;
                            case 14:
                                radioAge14.setChecked(true);
                                break;
                            case 16:
                                radioAge16.setChecked(true);
                                break;
                            case 18:
                                radioAge18.setChecked(true);
                                break;
                            default:
                                radioAge0.setChecked(true);
                                break;
                        }

                        // Each age button clears the other five, stores its age in mAge, pushes it
                        // into the session through setAge and persists it.
                        radioAge0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                radioAge10.setChecked(false);
                                radioAge12.setChecked(false);
                                radioAge14.setChecked(false);
                                radioAge16.setChecked(false);
                                radioAge18.setChecked(false);
                                mAge = 0;
                                setAge();
                                ParentalSetting.getInstance().setAge(MainActivity.this, mAge);
                            }
                        });
                        radioAge10.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                radioAge0.setChecked(false);
                                radioAge12.setChecked(false);
                                radioAge14.setChecked(false);
                                radioAge16.setChecked(false);
                                radioAge18.setChecked(false);
                                mAge = 10;
                                setAge();
                                ParentalSetting.getInstance().setAge(MainActivity.this, mAge);
                            }
                        });
                        radioAge12.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                radioAge0.setChecked(false);
                                radioAge10.setChecked(false);
                                radioAge14.setChecked(false);
                                radioAge16.setChecked(false);
                                radioAge18.setChecked(false);
                                mAge = 12;
                                setAge();
                                ParentalSetting.getInstance().setAge(MainActivity.this, mAge);
                            }
                        });
                        radioAge14.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                radioAge0.setChecked(false);
                                radioAge10.setChecked(false);
                                radioAge12.setChecked(false);
                                radioAge16.setChecked(false);
                                radioAge18.setChecked(false);
                                mAge = 14;
                                setAge();
                                ParentalSetting.getInstance().setAge(MainActivity.this, mAge);
                            }
                        });
                        radioAge16.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                radioAge0.setChecked(false);
                                radioAge10.setChecked(false);
                                radioAge12.setChecked(false);
                                radioAge14.setChecked(false);
                                radioAge18.setChecked(false);
                                mAge = 16;
                                setAge();
                                ParentalSetting.getInstance().setAge(MainActivity.this, mAge);
                            }
                        });
                        radioAge18.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                radioAge0.setChecked(false);
                                radioAge10.setChecked(false);
                                radioAge12.setChecked(false);
                                radioAge14.setChecked(false);
                                radioAge16.setChecked(false);
                                mAge = 18;
                                setAge();
                                ParentalSetting.getInstance().setAge(MainActivity.this, mAge);
                            }
                        });

                        // Button listener for reset password
                        buttonResetPassword.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                builder.setTitle(R.string.str_title_reset_parental_control_password);
                                final View view = getLayoutInflater().inflate(R.layout.reset_parental_ctrl_password, null);
                                builder.setView(view)
                                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            boolean passwordChanged = false;
                                            EditText textCurrentPassword =(EditText) view.findViewById(R.id.editTextInputCurrentPassword);
                                            String strCurrentPassword = textCurrentPassword.getText().toString();
                                            String strPassword = ParentalSetting.getInstance().getPassword(MainActivity.this);
                                            if (strCurrentPassword.compareTo(strPassword) == 0) {
                                                EditText textNewPassword =(EditText) view.findViewById(R.id.editTextInputNewPassword);
                                                EditText textConfirmNewPassword =(EditText) view.findViewById(R.id.editTextConfirmNewPassword);
                                                String strNewPassword = textNewPassword.getText().toString();
                                                String strConfirmPassword = textConfirmNewPassword.getText().toString();
                                                if (strNewPassword.isEmpty() == false) {
                                                    if (strNewPassword.compareTo(strConfirmPassword) == 0) {
                                                        if (strNewPassword.compareTo(strCurrentPassword) != 0) {
                                                            ParentalSetting.getInstance().setPassword(MainActivity.this, strNewPassword);
                                                            passwordChanged = true;
                                                        }
                                                    }
                                                }
                                            }
                                            promptChangePasswordResult(passwordChanged);
                                            mNeedInputPassword = false;
                                            mParentalCtrl.performClick();
                                        }
                                    });
                                AlertDialog dlg = builder.create();
                                dlg.show();
                            }
                        });

                        // The panel is wrapped in a RelativeLayout so it is centred horizontally
                        // in the details frame.
                        RelativeLayout layoutPC = new RelativeLayout(this);
                        RelativeLayout.LayoutParams lpPC =
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lpPC.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        layoutPC.addView(viewPC, lpPC);
                        mDetailsLayout.addView(layoutPC);
                    }
                }
                break;
            }
            case DEBUG_ID : {
                View view = View.inflate(this, R.layout.debug, null);
                RelativeLayout layout = new RelativeLayout(this);

                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout.addView(view, lp);
                mDetailsLayout.addView(layout);
                // The checkbox is looked up on the activity after the panel has been attached;
                // debugStreamTimeListener reads its state on each click.
                view = this.findViewById(R.id.debug_cb);
                if (view != null)
                    view.setOnClickListener(debugStreamTimeListener);
                break;
            }
            default: break;
        }
    }

    /**
     * Sends mAge to the live session as "parentalage"; without a session nothing happens.
     */
    private void setAge() {
        if (mCiplSession != null) {
            mCiplSession.setValue("parentalage", mAge);
        }
    }

    /**
     * Builds the blocked-content list in the fixed order drugs, violence, sex, joined with "|",
     * and sends it as "parentalcontent". For example violence and sex give "violence|sex", all
     * three give "drugs|violence|sex", and none gives "none".
     */
    private void setContent() {
        if (mCiplSession != null) {
            String strContent;
            boolean bAdd = false;
            strContent = "";
            if (mIsDrugs) {
                strContent = "drugs";
                bAdd = true;
            }
            if (mIsViolence) {
                if (bAdd) {
                    strContent = strContent + "|";
                }
                strContent = strContent + "violence";
                bAdd = true;
            }
            if (mIsSex) {
                if (bAdd) {
                    strContent = strContent + "|";
                }
                strContent = strContent + "sex";
                bAdd = true;
            }
            if (bAdd) {
                mCiplSession.setString("parentalcontent", strContent);
            } else {
                mCiplSession.setString("parentalcontent", "none");
            }
        }
    }

    /**
     * Shows one of the three page containers and marks its button. The live page reloads the
     * channel list on every call and creates its adapter once. The record page refreshes the
     * recordings and creates or updates the grid adapter. Only the live and setting pages stop the
     * thumbnail pipeline.
     */
    private void showCurPage(int index) {
        switch (index) {
            case PAGE_LIVE_TV : {
                mPageSetting.setVisibility(View.GONE);
                mPageRecord.setVisibility(View.GONE);
                mPageLiveList.setVisibility(View.VISIBLE);
                stopRecordLoaderWait();

                mLiveBtn.setSelected(true);
                mRecordBtn.setSelected(false);
                mSettingBtn.setSelected(false);

                if (mChannelListAdapter == null) {
                    mChannelListAdapter = new ChannelListAdapter(this, R.layout.channels_item, 0);
                    mChannelList = mDataContainer.loadDataPctv(104);
                    mChannelListAdapter.setChannelList(mChannelList);
                    mChannelListAdapter.setChannelItemClick(mCHListCLickListener);
                    mChannelListView.setAdapter(mChannelListAdapter);
                }
                else {
                    mChannelList = mDataContainer.loadDataPctv(104);
                    mChannelListAdapter.setChannelList(mChannelList);
                    mChannelListAdapter.notifyDataSetChanged();
                }

                break;
            }
            case PAGE_RECORD : {
                mPageSetting.setVisibility(View.GONE);
                mPageLiveList.setVisibility(View.GONE);
                mPageRecord.setVisibility(View.VISIBLE);

                mLiveBtn.setSelected(false);
                mRecordBtn.setSelected(true);
                mSettingBtn.setSelected(false);

                // update records
                mRecordList = mDataContainer.updateRecordFilePctv();

                if (mRecordGridAdapter == null) {
                    mRecordGridAdapter = new RecordGridAdapter(this, R.layout.general_grid_item_l);
                    mRecordGridAdapter.updateList(mRecordList,true,null);
                    mRecordGridView.setAdapter(mRecordGridAdapter);
                    mRecordGridView.setOnItemClickListener(mRecordListListener);
                    mRecordGridView.setOnItemLongClickListener(mRecordLongListListener);
                    mRecordGridView.setOnScrollListener(mContentListScrollListener);
                    mRecordGridView.setFastScrollEnabled(true);
                }
                else {
                    mRecordGridAdapter.updateList(mRecordList,false,null);
                    mRecordGridAdapter.notifyDataSetChanged();
                }
                // scrollIdle is posted rather than called, so it runs after the current message,
                // once the adapter change above has been applied to the grid.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRecordGridAdapter.scrollIdle(mRecordGridView);
                    }
                },0);
                break;
            }
            case PAGE_SETTING : {
                mPageLiveList.setVisibility(View.GONE);
                mPageRecord.setVisibility(View.GONE);
                mPageSetting.setVisibility(View.VISIBLE);
                stopRecordLoaderWait();

                mLiveBtn.setSelected(false);
                mRecordBtn.setSelected(false);
                mSettingBtn.setSelected(true);
                break;
            }
            default: break;
        }
    }

    /**
     * Each of the five panel row listeners shows its own highlight, hides the other four, stores
     * its id in mCurrentId and rebuilds the details frame.
     */
    public View.OnClickListener sortChannelsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSortChannelsBtnBg != null) {
                mSortChannelsBtnBg.setVisibility(View.VISIBLE);
            }
            if (mScanChannelsBtnBg != null) {
                mScanChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDeviceInfoBtnBg != null) {
                mDeviceInfoBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mParentalCtrlBtnBg != null) {
                mParentalCtrlBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDebugBtnBg != null) {
                mDebugBtnBg.setVisibility(View.INVISIBLE);
            }
            mCurrentId = SORT_CHANNELS_ID;
            showDetails(mCurrentId);
        }
    };

    public View.OnClickListener scanChannelsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSortChannelsBtnBg != null) {
                mSortChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mScanChannelsBtnBg != null) {
                mScanChannelsBtnBg.setVisibility(View.VISIBLE);
            }
            if (mDeviceInfoBtnBg != null) {
                mDeviceInfoBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mParentalCtrlBtnBg != null) {
                mParentalCtrlBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDebugBtnBg != null) {
                mDebugBtnBg.setVisibility(View.INVISIBLE);
            }
            mCurrentId = SCAN_CHANNELS_ID;
            showDetails(mCurrentId);
        }
    };

    public View.OnClickListener parentalCtrlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSortChannelsBtnBg != null) {
                mSortChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mScanChannelsBtnBg != null) {
                mScanChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDeviceInfoBtnBg != null) {
                mDeviceInfoBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mParentalCtrlBtnBg != null) {
                mParentalCtrlBtnBg.setVisibility(View.VISIBLE);
            }
            if (mDebugBtnBg != null) {
                mDebugBtnBg.setVisibility(View.INVISIBLE);
            }
            mCurrentId = PARENTAL_CTRL_ID;
            showDetails(mCurrentId);
        }
    };

    public View.OnClickListener deviceInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSortChannelsBtnBg != null) {
                mSortChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mScanChannelsBtnBg != null) {
                mScanChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDeviceInfoBtnBg != null) {
                mDeviceInfoBtnBg.setVisibility(View.VISIBLE);
            }
            if (mParentalCtrlBtnBg != null) {
                mParentalCtrlBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDebugBtnBg != null) {
                mDebugBtnBg.setVisibility(View.INVISIBLE);
            }
            mCurrentId = DEVICE_INFO_ID;
            showDetails(mCurrentId);
        }
    };

    public View.OnClickListener debugListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSortChannelsBtnBg != null) {
                mSortChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mScanChannelsBtnBg != null) {
                mScanChannelsBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDeviceInfoBtnBg != null) {
                mDeviceInfoBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mParentalCtrlBtnBg != null) {
                mParentalCtrlBtnBg.setVisibility(View.INVISIBLE);
            }
            if (mDebugBtnBg != null) {
                mDebugBtnBg.setVisibility(View.VISIBLE);
            }
            mCurrentId = DEBUG_ID;
            showDetails(mCurrentId);
        }
    };

    /**
     * Sort adapter kept across openings of the sort panel.
     */
    private ChannelListAdapter mChannelListAdapterSort = null;
    private DraggableListView mDraglistView;
    /**
     * Moves the dragged channel and rewrites the channel table in the new order. Example: with [A,
     * B, C, D], drop(0, 2) removes A to give [B, C, D], then inserts it at index 2 to give [B, C,
     * A, D]. The table is dropped and refilled row by row, so its order always follows
     * mChannelList.
     */
    private DraggableListView.DropListener onDrop = new DraggableListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            DataContainer.ChannelInfo item = mChannelList.get(from);
            mChannelList.remove(item);
            mChannelList.add(to, item);
            mChannelListAdapterSort.notifyDataSetChanged();
            mDraglistView.setAdapter(mChannelListAdapterSort);

            mDataContainer.dropChDb();
            for (int i = 0; i < mChannelList.size(); i++) {
                DataContainer.ChannelInfo item_info = mChannelList.get(i);
                mDataContainer.addCh2Db(item_info.channelName, item_info.channelId, item_info.chLstConstInfo, item_info.channelHz);
            }
        }
    };

    /**
     * Removes the channel at the given position and rewrites the whole channel table without it,
     * using the same drop-and-refill as onDrop.
     */
    private DraggableListView.RemoveListener onRemove = new DraggableListView.RemoveListener() {
        @Override
        public void remove(int which) {
            mChannelList.remove(mChannelList.get(which));
            mChannelListAdapterSort.notifyDataSetChanged();
            mDraglistView.setAdapter(mChannelListAdapterSort);

            mDataContainer.dropChDb();
            for (int i = 0; i < mChannelList.size(); i++) {
                DataContainer.ChannelInfo item_info = mChannelList.get(i);
                mDataContainer.addCh2Db(item_info.channelName, item_info.channelId, item_info.chLstConstInfo, item_info.channelHz);
            }
        }
    };

    /**
     * Each content checkbox updates its field, rebuilds the session's content filter through
     * setContent and persists the new value.
     */
    public CompoundButton.OnCheckedChangeListener doSexListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsSex = isChecked;
            setContent();
            ParentalSetting.getInstance().setBlockSex(MainActivity.this, mIsSex);
        }
    };

    public CompoundButton.OnCheckedChangeListener doViolenceListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsViolence = isChecked;
            setContent();
            ParentalSetting.getInstance().setBlockViolence(MainActivity.this, mIsViolence);
        }
    };

    public CompoundButton.OnCheckedChangeListener doDrugsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsDrugs = isChecked;
            setContent();
            ParentalSetting.getInstance().setBlockDrugs(MainActivity.this, mIsDrugs);
        }
    };

    /**
     * Reveals the debug row after five quick taps on the logo. A gap of more than 1000 ms restarts
     * the count at 1; the first tap always does, since mLastMillis starts at 0. For example taps
     * at 0, 400, 900, 1500 and 2000 ms count to 5, while a 1200 ms pause in between starts over.
     * Once the count reaches 5, further taps are ignored.
     */
    public View.OnClickListener debugBackDoorListener = new View.OnClickListener() {
        private long mLastMillis = 0;
        private int mClickCount = 0;

        @Override
        public void onClick(View v) {
            if (mClickCount < 5) {
                long now = System.currentTimeMillis();
                if ((now - mLastMillis) > 1000)
                    mClickCount = 0;
                mLastMillis = now;
                mClickCount++;
                if (mClickCount >= 5) {
                    View view = MainActivity.this.findViewById(R.id.divider4);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = MainActivity.this.findViewById(R.id.debug_layout);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Copies the checkbox state into the container flag and the session's "timemode" value, 1 when
     * checked and 0 when not. PMSG_TVLIVING_PREPARE_DEV reads the container flag back when it
     * opens the device, so the choice also applies to the next opening.
     */
    public View.OnClickListener debugStreamTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) MainActivity.this.findViewById(R.id.debug_cb);
            if (cb.isChecked()) {
            	mCiplContainer.setUseStreamTime(true);
                mCiplSession.setValue("timemode", 1);
            } else {
            	mCiplContainer.setUseStreamTime(false);
                mCiplSession.setValue("timemode", 0);
            }
        }
    };

    public View.OnClickListener doScanChannelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, ChannelScanActivity.class));
        }
    };

    /**
     * The popup is created once and reused; the country list is loaded if the scan panel has not
     * done so already. The item listener is set on each click, and show is skipped while the popup
     * is already visible.
     */
    public View.OnClickListener doChooseRegionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCountryChoosePop == null) {
                mCountryChoosePop = new RegionChoosePop(MainActivity.this);
            }
            if(mCountryList == null)
                mCountryList = mDataContainer.loadScanCountry();

            mCountryChoosePop.setRegionList(mCountryList);
            mCountryChoosePop.setOnItemListener(itemListener);
            if(mCountryChoosePop.isShowing() == false)
                mCountryChoosePop.show();
        }
    };
    /**
     * Views of the scan panel currently shown; they are replaced each time that panel is inflated.
     */
    private ImageView mRegionFlag;
    private RelativeLayout mRegionBtn;
    /**
     * Index into mCountryList of a region whose tuner type differs from the current one; the
     * confirm dialog and RestartTask read it.
     */
    private int mSelectedRegion = -1;
    /**
     * Set by RestartTask. mStateReceiver then restarts the whole app instead of opening the tuner
     * screen, and onInitEnd stops retrying after failures.
     */
    private boolean mRestartApp = false;
    private ArrayList<DataContainer.ScanRegion> mCountryList = null;

    /**
     * A region with the current tuner type is saved and shown at once. One with another tuner type
     * needs a confirmation first, because accepting it restarts the tuner and the application.
     */
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean otherTunerType = (mCountryList.get(position).type != DataContainer.getTunerType());
            if(otherTunerType) {
                switchTunerTypeDialog(position);
            } else {
                mCountryChoosePop.dismiss();
                mRegionBtn.setEnabled(true);
                DataContainer.setScanRegionInPref(MainActivity.this,mCountryList.get(position));
                mSetRegionTv.setText(mCountryList.get(position).countryNameStrId);
                mRegionFlag.setImageResource(mCountryList.get(position).flagId);
            }
        }
    };
    /**
     * Remembers the chosen index in mSelectedRegion. OK saves that region and starts RestartTask;
     * Cancel only closes the dialog.
     */
    private void switchTunerTypeDialog(int selectedRegion){
        mSelectedRegion = selectedRegion;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Will reboot tuner and application to support DTV on " + mCountryList.get(selectedRegion).countryName)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DataContainer.setScanRegionInPref(MainActivity.this,mCountryList.get(mSelectedRegion));
                        new RestartTask().execute();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Switches the tuner to the type of the chosen region. Before starting it shows a progress
     * message; in the background it sets mRestartApp, closes the SDK, stores the new tuner mode
     * and reopens the device source. The application restart itself happens in mStateReceiver,
     * which sees mRestartApp set.
     */
    class RestartTask extends AsyncTask<Integer,Integer,String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Tuner Rebooting");
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            mRestartApp = true;
            ((SysApplication) getApplication()).closeSDK();
            DataContainer.setTunerModeInPref(MainActivity.this, mCountryList.get(mSelectedRegion).type);
            int deviceIndex = CiplContainer.getDeviceIndex(MainActivity.this,mCiplMgr);
            // An index of -1 is treated as no device and only logged, so no source is opened.
            if(deviceIndex == -1) {
                Log.e("MainActivity", "Reset Device Error deviceIndex == -1");
            }
            else{
                CiplError hr = mCiplSession.openSource("device",
                        String.valueOf(deviceIndex));
                hr.succeeded();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Does nothing when the live page is already current; otherwise shows it and reloads the
     * channel list.
     */
    public View.OnClickListener liveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentPage != PAGE_LIVE_TV) {
                mCurrentPage = PAGE_LIVE_TV;
                showCurPage(mCurrentPage);
            }
        }
    };
    /**
     * Tells the record adapter whether the grid is moving: touch scrolling and flinging mark it as
     * scrolling, and coming to rest calls scrollIdle with the grid.
     */
    private AbsListView.OnScrollListener mContentListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            RecordGridAdapter ca = (RecordGridAdapter) view.getAdapter();
            switch(scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:{
                    ca.scrollIdle(view);
                    break;
                }
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{
                    ca.setScrollStatus(true);
                    break;
                }
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:{
                    ca.setScrollStatus(true);
                    break;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Called by the channel adapter with an item view and its position. It styles the item and
     * gives it a click handler that opens live playback at that position; index is captured as
     * final, so each view opens the channel it was bound to, and nothing opens while the channel
     * list is empty.
     */
    ChannelListAdapter.ChannelItemClick mCHListCLickListener = new ChannelListAdapter.ChannelItemClick() {
        @Override
        public void onChannelItemClickAndUpdate(View vitem, final int index) {
            mDataContainer.getCurrChID();

            vitem.setBackgroundResource(R.drawable.bg_ctrl_list_item);

            vitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChannelList.size() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("isLive", true);
                        intent.putExtra("servicePosition", index);
                        intent.setClass(MainActivity.this, PlaybackActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
    };

    /**
     * Debounce flag for opening recordings. A grid click sets it and clears it 500 ms later,
     * PMSG_PLAY_RECORD_FILE_ITEM also clears it, and onPause reads it to avoid opening the tuner
     * screen over the player.
     */
    private boolean mWillPlayRecordFile = false;
    AdapterView.OnItemClickListener mRecordListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // For example, a double tap within 500 ms opens PlaybackActivity once; a position at
            // or beyond the list size is ignored.
            if (mWillPlayRecordFile == false && mRecordList != null && mRecordList.size() > position) {
                mWillPlayRecordFile = true;
                DataContainer.RecordFileInfo content = mRecordList.get(position);
                // Thumbnail extraction is stopped before the file is handed to the player.
                stopRecordLoaderWait();
                Log.i(TAG, "contents2 :" + content.filePath);
                Intent intent = new Intent();
                intent.putExtra("isLive", false);
                intent.putExtra("file_path", content.filePath);
                intent.setClass(MainActivity.this, PlaybackActivity.class);
                startActivity(intent);

                //allow the next click after 0.5 seconds.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWillPlayRecordFile = false;
                    }
                },500);
            }
        }
    };

    /**
     * Asks before deleting the pressed recording. The label is its description, or the recording
     * string plus position + 1 when the description is empty, so the third item becomes "... 3".
     * OK shows a progress dialog and starts DeleteRecordThread for that path and position.
     * Returning true consumes the long press, so no item click follows it.
     */
    AdapterView.OnItemLongClickListener mRecordLongListListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mRecordList != null && mRecordList.size() > position) {
                DataContainer.RecordFileInfo content = mRecordList.get(position);
                final String tsPath = content.filePath;
                final int tsIndex = position;
                final String strDelete = DataContainer.getResString(MainActivity.this, R.string.str_delete);
                String strRecord = content.description;
                if (strRecord == null || strRecord.length() == 0) {
                    strRecord = DataContainer.getResString(MainActivity.this, R.string.str_recording) + " " + (tsIndex + 1);
                }
                final String strOK = DataContainer.getResString(MainActivity.this, R.string.str_ok);
                final String strCancel = DataContainer.getResString(MainActivity.this, R.string.stop_scan);
                final String msg = strDelete + " \"" + strRecord + " \"";
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(strDelete)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(msg + ("?"))
                        .setCancelable(false)
                        .setNegativeButton(strCancel, null)
                        .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDialog pd = new ProgressDialog(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                pd.setTitle(strDelete);
                                pd.setMessage(msg);
                                pd.setIndeterminate(true);
                                pd.setCancelable(false);
                                pd.setOnCancelListener(null);
                                // Kept in a field so that onPostExecute can close it once the
                                // delete has finished.
                                mDeletePdialog = pd;

                                mDeletePdialog.show();
                                mDeleteRecordThread = new DeleteRecordThread(MainActivity.this, tsPath, tsIndex);
                                mDeleteRecordThread.execute();
                            }
                        })
                        .create();
                dialog.show();
            }
            return true;
        }
    };

    /**
     * Deletes a recording's TS file, its thumbnail file and its database row off the main thread,
     * then removes the entry at mPosition from the grid.
     */
    class DeleteRecordThread extends AsyncTask<Void, Void, Void> {
        Context context = null;
        String mTSPath = "";
        int mPosition = 0;
        public DeleteRecordThread(Context c, String tsPath, int position) {
            context = c;
            mTSPath = tsPath;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // On the main thread, where the thumbnail pipeline it stops runs.
            stopRecordLoaderWait();
        }

        /**
         * Nothing is deleted when the path is null or empty. Errors while deleting a file are
         * printed and ignored, so the remaining steps still run.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground------>DeleteRecordThread-->1");
            Log.i(TAG, "doInBackground------>DeleteRecordThread-->2");
            if (mTSPath != null && mTSPath.equals("") == false) {
                File tsFile = new File(mTSPath);
                try {
                    if (tsFile.exists()) {
                        tsFile.delete();
                        Log.i(TAG, "Delete TS file-->" + tsFile.getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // delete thumbnail
                SQLiteDatabase sql = DataContainer.getInstance().openRecoredFileDB();
                if (sql != null) {
                    try {
                        String tnpath = DataContainer.getTNPathFromDb(sql, mTSPath);
                        if (tnpath.equals("") == false) {
                            File tnFile = new File(tnpath);
                            if (tnFile.exists()) {
                                tnFile.delete();
                                Log.i(TAG, "Delete TN file-->" + tnFile.getPath());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The database row goes last, after both files.
                if (sql != null) {
                    DataContainer.deleteTNInfoFromDB(sql, mTSPath);
                    Log.i(TAG, "Delete DB:" + mTSPath);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final int pos = mPosition;
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDeleteRecordThread = null;
                        mDeletePdialog.cancel();
                        mDeletePdialog = null;
                        Integer hashcode = null;
                        if (mRecordList != null && mRecordList.size() > pos) {
                            try {
                                hashcode = mRecordList.get(pos).hashCode();
                                mRecordList.remove(pos);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        mRecordGridAdapter.updateList(mRecordList,false,hashcode);
                        mRecordGridAdapter.notifyDataSetChanged();
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mRecordGridAdapter.scrollIdle(mRecordGridView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });

            }
        }
    }
    private DeleteRecordThread mDeleteRecordThread = null;
    private ProgressDialog mDeletePdialog = null;

    public View.OnClickListener recordBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentPage != PAGE_RECORD) {
                mCurrentPage = PAGE_RECORD;
                showCurPage(mCurrentPage);
            }
        }
    };

    public View.OnClickListener epgBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, EpgActivityEx.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    };

    /**
     * With tuner type 1 the parental row and its divider are removed from the layout the first
     * time; mParentalCtrl is then null, so later clicks skip the removal. Afterwards the current
     * panel is rebuilt and the settings page shown.
     */
    public View.OnClickListener settingBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentPage != PAGE_SETTING) {
                if(DataContainer.getTunerType() == 1)
                {
                    if(null != mParentalCtrl)
                    {
                        ((ViewGroup) mParentalCtrl.getParent()).removeView(mParentalCtrl);
                        mParentalCtrl = null;
                    }

                    ImageView divider = (ImageView)findViewById(R.id.divider3);
                    if(null != divider)
                        ((ViewGroup)divider.getParent()).removeView(divider);
                }
                mCurrentPage = PAGE_SETTING;
                showDetails(mCurrentId);
                showCurPage(mCurrentPage);
            }
        }
    };

    /**
     * Stops all thumbnail work. Clearing mIsThumbnaiStarted makes every later pipeline step finish
     * early and makes sendMsgOpenSourceForTN return false. The thumbnail session's listeners are
     * detached, queued pipeline messages are dropped, a file in progress is closed and its waiters
     * woken, and the grid adapter's loader is stopped.
     */
    public void stopRecordLoaderWait() {
        mIsThumbnaiStarted = false;
        CiplContainer.CiplSessionItem csItem = null;
        if (mCiplContainer != null)
        	csItem = mCiplContainer.getSession(CiplContainer.mGTNSessionStr);
        if (csItem != null) {
        	csItem.setMediaPlaybackListener(null);
        	csItem.setThumbListener(null);
        	csItem.setTVCServiceListener(null);
        }
        // The loop covers codes 7 to 12, including PMSG_TN_FINISHED, so the notifyTNTask that
        // message would have run is called directly below.
        for (int i = PMSG_TN_OPENSOURCE; i <= PMSG_TN_TIME_OUT; i++) {
            if (mHandler.hasMessages(i)) {
                mHandler.removeMessages(i); //PMSG_TN_OPENSOURCE == 7
            }
        }
        // A non-null path means a file is in progress and other threads may be blocked on it; with
        // the FINISHED message removed, this call is what wakes them.
        if (mTSFilePath != null) {
            closeGTNSession();
            notifyTNTask();
            Log.i(TAG, Thread.currentThread().getName() + "------>PMSG_TN_FINISHED");
        }
        if (mRecordGridAdapter != null) {
            Log.d(TAG, "mRecordGridAdapter.stopLoader()-->1");
            mRecordGridAdapter.stopLoader();
            Log.d(TAG, "mRecordGridAdapter.stopLoader()-->2");
        }
    }

    /**
     * Runs stopRecordLoaderWait on a new thread and returns at once, so the caller does not wait
     * for the loader to stop.
     */
    private void stopRecordLoaderUnblock() {
        Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stopRecordLoaderWait();
            }
        });
        stopThread.start();
    }

    /**
     * Final step for every thumbnail attempt, whether it succeeded, failed, timed out or was
     * stopped. It detaches the pipeline listeners from the thumbnail session, then wakes the thread
     * waiting on the task object and every thread waiting on mTNLock. Clearing mTSFilePath is what
     * lets the next sendMsgOpenSourceForTN() call proceed.
     */
    private void notifyTNTask() {
        // Reset so that the next file's service-change event is acted on.
        mTVCServiceChanged = false;
        CiplContainer.CiplSessionItem csItem = mCiplContainer.getSession(CiplContainer.mGTNSessionStr);
        if (csItem != null) {
        	csItem.setMediaPlaybackListener(null);
        	csItem.setThumbListener(null);
        	csItem.setTVCServiceListener(null);
        }
        // Wakes the thread waiting on the task object of the file just handled, then drops the
        // reference so the next file starts without one.
        if (mTNTask != null) {
            synchronized(mTNTask) {
                try {
                    mTNTask.notify();
                } catch (Exception e) {
                } finally {
                    mTNTask = null;
                }
            }
        }
        // mTSFilePath is cleared while holding mTNLock, so each woken thread in
        // sendMsgOpenSourceForTN sees null when it re-checks its loop condition.
        if (mTSFilePath != null) {
            synchronized(mTNLock) {
                try {
                    mTNLock.notifyAll();
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                } finally {
                    mTSFilePath = null;
                }
            }
        }
    }

    /**
     * Task object of the file in progress; notifyTNTask calls notify on it when the run ends.
     */
    private ImageLoader.ThumbnailTask mTNTask = null;
    /**
     * Guards handing over mTSFilePath between waiting threads and the main looper.
     */
    private final Object mTNLock = new Object();
    /**
     * Hands one recording to the thumbnail pipeline and returns false when thumbnailing has been
     * stopped or there is no handler. Only one file is processed at a time: while a previous path
     * is still in mTSFilePath, the caller blocks on mTNLock until notifyTNTask() wakes it.
     * mHandler is built during activity construction and so runs on the main looper, which is
     * where that wake-up happens. This method must therefore never be called on the main thread,
     * or the wait can never end.
     */
    public boolean sendMsgOpenSourceForTN(String filePath, ImageLoader.ThumbnailTask tt) {
        boolean ret = false;
        if (mHandler != null) {
            synchronized (mTNLock) {
                // The condition is re-checked after every wake because notifyAll wakes every
                // waiter; the first to get the lock claims the slot and the others see a non-null
                // path and wait again.
                while (mTSFilePath != null) {
                    try {
                        Log.i(TAG, "mTSFilePath.wait()");
                        // Released by notifyAll() in notifyTNTask() when PMSG_TN_FINISHED is
                        // handled. An interrupt is only logged, and the method then carries on.
                        mTNLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // The slot is claimed only while thumbnailing is still on; if stopRecordLoaderWait
                // ran during the wait, the method returns false and queues nothing.
                if (mIsThumbnaiStarted) {
                    Log.i(TAG, "mTSFilePath == null");
                    mTSFilePath = filePath;
                    mTNTask = tt;
                    Message msg = new Message();
                    msg.what = PMSG_TN_OPENSOURCE;
                    msg.obj = filePath;
                    // The path travels with the message to pmsg_tn_opensource, which runs on
                    // mHandler's thread.
                    mHandler.sendMessageDelayed(msg, 0);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * First step of a thumbnail run. The thumbnail session is created on first use and reused
     * afterwards; the three pipeline listeners are attached, the previous source is closed and the
     * file is opened. Any failure along the way, or a stop, goes straight to PMSG_TN_FINISHED so
     * waiting threads are released.
     */
    private void pmsg_tn_opensource(String tsFilePath) {
        if (mIsThumbnaiStarted == false) {
            mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
        } else {
            mTVCServiceChanged = false;
            if (mGTNSession == null) {
                mGTNSession = mCiplContainer.createGTNSession();
            }
            CiplContainer.CiplSessionItem csItem = mCiplContainer.getSession(CiplContainer.mGTNSessionStr);
            if (csItem != null) {
	            csItem.setMediaPlaybackListener(mTNInitEndListener);
	            csItem.setThumbListener(mThumbnailListener);
	            csItem.setTVCServiceListener(mTNTVCServiceListener);
            }

            if (mCiplMgr != null && mGTNSession != null) {
                // The path is sent wrapped in double quotes, so /rec/a.ts is passed as "/rec/a.ts"
                // including the quotes.
                String sourcePath = "\"" + tsFilePath + "\"";
                Log.d(TAG, "pmsg_tn_opensource : " + sourcePath);
                try {
                    // The reused session may still hold the last file, so it is closed before the
                    // new one is opened.
                    mGTNSession.closeSource();
                    CiplError hr = mGTNSession.openSource("file", sourcePath);
                    if (hr.failed()) {
                        mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
                }
            } else {
                mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
            }
        }
    }

    private void pmsg_tn_initended() {
        // After the session reports the end of init: if thumbnailing was stopped the select is not
        // even tried; if selecting service 0 fails the run ends; otherwise a 10 000 ms timeout
        // guards the next step.
        if (mIsThumbnaiStarted == false || mGTNSession.select("service", 0).failed()) {
            closeGTNSession();
            mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
        } else {
            mHandler.sendEmptyMessageDelayed(PMSG_TN_TIME_OUT, 10*1000);
        }
    }

    /**
     * Runs once per file: repeated service-change events are ignored until mTVCServiceChanged is
     * reset. The running timeout is cancelled, the thumbnail command is sent through the manager,
     * and a new 10 000 ms timeout waits for onThumbEnd.
     */
    private void pmsg_tn_tvc_service_changed() {
        if (mTVCServiceChanged) {
            Log.d(TAG, "pmsg_tn_tvc_service_changed --> return");
            return;
        }
        mTVCServiceChanged = true;

        if (mHandler.hasMessages(PMSG_TN_TIME_OUT)) {
            mHandler.removeMessages(PMSG_TN_TIME_OUT);
        }

        if (mIsThumbnaiStarted == false) {
            closeGTNSession();
            mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
        } else {
            mCiplMgr.execute(CiplContainer.mGTNSessionStr, "thumbnail bmp 0");
            Log.d(TAG, "pmsg_tn_tvc_service_changeed         send cmd : (thumbnail bmp)");
            mHandler.sendEmptyMessageDelayed(PMSG_TN_TIME_OUT, 10*1000);
        }
    }

    /**
     * Reached when no expected callback came within 10 s; the source is closed and the run ends so
     * waiting threads are released.
     */
    private void pmsg_tn_time_out() {
        Log.e(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX ----> get thumbnai time out!");
        if (mHandler.hasMessages(PMSG_TN_TIME_OUT)) {
            mHandler.removeMessages(PMSG_TN_TIME_OUT);
        }
        closeGTNSession();
        mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
    }

    /**
     * Last step of a successful run. A null or empty result stores nothing, but the run still
     * ends. Otherwise a record with the thumbnail path and duration is stored under the TS path of
     * this run; mTSFilePath is still set here because notifyTNTask, which clears it, only runs on
     * the queued FINISHED message.
     */
    private void pmsg_tn_get_thumbnail_from_sdk(String tnMemory) {
        if (mHandler.hasMessages(PMSG_TN_TIME_OUT)) {
            mHandler.removeMessages(PMSG_TN_TIME_OUT);
        }

        if (mIsThumbnaiStarted == false) {
            closeGTNSession();
            mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
        } else {
            if (mDataContainer.mTS2ThumbnailMap == null) {
                mDataContainer.mTS2ThumbnailMap = new HashMap<>();
            }
            if (tnMemory != null && tnMemory.equals("") == false) {
                if (mDataContainer.mTS2ThumbnailMap.containsKey(tnMemory)) {
                    mDataContainer.mTS2ThumbnailMap.remove(tnMemory);
                }
                // The duration is turned into text with String.valueOf, so a null Integer would be
                // stored as the text "null".
                Integer durSDK = mGTNSession.getValue("duration");

                DataContainer.RecordFileInfo rfInfo = new DataContainer.RecordFileInfo();
                rfInfo.thumbnailPath = tnMemory;
                rfInfo.durTime = String.valueOf(durSDK);
                mDataContainer.mTS2ThumbnailMap.put(mTSFilePath, rfInfo);
            }
            closeGTNSession();
            mHandler.sendEmptyMessageDelayed(PMSG_TN_FINISHED, 0);
        }
    }

    /**
     * Closes only the source; the session object is kept for the next file and is destroyed in
     * ClearCache.
     */
    private void closeGTNSession() {
        if (mGTNSession != null) {
            Log.i(TAG, "==========================Thumbnail close Source 1");
            mGTNSession.closeSource();
            Log.i(TAG, "==========================Thumbnail close Source 2");
        }
    }

    /**
     * Public on/off switch for the thumbnail pipeline; this class only ever sets it to false.
     */
    public boolean mIsThumbnaiStarted = false;
    /**
     * TS path of the file being thumbnailed, or null when the single slot is free.
     */
    private String mTSFilePath = null;
    /**
     * Second Cipl session used only for thumbnails, created lazily by pmsg_tn_opensource.
     */
    private CiplSession mGTNSession = null;

    /**
     * All tuner setup and thumbnail steps run as messages on this one handler, so they never
     * overlap each other and run in the order they are queued.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PMSG_TVLIVING_PREPARE_DEV: {
                    // Duplicates of this message still queued are dropped, so a burst of requests
                    // opens the device once.
                    removeMessages(PMSG_TVLIVING_PREPARE_DEV);
                    Log.i(TAG, "=================PMSG_TVLIVING_PREPARE_DEV done!");

                    try {
                        // The device is opened only when the session's "origin" is not "living" in
                        // any letter case; otherwise nothing is done. A missing device index or
                        // failed open breaks out without retrying here; onInitEnd handles retries
                        // after failed inits.
                        if(mCiplSession != null && !mCiplSession.getString("origin").equalsIgnoreCase("living")){
                            int deviceIndex = CiplContainer.getDeviceIndex(MainActivity.this, mCiplMgr);
                            if (deviceIndex == -1) {
                                Log.e(TAG, "deviceIndex == -1");
                                break;
                            }
                            CiplError hr = mCiplSession.openSource("device",
                                    String.valueOf(deviceIndex));
                            if (hr.failed()) {
                                Log.e(TAG,
                                        "Cannot openSource: " + hr.errname() + ", source : device");
                                break;
                            }
                            // The session waits for the device before cache path, time mode and
                            // the parental values are applied to it.
                            mCiplSession.waitFor("device");
                            mCiplSession.setValue("timemode", mCiplContainer.getUseStreamTime());
                            DataContainer.getInstance().getTVCachePath();
                            mCiplSession.setCachePath(mDataContainer.getTVCachePath());
                            mAge = ParentalSetting.getInstance().getAge(MainActivity.this);
                            mIsSex = ParentalSetting.getInstance().getBlockSex(MainActivity.this);
                            mIsViolence = ParentalSetting.getInstance().getBlockViolence(MainActivity.this);
                            mIsDrugs = ParentalSetting.getInstance().getBlockDrugs(MainActivity.this);
                            mCiplSession.setValue("parentalage", mAge);
                            setContent();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                // The first time after the devices are opened, the stored scan is restored from
                // the cache path. The channel list is then reloaded, a list refresh is queued, the
                // current page is redrawn, and the saved channel is selected; a negative saved id
                // is clamped to 0, so -1 selects service 0.
                case PMSG_TVLIVING_INIT_CHLIST: {
                    removeMessages(PMSG_TVLIVING_INIT_CHLIST);
                    Log.i(TAG, "=================PMSG_TVLIVING_INIT_CHLIST done!");
                    if (DataContainer.mHasOpenSDKDevices == false) {
                        DataContainer.mHasOpenSDKDevices = true;
                        mCiplSession.setCachePath(mDataContainer.getTVCachePath());
                        mCiplSession.execute("restorescan " + mDataContainer.getTVCachePath());
                    }

                    // The adapter is invalidated before the list is reloaded.
                    if (mChannelListAdapter != null) {
                        mChannelListAdapter.notifyDataSetInvalidated();
                    }

                    mChannelList = mDataContainer.loadDataPctv(104);
                    mHandler.sendEmptyMessageDelayed(PMSG_UPDATE_CHANNEL_LIST, 0);
                    // update channel list;
                    mHandler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            showCurPage(mCurrentPage);
                        }
                    }, 0);

                    if (mCiplSession != null) {
                        int serviceid = mDataContainer.getCurrChID();
                        if(serviceid<0)
                            serviceid = 0;
                        if (mCiplSession.select("service", serviceid).failed()) {
                            Log.e(TAG, "select "+serviceid+" found error");
                        }
                        else {
                            // The channel is recorded as played only when the select succeeds.
                            mDataContainer.setCurPlayedChanID(serviceid);
                            Log.i(TAG, "select "+serviceid+" succeed");
                        }
                    }
                    break;
                }
                // Refreshes the stored channel ids, then starts an environment update unless one
                // is still running: mUpdata stays set until doUpdataFinished clears it.
                case PMSG_UPDATE_CHANNEL_LIST: {
                    mDataContainer.updateChanListId(mDataContainer.loadDataPctv(104));
                    if(mUpdata == null)
                    {
                        mUpdata = new UpdataCurrentEnvInfo(MainActivity.this);
                        mUpdata.setListener(MainActivity.this);
                        mUpdata.execute();
                    }
                    break;
				}
                case PMSG_GET_RECORD_LIST: {
                    mRecordList = mDataContainer.updateRecordFilePctv();
                    break;
                }
                // Opens the recording carried in msg.obj, if any, and clears mWillPlayRecordFile
                // in either case.
                case PMSG_PLAY_RECORD_FILE_ITEM: {
                    removeMessages(PMSG_PLAY_RECORD_FILE_ITEM);
                    if (msg.obj != null) {
                        DataContainer.RecordFileInfo c = (DataContainer.RecordFileInfo) msg.obj;
                        Intent intent = new Intent();
                        intent.putExtra("isLive", false);
                        intent.putExtra("file_path", c.filePath);
                        intent.setClass(MainActivity.this, PlaybackActivity.class);
                        startActivity(intent);
                    }
                    mWillPlayRecordFile = false;
                    break;
                }
                // thumbnail extraction
                case PMSG_TN_OPENSOURCE: {
                    String tsfilePath = (String) msg.obj;
                    pmsg_tn_opensource(tsfilePath);
                    break;
                }
                case PMSG_TN_INITENDED: {
                    pmsg_tn_initended();
                    break;
                }
                case PMSG_TN_TVC_SERVICE_CHANGED: {
                    pmsg_tn_tvc_service_changed();
                    break;
                }
                case PMSG_TN_GET_THUMBNAIL_FROM_SDK: {
                    String tnfilePath = (String) msg.obj;
                    pmsg_tn_get_thumbnail_from_sdk(tnfilePath);
                    break;
                }
                case PMSG_TN_FINISHED: {
                    notifyTNTask();
                    Log.i(TAG, Thread.currentThread().getName() + "------>PMSG_TN_FINISHED");
                    break;
                }
                case PMSG_TN_TIME_OUT: {
                    pmsg_tn_time_out();
                    break;
                }
                // Stores the current scan into the cache path each time the service list changes.
                case PMSG_SERVICE_UPDATE: {
                    Log.d(TAG, "MainActivity:PGD_ServiceInfoUpdated");
                    mCiplSession.setCachePath(mDataContainer.getTVCachePath());
                    mCiplSession.storeScan();
                    break;
                }
                default: break;
            }
            super.handleMessage(msg);
        }
    };

    /*
     * thumbnail extraction
     */
    private boolean mTVCServiceChanged = false;

    /**
     * Only the end of init matters for thumbnails. It is forwarded as a message whatever the
     * success flag says, and the select in pmsg_tn_initended decides whether the run continues.
     */
    private CiplContainer.CiplSessionItem.MediaPlaybackListener mTNInitEndListener = new CiplContainer.CiplSessionItem.MediaPlaybackListener() {
        @Override
		public void onVideoSizeChanged(int width, int height) { }
        @Override
		public void onSignalChanged(String sigStrength) { }
        @Override
        public void onPlaybackEnd() { }
        @Override
      	public void onGetStreamingTime() { }
        @Override
        public void onInitEnd(boolean success) {
            Log.i(TAG, "mTNInitEndListener-->onInitEnd()");
            if (mHandler != null) {
                mHandler.sendEmptyMessage(PMSG_TN_INITENDED);
            } else {
                Log.i(TAG, "mTNInitEndListener-->onInitEnd()-->mHandler==null");
            }
        }
        @Override
		public void onDeinitEnd(boolean success) { }
    };

    /**
     * Forwards the service change as a message, so pmsg_tn_tvc_service_changed runs on mHandler's
     * thread in order with the other pipeline steps.
     */
    private CiplContainer.CiplSessionItem.TVCServiceListener mTNTVCServiceListener = new CiplContainer.CiplSessionItem.TVCServiceListener() {
        @Override
		public void onTVCServiceChanging() { }
        @Override
        public void onTVCServiceChanged() {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(PMSG_TN_TVC_SERVICE_CHANGED);
            }
        }
    };

    /**
     * Forwards the thumbnail result in msg.obj to pmsg_tn_get_thumbnail_from_sdk, again on
     * mHandler's thread.
     */
    private CiplContainer.CiplSessionItem.ThumbListener mThumbnailListener = new CiplContainer.CiplSessionItem.ThumbListener() {
        @Override
        public void onThumbEnd(CiplContainer.CiplSessionItem ciplSessionItem, String tnMemory) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = PMSG_TN_GET_THUMBNAIL_FROM_SDK;
                msg.obj = tnMemory;
                mHandler.sendMessageDelayed(msg, 0);
            } else {
                Log.i(TAG, "mThumbnailListener-->onThumbEnd()-->mHandler==null");
            }
        }
    };

    private CiplContainer mCiplContainer;
    private Cipl mCiplMgr;
    private CiplSession mCiplSession;
    private static final int COLOR_BLACK = 0xFF000000;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private DataContainer mDataContainer;

    /**
     * Result of initialising the live session. On success channel setup is queued. On failure,
     * unless a tuner-type switch is restarting the app, a tuner that is not ready sends the user
     * to the tuner screen, while a ready one retries device preparation 500 ms later.
     */
    @Override
    public void onInitEnd(boolean success) {
        if(success == false)
        {
            if(mRestartApp == false) {
                if(!mDataContainer.checkTunerReady(getApplicationContext())) {
                    if ("SianoMeronWiFi".equals("ITE"))
                        startActivity(new Intent(this, TunerActivity.class));
                    else
                        startActivity(new Intent(this, WifiTunerConnectActivity.class));
                }
                else
                    mHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_PREPARE_DEV, 500);
            }
        } else {
            mHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_INIT_CHLIST, 0);
        }
    }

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
    public void onSignalChanged(String sigStrength) {
    }

    /**
     * Debounces program updates: each one cancels the queued refresh and queues a new one 1000 ms
     * later. For example, updates at 0, 200 and 400 ms lead to a single refresh at 1400 ms.
     */
    @Override
    public void onProgramUpdate() {
        if(mHandler != null) {
            if (mHandler.hasMessages(PMSG_UPDATE_CHANNEL_LIST)) {
                mHandler.removeMessages(PMSG_UPDATE_CHANNEL_LIST);
            }
            mHandler.sendEmptyMessageDelayed(PMSG_UPDATE_CHANNEL_LIST, 1000);
        }
    }

    /**
     * Merges queued store requests into one and sends it at once.
     */
    @Override
    public void onServiceUpdate(){
        if(mHandler != null) {
            if (mHandler.hasMessages(PMSG_SERVICE_UPDATE)) {
                mHandler.removeMessages(PMSG_SERVICE_UPDATE);
            }
            mHandler.sendEmptyMessage(PMSG_SERVICE_UPDATE);
        }
    }

    private UpdataCurrentEnvInfo mUpdata;
    /**
     * Clears mUpdata first, so the next PMSG_UPDATE_CHANNEL_LIST can start a new task. Entries of
     * mChannelList are matched to new rows by chLstConstInfo, and the name and current event
     * fields are copied over; each shown entry is compared with every new row. Results are dropped
     * while the activity is paused or when either list is empty.
     */
    @Override
    public void doUpdataFinished(ArrayList<DataContainer.ChannelInfo> channelList) {
        mUpdata = null;

        if(mIsActivityRun == true && channelList != null && channelList.size() > 0 && mChannelList != null) {
            for (int i = 0; i < mChannelList.size(); i++) {
                DataContainer.ChannelInfo dst = mChannelList.get(i);
                for (int j = 0; j < channelList.size(); j++) {
                    DataContainer.ChannelInfo src = channelList.get(j);
                    if (dst.chLstConstInfo.equals(src.chLstConstInfo)) {
                        dst.channelName = src.channelName;
                        dst.evnStartTime = src.evnStartTime;
                        dst.envEndTime = src.envEndTime;
                        dst.currentEvn = src.currentEvn;
                    }
                }
            }
            // The list is only redrawn when the live page is current and its adapter exists.
            if (mCurrentPage == PAGE_LIVE_TV && mChannelListAdapter != null)
                mChannelListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press exits the whole app and the event is consumed; repeats from a held
        // key and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitApp();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * ClearCache runs first, so the scan is stored and sources closed before the application and
     * tuner are shut down. The process is then killed right after finish(), so lifecycle callbacks
     * that finish() would queue may not get to run.
     */
    public void exitApp() {
        ClearCache();
        SysApplication app = (SysApplication) getApplication();
        app.removeActivity(MainActivity.this);
        app.exit();
        mDataContainer.deinitTuner(MainActivity.this);
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        am.killBackgroundProcesses(getPackageName());
        MainActivity.this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private Toast mToast = null;

    /**
     * Reuses a single Toast, so each call replaces the text shown instead of queueing another
     * message.
     */
    private void showtoastShort(String info)
    {
        if(mToast == null)
            mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setText(info);
        mToast.show();
    }
    /**
     * Action strings handled by mBReceiver; only BROADACTION_PLAYCURRENTSERVICE and
     * BROADACTION_EXIT are in the filter that onCreate registers.
     */
    public static final String BROADACTION_ENTERBACKGROUND = "com.soldalio.enterbackground";
    public static final String BROADACTION_RESUMEFROMBACKGROUND = "com.soldalio.resumefrombackground";
    public static final String BROADACTION_PLAYCURRENTSERVICE = "com.soldalio.playcurrentservice";
    public static final String BROADACTION_EXIT = "com.soldalio.exitapp";
    /**
     * Handles app broadcasts. Play-current opens live playback at the list position of the current
     * channel id, and exit shuts the app down through exitApp. FLAG_ACTIVITY_NO_USER_ACTION keeps
     * the platform from calling onUserLeaveHint on the activity in front, since the user did not
     * start this change.
     */
    BroadcastReceiver mBReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG,"receive action:"+action+" context:"+context);
            if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(BROADACTION_RESUMEFROMBACKGROUND))
            {
                // nothing to do
            }
            else if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(BROADACTION_ENTERBACKGROUND))
            {
                if(mCiplSession != null) {
                    if (mCiplSession.select("service", -2).failed()) {
                        Log.e(TAG, "select -2 found error, close tuner failed");
                    } else {
                        Log.e(TAG, "select -2 OK, close tuner succeed");
                    }
                }
            }
            else if (action.equals(BROADACTION_EXIT))
            {
                Log.i(TAG,"receive BROADACTION_EXIT, context:"+context);

                exitApp();
            }
            else if (action.equals(BROADACTION_PLAYCURRENTSERVICE))
            {
                Log.i(TAG,"receive BROADACTION_PLAYCURRENTSERVICE, context:"+context);

                int curPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
                Intent intentPlay = new Intent();

                intentPlay.putExtra("isLive", true);
                intentPlay.putExtra("servicePosition", curPos);
                intentPlay.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intentPlay.setClass(MainActivity.this, PlaybackActivity.class);

                startActivity(intentPlay);
            }
        }
    };

    /**
     * Shows a title-only dialog telling whether the password change was saved.
     */
    private void promptChangePasswordResult(boolean isOk){
        int strId = R.string.tips_password_changed_ok;
        if (!isOk)
            strId = R.string.tips_password_changed_fail;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(strId);
        AlertDialog dlg = builder.create();
        dlg.show();
    }
    /**
     * Starts PermissionManagerActivity only when the permission check fails, with the same
     * no-user-action flag that the playback broadcast uses.
     */
    private void showPermissionManagerActivity(){
        boolean isPermissionGranted = PermissionManagerActivity.checkPermissions(MainActivity.this);
        if (!isPermissionGranted) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(MainActivity.this, PermissionManagerActivity.class);
            startActivity(intent);
        }
    }
}
