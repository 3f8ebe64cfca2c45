/*
 * Binds a list of ChannelInfo records to rows inflated from a layout chosen by the caller. The
 * list is handed in through setChannelList, and mWherePage, fixed in the constructor, decides
 * which row views are filled and how. Each row's views are looked up once and cached in a
 * ViewHolder stored as the view's tag, so recycled rows skip findViewById. After binding, an
 * optional ChannelItemClick callback gets the row view and position, so a screen can add its own
 * state on top.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velrobex.pctv.player.DataContainer.ChannelInfo;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {
    /**
     * Page value for the mode that shows only the index and the channel name and hides the info
     * line.
     */
    public static final int CLA_EPG_EX = 3;

    private static final String TAG = "ChannelListAdapter";
    private Context mContext;
    /**
     * getView handles the values 0, 2, 3 and 4; with any other value no text is set, but the
     * ChannelItemClick callback still runs.
     */
    private int mWherePage;//0:channellist 2:channelsort 3:epgdialoglist
    private LayoutInflater mInflater;
    /**
     * Stays null until setChannelList is called, and getCount reports 0 meanwhile. The caller's
     * list object is kept as-is, not copied.
     */
    private ArrayList<ChannelInfo> mChannelList = null;
    /**
     * Read once from resources in the constructor and shown whenever a channel's currentEvn is
     * empty.
     */
    private String mNoProgramStr = null;
    private int mLayoutId;
    private ChannelItemClick mChannelItemClick = null;

    public ChannelListAdapter(Context context, int layoutId, int where) {
        this.mWherePage = where;
        this.mContext = context;
        this.mLayoutId = layoutId;
        this.mInflater = LayoutInflater.from(context);
        this.mNoProgramStr = DataContainer.getResString(context, R.string.str_no_program_data);
    }

    public void setChannelList(ArrayList<ChannelInfo> chlist) {
        this.mChannelList = chlist;
    }

    /**
     * Returning 0 for a missing list lets the adapter be attached to a list view before any
     * channels are loaded.
     */
    public int getCount() {
        int ret = 0;
        if (null != mChannelList) {
            ret = mChannelList.size();
        }
        return ret;
    }

    public Object getItem(int position) {
        return mChannelList.get(position);
    }

    /**
     * The id is just the position, so ids are not stable when the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, null);
            holder = new ViewHolder();
            // Every layout passed in need not contain all four ids, so a field can be null, and
            // each use below checks for that.
            holder.channelIdx = (TextView) convertView.findViewById(R.id.title_index);
            holder.channelText = (TextView) convertView.findViewById(R.id.title);
            holder.channelInfoText = (TextView) convertView.findViewById(R.id.channel_info);
            holder.sortCtrlBtn = (ImageView) convertView.findViewById(R.id.sort_ctrl_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //channel list
        if (holder != null) {
        	ChannelInfo cinfo = null;
            // Channel list mode: the name gets a 1-based index in the same view, e.g. position 0
            // and name "News" give "1.   News".
            if (mWherePage == 0) {
                cinfo = mChannelList.get(position);
                if (null != holder.channelText) {
                    holder.channelText.setText(position + 1 + ".   " + cinfo.channelName);
                }
                if (null != holder.channelInfoText) {
                    // An empty current event shows the no-program string; otherwise the info line
                    // joins start, end and event title, e.g. "20:00 - 21:00  News".
                    if (cinfo.currentEvn.equals("")) {
                        holder.channelInfoText.setText(mNoProgramStr);
                    } else {
                        String info = cinfo.evnStartTime + " - " + cinfo.envEndTime + "  " + cinfo.currentEvn;
                        holder.channelInfoText.setText(info);
                    }
                }
            }
            //channel sort
            if (mWherePage == 2) {
                // Sort mode fills the same text as the channel list and also makes the sort handle
                // visible.
                cinfo = mChannelList.get(position);
                if (null != holder.channelText) {
                    holder.channelText.setText(position + 1 + ".   " + cinfo.channelName);
                }
                if (null != holder.channelInfoText) {
                    if (cinfo.currentEvn.equals("")) {
                        holder.channelInfoText.setText(mNoProgramStr);
                    } else {
                        String info = cinfo.evnStartTime + " - " + cinfo.envEndTime + "  " + cinfo.currentEvn;
                        holder.channelInfoText.setText(info);
                    }
                }
                if (null != holder.sortCtrlBtn) {
                    holder.sortCtrlBtn.setVisibility(View.VISIBLE);
                }
            }
            //epg page
            if (mWherePage == 4) {
                // In this mode the index has its own view, e.g. "1." for position 0, and the name
                // is shown without a number.
                cinfo = mChannelList.get(position);
                if (null != holder.channelIdx) {
                    holder.channelIdx.setText(position + 1 + ".");
                }
                if (null != holder.channelText) {
                    holder.channelText.setText(cinfo.channelName);
                }
                if (null != holder.channelInfoText) {
                    if (cinfo.currentEvn.equals("")) {
                        holder.channelInfoText.setText(mNoProgramStr);
                    } else {// not show startTime and endTime when in epg sheet
                        String info = cinfo.currentEvn;
                        holder.channelInfoText.setText(info);
                    }
                }
            }
        }

        //epgdialog && dvrchlist list use this page
        if (mWherePage == CLA_EPG_EX) {
            // This branch sits outside the holder check and uses holder directly; the info line is
            // set to GONE so only index and name show.
            ChannelInfo cinfo = mChannelList.get(position);
            if (null != holder.channelIdx) {
                holder.channelIdx.setText(position + 1 + ".");
            }
            if (null != holder.channelText) {
                holder.channelText.setText(cinfo.channelName);
            }
            if(null != holder.channelInfoText) {
                holder.channelInfoText.setVisibility(View.GONE);
            }
        }
        // The callback runs last, after the adapter has set its own text, so changes it makes to
        // the row stay in place.
        if (null != mChannelItemClick) {
            mChannelItemClick.onChannelItemClickAndUpdate(convertView, position);
        }

        return convertView;
    }

    /**
     * Row views cached per inflated row through setTag/getTag so recycled rows need no new
     * lookups.
     */
    class ViewHolder {
        TextView channelIdx;
    	TextView channelText;
        TextView channelInfoText;
        ImageView sortCtrlBtn;
    }

    /**
     * Implemented by a screen that wants to adjust each row as it is bound; despite the method
     * name, it is invoked from getView for every row drawn, not on click.
     */
    public interface ChannelItemClick {
        void onChannelItemClickAndUpdate(View v, int position);
    }

    public void setChannelItemClick(ChannelItemClick cic) {
        this.mChannelItemClick = cic;
    }
}
