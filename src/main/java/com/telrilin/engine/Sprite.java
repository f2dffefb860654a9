/*
 * Holds one on-screen object: either a plain filled rectangle or a texture cut into a grid of
 * xFrames by yFrames tiles, with position, alignment, scale, rotation, layer and frame animation.
 * The animate methods only record a frame range or list and a start time. The frame actually
 * advances inside drawSelf, which compares the clock with lastTickTime on each call, so an
 * animation moves only while the sprite keeps being drawn. The touch methods work out a tile size
 * from the texture on their first call and reuse it afterwards.
 */
package com.telrilin.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class Sprite {

	public static final int ALIGN_HORISONTAL_CENTER = 1;
	public static final int ALIGN_VERTICAL_BOTTOM = 2;

	private float scaleIndex = 1;

	/**
	 * Frame delay in milliseconds, compared against System.currentTimeMillis differences; used
	 * whenever animationTickTimeArray is null.
	 */
	int animationStartFrame, animationEndFrame, animationTickTime;
	/**
	 * Per-frame delays indexed by the absolute frame index, so the array must hold at least
	 * animationEndFrame + 1 entries.
	 */
	int[] animationTickTimeArray;
	private int alignVertical = 0;
	private int alignHorisontal = 0;
	boolean animationHide;
	private AnimationHandler handler = null;

	long lastTickTime;

	/**
	 * Tile grid size; 1 by 1 draws the whole texture as one image with rotation, and any other
	 * size switches drawSelf to clipped tile drawing.
	 */
	private int xFrames = 1;
	private int yFrames = 1;
	/**
	 * With a custom frame list this is a position in frames; otherwise it is the tile number
	 * itself.
	 */
	private int frameIdx = 0;
	private boolean background = false;

	private int layer = 5;

	/**
	 * Starts true, so a new sprite counts as changed until updateLayer is called.
	 */
	private boolean updatedLayer = true;

	boolean animationStarted = false;

	int[] frames = null;

	float rotationDegree = 0;
	boolean rotateCenter = true;
	Point rotationCenter = new Point();

	/**
	 * -1 marks the tile size as not yet computed; the touch methods fill it once from the texture
	 * and the current grid, so a setTiles or setTexture call after the first touch test does not
	 * change it.
	 */
	float tileWidth = -1;
	float tileHeight = -1;

	boolean rectangle = false;

	int rectWidth;
	int rectHeight;
	float touch_size;
	private final float TOUCH_SIZE = 25.0f;
	Paint paint;
	Paint paintLines;
	Text attachedText = null;

	/**
	 * Builds a rectangle sprite; drawSelf with a Paint sends it to the plain rect drawing and
	 * skips texture, alignment and animation.
	 */
	public Sprite(int x, int y, int w, int h, int color) {
		this.x = x;
		this.y = y;

		rectWidth = w;
		rectHeight = h;

		rectangle = true;

		paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);

		paintLines = new Paint();
		paintLines.setColor(0xff1C429A);
		paintLines.setStrokeWidth(5);
	}

	public Sprite(Texture texture) {
		this.texture = texture;
	}

	public Sprite(Texture texture, int x, int y) {
		this.x = x;
		this.y = y;

		this.texture = texture;
	}

	/**
	 * The frames are tile numbers; frameIdx walks positions 0 to length-1, and after the last
	 * frame's delay the sprite settles on that last tile. Example: {5,7,9} draws tiles 5, 7 and 9,
	 * then frameIdx becomes 9 and frames is dropped, so tile 9 stays.
	 */
	public void animateCustomFrames(int[] frames, int tickTime,
			boolean hideSprite) {
		this.frames = frames;
		animationTickTime = tickTime;
		animationTickTimeArray = null;
		animationHide = hideSprite;

		lastTickTime = System.currentTimeMillis();
		animationStarted = true;
		frameIdx = 0;
	}

	/**
	 * Steps frameIdx up by one from startFrame on each elapsed tick, and ends once endFrame has
	 * been shown for one tick. Example: animate(2,4,100,false) shows 2, 3 and 4; about 100 ms
	 * after 4 appears, the animation stops on 4 and the handler runs.
	 */
	public void animate(int startFrame, int endFrame, int tickTime,
			boolean hideSprite) {
		animationStartFrame = startFrame;
		animationEndFrame = endFrame;
		animationTickTime = tickTime;
		// an earlier custom animation's frame list and delays do not carry over
		frames = null;
		animationTickTimeArray = null;
		animationHide = hideSprite;

		lastTickTime = System.currentTimeMillis();
		animationStarted = true;
		frameIdx = startFrame;
	}

	/**
	 * Same stepping as animate, but each frame's delay comes from tickTime[frameIdx].
	 */
	public void animateCustomTime(int startFrame, int endFrame, int[] tickTime,
			boolean hideSprite) {
		animationStartFrame = startFrame;
		animationEndFrame = endFrame;
		animationTickTimeArray = tickTime;
		frames = null;
		animationHide = hideSprite;

		lastTickTime = System.currentTimeMillis();
		animationStarted = true;
		frameIdx = startFrame;
	}

	public void rotate(float degree) {
		rotationDegree += degree;
	}

	public float getRotationDegree() {
		return rotationDegree;
	}

	public void setRotationDegree(float rotationDegree) {
		this.rotationDegree = rotationDegree;
	}

	public float getScaleIndex() {
		return scaleIndex;
	}

	public void setScaleIndex(float scaleIndex) {
		this.scaleIndex = scaleIndex;
	}

	public void setAttachedText(Text txt) {
		attachedText = txt;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	public boolean isBackground() {
		return background;
	}

	public void setTiles(int tilex, int tiley) {
		xFrames = tilex;
		yFrames = tiley;
	}

	public boolean updatedLayer() {
		return updatedLayer;
	}

	public void updateLayer() {
		updatedLayer = false;
	}

	public void setLayer(int layer) {
		// Marks the sprite as changed when the layer really differs, and keeps the mark of a sprite
		// not yet listed; updateLayer clears the mark.
		this.updatedLayer = this.updatedLayer || this.layer != layer;
		this.layer = layer;
	}

	public int getTileIndex() {
		return frameIdx;
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * Wire in the handler for Animations. It will be called when the animation
	 * is finished.
	 * 
	 * @param handler
	 */
	public void setAnimationHandler(AnimationHandler handler) {
		this.handler = handler;
	}

	/**
	 * Scales the canvas, draws the rectangle in unscaled coordinates and restores the canvas, so
	 * the scale does not carry into later drawing.
	 */
	public void drawSelf(Canvas canvas, float xScaleIndex, float yScaleIndex) {
		canvas.save();
		canvas.scale(xScaleIndex, yScaleIndex);
		canvas.drawRect(x, y, x + rectWidth, y + rectHeight, paint);
		canvas.restore();
	}

	public void drawSelf(Canvas canvas, Paint paint, float xScaleIndex,
			float yScaleIndex) {
		if (rectangle) {
			drawSelf(canvas, xScaleIndex, yScaleIndex);
			return;
		}

		// Advances the animation by at most one step per call, however much time has passed.
		if (animationStarted) {
			boolean nextTick;
			if (animationTickTimeArray != null) {
				nextTick = System.currentTimeMillis() - lastTickTime > animationTickTimeArray[frameIdx];
			} else {
				nextTick = System.currentTimeMillis() - lastTickTime > animationTickTime;
			}

			if (nextTick) {
				boolean endAnimation = false;
				if (frames != null) {
					if (frameIdx == frames.length - 1) {
						endAnimation = true;
						// Replaces the list position with the tile number it points to; once
						// frames is null, later draws use frameIdx directly and keep that last
						// tile.
						frameIdx = frames[frameIdx];
						frames = null;
					}
				} else {
					if (frameIdx == animationEndFrame) {
						endAnimation = true;
					}
				}

				if (endAnimation) {
					animationStarted = false;

					// The handler runs before the optional hide, and when the sprite hides, this
					// call returns without drawing.
					if (handler != null) {
						handler.finished(this);
					}

					if (animationHide) {
						visible = false;
						return;
					}
				} else {
					frameIdx++;
				}

				lastTickTime = System.currentTimeMillis();
			}
		}

		// Stored x and y are an anchor; alignment turns them into the top-left corner. Example: a
		// texture 200 wide with 2 columns, scale 1 and centred alignment gives x2 = x - 50.
		float x2 = x, y2 = y;

		if (alignHorisontal == ALIGN_HORISONTAL_CENTER) {
			x2 -= (texture.getOriginalWidth() / 2 / xFrames) * scaleIndex;
		}

		if (alignVertical == ALIGN_VERTICAL_BOTTOM) {
			y2 -= (texture.getOriginalHeight() / yFrames) * scaleIndex;
		}

		// A single-tile texture is drawn whole with rotation; with rotateCenter false,
		// rotationCenter is passed as the pivot.
		if (xFrames == 1 && yFrames == 1) {
			if (rotateCenter) {
				texture.drawSelf(canvas, paint, (int) x2, (int) y2,
						xScaleIndex, yScaleIndex, scaleIndex, rotationDegree);
			} else {
				texture.drawSelf(canvas, paint, (int) x2, (int) y2,
						xScaleIndex, yScaleIndex, scaleIndex, rotationDegree,
						rotationCenter);
			}

			return;
		}

		if (frames != null) {
			texture.drawSelfClipped(canvas, paint, (int) x2, (int) y2,
					xScaleIndex, yScaleIndex, xFrames, yFrames,
					frames[frameIdx], scaleIndex);
		} else {
			texture.drawSelfClipped(canvas, paint, (int) x2, (int) y2,
					xScaleIndex, yScaleIndex, xFrames, yFrames, frameIdx,
					scaleIndex);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	private boolean visible = true;
	private Texture texture;
	private float x;
	private float y;

	/**
	 * Returns the squared distance from the touch to the tile centre, measured from the stored x
	 * and y without alignment or scaleIndex; scaleY is not used.
	 */
	public float getTouched(float x_touch, float y_touch, float scaleX,
			float scaleY) {
		if (tileWidth == -1) {
			tileWidth = texture.getOriginalWidth() / xFrames;
			tileHeight = texture.getOriginalHeight() / yFrames;
			touch_size = (TOUCH_SIZE * scaleX);
		}

		float x_center = x + tileWidth / 2;
		float y_center = y + tileHeight / 2;

		return (x_touch - x_center) * (x_touch - x_center) + (y_center - y_touch)
				* (y_center - y_touch);
	}

	/**
	 * Box test around one tile, widened on every side by the caller's margin. Example: x = 100,
	 * tileWidth 50 and margin 25 accept a touch whose x is strictly between 75 and 175. An
	 * invisible sprite never matches.
	 */
	public boolean touchedIn(float x_touch, float y_touch, float scaleX,
			float scaleY, float touch_size_own) {
		if (tileWidth == -1) {
			tileWidth = texture.getOriginalWidth() / xFrames;
			tileHeight = texture.getOriginalHeight() / yFrames;
			touch_size = (TOUCH_SIZE * scaleX);
		}

		return visible
				&& (x_touch + touch_size_own) > x
				&& x_touch < (x + tileWidth + touch_size_own)
				&& (y_touch + touch_size_own) > y
				&& y_touch < (y + tileHeight + touch_size_own);
	}

	/**
	 * Same test with the margin TOUCH_SIZE * scaleX, which is fixed at the first touch call.
	 */
	public boolean touchedIn(float x_touch, float y_touch, float scaleX,
			float scaleY) {
		if (tileWidth == -1) {
			tileWidth = texture.getOriginalWidth() / xFrames;
			tileHeight = texture.getOriginalHeight() / yFrames;
			touch_size = (TOUCH_SIZE * scaleX);
		}

		return visible
				&& (x_touch + touch_size) > x
				&& x_touch < (x + tileWidth + touch_size)
				&& (y_touch + touch_size) > y
				&& y_touch < (y + tileHeight + touch_size);
	}

	public void setTileIndex(int idx) {
		frameIdx = idx;
	}

	/**
	 * Wraps the offset into a scroll range. Example: offset 1250, scrollEnd 1000 and scrollStart
	 * -200 give x = 50; Java's % keeps the sign of a negative offset.
	 */
	public void moveXAdjusted(float offset, float scrollEnd, float scrollStart) {
		this.x = offset % scrollEnd + scrollStart;
	}

	public void setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public Texture getTexture() {
		return texture;
	}

	/**
	 * @return the y
	 */
	public float getY() {
		// Returns the aligned top-left y that drawSelf uses, not the stored anchor.
		return (alignVertical == ALIGN_VERTICAL_BOTTOM) ? y
				- (texture.getOriginalHeight() / yFrames) * scaleIndex : y;
	}

	/**
	 * @return the x
	 */
	public float getX() {
		return (alignHorisontal == ALIGN_HORISONTAL_CENTER) ? x
				- (texture.getOriginalWidth() / 2 / xFrames) * scaleIndex : x;
	}

	/**
	 * @param y
	 *            the y to set
	 */
	public void setY(float y) {
		this.y = y;
	}

	public int getAlignVertical() {
		return alignVertical;
	}

	public void setAlignVertical(int alignVertical) {
		this.alignVertical = alignVertical;
	}

	public int getAlignHorisontal() {
		return alignHorisontal;
	}

	public void setAlignHorisontal(int alignHorisontal) {
		this.alignHorisontal = alignHorisontal;
	}

	public float getSpriteHeight() {
		// Uses the whole texture height, not one tile's height, times scaleIndex.
		return (texture.getOriginalHeight() * scaleIndex);
	}

	public float getSpriteWidth() {
		return texture == null ? 0 : (texture.getOriginalWidth() * scaleIndex);
	}
}
