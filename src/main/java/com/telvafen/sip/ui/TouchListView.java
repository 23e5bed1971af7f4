/*
 * Lets list rows be reordered by dragging a view with id grabber. A press on it is intercepted and
 * remembered in dragFrom, later events come to onTouchEvent, and lifting reports the from and to
 * positions through DropListener. Presses elsewhere, and lists with no listener, behave as a plain
 * ListView.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging their grabber: the row pressed by its grabber is
 * dropped on the row under the finger when it is lifted.
 */
public class TouchListView extends ListView
{
	public interface DropListener
	{
		void drop(int from, int to);
	}

	private DropListener dropListener;
	/**
	 * INVALID_POSITION means no drag is in progress; only in that state does onTouchEvent pass
	 * events on to ListView.
	 */
	private int dragFrom = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener listener)
	{
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			int x = (int) ev.getX();
			int position = pointToPosition(x, (int) ev.getY());
			if (position != INVALID_POSITION)
			{
				// pointToPosition gives an adapter position; subtracting the first visible
				// position gives the on-screen child index.
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(R.id.grabber);
				// only a press on the grabber starts a drag, elsewhere the row is clicked
				if (grabber != null && x - row.getLeft() >= grabber.getLeft() && x - row.getLeft() < grabber.getRight())
				{
					dragFrom = position;
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			// lifted outside the rows: above the list is the top, anywhere else the end
			if (to == INVALID_POSITION)
				to = ev.getY() < 0 ? 0 : getCount() - 1;
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			// Dropping a row on itself does not call the listener, and the drag state is cleared
			// before the listener runs.
			if (to != from)
				dropListener.drop(from, to);
		}
		else if (ev.getAction() == MotionEvent.ACTION_CANCEL)
			dragFrom = INVALID_POSITION;
		return true;
	}
}
