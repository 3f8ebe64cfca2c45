/*
 * Plays a live TV service or a local media file through a Cipl session from CiplContainer, adding
 * a control bar, channel list, subtitles, recording and parental blocking. onCreate reads the
 * "isLive" extra, initCiplEngine picks the live default session or a new record session and
 * registers this activity as its listener, and a delayed message polls every 100 ms until the
 * surface reaches SF_CHANGED before preparing playback. Engine callbacks mostly post PMSG codes to
 * mHandler, which does the session and view work on the main thread; PMSG_PLAY_START is the one
 * way into doStartPlayFile. onPause stops playback and saves what to restore in mResumeData, and
 * PMSG_RESUME_PLAYING restarts it.
 */
package velrobex.pctv.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import java.util.ArrayList;

public class PlaybackActivity extends Activity
		implements SurfaceHolder.Callback,
		CiplContainer.CiplSessionItem.MediaPlaybackListener,
		CiplContainer.CiplSessionItem.TVCSubtitleListener,
		CiplContainer.CiplSessionItem.MPLSubtitleListener,
		CiplContainer.CiplSessionItem.ServiceInfoUpdateListener,
		CiplContainer.CiplSessionItem.ProgramInfoUpdateListener,
		UpdataCurrentEnvInfo.UpdataEnvInfoListener,
		CiplContainer.CiplSessionItem.TVCParentalListener {

	private static final String TAG           			  = "PlaybackActivity";
	
	private ChannelListAdapter	 mChannelListAdapter;
	private ListView             mChannelListView;
	private Cipl				 mCiplMgr	= null;
	private CiplSession 		 mCiplSession = null;
	private CiplContainer		 mCiplContainer = null;
	private PlaybackControl      mPbControl;
	private String               mFilepath;									//for local file play
	private SurfaceView          mSurfaceView;                               //for image display
	private SurfaceHolder        mSurfaceHolder;
	/**
	 * Stays -1 until initUI sets MEDIA_STATE_LOCAL_STOP, even in live mode; responseOnPause
	 * returns early for live playback while it is still -1.
	 */
	private int 				 mPlayState 		= -1;
	/**
	 * LOCAL_* states describe file playback and LIVING_* live playback; the rec/play button and
	 * the channel-switch paths act differently for each, and the button image is kept in step with
	 * every change.
	 */
	private static final int MEDIA_STATE_LOCAL_PLAY    = 0;
	private static final int MEDIA_STATE_LOCAL_PAUSE   = 1;
	private static final int MEDIA_STATE_LOCAL_STOP    = 2;
	private static final int MEDIA_STATE_LIVING_PLAY   = 3;
	private static final int MEDIA_STATE_LIVING_STOP   = 4;
	
	/**
	 * MEDIA_SOURCE_TVFILE marks a .trp or .ts file, which doStartPlayFile treats like live TV by
	 * selecting a service and resetting subtitles before playing.
	 */
	private final int MEDIA_SOURCE_LOCALFILE = 0;
	private final int MEDIA_SOURCE_TVFILE 	= 1;
	private final int MEDIA_SOURCE_TVLIVING	= 2;
	private int mCurMediaSourceType = MEDIA_SOURCE_LOCALFILE; //source type

	/**
	 * Guards freeResource so listener removal, message purge and record-session teardown run once,
	 * even though onDestroy may follow an earlier exit.
	 */
	private boolean mIsFreed		  = false;
	private boolean mIsLiving         = false;					//living play or video play list
	/**
	 * Service count read from the session's "nservice" value; channel switching by list click or
	 * fling is refused while it is 0.
	 */
	private int                             mServiceCnt				= 0;
	/**
	 * Index into mChannelList, not a service id; getServiceIdFromList turns it into the channelId
	 * the session selects.
	 */
	private int                             mCurrServicePos			= 0;
	/**
	 * Target index held while the recording-confirmation dialog is open; Cancel resets it to
	 * mCurrServicePos and OK copies it into mCurrServicePos.
	 */
	private int                             mNextServicePos			= 0;
	/**
	 * Set when PMSG_SERVICE_INFO_UPDATED stores a scan and cleared by the next live start in
	 * doStartPlayFile.
	 */
	private boolean						mServiceInfoUpdated	= false;
	
	/**
	 * Each code is PMSG_HEAD plus a consecutive offset, giving values 1 through 27 with no gaps,
	 * which the purge loop in freeResource relies on.
	 */
	public static final int PMSG_HEAD                      = 1;
	public static final int PMSG_PLAY                      = PMSG_HEAD + 0;
	public static final int PMSG_PAUSE                     = PMSG_HEAD + 1;
	public static final int PMSG_STOP                      = PMSG_HEAD + 2;
	public static final int PMSG_PLAY_LIVE                 = PMSG_HEAD + 3;
	public static final int PMSG_LOCAL_PLAY_END            = PMSG_HEAD + 4;
	public static final int PMSG_CHANNEL_DOWN              = PMSG_HEAD + 5;
	public static final int PMSG_CHANNEL_UP                = PMSG_HEAD + 6;
	public static final int PMSG_PLAY_END                  = PMSG_HEAD + 7;
	public static final int PMSG_PLAY_PREPARE              = PMSG_HEAD + 8;
	public static final int PMSG_PLAY_START                = PMSG_HEAD + 9;
	public static final int PMSG_RESUME_PLAYING            = PMSG_HEAD + 10;
	public static final int PMSG_DTV_SIGNAL_CHANGED        = PMSG_HEAD + 11;
	public static final int PMSG_ADJUST_ASPECT_RATIO       = PMSG_HEAD + 12;
	public static final int PMSG_DRAW_TVC_SUBTITLE         = PMSG_HEAD + 13;
	public static final int PMSG_CLEAR_TVC_SUBTITLE        = PMSG_HEAD + 14;
	public static final int PMSG_DRAW_MPL_SUBTITLE         = PMSG_HEAD + 15;
	public static final int PMSG_UPDATE_VIDEOSRC_INFO      = PMSG_HEAD + 16;
	public static final int PMSG_SERVICE_INFO_UPDATED      = PMSG_HEAD + 17;
	public static final int PMSG_UPDATE_CHANNEL_TITLE      = PMSG_HEAD + 18;
	public static final int PMSG_VIDEO_NOT_SUPPORTED       = PMSG_HEAD + 19;
	public static final int PMSG_VIDEO_ENCRYPTED_TIME_END  = PMSG_HEAD + 20;
	public static final int PMSG_TSFILE_CREATED			   = PMSG_HEAD + 21;
	public static final int PMSG_CONTENT_BLOCKED_BY_PARENTAL_CONTROL	= PMSG_HEAD + 22;
	public static final int PMSG_CONTENT_PASS_BY_PARENTAL_CONTROL		= PMSG_HEAD + 23;
	public static final int PMSG_SEEK						= PMSG_HEAD + 24;
	public static final int PMSG_LOCAL_FILE_INIT_END		= PMSG_HEAD + 25;
	public static final int PMSG_EXIT_ACTIVITY				= PMSG_HEAD + 26;
	/**
	 * Must equal the highest PMSG code. freeResource removes messages from PMSG_HEAD up to this value.
	 */
	public static final int PMSG_END                       = PMSG_HEAD + 26;
	
	

	/**
	 * surfaceCreated sets SF_CREATED, surfaceChanged SF_CHANGED and surfaceDestroyed SF_DELED; the
	 * live-start, file-prepare and resume paths poll until SF_CHANGED, while doStartPlayFile only
	 * waits for a state other than SF_DELED.
	 */
	private static final int SF_DELED 		= 0;
	private static final int SF_CREATED 	= 1;
	private static final int SF_CHANGED 	= 2;
	private int mSurfaceState = SF_DELED;
	
	private GestureDetector mGestureDetector = null;
	private View mSubTitleContainer 		= null;
	private ImageView mSubTitleTvc 			= null;
	private TextView mSubTitleMpl 			= null;
	private String mMPLSubtitleFile			= null;
	/**
	 * Width over height parsed from the aspect field of "videoinfo"; 0 means unknown, so
	 * layoutSurfaceOfHor leaves the layout alone and SaveRecordedFile stores 1.0 instead.
	 */
	private float mVideoSrcRatio			= 0.0f;
	/**
	 * True between a successful start and stop of recording in doRecordToggle; closing, pausing,
	 * switching decoders and switching channels stop recording first.
	 */
	private boolean mIsRecording			= false;
	private TextView mPromptTv				= null;
	private DataContainer mDataContainer	= null;
	/**
	 * True only between onResume and onPause; doUpdataFinished drops results that arrive outside
	 * that window.
	 */
	private boolean mIsActivityRun			= false;
	private ImageView mRecAnim				= null;
	

	
	private ArrayList<DataContainer.ChannelInfo> mChannelList    = null;
	/**
	 * Set while openSource waits for onInitEnd; exitActivity refuses to finish and shows a toast
	 * while it is set.
	 */
	private boolean mOpenFileInProgress = false;
	
	
	private ImageView mBackgroundView = null;
	/**
	 * Set when the screen turns off during playback; onResume then only flags a pending resume,
	 * and the restart waits for a tap on mBackgroundView.
	 */
	private boolean mBackFromResume = false;
	
	/**
	 * Screen events; only ACTION_SCREEN_OFF changes state, and the screen-on branch only logs.
	 */
	BroadcastReceiver mScreenStatesReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String strAction = intent.getAction();
            Log.i(TAG, "Receive Action: " + strAction);
            if(strAction.equals(Intent.ACTION_SCREEN_ON))
            {
            	Log.i(TAG, "Receive Action: ACTION_SCREEN_ON");
            }
            else if(strAction.equals(Intent.ACTION_SCREEN_OFF))
            {
            	Log.i(TAG, "Receive Action: ACTION_SCREEN_OFF");
            	// A locally paused file is left as is; any other state hides the control bar,
            	// shows the resume overlay and collapses the surface to zero size.
            	if(mPlayState!=MEDIA_STATE_LOCAL_PAUSE)
            	{
            		hideControlBar();
                	mBackgroundView.setVisibility(View.VISIBLE);
                	setSurfaceSize(0, 0, 0, 0);
                	// Marking the surface SF_CHANGED lets responseResumePlaying go ahead without
                	// waiting for a surface callback, and mBackFromResume makes onResume hold the
                	// restart until the overlay is tapped.
                	mSurfaceState = SF_CHANGED;
                	mBackFromResume = true;
            	}
            }
        }   
    };
    
	private View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener()
    {
		@Override
		public void onSystemUiVisibilityChange(int visibility)
    	{
			// Show the control bar again once the navigation bar is no longer hidden.
			if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
			{
				mPbControl.show();
			}
			
			// The visible display frame changes with the system bars, so the video box is
			// recomputed from it on every visibility change.
			layoutSurfaceOfHor();
    	}
    };
	
	/**
	 * Replaces the surface view's layout with an absolute box; the MATCH_PARENT values passed to
	 * the constructor are overwritten by nWidth and nHeight, so (0, 0, 0, 0) collapses the view
	 * entirely.
	 */
	void setSurfaceSize(int x, int y, int nWidth, int nHeight)
	{
		RelativeLayout containerView = (RelativeLayout)findViewById(R.id.surface_container);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		param.leftMargin = x;
		param.topMargin = y;
		param.width = nWidth;
		param.height = nHeight;
		containerView.updateViewLayout(mSurfaceView, param);  
	}
	
	/**
	 * Null-safe; dismisses the control bar only when it is showing.
	 */
	private void hideControlBar()
	{
		if (null != mPbControl)
		{
			if(mPbControl.isShowing())
			{
				mPbControl.dismiss();	
			}
		}			
	}
	
	/**
	 * Read from SysApplication in each onResume; when true, the tuner checks and the StateManager
	 * registration are skipped.
	 */
	private boolean m_LocalMode = false;
	/**
	 * Reacts to any state broadcast from StateManager, whatever its value, by leaving this screen
	 * and starting a tuner activity.
	 */
	private StateReceiver mStateReceiver = new StateReceiver() {
        @Override
        public void onReceive(Context context, int state) {

        	exitActivity();
            
			if ("SianoMeronWiFi".equals("ITE"))
			{
				startActivity(new Intent(context, TunerActivity.class));
			}
			else
			{
				startActivity(new Intent(context, WifiTunerConnectActivity.class));
			}
        }
    };
    /**
     * Stored in the default SharedPreferences under "aspect_ratio_mode"; the display button only
     * toggles between STRETCH and LETTERBOX, and a stored CROPPING value makes that button do
     * nothing while layoutSurfaceOfHor still honours it.
     */
    public static final int DISPLAY_STRETCH = 0;
    public static final int DISPLAY_LETTERBOX = 1;
    public static final int DISPLAY_CROPPING = 2;
    
    /**
     * Snapshot taken by responseOnPause: bResumePlay says whether responseResumePlaying should
     * restart, and nPrevplayStatus which state to restore.
     */
    static class ResumeStatusData
	{
		ResumeStatusData(boolean resumePlay, int resumePosition, int prevPlayStatus)
		{
			bResumePlay = resumePlay;
			nResumePosition = resumePosition;
			nPrevplayStatus = prevPlayStatus;
		}
		boolean bResumePlay;
		int		nResumePosition;
		int		nPrevplayStatus;//play or live
		
		/**
		 * Back to "nothing to resume": no restart and a stopped state, so a later
		 * PMSG_RESUME_PLAYING does nothing unless something sets bResumePlay again.
		 */
		public void clearResumeData() 
		{
			bResumePlay = false;
			nResumePosition = 0;
			nPrevplayStatus = MEDIA_STATE_LOCAL_STOP;
		}
	};
 	
 	private ResumeStatusData mResumeData = new ResumeStatusData(false, 0, MEDIA_STATE_LOCAL_STOP); 	
	/**
	 * While false, responseOnPause stops live or file playback when the activity pauses; when
	 * true, playback is left running.
	 */
	private Boolean mShouldPlayBackground = false;
	
	/**
	 * Minimum horizontal travel in pixels for a fling to switch channels; a 40 px swipe is ignored
	 * and a 60 px swipe switches.
	 */
	private final int HORIZONTAL_FLING_THRESHOLD = 50;
	/**
	 * Only fling and single tap do anything; the other gesture callbacks are empty or return
	 * false.
	 */
	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener()
	{
		public boolean onDown(MotionEvent e)
		{
			return false;
		}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)	
		{
			return onFling2SwitchChannel(e1,e2);
		}
		public void onLongPress(MotionEvent e){}
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){return false;}
		public void onShowPress(MotionEvent e){}
		// A tap toggles the control bar; when showing it, the volume display is refreshed 200 ms
		// later through mHandler rather than at once.
		public boolean onSingleTapUp(MotionEvent e)
		{
			if(null != mPbControl )
			{
				if(mPbControl.isShowing())
	    		{
					mPbControl.dismiss();
	    		}
				else
				{
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() 
						{
							mPbControl.updateVolume();
						}
					}, 200);
					mPbControl.show();
				}
			}
			return false;
		}
	};
	
	View.OnClickListener mReturnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			exitActivity();
		}
	};
	
	/**
	 * The button image always shows the mode a tap would switch to: after switching to LETTERBOX
	 * it shows the stretch icon, and the reverse for STRETCH.
	 */
	View.OnClickListener mDisplayListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int flag = getAspectRatio();
			
			if (flag == DISPLAY_STRETCH)
			{
				setAspectRatio(DISPLAY_LETTERBOX);
				mPbControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_stretch);					 
			}
			else if (DISPLAY_LETTERBOX == flag)
			{
				setAspectRatio(DISPLAY_STRETCH);
				mPbControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_lettbox);
			}
			layoutSurfaceOfHor();
		}
	};
	
	/**
	 * Writes a bmp snapshot to the snap directory and shows that directory in a short toast; the
	 * recording thumbnail path filters these out by directory in onTNFileSaveEnd.
	 */
	View.OnClickListener mSnapShotListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mCiplSession != null)
			{
				String snapDir = DataContainer.getInstance().getSnapDir();
				mCiplSession.snapshot("bmp", snapDir);
				
				String message = DataContainer.getResString(PlaybackActivity.this, R.string.str_snap_to); 
				showtoastShort(message+"\r\n" + snapDir);
			}
		}
	};
	
	/**
	 * In file mode the button cycles play to pause, pause to play, and reopens a stopped file
	 * through doOpenMultiFile; in live mode it only toggles recording while a service is playing.
	 */
	View.OnClickListener mRecPlayListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mCiplMgr == null || mCiplSession == null)
			{
				return;
			}
			if (mIsLiving == false)
			{
				switch (mPlayState)
				{
				case MEDIA_STATE_LOCAL_PLAY:
					mCiplSession.pause();
					mPlayState = MEDIA_STATE_LOCAL_PAUSE;
					
					mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
					break;
				case MEDIA_STATE_LOCAL_PAUSE:
					mCiplSession.resume();
					mPlayState = MEDIA_STATE_LOCAL_PLAY;
					mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);
					break;
				// A stopped file has had its source closed, so it is opened again; playback then
				// starts when onInitEnd reports success.
				case MEDIA_STATE_LOCAL_STOP:
					doOpenMultiFile();
					break;
				case MEDIA_STATE_LIVING_STOP:
					break;
				default:
					break;
				}
			}
			else
			{
				switch (mPlayState)
				{
				case MEDIA_STATE_LOCAL_STOP:
					break;
				case MEDIA_STATE_LIVING_PLAY:
					doRecordToggle();
					break;
				default:
					break;
				}
			}
			
		}
	};
	
	/**
	 * Each setup item hides the setup pop-up menu before showing its dialog; a null dialog,
	 * returned when there is no session, shows nothing.
	 */
	View.OnClickListener mSetupMTSListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (null != mPbControl)
			{
				mPbControl.tohideSetupPopMenu();
			}			
			Dialog dl = createAudioStreamDialog();
			if (dl != null)
			{
				dl.show();
			}
		}
	};
	
	View.OnClickListener mSetupSubtitleListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (null != mPbControl)
			{
				mPbControl.tohideSetupPopMenu();
			}
			Dialog dl =  createTVCSubtitleDialog();
			if (dl != null)
			{
				dl.show();
			}
		}
	};
	
	View.OnClickListener mSetupVideoDecoderListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (null != mPbControl)
			{
				mPbControl.tohideSetupPopMenu();
			}
			Dialog dl =  createVideoCodecDialog();
			if (dl != null)
			{
				dl.show();
			}
		}
	};
	
	
	/**
	 * Called by the adapter for each row it binds: highlights the row of the current service and
	 * attaches a click handler that switches to that row's channel.
	 */
	ChannelListAdapter.ChannelItemClick mLivingListItemListenEx = new ChannelListAdapter.ChannelItemClick()
	{
		public void onChannelItemClickAndUpdate(View vitem, int index)
		{
			if (index == mCurrServicePos)
			{
				vitem.setBackgroundResource(R.drawable.bg_ctrl_setup_s);
			}
			else
			{
				vitem.setBackgroundResource(R.drawable.bg_ctrl_list_item);
			}
			
			final int fIdx = index;
			vitem.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					int clickPos = fIdx;
					// An index outside the list falls back to the first channel.
					if (fIdx < 0 || fIdx >= mChannelList.size())
					{
						clickPos = 0;
					}
					
					// Only switches to a different channel in a live state with known services;
					// doCloseFile stops any recording first, so unlike a fling no confirmation is
					// asked, and the start is scheduled 500 ms later.
					if (clickPos != mCurrServicePos && (mPlayState == MEDIA_STATE_LIVING_PLAY||mPlayState == MEDIA_STATE_LIVING_STOP) && mServiceCnt > 0)
					{
						doCloseFile();
						mCurrServicePos = clickPos;
						Log.d(TAG, "mCurrServicePos="+mCurrServicePos);
						startPlay(500);
					}
				}});
		}
	};
	
	/**
	 * Live mode reuses the container's default session, while file mode creates a separate record
	 * session that freeResource destroys. The same six listener types are registered here and
	 * cleared again in freeResource.
	 */
	private void initCiplEngine()
	{
		mCiplContainer = CiplContainer.getCiplContainerInstance(this, CiplContainer.mDefSessionStr);
		mCiplMgr = mCiplContainer.getCiplMgr();
		
		CiplContainer.CiplSessionItem csItem = null;
		if(mIsLiving)
		{
			mCiplSession 	= mCiplContainer.getCiplSession(); 					//for tv living	
			csItem = mCiplContainer.getSession(CiplContainer.mDefSessionStr);	
		}
		else
		{
			mCiplSession = mCiplContainer.createRecordSession();
			csItem = mCiplContainer.getSession(CiplContainer.mRecordSessionStr);
		}
		
		if(csItem != null)
		{
	  		csItem.setMediaPlaybackListener(this);
	  		csItem.setMPLSubtitleListener(this);
	  		csItem.setTVCSubtitleListener(this);
			csItem.setServiceUpdateListener(this);
			csItem.setProgramUpdateListener(this);
			csItem.setTVCParentalListener(this);	
		}
	}
	
	/**
	 * Window flags and requestWindowFeature come before setContentView, which Android requires for
	 * the title feature. initUI must run before playback is scheduled, because prepareLocalFile
	 * uses mPbControl; the extras read are "isLive", then "servicePosition" for live or
	 * "file_path" for files.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        ((SysApplication)getApplication()).addActivity(this);
        
        Intent intent = getIntent();
        mDataContainer = DataContainer.getInstance();
        
        mIsLiving = intent.getBooleanExtra("isLive", false);
        if (mIsLiving)
        {
        	mCurrServicePos = intent.getIntExtra("servicePosition", 0);
        	Log.d(TAG, "Live play mCurrentServicePos = " + mCurrServicePos);
        }
        else
        {
        	mFilepath = intent.getStringExtra("file_path");
        	Log.d(TAG, "File playback mFilepath = " + mFilepath);
        }
        
        setContentView(R.layout.playback);

        initCiplEngine();
        initUI();
        
        // Both paths only post delayed messages; the handler waits for the surface before doing
        // the real work.
        if (mIsLiving)
        {
        	mHandler.sendEmptyMessageDelayed(PMSG_PLAY_LIVE, 100);
            
        }
        else
		{
        	prepareLocalFile(100);
		}     

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);       
        registerReceiver(mScreenStatesReceiver, intentFilter);
        
        // Lets the control bar reappear and the video box be relaid out when the navigation bar
        // comes back.
        getWindow().getDecorView().
			setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
    }    
	
	/**
	 * freeResource runs before the receiver is unregistered, and super.onDestroy comes last.
	 */
	@Override
	protected void onDestroy()
	{
		freeResource();
		unregisterReceiver(mScreenStatesReceiver);
		((SysApplication)getApplication()).removeActivity(this);
		DataContainer.writeString2Logtxt("onDestroy-->PlaybackActivity");
        super.onDestroy();
	}	

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * With the screen on and not in local mode, a tuner that is not ready or fails initTuner
	 * starts a tuner activity and returns early, skipping the wake lock, listener re-registration
	 * and resume scheduling.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
				
		m_LocalMode = ((SysApplication)getApplication()).localMode();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);	
		if(pm.isScreenOn() && m_LocalMode == false)
		{
			if (!DataContainer.checkTunerReady(getApplicationContext()))
			{
				if ("SianoMeronWiFi".equals("ITE"))
				{
					startActivity(new Intent(PlaybackActivity.this, TunerActivity.class));
				}
				else
				{
					startActivity(new Intent(PlaybackActivity.this, WifiTunerConnectActivity.class));
				}
				return;
			}
			
			if (!mDataContainer.initTuner(getApplicationContext()))
			{
				if ("SianoMeronWiFi".equals("ITE"))
				{
					startActivity(new Intent(PlaybackActivity.this, TunerActivity.class));
				}
				else
				{
					startActivity(new Intent(PlaybackActivity.this, WifiTunerConnectActivity.class));
				}
				return;
			}
		}
		
		// Re-registers this activity as playback listener of the session that matches the mode.
		mIsActivityRun = true;
		if(mCiplContainer != null)
		{
			CiplContainer.CiplSessionItem csItem = null;
			if(mIsLiving)
			{
				csItem = mCiplContainer.getSession(CiplContainer.mDefSessionStr);		
				csItem.setMediaPlaybackListener(this);
			}			
			else
			{
				csItem = mCiplContainer.getSession(CiplContainer.mRecordSessionStr);
				if (csItem != null)
					csItem.setMediaPlaybackListener(this);
			}
			
		}
		setWakeLockBrightOn();
	
		// After a screen-off, the pending resume is only flagged here and waits for a tap on the
		// overlay; otherwise a resume saved by onPause is posted after 100 ms.
		if (mBackFromResume)
		{
			mResumeData.bResumePlay = true;
		}
		else
		{
			if (mResumeData.bResumePlay == true)
			{
				mHandler.sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100);
			}
		}
		// Registration is skipped in local mode, matching the unregister condition in onPause,
		// which uses the same m_LocalMode value.
		if(!m_LocalMode)
		{			
			StateManager.getStateManager().registerReceiver(this, mStateReceiver);
		}
	}
	
	/**
	 * mIsActivityRun is cleared first so that channel-info results arriving during teardown are
	 * dropped; then playback is stopped and the resume snapshot saved, and the wake lock released.
	 */
	@Override
	protected void onPause()
	{
		mIsActivityRun = false;
	
		responseOnPause();
		setWakeLockBrightOff();	
		
		if(!m_LocalMode)
			StateManager.getStateManager().unregisterReceiver(mStateReceiver);
			
        super.onPause();
	}

	/**
	 * Every touch on the activity goes through the gesture detector, which handles taps and
	 * channel flings.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return mGestureDetector.onTouchEvent(ev);
	}
    
	/**
	 * A first Back press dismisses the control bar if it is showing and otherwise leaves the
	 * screen; repeated Back events and all other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isProcessed = true;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			int nCount = event.getRepeatCount();
			if(nCount == 0)
			{
				if (null != mPbControl && mPbControl.isShowing())
				{
					mPbControl.dismiss();
				}			
				else
				{
					exitActivity();
				}
			}
			else
			{
				isProcessed = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			isProcessed = super.onKeyDown(keyCode, event);
			break;
		}
		
		return isProcessed;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	 
	/**
	 * Clears the previous snapshot, then records the current state as nPrevplayStatus and, when
	 * something was playing, stops it and sets bResumePlay. A paused file is not stopped, so
	 * bResumePlay stays false for it.
	 */
	private void responseOnPause()
	{
		mResumeData.clearResumeData();
		if (mIsLiving)
		{
			// -1 means initUI has not run yet, so there is nothing to save.
			if (mCiplSession == null || mPlayState == -1)
			{
				return;
			}
			Log.d(TAG, "mPlayState=" + mPlayState);
			
			mResumeData.nPrevplayStatus = mPlayState;     
			if(MEDIA_STATE_LIVING_PLAY == mPlayState )
			{	
				if(mIsRecording)
				{
					doRecordToggle();
				}
				
        		// Recording is stopped before the session, and selecting service -1 leaves no
        		// service selected while paused; resume selects the current one again.
        		if(!mShouldPlayBackground)
        		{
					mCiplSession.stop(); 
					if (mCiplSession.select("service", -1).failed())
					{
						Log.e(TAG, "select -1 found error");
					}
					else
					{
						Log.i(TAG, "select -1 succeed"); 
					}
					mPlayState = MEDIA_STATE_LIVING_STOP;
					mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
	
					mResumeData.bResumePlay = true;
        		}
			}
			
		}
		else
		{
			if (mCiplSession == null || mPlayState == MEDIA_STATE_LOCAL_STOP)
			{
				return;
			}
			
			mResumeData.nPrevplayStatus = mPlayState;     
			if(MEDIA_STATE_LOCAL_PLAY == mPlayState)
			{	
				if(!mShouldPlayBackground)
				{
					// The current position goes into mSeekTarget, so the restart through
					// doStartPlayFile posts PMSG_SEEK and returns to it.
					mSeekTarget = mCiplSession.getValue("position");
					mCiplSession.stop(); 
					mPlayState = MEDIA_STATE_LOCAL_STOP;
					mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
					mResumeData.bResumePlay = true;
				}
				
			}
		}
	}
	
	/**
	 * Removes duplicate resume messages and polls every 100 ms until the surface is SF_CHANGED.
	 * Live mode reselects the current service and plays; file mode schedules doStartPlayFile. A
	 * failed live select or play returns with bResumePlay still true, which also skips the
	 * parental step.
	 */
	private void responseResumePlaying()
	{
	   if (mResumeData.bResumePlay == true) 
	   {
		   	mHandler.removeMessages(PMSG_RESUME_PLAYING);
		   	if (mSurfaceState != SF_CHANGED)
		   	{
		   		mHandler.sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100);
		   	}
		   	else
		   	{
		   		if (mIsLiving)
		   		{
		   			if(mResumeData.nPrevplayStatus == MEDIA_STATE_LIVING_PLAY)
		   			{				
		   				if (mCiplSession != null)
		   				{
			   				if(mCiplSession.select("service", getServiceIdFromList(mCurrServicePos)).failed() 
			   						|| mCiplSession.play().failed()) 			   			
			   				{
			   				    return;
			   			    }
			   				mPlayState = MEDIA_STATE_LIVING_PLAY;
	        				mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
		   				}
		   			}		   		  			
		   		}
		   		else
		   		{
		   			if(mResumeData.nPrevplayStatus == MEDIA_STATE_LOCAL_PLAY)
		   			{
		   				if (mCiplSession != null)
		   				{
		   					startPlay(0);
		   				}
		   			}	   			
		   		}
		   		
		   		// parental control			
				boolean unblocked = ParentalSetting.getInstance().getUnblock(this);
				// The unblock flag is set when the parental password was accepted; the configured
				// age and content filters are put back on the session and the flag is cleared.
				if (unblocked)
				{   					
					if (mCiplSession != null)
					{
						int age = ParentalSetting.getInstance().getAge(this);
						mCiplSession.setValue("parentalage", age);						
						mCiplSession.setString("parentalcontent", getParentalContentString());
						ParentalSetting.getInstance().setUnblock(this, false);						
					}
				}

				mResumeData.bResumePlay = false;		   		
		   	}
	   }
	}
	
	/**
	 * Tapping the overlay hides it and clears mBackFromResume. A pending resume is forced to
	 * restart as playing whatever state was saved, for example a stopped file becomes
	 * MEDIA_STATE_LOCAL_PLAY, and the restart is posted after 100 ms.
	 */
	private void processBackgroundViewClick()
	{
		if (mBackgroundView != null)
		{
			mBackgroundView.setVisibility(View.INVISIBLE);
			mBackFromResume = false;
			if (mResumeData.bResumePlay == true)
			{
				if (mIsLiving)
				{
					mResumeData.nPrevplayStatus = MEDIA_STATE_LIVING_PLAY;
				}
				else
				{
					mResumeData.nPrevplayStatus = MEDIA_STATE_LOCAL_PLAY;
				}
				mHandler.sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100);
			}
		}
	}
		
	/**
	 * The surface buffer starts at the display size; PMSG_UPDATE_VIDEOSRC_INFO later resizes it to
	 * the video size. mPlayState starts as MEDIA_STATE_LOCAL_STOP in both modes, and
	 * doPrepareTVLiving moves live mode to MEDIA_STATE_LIVING_STOP.
	 */
	private void initUI()
	{
		mPromptTv = (TextView)findViewById(R.id.video_not_support);
		mRecAnim  = (ImageView) findViewById(R.id.living_recording_flag);
		mSubTitleContainer = findViewById(R.id.subtitle_container);
		mSubTitleTvc = (ImageView)findViewById(R.id.subtitle_tvc);
		mSubTitleMpl = (TextView)findViewById(R.id.subtitle_mpl);

		mSurfaceView  = (SurfaceView)findViewById(R.id.surface_view);	
		
		mBackgroundView = (ImageView) findViewById(R.id.background_view);
		Drawable drawable = getResources().getDrawable(R.drawable.btn_resume_play);
		mBackgroundView.setImageDrawable(drawable);
		mBackgroundView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				processBackgroundViewClick();
			}});
		
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.setSizeFromLayout();
         
        mSurfaceHolder.setFixedSize(getWindowManager().getDefaultDisplay().getWidth(), 
        	getWindowManager().getDefaultDisplay().getHeight());
        		
		mGestureDetector = new GestureDetector(mGestureListener);
		
		mPlayState = MEDIA_STATE_LOCAL_STOP;
        initPlaybackControl();

	}
	/**
	 * Wires every control-bar button to its listener and, in live mode only, fills the channel
	 * list from mDataContainer.loadDataPctv; file mode leaves mChannelList null.
	 */
	private void initPlaybackControl()
	{
		mPbControl = new PlaybackControl(this, mIsLiving);
		
		mPbControl.setViewClickListener(R.id.btn_tc_return, mReturnListener);
		mPbControl.setChannelInfo("", "");
		mPbControl.setViewClickListener(R.id.btn_tc_disp, mDisplayListener);
		// The display button shows the mode a tap would switch to, so STRETCH shows the letterbox
		// icon.
		if (getAspectRatio() == DISPLAY_STRETCH)
		{
			mPbControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_lettbox);
		}
		else 
		{
			mPbControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_stretch);
		}
		mPbControl.setViewClickListener(R.id.btn_tc_snap, mSnapShotListener);
		mPbControl.setViewClickListener(R.id.btn_tc_rec_play_pause, mRecPlayListener);
		
		mPbControl.setViewClickListener(R.id.text_ctrl_setup_mts, mSetupMTSListener);
		
		mPbControl.setViewClickListener(R.id.text_ctrl_setup_subtitle, mSetupSubtitleListener);
		
		mPbControl.setViewClickListener(R.id.text_ctrl_setup_hw_decoder, mSetupVideoDecoderListener);
		
		if (mIsLiving)
		{
			mChannelListAdapter = new ChannelListAdapter(this, R.layout.channel_list_item, 4);
			mChannelList = mDataContainer.loadDataPctv(104);
			mChannelListAdapter.setChannelList(mChannelList);
			mChannelListAdapter.setChannelItemClick(mLivingListItemListenEx);
			mChannelListView = (ListView)mPbControl.findViewFromId(R.id.list_ctrl_channels);
			mChannelListView.setAdapter(mChannelListAdapter);
			
		}
	}
	
	/**
	 * Only records the holder and marks SF_CHANGED, which releases the polling start and resume
	 * paths; the new size is not passed to the session here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d(TAG, "=========================surfaceChanged!" + holder.getSurface());
		Log.d(TAG, "surfaceChanged called -- width=" + width + ", height=" + height);		
		int surWidth = mSurfaceView.getWidth();
		int surHeight = mSurfaceView.getHeight();
        mSurfaceHolder = holder;
        Log.d(TAG, "VIDEO REGION: " + surWidth + " X " + surHeight);
        mSurfaceState = SF_CHANGED;
	}
	
	/**
	 * Switches video output off, hands the surface to the session, sets "destrect" to the view's
	 * current size, for example "0 0 1280 720", and switches video back on; a failed setSurface is
	 * logged and the remaining steps still run.
	 */
	private void setSurfaceToSDK(SurfaceHolder holder)
	{
		int surWidth = mSurfaceView.getWidth();
		int surHeight = mSurfaceView.getHeight();
        mSurfaceHolder = holder;
        
        Log.d(TAG, "VIDEO REGION: " + surWidth + " X " + surHeight);

        if (mCiplSession != null)
        {
    		CiplError hr;
        
            if(mCiplSession.setValue("video", 0).succeeded())
        	{
        		Log.d(TAG, "set video off successfully");
        	}
    		
    		hr = mCiplSession.setSurface(holder.getSurface());
    		if (hr.failed())
    		{
    			Log.e(TAG, "Cannot SetWindow: " + hr.errname());
    		}
    		else
    		{
    			Log.d(TAG, "SetWindow OK");
    		}    		
    		Log.d(TAG, "SURFACE ISVALID : " + holder.getSurface().isValid());
    		
    		Log.d(TAG, "------------start to set destrect---------------");
			mCiplSession.setString("destrect", "0 0 " + surWidth + " " + surHeight);
    	 	Log.d(TAG, "------------start to set video on---------------");
            
        	if(mCiplSession.setValue("video", 1).succeeded())
        	{
        		Log.d(TAG, "set video on successfully");
        	}
        }
	}
	
	/**
	 * SF_CREATED is set before attaching, and playback start still waits for the following
	 * surfaceChanged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "=========================surfaceCreated!:" + holder.getSurface()); 
		mSurfaceState = SF_CREATED;
		setSurfaceToSDK(holder);
	}
	
	/**
	 * Video output is switched off and the state reset before the surface is detached from the
	 * session and released on API 14 and later.
	 */
	@SuppressLint("NewApi")
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "=========================surfaceDestroyed!" + holder.getSurface());    
        if (mCiplSession != null)
        {
        	if (mCiplSession.setValue("video", 0).succeeded())
        	{
        		Log.d(TAG, "=========================set video off successfully");
        	}
        }
        mSurfaceState = SF_DELED;
        mCiplSession.setSurface(null);

        
        if (holder != null && holder.getSurface() != null)
        {
	        if(Build.VERSION.SDK_INT >= 14) 
	            holder.getSurface().release();  
        }
	}
	
	/**
	 * Last positive video size from onVideoSizeChanged, applied as the surface buffer size in
	 * PMSG_UPDATE_VIDEOSRC_INFO.
	 */
	private int 					mVsWidth     = 0;
	private int 					mVsHeight    = 0;
	
	
	/**
	 * Returns -1 without a session or path; otherwise marks the source type, resets the button to
	 * stopped and opens the quoted path. Success here only means the open was accepted: playback
	 * starts when onInitEnd(true) calls startPlay, and mOpenFileInProgress stays set until then.
	 */
	private int doOpenMultiFile()
	{
		mPbControl.setViewEnable(R.id.text_pb_time_prog, true);
		
		int hr = -1;
		Log.d(TAG, "OpenFile");
		
		if (mCiplMgr == null || mCiplSession == null || mFilepath == null)
		{
			return hr;
		}
		
		hr = 0;
		
		mCurMediaSourceType = MEDIA_SOURCE_LOCALFILE;
		
		String extName = DataContainer.getFileExtName(mFilepath);
		if (extName != null)
		{
			// A .ts or .trp extension, in any case, makes doStartPlayFile select a service as it
			// does for live TV.
			if (extName.equalsIgnoreCase(".trp") || extName.equalsIgnoreCase(".ts"))
			{
				mCurMediaSourceType = MEDIA_SOURCE_TVFILE;
			}
		}
		
		if (null != mPbControl)
		{
			mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
			mPlayState = MEDIA_STATE_LOCAL_STOP;
		}
		
		// The path is wrapped in double quotes, so /sdcard/my clip.ts is passed as "/sdcard/my
		// clip.ts", spaces included.
		String sourcePath = "\"" + mFilepath + "\"";
		Log.d(TAG, "doOpenMultiFile File path is : " + sourcePath);
		
		try {
			
				mOpenFileInProgress = true;
				
		        CiplError ce = mCiplSession.openSource("file", sourcePath);
		        if (ce.failed()) 
				{
		        	mOpenFileInProgress = false;

			    	return -1;
				}
		        
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    }
		
		return hr;
	}
	
	/**
	 * Reads the service count, enters MEDIA_STATE_LIVING_STOP and schedules the actual start 100
	 * ms later through PMSG_PLAY_START.
	 */
	private int doPrepareTVLiving()
	{
		int hr = -1;
		mPbControl.setViewEnable(R.id.text_pb_time_prog, true);
		
		Log.d(TAG, "doStartLivint!");
		if (mCiplMgr == null || mCiplSession == null)
		{
			return hr;
		}
		hr = 0;
		
		mCurMediaSourceType = MEDIA_SOURCE_TVLIVING;
		
		mServiceCnt = mCiplSession.getValue("nservice");
		
		if (null != mPbControl)
		{
			mPlayState = MEDIA_STATE_LIVING_STOP;
		}
	
		if (null != mHandler)
		{ 
			startPlay(100);
		}
		return hr;
	}
	
	/**
	 * Starts playback of the prepared source. Non-file sources select the service for
	 * mCurrServicePos first; then the decoder mode, subtitle choice, mute, pending seek, state,
	 * title and encrypted-channel prompt are applied. Returns -1 when the surface is gone, the
	 * session is missing, or select or play fails.
	 */
	private int doStartPlayFile()
	{
        mSurfaceView.setVisibility(View.INVISIBLE);
        mSurfaceView.setVisibility(View.VISIBLE);
        
        // Waits in 100 ms steps until surfaceCreated has moved the state off SF_DELED. The start is
        // asked again through the handler, since surfaceCreated comes on this same thread.
        if (mSurfaceState == SF_DELED)
        {
        	startPlay(100);
        	return -1;
        }
		int hr = -1;
		Log.d(TAG, "doStartPlayFile");
		// Redraws the channel rows so the highlight moves to the new current service.
		if(mChannelListAdapter != null)
		{
			mChannelListAdapter.notifyDataSetInvalidated();
		}
		if (mCiplSession == null || mCiplMgr == null )
		{
			return hr;
		}
		
		if (mCurMediaSourceType == MEDIA_SOURCE_TVLIVING)
		{
			if (mServiceInfoUpdated)
			{
				mServiceInfoUpdated = false;
			}
			
			mServiceCnt = mCiplSession.getValue("nservice");
			Log.d(TAG, "PlayListener mServiceCnt = " + mServiceCnt);
		}
		
		// For a .ts or .trp file mChannelList is null, so getServiceIdFromList returns service id
		// 0. Subtitles are deselected, with argb8888 output, before play.
		if (mCurMediaSourceType != MEDIA_SOURCE_LOCALFILE)
		{
	    	if (mCiplSession.select("service", getServiceIdFromList(mCurrServicePos)).failed())
	    	{
	    		return -1;
	    	}
	    	mCiplSession.setString("subtitleoutput", "argb8888");			
	    	mCiplSession.select("subtitle", -1);
	    	mSubTitleTvc.setImageBitmap(null);//clear subtitle
		}
    	
    	final int mode = DataContainer.getDecoderModeInPref(this);
    	// Preference value 1, the hardware entry in the decoder dialog, maps to engine mode 2; any
    	// other value maps to 0.
    	mCiplSession.setValue("videocodecmode", (mode == 1) ? 2 : 0);
				
		if (mCiplSession.play().failed())
		{
			Log.d(TAG, "doStartPlayFile error!");
			return -1;
		}
		
		// Tuner type 2 always plays without subtitles; otherwise the stored subtitle index is
		// applied, with -1 meaning the user chose Off.
		int tunerType = DataContainer.getTunerType();
		if (tunerType == 2)
		{		
			mCiplSession.select("subtitle", -1);
		}
		else
		{
			// create or select subtitle
			int setting = DataContainer.getDefaultDVBTSubtitleInPref(this);
			Log.d(TAG, "setting " + setting);
			if (setting != -1)
			{
				int subCount = -1;
				CSplitBlob sb = mCiplSession.show("subtitle");
				if (sb != null)
				{
					subCount = sb.getNumberRows();
				}
				
				// subCount is -1 when show returned null, so only an explicit zero-row result
				// skips selection. Out-of-range indexes reset to 0 and are stored: with 2 tracks a
				// stored 3 gives 1 < 3, so track 0 is chosen, and with no result even index 0
				// gives -2 < 0 and is rewritten to 0.
				if (subCount != 0)
				{
					if (subCount-1 < setting)
					{
						setting = 0;
						DataContainer.setDefaultDVBTSubtitleInPref(this, setting);
					}
					mCiplSession.select("subtitle", setting);
				}
			}			
		}

		final int nMute = DataContainer.getMuteInPref(this);
		if (nMute == 1 && mCiplSession != null)
		{			
			mCiplSession.setValue("mute", 1);
		}
		Log.d(TAG, "start play!");
		
		// A position saved by onPause or by a decoder switch is applied 200 ms after play through
		// PMSG_SEEK.
		if (mSeekTarget > 0)
		{
			mHandler.sendEmptyMessageDelayed(PMSG_SEEK, 200);
		}
		
		
		if(mIsLiving)
		{
			mPlayState = MEDIA_STATE_LIVING_PLAY;
        	
        	this.mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
			
			updateCurPlayingChanID();
			updateCurPlayingChanTitleInfo();
		}
		else
		{
			mPlayState = MEDIA_STATE_LOCAL_PLAY;
        		this.mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);
			// The title is the text after the last '/', so /sdcard/Movies/clip.mp4 shows clip.mp4,
			// and a path without '/' shows in full.
			String title = mFilepath.substring(mFilepath.lastIndexOf("/")+1);
			mPbControl.setChannelInfo((title != null ? title : mFilepath), "");
		}

		if (mPromptTv != null)
		{
			// A prompt from the previous channel and its pending hide message are cleared before
			// the new channel is checked.
			if (mHandler.hasMessages(PMSG_VIDEO_ENCRYPTED_TIME_END))
			{
				mHandler.removeMessages(PMSG_VIDEO_ENCRYPTED_TIME_END);
			}
			mPromptTv.setText("");
			mPromptTv.setVisibility(View.GONE);			
		}
		if(mIsLiving)	
		{
			CSplitBlob spString = mCiplSession.show("service " + getServiceIdFromList(mCurrServicePos));
			if (spString != null)
			{		
				String isEncrypted = spString.getItem(0, 6);
				// Column 6 of the service row must be "Free" in any case or exactly "Free to Air";
				// anything else, including a missing value, shows the encrypted prompt after 100
				// ms and hides it 10 s later.
				if (isEncrypted == null || (!isEncrypted.equalsIgnoreCase("Free") && !isEncrypted.equals("Free to Air")))
				{
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if(mPromptTv != null)
							{
								mPromptTv.setText(R.string.str_encrypted_channel);
								mPromptTv.setVisibility(View.VISIBLE);
							}
						
							mHandler.sendEmptyMessageDelayed(PMSG_VIDEO_ENCRYPTED_TIME_END, 10*1000);
						}
					}, 100);	
				}										
			}
		}
		
		// The control bar is dismissed on every successful start.
		mPbControl.dismiss();
		
		return 0;
	}

	/**
	 * Resets the progress bar and disables the time bar even when there is no session. Recording
	 * is stopped before the session; a file source is also closed, so replaying needs
	 * doOpenMultiFile, while live keeps its source open so another service can be selected.
	 */
	private int doCloseFile()
	{
		int hr = 0;
		mPbControl.resetLocSbProgress();
		mPbControl.setViewEnable(R.id.text_pb_time_prog, false);
		
		Log.d(TAG, "doCloseFile!");
		
		if (mCiplMgr == null || mCiplSession == null)
		{
			return -1;
		}
		
		if (mIsRecording)
		{
			doRecordToggle();
		}
		
		if(mIsLiving == false)
		{
			mCiplSession.stop();
			Log.i(TAG, "+++++++++++++++++++++++++closedSource1");
			mCiplSession.closeSource();
			Log.i(TAG, "+++++++++++++++++++++++++closedSource2");
			
			mPlayState = MEDIA_STATE_LOCAL_STOP;

			mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
		}
		else
		{
			Log.i(TAG, "+++++++++++++++++++++++++stop1");
			mCiplSession.stop(); 
			Log.i(TAG, "+++++++++++++++++++++++++stop2");

			mPlayState = MEDIA_STATE_LIVING_STOP;
        	this.mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
		}	
		
		// Subtitle text and bitmaps from the old stream are cleared so they do not linger over the
		// next one.
		if (mSubTitleMpl != null)
		{
			mSubTitleMpl.setText("");
		}
		
		if (mSubTitleTvc != null)
		{
			mSubTitleTvc.setImageBitmap(null);
		}
		
		return hr;
	}
	
	/**
	 * Purges every queued PMSG code so no delayed message runs against a closed session, closes
	 * playback, detaches all six listeners from the mode's session and destroys the record
	 * session; mIsFreed makes later calls do nothing.
	 */
	private void freeResource()
	{
		if (mIsFreed == false)
		{
			if(mHandler != null)
			{
				for(int i = PMSG_HEAD; i <= PMSG_END; i++)
				{
					if(mHandler.hasMessages(i))
					{
						mHandler.removeMessages(i);
					}
				}
			}
			
			doCloseFile();
			hideControlBar();
			
			if(mCiplContainer != null)
			{
				CiplContainer.CiplSessionItem csItem = null;
				if(mIsLiving)
				{
					csItem = mCiplContainer.getSession(CiplContainer.mDefSessionStr);
				}
				else
				{
					csItem = mCiplContainer.getSession(CiplContainer.mRecordSessionStr);
				}
				
				if(csItem != null)
				{
					csItem.setMediaPlaybackListener(null);
					csItem.setMPLSubtitleListener(null);
					csItem.setTVCSubtitleListener(null);
					csItem.setServiceUpdateListener(null);
					csItem.setProgramUpdateListener(null);	
					csItem.setTVCParentalListener(null);
				}
			
			}
			
			if(mCiplContainer != null)
			{
				mCiplContainer.destoryRecordSession();
			}
			mIsFreed = true;
		}
	}
	
	/**
	 * In live mode only, a horizontal fling past the threshold moves one channel with wrap-around.
	 * With 10 channels, swiping left from index 9 gives 10, which wraps to 0, and swiping right
	 * from 0 gives -1, which wraps to 9. Returns true for any qualifying fling, even when the
	 * switch is refused.
	 */
	public boolean onFling2SwitchChannel(MotionEvent downEvent, MotionEvent moveEvent)
	{
		boolean bReturn = false;
		if(mIsLiving == true)
		{	
			boolean isSwithch = true;
			int pos = 0;
			
			// The finger moved left, from larger X to smaller X, which selects the next channel.
			if (downEvent.getX() > moveEvent.getX() && downEvent.getX() - moveEvent.getX() > HORIZONTAL_FLING_THRESHOLD)
			{
				pos = mCurrServicePos;
				pos++;
				if (pos < 0 || pos >= mChannelList.size())
				{
					pos = 0;
				}
			}
			else if (downEvent.getX() < moveEvent.getX() && moveEvent.getX() - downEvent.getX() > HORIZONTAL_FLING_THRESHOLD)
			{
				pos = mCurrServicePos;
				pos--;
				if (pos < 0 || pos >= mChannelList.size())
				{
					pos = mChannelList.size() - 1;
				}
			}
			else
			{
				return bReturn;
			}
			
			// While recording, the switch waits for confirmation; OK closes, adopts
			// mNextServicePos and starts after 500 ms.
			if (isSwithch && mServiceCnt > 0 && (mPlayState == MEDIA_STATE_LIVING_PLAY||mPlayState == MEDIA_STATE_LIVING_STOP))
			{		
				mNextServicePos = pos;
				
				if(mIsRecording)
				{
					AlertDialog.Builder builder  = new AlertDialog.Builder(PlaybackActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);	
					builder.setMessage(R.string.str_confirm_quit_record)
				           .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
				           {
				               public void onClick(DialogInterface dialog, int id)
				               {
									doCloseFile();
									mCurrServicePos = mNextServicePos;
									startPlay(500);
				               }
				           }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
				           {
				               public void onClick(DialogInterface dialog, int id)
				               {
				            	   mNextServicePos = mCurrServicePos;
				               }
				           });
				    AlertDialog dialog = builder.create();
				    dialog.show();
				}
				else
				{
					doCloseFile();
					mCurrServicePos = mNextServicePos;
					startPlay(500);
				}					
			}
			bReturn = true;
		}
		
		return bReturn;
	}
	
	/**
	 * Keeps at most one pending start: a new call replaces the queued one, so startPlay(500)
	 * followed by startPlay(0) runs doStartPlayFile once, at once.
	 */
	private void startPlay(int nDelayTime)
	{
		if (mHandler.hasMessages(PMSG_PLAY_START))
		{
			mHandler.removeMessages(PMSG_PLAY_START);
		}
		
		mHandler.sendEmptyMessageDelayed(PMSG_PLAY_START, nDelayTime);
	}
	
	/**
	 * Return and play buttons stay disabled until PMSG_LOCAL_FILE_INIT_END re-enables them; a
	 * failed open exits the activity instead.
	 */
	private void prepareLocalFile(int nDelayTime)
	{
		mPbControl.setViewEnable(R.id.btn_tc_rec_play_pause, false);
		mPbControl.setViewEnable(R.id.btn_tc_return, false);
		mHandler.sendEmptyMessageDelayed(PMSG_PLAY_PREPARE, nDelayTime);
	}
	
	/**
	 * Reports whether the source opened. A failed file open clears the busy flag and exits after
	 * 100 ms; success re-enables the file buttons through the handler and schedules the start
	 * through startPlay, which replaces any start already queued.
	 */
	@Override
	public void onInitEnd(boolean isSuccess)
	{
		Log.d(TAG, "onInitEnd");
		if (!isSuccess)
		{
			if (mIsLiving)
			{
				if ("SianoMeronWiFi".equals("ITE"))
				{
					startActivity(new Intent(PlaybackActivity.this, TunerActivity.class));
				}
				else
				{
					startActivity(new Intent(PlaybackActivity.this, WifiTunerConnectActivity.class));
				}
			}
			else
			{
				mOpenFileInProgress = false;
				mHandler.sendEmptyMessageDelayed(PMSG_EXIT_ACTIVITY, 100);
			}
		}
		else
		{
			if (!mIsLiving)
			{
				mOpenFileInProgress = false;
				mHandler.sendEmptyMessage(PMSG_LOCAL_FILE_INIT_END);
				
			}

			startPlay(0);
		}
	}
	
	@Override
	public void onDeinitEnd(boolean isSuccess)
	{}
	
	/**
	 * Handled 100 ms later; the handler closes and exits only in file mode, so this callback does
	 * nothing in live mode.
	 */
	@Override
	public void onPlaybackEnd()
	{
		mHandler.sendEmptyMessageDelayed(PMSG_LOCAL_PLAY_END, 100);
	}
	
    /**
     * Non-positive sizes are ignored; the stored size is applied on the main thread by
     * PMSG_UPDATE_VIDEOSRC_INFO.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
    	
    	Log.i(TAG, "onVideoSizeChanged Init-->"+width+","+height);
		if (width <= 0 || height <= 0)
		{
			return;
		}
    	this.mVsWidth = width;
    	this.mVsHeight = height;
    	mHandler.sendEmptyMessageDelayed(PMSG_UPDATE_VIDEOSRC_INFO, 0);
    }
    	
    @Override
    public void onGetStreamingTime() 
	{
	}
    

	/**
	 * The strength string is parsed as an integer on the main thread; a non-numeric value is only
	 * logged.
	 */
	public void onSignalChanged(String sigStrength)
	{
		Message msg = new Message();
		msg.what = PMSG_DTV_SIGNAL_CHANGED;
		msg.obj = sigStrength;
		
		if (mHandler != null)
		{
			mHandler.sendMessageDelayed(msg, 0);
		}
	}


	@Override
	public void onMPLSubtitleComing(String subtitle)
	{
		Message subtitlemsg = mHandler.obtainMessage(PMSG_DRAW_MPL_SUBTITLE, subtitle);
		mHandler.sendMessage(subtitlemsg);
	}

	/**
	 * The ARGB pixel buffer travels in obj and its width and height in arg1 and arg2.
	 */
	@Override
	public void onTVCSubtitleComing(int[] buffer, int width, int height)
	{
		Message msg = new Message();
	  	msg.what = PMSG_DRAW_TVC_SUBTITLE;
		msg.arg1 = width;
		msg.arg2 = height;
	    msg.obj  = buffer;
	    if (mHandler != null)
	    {
		    mHandler.sendMessage(msg);
		}
	}
	
	
	@Override
	public void onTVCSubtitleClear()
	{
	  if (mHandler != null)
	  {
	  	mHandler.sendEmptyMessage(PMSG_CLEAR_TVC_SUBTITLE);
	  }
	}
	
	@Override
	public void onServiceUpdate()
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessageDelayed(PMSG_SERVICE_INFO_UPDATED, 0);
		}
	}
	
    /**
     * Live mode only; each call restarts a 1 s timer, so a burst of program updates gives one
     * title refresh 1 s after the last.
     */
    @Override
	public void onProgramUpdate()
	{
    	if (mIsLiving == false)
    		return;    	
		if (mHandler.hasMessages(PMSG_UPDATE_CHANNEL_TITLE))
		{
			mHandler.removeMessages(PMSG_UPDATE_CHANNEL_TITLE);
		}
		mHandler.sendEmptyMessageDelayed(PMSG_UPDATE_CHANNEL_TITLE, 1000);

	}

	/**
	 * Runs when the UpdataCurrentEnvInfo task ends; clearing mUpdata first lets the next update
	 * start. For every pair with equal chLstConstInfo, the name and current-event fields are
	 * copied into mChannelList, and the list is redrawn.
	 */
	@Override
	public void doUpdataFinished(ArrayList<DataContainer.ChannelInfo> chList) 
	{
		mUpdata = null;
		if (!mIsActivityRun || mIsLiving == false
			|| chList == null || chList.size() <= 0
			|| mChannelList == null || mChannelList.size() <= 0)
		{
			return;
		}
		
		for (int i = 0; i < mChannelList.size(); i++)
		{
			DataContainer.ChannelInfo dst = mChannelList.get(i);
			
			for (int j = 0; j < chList.size(); j++)
			{
				 DataContainer.ChannelInfo src = chList.get(j);
				 if ( dst.chLstConstInfo.equals(src.chLstConstInfo))
				 {
					 dst.channelName = src.channelName;
					 dst.evnStartTime = src.evnStartTime;
					 dst.envEndTime = src.envEndTime;
					 dst.currentEvn = src.currentEvn; 
				 }
			}
		}

		if (mPbControl != null && mChannelListAdapter != null)
		{
			mChannelListAdapter.notifyDataSetChanged();
		}
	}
	
	 /**
	  * Lists the audio tracks by column 0 of each row with the current one checked, or one "no
	  * MTS" entry when there is no track list; picking an entry selects that audio index and
	  * closes the dialog.
	  */
	 private Dialog createAudioStreamDialog()
	 {
		if (mCiplSession == null)
		{
			return null;
		}

		CSplitBlob sb = null;
        String no_mts = null;
        String[] arrAudio  = null;	
		String strmts;
        String strok;

		int curAudioIndex = 0;


		sb = mCiplSession.show("audio");
		if (sb == null)
		{
		    no_mts = DataContainer.getResString(PlaybackActivity.this, R.string.str_no_mts);
			arrAudio = new String[] {no_mts};			
		}
		else
		{
			int nRows = sb.getNumberRows();
			arrAudio = new String[nRows];
			for (int i=0; i<nRows; ++i)
			{
				arrAudio[i] = sb.getItem(i, 0);
			}
			
			// The current index is applied only when the session returns a value for "caudio";
			// otherwise the first entry is checked.
			if(mCiplSession.getValue("caudio")!=null)
			{
				curAudioIndex = mCiplSession.getValue("caudio");
			}

		}
			
		strmts = DataContainer.getResString(PlaybackActivity.this, R.string.str_mts);
		strok = DataContainer.getResString(PlaybackActivity.this, R.string.str_ok);
			
							 				
		return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			  				.setTitle(strmts)
			  				.setSingleChoiceItems(arrAudio, curAudioIndex, new DialogInterface.OnClickListener()
			  				{
				  		 		public void onClick(DialogInterface dialog, int whichButton)
				  		 		{
						 			mCiplSession.select("audio", whichButton);
			 			 			dialog.dismiss();
						 		}
							}).setPositiveButton(strok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							}).create();
	}
	
	/**
	 * Entry 0 is Off and track i appears at entry i+1, so a current "csubtitle" of -1 checks Off
	 * and 0 checks entry 1.
	 */
	private Dialog createTVCSubtitleDialog()
	{
		if (mCiplSession == null)
		{
			return null;
		}
		
		CSplitBlob sb = null;
        String stroff = null;
        String[] arrSubtitle = null;
        String strSubtitle;
        String strok;

		int curSubtitleIndex = 0;
		
		sb = mCiplSession.show("subtitle");
		stroff = DataContainer.getResString(PlaybackActivity.this, R.string.str_off);
		if (sb == null)
		{
			arrSubtitle = new String[] {stroff};			
		}
		else
		{
			int nRows = sb.getNumberRows();
			arrSubtitle = new String[nRows+1];
			arrSubtitle[0] = stroff;
			for (int i=0; i<nRows; ++i)
			{
				arrSubtitle[i+1] = sb.getItem(i, 0);
			}
			
			if(mCiplSession.getValue("csubtitle")!=null)
			{
				curSubtitleIndex = mCiplSession.getValue("csubtitle");
				if (curSubtitleIndex == -1)
				{
					curSubtitleIndex = 0;
				}
				else
				{
					++curSubtitleIndex;
				}				
			}
		}
			
		strSubtitle = DataContainer.getResString(PlaybackActivity.this, R.string.str_pb_subtitle);
		strok = DataContainer.getResString(PlaybackActivity.this, R.string.str_ok);
							 				
		return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			  				.setTitle(strSubtitle)
			  				.setSingleChoiceItems(arrSubtitle, curSubtitleIndex, new DialogInterface.OnClickListener()
			  				{
				  		 		public void onClick(DialogInterface dialog, int whichButton)
				  		 		{
				  		 			// Choosing entry 2 selects track 1 and stores 1; choosing Off
				  		 			// deselects and stores -1, which doStartPlayFile reads as no
				  		 			// subtitle.
				  		 			if (whichButton == 0)
				  		 			{
				  		 				mCiplSession.select("subtitle", -1);
				  		 				mSubTitleTvc.setImageBitmap(null);
				  		 			}
				  		 			else
				  		 			{
							 			mCiplSession.setString("subtitleoutput", "argb8888");			
							 			mCiplSession.select("subtitle", whichButton-1);
							 			mSubTitleTvc.setImageBitmap(null);
				  		 			}
				  		 			
			 			 			dialog.dismiss();			 			 			
			 			 			DataContainer.setDefaultDVBTSubtitleInPref(PlaybackActivity.this, whichButton-1);
						 		}
							}).setPositiveButton(strok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							}).create();
	}

	/**
	 * Offers the software (0) and hardware (1) decoder; the stored mode is checked, with values
	 * above 2 treated as 0.
	 */
	private Dialog createVideoCodecDialog()
	{
		if (mCiplSession == null)
		{
			return null;
		}
		
		
        String preferred = null;
        String swDecoder = null;
        String hwDecoder = null;
        String strok = null;
        String[] decoderArray  = null;		
		
		preferred = DataContainer.getResString(PlaybackActivity.this, R.string.str_pb_preferred_decoder);
		swDecoder = DataContainer.getResString(PlaybackActivity.this, R.string.str_pb_sw_decoder);
		hwDecoder = DataContainer.getResString(PlaybackActivity.this, R.string.str_pb_hw_decoder);
		strok   = DataContainer.getResString(PlaybackActivity.this, R.string.str_ok);

		decoderArray = new String[] {swDecoder, hwDecoder};
		
		int curVideoCodec = DataContainer.getDecoderModeInPref(this);
		if (curVideoCodec > 2)
			curVideoCodec = 0;
		return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			  				.setTitle(preferred)
			  				.setSingleChoiceItems(decoderArray, curVideoCodec, new DialogInterface.OnClickListener()
			  				{
				  		 		public void onClick(DialogInterface dialog, int whichButton)
				  		 		{
				  		 			// Choosing the current mode does nothing and leaves the dialog
				  		 			// open. A change saves the position, stops playback (and
				  		 			// recording), applies and stores the new mode, and restarts
				  		 			// through startPlay, which seeks back to the saved position.
				  		 			if (DataContainer.getDecoderModeInPref(PlaybackActivity.this) != whichButton)
				  		 			{
				  		 				mSeekTarget = mCiplSession.getValue("position");
				  		 				if (mPlayState == MEDIA_STATE_LIVING_PLAY)
				  		 				{
				  		 					if(mIsRecording)
						        			{
						        				doRecordToggle();
						        			} 
				  		 					
				  		 					mCiplSession.stop();
				  		 					mPlayState = MEDIA_STATE_LIVING_STOP;
				  		 				}
				  		 				else if (mPlayState == MEDIA_STATE_LOCAL_PLAY || mPlayState == MEDIA_STATE_LOCAL_PAUSE)
				  		 				{
				  		 					mCiplSession.stop();
				  		 					mPlayState = MEDIA_STATE_LOCAL_STOP;
				  		 				}
							 			
							 			mCiplSession.setValue("videocodecmode", (whichButton == 1) ? 2 : 0);
							 			DataContainer.setDecoderModeInPref(PlaybackActivity.this, whichButton);
							 			
							 			startPlay(0);
							 			dialog.dismiss();	
				  		 			}
				  		 			
						 		}
							}).setPositiveButton(strok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							}).create();
	}
	
	/**
	 * Defaults to DISPLAY_LETTERBOX when nothing has been stored.
	 */
	private int getAspectRatio()
	{
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
		
		return spref.getInt("aspect_ratio_mode", 1);				//aspect_ratio_mode : 0 - stretch   1 - letterbox 2 - cropping and keep aspect ratio
	}
	
	/**
	 * commit writes synchronously; a failure is only printed.
	 */
	private void setAspectRatio(int aspect)
	{
		try
		{
			SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
			
			SharedPreferences.Editor editor = spref.edit();
			editor.putInt("aspect_ratio_mode", aspect);
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sizes the surface from the window's visible frame and mVideoSrcRatio, then realigns the
	 * subtitle container; nothing changes while the ratio is unknown.
	 */
	private void layoutSurfaceOfHor()
	{
		Rect rectgle= new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		
		int scrWidth = rectgle.width();
		int scrHeight =  rectgle.height();

		RelativeLayout containerView = (RelativeLayout)findViewById(R.id.surface_container);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		final float vRatio = mVideoSrcRatio;
		if (vRatio <= 0)
		{
			return;
		}

		try
		{
			int curAcrMode = getAspectRatio();

			switch(curAcrMode)
			{
				case DISPLAY_LETTERBOX:
				{
					// Letterbox on a 1920x1080 frame at ratio 1.333: 1080 x 1.333 gives 1439 <
					// 1920, so the box is 1439x1080 with a left margin of 240.
					if((scrWidth) > (int)(scrHeight*vRatio))
					{
						param.topMargin = 0;
						param.height = scrHeight;
						param.width = (int)(scrHeight*vRatio);
						param.leftMargin = (scrWidth - param.width) / 2;
					}
					else
					{
						param.leftMargin = 0;
						param.width = scrWidth;
						param.height = (int) (scrWidth / vRatio);
						param.topMargin = (scrHeight - param.height) / 2;				
					}
				}
				break;
				
				case DISPLAY_CROPPING:
				{
					// Cropping fills the other way: the same case gives a 1920x1440 box with top
					// and bottom margins of -180, so the overflow is split evenly off-screen.
					if((scrWidth) > (int)(scrHeight*vRatio)) 
					{
						param.leftMargin = 0;
						param.width = scrWidth;
						param.height = (int) (scrWidth / vRatio);
						param.topMargin = (scrHeight - param.height) / 2;
						param.bottomMargin = (scrHeight - param.height) / 2;
					}
					else
					{
						param.topMargin = 0;
						param.height = scrHeight;
						param.width = (int)(scrHeight*vRatio);
						param.leftMargin = (scrWidth - param.width) / 2;
						param.rightMargin = (scrWidth - param.width) / 2;
					}
				}				
					break;
				
				// Stretch and any unknown mode fill the whole visible frame, ignoring the ratio.
				case DISPLAY_STRETCH: //full screen
				default:
				{
					param.leftMargin = 0;
					param.topMargin = 0;
					param.width = scrWidth;
					param.height = scrHeight;
				}
				break;
			}
				
			containerView.updateViewLayout(mSurfaceView, param); 
			
			refreshSubtitleContainer();
		}
		catch (Exception e)
		{
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Only for a shown surface with a non-zero size; the subtitle box takes the video's horizontal
	 * position and width, clamped to the display width when cropping makes the video wider.
	 */
	private void refreshSubtitleContainer()
	{
		if(mSurfaceView!=null&& mSurfaceView.isShown())
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();

			if (params.width == 0 || params.height == 0)
			{
				return;
			}

			final int scrWidth = getWindowManager().getDefaultDisplay().getWidth();
			final int scrHeight = getWindowManager().getDefaultDisplay().getHeight();

			RelativeLayout containerView = (RelativeLayout)findViewById(R.id.surface_container);

			if(mSubTitleContainer!=null)
			{
				RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) mSubTitleContainer.getLayoutParams();
				subtitleParams.leftMargin  = params.leftMargin;
				subtitleParams.width = params.width;

			   if(params.width > scrWidth) //cropped wider than the screen
			   {
				   subtitleParams.width = scrWidth;
				   subtitleParams.leftMargin = 0;
				   subtitleParams.rightMargin = 0;
			   }

			   // Subtitles sit on the video's bottom edge, or on the container's bottom when the
			   // video is taller than the display, so they stay visible.
			   subtitleParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.surface_view);
			   subtitleParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			   
				if(params.height > scrHeight) //cropped taller than the screen
				{
					subtitleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}

				containerView.updateViewLayout(mSubTitleContainer, subtitleParams);
				
			}
		}
	}
	
	/**
	 * Segment currently being recorded; created by PMSG_TSFILE_CREATED and finished by
	 * SaveRecordedFile.
	 */
	private DataContainer.RecordFileInfo mRecordingFile = null;
	
	/**
	 * Only a segment whose thumbnail has arrived is saved; its duration is the elapsed time since
	 * startTime, formatted by msecToTimeString, and it is added to the list and the database.
	 * mRecordingFile is always cleared, so a segment without a thumbnail is dropped.
	 */
	private void SaveRecordedFile()
	{
		try
		{
			if (mRecordingFile != null 
				&& mRecordingFile.thumbnailPath != null)
			{
				long ms = System.currentTimeMillis() - mRecordingFile.startTime;
				mRecordingFile.durTime = DataContainer.msecToTimeString(String.valueOf(ms));
				
				mDataContainer.addRecordFileToList(mRecordingFile);
				
				float ratio = mVideoSrcRatio;
				if (mVideoSrcRatio <= 0)
				{
					ratio = 1.0f;
				}
				
				SQLiteDatabase sqldb = mDataContainer.openRecoredFileDB();
				DataContainer.insertTNInfoToDB(sqldb, mRecordingFile, ratio);	
				Log.i(TAG, "SaveRecedFileToDB------->" + Thread.currentThread().getName() + "---->" + mRecordingFile.filePath);
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		finally
		{
			mRecordingFile = null;
		}
	}
	
	/**
	 * Requires live playback, otherwise returns -1; every other path returns 0, whether or not the
	 * engine accepted the command.
	 */
	private int doRecordToggle()
	{
		int hr = 0;
		if (mCiplSession == null || mPlayState != MEDIA_STATE_LIVING_PLAY)
		{
			return -1;
		}
		
		final String recDir = mDataContainer.getRecordDir();
		CiplContainer.CiplSessionItem csItem = mCiplContainer.getSession(CiplContainer.mDefSessionStr);
		// Stopping detaches the segment listener and animation first; the last segment is saved
		// even when stop reports failure.
		if(mIsRecording)
		{
			if (csItem != null)
				csItem.setRecordTSTNListener(null);
			stopRecordingAnimation();
			if (!mCiplSession.stop("record").failed())
			{
				Log.e(TAG, "stop record OK");
				mIsRecording = false;
				mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
				String msg_save_rec_file = DataContainer.getResString(this, R.string.str_save_record_file_to);
				String msg_recode =  msg_save_rec_file + "\r\n" + recDir;
				showtoast(msg_recode);				
			}
			
			SaveRecordedFile();
		}
		else
		{
			// The segment listener is attached before start so callbacks raised by the start reach
			// it, and is detached again if start does not return CI_SOK; "recordspace" is read
			// only for the log.
			if (csItem != null)
				csItem.setRecordTSTNListener(mRecordTsAndTnListener);
			
			mCiplSession.setValue("recordfilelimit", 4096);
			long space = mCiplSession.getValue("recordspace");
			Log.d(TAG, "recordspace: " + space);
			
			CiplError ce = mCiplSession.start("record", recDir);
			if(CiplError.CI_SOK == ce)
			{
				mIsRecording = true;
				mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record_stop);
				String msg_recode = DataContainer.getResString(this, R.string.str_start_recording);
				showtoastShort(msg_recode);
				
				startRecordingAnimation();
			}
			else
			{
				if (csItem != null)
					csItem.setRecordTSTNListener(null);
			}
		}
		
		return hr;
	}
	
	/**
	 * Shows the indicator and starts its frame animation unless it is already running.
	 */
	@SuppressLint("ResourceType")
	private void startRecordingAnimation()
	{
		if (mRecAnim != null)
		{
			mRecAnim.setVisibility(View.VISIBLE);
			mRecAnim.setBackgroundResource(R.anim.living_record_coruscate);
			AnimationDrawable ad = (AnimationDrawable)mRecAnim.getBackground();
			if (ad != null)
			{
				if (!ad.isRunning())
				{
					ad.start();
					Log.d(TAG, "start signal animation");
				}
			}
		}
	}
	
	 /**
	  * Stops the animation if it is running, then clears the background and hides the indicator.
	  */
	 private void stopRecordingAnimation()
	 {
		 if (mRecAnim != null)
		 {
			Drawable d = mRecAnim.getBackground();
			if (d instanceof AnimationDrawable)
			{
			 	AnimationDrawable ad = (AnimationDrawable)mRecAnim.getBackground();
			 	if (ad != null && ad.isRunning())
			 	{
			 		ad.stop();
			 		Log.d(TAG, "stop signal animation");
			 	}
			}
			mRecAnim.setBackgroundDrawable(null);
			mRecAnim.setVisibility(View.GONE);
		 }
	 }
	
	 /**
	  * Acquired in onResume and released in onPause; the reference is nulled on release so the
	  * next onResume creates a new lock.
	  */
	 private PowerManager.WakeLock mWakeLock = null;
	 
	 private void setWakeLockBrightOn()
	 {
		if (mWakeLock == null)
		{
	
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			if (!mWakeLock.isHeld())
			{
				mWakeLock.acquire();
				Log.i(TAG, "set wakelock on!");
			}
		}
	 }
	 
	 private void setWakeLockBrightOff()
	 {
		 if (mWakeLock != null)
		 {
			 if (mWakeLock.isHeld())
			 {
				 mWakeLock.release();
				 mWakeLock = null;
				 Log.i(TAG, "set wakelock off!");
			 }
		 }
	 }	 
	 
	 /**
	  * Runs every PMSG code on the main thread; several cases re-post themselves every 100 ms to
	  * wait for the surface, and others drop queued duplicates of their own code.
	  */
	 private final Handler mHandler = new Handler()
	 {
	  	public void handleMessage (Message msg)
		{
	  		switch (msg.what)
	  		{
	  		case PMSG_DRAW_MPL_SUBTITLE:
	  		{
	  			String subtitle = (String)msg.obj;

	  		  // The literal "(null)" is treated like no text. When braces are present, only the
	  		  // text after the first '}' is shown, so "{pos}Hello" shows "Hello".
	  		  if ((subtitle != null) && (!subtitle.equals("(null)")))
			    {
		    		  String relSub = subtitle;
		    		  if (subtitle.contains("{") && subtitle.contains("}"))
				      {
		    			  relSub = subtitle.substring(subtitle.indexOf('}')+1, subtitle.length());
				      }
			          mSubTitleMpl.setText(relSub);
			   }
			   else
			   {
			          mSubTitleMpl.setText("");
			   }		  	  		
	  		}
	  		break;
	  		case PMSG_VIDEO_ENCRYPTED_TIME_END:
	  			removeMessages(PMSG_VIDEO_ENCRYPTED_TIME_END);
	  	        if(mPromptTv != null)
			    {
					mPromptTv.setText("");
					mPromptTv.setVisibility(View.GONE);
			   }
	  			break;
	  		// Ignored in live mode; a finished file is closed and the screen left.
	  		case PMSG_LOCAL_PLAY_END:
	  		{
  				if(!mIsLiving )
  				{
  					doCloseFile();
  					exitActivity();	
  				}
	  		}
	  			break;
	  		// Duplicates are removed first so only one poll chain runs.
	  		case PMSG_PLAY_LIVE:
	  			{
	  				mHandler.removeMessages(PMSG_PLAY_LIVE);
	  			
	  				// wait until the surface is ready
	  				if (mSurfaceState != SF_CHANGED)
	  				{
	  					mHandler.sendEmptyMessageDelayed(PMSG_PLAY_LIVE, 100);
	  					break;
	  				}
	  				
	  				doPrepareTVLiving();
	  			}
	  			break;
	  		// A new segment file closes the previous segment, then opens a record with its path,
	  		// start time and a description from the present program name, or the service row when
	  		// there is none. The bmp snapshot into the thumbnail folder supplies thumbnailPath
	  		// through onTNFileSaveEnd.
	  		case PMSG_TSFILE_CREATED:
	  			SaveRecordedFile();
	  			String tspath = (String)msg.obj;
	  			
	  			mRecordingFile = new DataContainer.RecordFileInfo();
	  			mRecordingFile.filePath = tspath;
	  			mRecordingFile.startTime = System.currentTimeMillis();
	  			
	  			CSplitBlob spString = mCiplSession.show("programpresent " + getServiceIdFromList(mCurrServicePos));
	  			if(spString != null && spString.getNumberRows() != 0)
	  			{
	  				mRecordingFile.description = spString.getItem(0,0);
	  			}
	  			else
	  			{
	  				spString = mCiplSession.show("service " + getServiceIdFromList(mCurrServicePos));
	  				if(spString != null && spString.getNumberRows() != 0)
	  				{
		  				mRecordingFile.description = spString.getItem(0,1);
	  				}
	  			}
	  			
	  			mCiplSession.snapshot("bmp",mDataContainer.getTNCacheDir());
	  			Log.i(TAG, "create new recordingfile and send cmd snapshot");
	  			break;
	  		// Same surface wait as the live start, then the file is opened.
	  		case PMSG_PLAY_PREPARE:
	  			{
	  				mHandler.removeMessages(PMSG_PLAY_PREPARE);
	  			
	  				if (mSurfaceState != SF_CHANGED)
	  				{
	  					mHandler.sendEmptyMessageDelayed(PMSG_PLAY_PREPARE, 100);
	  					break;
	  				}
	  				
	  				doOpenMultiFile();
	  			}
	  			break;
	  		case PMSG_EXIT_ACTIVITY:
	  			{
	  				doCloseFile();
	  				exitActivity();
	  			}
	  			break;
	  		case PMSG_LOCAL_FILE_INIT_END:
	  			if (mPbControl != null)
	  			{
	  				mPbControl.setViewEnable(R.id.btn_tc_rec_play_pause, true);
	  				mPbControl.setViewEnable(R.id.btn_tc_return, true);
	  			}
	  			break;
	  		// The target is applied once and reset to -1, so a later start without a new save does
	  		// not seek.
	  		case PMSG_SEEK:
	  			if (mSeekTarget > 0)
	  			{
	  				mCiplSession.setValue("position", mSeekTarget);
	  				mSeekTarget = -1;
	  			}	  			
	  			break;
	  		case PMSG_PLAY_START:
	  	  		{
	  	  			mHandler.removeMessages(PMSG_PLAY_START);
	  	  			doStartPlayFile();
	  	  		}
	  	  		break;
	  	  		
	  	  	case PMSG_RESUME_PLAYING:
    			responseResumePlaying();
    			break;
	  	  	case PMSG_ADJUST_ASPECT_RATIO:
	  	  		layoutSurfaceOfHor();
	  	  		break;
	  	  	// Handling one update drops any still queued, so during a burst the oldest queued
	  	  	// value is shown.
	  	  	case PMSG_DTV_SIGNAL_CHANGED:
		    {
		  		removeMessages(PMSG_DTV_SIGNAL_CHANGED);
		  		String sigStrength = (String)msg.obj;
			 	Log.i(TAG, "Single strenght: " + sigStrength);
			 	if (null != mPbControl)
			 	{
			 		try
			 		{
			 			mPbControl.setLivingSignal(Integer.parseInt(sigStrength));
			 		}
			 		catch (Exception e)
			 		{
			 			e.printStackTrace();
			 			Log.e(TAG, "Ex Single strenght : " + sigStrength);
			 		}
			 	}
		    }
		    break;
	  		// Drops later draws still queued, so a burst shows only this bitmap until the next
	  		// callback.
	  		case PMSG_DRAW_TVC_SUBTITLE:
	  		{
	  			removeMessages(PMSG_DRAW_TVC_SUBTITLE);
	  			
	  			if (mSubTitleTvc == null)
	  			{
	  				return;
	  			}
	  				
	  		    int width = msg.arg1;
	  		    int height = msg.arg2;
	  		    int[] buffer = (int[])msg.obj;
	   		    if (buffer == null || width == 0 || height == 0)
	   		    {
	   		    	mSubTitleTvc.setImageBitmap(null);
	   		    	return;
	   		    }
	   		    
			    // A buffer must hold exactly width x height pixels, for example 414720 for
			    // 720x576; anything else is ignored.
			    if (buffer.length != width * height)
			    {
			    	return;
			    }
			    
		 	    try
		  	    {
		   		    // The bitmap is scaled to the display width at its own ratio, so 720x576 on a
		   		    // 1920-wide display becomes 1920x1536.
		   		    int scaleWidth = getWindowManager().getDefaultDisplay().getWidth();
		   		    int scaleHeight = scaleWidth * height / width;
		   		    
			 	    Bitmap bitmap = Bitmap.createBitmap(buffer, width, height, 
		 			 	   									Bitmap.Config.ARGB_8888);
			 	    Bitmap scaledBitmap =  Bitmap.createScaledBitmap(bitmap, scaleWidth, 
			 	    		scaleHeight, true);
		  		    
	   			    if (null != bitmap)
	   			    {
	   			    	mSubTitleTvc.setImageBitmap(scaledBitmap);
	   			    }
		  	    }
		  	    catch(IllegalArgumentException e)
		  	    {
		  		    e.printStackTrace();
		  		    return;
		  	    }
	  		}
	  		break;
	  		case PMSG_CLEAR_TVC_SUBTITLE:
	  		{
	  			Log.d(TAG, "PMSG_CLEAR_TVC_SUBTITLE 1");
	  		    removeMessages(PMSG_CLEAR_TVC_SUBTITLE);
	  		    
	  		    if (mSubTitleTvc != null)
	  		    {
	  		    	mSubTitleTvc.setImageBitmap(null);
	  		    }
	  		}
	  		break;
	  		// The scan is stored under the cache path and the service count saved to preferences;
	  		// the adapter redraws the same mChannelList object, which is not reloaded here.
	  		case PMSG_SERVICE_INFO_UPDATED:
	  			mCiplSession.setCachePath(mDataContainer.getTVCachePath());
	  			mCiplSession.storeScan();
	  			mServiceInfoUpdated = true;
	  			
	  			int cnt = mCiplSession.getValue("nservice");
	  			DataContainer.setScanedChannelCntToPref(PlaybackActivity.this, cnt);
	  			
	  			mServiceCnt = cnt;
				if (mChannelListAdapter != null)
				{
		 			mChannelListAdapter.setChannelList(mChannelList);
		 			mChannelListAdapter.notifyDataSetChanged();
	 			}
				DataContainer.writeString2Logtxt("playback-->onServiceUpdate-->cnt=" + cnt);
	  			break;
	  			
	  		// The channel-id mapping and the title are refreshed, and an UpdataCurrentEnvInfo task
	  		// starts only when none is running.
	  		case PMSG_UPDATE_CHANNEL_TITLE:
	  			mDataContainer.updateChanListId(mDataContainer.loadDataPctv(104));
	  			updateCurPlayingChanTitleInfo();
	  			if (mUpdata == null)
	  			{
	  				mUpdata = new UpdataCurrentEnvInfo(PlaybackActivity.this);
	  				mUpdata.setListener(PlaybackActivity.this);
	  				mUpdata.execute();
	  			}
	  			break;
	  			
	  		case PMSG_CONTENT_BLOCKED_BY_PARENTAL_CONTROL:
	  			// While a block dialog shows, further block messages show no second one.
	  			// PMSG_CONTENT_PASS_BY_PARENTAL_CONTROL clears the reference.
	  			if (mParentControlDlg == null || !mParentControlDlg.isShowing())
	  			{ 
					final AlertDialog.Builder builder  = new AlertDialog.Builder(PlaybackActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);			        			       			     
			        builder.setTitle(R.string.osd_parental_ctrl_blocked);			        			                 
			        
			        LayoutInflater inflater = getLayoutInflater();
			        final View view = inflater.inflate(R.layout.unblock_parental_ctrl, null);
			        builder.setView(view)
					          .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
					          {
					           	public void onClick(DialogInterface dialog, int id)
					           	{					           	
					           		// The typed password must match the stored one exactly. On a
					           		// match, age 0 and content "none" lift the block, the unblock
					           		// flag tells the next resume to restore the filters, and the
					           		// pass message clears the dialog reference.
					           		final String strSettingValue = ParentalSetting.getInstance().getPassword(PlaybackActivity.this);
					           		final EditText textPass = (EditText)(view.findViewById(R.id.editTextInputPassword));
					           		final String strPass = textPass.getText().toString();					           		
					           		if (strPass.compareTo(strSettingValue) == 0)
					           		{	
					           			mCiplSession.setValue("parentalage", 0);
					           			mCiplSession.setString("parentalcontent", "none");
					         			ParentalSetting.getInstance().setUnblock(PlaybackActivity.this, true);		
						           		mHandler.sendEmptyMessage(PMSG_CONTENT_PASS_BY_PARENTAL_CONTROL);	           			
					           		}
					           		else
					           		{
					     	          	// try it again: the dismissed dialog is dropped so a new one shows
					     	          	mParentControlDlg = null;
					     	          	mHandler.sendEmptyMessageDelayed(PMSG_CONTENT_BLOCKED_BY_PARENTAL_CONTROL, 100);
					           		}					           	
					           	}					
					        	});
				    				    			
		         	mParentControlDlg = builder.create();
		            mParentControlDlg.show();
	  			}
	  			break;
	  		// Clears the dialog reference so the next block shows a new dialog.
	  		case PMSG_CONTENT_PASS_BY_PARENTAL_CONTROL:
	  			mParentControlDlg = null;
	  			break;
	  		// In software decoder mode, H264 of at least 1080 wide and 720 high, such as
	  		// 1920x1080, posts PMSG_VIDEO_NOT_SUPPORTED and skips the rest. Otherwise the surface
	  		// is shown, its buffer set to the video size, the aspect ratio parsed from row 5, and
	  		// the layout recomputed.
	  		case PMSG_UPDATE_VIDEOSRC_INFO:
	  		{
	  			final String videoInfo = mCiplSession.getString("videoinfo");
		    	// Rows 0 to 7 are read as codec name, format, additional info, width, height,
		    	// aspect ratio, frame rate and bit rate, matching the log labels below.
		    	final CSplitBlob videoInfoSb = new CSplitBlob(videoInfo, (char)26);
		    	if (videoInfoSb != null)
		    	{  		
		    	  	final int mode = DataContainer.getDecoderModeInPref(PlaybackActivity.this);
		    	  	if (mode == 0)
		    	  	{
		    	  		
		    	  		Log.d(TAG, "Codec_Name: " + videoInfoSb.getItem(0, 0));
		    	  		Log.d(TAG, "Codec_Format: " + videoInfoSb.getItem(1, 0));
		    	  		Log.d(TAG, "Codec_Aditional: " + videoInfoSb.getItem(2, 0));
		    	  		Log.d(TAG, "Width: " + videoInfoSb.getItem(3, 0));
		    	  		Log.d(TAG, "Height: " + videoInfoSb.getItem(4, 0));
		    	  		Log.d(TAG, "Aspect_Ratio: " + videoInfoSb.getItem(5, 0));
		    	  		Log.d(TAG, "Frame_Rate: " + videoInfoSb.getItem(6, 0));
		    	  		Log.d(TAG, "Bit_Rate: " + videoInfoSb.getItem(7, 0));
		    	  		
		    	  		final int width = Integer.parseInt(videoInfoSb.getItem(3, 0));
		    	  		final int height = Integer.parseInt(videoInfoSb.getItem(4, 0));
		    	  		final String codecName = videoInfoSb.getItem(0, 0);
		    	  		if (codecName != null
		    	  			&& codecName.equalsIgnoreCase("H264")
		    	  			&& width >= 1080
		    	  			&& height >= 720)
		    	  		{
		    	  			mHandler.sendEmptyMessageDelayed(PMSG_VIDEO_NOT_SUPPORTED, 0);
		    	  			break;
		    	  		}
		    	  	}
		    	}
	  			
	  			if (mSurfaceView != null)
	  			{
	  				mSurfaceView.setVisibility(View.VISIBLE);
	  			}
	  			mSurfaceHolder.setFixedSize(mVsWidth, mVsHeight);	  			
				String ratioString = null;
	  			if (videoInfoSb != null)
		    	{
		    		ratioString = videoInfoSb.getItem(5, 0);//"aspect_ratio"
					if (ratioString != null)
					{
    					try 
    					{
    						mVideoSrcRatio = Float.parseFloat(ratioString);
    					} 
    					catch (NumberFormatException e) 
    					{
    						e.printStackTrace();
    					}
					}
		    	}	  			
	  			
		    	mHandler.sendEmptyMessageDelayed(PMSG_ADJUST_ASPECT_RATIO, 0);     		
	  		}
	  		break;
	  		default:
	  			super.handleMessage(msg);
	  			break;
			}
			}
		};

		/**
		 * Non-null while an UpdataCurrentEnvInfo task runs, so at most one runs at a time;
		 * doUpdataFinished resets it.
		 */
		private UpdataCurrentEnvInfo mUpdata = null;
		AlertDialog mParentControlDlg = null;
	
	private int updataCnt = 0;
	
	/**
	 * Starts a channel-info update only when none is already running, like
	 * PMSG_UPDATE_CHANNEL_TITLE.
	 */
	private Runnable mRefreshChanListRunable = new Runnable()
	{
		@Override
		public void run()
		{
			if(mUpdata == null)
			{
				mUpdata = new UpdataCurrentEnvInfo(PlaybackActivity.this);
				mUpdata.setListener(PlaybackActivity.this);
				mUpdata.execute();
			}
		}
	};
	

	
		/**
		 * One Toast is reused, so a new message replaces the one on screen instead of queueing
		 * behind it.
		 */
		private void showtoast(String info)
		{
			if(mToast == null)
			{
				mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			}
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(info);
			mToast.show();
		}
		
		private void showtoastShort(String info)
		{
			if(mToast == null)
			{
				mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			}
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.setText(info);
			mToast.show();
		}
	
	/**
	 * Position to restore after a restart; values of 0 or less mean none, and PMSG_SEEK sets it
	 * back to -1 once used.
	 */
	private int mSeekTarget = -1;
	CiplContainer.CiplSessionItem.RecordTSTNListener mRecordTsAndTnListener = new CiplContainer.CiplSessionItem.RecordTSTNListener()
	{
		@Override
		public void onTNFileSaveEnd(String tnPath)
		{
			if(tnPath!=null)
			{
				if(mRecordingFile!=null&&mRecordingFile.filePath!=null)
				{
					// Only .bmp snapshots in the thumbnail folder count as thumbnails (not the user's
					// snapshot button), and only while a segment is open.
					if(tnPath.contains(".bmp") && tnPath.startsWith(mDataContainer.getTNCacheDir()))
					{
						mRecordingFile.thumbnailPath = tnPath;
					}
				}
			}
		}
		// Only forwards the new segment path to the handler, where the previous segment is saved
		// and a new one opened.
		@Override
		public void onCreateNewTSFile(String tsPath)
		{
			if (mHandler != null)
			{
				Message msg = new Message();
				msg.what = PMSG_TSFILE_CREATED;
				msg.obj  = tsPath;
				mHandler.sendMessage(msg);
			}
		}
	};
	private Toast mToast      = null;

		
	

		/**
		 * Maps a list index to the session's service id; a null or empty list, or an out-of-range
		 * index such as 5 in a 3-entry list, gives 0.
		 */
		private int getServiceIdFromList(int position)
		{
			int serviceId = 0;

			if (mChannelList == null || mChannelList.size() == 0)
			{
				serviceId = 0;
			}
			else if (position >= 0 && position < mChannelList.size())
			{
				serviceId = mChannelList.get(position).channelId;
			}
			return serviceId;
		}
	
	/**
	 * Shows the current channel's name with its present event; an index past the list end clears
	 * both fields.
	 */
	private void updateCurPlayingChanTitleInfo()
	{
		if(mChannelList != null && mCurrServicePos < mChannelList.size())
		{
			DataContainer.ChannelInfo cinfo = mChannelList.get(mCurrServicePos);
			String title = cinfo.channelName;
			String info = getCurPlayingChanMiniEPGInfo();
			mPbControl.setChannelInfo(title, info);
		}
		else
		{
			mPbControl.setChannelInfo("", "");
		}
	}
	/**
	 * Builds "start - end name" from the first row of "programpresent", taking characters 11 to 18
	 * of the start and end strings; any missing or short field throws inside the try and leaves an
	 * empty string.
	 */
	private String getCurPlayingChanMiniEPGInfo()
	{
		String info;
		
		if (mCiplSession == null)
		{
			info = new String("");
		}
		else
		{
			CSplitBlob spString = mCiplSession.show("programpresent " + getServiceIdFromList(mCurrServicePos));
			if (spString == null)
			{
				info = new String("");
			}
			else
			{
				info	 = null;
				int numRows = spString.getNumberRows();
				// only the first row (the present event) is shown
				int j = 0;
				if (j < numRows)
				{
					try
					{
						String eventName     =  spString.getItem(j, 0);
						String strStartTime = spString.getItem(j, 2);
						String strEndTime = spString.getItem(j, 3);
	
						 info = strStartTime.substring(11, 19)
		    				+ " - " + strEndTime.substring(11, 19) + " " + eventName;
					}
					catch (Exception e)
					{
						
					}
				}
				
				if (info == null)
				{
					info = new String("");
				}
			}		
		}
		
		return info;
	}

	/**
	 * Live mode only; stores the service id of the current position in DataContainer.
	 */
	private void updateCurPlayingChanID()
	{
		if(mIsLiving && mDataContainer != null)
		{
			mDataContainer.setCurPlayedChanID(getServiceIdFromList(mCurrServicePos));
		}
	}


	/**
	 * If a file is shown as paused, switches the state and button back to playing.
	 */
	public void setDurationCallback()
	{
		if (mPlayState == MEDIA_STATE_LOCAL_PAUSE)
		{
			mPlayState = MEDIA_STATE_LOCAL_PLAY;
			mPbControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);
		}
	}

	/**
	 * Shows the password dialog on the main thread; a dialog already showing is not duplicated.
	 */
	@Override
	public void onTVCParentalBlock()
	{
		Log.d(TAG, "onTVCParentalBlock");
		mHandler.sendEmptyMessageDelayed(PMSG_CONTENT_BLOCKED_BY_PARENTAL_CONTROL, 0);
	}

	@Override
	public void onTVCParentalPass()
	{
		Log.d(TAG, "onTVCParentalPass");
		mHandler.sendEmptyMessageDelayed(PMSG_CONTENT_PASS_BY_PARENTAL_CONTROL, 0);
	}

	/**
	 * Joins the blocked categories in the fixed order drugs, violence, sex with '|', so violence
	 * and sex give "violence|sex" and none gives "none".
	 */
	private String getParentalContentString()
	{
		boolean blockSex = ParentalSetting.getInstance().getBlockSex(this);
		boolean blockViolence = ParentalSetting.getInstance().getBlockViolence(this);
		boolean blockDrugs = ParentalSetting.getInstance().getBlockDrugs(this);
		boolean bAdd = false;
		String strContent = "";
		if (blockDrugs)
		{
			strContent = "drugs";
			bAdd = true;
		}
		if (blockViolence)
		{
			if (bAdd)
			{
				strContent = strContent + "|";
			}
			strContent = strContent + "violence";
			bAdd = true;
		}
		if (blockSex)
		{
			if (bAdd)
			{
				strContent = strContent + "|";
			}
			strContent = strContent + "sex";
			bAdd = true;
		}
		if (!bAdd)
		{
			strContent = "none";
		}
		return strContent;
	}

	/**
	 * While a file open is still pending, only shows a try-again toast and stays; otherwise closes
	 * playback, hides the control bar and finishes.
	 */
	private void exitActivity()
	{
		if (mOpenFileInProgress)
		{
			String strInfo = getResources().getString(R.string.str_try_again_later);
			showtoastShort(strInfo);
			Log.e(TAG, strInfo);
		}
		else
		{
			doCloseFile();
			hideControlBar();
			finish();
		}
	}
}
