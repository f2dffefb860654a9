package com.telrilin.engine;

/**
 * Told by a sprite when its animation has played to the end.
 */
public interface AnimationHandler {
	/**
	 * Called with the sprite whose animation played to the end.
	 */
	public void finished(Sprite sprite);
}
