/*
 * Brings up a native Cipl manager through a fixed chain of calls, keeps the default session it
 * opens, and lets callers open and close two more named sessions on demand. The manager reports
 * back through eventCallback with a session name and blobs split on the 0x1A separator. getSession
 * turns that name into a session item, the event name in the first blob picks a case, and the
 * matching listener on that item is called. Subtitle bitmaps arrive through subtitleCallback
 * instead. A stream time carried by an event is cached and handed out by getStreamTime only while
 * stream time use is on, and the getDeviceIndex helpers search the manager's device table.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.util.Log;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

/**
 * Process-wide holder of one Cipl manager and up to three sessions: the default one, the record
 * session (mRecordSessionStr) and the get-thumbnail session (mGTNSessionStr). It is also the single
 * event sink for the manager and routes each event to the listener of the session it names.
 */
public class CiplContainer implements CiplCallback {
    private static final String TAG = "CiplContainer";

    /**
     * Single shared instance, created lazily by getCiplContainerInstance and never reset anywhere
     * in this class.
     */
    private static CiplContainer mCiplContainer = null;

    /**
     * Read only to find the app's native library folder in GetAppLibPath.
     */
    private Context mContext = null;

    private Cipl mCiplMgr = null;
    /**
     * Static, and overwritten by the constructor whenever it gets a non-empty session name, so
     * after construction it holds the live default session's name.
     */
    public static String mDefSessionStr = "sessionA";
    /**
     * getSession compares event session names against these two names; any other name falls
     * through to the default item.
     */
    public static String mRecordSessionStr = "ThumbnailSession";
    public static String mGTNSessionStr = "GetThumbnailSession";
    /**
     * Last stream time string taken from a CIPL_TVC_StreamTimeGet event; null until such an event
     * arrives.
     */
    private String mStreamTime = null;

    // Default session.
    private CiplSessionItem mGESessionItem = null;

    // Record TS/TN session.
    private CiplSessionItem mTNSessionItem = null;

    // Get thumbnail session.
    private CiplSessionItem mGTNSessionItem = null;

    /**
     * Kept as 0 or 1 by setUseStreamTime; getStreamTime returns null while it is 0.
     */
    private int mUseStreamTime = 0;

    /**
     * Pairs one CiplSession with its name and the listeners eventCallback calls for that session;
     * every listener is optional, and a null one turns the matching event into a no-op.
     */
    public static class CiplSessionItem {
        public CiplSession ciplSession = null;
        public String ciplSessionName = null;

        private ChannelScanProgressListener mScanListener = null;
        private MediaPlaybackListener mMediaPlaybackListener = null;
        private ProgramInfoUpdateListener mProgramUpdateListener = null;
        private ServiceInfoUpdateListener mServiceUpdateListener = null;
        private TVCSubtitleListener mTVCSubtitleListener = null;
        private MPLSubtitleListener mMPLSubtitleListener = null;
        private ThumbListener mThumbnailListener = null;
        private TVCServiceListener mTVCServiceListener = null;
        private RecordTSTNListener mRecordTSTNListener = null;
        private TVCParentalListener mTVCParentalListener = null;

        public interface ChannelScanProgressListener {
            public void onScanProgress(boolean finished, int progress,
                    int frequency, boolean locked);
        }

        public interface MediaPlaybackListener {
            public void onPlaybackEnd();

            public void onVideoSizeChanged(int width, int height);

            public void onSignalChanged(String level);

            public void onInitEnd(boolean success);

            public void onDeinitEnd(boolean success);

            public void onGetStreamingTime();
        }

        public interface ProgramInfoUpdateListener {
            public void onProgramUpdate();
        }

        public interface ServiceInfoUpdateListener {
            public void onServiceUpdate();

        }

        public interface TVCSubtitleListener {
            public void onTVCSubtitleComing(final int[] useData, int width, int height);

            public void onTVCSubtitleClear();
        }

        public interface MPLSubtitleListener {
            public void onMPLSubtitleComing(final String strSubtitle);
        }

        public interface ThumbListener {
            /**
             * Called for thumbnail-end, bitmap-memory and cancel events; on cancel filePath is
             * null.
             */
            public void onThumbEnd(CiplSessionItem cipSesItem, String filePath);
        }

        public interface TVCServiceListener {
            public void onTVCServiceChanged();

            public void onTVCServiceChanging();
        }

        public interface RecordTSTNListener {
            public void onCreateNewTSFile(String path);

            public void onTNFileSaveEnd(String path);
        }

        public interface TVCParentalListener {
            public void onTVCParentalBlock();

            public void onTVCParentalPass();
        }

        public CiplSessionItem() {
        }

        /**
         * Builds the session wrapper from name and escape character only; creating the session
         * inside the manager is a separate createSession call, as in createRecordSession.
         */
        public CiplSessionItem(Cipl ciplMgr, String sesName, char escCh,
                int property) {
            ciplSession = new CiplSession(sesName, ciplMgr, escCh);
            ciplSessionName = sesName;
        }

        public void setMediaPlaybackListener(MediaPlaybackListener listener) {
            mMediaPlaybackListener = listener;
        }

        public void setScanProgressListener(ChannelScanProgressListener listener) {
            mScanListener = listener;
        }

        public void setProgramUpdateListener(ProgramInfoUpdateListener listener) {
            mProgramUpdateListener = listener;
        }

        public void setServiceUpdateListener(ServiceInfoUpdateListener listener) {
            mServiceUpdateListener = listener;
        }

        public void setTVCSubtitleListener(TVCSubtitleListener listener) {
            mTVCSubtitleListener = listener;
        }

        public void setMPLSubtitleListener(MPLSubtitleListener listener) {
            mMPLSubtitleListener = listener;
        }

        public void setThumbListener(ThumbListener listener) {
            mThumbnailListener = listener;
        }

        public void setTVCServiceListener(TVCServiceListener listener) {
            mTVCServiceListener = listener;
        }

        public void setRecordTSTNListener(RecordTSTNListener listener) {
            mRecordTSTNListener = listener;
        }

        public void setTVCParentalListener(TVCParentalListener listener) {
            mTVCParentalListener = listener;
        }
    }

    /**
     * Returns the instance made by the first call; ctx and session passed on later calls are
     * ignored, so whichever caller comes first fixes the default session name.
     */
    public static CiplContainer getCiplContainerInstance(Context ctx,
            String session) {
        if (mCiplContainer == null) {
            mCiplContainer = new CiplContainer(ctx, session);
        }
        return mCiplContainer;
    }

    public Cipl getCiplMgr() {
        return mCiplMgr;
    }

    /**
     * Needs a constructor that ran to the end; any failed setup step leaves mGESessionItem null.
     */
    public CiplSession getCiplSession() {
        return mGESessionItem.ciplSession;
    }

    /**
     * The wrapper is built before the manager is asked to create the session. On failure it is
     * dropped, null is returned and mTNSessionItem keeps its earlier value. Until this succeeds,
     * events named for the record session are dropped, because getSession returns a null item for
     * them.
     */
    public CiplSession createRecordSession() {
        char escCh = 0x1A;

        CiplSession ciplSession = new CiplSession(mRecordSessionStr, mCiplMgr,
                escCh);

        CiplError hr = mCiplMgr.createSession(mRecordSessionStr, 0);
        if (hr.failed()) {
            Log.e(TAG, "Can not create session[" + mRecordSessionStr + "] : "
                    + hr.errname());
            ciplSession = null;
        } else {
            Log.i(TAG, "createSession succes:" + mRecordSessionStr);
            mTNSessionItem = new CiplSessionItem();
            mTNSessionItem.ciplSession = ciplSession;
            mTNSessionItem.ciplSessionName = mRecordSessionStr;
        }
        return ciplSession;
    }

    /**
     * Clears mTNSessionItem even when the manager reports a destroy error, so later events for
     * this name are ignored; a call with no earlier successful create does nothing.
     */
    public void destoryRecordSession() {
        if (mTNSessionItem != null) {
            Log.d(TAG, "Delete session : " + mRecordSessionStr);

            CiplError hr = mCiplMgr.destroySession(mRecordSessionStr);
            if (hr.failed()) {
                Log.e(TAG, "Destroy session[" + mRecordSessionStr + "] error: "
                        + hr.errname());
            }

            mTNSessionItem = null;
        }
    }

    /**
     * Same steps as createRecordSession, applied to the get-thumbnail name and mGTNSessionItem.
     */
    public CiplSession createGTNSession() {
        char escCh = 0x1A;

        CiplSession ciplSession = new CiplSession(mGTNSessionStr, mCiplMgr,
                escCh);

        CiplError hr = mCiplMgr.createSession(mGTNSessionStr, 0);
        if (hr.failed()) {
            Log.e(TAG, "Can not create session[" + mGTNSessionStr + "] : "
                    + hr.errname());
            ciplSession = null;
        } else {
            Log.i(TAG, "createSession succes:" + mGTNSessionStr);
            mGTNSessionItem = new CiplSessionItem();
            mGTNSessionItem.ciplSession = ciplSession;
            mGTNSessionItem.ciplSessionName = mGTNSessionStr;
        }
        return ciplSession;
    }

    /**
     * Mirrors destoryRecordSession: the item is cleared whether or not destroySession fails.
     */
    public void destoryGTNSession() {
        if (mGTNSessionItem != null) {
            Log.d(TAG, "Delete session : " + mGTNSessionStr);
            CiplError hr = mCiplMgr.destroySession(mGTNSessionStr);
            if (hr.failed()) {
                Log.e(TAG, "Destroy session[" + mGTNSessionStr + "] error: "
                        + hr.errname());
            }

            mGTNSessionItem = null;
        }
    }

    /**
     * Checks the record name first, then the get-thumbnail name; any other non-null name, known or
     * not, maps to the default item. For example, "abc" returns mGESessionItem, while
     * mRecordSessionStr returns mTNSessionItem, which stays null until createRecordSession
     * succeeds.
     */
    public CiplSessionItem getSession(String sesName) {
        if (sesName == null) {
            return null;
        }

        return sesName.equals(mRecordSessionStr) ? mTNSessionItem : sesName
                .equals(mGTNSessionStr) ? mGTNSessionItem : mGESessionItem;
    }

    /**
     * Setup order: load library, create manager, open manager, set callback, create session. Each
     * step needs the one before it. An early failure returns and leaves mGESessionItem null.
     */
    public CiplContainer(Context ctx, String session) {
        char escCh = 0x1A;

        // A null or empty argument keeps the current static name.
        if (session != null && !session.equals(""))
            mDefSessionStr = session;

        mContext = ctx;

        mCiplMgr = new Cipl();
        // The default session wrapper is built up front but stored in mGESessionItem only after
        // every step below succeeds.
        CiplSession ciplSession = new CiplSession(mDefSessionStr, mCiplMgr,
                escCh);
        Log.d(TAG, "lib path: " + System.getProperty("java.library.path"));

        CiplError hr = mCiplMgr.loadLibrary(GetAppLibPath());
        if (hr.failed()) {
            Log.e(TAG, "Cannot load library: " + hr.errname());

            return;
        }

        hr = mCiplMgr.createManager();
        if (hr.failed()) {
            Log.e(TAG, "Cannot create manager: " + hr.errname());
            // From here on, failure paths destroy the manager where one exists and then free the
            // library before returning.
            mCiplMgr.freeLibrary();

            return;
        }

        mCiplMgr.setMgrEnv("MyPathname", "10ismypath");
        mCiplMgr.setMgrEnv("MyPathname", "20ismypath");
        mCiplMgr.getMgrEnv("MyPathname");

        hr = mCiplMgr.openManager(0, escCh);
        if (hr.failed()) {
            Log.e(TAG, "Cannot open manager: " + hr.errname());
            mCiplMgr.destroyManager();
            mCiplMgr.freeLibrary();

            return;
        }

        // A failure here is only logged and setup carries on, so the session can still open while
        // no events reach eventCallback.
        hr = mCiplMgr.setEventCallback(this);
        if (hr.failed()) {
            Log.e(TAG, "Cannot set event callback: " + hr.errname());
        }

        hr = mCiplMgr.createSession(mDefSessionStr, 0);
        if (hr.failed()) {
            Log.e(TAG, "Cannot open session: " + hr.errname());
            mCiplMgr.destroyManager();
            mCiplMgr.freeLibrary();

            return;
        }
        // These commands are sent only once the default session exists, since the first one names
        // it.
        mCiplMgr.execute(null, "select session " + mDefSessionStr);
        mCiplMgr.execute(null, "wait device manager");
        mCiplMgr.execute(null, "show device");

        mGESessionItem = new CiplSessionItem();
        mGESessionItem.ciplSession = ciplSession;
        mGESessionItem.ciplSessionName = mDefSessionStr;
    }

    /**
     * Maps the tuner type from DataContainer to a standard name and searches for Config.TUNER_NAME
     * with it. Type 1 gives DVB-T and type 2 gives ISDB-T. Any other value returns -1 without
     * querying the manager.
     */
    public static int getDeviceIndex(Context context, Cipl ciplMgr) {
        String tunerName = Config.TUNER_NAME;
        int tunerType = DataContainer.getTunerType();

        if (tunerType == 1) { // DVB-T:
            return getDeviceIndex(ciplMgr, tunerName, "DVB-T");
        } else if (tunerType == 2) { // ISDB-T:
            return getDeviceIndex(ciplMgr, tunerName, "ISDB-T");
        } else {
            return -1;
        }
    }

    public int getUseStreamTime() {
        return mUseStreamTime;
    }

    /**
     * Stored as 1 or 0 rather than a boolean; getUseStreamTime exposes the raw int.
     */
    public void setUseStreamTime(boolean enable) {
        mUseStreamTime = enable ? 1 : 0;
    }

    /**
     * Returns the zero-based row index of the first row in the show device table whose column 1
     * equals deviceName and, when deviceType is non-null, whose column 4 equals deviceType. It
     * returns -1 when nothing matches or when ciplMgr or deviceName is null. For example, if rows
     * 0 and 2 both carry the tuner name but only row 2 has type ISDB-T, the result is 2.
     */
    public static int getDeviceIndex(Cipl ciplMgr, String deviceName,
            String deviceType) {
        String[] asReturn = null;
        // 26 is 0x1A, the same separator used everywhere else in this class.
        char escCh = 26;
        int rowCnt = 0;

        int retIndex = -1;

        if (ciplMgr != null && deviceName != null) {
            asReturn = ciplMgr.execute(null, "show device");

            // Element 1 of the execute result holds the table blob; a null or empty blob leaves
            // retIndex at -1.
            if (asReturn[1] != null && !asReturn[1].equals("")) {
                CSplitBlob tmpSb = new CSplitBlob(asReturn[1], escCh);
                rowCnt = tmpSb.getNumberRows();

                for (int i = 0; i < rowCnt; i++) {
                    String compare = tmpSb.getItem(i, 1);
                    if (compare != null && compare.equals(deviceName)) {
                        // A null deviceType matches on name alone and takes the first such row.
                        if (deviceType == null) {
                            retIndex = i;
                            break;
                        } else {
                            String type = tmpSb.getItem(i, 4);
                            if (type != null && type.equals(deviceType)) {
                                retIndex = i;
                                break;
                            }
                        }
                    }
                }
            }

            if (retIndex == -1) {
                Log.e(TAG, "Cannot find device -- " + deviceName);
            }
        } else {
            Log.e(TAG, "Cannot find device -- ");
        }

        return retIndex;
    }

    /**
     * Takes the parent of the app files directory and appends lib/, so /data/user/0/app/files
     * becomes /data/user/0/app/lib/. A path with no slash yields just "lib/", because lastIndexOf
     * returns -1 and substring(0, 0) is empty.
     */
    private String GetAppLibPath() {
        String filePath = mContext.getFilesDir().getAbsolutePath();

        int lastSlashPos = filePath.lastIndexOf('/');
        String pathName = filePath.substring(0, lastSlashPos + 1);

        return pathName + "lib/";
    }

    /**
     * Type 0 is only logged. Type 1 goes to the default and record session items, never to the
     * get-thumbnail item. When display is true the buffer is delivered with its size; when it is
     * false the listener is asked to clear.
     */
    @Override
    public void subtitleCallback(int[] buffer, int width, int height, int type,
            boolean display) {
        String msg = buffer != null ? "buffer[0]="
                + Integer.toHexString(buffer[0]) : "buffer==null";
        Log.d(TAG, msg + " --> [width:" + width + "],[height:" + height
                + "],[type:" + type + "],[display:" + display + "]");

        if (type == 0) // yuv420
        {
            Log.d(TAG, "buffer type is yuv420!");

        } else if (type == 1)
        {
            if (mGESessionItem != null
                    && mGESessionItem.mTVCSubtitleListener != null) {
                if (display) {
                    mGESessionItem.mTVCSubtitleListener.onTVCSubtitleComing(
                            buffer, width, height);
                } else {
                    mGESessionItem.mTVCSubtitleListener.onTVCSubtitleClear();
                }
            }

            if (mTNSessionItem != null
                    && mTNSessionItem.mTVCSubtitleListener != null) {
                if (display) {
                    mTNSessionItem.mTVCSubtitleListener.onTVCSubtitleComing(
                            buffer, width, height);
                } else {
                    mTNSessionItem.mTVCSubtitleListener.onTVCSubtitleClear();
                }
            }
        }
    }

    @Override
    public void videoFrameCallback(String sessionName, long[] timestamps,
            int width, int height, int[] buffer) {
    }

    /**
     * Expects eventArray[0] to be the session name and eventArray[1] a blob whose row 0 holds the
     * event name in column 0 and a status or values after it. For some events eventArray[2] is a
     * payload blob. Events whose row 0 has only one column are ignored, as are events whose
     * session maps to a null item.
     */
    @Override
    public void eventCallback(String[] eventArray) {
        final char escCh = 0x1A;

        CiplSessionItem csItem = getSession(eventArray[0]);
        if (csItem == null) {
            return;
        }

        CSplitBlob tmpSb = new CSplitBlob(eventArray[1], escCh);
        if (tmpSb.getNumberCols(0) > 1) {
            if (tmpSb.getItem(0, 0).equals("CIPL_TVC_ScanProgress")) {
                if (csItem.mScanListener != null) {
                    // Progress and frequency come from columns 0 and 1 of the payload blob; a
                    // non-numeric value makes parseInt throw out of this callback, since nothing
                    // catches it here.
                    CSplitBlob tmpSb1 = new CSplitBlob(eventArray[2], escCh);
                    int progress = Integer.parseInt(tmpSb1.getItem(0, 0));
                    int frequence = Integer.parseInt(tmpSb1.getItem(0, 1));
                    Log.d(TAG, "progress = " + progress + " frequence = "
                            + frequence);
                    // Status "0" in column 1 reports a locked tuner and any other value reports
                    // unlocked; finished is false here, and only ScanEnd sends true.
                    if (tmpSb.getItem(0, 1).equals("0")) {
                        Log.d(TAG, "Tuned!!!!!");
                        csItem.mScanListener.onScanProgress(false, progress,
                                frequence, true);
                    } else {
                        Log.d(TAG, "Untuned!!!!!! ");
                        csItem.mScanListener.onScanProgress(false, progress,
                                frequence, false);
                    }
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_ScanEnd")) {
                if (csItem.mScanListener != null) {
                    // Scan end carries no numbers, so progress and frequency are sent as zero.
                    csItem.mScanListener.onScanProgress(true, 0, 0, false);
                }
            }
            else if (tmpSb.getItem(0, 0).equals("CIPL_MPL_CurrFileEOF")) {
                if (csItem.mMediaPlaybackListener != null) {
                    csItem.mMediaPlaybackListener.onPlaybackEnd();
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_InitialEnd")) {
                if (csItem.mMediaPlaybackListener != null) {
                    // Status "0" means success for init and deinit alike.
                    if (tmpSb.getItem(0, 1).equals("0")) {
                        csItem.mMediaPlaybackListener.onInitEnd(true);
                    } else {
                        csItem.mMediaPlaybackListener.onInitEnd(false);
                    }
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_DeinitialEnd")) {
                if (csItem.mMediaPlaybackListener != null) {
                    if (tmpSb.getItem(0, 1).equals("0")) {
                        csItem.mMediaPlaybackListener.onDeinitEnd(true);
                    } else {
                        csItem.mMediaPlaybackListener.onDeinitEnd(false);
                    }
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_MPL_VideoSrcChanged")) {
                if (csItem.mMediaPlaybackListener != null) {
                    // If parsing fails, any value already read stays and the rest remain 0, and
                    // the listener is still called: a width of 1280 with a bad height gives (1280,
                    // 0).
                    int width = 0, height = 0;
                    try {
                        width = Integer.parseInt(tmpSb.getItem(0, 1));
                        height = Integer.parseInt(tmpSb.getItem(0, 2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    csItem.mMediaPlaybackListener.onVideoSizeChanged(width,
                            height);
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_StreamTimeGet")) {
                if (csItem.mMediaPlaybackListener != null) {
                    CSplitBlob tmpSb1 = new CSplitBlob(eventArray[2], escCh);
                    // Cached for getStreamTime; the listener gets no value and must read it from
                    // there.
                    mStreamTime = tmpSb1.getItem(0, 0);

                    Log.d(TAG, " Streaming time:" + mStreamTime);
                    csItem.mMediaPlaybackListener.onGetStreamingTime();
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_SignalChanged")) {
                if (csItem.mMediaPlaybackListener != null) {
                    // The signal level sits in column 2; null or empty levels are not passed on.
                    String signalValue = tmpSb.getItem(0, 2);
                    if (signalValue != null && !signalValue.equals("")) {
                        csItem.mMediaPlaybackListener
                                .onSignalChanged(signalValue);
                    }
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_PGD_ProgramUpdate")) {
                if (csItem.mProgramUpdateListener != null) {
                    String progsCount = tmpSb.getItem(0, 1);
                    String servCount = tmpSb.getItem(0, 2);
                    csItem.mProgramUpdateListener.onProgramUpdate();
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_PGD_ServiceInfoUpdated")) {
                if (csItem.mServiceUpdateListener != null) {
                    Log.d(TAG, "PGD_ServiceInfoUpdated");
                    csItem.mServiceUpdateListener.onServiceUpdate();
                }
            }

            else if (tmpSb.getItem(0, 0).equals("CIPL_MPL_SubtitleText")) {

                if (csItem.mMPLSubtitleListener != null) {
                    Log.d(TAG, "======MPL_SubtitleText");

                    // The payload is passed as the raw string, not split, and may be null.
                    if (eventArray[2] != null) {
                        Log.i(TAG, "Subtitle-->" + eventArray[2]);
                    }

                    if (csItem.mMPLSubtitleListener != null) {
                        csItem.mMPLSubtitleListener
                                .onMPLSubtitleComing(eventArray[2]);
                    }
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_MSS_ThumbnailEnd"))
            {
                // Passes the path from payload column 0; an exception while splitting is caught,
                // and the listener is then skipped.
                if (csItem.mThumbnailListener != null) {
                    try {
                        CSplitBlob tmpSb1 = new CSplitBlob(eventArray[2], escCh);
                        String filePath = tmpSb1.getItem(0, 0);
                        Log.d(TAG, "file Path = " + filePath);

                        csItem.mThumbnailListener.onThumbEnd(csItem, filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_MSS_ThumbnailBmpMem")) {
                if (csItem.mThumbnailListener != null) {
                    try {
                        CSplitBlob tmpSb1 = new CSplitBlob(eventArray[2], escCh);
                        String bmpMem = tmpSb1.getItem(0, 0);

                        // Bitmap-memory events reuse onThumbEnd, so the listener gets column 0 of
                        // the payload in place of a file path.
                        csItem.mThumbnailListener.onThumbEnd(csItem, bmpMem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_MSS_ThumbnailCancel")) {
                if (csItem.mThumbnailListener != null) {
                    Log.d(TAG, "CIPL_MSS_ThumbnailCancel");

                    // At the listener, a null path is the only thing that tells a cancel apart
                    // from a finished thumbnail.
                    csItem.mThumbnailListener.onThumbEnd(csItem, null);
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_ServiceChanged")) {
                if (csItem.mTVCServiceListener != null) {
                    csItem.mTVCServiceListener.onTVCServiceChanged();
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_ServiceChanging")) {
                if (csItem.mTVCServiceListener != null) {
                    csItem.mTVCServiceListener.onTVCServiceChanging();
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_MRE_CreateNewFile")) {
                if (csItem.mRecordTSTNListener != null) {
                    Log.i(TAG, "CIPL_MRE_CreateNewFile------->1");
                    try {
                        CSplitBlob tmpSb1 = new CSplitBlob(eventArray[2], escCh);
                        String tsPath = tmpSb1.getItem(0, 0);
                        Log.d(TAG, "file Path = " + tsPath);
                        // Null or empty paths are dropped, and exceptions from parsing or from the
                        // listener itself are caught, so recording events never escape this
                        // callback.
                        if (tsPath != null && !tsPath.equals("")) {
                            csItem.mRecordTSTNListener.onCreateNewTSFile(tsPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i(TAG, "CIPL_MRE_CreateNewFile------->2");
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_MSS_FileSaveEnd")) {
                if (csItem.mRecordTSTNListener != null) {
                    Log.i(TAG, "CIPL_MSS_FileSaveEnd------->1");
                    try {
                        CSplitBlob tmpSb1 = new CSplitBlob(eventArray[2], escCh);
                        String tnPath = tmpSb1.getItem(0, 0);
                        Log.d(TAG, "file Path = " + tnPath);
                        // Same rules as the new-file case: empty paths are skipped and exceptions
                        // are caught.
                        if (tnPath != null && !tnPath.equals("")) {
                            csItem.mRecordTSTNListener.onTNFileSaveEnd(tnPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i(TAG, "CIPL_MSS_FileSaveEnd------->2");
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_ParentalBlock")) {
                if (csItem.mTVCParentalListener != null) {
                    csItem.mTVCParentalListener.onTVCParentalBlock();
                }
            } else if (tmpSb.getItem(0, 0).equals("CIPL_TVC_ParentalPass")) {
                if (csItem.mTVCParentalListener != null) {
                    csItem.mTVCParentalListener.onTVCParentalPass();
                }
            }
        }
    }

    /**
     * Returns the value cached by the last CIPL_TVC_StreamTimeGet event, or null when stream time
     * use is off or no such event has arrived; the cached value is logged either way.
     */
    public String getStreamTime() {
        DataContainer
                .writeString2LogtxtEx("mStreamTime--------------->" + mStreamTime);

        return getUseStreamTime() == 0 ? null : mStreamTime;
    }
}
