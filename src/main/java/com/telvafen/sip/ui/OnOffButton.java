/*
 * Button that keeps an on/off state, draws a thin indicator strip near its bottom edge for that
 * state, and animates a shrinking highlight on each tap. parseInd loads the off and on indicators
 * and an optional corner tag from layout attributes, then installs a touch listener. While a
 * finger is down, held makes onDraw preview the state the tap will produce. On release an
 * AsyncTask flips on before the animation and steps highlightScale down, and onDraw uses that
 * scale for both the size and the opacity of the highlight. setOn changes the state without
 * invalidating, so the new look appears at the next redraw.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.telvafen.sip.Global;

public class OnOffButton extends Button
{		
	private Drawable ind;
	private Drawable indOn;
	private boolean on;
	/**
	 * Optional icon drawn in the top-left corner; stays null unless a "tag" attribute names a
	 * resource.
	 */
	private Drawable tag;
	
	/**
	 * Highlight size as a percentage of the button, stepped down from 100 to 10 during the release
	 * animation.
	 */
	private int highlightScale=100;
	private boolean drawHighlight = false;
	/**
	 * True between press and release or cancel; makes onDraw show the state a release would
	 * produce.
	 */
	private boolean held = false;
	
	public OnOffButton(Context context)
	{
		super(context);
		parseInd(null);
	}
	
	public OnOffButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		parseInd(attrs);		
	}
	
	public OnOffButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		parseInd(attrs);
	}
	
	private void parseInd(AttributeSet attrs)
	{
    	Resources res = getContext().getResources();
    	// A button made in code has no attributes and takes the defaults.
    	int indId = attrs == null ? R.drawable.ind_grey : attrs.getAttributeResourceValue(null, "ind", R.drawable.ind_grey);
    	ind = res.getDrawable(indId);
    	int indOnId = attrs == null ? R.drawable.ind_green : attrs.getAttributeResourceValue(null, "indOn", R.drawable.ind_green);
    	indOn = res.getDrawable(indOnId);
    	
    	// -1 marks an absent tag attribute, so no tag is loaded.
    	int tagId = attrs == null ? -1 : attrs.getAttributeResourceValue(null, "tag", -1);
    	if( tagId!=-1 )
    		tag = res.getDrawable(tagId);
    	
		setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(android.view.View v, MotionEvent event) 
			{
				if( event.getAction()==MotionEvent.ACTION_DOWN )
				{
					drawHighlight 	= true;
					held 			= true;
					highlightScale  = 100;
					invalidate();
				}
				else
					if( event.getAction()==MotionEvent.ACTION_CANCEL )
					{
						// the gesture went elsewhere: no toggle, and the highlight goes
						drawHighlight = false;
						held = false;
						invalidate();
					}
				else
					if( event.getAction()==MotionEvent.ACTION_UP )
					{
						held = false;
						new AsyncTask<Void,Void,Void>()
						{
							protected void onPreExecute() 
							{
								// execute calls this on the UI thread right after held was
								// cleared, so the indicator shown during the press keeps showing
								// without a flicker.
								on = !on;
							};
							
							protected Void doInBackground(Void... params) 
							{
								// Six steps 20 ms apart, about 120 ms in all.
								for(int a:new int[]{100,90,80,60,30,10})
								{
									highlightScale = a;
									publishProgress();
									Global.sleep(20);
								}
								return null;
							};
							
							protected void onProgressUpdate(Void... values) 
							{
								invalidate();
							};
							
							protected void onPostExecute(Void result) 
							{
								drawHighlight = false;
								invalidate();
							};
						}.execute();
					}
			
				// Returning false keeps the Button's normal press and click handling.
				return false;
			}});
		
		// Text sits at the top, leaving the bottom strip free for the indicator.
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	}

	public boolean isOn()
	{
		return on;
	}
	
	public OnOffButton setOn(boolean on)
	{
		this.on = on;
		// Returns this so calls can be chained.
		return this;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int W = getWidth();
		int H = getHeight();

		super.onDraw(canvas);
				
		Drawable ind = this.ind;
		boolean on = this.on;
		// While held down, the indicator is drawn with the opposite of the stored state.
		if( held )
			on = !on;
		if( on && indOn!=null )
			ind = indOn;
		
		int fromleft    = W/10;
		int fromright   = W*9/10;
		// The indicator is a 10-pixel strip from 15 to 5 pixels above the bottom, spanning the
		// middle 80 percent: a 200-pixel-wide button gets x from 20 to 180.
		int fromTop    	= H-15;
		int fromBottom = H-5;
		
		ind.setAlpha(255);
		ind.setBounds(fromleft, fromTop, fromright, fromBottom);
		ind.draw(canvas);
		
		if( tag!=null )
		{
			getPaint().setAntiAlias(true);
			final int size = 24;
			tag.setBounds(0, 0, size, size);
			tag.draw(canvas);
		}
		
		if(drawHighlight)
		{
			// With no on drawable, the highlight reuses the off indicator.
			Drawable indOn = this.indOn!=null ? this.indOn:this.ind;
			// Alpha follows highlightScale, from 100 down to 10 out of 255.
			indOn.setAlpha(highlightScale);
			
			int w = W*highlightScale/100;
			int h = H*highlightScale/100;
			// Centered box: W=200 and scale 60 give w=120 and x bounds from 40 to 160.
			indOn.setBounds((W-w)/2,(H-h)/2,W-(W-w)/2,H-(H-h)/2);
			indOn.draw(canvas);
		}
	}
}
