package velrobex.pctv.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import velrobex.pctv.player.DataContainer.EvtInfo;

import java.util.ArrayList;

/**
 * The programme guide's event list: one row per event with its start and end time and its name.
 */
public class EventInfoListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<EvtInfo> mEvtList = new ArrayList<EvtInfo>();
    private EventItemClick mEventItemClick = null;

    public EventInfoListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Null empties the list. The list is held by reference, so changes show only after
     * notifyDataSetChanged.
     */
    public void updateList(ArrayList<EvtInfo> evtList) {
        this.mEvtList = evtList == null ? new ArrayList<EvtInfo>() : evtList;
    }

    /**
     * The index of the first present event, or 0 when no event is present.
     */
    public int getPresentEventPosition() {
        for (int i = 0; i < mEvtList.size(); i++) {
            if (mEvtList.get(i).isPresentEvent) {
                return i;
            }
        }
        return 0;
    }

    public int getCount() {
        return mEvtList.size();
    }

    public Object getItem(int position) {
        return mEvtList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.epgex_event_info_item, null);
            holder = new ViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.event_starttime);
            holder.infoText = (TextView) convertView.findViewById(R.id.event_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EvtInfo einfo = mEvtList.get(position);
        if (null != holder.timeText) {
            holder.timeText.setText(showTime(einfo.evtStartTime, einfo.isStartTimeInCurDay) + " - "
                    + showTime(einfo.evtEndTime, einfo.isEndTimeInCurDay));
        }
        if (null != holder.infoText) {
            holder.infoText.setText(einfo.evtName == null ? "" : einfo.evtName);
        }
        // Called for every bound row, so the listener restyles recycled views on each pass.
        if (null != mEventItemClick) {
            mEventItemClick.onEventItemClickAndUpdate(convertView, position, einfo);
        }
        return convertView;
    }

    /**
     * "HH:mm:ss" from "yyyy/MM/dd HH:mm:ss", as the channel list shows it, with "MM/dd " before it
     * for a time on another day than the one shown. Other text is shown as it is.
     */
    private static String showTime(String time, boolean inCurDay) {
        if (time == null || time.length() < 19) {
            return time == null ? "" : time;
        }
        return (inCurDay ? "" : time.substring(5, 11)) + time.substring(11, 19);
    }

    class ViewHolder {
        TextView timeText;
        TextView infoText;
    }

    public interface EventItemClick {
        void onEventItemClickAndUpdate(View v, int index, EvtInfo eInfo);
    }

    public void setEventItemClick(EventItemClick eic) {
        this.mEventItemClick = eic;
    }
}
