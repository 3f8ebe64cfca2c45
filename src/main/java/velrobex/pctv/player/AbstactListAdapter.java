/*
 * Base class for list adapters that keep a Context and a busy flag; subclasses must implement
 * setScrollStatus and scrollIdle, and the second constructor ignores its int argument.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class AbstactListAdapter extends BaseAdapter {
    protected Context context;
    protected boolean busy = false;
    public AbstactListAdapter(Context context) {
        this.context = context;
    }

    public AbstactListAdapter(Context context, int which) {
        this.context = context;
    }

    public abstract void setScrollStatus(boolean busy);

    public abstract void scrollIdle(AbsListView view);


}
