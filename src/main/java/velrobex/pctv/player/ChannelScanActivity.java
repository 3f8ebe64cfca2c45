/*
 * Runs a channel scan on the tuner session, shows its progress, and then shows how many channels
 * were found. onCreate queues PMSG_SCAN_START; the handler registers this activity as the scan
 * listener, works out country and region ids from preferences and sends a startscan command.
 * Session callbacks reach onScanProgress and are turned into handler messages, which move
 * mScanState from SCAN_START to SCAN_DOING and on to SCAN_FINISH, where the result is stored and
 * the button rows swap. Back, pause and tuner state broadcasts go through doReturn, which stops a
 * running scan, and then finish the activity.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import java.util.ArrayList;

public class ChannelScanActivity extends Activity
        implements CiplContainer.CiplSessionItem.ChannelScanProgressListener {
    
    /**
     * Handler message codes: start is posted from onCreate and the rescan button, progress and
     * finish from onScanProgress, and wake lock removal 5000 ms after a finish.
     */
    public static final int PMSG_SCAN_START            = 1;
    public static final int PMSG_SCAN_PROGRESS        = 2;
    public static final int PMSG_SCAN_FINISH           = 3;    
    public static final int PMSG_SCAN_REPEAT        = 4;
    public static final int PMSG_SCAN_REMOVE_WAKE_LOCK    = 5;
    
    /**
     * Passed to doScanChannelFinish, where they only choose a log line.
     */
    private static final int FINISH_NORMAL            = 0;
    private static final int FINISH_STOP            = 1;
    
    private static final String TAG = "ChannelScanActivity";
    
	/**
	 * mScanState moves from SCAN_STOP to SCAN_START when the start command is sent, to SCAN_DOING
	 * on the first progress message, and to SCAN_FINISH when the scan ends or is stopped.
	 */
	private static final int SCAN_STOP					= 0;
    private static final int SCAN_START                	= 1;
    private static final int SCAN_DOING                	= 2;
    private static final int SCAN_FINISH                = 3;
    
	/**
	 * Key passed to CiplContainer.getCiplContainerInstance when the engine is set up.
	 */
	private final String mStrSession="sessionA";
	private CiplContainer mCiplContainer=null;
	private CiplSession mCiplSession = null;
	public DataContainer mDataContainer=null;
	private ProgressBar mProgress;
	private TextView mChannelInfo,mScanningText;
    private RelativeLayout mBackBtn,mStopBtn,mScanRepBtn,mDoneBtn;
    private LinearLayout mBtn_layout1,mBtn_layout2,mLayout3;
    /**
     * Frequencies seen during the current scan, kept as decimal strings so each one is added only
     * once; cleared when the scan finishes.
     */
    private ArrayList<String> mScanFreqList = new ArrayList<String>();
    
    private Cipl mCiplMgr;
	private int mScanState = SCAN_STOP;
	
	private PowerManager.WakeLock mWakeLock = null;
	private void initCiplEngine() {
		// mCiplMgr and mCiplSession both come from the container obtained here, and the handler
		// and buttons reach the session through these fields.
		mCiplContainer=CiplContainer.getCiplContainerInstance(this, mStrSession);
		mCiplMgr= mCiplContainer.getCiplMgr();

		mCiplSession=mCiplContainer.getCiplSession();
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, as Android rejects window features
        // once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ((SysApplication) getApplication()).addActivity(this);

        mDataContainer=DataContainer.getInstance();
        initCiplEngine();
        setContentView(R.layout.scan_start_ex);

        initUI();
        if (mChannelInfo != null) {
        	mChannelInfo.setText(DataContainer.getResString(this, R.string.str_prepare_to_scan));
        }
        if (mHandler != null) {
        	// Queued rather than run inline, so the scan starts only after onCreate has returned
        	// and the views are set up.
        	mHandler.sendEmptyMessageDelayed(PMSG_SCAN_START, 0);
        }
    }

	private void setWakeLockBrightOn() {
		// A lock is only created when none is held by this activity, so repeated onResume calls do
		// not stack locks.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			if(!mWakeLock.isHeld()) {
		        mWakeLock.acquire();	
		        Log.i(TAG, "set wakelock on!");
			}
		}
	}
	
	/**
	 * The field is reset to null after release, so the next setWakeLockBrightOn creates a new
	 * lock.
	 */
	private void setWakeLockBrightOff() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
			Log.i(TAG, "set wakelock off!");
		}
	}
	
	protected void onResume() {
		super.onResume();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The tuner is only checked while the screen is on; if it is not ready or cannot be
		// initialised, the tuner connect screen is opened and the method returns before the state
		// receiver and the wake lock are set up.
		if(pm.isScreenOn()) {
			if(!DataContainer.checkTunerReady(this.getApplicationContext())) {
				if ("SianoMeronWiFi".equals("ITE")) {
					startActivity(new Intent(this, TunerActivity.class));
				}else{
					startActivity(new Intent(this, WifiTunerConnectActivity.class));			
				}
				return;
			} else {
			 	if(!mDataContainer.initTuner(this.getApplicationContext())) {
			 		if ("SianoMeronWiFi".equals("ITE")) {
						startActivity(new Intent(this, TunerActivity.class));
					}else{
						startActivity(new Intent(this, WifiTunerConnectActivity.class));	
					}
			 		
					return;
				}
			}
		}
		
		StateManager.getStateManager().registerReceiver(this, mStateReceiver);
		setWakeLockBrightOn();
	}
	
	/**
	 * Pausing ends the scan screen: a running scan is stopped through doReturn and the activity
	 * finishes, so a scan never keeps running in the background.
	 */
	protected void onPause() {
		StateManager.getStateManager().unregisterReceiver(mStateReceiver);
		super.onPause();
		setWakeLockBrightOff();
		
		doReturn();
		finish();
	}
	
	/**
	 * Any tuner state broadcast stops the scan, closes this screen and opens the tuner connect
	 * screen.
	 */
	private StateReceiver mStateReceiver = new StateReceiver(){
		@Override
		public void onReceive(Context context, int state) {
			ChannelScanActivity.this.doReturn();
			ChannelScanActivity.this.finish();
			if ("SianoMeronWiFi".equals("ITE")) {
			ChannelScanActivity.this.startActivity(new Intent(context, TunerActivity.class));
			}else{
				ChannelScanActivity.this.startActivity(new Intent(context, WifiTunerConnectActivity.class));
			}
		}	
	};

	private void initUI() {
        mBackBtn = (RelativeLayout) findViewById(R.id.back_btn);
        mStopBtn = (RelativeLayout) findViewById(R.id.stop_btn);
        mScanRepBtn = (RelativeLayout) findViewById(R.id.scan_rep_btn);
        mDoneBtn = (RelativeLayout) findViewById(R.id.done_btn);
        mLayout3 = (LinearLayout)findViewById(R.id.layout3);
        mBtn_layout1 = (LinearLayout)findViewById(R.id.btn_layout1);
        mBtn_layout2 = (LinearLayout)findViewById(R.id.btn_layout2);
        
        mProgress = (ProgressBar) findViewById(R.id.scan_progress);
        mChannelInfo = (TextView)findViewById(R.id.channel_info);
        mScanningText = (TextView)findViewById(R.id.text15);
        if (mBackBtn != null) {
            mBackBtn.setOnClickListener(backBtnListener);
        }
        if (mStopBtn != null) {
            mStopBtn.setOnClickListener(stopBtnListener);
        }
        if (mScanRepBtn != null) {
            mScanRepBtn.setOnClickListener(rescanBtnListener);
        }
        if (mDoneBtn != null) {
            mDoneBtn.setOnClickListener(doneBtnListener);
        }
        if (mProgress != null) {
        	// Progress values from the session are set directly on the bar, so the maximum of 100
        	// treats them as percentages; doScanChannelFinish also reads this maximum to fill the
        	// bar.
        	mProgress.setMax(100);
        	mProgress.setFocusable(false);
        }
	}
    // Simple back button listener. Stops scanning and closes this screen
    public View.OnClickListener backBtnListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            ChannelScanActivity.this.doReturn();
            ChannelScanActivity.this.finish();
        }
    };
    
    // Stop Listener. Will stop scanning and update screen
    public View.OnClickListener stopBtnListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Unlike doReturn, the scan listener stays attached here, and the update call below
            // runs the SCAN_FINISH branch, which stores the channels found so far.
            if (SCAN_START == mScanState || SCAN_DOING == mScanState) {
            	if (mCiplSession != null) {
            		mCiplSession.stopScan();
            	}
            	// update scan state
            	mScanState = SCAN_STOP;
            }
            // Queued progress messages would otherwise set mScanState back to SCAN_DOING after the
            // stop.
            if (mHandler != null && mHandler.hasMessages(PMSG_SCAN_PROGRESS)) {
            	mHandler.removeMessages(PMSG_SCAN_PROGRESS);
            }
            mScanState = SCAN_FINISH;
            // Show the finished screen but do not finish activity
            updataScanScreenAndFreqList(0, 0);
        	setWakeLockBrightOff();
        }
    };
    // Simple done button listener. Will go to main screen
    public View.OnClickListener doneBtnListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// The listener is removed from the default session before leaving, so later scan
        	// callbacks do not reach this activity.
        	if (mCiplContainer != null) {
	            mCiplContainer.getSession(CiplContainer.mDefSessionStr).setScanProgressListener(null);
        	}
            ((SysApplication)getApplication()).backToMain();
        }
    };
    
    // Simple Re-scan button listener. Will Start scanning again
    public View.OnClickListener rescanBtnListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// clear
        	if (mChannelInfo != null) {
                mChannelInfo.setText("");
        	}
        	// set values
            if (null != mHandler) {
                // Starting again goes through the same handler path as the first scan; the views
                // below return to the layout used while scanning, progress bar reset to 0.
                mHandler.sendEmptyMessage(PMSG_SCAN_START);
            }
            if (null != mProgress) { 
            	mProgress.setProgress(0);
            	mProgress.setVisibility(View.VISIBLE);
            	View progContainer = findViewById(R.id.scan_progress_container);
            	if (progContainer != null) {
            		progContainer.setVisibility(View.VISIBLE);
            	}
            }
            if (null != mScanningText) {
            	mScanningText.setVisibility(View.VISIBLE);
            }
            if (null != mBtn_layout1) {
                mBtn_layout1.setVisibility(View.VISIBLE);
            }
            if (null != mLayout3) {
                mLayout3.setVisibility(View.GONE);
            }
            if (null != mBtn_layout2) {                
                mBtn_layout2.setVisibility(View.GONE);
            }
        }
    };
    
    // Function used to update screen with scan progress results
    private void updataScanScreenAndFreqList(int progress, int freqKHz) {
		// update scan progress
        if (mProgress != null) {
        	// Zero or negative progress keeps the bar where it is, so the stop button's call with
        	// 0 shows the finish screen without resetting the bar.
        	if (progress <= 0) {
        		progress = mProgress.getProgress();
        	}
        	mProgress.setProgress(progress);
			Log.d(TAG, "Scan Progress position : " + progress);
        }
    	// The value is treated as kHz, e.g. 474000 gives 474.0 shown as "474.0MHz".
    	double freqMHz = freqKHz / 1000.0;
		// update scan status
		if (mScanState == ChannelScanActivity.SCAN_DOING) {
			// update scan freq list
	    	if (mScanFreqList != null) {
	    		int index = 0;
	    		String freStr = String.valueOf(freqKHz);
	    		// Linear search over the stored strings; index ends equal to the size only when
	    		// the frequency has not been seen, and only then is it added.
	    		for ( ; index < mScanFreqList.size(); index++) {
	    			if (mScanFreqList.get(index).equals(freStr)) {
	    				break;
	    			}
	    		}	    		

	    		if (index == mScanFreqList.size()) {
	    			mScanFreqList.add(freStr);
	    		}
	    		Log.d(TAG, "freqHz : " + freqKHz);
	    	}
    		// update text
    		if (mChannelInfo != null) {
    			mChannelInfo.setText(DataContainer.getResString(this, R.string.str_scanning) + " " + freqMHz + "MHz");
    		}

		} else if (mScanState == ChannelScanActivity.SCAN_FINISH) {
			// Reaching this branch stores the scan result, so every path that sets SCAN_FINISH and
			// then calls this method saves the channel list.
			doSaveChannelList();
			if (mScanFreqList != null) {
				mScanFreqList.clear();
			}
	    	// The channel count comes from the session's "nservice" value after the store, not
	    	// from the frequency list.
	    	int chCount =  mCiplSession.getValue("nservice");
            if (null != mProgress) {                
				mProgress.setVisibility(View.GONE);
            	View progContainer = findViewById(R.id.scan_progress_container);
            	if (progContainer != null) {
            		progContainer.setVisibility(View.GONE);
            	}
            }
            if (null != mScanningText) {
				mScanningText.setVisibility(View.GONE);
            }
            if (null != mBtn_layout1) {
                mBtn_layout1.setVisibility(View.GONE);
            }
            if (null != mLayout3) {
                mLayout3.setVisibility(View.VISIBLE);
            }
            if (null != mBtn_layout2) {                
                mBtn_layout2.setVisibility(View.VISIBLE);
            }
            // The count goes on its own line above the label, e.g. 12 gives "12" then a newline
            // and the channels found text.
            String promptStr = "" + chCount + "\n" + DataContainer.getResString(this, R.string.str_channels_found);
			Log.d(TAG, promptStr);
            if (mChannelInfo != null) {
            	mChannelInfo.setText(promptStr);
            }
		}
    }
    
    private void doSaveChannelList() {
		if (mCiplSession != null) {
			CiplError e= CiplError.CI_SOK;
			// The cache path is set before storeScan so the scan is stored in the path
			// DataContainer supplies.
			mCiplSession.setCachePath(mDataContainer.getTVCachePath());
			e=mCiplSession.storeScan();
			// The old channel database is dropped and the stored count saved to preferences only
			// when the store succeeds; the EPG update flag below is set either way.
			if (CiplError.CI_SOK == e) {
				int cnt = mCiplSession.getValue("nservice");
				mDataContainer.dropChDb();
				mDataContainer.updateDataPctv(104);
				DataContainer.setScanedChannelCntToPref(this, cnt);
			}
	        ((SysApplication)getApplication()).setUpdateEPG(true);
		}
    }
    
    private void doScanChannelFinish(int howFinished) {
    	mScanState = SCAN_FINISH;
        if (null != mStopBtn) {
        	mStopBtn.setEnabled(true);
        }
        int progress = 0;
        if (null != mProgress) {
        	// Using the bar's maximum makes the finish screen show a full bar, e.g. 100.
        	progress = mProgress.getMax();
        }
        // Update finish status
        updataScanScreenAndFreqList(progress, 0);

    	// The screen stays bright for 5000 ms after the scan ends so the result can be read, then
    	// the handler releases the wake lock.
    	mHandler.sendEmptyMessageDelayed(ChannelScanActivity.PMSG_SCAN_REMOVE_WAKE_LOCK, 5000);
    	
        switch (howFinished) {
        case ChannelScanActivity.FINISH_NORMAL:
        	Log.d(TAG, "======== finish normal =======");
            break;
        case ChannelScanActivity.FINISH_STOP:
        	Log.d(TAG, "======== finish stop =======");
            break;
		default:
			break;
        }    	
    }
        
    @Override
    public void onScanProgress(boolean bFinish, int nProgress, int nFrequence, boolean bTuned) {
        if (bFinish){
        	mHandler.sendEmptyMessage(ChannelScanActivity.PMSG_SCAN_FINISH);
        } else {
            Message msg=mHandler.obtainMessage();
            msg.what=ChannelScanActivity.PMSG_SCAN_PROGRESS;
            Bundle b=new Bundle();
            b.putInt("curPercent", nProgress);            
            b.putInt("nCurFrequencyHz", nFrequence);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void onDestroy() {
        ((SysApplication) getApplication()).removeActivity(this);
        DataContainer.writeString2Logtxt("onDestroy-->ChannelScanActivity");
        super.onDestroy();
    }
    
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PMSG_SCAN_START:
            	// Removing other queued start messages keeps repeated rescan taps from sending
            	// several start commands.
            	removeMessages(PMSG_SCAN_START);
                if (null != mCiplSession){
                    // set scan progress listener
            		mCiplContainer.getSession(CiplContainer.mDefSessionStr).setScanProgressListener(ChannelScanActivity.this);
            		// set scan region
            		DataContainer.ScanRegion sr = DataContainer.getScanRegionInPref(ChannelScanActivity.this);
            		// With no country saved, the handler breaks out before mScanState changes, so
            		// no scan starts and the screen stays as it was.
            		if (sr.countryName.length() == 0) {
            			break;
            		}
            		int countryID = -1;
            		// A stored country id is used as-is; otherwise the id is looked up by name,
            		// with the name "Other" looked up as "Europe". A negative id stops here.
            		if (sr.countryId.length() > 0) {
                    	mCiplSession.show("country");
	        			countryID = Integer.parseInt(sr.countryId);
            		} else {
            			//change other to Europe
            			if (sr.countryName.equals("Other")) {
                	    	countryID = mDataContainer.getCountryId("Europe");
            			} else {
	            	    	countryID = mDataContainer.getCountryId(sr.countryName);
            			}
            		}
        			if (countryID < 0) {
        				break;
        			}
        	    	int regionId = -1;
        			// A stored region id is used as-is; otherwise the first region of the country
        			// is taken, and a negative result stops the start.
        			if (sr.regionId.length() > 0) {
        				regionId = Integer.parseInt(sr.regionId);
        			} else {
        				regionId = mDataContainer.getFirstRegionId(countryID);
        			}
        			if (regionId < 0) {
        				break;
        			}
        			// The command carries both ids, e.g. country 3 and region 0 give "startscan
        			// region 3 0".
        			mCiplSession.execute("startscan region " + countryID + " " + regionId);
                }
                // This line is also reached when mCiplSession is null, so the state shows a
                // started scan even though no command was sent.
                mScanState = SCAN_START;
                if (mChannelInfo != null) {
                	mChannelInfo.setText(DataContainer.getResString(ChannelScanActivity.this, R.string.str_start_to_scan));
                }
                break;
            case PMSG_SCAN_PROGRESS:
            	Log.d(TAG, "PMSG_SCAN_PROGRESS");
            	// The first progress message moves the state to SCAN_DOING, which the update
            	// method needs to record frequencies.
            	mScanState = SCAN_DOING;
                int scanProgress = msg.getData().getInt("curPercent");
                int freqKHz = msg.getData().getInt("nCurFrequencyHz");
                updataScanScreenAndFreqList(scanProgress, freqKHz);
                break;
            case PMSG_SCAN_FINISH:
            	Log.d(TAG, "PMSG_SCAN_FINISH");
            	doScanChannelFinish(FINISH_NORMAL);
                break;  
            case PMSG_SCAN_REMOVE_WAKE_LOCK:
            	setWakeLockBrightOff();
            	break;
            }            
        }        
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events are skipped so a held back key stops the scan only once, before the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {	
        	doReturn();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void doReturn() {
        // Only a started or running scan is stopped; if the scan has already finished or never
        // started, only the queued progress messages are cleared.
        if (SCAN_START == mScanState || SCAN_DOING == mScanState) {
        	if (mCiplSession != null) {
        		// Detached first, so the scan end the stop causes does not save the list.
        		mCiplContainer.getSession(CiplContainer.mDefSessionStr).setScanProgressListener(null);
        		mCiplSession.stopScan();
        	}
        	// update scan state
        	mScanState = SCAN_FINISH;
        }
        // A queued progress message would set mScanState back to SCAN_DOING after the stop, so
        // pending ones are dropped.
        if (mHandler != null && mHandler.hasMessages(PMSG_SCAN_PROGRESS)) {
        	mHandler.removeMessages(PMSG_SCAN_PROGRESS);
        }
    }
}
