package com.telrilin.engine;

/**
 * A touch area with no sprite, hit-tested by Engine.isButtonPressed.
 */
public class InvisibleButton {
	/**
	 * Package-private so that Engine can hit-test touches against this box.
	 */
	float x;
	float y;
	float width;
	float height;

	public InvisibleButton(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
