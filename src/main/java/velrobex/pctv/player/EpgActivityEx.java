/*
 * Shows a program guide with a channel list beside the events of one selected day, read from an
 * SDK session and kept in step with it. SDK callbacks for program updates, service updates and
 * streaming time only post messages to mHandler, which then refreshes the event list, reloads the
 * channel list or redraws the date on the UI thread. Two calendars are shared across all of this:
 * mStreamCalendar follows the stream's clock, and mCurSelCalendar is the day being shown. The
 * current channel is read from DataContainer each time rather than stored here. onCreate must set
 * up the engine, calendars and adapters before the callbacks are attached; onResume reattaches
 * them and replays the current channel, and onPause detaches them.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Activity for the channel and event guide; it relies on SysApplication's memory-lost flag and on
 * DataContainer's singleton for channel data and date parsing.
 */
public class EpgActivityEx extends Activity
{
    private static final String TAG = "EpgActivityEx";
    /**
     * Local message codes handled by mHandler; 1 to 3 come from the activity itself and 11 and 12
     * from SDK callbacks.
     */
    private static final int PMSG_EPGEX_PLAY_SERVICE            = 1;
    private static final int PMSG_EPGEX_SHOW_UPDATEPROGRESS     = 2;
    private static final int PMSG_EPGEX_GOT_STREAMTIME          = 3;
    private static final int PMSG_EPGEX_SDK_PROGRAM_UPDATED     = 11;
    private static final int PMSG_EPGEX_SDK_SERVICEINFO_UPDATED = 12;

    /** SDK */
    private final String mStrSession = "sessionA";
    /**
     * Container, manager and session handles are filled by initCiplEngine, which onCreate calls
     * before any of them is used.
     */
    private CiplContainer mCiplContainer;
    private Cipl mCiplMgr;
    private CiplSession mCiplSession;
    /**
     * In seconds; onProgramUpdate multiplies it by 1000, so the value 1 delays the refresh by 1000
     * ms.
     */
    private int PROGRAM_UPDATE_CHECK_INTERVAL = 1; // (s) interval to update program
    
    /** TV Setting */
    private DataContainer mDataContainer = null;
    
    private ProgressBar mUpdateProgressBar = null;  /** Update Progress Bar */
    private ImageButton mPreDayBtn = null;          /** Previous Day Button */ 
    private TextView mDateTxtV = null;              /** Date Text Viewer */
    private ImageButton mNextDayBtn = null;         /** Next Day Button */
    private ImageButton mReturnBtn = null;          /** Return Button */
    /**
     * Held as a plain View because the Now control is a layout found by id, not an ImageButton.
     */
    private View mNowBtn = null;                    /** Now Button */
    
    private ListView mChannelListView = null;       /** ListView for Channel List */
    private ChannelListAdapter mChannelListAdapter = null;
    private EventInfoListAdapter mEvtInfoListAdapter = null;  /** Present program List */
    private ListView mEventListView = null;         /** ListView */
    private ArrayList<ArrayList<DataContainer.EvtInfo>> mEvtInfoList = null; /** ArrayList for present program */
    private TextView mUpdateProgressText;           /** TextView for displaying update progress */
    
    /** it is used to store stream date info. */
    private GregorianCalendar mStreamCalendar = null;
    /** it is used to store select date info. */
    private GregorianCalendar mCurSelCalendar = null;
    /**
     * Becomes true once a stream time has been read, either in onCreate or in the first
     * onGetStreamingTime; it limits the reset of the selected day to that first read.
     */
    boolean mStreamTimeGet = false;
    
    /**
     * Created with the no-argument constructor during construction, so it runs on the thread that
     * builds the activity, which is the main thread; every UI change triggered by an SDK callback
     * is routed through here.
     */
    private final Handler mHandler = new Handler() 
    {   
        @Override  
        public void handleMessage(Message msg) 
        {
            switch (msg.what)
            {   
            // Posted by onResume: replays the current channel, scrolls the channel list to it,
            // then jumps to the day and row of its present event.
            case PMSG_EPGEX_PLAY_SERVICE:
                // With an empty adapter there is no row to play or select, so the whole step is
                // skipped.
                if(mChannelListAdapter.getCount() !=0 ){
                    int curSelPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
                    playServiceByPosition(curSelPos);
                    mChannelListView.setSelection(curSelPos);
                    // Runs after playServiceByPosition has already filled the list for
                    // mCurSelCalendar; gotoPlayingEvent may then move the selected day to the
                    // present event's day and fill the list again.
                    gotoPlayingEvent();
                }
                break;
            // Only shows the bar; it is hidden again by updateEventInfoList or by the no-channel
            // branch of the program refresh.
            case PMSG_EPGEX_SHOW_UPDATEPROGRESS:
                if(mUpdateProgressBar != null)
                {
                    mUpdateProgressBar.setVisibility(View.VISIBLE);
                }
                break;
            // Posted once by onGetStreamingTime after it has replaced mCurSelCalendar with the
            // stream time, so this redraws the date and the events for that day.
            case PMSG_EPGEX_GOT_STREAMTIME:
                if (mChannelListAdapter.getCount() != 0) {
                    updateSelectDate(mCurSelCalendar);
                    int curSelPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
                    DataContainer.ChannelInfo chInfo = (DataContainer.ChannelInfo)mChannelListAdapter.getItem(curSelPos);
                    updateEventInfoList(mCurSelCalendar, chInfo);
                }
                break;
            // Arrives at most once per burst of program updates, because onProgramUpdate drops any
            // pending copy before posting a new one.
            case PMSG_EPGEX_SDK_PROGRAM_UPDATED:
                {
                    if (mChannelListAdapter.getCount() != 0) {
                        int curPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
                        DataContainer.ChannelInfo chInfo = (DataContainer.ChannelInfo)mChannelListAdapter.getItem(curPos);

                        Log.i(TAG, "===> refresh event info, ch: "+chInfo.channelName);
                        updateEventInfoList(mCurSelCalendar, chInfo);
                    } else if (mUpdateProgressBar != null) {
                        mUpdateProgressBar.setVisibility(View.GONE);
                    }
                }
                break;
                
                //== A new channel list has been stored, reload channel list.
            case PMSG_EPGEX_SDK_SERVICEINFO_UPDATED:
                {
                    Log.d(TAG, "PGD_ServiceInfoUpdated");
                    // The session is given DataContainer's cache path before storeScan, and only
                    // after that is the channel list reloaded from DataContainer and pushed to the
                    // adapter.
                    mCiplSession.setCachePath(mDataContainer.getTVCachePath());
                    mCiplSession.storeScan();
                    ArrayList<DataContainer.ChannelInfo> channelLst = mDataContainer.loadDataPctv(104);
                    mChannelListAdapter.setChannelList(channelLst);
                    mChannelListAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
            }
            // Passes every message on to the base Handler after the switch.
            super.handleMessage(msg);  
        }  
    };  

    /**
     * Does no UI work itself; it only schedules messages, so the actual refresh happens on the
     * handler's thread.
     */
    CiplContainer.CiplSessionItem.ProgramInfoUpdateListener mProgramUpdateListener = new CiplContainer.CiplSessionItem.ProgramInfoUpdateListener() {
        @Override
        public void onProgramUpdate() {
            // The progress bar is shown 100 ms later on the UI thread and is hidden again by
            // updateEventInfoList, on both its success and its null-blob path, or by the refresh
            // when there is no channel.
            mHandler.sendEmptyMessageDelayed(PMSG_EPGEX_SHOW_UPDATEPROGRESS, 100);
            // Dropping the pending refresh and posting it again restarts the delay. For example,
            // updates arriving 0.5 s apart for three seconds give one refresh, 1 s after the last
            // update.
            if (mHandler.hasMessages(PMSG_EPGEX_SDK_PROGRAM_UPDATED)) {
                mHandler.removeMessages(PMSG_EPGEX_SDK_PROGRAM_UPDATED);
            }
            // With the interval at 1 the delay is 1 * 1000 = 1000 ms.
            mHandler.sendEmptyMessageDelayed(PMSG_EPGEX_SDK_PROGRAM_UPDATED, PROGRAM_UPDATE_CHECK_INTERVAL*1000);
            Log.i(TAG, "=======onProgramUpdate=======================, check interval is "+ PROGRAM_UPDATE_CHECK_INTERVAL+" (s)");
        }
    };

    /**
     * Returns the guide to the present event of the current channel.
     */
    View.OnClickListener mNowBtnListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            gotoPlayingEvent();
        }
    };
    
    /**
     * Moves the shown day back by one; Calendar handles the rollover, so the first of a month goes
     * to the last day of the previous month.
     */
    View.OnClickListener mPreDayBtnListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // Without channels there is no row to read a channel from, so the date is left
            // unchanged as well.
            if (mChannelListAdapter.getCount() != 0) {
                // Changes mCurSelCalendar in place, and the following updateSelectDate and
                // updateEventInfoList both read that changed day.
                mCurSelCalendar.add(Calendar.DATE, -1);
                updateSelectDate(mCurSelCalendar);
                int curSelPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
                DataContainer.ChannelInfo chInfo = (DataContainer.ChannelInfo)mChannelListAdapter.getItem(curSelPos);
                updateEventInfoList(mCurSelCalendar, chInfo);
            }
        }
    };
    
    /**
     * Same steps as the previous-day listener, moving forward by one day.
     */
    View.OnClickListener mNextDayBtnListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            if (mChannelListAdapter.getCount() != 0) {
                mCurSelCalendar.add(Calendar.DATE, +1);
                updateSelectDate(mCurSelCalendar);
                int curSelPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
                DataContainer.ChannelInfo chInfo = (DataContainer.ChannelInfo)mChannelListAdapter.getItem(curSelPos);
                updateEventInfoList(mCurSelCalendar, chInfo);
            }
        }
    };
    
    /**
     * Only closes this screen; playback state is left as it is.
     */
    View.OnClickListener mReturnBtnListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            finish();
        }
    };

    View.OnClickListener mPlayBtnListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // Closes the details dialog and the EPG screen, and leaves starting playback to
            // whoever receives this broadcast.
            mDetailInfoDlg.dismiss();
            // finish only marks the activity to close, so the broadcast below is still sent.
            finish();
            Intent intent = new Intent(MainActivity.BROADACTION_PLAYCURRENTSERVICE);
            sendBroadcast(intent);
        }
    };

    /**
     * A tap on a channel row plays that channel and refreshes the event list for the selected day.
     */
    AdapterView.OnItemClickListener mChannelListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playServiceByPosition(position);
        }
    };

    /**
     * The adapter hands over a row view and its index. The row whose index matches the current
     * channel's position gets the focus background and every other row the normal one, so the
     * highlight follows the current channel whenever the rows are bound again.
     */
    ChannelListAdapter.ChannelItemClick mCHListCLickUpdateListener = new ChannelListAdapter.ChannelItemClick()
    {
        @Override
        public void onChannelItemClickAndUpdate(View vitem, int index) 
        {
            int curSelPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
            if(index == curSelPos)
            {
                vitem.setBackgroundResource(R.drawable.epgex_channellist_focus);
            }
            else
            {
                vitem.setBackgroundResource(R.drawable.epgex_channel_listitem_bg);
            }
        }
    };
    
    /**
     * The row of the present event gets the highlight background and all other rows the plain one.
     * eInfo is final so the click listener below can capture it.
     */
    EventInfoListAdapter.EventItemClick mEventListCLickUpdateListener = new EventInfoListAdapter.EventItemClick()
    {
        @Override
        public void onEventItemClickAndUpdate(View v, int index, final DataContainer.EvtInfo eInfo) 
        {
            if(eInfo.isPresentEvent)
            {
                v.setBackgroundResource(R.drawable.epgex_eventlist_highlight);
            }
            else
            {
                v.setBackgroundResource(R.drawable.epgex_event_listitem_bg);
            }
            
            // Each call sets a fresh listener that replaces the previous one, so a reused row view
            // opens the dialog for the event it now shows.
            v.setOnClickListener(new View.OnClickListener() {  
                @Override  
                public void onClick(View v) 
                {  
                    showDetailInfoDlg(eInfo);
                }
            });  

        }
    };
    
    /**
     * Sets up the window, the SDK engine, the calendars, both adapters and the channel list, in
     * that order, and attaches the SDK listeners last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Returns before any field is set, which is why onResume and onPause test the same flag
        // before touching mCiplContainer.
        if (((SysApplication)getApplication()).isMemoryLost()) {
            Log.d(TAG, "=========================onCreate!, memory is lost, exit this activity");
            finish();
            return;
        }
        
        // full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        ((SysApplication)getApplication()).addActivity(this);
        
        // requestWindowFeature has to come before setContentView on Android, so this order is
        // required.
        setContentView(R.layout.epg_activity_ex);
        
        mDataContainer = DataContainer.getInstance();
        
        // Must run before mCiplContainer.getStreamTime below.
        initCiplEngine();
        
        mUpdateProgressBar = (ProgressBar)findViewById(R.id.update_progressbar);
        
        mNowBtn = findViewById(R.id.ll_now_btn);
        mNowBtn.setOnClickListener(mNowBtnListener);
        
        mPreDayBtn = (ImageButton)findViewById(R.id.preday_btn);
        mPreDayBtn.setOnClickListener(mPreDayBtnListener);
        
        mDateTxtV = (TextView)findViewById(R.id.date_txtv);
        
        mNextDayBtn = (ImageButton)findViewById(R.id.nextday_btn);
        mNextDayBtn.setOnClickListener(mNextDayBtnListener);
        
        mReturnBtn = (ImageButton)findViewById(R.id.return_btn);
        mReturnBtn.setOnClickListener(mReturnBtnListener);
        
        mChannelListView = (ListView)findViewById(R.id.channellist);
        mEventListView = (ListView)findViewById(R.id.eventlist);

        // get stream time from cipl sdk
        mStreamCalendar = new GregorianCalendar();
        // If the SDK has no stream time yet, mStreamCalendar keeps the device's current time and
        // mStreamTimeGet stays false, so the first onGetStreamingTime callback will reset the
        // selected day.
        String strStreamTime = mCiplContainer.getStreamTime();
        if (strStreamTime != null) {
            mStreamCalendar.setTime(mDataContainer.stringToDate(strStreamTime));
            mStreamTimeGet = true;
            Log.i(TAG, "mStreamCalendar update in onCreate() --- "+mStreamCalendar);
        }
        
        //-- Update UI
        mCurSelCalendar =  (GregorianCalendar)mStreamCalendar.clone();

        // The date bar reads mCurSelCalendar, which was just cloned from the stream calendar, so
        // both show the same day at start.
        updateSelectDate(mCurSelCalendar);  // update date of top bar
        // The adapters are built only if absent and are linked to their row callbacks before being
        // attached to their lists.
        if(mEvtInfoListAdapter == null)
        {
            mEvtInfoListAdapter = new EventInfoListAdapter(this);
            mEvtInfoListAdapter.setEventItemClick(mEventListCLickUpdateListener);
            mEventListView.setAdapter(mEvtInfoListAdapter); // create a adapter for event list    
        }
        
        if(mChannelListAdapter == null)
        {
            mChannelListAdapter = new ChannelListAdapter(this, R.layout.epgex_channel_item, ChannelListAdapter.CLA_EPG_EX);
            mChannelListAdapter.setChannelItemClick(mCHListCLickUpdateListener);
            mChannelListView.setAdapter(mChannelListAdapter); // create a adapter for channel list  
        }    
        // Channel list taken from DataContainer; the adapter keeps it and is told to rebind.
        ArrayList<DataContainer.ChannelInfo> channelLst = mDataContainer.loadDataPctv(104);
        mChannelListAdapter.setChannelList(channelLst);  
        mChannelListAdapter.notifyDataSetChanged();
                
        mChannelListView.setOnItemClickListener(mChannelListListener);
        
        // receive program update and playback callbacks
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(mProgramUpdateListener);
        // The playback listener is attached only here, after mStreamCalendar exists, because its
        // onGetStreamingTime writes into that calendar; initCiplEngine sets it to null.
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(mMediaPlaybackListener);
    }

    /**
     * Resolves the container for this activity's session name and attaches the program and service
     * listeners to the default session.
     */
    private void initCiplEngine() {
        mCiplContainer = CiplContainer.getCiplContainerInstance(this, mStrSession);
        mCiplMgr = mCiplContainer.getCiplMgr();
        mCiplSession = mCiplContainer.getCiplSession();
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(mProgramUpdateListener);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setServiceUpdateListener(mServiceUpdateListener);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(null);
    }

    /**
     * Reattaches the three listeners removed in onPause, then posts PLAY_SERVICE with a 100 ms
     * delay so the replay runs from the message queue rather than inside onResume.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        if (((SysApplication) getApplication()).isMemoryLost()) {
            return;
        }

        // reset CiplContainer listeners
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(mProgramUpdateListener);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(mMediaPlaybackListener);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setServiceUpdateListener(mServiceUpdateListener);
        
        mHandler.sendEmptyMessageDelayed(PMSG_EPGEX_PLAY_SERVICE, 100);
          
    }

    /**
     * Skipped when memory is lost, matching onCreate, which never set up mCiplContainer in that
     * case.
     */
    @Override
    protected void onPause() 
    {
        super.onPause();
        if (((SysApplication) getApplication()).isMemoryLost()) {
            return;
        }
        // Program, playback and service callbacks are detached while paused and reattached in
        // onResume.
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(null);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setMediaPlaybackListener(null);
        mCiplContainer.getSession(CiplContainer.mDefSessionStr).setServiceUpdateListener(null);
    }

    /**
     * Removing every pending message stops a delayed refresh, replay or progress update from
     * running against a destroyed activity.
     */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        ((SysApplication)getApplication()).removeActivity(this);
    }

    /** update list of event in day of date used gcDate, channel info used chInfo */
    void updateEventInfoList(GregorianCalendar gcDate, DataContainer.ChannelInfo chInfo)
    {
        // With a null channel nothing changes, including the progress bar.
        if(chInfo != null)
        {
            int allevt = 0;
            int curevt = 0;
    
            // The same date string is used both as the SDK query argument and as the prefix test
            // on each event's start and end time below.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd");
            String strDate = sdf.format(gcDate.getTime());
            
            // Each returned row is read as column 0 name, 1 description, 2 start time and 3 end
            // time.
            CSplitBlob spString = mCiplSession.show("programex "+chInfo.channelId+" "+strDate);
            // A null result empties the list and hides the bar, so an earlier day's events are not
            // left on screen.
            if( spString == null )
            {
                Log.e(TAG, strDate+" spString==null, chInfo.channelId="+chInfo.channelId);
                // Reset UI
                mEvtInfoListAdapter.updateList(null);
                mEvtInfoListAdapter.notifyDataSetChanged();
                if(mUpdateProgressBar != null)
                {
                    mUpdateProgressBar.setVisibility(View.GONE);
                }
                
                return;
            }

            // Stays empty when there is no present event, so no row is marked unless its own start
            // time is also empty.
            String strPresentStartTime = "";
            // The present event is looked up for DataContainer's current channel id, not for
            // chInfo.
            GregorianCalendar calePresent = getPresentEventCalendar(mDataContainer.getCurrChID());
            if (calePresent != null) {
                SimpleDateFormat sdf1 = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
                // getTime().getTime() yields milliseconds, which SimpleDateFormat.format accepts
                // as a Number; the result must match an event start string exactly for the
                // comparison below.
                strPresentStartTime = sdf1.format(calePresent.getTime().getTime());
            }
            
            ArrayList<DataContainer.EvtInfo> chevtInfo = new ArrayList<DataContainer.EvtInfo>();
            int numRows = spString.getNumberRows();
            String strStartTime;
            String strEndTime;

            Log.i(TAG, strDate+ " [" + chInfo.channelName + "] event count is " + numRows);
            allevt += numRows;

            for(int k=0; k<numRows; k++)
            {
                strStartTime = spString.getItem(k, 2);
                strEndTime = spString.getItem(k, 3);
                String eventName = spString.getItem(k, 0);
                String eventDesc = spString.getItem(k, 1);

                mDataContainer.stringToDate(strStartTime);
                mDataContainer.stringToDate(strEndTime);

                boolean bStartTimeInCurDay = true;
                boolean bEndTimeInCurDay = true;
                // An event that starts before midnight on the previous day fails the prefix test,
                // so its start is flagged as outside the shown day; the end time is flagged the
                // same way.
                if (!strStartTime.startsWith(strDate)) {
                    bStartTimeInCurDay = false;
                }
                if (!strEndTime.startsWith(strDate)) {
                    bEndTimeInCurDay = false;
                }

                DataContainer.EvtInfo eitem = new DataContainer.EvtInfo();
                // The present event is recognized only by an exact match of start-time strings.
                if (strPresentStartTime.equals(strStartTime)) {
                    eitem.isPresentEvent = true;
                    Log.i(TAG, "found present event, strPresentStartTime is: "+strPresentStartTime);
                }
                eitem.evtChanId = chInfo.channelId;
                eitem.evtName = eventName;
                eitem.evtDesc = eventDesc;
                eitem.evtStartTime = strStartTime;
                eitem.evtEndTime = strEndTime;
                eitem.isStartTimeInCurDay = bStartTimeInCurDay;
                eitem.isEndTimeInCurDay = bEndTimeInCurDay;
                chevtInfo.add(eitem);
            
                curevt++;
            }
            Log.i(TAG, "curevt: "+curevt);
            // The adapter's list is replaced as a whole and the view is rebound.
            mEvtInfoListAdapter.updateList(chevtInfo);
            mEvtInfoListAdapter.notifyDataSetChanged();
            if(mUpdateProgressBar != null)
            {
                mUpdateProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the channel at a list position, records it as played, and refreshes the events for the
     * selected day.
     */
    void playServiceByPosition(int position) {
        if(mChannelListAdapter.getCount() !=0 ){
            // A null item leaves playback, the recorded channel and both lists untouched.
            Object item = mChannelListAdapter.getItem(position);
            if(item != null){
                DataContainer.ChannelInfo chInfo = (DataContainer.ChannelInfo)item;
                Log.i(TAG, "select service: "+chInfo.channelId+"(freq: "+chInfo.channelHz+")");

                //== Play service
                if(mCiplSession.select("service", chInfo.channelId).failed()){
                    Log.e(TAG, "select " + chInfo.channelId + " found error");
                }else{
                    Log.i(TAG, "select " + chInfo.channelId + " succeed");
                }

                // Recorded even when select failed, since only the log differs between the two
                // branches.
                mDataContainer.setCurPlayedChanID(chInfo.channelId);

                //== Refresh Present list
                updateEventInfoList(mCurSelCalendar, chInfo);
                // Marks the row as checked and rebinds the rows, so the focus follows the playing channel.
                mChannelListView.setItemChecked(position, true);
                // Rebinding calls the channel row callback again, so the focus background moves to
                // the newly played channel.
                mChannelListAdapter.notifyDataSetChanged();
            }
        }
    }

    /** get start time of the present event on the given channel */
    private GregorianCalendar getPresentEventCalendar(int channelId){
        // Returns null when the SDK gives no result, no rows, or an empty start time.
        GregorianCalendar cale = null;  // start time of the present event
        String strStartTime = "";
        // Column 2 of the first row is taken as the start time, the same column programex uses.
        CSplitBlob spString = mCiplSession.show("programpresent "+ channelId );
        if( spString != null )
        {
            int numRows = spString.getNumberRows();
            // Only the first row is read, even if more are returned.
            if(numRows != 0)    //== a present event row was returned
            {
                strStartTime = spString.getItem(0, 2);
                Log.i(TAG, "chId: "+channelId+", present: "+strStartTime);

                // An empty start time means no present event, and the method returns null.
                if (strStartTime.equals("")) {
                    Log.i(TAG, "not found present event, id = "+channelId);
                } else {
                    cale = new GregorianCalendar();
                    cale.setTime(mDataContainer.stringToDate(strStartTime));
                }
            }
        }
        return cale;
    }

    /** set current select date to present time */
    private void gotoPlayingEvent()
    {
        // Moves the selected day to the present event's day, fills the list for it and scrolls
        // that event into view.
        if (mChannelListAdapter.getCount() != 0) {
            // get start time of the present event
            GregorianCalendar calePresent = getPresentEventCalendar(mDataContainer.getCurrChID());
            // Without a present event the selected day and the list are left as they were.
            if (calePresent == null) {
                Log.i(TAG, "no present event info");
                return;
            }
            
            // get the value of new time
            mCurSelCalendar = (GregorianCalendar) calePresent.clone();
            // mCurSelCalendar was just replaced by a clone, so the date bar and the list both show
            // the present event's day.
            updateSelectDate(mCurSelCalendar);
            int curSelPos = mDataContainer.getPosFromPctvListByChannelId(mDataContainer.getCurrChID());
            DataContainer.ChannelInfo chInfo = (DataContainer.ChannelInfo)mChannelListAdapter.getItem(curSelPos);
            updateEventInfoList(mCurSelCalendar, chInfo);

            // get event position in event list box for setting to top
            int presentEvtPos = mEvtInfoListAdapter.getPresentEventPosition();
            Log.i(TAG, "presentEvtPos:%d"+presentEvtPos);
            // Depends on updateEventInfoList having just marked isPresentEvent on the matching
            // row, which is where the adapter takes this position from.
            mEventListView.setSelection(presentEvtPos);
        }
    }
    
    //==== Pop up dialog start ====
    private AlertDialog mDetailInfoDlg = null;
    /**
     * The dialog is shown before its window gets the custom layout, and the views are looked up
     * only after that; it is also kept in mDetailInfoDlg so mPlayBtnListener can dismiss it.
     */
    private void showDetailInfoDlg(final DataContainer.EvtInfo eInfo)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(EpgActivityEx.this);   
        // create a dialog
        AlertDialog dlg = builder.create();  
        mDetailInfoDlg = dlg;
        dlg.show();
        dlg.getWindow().setContentView(R.layout.epgex_eventinfo_pop);  
        
        // A null start or end time shows as empty text, giving a title such as " - " followed by
        // the name.
        String strStartTimeModify = eInfo.evtStartTime == null?"": mDataContainer.getModifyTime(eInfo.evtStartTime);
        String strEndTimeModify = eInfo.evtEndTime == null?"":mDataContainer.getModifyTime(eInfo.evtEndTime);
        String strTitle = strStartTimeModify+" - "+strEndTimeModify;
        strTitle += "   "+ (eInfo.evtName == null ? "" : eInfo.evtName);
        String strContent = eInfo.evtDesc == null ? "" : eInfo.evtDesc;

        TextView tvTitle = (TextView)dlg.findViewById(R.id.title_txtv);  
        TextView tvContent = (TextView)dlg.findViewById(R.id.content_txtv);  
        View dividerView = dlg.findViewById(R.id.divider_iv);
        View viewItNowLayout = dlg.findViewById(R.id.ll_play);

        tvTitle.setText(strTitle);
        tvContent.setText(strContent);

        // Only the present event keeps its play row and gets a listener; for any other event the
        // divider and play row are hidden.
        if(eInfo.isPresentEvent)
        {
            View playbutton = dlg.findViewById(R.id.ll_play);
            playbutton.setOnClickListener(mPlayBtnListener);
        }
        else
        {
            dividerView.setVisibility(View.GONE);
            viewItNowLayout.setVisibility(View.GONE);
        }
    }
    //==== Pop up dialog end ====
    
    /** update the date of top bar from the selected date */
    private void updateSelectDate(GregorianCalendar cale) 
    {
        // Full month name, a line break, then the two-digit day and abbreviated weekday, in the
        // default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM\ndd  E");
        // The text is built from mCurSelCalendar; every caller passes that same calendar.
        mDateTxtV.setText(formatter.format(mCurSelCalendar.getTime()));

        // The date turns blue when the shown day is the stream's own day and white otherwise.
        if(mDataContainer.isSameDay(mCurSelCalendar, mStreamCalendar)){
            mDateTxtV.setTextColor(Color.rgb(96, 165, 238));
        }else{
            mDateTxtV.setTextColor(Color.WHITE);
        }
    }
    
    private GetEPGTask mGetEPGTask = null;
    /**
     * Only logs and calls endGetEPG, so its effect is to stop and drop any running task.
     */
    private void startGetEPG() 
    {
        Log.i(TAG, "startGetEPG() ==>");
        endGetEPG();
    }
    
    private void endGetEPG()
    {
        Log.i(TAG, "endGetEPG");
        // A running task is stopped through cancelTask before the reference is cleared, so the
        // flag is set as well as the AsyncTask cancel.
        if(mGetEPGTask != null)
        {
            mGetEPGTask.cancelTask();
            Log.i(TAG, "endGetEPG --- after canceled");
        }
        mGetEPGTask = null;
        Log.i(TAG, "endGetEPG --- leave");
    }
    
    /**
     * Gathers a list of events for each channel on the stream's day on a background thread; the
     * results stay in mEvtlist and are not handed back in onPostExecute.
     */
    public class GetEPGTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<DataContainer.ChannelInfo> mCHlist = null;
        private ArrayList<ArrayList<DataContainer.EvtInfo>> mEvtlist = null;
        private boolean mStopTask = false;
        /**
         * A null list becomes empty. Otherwise the task works on a shallow copy, so later changes
         * to the caller's list do not alter which channels it visits.
         */
        public GetEPGTask(ArrayList<DataContainer.ChannelInfo> chlist) {
            if(chlist == null)
            {
                mCHlist = new ArrayList<DataContainer.ChannelInfo>();
            }
            else
            {
                mCHlist = (ArrayList<DataContainer.ChannelInfo>)chlist.clone();
            }
        }
        
        /**
         * cancel(true) may interrupt the thread, and the loops also test mStopTask, so they end at
         * the next channel or row.
         */
        public void cancelTask()
        {
            mStopTask = true;
            cancel(true);
        }
        
        private void getEvtInfoList()
        {
            int allevt = 0;
            int curevt = 0;
            
            // The start of the stream's day at midnight, and the next midnight one day later.
            GregorianCalendar startCalendar = (GregorianCalendar) mStreamCalendar.clone();
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            GregorianCalendar endCalendar = (GregorianCalendar) startCalendar.clone();
            endCalendar.add(Calendar.DATE, 1);

            Log.i(TAG, "mStreamCalendar-->"+mStreamCalendar.toString());
            
            int iYear = mStreamCalendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1; parts are not zero padded and use '-',
            // so the third month's seventh day gives year-3-7, unlike the yyyy/MM/dd form used by
            // updateEventInfoList.
            int iMonth = mStreamCalendar.get(Calendar.MONTH) + 1;
            int iDay = mStreamCalendar.get(Calendar.DAY_OF_MONTH);
            String strStreamDate = iYear+"-"+iMonth+"-"+iDay;
            Log.i(TAG, "display event info --- "+strStreamDate);

            mEvtlist = new ArrayList<ArrayList<DataContainer.EvtInfo>>();
            
            //--- Get event in the day of strStreamDate
            Log.i(TAG, "before get event count ================>");
            // One list is added for every channel, empty for a null channel or a null result, so
            // mEvtlist stays aligned with mCHlist by index unless the task is stopped early.
            for(int i=0; i<mCHlist.size() && !mStopTask; i++)
            {
                DataContainer.ChannelInfo chInfo = mCHlist.get(i);
                if(chInfo == null)
                {
                    mEvtlist.add(new ArrayList<DataContainer.EvtInfo>());
                    Log.e(TAG, "chInfo==null, i="+i);
                    continue;
                }

                CSplitBlob spString = mCiplSession.show("programex "+chInfo.channelId+" "+strStreamDate);
                if( spString == null )
                {
                    mEvtlist.add(new ArrayList<DataContainer.EvtInfo>());
                    Log.e(TAG, "spString==null, i="+i+"chInfo.channelId="+chInfo.channelId);
                    continue;
                }
                
                ArrayList<DataContainer.EvtInfo> chevtInfo = new ArrayList<DataContainer.EvtInfo>();
                int numRows = spString.getNumberRows();
                String strStartTime;
                String strEndTime;

                Log.i(TAG, "["+chInfo.channelName+"] event count is "+numRows);
                allevt += numRows;

                // Stopping mid-channel still adds the partial list for that channel before the
                // outer loop ends.
                for(int k=0; k<numRows && !mStopTask; k++)
                {
                    strStartTime = spString.getItem(k, 2);
                    strEndTime = spString.getItem(k, 3);
                    
                    mDataContainer.stringToDate(strStartTime);
                    mDataContainer.stringToDate(strEndTime);
                            
                    String eventName = spString.getItem(k, 0);
                    String eventDesc = spString.getItem(k, 1);
                    DataContainer.EvtInfo eitem = new DataContainer.EvtInfo();
                    eitem.evtChanId = chInfo.channelId;
                    eitem.evtName = eventName;
                    eitem.evtDesc = eventDesc;
                    eitem.evtStartTime = strStartTime;
                    eitem.evtEndTime = strEndTime;
                    chevtInfo.add(eitem);
                
                    curevt++;
                }
                Log.i(TAG, "curevt: "+curevt);
                mEvtlist.add(chevtInfo);
            }
        }
        /**
         * Only logs; nothing is restored or shown when the task is cancelled.
         */
        @Override
        protected void onCancelled() 
        {
            super.onCancelled();
            Log.i(TAG, "[GetEPGTask] onCancelled------------------------------->");
        }
        /**
         * Runs getEvtInfoList off the UI thread and returns no value.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "RefreshEvtTask------------------------------->1");
            getEvtInfoList();
            Log.i(TAG, "RefreshEvtTask------------------------------->2");
            return null;
        }
        
        /**
         * Only logs the result, which is always null.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.i(TAG, "[GetEPGTask] onPostExecute-------------------------------> result: "+result);

        }
    }
    
    /**
     * Only onGetStreamingTime does any work; the other callbacks are left empty.
     */
    CiplContainer.CiplSessionItem.MediaPlaybackListener mMediaPlaybackListener = new CiplContainer.CiplSessionItem.MediaPlaybackListener()
    {

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public void onSignalChanged(String sigStrength) {
        }

        @Override
        public void onPlaybackEnd() {
        }

        @Override
        public void onInitEnd(boolean status) {
        }

        @Override
        public void onDeinitEnd(boolean status) {
        }

        // Each callback moves mStreamCalendar to the SDK's time. Only the first, while
        // mStreamTimeGet is false, also resets the selected day and posts GOT_STREAMTIME to redraw
        // it on the UI thread.
        @Override
        public void onGetStreamingTime() {
            String strStreamTime = mCiplContainer.getStreamTime();
            if (strStreamTime != null) {
                mStreamCalendar.setTime(mDataContainer.stringToDate(strStreamTime));
                if (!mStreamTimeGet) {
                    mCurSelCalendar = (GregorianCalendar)mStreamCalendar.clone();
                    mHandler.sendEmptyMessageDelayed(PMSG_EPGEX_GOT_STREAMTIME, 100);
                    mStreamTimeGet = true;
                    Log.i(TAG, "got and update stream time in sdk callback");
                }
            }
        }
    };

    /**
     * Collapses service updates that have not been handled yet into one message, which is sent at
     * once without a delay.
     */
    CiplContainer.CiplSessionItem.ServiceInfoUpdateListener mServiceUpdateListener = new CiplContainer.CiplSessionItem.ServiceInfoUpdateListener() {
        @Override
        public void onServiceUpdate() {
            if (mHandler != null) {
                if(mHandler.hasMessages(PMSG_EPGEX_SDK_SERVICEINFO_UPDATED)) {
                    mHandler.removeMessages(PMSG_EPGEX_SDK_SERVICEINFO_UPDATED);
                }
                mHandler.sendEmptyMessage(PMSG_EPGEX_SDK_SERVICEINFO_UPDATED);
            }
        }
    };
}
