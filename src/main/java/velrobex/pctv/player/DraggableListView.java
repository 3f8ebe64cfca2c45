package velrobex.pctv.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows are moved by dragging their grabber view and removed by the remove gesture
 * of remove_mode. Attributes (R.styleable.TouchListView): normal_height and expanded_height, a
 * row's height and its height with the drop slot open; grabber, the id of the row's handle;
 * dragndrop_background, the colour of the row being dragged; remove_mode, one of the REMOVE_*
 * values below.
 */
public class DraggableListView extends ListView {
    /** The values of the remove_mode enum. */
    public static final int REMOVE_NONE = -1;
    public static final int REMOVE_FLING = 0;
    public static final int REMOVE_SLIDE = 1;
    public static final int REMOVE_SLIDE_RIGHT = 2;
    public static final int REMOVE_SLIDE_LEFT = 3;

    private int mNormalHeight;
    private int mExpandedHeight;
    private int mGrabberId;
    private int mDragBgColor;
    private boolean mHasDragBg;
    private int mRemoveMode;
    private int mTouchSlop;
    private int mMinFling;

    private DropListener mDropListener = null;
    private RemoveListener mRemoveListener = null;

    private int mDragPos = INVALID_POSITION;  // the row being dragged, INVALID_POSITION when none
    private float mDownX;
    private float mDownY;
    private Drawable mSavedBg;
    private VelocityTracker mVelocity;

    public DraggableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
        mNormalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
        mExpandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, mNormalHeight);
        mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, 0);
        mHasDragBg = a.hasValue(R.styleable.TouchListView_dragndrop_background);
        mDragBgColor = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
        mRemoveMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
        a.recycle();
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    /**
     * A press on a row's grabber starts a drag; the list then gets the whole gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mGrabberId != 0
                && (mDropListener != null || mRemoveListener != null)) {
            int pos = rowAt((int) ev.getY());
            View row = getChildAt(pos - getFirstVisiblePosition());
            View grabber = row == null ? null : row.findViewById(mGrabberId);
            if (grabber != null && grabber.getVisibility() == VISIBLE) {
                Rect r = new Rect();
                grabber.getDrawingRect(r);
                offsetDescendantRectToMyCoords(grabber, r);
                if (r.contains((int) ev.getX(), (int) ev.getY())) {
                    mDragPos = pos;
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    mSavedBg = row.getBackground();
                    if (mHasDragBg) {
                        row.setBackgroundColor(mDragBgColor);
                    }
                    mVelocity = VelocityTracker.obtain();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPos == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        mVelocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                showDrag(ev.getX() - mDownX, ev.getY() - mDownY, rowAt((int) ev.getY()));
                break;
            case MotionEvent.ACTION_UP: {
                int from = mDragPos;
                int to = rowAt((int) ev.getY());
                boolean removed = isRemoveGesture(ev.getX() - mDownX, ev.getY() - mDownY);
                endDrag();
                // The listeners may set the adapter again, so the drag is over before they run.
                if (removed) {
                    if (mRemoveListener != null) {
                        mRemoveListener.remove(from);
                    }
                } else if (to != from && to != INVALID_POSITION && mDropListener != null) {
                    mDropListener.drop(from, to);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    /**
     * The row whose laid-out frame holds y, clamped to the first and last row; the translations
     * of a drag in progress do not move it. INVALID_POSITION when the list is empty.
     */
    private int rowAt(int y) {
        int n = getChildCount();
        if (n == 0) {
            return INVALID_POSITION;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < n; i++) {
            if (y < getChildAt(i).getBottom()) {
                return first + i;
            }
        }
        return Math.min(first + n - 1, getCount() - 1);
    }

    /**
     * The dragged row follows the finger (sideways too when rows can be slid away); the rows
     * between it and the drop place step aside by the slot, expanded_height - normal_height, or
     * by the dragged row's height when those are not set.
     */
    private void showDrag(float dx, float dy, int to) {
        int first = getFirstVisiblePosition();
        View dragged = getChildAt(mDragPos - first);
        if (dragged == null) {
            return;
        }
        int slot = mExpandedHeight > mNormalHeight && mNormalHeight > 0 ? mExpandedHeight - mNormalHeight : dragged.getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            int pos = first + i;
            View row = getChildAt(i);
            if (pos == mDragPos) {
                row.setTranslationY(dy);
                row.setTranslationX(mRemoveMode == REMOVE_NONE ? 0 : dx);
            } else if (pos > mDragPos && pos <= to) {
                row.setTranslationY(-slot);
            } else if (pos < mDragPos && pos >= to) {
                row.setTranslationY(slot);
            } else {
                row.setTranslationY(0);
            }
        }
    }

    /**
     * fling: a quick sideways flick; slide, slideRight, slideLeft: the row moved sideways over
     * half the list's width, either way, to the right or to the left.
     */
    private boolean isRemoveGesture(float dx, float dy) {
        int half = getWidth() / 2;
        switch (mRemoveMode) {
            case REMOVE_FLING:
                mVelocity.computeCurrentVelocity(1000);
                float vx = mVelocity.getXVelocity();
                return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                        && Math.abs(vx) > mMinFling && Math.abs(vx) > Math.abs(mVelocity.getYVelocity());
            case REMOVE_SLIDE:
                return Math.abs(dx) > half;
            case REMOVE_SLIDE_RIGHT:
                return dx > half;
            case REMOVE_SLIDE_LEFT:
                return -dx > half;
            default:
                return false;
        }
    }

    private void endDrag() {
        View dragged = getChildAt(mDragPos - getFirstVisiblePosition());
        if (dragged != null && mHasDragBg) {
            dragged.setBackground(mSavedBg);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(0);
            getChildAt(i).setTranslationY(0);
        }
        mSavedBg = null;
        mDragPos = INVALID_POSITION;
        mVelocity.recycle();
        mVelocity = null;
    }
}
