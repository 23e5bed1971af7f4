/*
 * Text label that shows a border drawable while it is touched and fades it out after release.
 * parseBorder loads the drawable from the layout's "border" attribute and installs a touch
 * listener. The listener and a background AsyncTask change drawBorder and borderAlpha, and onDraw
 * reads those two fields to paint the border over the text. A label made with only a Context gets
 * no listener and so never shows the border.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvafen.sip.Global;

public class FancyLabel extends TextView
{
	/**
	 * Border opacity as a percentage from 0 to 100; onDraw scales it to the 0–255 alpha range.
	 */
	private int  borderAlpha   = 100;
	private boolean drawBorder = false;
	private Drawable border;

	public FancyLabel(Context context)
	{
		super(context);
	}

	public FancyLabel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		parseBorder(attrs);
	}

	public FancyLabel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		parseBorder(attrs);
	}
	
	protected void parseBorder(AttributeSet attrs)
	{
    	Resources res = getContext().getResources();
    	// The attribute is looked up with no namespace; when it is absent the digit_border
    	// drawable is used.
    	border = res.getDrawable(attrs.getAttributeResourceValue(null, "border", R.drawable.digit_border));

		setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(android.view.View v, MotionEvent event) 
			{
				if( event.getAction()==MotionEvent.ACTION_DOWN )
				{
					drawBorder 	= true;
					// A new press restarts at full opacity even if an earlier fade is still
					// stepping.
					borderAlpha = 100;
					invalidate();
				}
				else
					if( event.getAction()==MotionEvent.ACTION_UP )
					{
						new AsyncTask<Void,Void,Void>()
						{
							protected Void doInBackground(Void... params) 
							{
								// Six steps 40 ms apart give a fade of about a quarter second;
								// each step redraws on the UI thread through publishProgress and
								// onProgressUpdate.
								for(int a:new int[]{100,90,80,60,30,10})
								{
									borderAlpha = a;
									publishProgress();
									Global.sleep(40);
								}
								return null;
							};
							
							protected void onProgressUpdate(Void... values) 
							{
								invalidate();
							};
							
							protected void onPostExecute(Void result) 
							{
								// After the last step the border is hidden entirely rather than
								// left at 10 percent.
								drawBorder = false;
								invalidate();
							};
						}.execute();
					}
			
				// Returning false lets the TextView's own touch handling run as well.
				return false;
			}});		
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if( drawBorder )
		{
			// Percent to alpha: 60 gives 255*60/100 = 153; multiplying before dividing keeps
			// integer division from rounding every step to zero.
			border.setAlpha(255*borderAlpha/100);
			border.setBounds(0,0,getWidth(),getHeight());
			
			border.draw(canvas);
		}
	}
}
