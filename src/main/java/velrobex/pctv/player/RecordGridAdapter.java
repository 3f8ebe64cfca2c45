/*
 * Drives a grid of recorded files in which each cell shows a label, a thumbnail and a duration,
 * and the cell reads the thumbnail and duration from the recorded-file database as it is bound.
 * updateList supplies the list and also hands it to the ImageLoader. scrollIdle then asks the
 * loader for the visible range, and clearImage and stopLoader pass straight through to it. With no
 * list set, the grid reports zero items.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordGridAdapter extends AbstactListAdapter {
    private static final String TAG = "VideoGridAdapter";
	
	/**
	 * Holds the caller's list reference itself, not a copy; null means no list has been supplied
	 * yet.
	 */
	private ArrayList<DataContainer.RecordFileInfo> mRecordGridList = null;

	
	private LayoutInflater mInflater;
	private HashMap<Integer, SoftReference<Bitmap>> mCacheBitmap = null;
	private Context mContext; 
	private int mLayoutId;
	private String mStrRecording = null;
	private DataContainer mDataContainer = null;
	private ImageLoader mLoader = null;

	public RecordGridAdapter(Context context, int layoutId) {
		super(context);
		mContext = context;
		mDataContainer = DataContainer.getInstance();
		mLayoutId = layoutId;
		mInflater = LayoutInflater.from(context);
		// Localized prefix for cells without a description, followed by the one-based position.
		mStrRecording = DataContainer.getResString(context, R.string.str_recording);
		mCacheBitmap = new HashMap<Integer, SoftReference<Bitmap>>();
		
		mLoader = new ImageLoader(this, context);
	}

	public int getCount() {
		return mRecordGridList == null? 0: mRecordGridList.size();
	}

	public Object getItem(int position) {
		// Assumes a list has been set and position is below getCount(); otherwise the call throws.
		return mRecordGridList.get(position);
	}

	public long getItemId(int position) {
			return position;
	}

	/**
	 * Cells are recycled through the ViewHolder, so every branch below overwrites all three views;
	 * otherwise a reused cell would keep the previous file's text or image.
	 */
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutId, null);
			holder = new ViewHolder();
			holder.tvfileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.tvDurTime= (TextView) convertView.findViewById(R.id.during_time);		
			holder.ivThumb = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
			convertView.setTag(holder);		
		} else {
			holder = (ViewHolder) convertView.getTag();		
		}

		if (mRecordGridList == null) {
			holder.tvfileName.setText(mStrRecording + " " + (position + 1));
			holder.tvDurTime.setText("");
			holder.ivThumb.setImageBitmap(null);
					
		} else {
			DataContainer.RecordFileInfo listItem = mRecordGridList.get(position);
			
			int hash = listItem.filePath.hashCode();
			
			// An empty description falls back to the prefix plus the one-based position, so the
			// item at position 0 shows the prefix followed by " 1".
			if (listItem.description.length() == 0) {
				holder.tvfileName.setText(mStrRecording + " " + (position + 1));
			} else {
				holder.tvfileName.setText(listItem.description);
			}
		
		      ImageLoader.thumbnaiInfo tiInfo = null;
		        // The lookup runs on the calling thread for every bind. Any exception is printed
		        // and leaves tiInfo null, which blanks the thumbnail and duration below.
		        try {
		            tiInfo = DataContainer.getTNInfoFromDB(
		                    mDataContainer.openRecoredFileDB(), listItem.filePath);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        if (tiInfo != null && tiInfo.mBitmap != null) {	
		            holder.ivThumb.setImageBitmap(tiInfo.mBitmap);
		            holder.ivThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		        } else {
		            holder.ivThumb.setImageBitmap(null);
		            holder.ivThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		        }
		        
		        if (tiInfo != null && tiInfo.mDuration != null) {
		            holder.tvDurTime.setText(tiInfo.mDuration);
		        } else {
		            holder.tvDurTime.setText("");
		        }
		}
		
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();			
	}
	
	/**
	 * The loader receives the new list before any single-item cache removal. delCacheItem is
	 * ignored when clearCache is true, and the grid is redrawn last.
	 */
	public void updateList(ArrayList<DataContainer.RecordFileInfo> feedlist, 
	        boolean clearCache, Integer delCacheItem) {
		mRecordGridList = feedlist;			
		mLoader.setFeedList(feedlist, clearCache);
		if(!clearCache && delCacheItem != null) {
		    mLoader.deleteCacheAndUpdate(delCacheItem);
		}
		notifyDataSetChanged();
}

	public ArrayList<?> getFeedList() {
		return mRecordGridList;
	}

	public void setScrollStatus(boolean scroll){
		
	}

	public void scrollIdle(AbsListView view) {
		int first=  view.getFirstVisiblePosition(); 
		int last = view.getLastVisiblePosition(); 
		// Both positions are -1 when nothing is laid out, and then no load is requested.
		if(first >= 0 && last >= 0){
			Log.i(TAG, "First pos:" + first + "          last pos:" + last);
			mLoader.loadImage(first, last);	
		}
	}

	public void clearImage(){
		mLoader.clearBitmapCache();
	}

    public void stopLoader() {
        mLoader.stopLoader();
    }
		 		 
	class ViewHolder {
		TextView tvfileName;		
		TextView tvDurTime;
		ImageView ivThumb;
	}

}
