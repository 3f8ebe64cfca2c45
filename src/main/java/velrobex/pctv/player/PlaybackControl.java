/*
 * Builds a full-screen popup of playback controls from one inflated layout and wires its buttons
 * and seek bars to a CiplSession and to the system music stream. Live mode shows the signal icon
 * and channel list, and recorded mode shows the position bar and time labels; the constructor
 * picks the matching session. One Handler runs three timed jobs: hiding the popup after an idle
 * timeout, polling the playback position every 200 ms while it is shown, and hiding the navigation
 * bar one second after dismissal. show() starts polling and the hide timer, touches on controls
 * pause or restart that timer, and dismiss() stops polling and schedules the navigation-bar hide.
 * Mute state lives in preferences through DataContainer and is copied to the session's "mute"
 * value.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

public class PlaybackControl  
{
    private static final String TAG = "PlaybackControl";
	/**
	 * View ids inside the inflated layout, public so callers can pass them to findViewFromId,
	 * setViewClickListener, setViewBackground and setViewEnable.
	 */
	public static final int C_BUTTON_DISP			 =     R.id.btn_tc_disp;					
	public static final int C_BUTTON_POPMENU		 =     R.id.btn_tc_pop_menu;			
	public static final int C_BUTTON_SNAPSHOT		 =     R.id.btn_tc_snap;				
	public static final int C_TEXT_CHAN_TITLE		 =     R.id.text_tc_chan_title;		
	public static final int C_TEXT_CHAN_INFO		 =     R.id.text_tc_chan_info; 		
	public static final int C_BUTTON_REC_PLAY_PAUSE =     R.id.btn_tc_rec_play_pause; 	
	public static final int C_BUTTON_RETURN 	     =     R.id.btn_tc_return;				
	public static final int C_CTRL_CONTAINER		 	 = R.id.ctrlbar_container;
	public static final int C_BUTTON_SOUND           = R.id.btn_tc_sound;
	public static final int C_SB_SOUND_PROG		   = R.id.pb_sb_sound_progress;
	public static final int C_CTRL_SETUP_CONTAINER = R.id.ctrl_setup_container;
	public static final int C_TEXT_SETUP_MTS = R.id.text_ctrl_setup_mts;
	public static final int C_TEXT_SETUP_SUBTITLE = R.id.text_ctrl_setup_subtitle;
	public static final int C_TEXT_SETUP_VIDEO_DECODER = R.id.text_ctrl_setup_hw_decoder;
	
	
	public static final int C_TOP_CONTAINER       =    R.id.top_container;
	
	public static final int LIVE_LIST_CONTAINER	 =     R.id.list_ctrl_container;	
	public static final int LIVE_LIST_ID	 =     R.id.list_ctrl_channels;			
	public static final int LIVE_LIST_BAR	 =     R.id.list_ctrl_bar; 
	public static final int LIVE_LIST_CONTAINED_CHILD	 =   R.id.list_ctrl_container_ex;	
	
	
    public static final int LOC_BOTTOM_CONTAINER  =     R.id.pb_bottom_container;		
	public static final int LOC_SB_PROGRESS	   = R.id.pb_sb_progress;		  	
	public static final int LOC_TEXT_SB_PROG	   = R.id.text_pb_time_prog;  		
	public static final int LOC_TEXT_SB_DURATION  = R.id.text_pb_time_duration; 	
	
	public static final int LIVE_SIGNAL_IMG	   = R.id.img_tc_single;          	
	
	/**
	 * Icons indexed by signal level 0 to 4 in setLivingSignal, which falls back to index 2 for any
	 * level outside that range.
	 */
	private static int []LIVE_SIG = {
		R.drawable.ic_sig0,
		R.drawable.ic_sig1,
		R.drawable.ic_sig2,
		R.drawable.ic_sig3,
		R.drawable.ic_sig4
	};
	/**
	 * Mute values stored through DataContainer and written to the session's "mute" key. The mute
	 * click listener and updateVolume treat any stored value other than VM_NO_MUTE as muted.
	 */
	private static int VM_NO_MUTE = 0;
	private static int VM_MUTE = 1;

    /**
     * Idle time in milliseconds before FADE_OUT hides the popup. Each startDelayHideControlBar
     * call starts this wait over.
     */
    private static final int sDefaultTimeout = 5000;	
	
	/**
	 * Message codes handled by mHandler. Each is queued and cancelled by its own code, so removing
	 * one leaves the others pending.
	 */
	public static final int FADE_OUT = 1;
	public static final int SHOW_PROGRESS = 2;
	public static final int HIDE_NAVIGATION_BAR = 3;
	
	/**
	 * The seek listeners and setLocSbProgress scale between playback positions and this bar
	 * maximum.
	 */
	public static int LOCAL_SEEK_MAX = 1000;

    private AudioManager audiomanage;
    /**
     * maxVolume becomes the sound bar's maximum, so that bar's progress maps one to one onto the
     * music stream's volume index.
     */
    private int maxVolume,currentVolume;  
	private Context mContext;				
    private RelativeLayout mRootLayout;    
    /**
     * The popup hosting mRootLayout at full screen. Its showing state gates the position polling
     * and decides what a tap does.
     */
    private PopupWindow mPW;
    
    private CiplContainer mCiplContainer;
    private Cipl mCiplMgr;
    private CiplSession mCiplSession;			
    
    private TextView mTxChanTitle = null, mTxChanInfo = null;       
    private ImageView mLiveSignal = null;								                  	
    private RelativeLayout mLocalBottomLayout = null;                   
    private LinearLayout mCtrlLayout = null ;							
    private TextView mLocalSbProgress = null, mLocalSbduration = null;	
    private SeekBar mLocalSeekBar = null;								
    private Button mBtnSound = null;										
    private SeekBar mSbSound = null;								 		
    private Button mBtnRecPlay = null;										
	private RelativeLayout mListController = null;
	private Button mListBtnBar = null;									
	private RelativeLayout mListContainedLayout = null;
    private boolean mListEnabled = false;
    private Button mBtnSetup = null;									
	private RelativeLayout mSetupPopContainer = null;
	private TextView mTxSetupMts = null;								
	private TextView mTxSetupSubtitle = null;					
	
    /**
     * Fixed at construction. It chooses the live or recorded layout and session, and mListEnabled
     * copies it, so the channel list exists only in live mode.
     */
    private boolean mIsLiving = false;

    
    private GestureDetector mGestureDetector = null;	
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener(){
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
			return false;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Any tap closes the setup menu first, whichever branch follows.
			tohideSetupPopMenu();
			// A tap first collapses an open channel list; otherwise it hides the control bar
	        if(mIsListShowed == true && mListEnabled == true && mPW.isShowing()) {
				mListContainedLayout.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out_wait));
	        	mListContainedLayout.setVisibility(View.GONE);
		        mListBtnBar.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in_wait));
		        mListBtnBar.setVisibility(View.VISIBLE);
		        mIsListShowed = false;
	        }
			else {
				dismiss(); 
			}
					
            return true; 
		}
		@Override
		public void onShowPress(MotionEvent e) { }
		@Override
		public boolean onDown(MotionEvent e) {
			// Taken, so the rest of the gesture reaches this root inside the popup's decor view.
			return true;
		}
		// A fling is passed to the hosting PlaybackActivity to switch channels. With any other
		// context the fling is not consumed.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(mContext != null)
			{
				if( mContext instanceof PlaybackActivity) {					
					return (((PlaybackActivity)mContext).onFling2SwitchChannel(e1, e2));	 
				}
			}
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			return;
		}
		
	};	
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object. Its jobs touch views, so construction belongs on the UI thread.
     */
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    			switch (msg.what) {        			
                case FADE_OUT:        	
                    dismiss();        
                    break;       			
                case SHOW_PROGRESS:
    					setLocSbProgress();
    					// The poll reschedules itself only while the user is not dragging and the
    					// popup is showing. Once it stops, only show() or onStopTrackingTouch
    					// starts it again.
    					if (!isLocSbHolded && mPW.isShowing()) { 
                        msg = obtainMessage(SHOW_PROGRESS); 
                        this.sendMessageDelayed(msg, 200);    					
                    }
    				break; 
                case HIDE_NAVIGATION_BAR: {
                    // Hides the system navigation bar of the hosting PlaybackActivity window.
                    View decorView = ((PlaybackActivity) (mContext)).getWindow().getDecorView();  
                    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;  
                    decorView.setSystemUiVisibility(uiOptions);                  
                    break; }
    			default:
    				break;
    			}
    	}
    };
    
    
    /**
     * isLocSbHolded is true during a drag of the position bar so that polling does not move the
     * thumb. LastPosition keeps the last bar value the user chose, from 0 to LOCAL_SEEK_MAX.
     * fileDuration caches the duration in milliseconds for the length of one drag.
     */
    private boolean isLocSbHolded = false;
    private int LastPosition = 0;  		
    private int fileDuration = 0;  		
    SeekBar.OnSeekBarChangeListener mLocalSeekbarListener = new SeekBar.OnSeekBarChangeListener() {				 
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    	Log.i(TAG, "LocSbStart");
	    	stopDelayHideControlBar();
	        isLocSbHolded = true;   
	        
	        // The duration is read once, when the drag begins. If the session has none,
	        // fileDuration stays 0, which makes the seek target in onStopTrackingTouch 0 and skips
	        // the live time labels in onProgressChanged.
	        if( mCiplMgr != null &&  mCiplSession != null && mCiplSession.getValue("duration") != null) {
	        	fileDuration = mCiplSession.getValue("duration");
		        Log.i(TAG, "Duration -- " + fileDuration);	        	 
	        }
	    }
		
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    	Log.i(TAG, "LocSbStop");
	        // Converts the bar value back to milliseconds. For example, a duration of 120000 and a
	        // bar value of 250 give 30000. The long cast keeps duration times bar value from
	        // overflowing an int.
	        int newposition = (int) ((fileDuration * (long)LastPosition) / LOCAL_SEEK_MAX); 
	        CiplError ce = CiplError.CI_SOK ;
	        if (mCiplSession != null)
	        	ce = mCiplSession.setValue("position", newposition); 
	        Log.i(TAG, "seek to info : " + ce.toString());
	        if( mContext != null)
	        {
				if( mContext instanceof PlaybackActivity) {					
						(((PlaybackActivity)mContext)).setDurationCallback();				
				}
	        }
        	 
	        // The hold is cleared before setLocSbProgress so the bar resyncs to the position the
	        // session now reports. Polling is then restarted, because it stopped itself while the
	        // hold was set, and the hide timer is started again.
	        isLocSbHolded = false;
	        setLocSbProgress(); 
	        fileDuration = 0;  
	        if (mHandler != null) {
	        	mHandler.sendEmptyMessage(SHOW_PROGRESS); 
	        }
	        startDelayHideControlBar(); 
	    }

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
	        // Only user drags update the labels, using the cached duration. For example, progress
	        // 500 with a duration of 120000 gives an elapsed time of 60000, shown as "01:00", and
	        // a remaining time of "-01:00".
	        if(fromUser) {  
	        	LastPosition = progress;
	        	if (fileDuration > 0){
	                int elapsed = (int)((long)progress * fileDuration / LOCAL_SEEK_MAX);			                
	                int remaining = fileDuration - elapsed;			                
		        	updateLocalProgressTime(elapsed, remaining);	
	        	}                                 
	        }			    		
		}
    };
     
    
    /**
     * Toggles the stored mute flag and mirrors it to the session. Muting only moves the bar to 0
     * and leaves the stream volume unchanged. Unmuting moves the bar back to the current stream
     * volume.
     */
    private View.OnClickListener mMuteSoundListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if(DataContainer.getMuteInPref( mContext ) ==   VM_NO_MUTE ){
    			DataContainer.setMuteInPref( mContext , VM_MUTE );  		
    			mBtnSound.setBackgroundResource(R.drawable.btn_mute);    
				if(mCiplSession != null)
				{
					mCiplSession.setValue("mute", VM_MUTE);
				}
				Log.i(TAG, "set Mute");    			
    			mSbSound.setProgress(0);
    		}
    		else{
    			DataContainer.setMuteInPref( mContext ,  VM_NO_MUTE ); 
    			 			
    			mBtnSound.setBackgroundResource(R.drawable.btn_nomute);
    			if(mCiplSession != null)
    			{
    				mCiplSession.setValue("mute", VM_NO_MUTE );
    			}
				mSbSound.setProgress(audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC));
    		}   				
    		startDelayHideControlBar();
        }
    };
    private boolean isSoundSbMuted = false;
    private int currVolume = 0;
	/**
	 * Any user move on the sound bar also unmutes. The stream volume is set to the bar value, with
	 * flags 0 so no system volume UI appears.
	 */
	private SeekBar.OnSeekBarChangeListener mSoundSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			stopDelayHideControlBar();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				mBtnSound.setBackgroundResource(R.drawable.btn_nomute);
    			DataContainer.setMuteInPref( mContext , VM_NO_MUTE );
    			if(mCiplSession != null)
    			{
    				mCiplSession.setValue("mute", VM_NO_MUTE );
    			}
				audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC,
						seekBar.getProgress(), 0);
				currentVolume = audiomanage
						.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			startDelayHideControlBar();
			mBtnSound.setBackgroundResource(R.drawable.btn_nomute);
			DataContainer.setMuteInPref( mContext , VM_NO_MUTE );
			if(mCiplSession != null)
			{
				mCiplSession.setValue("mute", VM_NO_MUTE );
			}
			audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC,
					seekBar.getProgress(), 0);
			// On release, the bar snaps to the volume the system actually applied, which can
			// differ from the dragged value.
			currentVolume = audiomanage
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			mSbSound.setProgress(currentVolume);
		}
	};
	/**
	 * True while the channel list panel is expanded. The list-bar click sets it; a tap that
	 * collapses the panel and show() clear it.
	 */
	private boolean mIsListShowed = false;
	
	/**
	 * Swaps the collapsed list bar for the full channel panel with slide animations, and restarts
	 * the hide timer so the panel stays up for the whole timeout.
	 */
	View.OnClickListener mListBtnListener = new View.OnClickListener() {
		public void onClick(View v) {

			startDelayHideControlBar();
			mIsListShowed = true;
			
			if(mListContainedLayout != null){
				mListContainedLayout.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in_wait));
				mListContainedLayout.setVisibility(View.VISIBLE);   
			}			
			mListBtnBar.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out_wait));
			mListBtnBar.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Toggles the setup menu between GONE and VISIBLE. A container that is INVISIBLE is left as it
	 * is.
	 */
	View.OnClickListener mSetupBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
		
			startDelayHideControlBar();
			
			if(mSetupPopContainer != null)
			{
				if(mSetupPopContainer.getVisibility() == View.VISIBLE){	
					mSetupPopContainer.setVisibility(View.GONE);
				}
				else if(mSetupPopContainer.getVisibility() == View.GONE) {
					mSetupPopContainer.setVisibility(View.VISIBLE);
				}
			}
			
		}
	};    
    
    /**
     * Order matters here: the layout is inflated before initControlView looks up views in it, and
     * the popup wraps the finished layout. The touch listener sends every root touch to the
     * gesture detector. The session is attached last, so mCiplSession is still null while
     * initControlView runs.
     */
    public PlaybackControl(Context ctx, boolean livingplay){
    	mContext = ctx;
    	mIsLiving = livingplay;
    	mListEnabled = mIsLiving;
    	mRootLayout = (RelativeLayout)((LayoutInflater)(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.playback_ctrl, null);
    	initControlView();
    	mPW = new PopupWindow(mRootLayout,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mPW.setAnimationStyle(R.style.AnimationPreview);    	
		mGestureDetector = new GestureDetector( mGestureListener);
    	mRootLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		}); 
    	initCiplEngine();
    }
    
    /**
     * Live playback uses the default session and recorded playback uses the record session. If
     * CiplContainer has no such session, mCiplSession stays null and every session call in this
     * class is skipped.
     */
    private void initCiplEngine() {
    	mCiplContainer = CiplContainer.getCiplContainerInstance(null, CiplContainer.mDefSessionStr);
    	mCiplMgr = mCiplContainer.getCiplMgr();
    	CiplContainer.CiplSessionItem csItem ;
    	if(mIsLiving)
    	{
    		csItem = mCiplContainer.getSession(CiplContainer.mDefSessionStr);
    	}
    	else {
			csItem = mCiplContainer.getSession(CiplContainer.mRecordSessionStr);
		}
    	if( csItem != null)
    	{
        	mCiplSession = csItem.ciplSession;
    	}
    }
    
    /**
     * Looks up the shared views and wires their listeners, then branches on the mode. Live mode
     * shows the signal icon, hides the local bottom bar and re-anchors the control bar to the
     * bottom centre. Recorded mode sets up the position bar with range 0 to LOCAL_SEEK_MAX.
     */
    private void initControlView() {
		mTxChanTitle = (TextView) findViewFromId(C_TEXT_CHAN_TITLE);
		mTxChanInfo = (TextView) findViewFromId(C_TEXT_CHAN_INFO);	
		mLocalBottomLayout = (RelativeLayout) findViewFromId(LOC_BOTTOM_CONTAINER);
		mCtrlLayout = (LinearLayout) findViewFromId(C_CTRL_CONTAINER);
    	mBtnSound = (Button) findViewFromId(C_BUTTON_SOUND);
    	mBtnSound.setOnClickListener(mMuteSoundListener);
    	mSbSound = (SeekBar) findViewFromId(C_SB_SOUND_PROG);
		audiomanage = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSbSound.setMax(maxVolume);
		currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSbSound.setProgress(currentVolume);
		mSbSound.setOnSeekBarChangeListener(mSoundSeekbarListener);
    	mBtnRecPlay = (Button) findViewFromId(C_BUTTON_REC_PLAY_PAUSE);
    	mBtnSetup = (Button) findViewFromId(C_BUTTON_POPMENU);
    	mBtnSetup.setOnClickListener(mSetupBtnListener);

    	mSetupPopContainer = (RelativeLayout) findViewFromId(C_CTRL_SETUP_CONTAINER);
    	mListController = (RelativeLayout) findViewFromId(LIVE_LIST_CONTAINER);

		if(mIsLiving)
    	{   		
    		mLiveSignal =(ImageView) findViewFromId(LIVE_SIGNAL_IMG);
    		mLiveSignal.setVisibility(View.VISIBLE);
    		mLocalBottomLayout.setVisibility(View.GONE);
    		
    		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
    		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    		mRootLayout.updateViewLayout(mCtrlLayout, lp);
    		mBtnRecPlay.setBackgroundResource(R.drawable.btn_record);
    	}
    	else {	
    		mLocalSbProgress = (TextView) findViewFromId(LOC_TEXT_SB_PROG);
    		mLocalSbduration = (TextView) findViewFromId(LOC_TEXT_SB_DURATION);
    		mLocalSeekBar = (SeekBar) findViewFromId(LOC_SB_PROGRESS); 
    		mLocalSeekBar.setOnSeekBarChangeListener(mLocalSeekbarListener);
    		mLocalSeekBar.setMax(LOCAL_SEEK_MAX);
    		mBtnRecPlay.setBackgroundResource(R.drawable.btn_play);
    		
    	}
		// The list views are looked up only in live mode, so mListBtnBar and mListContainedLayout
		// are null otherwise. Code that uses them either checks mListEnabled first or runs from a
		// listener attached only in live mode.
		if(mListEnabled){
			mListController.setVisibility(View.VISIBLE);
			
			mListBtnBar = (Button)findViewFromId(LIVE_LIST_BAR);
			mListBtnBar.setVisibility(View.VISIBLE);		
			mListBtnBar.setOnClickListener(mListBtnListener);
			
			mListContainedLayout = (RelativeLayout) findViewFromId(LIVE_LIST_CONTAINED_CHILD);
			mListContainedLayout.setVisibility(View.GONE);
		}
		else {
			mListController.setVisibility(View.GONE);
		}
    }   
	
    public boolean isShowing(){
    	return mPW.isShowing();
    }

    
    
    
    /**
     * Cancels any pending navigation-bar hide and shows the popup only if it is hidden; a repeat
     * call just refreshes the state. Each call sends SHOW_PROGRESS, resets the channel list to its
     * collapsed bar, closes the setup menu and restarts the idle timer.
     */
    public void show() { 
    	stopHideNavigationBar();
        if(!mPW.isShowing())
        {
			mPW.showAtLocation(mRootLayout, Gravity.NO_GRAVITY, 0, 0);
			mPW.update();    	
		}
        
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		
		if(mListEnabled){
			mListController.setVisibility(View.VISIBLE);
			mListBtnBar.setVisibility(View.VISIBLE);
			
			mListContainedLayout.setVisibility(View.GONE);
			mIsListShowed = false;
		}
		else {
			mListController.setVisibility(View.GONE);
		}
		
		tohideSetupPopMenu();
		startDelayHideControlBar();
    }
    /**
     * Cancels only the pending FADE_OUT, so the popup stays up until startDelayHideControlBar is
     * called again.
     */
    public void stopDelayHideControlBar() {
        if (mHandler.hasMessages(FADE_OUT)) {
            mHandler.removeMessages(FADE_OUT);            
        }
    }
    /**
     * Replaces any pending FADE_OUT, so the popup hides sDefaultTimeout milliseconds after the
     * most recent call.
     */
    public void startDelayHideControlBar() {
        if (mHandler.hasMessages(FADE_OUT)) {
            mHandler.removeMessages(FADE_OUT);            
        }
        mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
        Log.i(TAG, "mHandler.sendEmptyMessageDelayed HIDE_CONTROL_BAR --- " + sDefaultTimeout);
    }   
    
    /**
     * Stops polling before dismissing the popup, and logs any exception the dismissal throws. The
     * navigation-bar hide is scheduled whether or not the popup was showing.
     */
    public void dismiss() {
    	if(mPW.isShowing()) {
    		 
    		try {
                if (mHandler.hasMessages(SHOW_PROGRESS)) {
                    mHandler.removeMessages(SHOW_PROGRESS);            
                } 
				mPW.dismiss();  
            } catch (Exception ex) { 
                ex.printStackTrace();
            } 
    	}
    	 
      //delay hide navigation bar 
    	delayHideNavigationBar();
    } 
    	 
   /**
    * Replaces any pending hide, so only one runs, 1000 ms after the last call.
    */
   private void delayHideNavigationBar() {
	   stopHideNavigationBar();
   	mHandler.sendEmptyMessageDelayed(HIDE_NAVIGATION_BAR, 1000);
   }
   
   private void stopHideNavigationBar()
   {
	   if (mHandler.hasMessages(HIDE_NAVIGATION_BAR)) {
		   mHandler.removeMessages(HIDE_NAVIGATION_BAR);            
	   }
   }
    	 
  
    /**
     * Returns null when the id is not positive, when no root layout exists or when the layout has
     * no view with that id.
     */
    public View findViewFromId(int ViewID) { 
    	View rtView = null;
		if(mRootLayout != null && ViewID > 0) {
			rtView = mRootLayout.findViewById(ViewID);
		}  		
		return rtView;
    } 
    
    /**
     * A null listener both clears the click handler and hides the view, and a non-null listener
     * makes it visible. An unknown id does nothing.
     */
    public void setViewClickListener(int ViewID, View.OnClickListener listener) { 
    	View dst_view = findViewFromId(ViewID);
		if(dst_view != null){
			if(listener == null ){
				dst_view.setOnClickListener(null);
				dst_view.setVisibility(View.GONE);
			}
			else {
				dst_view.setOnClickListener(listener);
				dst_view.setVisibility(View.VISIBLE);
			}			
		}
    }
    
    public void setViewBackground(int ViewID, int resid){
    	 
    	View dst_view = findViewFromId(ViewID);
		if(dst_view != null) { 
			dst_view.setBackgroundResource(resid);
		}
    }
    
    public void setViewEnable(int ViewID, boolean bEnable){   	 
    	View dst_view = findViewFromId(ViewID);
		if(dst_view != null) { 
			dst_view.setEnabled(bEnable);		 
        }
    }
    
    /**
     * Has an effect only in live mode, where mLiveSignal is set. For example, a level of 7 shows
     * the level-2 icon.
     */
    public void setLivingSignal(int sig)
    {
    	if(mLiveSignal != null){
    		if( sig >= 0 && sig <=4)
    			mLiveSignal.setBackgroundResource(LIVE_SIG[sig]);
    		else 
    			mLiveSignal.setBackgroundResource(LIVE_SIG[2]);
    	}
    } 
    
    /**
     * A null argument leaves that text unchanged, so either line can be updated alone.
     */
    public void setChannelInfo(String title, String info){
    	if(title != null) {
    		mTxChanTitle.setText(title);
    	}
    	if(info != null){
        	mTxChanInfo.setText(info);
    	}
    	
    } 
    /**
     * Elapsed and remaining time in milliseconds. A negative value shows the placeholder, and
     * the remaining time is prefixed with "-".
     */
    public void updateLocalProgressTime(int elapsed, int remaining)
    {
        if (mLocalSbProgress != null) { 
            try { 
            	mLocalSbProgress.setText(msecToTimeString(elapsed));
			} catch (Exception e) {
					e.printStackTrace();					
			}			           
        }
        if (mLocalSbduration != null)
        { 
            try { 
            	mLocalSbduration.setText("-" +msecToTimeString(remaining));
			} catch (Exception e) { 
					e.printStackTrace();					
			}                             
        }
    }
    public void setLocSbProgress()	{
    	
		// Skipped during a drag so polling does not fight the user's thumb position.
		if (mCiplSession != null && !isLocSbHolded){
		
			Integer filePos = mCiplSession.getValue ("position");  
	        Integer fileDur = mCiplSession.getValue ("duration");  
			if ((filePos != null) && filePos >= 0 && (fileDur != null) && fileDur > 0
					&& mLocalSeekBar != null )
			{ 
				// Scales the position into the seek bar's 0..LOCAL_SEEK_MAX range, using long
				// arithmetic so that LOCAL_SEEK_MAX * position cannot overflow. For example,
				// position 30000 with duration 120000 gives 250. A null, negative or zero-length
				// value leaves the bar untouched.
				long pos = (long) LOCAL_SEEK_MAX * filePos / fileDur;     
				mLocalSeekBar.setProgress((int) pos);				 		
				updateLocalProgressTime(filePos, fileDur - filePos);
			}			
		}
	}
    
    /**
     * Passing -1 makes msecToTimeString return its placeholder, so the labels read "--:--" and
     * "---:--".
     */
    public void resetLocSbProgress()	{
    	if( mLocalSeekBar != null )
		{
			mLocalSeekBar.setProgress(0);
		}
    	updateLocalProgressTime(-1, -1);   
	}
    
     
    /**
     * Splits milliseconds into hours, minutes and seconds. For example, 75000 gives "01:15" and
     * 3725000 gives "1:02:05". Negative input gives "--:--", and anything over 10 hours gives
     * "--:--:--"; exactly 10 hours still prints as "10:00:00".
     */
    static String msecToTimeString(int timeMs)
    { 
    	String s ; 
        if(timeMs < 0)
        {	 
        	s = new String("--:--");
        }
        
        else { 
	        int totalSeconds =  timeMs / 1000; 
	        int seconds = totalSeconds % 60; 
	        int minutes = (totalSeconds / 60) % 60; 
	        int hours   = totalSeconds / 3600;  
			if (hours > 0) 
			{ 
			    if (hours > 10)
			    { 
			    	s = new String("--:--:--"); 	 
			    }
			    else 
			    { 
			    	s = String.format("%d:%02d:%02d", hours, minutes, seconds);
			    }					
			} 
			else
			{  
				s = String.format("%02d:%02d", minutes, seconds);
			}	        			
        }
        return s;			
    }  
    
	/**
	 * Resyncs the sound button and bar from the stored mute flag. In the muted case it also writes
	 * mute to the session again, so a session attached after the flag was set picks it up.
	 */
	public void updateVolume() { 
		
		if(DataContainer.getMuteInPref( mContext ) ==   VM_NO_MUTE ){			
		mBtnSound.setBackgroundResource(R.drawable.btn_nomute);
		if( mSbSound != null)
			mSbSound.setProgress(audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC));  					
		}
		else {    			
			mBtnSound.setBackgroundResource(R.drawable.btn_mute); 
			if(mCiplSession != null)
			{
				mCiplSession.setValue("mute", VM_MUTE);
			}
			if( mSbSound != null) {
				mSbSound.setProgress(0);   						
			}    				
		}
	}
	
	/**
	 * Hides the setup menu no matter which state it is in. show() calls it, and so does every
	 * single tap.
	 */
	public void tohideSetupPopMenu()
	{			
		if(mSetupPopContainer != null)
		{
			mSetupPopContainer.setVisibility(View.GONE);
		}		
	}	
	
    
}
