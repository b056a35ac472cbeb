/*
 * Drag state lives in the fields below and is idle while mDragFrom is INVALID_POSITION.
 * onInterceptTouchEvent starts a drag on a press that falls horizontally within a visible handle,
 * captures the row as a bitmap and then claims the gesture. onTouchEvent tracks the finger,
 * reports new targets and auto-scrolls near the edges. On lift or cancel, stopDrag resets the
 * state before any drop is reported. dispatchDraw paints the captured copy over the rows.
 */
package com.obletix.GroceryIQ.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.obletix.GroceryIQ.R;

/**
 * ListView whose rows can be moved by dragging their R.id.dragIcon handle. While a row is dragged
 * a copy of it follows the finger; the DragListener hears each new target position and the
 * DropListener gets (from, to) when the finger is lifted. Rows without a visible drag handle
 * (e.g. the adapters' trailing spacer row) can neither be dragged nor be drop targets.
 */
public class ReorderableListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener mDragListener;
    private DropListener mDropListener;

    /**
     * INVALID_POSITION means no drag is running, and onTouchEvent then hands events to ListView.
     */
    private int mDragFrom = INVALID_POSITION;
    private int mDragTo = INVALID_POSITION;
    private Bitmap mDragBitmap;
    /**
     * Distance from the row's top to the touch point, so the copy keeps its grab point: a touch at
     * y=130 on a row whose top is 100 gives 30, and a finger at 200 draws the copy at 170.
     */
    private int mDragOffsetY;
    private int mDragY;
    private final Paint mDragPaint = new Paint();

    public ReorderableListView(Context context) {
        super(context);
        mDragPaint.setAlpha(180);
    }

    public ReorderableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(180);
    }

    public ReorderableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragPaint.setAlpha(180);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /**
     * @return the row view at the list position when it shows a drag handle, else null
     */
    private View getDraggableRow(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        // getChildAt counts only rows on screen, so the index is shifted by the first visible
        // position, and an off-screen row yields null.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return null;
        }
        View handle = row.findViewById(R.id.dragIcon);
        return (handle != null && handle.getVisibility() == View.VISIBLE) ? row : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDragListener != null || mDropListener != null)) {
            int x = (int)ev.getX();
            int y = (int)ev.getY();
            int position = pointToPosition(x, y);
            View row = getDraggableRow(position);
            if (row != null) {
                View handle = row.findViewById(R.id.dragIcon);
                int left = handle.getLeft();
                int right = handle.getRight();
                // The handle's bounds are relative to its parent, so each enclosing view's left
                // offset up to the row is added. Only x is tested, because pointToPosition already
                // matched the row vertically.
                for (View v = (View)handle.getParent(); v != row && v != null; v = (View)v.getParent()) {
                    left += v.getLeft();
                    right += v.getLeft();
                }
                if (x >= left && x <= right) {
                    startDrag(row, position, y);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag(View row, int position, int y) {
        mDragFrom = position;
        mDragTo = position;
        mDragOffsetY = y - row.getTop();
        mDragY = y;
        // A zero-sized row cannot back a bitmap, so the drag then runs with no visible copy.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(mDragBitmap));
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int y = (int)ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            mDragY = y;
            int target = pointToPosition((int)ev.getX(), y);
            // Invalid positions and rows without a handle are ignored, so mDragTo keeps the last
            // valid row and the listener hears only changes.
            if (target != mDragTo && getDraggableRow(target) != null) {
                mDragTo = target;
                if (mDragListener != null) {
                    mDragListener.drag(mDragFrom, mDragTo);
                }
            }
            // scroll when the dragged row nears the top or bottom edge
            int edge = getHeight() / 6;
            if (y < edge) {
                smoothScrollBy(-edge / 4, 50);
            } else if (y > getHeight() - edge) {
                smoothScrollBy(edge / 4, 50);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Both values are read before stopDrag resets them, and a cancel ends the drag without
            // calling the drop listener.
            int from = mDragFrom;
            int to = mDragTo;
            stopDrag();
            if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null) {
                mDropListener.drop(from, to);
            }
            break;
        }
        return true;
    }

    private void stopDrag() {
        mDragFrom = INVALID_POSITION;
        mDragTo = INVALID_POSITION;
        if (mDragBitmap != null) {
            // The pixels are released, and the null stops dispatchDraw from painting the copy.
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the copy appears above them at x 0.
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
        }
    }
}
