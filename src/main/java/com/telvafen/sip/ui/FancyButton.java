/*
 * Dial pad button that draws an optional centred icon and a press border. On press it plays its
 * digit's tone and shows the border. On release or cancel the border fades out through an
 * AsyncTask and then hides. Every border change is passed to an optional BorderListener along with
 * the same alpha used in drawing. Icon and background setters cache resource ids and skip
 * reloading an unchanged id.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.telvafen.sip.Global;

public class FancyButton extends Button
{

	//
	// Fields
	//

	private Digit digit;
	/**
	 * Loaded only in parseBorder, from the border attribute or digit_border by default.
	 */
	private Drawable border;
	private Drawable icon;
	private BorderListener listener;
	private Resources rsrc;
	private boolean drawBorder;
	/**
	 * Starts at -2 so the first background id given always differs and is applied.
	 */
	private int bkgid = -2;
	/**
	 * Percent 0..100; onDraw scales it to 0..255.
	 */
	private int borderAlpha = 100;
	/**
	 * -1 means no icon.
	 */
	private int iconid = -1;
	/**
	 * Set on press and cleared only when the fade finishes, so presses during a fade are ignored.
	 */
	private boolean bInPost = false;
	private Desktop m_desktop = null;

	/**
	 * This constructor skips parseBorder, so it sets up no touch handling, border drawable or text
	 * styling.
	 */
	public FancyButton(Context context)
	{
		super(context);
		rsrc = context.getResources();
	}

	public FancyButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		rsrc = context.getResources();
		parseBorder(attrs);
	}

	public FancyButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		rsrc = context.getResources();
		parseBorder(attrs);
	}

	//
	// Interface
	//

	public interface BorderListener
	{
		public void onBorderUpdate(boolean drawBorder, int alpha);
	}

	//
	// Public
	//

	/**
	 * @return digit linked with the button
	 */
	public Digit digit()
	{
		return digit;
	}

	/**
	 * Initializes button with digit data
	 */
	public void init(Digit digit, Desktop desktop)
	{
		this.digit = digit;
		m_desktop = desktop;
	}

	/**
	 * Sets listener to draw border
	 */
	public void setBorderListener(BorderListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Sets digit icon
	 */
	public void setIcon(Drawable icon)
	{
		this.icon = icon;
		invalidate();
	}

	/**
	 * Sets digit icon
	 */
	public void setIcon(int id)
	{
		// A repeated id does nothing; a negative id clears the icon.
		if (id != iconid)
		{
			iconid = id;
			setIcon(id < 0 ? null : rsrc.getDrawable(id));
		}
	}

	/**
	 * Changes icon and background together with at most one redraw; the background goes through
	 * super because bkgid is already updated here.
	 */
	public void customize(int icon, int bkg)
	{
		boolean bRedraw = false;
		if (icon != iconid)
		{
			iconid = icon;
			this.icon = icon < 0 ? null : rsrc.getDrawable(icon);

			bRedraw = true;
		}

		if (bkgid != bkg)
		{
			bkgid = bkg;
			super.setBackgroundResource(bkg);

			bRedraw = true;
		}
		
		if (bRedraw)
			invalidate();
	}
	
	@Override
	public void setBackgroundResource(int id)
	{
		if (bkgid != id)
		{
			bkgid = id;
			super.setBackgroundResource(id);
		}
	}

	//
	// Protected
	//

	protected void parseBorder(AttributeSet attrs)
	{
		// wrap touch listener to draw border
		setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent e)
			{
				switch (e.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// A second down before the fade ends neither replays the tone nor resets the
					// border.
					if (!bInPost)
					{
						bInPost = true;
						if (digit != null)
							digit.play(getContext(), m_desktop);
						drawBorder = true;
						borderAlpha = 100;
						updateListener();
						invalidate();
					}
					break;
				// A release or a cancelled press fades the border alpha 100→10 off the UI thread.
				// Redraws run on the UI thread through publishProgress. onPostExecute hides the
				// border and clears bInPost so the next press works.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... p)
						{
							bInPost = true;
							// Six fade steps from 100 to 10, each pushed to the UI thread and
							// separated by Global.sleep.
							for (int a : new int[] { 100, 90, 80, 60, 30, 10 })
							{
								borderAlpha = a;
								publishProgress();

								Global.sleep(4);
							}
							return null;
						}

						@Override
						protected void onProgressUpdate(Void... v)
						{
							updateListener();
							invalidate();
						}

						@Override
						protected void onPostExecute(Void result)
						{
							drawBorder = false;
							borderAlpha = 100;
							updateListener();
							invalidate();
							bInPost = false;
						}
					}.execute();
				}
				// Returning false leaves the touch to Button, so clicks still fire.
				return false;
			}
		});

		// Attributes are read without a namespace; a missing icon attribute leaves iconid at -1
		// and no icon.
		border = rsrc.getDrawable(attrs.getAttributeResourceValue(null, "border", R.drawable.digit_border));
		iconid = attrs.getAttributeResourceValue(null, "icon", -1);
		if (iconid != -1)
			icon = rsrc.getDrawable(iconid);
		// The appearance comes first, so the white text colour stays.
		setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		setTextColor(Color.rgb(255, 255, 255));
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// Goes through the overridden setter, so bkgid records digit_bg and a later equal id is
		// skipped.
		setBackgroundResource(R.drawable.digit_bg);
	}

	private void updateListener()
	{
		if (listener != null)
			listener.onBorderUpdate(drawBorder, borderAlpha);
	}

	/*
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (icon != null)
		{
			int W = getWidth();
			int H = getHeight();
			int w = icon.getIntrinsicWidth();
			int h = icon.getIntrinsicHeight();
			// The icon is drawn only when it is strictly smaller than the button both ways,
			// centred, e.g. W 100 and w 40 give left 30 and right 70.
			if (w < W && h < H)
			{
				icon.setBounds((W - w) / 2, (H - h) / 2, (W + w) / 2, (H + h) / 2);
				icon.draw(canvas);
			}
		}

		// border or focus
		if (drawBorder || isFocused())
		{
			// Percent to 0..255, e.g. 60 gives 153; a focused button shows the border at whatever
			// borderAlpha holds, 100 when idle.
			border.setAlpha(borderAlpha * 255 / 100);
			border.setBounds(0, 0, getWidth(), getHeight());
			border.draw(canvas);
		}
	}
}
