/*
 * Draws one string on an Android Canvas at a stored or given position. A per-instance paint, set
 * through the setOwnPaint overloads or its setter, takes priority whenever it is non-null.
 * Otherwise one drawSelf draws with the caller's paint on a temporarily scaled canvas, and the
 * other draws with the class-wide black and white paints. getTextWidth measures with the same
 * priority, so the width matches the paint that will draw.
 */
package com.telrilin.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

public class Text {
	/**
	 * When true, the position-taking drawSelf skips the black stroke pass and draws only the white
	 * fill.
	 */
	static boolean lowDevice=false;
	
	String text;
	int x;
	int y;
	
	/**
	 * Each setOwnPaint overload replaces this with a fresh Paint; setting it back to null makes
	 * the class-wide paints apply again.
	 */
	Paint ownPaintWhite=null;
	
	static Paint paintWhite=null;

	static Paint paintBlack=null;
	
	public Text( String aText, int x, int y )
	{
		this.x = x;
		this.y = y;
		text = aText;
	}

	/**
	 * Runs once when the class loads. Both paints share size 15, bold and centre alignment, so the
	 * black stroke of width 2 lines up under the white fill as an outline.
	 */
	static
	{
		paintBlack = new Paint();
		paintBlack.setARGB(255, 0, 0, 0);
		paintBlack.setTextAlign( Align.CENTER );
		paintBlack.setTextSize( 15 );
		paintBlack.setTypeface( Typeface.DEFAULT_BOLD );
		paintBlack.setStyle(Paint.Style.STROKE);
		paintBlack.setStrokeWidth(2);
		paintBlack.setAntiAlias( true );

		paintWhite = new Paint();
		paintWhite.setARGB(255, 255, 255, 255);
		paintWhite.setTextAlign( Align.CENTER );
		paintWhite.setTextSize( 15 );
		paintWhite.setTypeface( Typeface.DEFAULT_BOLD );
		paintWhite.setAntiAlias( true );
	}
	
	public void setOwnPaint(int textSize, int color, Paint.Align textAlign)
	{
		ownPaintWhite = new Paint();
		ownPaintWhite.setColor(color);
		ownPaintWhite.setTextAlign( textAlign );
		ownPaintWhite.setTextSize( textSize );
		ownPaintWhite.setTypeface( Typeface.DEFAULT_BOLD );
		ownPaintWhite.setAntiAlias( true );
	}
	
	public void setOwnPaint(int textSize, int color, Paint.Align textAlign, Typeface myTypeFace)
	{
		ownPaintWhite = new Paint();
		ownPaintWhite.setColor(color);
		ownPaintWhite.setTextAlign( textAlign );
		ownPaintWhite.setTextSize( textSize );
		ownPaintWhite.setTypeface( myTypeFace);
		ownPaintWhite.setAntiAlias( true );
	}

	
	public void setOwnPaint(int textSize, int color, Typeface myTypeFace)
	{
		ownPaintWhite = new Paint();
		ownPaintWhite.setColor(color);
		ownPaintWhite.setTextAlign( Align.CENTER );
		ownPaintWhite.setTextSize( textSize );
		ownPaintWhite.setTypeface( myTypeFace);
		ownPaintWhite.setAntiAlias( true );
	}
	
	public void setOwnPaint(int textSize, int color)
	{
		ownPaintWhite = new Paint();
		ownPaintWhite.setColor(color);
		ownPaintWhite.setTextAlign( Align.CENTER );
		ownPaintWhite.setTextSize( textSize );
		ownPaintWhite.setTypeface( Typeface.DEFAULT_BOLD );
		ownPaintWhite.setAntiAlias( true );
	}

	/**
	 * The save and restore keep the scale from leaking to later drawing. The stored x and y are
	 * multiplied by the zoom on screen, e.g. x 100 with zoomx 2 lands at 200.
	 */
	public void drawSelf( Canvas c, float zoomx, float zoomy, Paint paint )
	{
		c.save();
		c.scale(zoomx, zoomy );

		if (ownPaintWhite != null)
			c.drawText( text, x, y, ownPaintWhite );
		else
			c.drawText( text, x, y, paint );
		
		c.restore();
	}
	
	/**
	 * Uses the x and y arguments, not the stored fields. The black stroke is drawn before the
	 * white fill so the fill sits on top and the stroke shows only as an outline.
	 */
	public void drawSelf( Canvas c, int x, int y )
	{
		if (ownPaintWhite == null){
			if (!lowDevice)
				c.drawText( text, x, y, paintBlack );
			c.drawText( text, x, y, paintWhite );
		}
		else
			c.drawText( text, x, y, ownPaintWhite );

	}

	public float getTextWidth()
	{
		// Without an own paint the black paint is used, which has the same size and typeface as
		// the white one.
		return ownPaintWhite!=null?ownPaintWhite.measureText( text ):paintBlack.measureText( text );
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Paint getOwnPaintWhite() {
		return ownPaintWhite;
	}

	public void setOwnPaintWhite(Paint ownPaintWhite) {
		this.ownPaintWhite = ownPaintWhite;
	}
}
