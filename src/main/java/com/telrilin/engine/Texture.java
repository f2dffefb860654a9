/*
 * Holds one bitmap and draws it on an Android Canvas scaled to the screen. A bitmap comes either
 * from the constructor or from loadTexture, which decodes an asset, fills in unknown original
 * sizes and resizes it against an 800 by 480 reference. preCalculateIdx must run after the bitmap
 * exists and before any draw, since it sets the zoom and canvas scale factors that every draw
 * method uses. Each draw scales the canvas, converts the screen position into that scaled space,
 * draws and restores.
 */
package com.telrilin.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;

public class Texture {

	/**
	 * Written by prepareCanvas and shared by every Texture; the draw methods use same-named locals
	 * instead.
	 */
	public static float xScaleOriginal;
	public static float yScaleOriginal;
	
	/**
	 * setOneSizeResize clears this, so loadTexture and preCalculateIdx each use one factor for
	 * both axes.
	 */
	private boolean useBothIdx=true;
	/**
	 * Ratio of the original size to the bitmap size, set by preCalculateIdx; stays 1 until then.
	 */
	private float zoomX=1.0f;
	private float zoomY=1.0f;
	
	BitmapFactory.Options  mOptions = new BitmapFactory.Options();
	
	/**
	 * Applied as the preferred decode config only in loadTexture, so changes must come before that
	 * call.
	 */
	public Bitmap.Config mConfig = Bitmap.Config.ARGB_4444;
	
	private String textureName;
	private int originalWidth;
	private int originalHeight;
	
	private Bitmap bitmap;
	
	/**
	 * Canvas scale factors; they stay 0 until preCalculateIdx runs.
	 */
	float xScale;
	float yScale;
	
	/**
	 * Computes the scale factors at once from the given bitmap, so it is ready to draw.
	 */
	public Texture( Bitmap bitmap, int width, int height, float xIdx, float yIdx )
	{
		this.bitmap = bitmap;

		originalWidth = width;
		originalHeight = height;

		preCalculateIdx( xIdx, yIdx );
	}

	public Texture( String textureName )
	{
		this.textureName = textureName;
		// Minus one marks a size as unknown; loadTexture fills it from the decoded asset.
		originalWidth = -1;
		originalHeight = -1;
	}
	
	public Texture( String textureName, int originalWidth )
	{
		this.textureName = textureName;
		this.originalWidth = originalWidth;
		// loadTexture derives the height from this width and the asset's aspect ratio.
		originalHeight = -1;
	}

	public Texture( String textureName, int originalWidth, int originalHeight )
	{
		this.textureName = textureName;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	public int getOriginalHeight() {
		return originalHeight;
	}

	public String getTextureName() {
		return textureName;
	}
	
	public void setOneSizeResize(){
		this.useBothIdx=false;
	}
	

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Must be paired with restoreCanvas, which undoes the save made here.
	 */
	public void prepareCanvas( Canvas c, float scaleX, float scaleY )
	{
		xScaleOriginal = scaleX;
		yScaleOriginal = scaleY;
		
		c.save();
		c.scale( xScale, yScale );
	}
	
	public void restoreCanvas( Canvas c )
	{
		c.restore();
	}
	
	public void drawSelf( Canvas c, Paint paint, int x, int y, float scaleX, float scaleY, float zoom, float angle )
	{
		c.save();
		
		float xScaleOriginal = scaleX;
		float yScaleOriginal = scaleY;
		
		c.scale( xScale * zoom, yScale * zoom );

		// Dividing by the canvas scale and multiplying by scaleX makes the screen position x times
		// scaleX. E.g. x 100, xScale 2, scaleX 1.5, zoom 1 gives 75, which the canvas shows at
		// 150.
		float _x = x / xScale * xScaleOriginal / zoom;
		float _y = y / yScale * yScaleOriginal / zoom;
		
		// Rotate around the texture's center
		if (angle!=0){
			// originalWidth divided by zoomX is the bitmap width in the scaled space, so half of
			// it is the bitmap's centre.
			float _width = originalWidth/zoomX;
			float _height = originalHeight/zoomY;
			c.rotate( angle, _width/2 + _x, _height/2 + _y );
		}
		
		c.drawBitmap( bitmap, _x , _y, paint );
		c.restore();
	}
	
	public void drawSelf( Canvas c, Paint paint, int x, int y, float scaleX, float scaleY, float zoom, float angle, Point center )
	{
		c.save();

		float xScaleOriginal = scaleX;
		float yScaleOriginal = scaleY;
		
		c.scale( xScale * zoom, yScale * zoom );

		float _x = x / xScale * xScaleOriginal / zoom;
		float _y = y / yScale * yScaleOriginal / zoom;
		
		// The caller's Point is rewritten in place into canvas units. Passing the same Point again
		// converts it a second time.
		center.x = (int)(center.x / xScale * xScaleOriginal / zoom);
		center.y = (int)(center.y / yScale * yScaleOriginal / zoom);
		
		if (angle != 0)
			c.rotate( angle, center.x + _x, center.y + _y );
		
		c.drawBitmap( bitmap, _x , _y, paint );

		c.restore();
	}
	
	/**
	 * Draws one frame of a sprite sheet laid out in framesX columns, frames numbered row by row.
	 */
	public void drawSelfClipped( Canvas c, Paint paint, int x, int y, float scaleX, float scaleY, int framesX, int framesY, int currentFrame, float scale )
	{
		c.save();
		
		float xScaleOriginal = scaleX;
		float yScaleOriginal = scaleY;
		
		// Size of one frame in bitmap pixels, which the scaled canvas below sizes on screen; e.g.
		// 400 wide with 4 columns and zoomX 1 gives 100.
		float _width = (float)originalWidth/framesX/zoomX;
		float _height = (float)originalHeight/framesY/zoomY;
		
		c.scale( xScale * scale, yScale * scale );

		float _x = x / xScale * xScaleOriginal / scale;
		float _y = y / yScale * yScaleOriginal / scale;
	
		// Clips to one frame so that the neighbouring frames of the shifted bitmap stay hidden.
		c.clipRect(_x, _y, _x + _width, _y + _height);
		
		// E.g. frame 5 with 4 columns is column 1, row 1, so the bitmap is shifted one frame left
		// and one frame up.
		final int framex = currentFrame%framesX;
		final int framey = currentFrame/framesX;
		
		c.drawBitmap( bitmap, _x - framex*_width, _y - framey*_height, paint );
		c.restore();
	}
	
	/**
	 * Needs a non-null bitmap and original sizes set. E.g. original width 800 on a 400-pixel
	 * bitmap gives zoomX 2, and scaleX 0.5 then gives xScale 1.
	 */
	public void preCalculateIdx( float scaleX, float scaleY )
	{
		zoomX = (float)originalWidth / bitmap.getWidth();
		zoomY = (float)originalHeight / bitmap.getHeight();
		
		xScale = zoomX*scaleX;
		yScale = zoomY*scaleY;
		
		
		// Both axes take the larger factor.
		if (!useBothIdx){
			xScale = xScale > yScale?xScale:yScale;
			yScale = xScale;
		}		

	}
	
	/**
	 * Sample size divides the decoded size; the ratios compare the 800 by 480 reference with the
	 * display. E.g. a 1600-pixel-wide display gives ratioh 0.5, which doubles the target width.
	 */
	public void loadTexture( Context context ) throws IOException
	{
		final AssetManager am = context.getResources().getAssets();
	
		mOptions.inPreferredConfig = mConfig;
		mOptions.inSampleSize = Engine.loadingSize;
		
		float ratiov = (float)480/(float)context.getResources().getDisplayMetrics().heightPixels;
		float ratioh = (float)800/(float)context.getResources().getDisplayMetrics().widthPixels;
		
		// Picks the smaller ratio for both axes, which gives the larger target size.
		if(!useBothIdx){
			if (ratioh < ratiov){
				ratiov = ratioh;
			}
			else
				ratioh = ratiov;
		}

		final Bitmap temp;
		// The try-with-resources closes the asset stream even if decoding throws.
		try (InputStream in = am.open( textureName )) {
			temp = BitmapFactory.decodeStream( in, null, mOptions );
		}
		if(originalWidth == -1 && originalHeight == -1){
			originalWidth = temp.getWidth();
			originalHeight = temp.getHeight();
		}
		
		// Integer math keeps the aspect ratio, e.g. width 200 on a 100 by 50 asset gives height
		// 100.
		if (originalWidth != -1 && originalHeight == -1){
			originalHeight = originalWidth*temp.getHeight()/temp.getWidth();
		}

		bitmap = getResizedBitmap(temp, originalWidth/ratioh, originalHeight/ratiov);
	}
	
	/**
	 * Returns the input unchanged when it already has the target size or when creating the scaled
	 * copy throws.
	 */
	private Bitmap getResizedBitmap(Bitmap b, float newWidth, float newHeight) {
		Bitmap temp;
		try{
			int width = b.getWidth();
			int height = b.getHeight();
	
			if(newWidth == width && newHeight == height)
				return b;
			
			// calculate the scale
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
	
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);
	
			// "RECREATE" THE NEW BITMAP
			temp = Bitmap.createBitmap(b, 0, 0, width,
					height, matrix, true);
		}catch (Exception e) {
			// On failure the unscaled bitmap is kept rather than none.
			temp = b;
		}
	return temp;
	}
	
}
