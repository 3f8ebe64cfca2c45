/*
 * Prepares a channel scan. It shows the saved scan region, lets the user pick another country from
 * a RegionChoosePop, and opens ChannelScanActivity from the scan button. onResume checks the
 * tuner, registers for state changes and posts either the device-preparation message or the
 * region-list message to mHandler; onInitEnd also posts the region-list message on success.
 * Choosing a country whose tuner type differs from the current one asks for confirmation and runs
 * RestartTask, which sets mRestartApp so that later state changes restart the whole application.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import java.util.ArrayList;

public class ScanPrepareActivity extends Activity implements
		CiplContainer.CiplSessionItem.MediaPlaybackListener {
	private static final String TAG = "ScanPrepareActivity";
	
	// messages
	private static final int PMSG_TVLIVING_PREPARE_DEV = 1;
	/**
	 * Message ids handled by mHandler, both posted from onResume and the region one also from
	 * onInitEnd.
	 */
	private static final int PMSG_INIT_REGIONLIST = 2;

	// data
	private CiplContainer mCiplContainer;
	private Cipl mCiplMgr;
	private CiplSession mCiplSession;
	public DataContainer mDataContainer = null;

	private RelativeLayout mBackBtn;
	private RelativeLayout mScanBtn;
	private RelativeLayout mSpinnerBtn;
	private TextView mChoosenText;
	private RegionChoosePop	mCountryChoosePop = null;
	private RegionChoosePop	mRegionChoosePop = null;
	private ArrayList<DataContainer.ScanRegion> mCountryList = null;

	@SuppressWarnings("unused")
	private final String mStrSession = "sessionA";

	/**
	 * On a tuner state notification, restarts the application if a tuner-type switch has begun;
	 * otherwise closes this screen and starts a tuner connection activity.
	 */
	private StateReceiver mStateReceiver = new StateReceiver() {
                        @Override
                            public void onReceive(Context context, int wParam) {
                            	if(mRestartApp){
                            		((SysApplication) getApplication()).restart();
                            	}
                            	else{
                            		 finish();
                                     
                                     if("SianoMeronWiFi".equals("ITE")){
                                         startActivity(new Intent(context, TunerActivity.class));          
                                     }else
                                     {       
                                         startActivity(new Intent(context, WifiTunerConnectActivity.class)); 
                                     }
                            	}

                            }                    
                    };

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Opens the tuner device as the session's source. Each failed step logs and breaks out
			// without building the region list; that happens only when the region message arrives.
			case PMSG_TVLIVING_PREPARE_DEV:
				CiplError hr;
				Log.i(TAG, "=================PMSG_TVLIVING_PREPARE_DEV done!");
				try {
					if (mCiplSession == null) {
						break;
					}
					// A session whose origin is "living" (any case) is left unchanged.
					if (mCiplSession.getString("origin").equalsIgnoreCase(
							"living")) {
						break;
					}
					int deviceIndex = CiplContainer.getDeviceIndex(ScanPrepareActivity.this, mCiplMgr);
					if (deviceIndex == -1) {
						Log.e(TAG, "deviceIndex == -1");
						break;
					}
					
					hr = mCiplSession.openSource("device", String.valueOf(deviceIndex));
					if (hr.failed()) {
						Log.e(TAG, "Cannot openSource: " + hr.errname()
								+ ", source : device");
						break;
					}

					mCiplSession.waitFor("device");
					// Time mode and cache path are applied only after waiting on the device
					// source.
					mCiplSession.setValue("timemode", mCiplContainer.getUseStreamTime());
					
					mCiplSession.setCachePath(mDataContainer.getTVCachePath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case PMSG_INIT_REGIONLIST:
				// mHasOpenSDKDevices is static, so this restore runs once per process: the cache
				// path is set and the restorescan command is run on it.
				if (!DataContainer.mHasOpenSDKDevices) {
					DataContainer.mHasOpenSDKDevices = true;
					mCiplSession.setCachePath(mDataContainer.getTVCachePath());
					mCiplSession.execute("restorescan " + mDataContainer.getTVCachePath());
				}
				 
				// The popup and country list are created lazily and kept across messages, while
				// the list and listener are reattached each time.
				if (mCountryChoosePop == null) 
					mCountryChoosePop = new RegionChoosePop(ScanPrepareActivity.this);

				if (mCountryList == null)	
					mCountryList = mDataContainer.loadScanCountry();
			
				mCountryChoosePop.setRegionList(mCountryList);
				mCountryChoosePop.setOnItemListener(mCountryChooseListener);

				
				DataContainer.ScanRegion sr;
				boolean needUpdate = true;
				// The saved region is kept only if its name matches a country exactly
				// (case-sensitive) and its type equals the current tuner type.
				sr = mDataContainer.getScanRegionInPref(ScanPrepareActivity.this);
				
				//查询保存的区域名是否存在于国家列表中
				for(DataContainer.ScanRegion item: mCountryList){
					if(sr.countryName.compareTo(item.countryName) == 0){ 
						needUpdate = false;
						break;
					}					
				}
				
				if(mDataContainer.getTunerType() != sr.type) {
					needUpdate = true;
				}
				if(needUpdate){ //没有相应的区域名，按调谐器类型更新为默认区域
					// Tuner type 1 picks the last country in the list, and type 2 picks the first
					// entry whose type is 2. With another type, or no type-2 entry, sr stays the
					// saved region and nothing is written. For example, with a saved name missing
					// from a five-entry list and tuner type 1, entry 4 is saved and shown.
					final int tunerType = DataContainer.getTunerType(); 
					
					if(tunerType == 1){
						sr = mCountryList.get(mCountryList.size() - 1);
						mDataContainer.setScanRegionInPref(ScanPrepareActivity.this, sr);
					}

					if(tunerType == 2){
						for(DataContainer.ScanRegion item: mCountryList){
							if(item.type == 2){
								sr = item;
								mDataContainer.setScanRegionInPref(ScanPrepareActivity.this, sr);							
								break;
							}
						}
				}
				}
				mChoosenText.setText(sr.countryNameStrId);	
				mChoosenText.setSingleLine();
				mChoosenText.setSelected(true);									
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void initCiplEngine(Context context) {
		// The manager and session both come from the shared container for the session named by
		// mStrSession.
		mCiplContainer = CiplContainer.getCiplContainerInstance(context, mStrSession);
		mCiplMgr = mCiplContainer.getCiplMgr();
		mCiplSession = mCiplContainer.getCiplSession();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Requesting the no-title feature must come before setContentView, which this order keeps.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		((SysApplication) getApplication()).addActivity(this);
		initCiplEngine(this);
		mDataContainer = DataContainer.getInstance();		
		setContentView(R.layout.scan_prepare_ex);
		initUI();
		
	}

	protected void onResume() {
		super.onResume();
		// In local mode the screen closes at once and nothing is registered.
		if(((SysApplication) getApplication()).localMode()) {
			finish();
		} else {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Tuner checks run only while the screen is on. A tuner that is not ready or fails to
		// initialize starts the tuner connection screen and returns before the listener and state
		// receiver are registered.
		if (pm.isScreenOn()) {
			if (!mDataContainer.checkTunerReady(getApplicationContext())) {
				if("SianoMeronWiFi".equals("ITE")){
					startActivity(new Intent(this, TunerActivity.class));
					return;
				}else
				{
					startActivity(new Intent(this, WifiTunerConnectActivity.class)); 
					return;
				}	
			}	
			
			if (!mDataContainer.initTuner(getApplicationContext())) {
			    if("SianoMeronWiFi".equals("ITE")){
                    startActivity(new Intent(this, TunerActivity.class));          
                    return;
                }else
                {       
                    startActivity(new Intent(this, WifiTunerConnectActivity.class)); 
                    return;
                } 
			}
		}

		// Registering on the default session routes onInitEnd here. Zero-delay messages run on a
		// later pass of the main looper, after onResume returns.
		mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(this);
		if (!mDataContainer.mHasOpenSDKDevices) {
			mHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_PREPARE_DEV, 0);
		} else {
			mHandler.sendEmptyMessageDelayed(PMSG_INIT_REGIONLIST, 0);
		}
                    
                    StateManager.getStateManager().registerReceiver(this, mStateReceiver);
		}
	}
	protected void onPause() {
		// Undoes the registration made in onResume.
		StateManager.getStateManager().unregisterReceiver(mStateReceiver);
		super.onPause();
	}
    protected void onDestroy() {		
		((SysApplication)getApplication()).removeActivity(this);
		DataContainer.writeString2Logtxt("onDestroy-->ScanPrepareActivity");
		
		super.onDestroy();		
	}
	
	
	private void switchTunerTypeDialog(int  selectRegion) {
		// Stored because the OK handler and RestartTask read the index later. The dialog cannot be
		// cancelled by back or an outside touch, only by its buttons.
		mSelectedRegion = selectRegion;
		AlertDialog.Builder dialog = new AlertDialog.Builder(ScanPrepareActivity.this);
		AlertDialog alertDialog;
		String message = "Will reboot tuner and application to support DTV on " + mCountryList.get(selectRegion).countryName;
		dialog.setMessage(message).setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				// The new region is saved before the restart task starts.
				mDataContainer.setScanRegionInPref(ScanPrepareActivity.this, mCountryList.get(mSelectedRegion));
				new RestartTask().execute();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertDialog = dialog.create();
		alertDialog.show();
	}
        private int mSelectedRegion = -1;
	private AdapterView.OnItemClickListener mCountryChooseListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
			 			
			// A country that needs a different tuner type leaves the popup open and asks for
			// confirmation. Otherwise the popup closes and the choice is saved and shown at once.
			if (mDataContainer.getTunerType() != mCountryList.get(position).type) {
				//do reboot action hereafter
				switchTunerTypeDialog(position);
			}
			else {
				if (mCountryChoosePop.isShowing())
					mCountryChoosePop.dismiss();
				mDataContainer.setScanRegionInPref(ScanPrepareActivity.this, mCountryList.get(position));
				mChoosenText.setText(mCountryList.get(position).countryNameStrId);
				mChoosenText.setSingleLine();
				mChoosenText.setSelected(true);
			}
		}
	};
	
	private boolean mRestartApp = false;
    /**
     * Performs the tuner switch off the UI thread; the progress and result types are unused.
     */
    class RestartTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog is not dismissed anywhere in the task and stays up while the switch
            // runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanPrepareActivity.this);
            builder.setMessage("Tuner Rebooting");
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
        	// Set before the SDK is closed: from here on, the state receiver restarts the
        	// application and onInitEnd(false) no longer finishes the activity.
        	mRestartApp = true;
        	((SysApplication)getApplication()).closeSDK();
            // The tuner mode is taken from the chosen country's type, found through
            // mSelectedRegion.
            mDataContainer.setTunerModeInPref(ScanPrepareActivity.this,
                    mCountryList.get(mSelectedRegion).type);
            
            int deviceIndex = CiplContainer.getDeviceIndex(ScanPrepareActivity.this, mCiplMgr);
            if (deviceIndex != -1) 
            	mCiplSession.openSource("device", String.valueOf(deviceIndex)).succeeded();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

	public View.OnClickListener mBackBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	
	public View.OnClickListener mScanBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ScanPrepareActivity.this,ChannelScanActivity.class);
			startActivity(intent);
		}
	};

	public View.OnClickListener mSpinnerBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mCountryChoosePop != null && !mCountryChoosePop.isShowing())
				mCountryChoosePop.show();
		}			
	};
	
	private void initUI() {
		mBackBtn = (RelativeLayout) findViewById(R.id.back_btn);
		mScanBtn = (RelativeLayout) findViewById(R.id.scan_btn);
		mSpinnerBtn = (RelativeLayout) findViewById(R.id.spinner_btn);
		mChoosenText = (TextView) findViewById(R.id.choose_tv);
		
		// Shows the saved region right away; it is checked against the country list only when the
		// region message is handled.
		DataContainer.ScanRegion sr = mDataContainer.getScanRegionInPref(ScanPrepareActivity.this);
		mChoosenText.setText(sr.countryNameStrId);
		mChoosenText.setSingleLine();
		mChoosenText.setSelected(true);
		
		// Buttons missing from the layout are skipped rather than wired.
		if (mBackBtn != null) {
			mBackBtn.setOnClickListener(mBackBtnListener);
		}

		if (mScanBtn != null) {
			mScanBtn.setOnClickListener(mScanBtnListener);
		}
		if (mSpinnerBtn != null) {
			mSpinnerBtn.setOnClickListener(mSpinnerBtnListener); 
		}
	}


	public void onInitEnd(boolean success) {
		
		// Success builds the region list. Failure, unless a tuner switch has begun, closes this
		// screen and starts a tuner connection activity.
		if(success) {
			mHandler.sendEmptyMessageDelayed(PMSG_INIT_REGIONLIST, 0);	
		}
		else {
			
			if (!mRestartApp) {
			 finish();
			 
			 if("SianoMeronWiFi".equals("ITE")){
                 startActivity(new Intent(this, TunerActivity.class));          
             }else
             {       
            	 startActivity(new Intent(this, WifiTunerConnectActivity.class)); 
             }
			}
		}
		
	}


	public void onDeinitEnd(boolean success) {
		
	}


	public void onPlaybackEnd() {
		
	}


	public void onVideoSizeChanged(int videoWidth, int videoHeight) {
		
	}




	@Override
	public void onGetStreamingTime() {
		
	}
	
	@Override
	public void onSignalChanged(String signal) {
		
	}

	

	}
