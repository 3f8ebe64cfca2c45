/*
 * Generates video thumbnails for a list of recorded files and stores them in the record database.
 * loadImage walks a range of the feed list, skips files the record DB does not know or already
 * holds a thumbnail blob for, and queues a ThumbnailTask on a lazily created single-thread
 * executor. Each task obtains its thumbnail through DataContainer, writes it back with
 * updateTNBlobToDB, then asks the adapter to redraw on the UI thread. setFeedList and stopLoader
 * shut that executor down, and the static helpers read and write thumbnails in the
 * pctv_record_list table, either as a blob or as a JPEG file path.
 */
package velrobex.pctv.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	/**
	 * Media kinds; getType and loadImage only ever choose TYPE_VIDEO.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;
	
	private AbstactListAdapter mAdapter = null;
	/**
	 * Bitmap cache keyed by the hashCode of a file path; soft references let the VM reclaim
	 * bitmaps under memory pressure.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> mCacheBitmap = null;
	
	/**
	 * Created with one thread on first need in loadImage, so queued thumbnail tasks run one after
	 * another; set back to null after each shutdown so the next loadImage builds a fresh one.
	 */
	private ExecutorService _exec = null;

	/**
	 * Untyped list; loadImage casts each element to DataContainer.RecordFileInfo.
	 */
	private ArrayList<?> mFeedList = null;
	
	private Context mContext;
	private DataContainer mDataContainer = null;

	public ImageLoader(AbstactListAdapter adapter, Context context) {
		mContext = context;
		mDataContainer = DataContainer.getInstance();
		mAdapter = adapter;
		mCacheBitmap = new HashMap<Integer, SoftReference<Bitmap>>();
	}

	/**
	 * Replacing the list cancels queued and running tasks with shutdownNow but, unlike stopLoader,
	 * does not wait for them; the cache is cleared only when clearCache is true.
	 */
	public void setFeedList(ArrayList<?> feedlist, boolean clearCache ) {
		Log.i(TAG, "setFeedList, feedlist.SIZE:"+feedlist.size());
		mFeedList = feedlist;
		if(_exec != null) {
			_exec.shutdownNow();
			_exec = null;
		}
		if (clearCache)
			clearBitmapCache();
	}

	public void stopLoader() {
		// Locks on the TAG string constant, so concurrent stopLoader calls cannot shut down and
		// null the same executor twice.
		synchronized(TAG) {
			if(_exec != null) {
				_exec.shutdownNow();
				
				try {
					// Blocks the caller until the running task has ended, with no practical time
					// limit; shutdownNow only interrupts it, and a task waiting in
					// getThumbnailInfoBySDK leaves its wait on that interrupt.
					_exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				_exec = null;
			}
		}
	}

	public int getType() {
		return ImageLoader.TYPE_VIDEO;
	}

	/**
	 * The int key is boxed to Integer, so this removes the cache entry for that path hash; a
	 * missing key changes nothing.
	 */
	public void deleteCacheAndUpdate(int pathhashcode) {
		try {
			if (mCacheBitmap != null)
				mCacheBitmap.remove(pathhashcode);
		} catch (Exception e) {
		}
	}

	public void clearBitmapCache() {
		if (mCacheBitmap != null && !mCacheBitmap.isEmpty())
			mCacheBitmap.clear();
	}

	/**
	 * first and last are inclusive indexes into the feed list. Each item must be a
	 * DataContainer.RecordFileInfo.
	 */
	public void loadImage(int first, int last ) {
		try {
			if (mFeedList != null) {
				// Done once per call, before any task is queued, and only when the context is
				// MainActivity.
				if(mContext != null && mContext instanceof MainActivity) {
					((MainActivity)mContext).stopRecordLoaderWait();
				}
				for (int pos = first; pos <= last; pos++) {
					DataContainer.RecordFileInfo listItem = (DataContainer.RecordFileInfo)mFeedList.get(pos);
					String tsPath = listItem.filePath;
					// A null or empty path ends the whole scan, so later positions in the range
					// are not queued.
					if (tsPath == null || tsPath.equals(""))
						return;
					
					// Files unknown to the record database are skipped without creating a task.
					boolean exist = DataContainer.containsInDB(mDataContainer.openRecoredFileDB(), tsPath);
					if (!exist) continue;
					
					// The type is fixed, so only the video branch runs; the audio and image
					// branches do nothing.
					int type = ImageLoader.TYPE_VIDEO;
	
					switch(type) {
					case ImageLoader.TYPE_VIDEO:
						if (_exec == null)
							_exec = Executors.newFixedThreadPool(1);
						// Passed to the task as mUrlHashCode, using the same key scheme as
						// mCacheBitmap.
						final int hashcode = tsPath.hashCode();
						
						// only generate a thumbnail when none is stored in the DB yet
						boolean isContain = DataContainer.containsTNBlobInDB(mDataContainer.openRecoredFileDB(), tsPath);
						if (!isContain) {
							ThumbnailTask task = new ThumbnailTask(tsPath, hashcode);
							_exec.execute(task);
						}
						break;
	
					case ImageLoader.TYPE_AUDIO:
						break;
	
					case ImageLoader.TYPE_IMAGE:
						break;
					}
				}				
			}
		} catch (Exception e) {
			// An out-of-range index or an element that is not a RecordFileInfo lands here and
			// stops the rest of the range.
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks MainActivity to produce the thumbnail and blocks until the task is notified. This
	 * thread holds the task's monitor from sending the request until wait, so an activity that
	 * notifies under the same lock can only do so once this thread is waiting. The result is then
	 * read from mTS2ThumbnailMap, its image file decoded and deleted, and the map entry removed.
	 * When the context is not MainActivity, the file is missing or the request is refused, the
	 * returned info has a null bitmap and a null duration.
	 */
	static thumbnaiInfo getThumbnailInfoBySDK(Context context, String filePath, ThumbnailTask task) {
		Bitmap bitmap = null;
		String duration = null;
		
		// The flag is raised before taking the lock and cleared at the end of the MainActivity
		// branch.
		if (context != null && context instanceof MainActivity)
			((MainActivity)context).mIsThumbnaiStarted = true;
		
		synchronized(task) {
			if (context != null && context instanceof MainActivity) {
				boolean ret = false;
				File tsFile = new File(filePath);
				if (tsFile.exists())
					ret = ((MainActivity)context).sendMsgOpenSourceForTN(filePath, task);
				
				if (ret) {
					// wait until the activity has produced the thumbnail and notifies the task
					try {
						task.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					try {
						HashMap<String, DataContainer.RecordFileInfo> ts2tnMap = DataContainer.getInstance().mTS2ThumbnailMap;
						if (ts2tnMap != null) {
							DataContainer.RecordFileInfo rfInfo = ts2tnMap.get(filePath);
							if (rfInfo != null && rfInfo.thumbnailPath != null) {
								File tnFile = new File(rfInfo.thumbnailPath);
								if (tnFile.exists()) {
									bitmap = BitmapFactory.decodeFile(rfInfo.thumbnailPath);
									duration = rfInfo.durTime;
									// The image file only carries the result across; it is removed
									// once decoded into memory.
									tnFile.delete();
								}
							}
							
							// The entry is dropped even when its thumbnail file was missing, so a
							// stale result is not picked up by the next request for this path.
							if (rfInfo != null)
								ts2tnMap.remove(filePath);
						}
					} catch(Exception e) {}
				}
				((MainActivity)context).mIsThumbnaiStarted = false;
			}
		}
		
		thumbnaiInfo ret = new thumbnaiInfo();
		ret.mBitmap = bitmap;
		ret.mDuration = duration;
		return ret;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private  thumbnaiInfo getThumbnailInfo(String filePath, boolean isAudio) {
		Bitmap bitmap = null;
		String duration = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			
			if (isAudio) {
				byte[] data = retriever.getEmbeddedPicture();
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			else {
				bitmap = retriever.getFrameAtTime();
			}
			
			if(bitmap == null ) {
				Log.e(TAG, "@@@@@@@@@@@@@@getThumbnail@@@@@@@@@@");
			}
			
			duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Release runs even after a failure so the retriever's native resources are freed.
				retriever.release();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		thumbnaiInfo ret = new thumbnaiInfo();
		ret.mBitmap = bitmap;
		ret.mDuration = duration;
		 
		return ret;
		
	}
	
	/**
	 * Scales proportionally to 100 pixels wide: a 400x300 bitmap gets scale 0.25 and becomes
	 * 100x75. The source bitmap is recycled, so callers must use only the returned one.
	 */
	static Bitmap scaleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		
		Matrix matrix = new Matrix();
		float scale = (float)100/(float)bitmap.getWidth();
		matrix.postScale(scale, scale);
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		if (!bitmap.isRecycled())
			bitmap.recycle();
		return resizeBitmap;
	}
	
	/**
	 * Reads the thumbnail blob and duration for one path. Returns null when there is no row or no
	 * blob; a blob that cannot be decoded deletes the row and yields an info with a null bitmap,
	 * and a missing duration becomes an empty string.
	 */
	static thumbnaiInfo getThumbnailInfoFromDB(String filepath, SQLiteDatabase db) throws Exception {
		byte [] in = null;
		String duration = null;
		Cursor cs;
		
		cs = db.rawQuery("select duration, tnblob from pctv_record_list where filepath=?",
				new String[]{filepath});
		if (cs != null) {
			if (cs.getCount() > 0 && cs.getColumnCount() > 0) {
				// Only the first matching row is read.
				cs.moveToFirst();
				int cId = cs.getColumnIndexOrThrow("tnblob");
				if (cId >= 0) {
					in = cs.getBlob(cId);
				}
				
				cId = cs.getColumnIndexOrThrow("duration");
				if (cId >= 0) {
					duration = cs.getString(cId);
				}
			}
			
			cs.close();
		} 
		
		if (in == null) {
			return null;
		} else {
			Bitmap bitRet = BitmapFactory.decodeByteArray(in, 0, in.length);
			if (bitRet == null) {
				db.delete("pctv_record_list", "filepath = ?", new String[]{filepath});
				Log.e(TAG, "something wrong, we should clear pctv_record_list one time");
			} 
			thumbnaiInfo ret = new thumbnaiInfo();
			ret.mBitmap = bitRet;
			ret.mDuration = (duration == null) ? "" : duration;
			
			return ret;
		}
	}
	
	/**
	 * Stores the bitmap as PNG bytes in a new row; PNG is lossless, so the quality value 80 has no
	 * effect. Returns false for a null bitmap or when compression or the insert throws, since
	 * those errors are caught here.
	 */
	static boolean insertThumbnailInfoToDB(SQLiteDatabase db, String filepath, String duration, Bitmap bitmap) throws Exception {
		boolean ret = false;
		
		if (bitmap != null) {
			ByteArrayOutputStream os = null;
			try {
				os = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
				db.execSQL("insert into pctv_record_list(filepath, duration, tnblob) values(?,?,?)", 
						new Object[] {filepath, duration, os.toByteArray()});
				ret = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
						os = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads tnpath for the given path and decodes that file. A missing file or an undecodable
	 * image deletes the row and returns null, so the next lookup finds no row and a new thumbnail
	 * can be stored.
	 */
	static Bitmap getThumbnailFromDB(String filepath, SQLiteDatabase db) throws Exception {
		String thumbnailPath = null;
		Cursor cs;
		cs = db.rawQuery("select tnpath from pctv_record_list where filepath=?",
				new String[]{filepath});
		if (cs != null) {
			if (cs.getCount() > 0 && cs.getColumnCount() > 0) {
				cs.moveToFirst();
				int cId = cs.getColumnIndexOrThrow("tnpath");
				if (cId >= 0) {
					thumbnailPath = cs.getString(cId);
				}
			}
			
			cs.close();
		} 
		
		Bitmap bitRet = null;
		if (thumbnailPath != null) {
			File file = new File(thumbnailPath);
			if (!file.exists()) {
				db.delete("pctv_record_list", "filepath = ?", new String[]{filepath});
				Log.e(TAG, "thumbnail not exist, we should clear pctv_record_list one time");
			} else {
				bitRet = BitmapFactory.decodeFile(thumbnailPath);
				if (bitRet == null) {
					db.delete("pctv_record_list", "filepath = ?", new String[]{filepath});
					Log.e(TAG, "something wrong, we should clear pctv_record_list one time");
				} else {
					Log.i(TAG, filepath + " " + bitRet.getWidth() + "X" + bitRet.getHeight());
				}
			}
		}

		return bitRet;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 90 to the source path plus .jpg, replacing any older
	 * file, and inserts a row only if that write completed. A failing createNewFile propagates to
	 * the caller; stream errors are caught and make it return false.
	 */
	private static boolean insertThumbnailToDB(String filepath, SQLiteDatabase db, Bitmap bitmap) throws Exception {
		boolean ret = false;
		
		if (bitmap != null) {
			String tnPath = filepath+".jpg";
			boolean fs = false;
			File file = new File(tnPath);
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
				fOut.flush();
				fs = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
						fOut = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (fs) {
				db.execSQL("insert into pctv_record_list(filepath, filename, tnpath) values(?,?,?)", 
					new Object[] {filepath, "", tnPath});
				ret = true;	
			}
		}
		
		return ret;
	}
	
	/**
	 * Pair of a thumbnail bitmap and a duration string; the constructor defaults the duration to
	 * empty, but helpers may set it to null.
	 */
	public static class thumbnaiInfo
	{
		public thumbnaiInfo() 
		{mBitmap = null; mDuration = "";}
		Bitmap mBitmap;
		String mDuration;
	}
	
	/**
	 * Runs on the loader's executor as a plain Runnable with an empty doInBackground; its
	 * AsyncTask side is used here only through publishProgress, which delivers onProgressUpdate on
	 * the UI thread.
	 */
	public class ThumbnailTask extends AsyncTask<String, Void, Void> implements Runnable {
		private final String TAG = ThumbnailTask.class.getSimpleName();

		private final int SOCKET_TIMEOUT = 5000;
		private final int CONNECT_TIMEOUT = 5000;

		private Bitmap mThumbBitmap = null;
		private String mInfoDuration = null;
		private int mUrlHashCode = 0;
		private String mThumbUrl = null;

		public ThumbnailTask(String url, int urlHashCode) {
			super();
			mUrlHashCode = urlHashCode;
			mThumbUrl = url;
		}

		@Override
		protected Void doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			Log.e(TAG, "bitmat-->" + mThumbBitmap + "duration-->"
					+ mInfoDuration);
			if (mThumbBitmap != null) {
				mThumbBitmap.recycle();
				mThumbBitmap = null;
			}
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void run() {
			// Class-level lock: only one ThumbnailTask, across all loaders, decodes and writes at
			// a time.
			synchronized (ThumbnailTask.class) {
				Log.i(TAG, Thread.currentThread().getName()
						+ "--------->run--------------------------------->1");

				SQLiteDatabase sqldb = DataContainer.getInstance().openRecoredFileDB();

				// True for every fresh task, since the bitmap starts null and is cleared after
				// each UI update.
				if (mThumbBitmap == null) {
					thumbnaiInfo tmpTnInfo = null;
					try {
						tmpTnInfo = DataContainer.getTNPathToDecode(mContext,
								sqldb, mThumbUrl, this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (tmpTnInfo != null) {
						mThumbBitmap = tmpTnInfo.mBitmap;
						mInfoDuration = tmpTnInfo.mDuration;
					}

					boolean flag = false;
					try {
						// Called even when no thumbnail was obtained, with a null bitmap and
						// duration; a false or thrown result is only logged.
						flag = DataContainer
								.updateTNBlobToDB(
										sqldb,
										mThumbUrl,
										mInfoDuration, mThumbBitmap);

					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!flag)
						Log.e(TAG,
								"Update thumbnail to DB error");
				}
				
				Log.i(TAG,
						Thread.currentThread().getName()
								+ "--------->run--------------------------------->2");
			}
			// Outside the lock; hands the result to onProgressUpdate on the UI thread.
			publishProgress();
		}
	}

}
