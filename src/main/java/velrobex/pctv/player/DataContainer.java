package velrobex.pctv.player;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.CiplSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's shared data: the channel table of mydb.db, the settings kept in the default
 * preferences, the scan countries, the Wi-Fi tuner gates, the recordings with their thumbnail DB,
 * and small text helpers. SysApplication builds the single instance in onCreate.
 */
public class DataContainer {
	private static final String TAG = "DataContainer";

	// Preference keys, beside ParentalSetting's and PlaybackActivity's "aspect_ratio_mode".
	private static final String KEY_TUNER_MODE = "tuner_mode";
	private static final String KEY_SCANNED_CNT = "scaned_channel_cnt";
	private static final String KEY_MUTE = "mute";
	private static final String KEY_DECODER_MODE = "decoder_mode";
	private static final String KEY_DVBT_SUBTITLE = "dvbt_subtitle";
	private static final String KEY_REGION_NAME = "scan_region_name";
	private static final String KEY_REGION_COUNTRY_ID = "scan_region_country_id";
	private static final String KEY_REGION_REGION_ID = "scan_region_region_id";
	private static final String KEY_REGION_TYPE = "scan_region_type";

	private static final String RECORD_DB = "pctv_record.db";
	private static final String RECORD_TABLE = "pctv_record_list";
	private static final String LOG_FILE = "log.txt";
	private static final long LOG_MAX_SIZE = 512 * 1024;
	private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * The scan countries: English name (the key saved and matched against the middleware's country
	 * list), name string, flag and tuner type (1 DVB-T, 2 ISDB-T). The last entry is the DVB-T
	 * default and the first of type 2 the ISDB-T default. The US entry (the tuner has no ATSC mode)
	 * is listed only in the customized build.
	 */
	private static final Object[][] COUNTRIES = {
		{"Argentina", R.string.str_argentina, R.drawable.country_ar, 2},
		{"Australia", R.string.str_australia, R.drawable.country_au, 1},
		{"Austria", R.string.str_austria, R.drawable.country_at, 1},
		{"Belgium", R.string.str_belgium, R.drawable.country_be, 1},
		{"Brazil", R.string.str_brazil, R.drawable.country_bz, 2},
		{"Chile", R.string.str_chile, R.drawable.country_cl, 2},
		{"Croatia", R.string.str_croatia, R.drawable.country_hr, 1},
		{"Czech Republic", R.string.str_czechrepublic, R.drawable.country_cz, 1},
		{"Denmark", R.string.str_denmark, R.drawable.country_dk, 1},
		{"Finland", R.string.str_finland, R.drawable.country_fi, 1},
		{"France", R.string.str_france, R.drawable.country_fr, 1},
		{"Germany", R.string.str_germany, R.drawable.country_de, 1},
		{"Greece", R.string.str_greece, R.drawable.country_gr, 1},
		{"Guatemala", R.string.str_guatemala, R.drawable.country_gt, 2},
		{"Honduras", R.string.str_honduras, R.drawable.country_hn, 2},
		{"Hungary", R.string.str_hungary, R.drawable.country_hu, 1},
		{"Iceland", R.string.str_iceland, R.drawable.country_is, 1},
		{"Israel", R.string.str_israel, R.drawable.country_il, 1},
		{"Italy", R.string.str_italy, R.drawable.country_it, 1},
		{"Japan", R.string.str_japan, R.drawable.country_jp, 2},
		{"Luxembourg", R.string.str_luxembourg, R.drawable.country_lu, 1},
		{"Netherlands", R.string.str_netherlands, R.drawable.country_nl, 1},
		{"New Zealand", R.string.str_newzealand, R.drawable.country_nz, 1},
		{"Nicaragua", R.string.str_nicaragua, R.drawable.country_ni, 2},
		{"Norway", R.string.str_norway, R.drawable.country_no, 1},
		{"Paraguay", R.string.str_paraguay, R.drawable.country_py, 2},
		{"Philippines", R.string.str_philippines, R.drawable.country_ph, 2},
		{"Poland", R.string.str_poland, R.drawable.country_pl, 1},
		{"Portugal", R.string.str_portugal, R.drawable.country_pt, 1},
		{"Russia", R.string.str_russia, R.drawable.country_ru, 1},
		{"Singapore", R.string.str_singapore, R.drawable.country_sg, 1},
		{"Slovenia", R.string.str_slovenia, R.drawable.country_si, 1},
		{"Spain", R.string.str_spain, R.drawable.country_es, 1},
		{"Sweden", R.string.str_sweden, R.drawable.country_se, 1},
		{"Switzerland", R.string.str_switzerland, R.drawable.country_ch, 1},
		{"Taiwan", R.string.str_taiwan, R.drawable.country_tw, 1},
		{"Turkey", R.string.str_turkey, R.drawable.country_tr, 1},
		{"Ukraine", R.string.str_ukraine, R.drawable.country_ua, 1},
		{"United Kingdom", R.string.str_unitedkingdom, R.drawable.country_gb, 1},
		{"United States", R.string.str_us, R.drawable.country_us, 1},
		{"Venezuela", R.string.str_venezuela, R.drawable.country_ve, 2},
		{"Other", R.string.str_other, 0, 1},
	};

	private static DataContainer mInstance = null;
	private static Context mAppContext = null;
	/** Mirror of the saved tuner mode, 0 until read; getTunerType has no Context. */
	private static volatile int mTunerType = 0;
	private static SQLiteDatabase mRecordDB = null;
	private static final Object mLogLock = new Object();
	/** Recordings saved in this run, for those whose DB row is not there yet. */
	private static final ArrayList<RecordFileInfo> mSavedRecords = new ArrayList<RecordFileInfo>();

	/** True once the session got the cache path and ran restorescan since the device was opened. */
	public static volatile boolean mHasOpenSDKDevices = false;
	/** TS path to the thumbnail file and raw duration the middleware made for it. */
	public HashMap<String, RecordFileInfo> mTS2ThumbnailMap = null;

	private MyDatebase mChannelDB = null;
	/**
	 * One row object for each channel const info, handed out by every loadDataPctv, so the present
	 * programme merged into it in place (doUpdataFinished) is still there on the next load.
	 */
	private final HashMap<String, ChannelInfo> mChannelRows = new HashMap<String, ChannelInfo>();
	private volatile int mCurChanId = -1;

	/** One row of channel_list (or channel_list_isdbt), plus the present event shown with it. */
	public static class ChannelInfo {
		public String channelName = "";
		/** The middleware's service index. */
		public int channelId = 0;
		/** Column 4 of "service i", the stable key of a channel. */
		public String chLstConstInfo = "";
		public String channelHz = "";
		public String currentEvn = "";
		public String evnStartTime = "";
		public String envEndTime = "";
	}

	/** One recording, also the value type of mTS2ThumbnailMap. */
	public static class RecordFileInfo {
		public String filePath = null;
		public String description = "";
		/** Null until the snapshot of the recording has arrived. */
		public String thumbnailPath = null;
		public String durTime = null;
		public long startTime = 0;
	}

	/** One programme guide event; the times are "yyyy/MM/dd HH:mm:ss". */
	public static class EvtInfo {
		public boolean isPresentEvent = false;
		public int evtChanId = 0;
		public String evtName = null;
		public String evtDesc = null;
		public String evtStartTime = null;
		public String evtEndTime = null;
		public boolean isStartTimeInCurDay = true;
		public boolean isEndTimeInCurDay = true;
	}

	/** One scan country. countryId and regionId are "" or the middleware's decimal ids. */
	public static class ScanRegion {
		public String countryName = "";
		public int countryNameStrId = R.string.str_chose_location;
		public int flagId = 0;
		public int type = 1;
		public String countryId = "";
		public String regionId = "";
	}

	private DataContainer() {
	}

	public static synchronized DataContainer getInstance() {
		if (mInstance == null)
			mInstance = new DataContainer();
		return mInstance;
	}

	/**
	 * Runs once in Application.onCreate, so it must stay cheap and must not touch the middleware.
	 * Everything kept here belongs to that application's context.
	 */
	public static synchronized void buildDatContainer(Context appCtx) {
		mAppContext = appCtx.getApplicationContext();
		mTunerType = 0;
		closeRecordFileDB();
		mInstance = new DataContainer();
		mInstance.mChannelDB = new MyDatebase(mAppContext);
	}

	//==== Tuner ====

	/**
	 * The Wi-Fi tuner is reachable when Wi-Fi is connected to an access point with one of the
	 * tuner's names and one of its BSSID prefixes.
	 */
	public static boolean checkTunerReady(Context ctx) {
		WifiManager wm = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null || !wm.isWifiEnabled())
			return false;
		WifiInfo info = wm.getConnectionInfo();
		if (info == null || info.getSSID() == null || info.getBSSID() == null)
			return false;
		boolean onTunerAp = false;
		for (String name : WifiTunerConnectActivity.mWifiDeviceApNameList) {
			if (info.getSSID().contains(name))
				onTunerAp = true;
		}
		String bssid = info.getBSSID().toUpperCase(Locale.US);
		for (String prefix : WifiTunerConnectActivity.mWifiDeviceBSSIDList) {
			if (onTunerAp && bssid.startsWith(prefix.toUpperCase(Locale.US)))
				return true;
		}
		return false;
	}

	/**
	 * The Wi-Fi tuner has no hardware to set up here: it is ready when the middleware's session
	 * is. The device itself is opened later by the callers.
	 */
	public boolean initTuner(Context ctx) {
		return CiplContainer.getCiplContainerInstance(ctx.getApplicationContext(), CiplContainer.mDefSessionStr)
				.getSession(CiplContainer.mDefSessionStr) != null;
	}

	/** Nothing to release for the Wi-Fi tuner; its users close the middleware's source. */
	public void deinitTuner(Context ctx) {
	}

	/** 1 DVB-T, 2 ISDB-T; DVB-T until a mode is saved. */
	public static int getTunerType() {
		if (mTunerType == 0 && mAppContext != null)
			mTunerType = prefs(mAppContext).getInt(KEY_TUNER_MODE, 1);
		return mTunerType == 0 ? 1 : mTunerType;
	}

	public static void setTunerModeInPref(Context ctx, int type) {
		prefs(ctx).edit().putInt(KEY_TUNER_MODE, type).commit();
		mTunerType = type;
	}

	/**
	 * Each tuner type keeps its own table, scan cache and scanned count, so a type switch never
	 * restores the other standard's scan.
	 */
	private static String perTunerType(String name) {
		return getTunerType() == 2 ? name + "_isdbt" : name;
	}

	/** The directory the middleware stores its scan in; it is pasted unquoted into "restorescan". */
	public String getTVCachePath() {
		File dir = new File(mAppContext.getFilesDir(), perTunerType(mAppContext.getString(R.string.cache_dir_name)));
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	private CiplSession getCiplSession() {
		CiplContainer.CiplSessionItem item = CiplContainer.getCiplContainerInstance(mAppContext,
				CiplContainer.mDefSessionStr).getSession(CiplContainer.mDefSessionStr);
		return item == null ? null : item.ciplSession;
	}

	//==== Preferences ====

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx != null ? ctx : mAppContext);
	}

	private static void putInt(Context ctx, String key, int value) {
		prefs(ctx).edit().putInt(key, value).commit();
	}

	/**
	 * Never null. The resource ids are looked up again by name, since they may change from one
	 * build to the next; with nothing saved the name is "".
	 */
	public static ScanRegion getScanRegionInPref(Context ctx) {
		SharedPreferences sp = prefs(ctx);
		ScanRegion sr = new ScanRegion();
		sr.countryName = sp.getString(KEY_REGION_NAME, "");
		sr.countryId = sp.getString(KEY_REGION_COUNTRY_ID, "");
		sr.regionId = sp.getString(KEY_REGION_REGION_ID, "");
		sr.type = sp.getInt(KEY_REGION_TYPE, getTunerType());
		for (ScanRegion item : getInstance().loadScanCountry()) {
			if (item.countryName.equals(sr.countryName)) {
				sr.countryNameStrId = item.countryNameStrId;
				sr.flagId = item.flagId;
			}
		}
		return sr;
	}

	public static void setScanRegionInPref(Context ctx, ScanRegion sr) {
		prefs(ctx).edit().putString(KEY_REGION_NAME, sr.countryName)
				.putString(KEY_REGION_COUNTRY_ID, sr.countryId)
				.putString(KEY_REGION_REGION_ID, sr.regionId)
				.putInt(KEY_REGION_TYPE, sr.type).commit();
	}

	public static int getScanedChannelCntFromPref(Context ctx) {
		return prefs(ctx).getInt(perTunerType(KEY_SCANNED_CNT), 0);
	}

	public static void setScanedChannelCntToPref(Context ctx, int cnt) {
		putInt(ctx, perTunerType(KEY_SCANNED_CNT), cnt);
	}

	/** 0 not muted, 1 muted. */
	public static int getMuteInPref(Context ctx) {
		return prefs(ctx).getInt(KEY_MUTE, 0);
	}

	public static void setMuteInPref(Context ctx, int mute) {
		putInt(ctx, KEY_MUTE, mute);
	}

	/** The decoder dialog's index: 0 software, 1 hardware. */
	public static int getDecoderModeInPref(Context ctx) {
		return prefs(ctx).getInt(KEY_DECODER_MODE, Config.DEFAULT_DECODER_MODE);
	}

	public static void setDecoderModeInPref(Context ctx, int mode) {
		putInt(ctx, KEY_DECODER_MODE, mode);
	}

	/** The subtitle track chosen by default on DVB-T, -1 (the default) for none. */
	public static int getDefaultDVBTSubtitleInPref(Context ctx) {
		return prefs(ctx).getInt(KEY_DVBT_SUBTITLE, -1);
	}

	public static void setDefaultDVBTSubtitleInPref(Context ctx, int index) {
		putInt(ctx, KEY_DVBT_SUBTITLE, index);
	}

	//==== Channels ====

	/** Table names come from MyDatebase; the row order is the user's channel order. */
	private String chTable() {
		return perTunerType("channel_list");
	}

	/**
	 * A new list on every call, in the stored order, of the channels' rows with the table's values
	 * and the present programme last merged. The argument (always 104) is not used.
	 */
	public ArrayList<ChannelInfo> loadDataPctv(int kind) {
		ArrayList<ChannelInfo> list = new ArrayList<ChannelInfo>();
		Cursor cs = mChannelDB.getReadableDatabase().rawQuery(
				"select channel_name, id, channel_const_info, channel_hz from " + chTable() + " order by rowid", null);
		while (cs.moveToNext()) {
			String constInfo = nonNull(cs.getString(2));
			ChannelInfo ch = mChannelRows.get(constInfo);
			if (ch == null) {
				ch = new ChannelInfo();
				mChannelRows.put(constInfo, ch);
			}
			ch.channelName = nonNull(cs.getString(0));
			ch.channelId = cs.getInt(1);
			ch.chLstConstInfo = constInfo;
			ch.channelHz = nonNull(cs.getString(3));
			list.add(ch);
		}
		cs.close();
		return list;
	}

	public void dropChDb() {
		mChannelDB.getWritableDatabase().delete(chTable(), null, null);
	}

	public void addCh2Db(String channelName, int channelId, String chLstConstInfo, String channelHz) {
		mChannelDB.getWritableDatabase().execSQL("insert into " + chTable()
				+ " (channel_name,id,channel_const_info,channel_hz)values (?,?,?,?)",
				new Object[] {channelName, channelId, chLstConstInfo, channelHz});
	}

	/** Fills the table from the middleware's service table after a scan, in service order. */
	public void updateDataPctv(int kind) {
		CiplSession session = getCiplSession();
		Integer n = (session == null) ? null : session.getValue("nservice");
		if (n == null)
			return;
		for (int i = 0; i < n; i++) {
			CSplitBlob sb = session.show("service " + i);
			if (sb == null)
				continue;
			String constInfo = nonNull(sb.getItem(0, 4));
			String[] parts = constInfo.split("/");
			addCh2Db(nonNull(sb.getItem(0, 1)), i, constInfo, parts.length > 2 ? parts[2] : "");
		}
		if (mCurChanId >= n)
			mCurChanId = -1;
	}

	/**
	 * Gives each channel the middleware's current index of the service with the same constant
	 * info, in the list and in the table. A channel it no longer lists keeps its id (-1 would
	 * mean "stop" to select).
	 */
	public void updateChanListId(ArrayList<ChannelInfo> chList) {
		CiplSession session = getCiplSession();
		Integer n = (session == null) ? null : session.getValue("nservice");
		if (n == null || chList == null)
			return;
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		for (int i = n - 1; i >= 0; i--) {
			CSplitBlob sb = session.show("service " + i);
			if (sb != null && sb.getItem(0, 4) != null)
				ids.put(sb.getItem(0, 4), i);
		}
		SQLiteDatabase db = mChannelDB.getWritableDatabase();
		for (ChannelInfo ch : chList) {
			Integer id = ids.get(ch.chLstConstInfo);
			if (id == null || id == ch.channelId)
				continue;
			ch.channelId = id;
			db.execSQL("update " + chTable() + " set id=? where channel_const_info=?",
					new Object[] {id, ch.chLstConstInfo});
		}
	}

	/** The service index of the channel played last, -1 before any. */
	public int getCurrChID() {
		return mCurChanId;
	}

	public void setCurPlayedChanID(int serviceId) {
		mCurChanId = serviceId;
	}

	/** The channel's position in loadDataPctv's order; 0 when it is not there. */
	public int getPosFromPctvListByChannelId(int serviceId) {
		Cursor cs = mChannelDB.getReadableDatabase().rawQuery(
				"select id from " + chTable() + " order by rowid", null);
		int pos = 0;
		for (int i = 0; cs.moveToNext(); i++) {
			if (cs.getInt(0) == serviceId) {
				pos = i;
				break;
			}
		}
		cs.close();
		return pos;
	}

	//==== Countries ====

	public ArrayList<ScanRegion> loadScanCountry() {
		ArrayList<ScanRegion> list = new ArrayList<ScanRegion>();
		for (Object[] c : COUNTRIES) {
			if ("United States".equals(c[0]) && !Config.CUSTOMIZED_USA_REGION)
				continue;
			ScanRegion sr = new ScanRegion();
			sr.countryName = (String)c[0];
			sr.countryNameStrId = (Integer)c[1];
			sr.flagId = (Integer)c[2];
			sr.type = (Integer)c[3];
			list.add(sr);
		}
		return list;
	}

	/** The middleware's id of the country (rows of "show country": id, name, ...), or -1. */
	public int getCountryId(String countryName) {
		CiplSession session = getCiplSession();
		return findId(session == null ? null : session.show("country"), countryName);
	}

	/** The id of the country's first region (rows of "show region <country>": id, name), or -1. */
	public int getFirstRegionId(int countryId) {
		CiplSession session = getCiplSession();
		return findId(session == null ? null : session.show("region " + countryId), null);
	}

	/** The column 0 id of the first row whose column 1 is name (of the first row for null), or -1. */
	private static int findId(CSplitBlob sb, String name) {
		for (int i = 0; sb != null && i < sb.getNumberRows(); i++) {
			if (name == null || name.equalsIgnoreCase(sb.getItem(i, 1))) {
				try {
					return Integer.parseInt(sb.getItem(i, 0));
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	//==== Time and text helpers ====

	public static String getResString(Context ctx, int resId) {
		return (ctx != null ? ctx : mAppContext).getString(resId);
	}

	/** Parses "yyyy/MM/dd HH:mm:ss"; the current time when the text does not parse. */
	public Date stringToDate(String time) {
		Date date = UpdataCurrentEnvInfo.stringToDate(time);
		if (date == null) {
			writeString2LogtxtEx("stringToDate: not a time: " + time);
			date = new Date();
		}
		return date;
	}

	/** "HH:mm" of a "yyyy/MM/dd HH:mm:ss" time, or the text itself when it does not parse. */
	public String getModifyTime(String time) {
		Date date = UpdataCurrentEnvInfo.stringToDate(time);
		return date == null ? time : new SimpleDateFormat("HH:mm", Locale.US).format(date);
	}

	public boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** A millisecond count as text, formatted as the playback bar does; "--:--" when not a number. */
	public static String msecToTimeString(String msDecimal) {
		int ms = -1;
		try {
			ms = (int)Long.parseLong(msDecimal.trim());
		} catch (Exception e) {
		}
		return PlaybackControl.msecToTimeString(ms);
	}

	/** The extension of the last path segment with its dot (".ts"), or null. */
	public static String getFileExtName(String path) {
		if (path == null)
			return null;
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot);
	}

	public static void writeString2Logtxt(String s) {
		Log.i(TAG, s);
		appendLog(s);
	}

	/** The verbose channel: written to the log file in debug builds only. */
	public static void writeString2LogtxtEx(String s) {
		Log.d(TAG, s);
		if (BuildConfig.DEBUG)
			appendLog(s);
	}

	/** Called from any thread; never throws. The file starts over once it reaches LOG_MAX_SIZE. */
	private static void appendLog(String s) {
		String dir = SysApplication.getAppFilePath();
		if (dir == null)
			return;
		synchronized (mLogLock) {
			File file = new File(dir + LOG_FILE);
			try (FileWriter w = new FileWriter(file, file.length() < LOG_MAX_SIZE)) {
				w.write(new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()) + " " + s + "\r\n");
			} catch (IOException e) {
				Log.e(TAG, "cannot write " + file + ": " + e);
			}
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	//==== Recordings ====

	private File appDir(String name) {
		File base = mAppContext.getExternalFilesDir(null);
		File dir = new File(base != null ? base : mAppContext.getFilesDir(), name);
		dir.mkdirs();
		return dir;
	}

	/** Where the middleware writes the recorded TS files. */
	public String getRecordDir() {
		return appDir("Record").getAbsolutePath();
	}

	public String getSnapDir() {
		return appDir("Snapshot").getAbsolutePath();
	}

	/** Where the snapshot taken at the start of each recording goes; its path is kept in the DB. */
	public String getTNCacheDir() {
		return appDir("Thumbnail").getAbsolutePath();
	}

	/** Opens the record DB once, creating its table; it opens again after closeRecordFileDB. */
	public SQLiteDatabase openRecoredFileDB() {
		synchronized (DataContainer.class) {
			if (mRecordDB == null || !mRecordDB.isOpen()) {
				mRecordDB = mAppContext.openOrCreateDatabase(RECORD_DB, Context.MODE_PRIVATE, null);
				mRecordDB.execSQL("create table if not exists " + RECORD_TABLE + " (filepath text primary key,"
						+ " filename text, tnpath text, duration text, tnblob blob, ratio real)");
			}
			return mRecordDB;
		}
	}

	public static synchronized void closeRecordFileDB() {
		if (mRecordDB != null) {
			mRecordDB.close();
			mRecordDB = null;
		}
	}

	/** Replaces the row of the recording: title, snapshot path, formatted duration and aspect ratio. */
	public static void insertTNInfoToDB(SQLiteDatabase db, RecordFileInfo rf, float ratio) {
		ContentValues cv = new ContentValues();
		cv.put("filepath", rf.filePath);
		cv.put("filename", nonNull(rf.description));
		cv.put("tnpath", rf.thumbnailPath);
		cv.put("duration", rf.durTime);
		cv.put("ratio", ratio);
		db.insertWithOnConflict(RECORD_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored thumbnail and duration; null when there is no thumbnail yet. */
	public static ImageLoader.thumbnaiInfo getTNInfoFromDB(SQLiteDatabase db, String tsPath) throws Exception {
		return ImageLoader.getThumbnailInfoFromDB(tsPath, db);
	}

	/** The snapshot path of the recording, "" when there is none. */
	public static String getTNPathFromDb(SQLiteDatabase db, String tsPath) {
		Cursor cs = db.rawQuery("select tnpath from " + RECORD_TABLE + " where filepath=?", new String[] {tsPath});
		String path = cs.moveToFirst() ? cs.getString(0) : null;
		cs.close();
		return nonNull(path);
	}

	public static void deleteTNInfoFromDB(SQLiteDatabase db, String tsPath) {
		db.delete(RECORD_TABLE, "filepath=?", new String[] {tsPath});
		synchronized (mSavedRecords) {
			for (int i = mSavedRecords.size() - 1; i >= 0; i--) {
				if (tsPath.equals(mSavedRecords.get(i).filePath))
					mSavedRecords.remove(i);
			}
		}
	}

	public static boolean containsInDB(SQLiteDatabase db, String tsPath) {
		return DatabaseUtils.queryNumEntries(db, RECORD_TABLE, "filepath=?", new String[] {tsPath}) > 0;
	}

	public static boolean containsTNBlobInDB(SQLiteDatabase db, String tsPath) {
		return DatabaseUtils.queryNumEntries(db, RECORD_TABLE, "filepath=? and length(tnblob)>0",
				new String[] {tsPath}) > 0;
	}

	/**
	 * Makes the thumbnail of a recording, on the loader's thread: from the snapshot taken while
	 * recording, else from the middleware's thumbnail of the TS file (through MainActivity). The
	 * bitmap is scaled to 100 pixels wide; the duration is the stored one, else the middleware's.
	 */
	public static ImageLoader.thumbnaiInfo getTNPathToDecode(Context ctx, SQLiteDatabase db, String tsPath,
			ImageLoader.ThumbnailTask task) throws Exception {
		String duration = null, tnPath = null;
		float ratio = 0;
		Cursor cs = db.rawQuery("select duration, ratio, tnpath from " + RECORD_TABLE + " where filepath=?",
				new String[] {tsPath});
		if (cs.moveToFirst()) {
			duration = cs.getString(0);
			ratio = cs.getFloat(1);
			tnPath = cs.getString(2);
		}
		cs.close();

		ImageLoader.thumbnaiInfo info;
		// Without its snapshot file the row (and its title) stays, and the file gives the picture.
		Bitmap bmp = tnPath != null && new File(tnPath).isFile() ? ImageLoader.getThumbnailFromDB(tsPath, db) : null;
		if (bmp != null) {
			info = new ImageLoader.thumbnaiInfo();
			info.mBitmap = bmp;
		} else {
			// The middleware's duration is a raw millisecond count.
			info = ImageLoader.getThumbnailInfoBySDK(ctx, tsPath, task);
			if (duration == null || duration.length() == 0)
				duration = msecToTimeString(info.mDuration);
		}
		info.mDuration = duration;
		// 1.0 is what PlaybackActivity saves when it knows no ratio, so the picture keeps its shape.
		if (info.mBitmap == null || ratio <= 0 || ratio == 1.0f) {
			info.mBitmap = ImageLoader.scaleBitmap(info.mBitmap);
		} else {
			Bitmap scaled = Bitmap.createScaledBitmap(info.mBitmap, 100, Math.max(1, Math.round(100 / ratio)), true);
			if (scaled != info.mBitmap)
				info.mBitmap.recycle();
			info.mBitmap = scaled;
		}
		return info;
	}

	/**
	 * Stores the thumbnail, and the duration when one is given. A row that was dropped because
	 * its snapshot file could not be decoded is made again.
	 */
	public static boolean updateTNBlobToDB(SQLiteDatabase db, String tsPath, String duration, Bitmap bmp)
			throws Exception {
		if (bmp == null)
			return false;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		ContentValues cv = new ContentValues();
		cv.put("tnblob", os.toByteArray());
		if (duration != null && duration.length() > 0)
			cv.put("duration", duration);
		if (db.update(RECORD_TABLE, cv, "filepath=?", new String[] {tsPath}) > 0)
			return true;
		return ImageLoader.insertThumbnailInfoToDB(db, tsPath, duration, bmp);
	}

	public void addRecordFileToList(RecordFileInfo rf) {
		synchronized (mSavedRecords) {
			mSavedRecords.add(rf);
		}
	}

	/**
	 * A new list of the TS files in the record folder, newest first, each with its stored title,
	 * snapshot path and duration.
	 */
	public ArrayList<RecordFileInfo> updateRecordFilePctv() {
		HashMap<String, RecordFileInfo> known = new HashMap<String, RecordFileInfo>();
		synchronized (mSavedRecords) {
			for (RecordFileInfo rf : mSavedRecords)
				known.put(rf.filePath, rf);
		}
		Cursor cs = openRecoredFileDB().rawQuery("select filepath, filename, tnpath, duration from " + RECORD_TABLE, null);
		while (cs.moveToNext()) {
			RecordFileInfo rf = new RecordFileInfo();
			rf.filePath = cs.getString(0);
			rf.description = nonNull(cs.getString(1));
			rf.thumbnailPath = cs.getString(2);
			rf.durTime = cs.getString(3);
			known.put(rf.filePath, rf);
		}
		cs.close();

		HashMap<String, File> files = new HashMap<String, File>();
		File[] inDir = new File(getRecordDir()).listFiles();
		for (int i = 0; inDir != null && i < inDir.length; i++)
			files.put(inDir[i].getAbsolutePath(), inDir[i]);
		for (String path : known.keySet()) {
			if (path != null && new File(path).isFile())
				files.put(path, new File(path));
		}
		ArrayList<File> sorted = new ArrayList<File>();
		for (File f : files.values()) {
			String ext = getFileExtName(f.getName());
			if (ext != null && (ext.equalsIgnoreCase(".ts") || ext.equalsIgnoreCase(".trp")))
				sorted.add(f);
		}
		Collections.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});

		ArrayList<RecordFileInfo> list = new ArrayList<RecordFileInfo>();
		for (File f : sorted) {
			RecordFileInfo rf = known.get(f.getAbsolutePath());
			if (rf == null) {
				rf = new RecordFileInfo();
				rf.filePath = f.getAbsolutePath();
			}
			list.add(rf);
		}
		return list;
	}
}
