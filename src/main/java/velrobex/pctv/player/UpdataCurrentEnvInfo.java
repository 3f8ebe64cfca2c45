/*
 * AsyncTask that builds a channel list from the Cipl session in the background and passes it to a
 * listener on the UI thread. doInBackground fetches the container's manager and session, then
 * getCurrentEnvNew reads the service count. For each service it records the name, an info field
 * whose third slash-separated part becomes channelHz, and the present program's title and times.
 * getCurrentEnv instead scans each service's full program list for the event covering the current
 * time. setListener must be called before execute, since onPostExecute calls the listener.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.os.AsyncTask;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplSession;

import velrobex.pctv.player.DataContainer.ChannelInfo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class UpdataCurrentEnvInfo extends AsyncTask<Void, Void, Void>{

	/*-----------member variable-----------------*/
	private Context mContext;
	private CiplContainer mCiplContainer;
	private Cipl mCiplMgr;
	private CiplSession mCiplSession;
	private DataContainer mDataContainer = null;
	private final String mStrSession = "sessionA";

	private GregorianCalendar mStreamCalendar = null;
	private int mCurChannel;
	/**
	 * Stays 0 on a fresh task if the session or its nservice value is null, so the loops run zero
	 * times and the list is empty.
	 */
	private int mChCount;
	private ArrayList<ChannelInfo> mChannelList = null;
	
	public interface UpdataEnvInfoListener
	{
		public void doUpdataFinished(ArrayList<ChannelInfo> channelList);
	}

	/**
	 * Must be set before the task runs; onPostExecute calls it directly.
	 */
	private UpdataEnvInfoListener mUpdataListener;

	public UpdataCurrentEnvInfo(Context context){
		mContext = context;
	}
	
	private void initCiplEngine()
	{
		mCiplContainer=CiplContainer.getCiplContainerInstance(mContext,mStrSession);
		mCiplMgr = mCiplContainer.getCiplMgr();
		mCiplSession = mCiplContainer.getCiplSession();

	}

	@Override
	protected Void doInBackground(Void... params) {
		initCiplEngine();
		getCurrentEnvNew();
		return null;
	}
	
	@Override
    protected void onPostExecute(final Void unused) {
        super.onPostExecute(unused);
        mUpdataListener.doUpdataFinished(mChannelList);
    }
	
	
	public void getCurrentEnvNew()
	{
		// The previous list is emptied before being replaced, so anyone still holding the old list
		// sees it cleared.
		if(mChannelList!=null)
		{
			mChannelList.clear();
		}
		mChannelList = new ArrayList<ChannelInfo>();
		

		// Exceptions from getValue are printed and swallowed, leaving mChCount unchanged.
		try {
			if (mCiplSession != null
					&& mCiplSession.getValue("nservice") != null) {
				mChCount = mCiplSession.getValue("nservice");
			}
		} catch (Exception e) {
				e.printStackTrace();
		}

		for (int i = 0; i < mChCount; i++) {
			CSplitBlob spString = mCiplSession.show("service " + i);
			// Services without a row are skipped, so the list can be shorter than mChCount.
			if (spString == null) {
				continue;
			}
			String channelName = spString.getItem(0, 1);
			String chLstConst = spString.getItem(0, 4);
			// Column 4 is split on "/": "x/y/z" gives channelHz "z", and fewer than three parts
			// makes index 2 throw.
			String[] strChLstConst = chLstConst.split("/");
			ChannelInfo channelInfo = new ChannelInfo();
			channelInfo.channelName = channelName;
			channelInfo.chLstConstInfo = chLstConst;
			channelInfo.channelHz=strChLstConst[2];
			DataContainer.writeString2LogtxtEx("updata============="+channelName+"------"+channelInfo.chLstConstInfo+"--------"+channelInfo.channelHz);
			mChannelList.add(channelInfo);
			// The channel is already in the list, so it stays listed without a present event;
			// fields set below still appear on that same object.
			spString=mCiplSession.show("programpresent "+i);
			DataContainer.writeString2LogtxtEx("programpresent==1");
			if(spString!=null)
			{
				DataContainer.writeString2LogtxtEx("programpresent==2");
				int evtItemCount = spString.getNumberRows();
				// only the first row, the present event, is used
				if (evtItemCount > 0)
				{
					String evnName = spString.getItem(0, 0);
					String strStartTime = spString.getItem(0, 2);
					String strEndTime = spString.getItem(0, 3);
					channelInfo.currentEvn=evnName;
					// Characters 11 to 18 of a "yyyy/MM/dd HH:mm:ss" timestamp are the HH:mm:ss
					// part.
					channelInfo.envEndTime=strEndTime.substring(11,19);
					channelInfo.evnStartTime=strStartTime.substring(11,19);
					DataContainer.writeString2LogtxtEx(channelInfo.evnStartTime+"-"+channelInfo.envEndTime+channelInfo.currentEvn);
					
					
				}
				
			}
		}
	
	}
	
	public void getCurrentEnv()
	{
		if(mChannelList!=null)
		{
			mChannelList.clear();
		}
		 mChannelList = new ArrayList<ChannelInfo>();
		Date currDate=new Date();
		// Date.getYear counts from 1900, hence the +1900 to rebuild the current time as a
		// calendar.
		mStreamCalendar=new GregorianCalendar(currDate.getYear()+1900,currDate.getMonth(),currDate.getDate(),
				currDate.getHours(),currDate.getMinutes(),currDate.getSeconds());
		
		try{
		if(mCiplSession!=null&&mCiplSession.getValue("nservice")!=null)
		{
			mChCount=mCiplSession.getValue("nservice");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		for(int i=0;i<mChCount;i++)
		{
			CSplitBlob spString=mCiplSession.show("service "+i);
			if(spString==null)
			{
				continue;
			}
			String channelName=spString.getItem(0, 1);
			ChannelInfo channelInfo=new ChannelInfo();
			channelInfo.channelName=channelName;
			mChannelList.add(channelInfo);
			spString=mCiplSession.show("program "+i);
			if(spString!=null)
			{
				int evtItemCount=spString.getNumberRows();
			
				for(int j=0;j<evtItemCount;j++)
				{
					String evnName=spString.getItem(j, 0);
					String strStartTime=spString.getItem(j, 2);
					String strEndTime=spString.getItem(j, 3);
					Date startTime=stringToDate(strStartTime);
					Date endTime=stringToDate(strEndTime);
					GregorianCalendar startEvttime=new GregorianCalendar(startTime.getYear()+1900,startTime.getMonth(),startTime.getDate(),
							startTime.getHours(),startTime.getMinutes(),startTime.getSeconds());
					GregorianCalendar endEvttime=new GregorianCalendar(endTime.getYear()+1900,endTime.getMonth(),endTime.getDate(),
							endTime.getHours(),endTime.getMinutes(),endTime.getSeconds());
					// An event is current when start <= now < end; if several rows match, the last
					// one wins.
					if((startEvttime.compareTo(mStreamCalendar)<=0)&&(endEvttime.compareTo(mStreamCalendar)>0))
					{
						channelInfo.currentEvn=evnName;
						channelInfo.envEndTime=strEndTime.substring(11,19);
						channelInfo.evnStartTime=strStartTime.substring(11,19);
					}
				}
			}
		}
	
	}
	/**
	 * Parsing with a ParsePosition returns null instead of throwing when the text does not match
	 * "yyyy/MM/dd HH:mm:ss".
	 */
	public static Date stringToDate(String time){

		Date ctime=null;
		try{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			ParsePosition pos = new ParsePosition(0);
			ctime=formatter.parse(time, pos);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return ctime;
	}
	
	public void setListener(UpdataEnvInfoListener listener)
    {
		mUpdataListener=listener;
    } 
}
