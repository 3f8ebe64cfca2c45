/*
 * Wraps a full-screen, focusable PopupWindow holding a list of scan regions, where each row shows
 * a name and a flag image. The caller supplies the list with setRegionList and a click listener
 * with setOnItemListener, then calls show. The inner adapter reads the outer mArrayList field
 * directly, so its rows follow whatever list was last set.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class RegionChoosePop {

	static public int COUNTRY_WINDOW = 0;
	static public int REGION_WINDOW = 1;
	
	private Context mContext;
	
	private PopupWindow mPopupWindow;
	private LinearLayout mRootLayout;
	private ListView mRegionListView;
	private ArrayList<DataContainer.ScanRegion> mArrayList = null;
	private int scr_width=0;
	private int scr_height=0;
	public RegionChoosePop(Context context) {
		mContext = context;
		
		// The context must be an Activity; any other Context fails this cast.
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        scr_width = dm.widthPixels;
        scr_height = dm.heightPixels;
        
		mRootLayout = (LinearLayout)((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.region_list, null);	
		
		RegionListAdapt adapter = new RegionListAdapt(context, R.layout.region_item);
		mRegionListView = (ListView)mRootLayout.findViewById(R.id.regionlist);
		mRegionListView.setAdapter(adapter);
				
		// The true flag makes the popup focusable, so it receives key input such as back while it
		// is shown.
		mPopupWindow = new PopupWindow(mRootLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, true);
		// A PopupWindow needs a non-null background to handle back and outside touches, so an
		// empty drawable is supplied.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		
	}
	
	/**
	 * Only stores the reference and does not notify the adapter, so the list should be set before
	 * the popup is shown.
	 */
	public void setRegionList(ArrayList<DataContainer.ScanRegion> regionList) {
		mArrayList = regionList;
	}
	
	public boolean isShowing(){
		return mPopupWindow.isShowing();
	}
	
	public void setAnimation(){
		mPopupWindow.setAnimationStyle(R.style.anim2);
	}
	public void show() {
		// Calls made while the popup is already visible are ignored.
		if (mPopupWindow != null && !mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(mRootLayout, Gravity.CENTER, 0, 0);
		}
	}
	
	public void dismiss() {
		mPopupWindow.dismiss();
	}
	
	public void setOnItemListener(AdapterView.OnItemClickListener  listener) {
		mRegionListView.setOnItemClickListener(listener);
	}
	
	class RegionListAdapt extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mLayoutId;
		
		public RegionListAdapt(Context context, int layoutId) {
			mLayoutId = layoutId;
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			// A list that has not been set shows as an empty list.
			return mArrayList == null? 0: mArrayList.size();
		}

		public Object getItem(int position) {
			return mArrayList.get(position);
		}

		public long getItemId(int position) {
				return position;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder ;
			if (convertView == null) {
				convertView = mInflater.inflate(mLayoutId, null);
				holder = new ViewHolder();
				
				holder.region_name = (TextView) convertView
						.findViewById(R.id.region_name);
				holder.region_flag_id = (ImageView) convertView.findViewById(R.id.region_flag_id);		
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();		
			}
			
	
			// Row layouts that lack either view are tolerated. The name is a string resource id
			// and the flag a drawable resource id, both taken from the region entry.
			if (holder.region_name != null)
				holder.region_name.setText(mArrayList.get(position).countryNameStrId);
	
			if (holder.region_flag_id != null)
				holder.region_flag_id.setImageResource(mArrayList.get(position).flagId);
	
			
			return convertView;
		}
		
		 		 
		class ViewHolder {
			TextView region_name;
			ImageView region_flag_id;
		}
	}
}
