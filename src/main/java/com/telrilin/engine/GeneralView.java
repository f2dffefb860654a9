/*
 * Contract for a screen the Engine drives: init sets it up, touches and ticks arrive, unloadView
 * tears it down.
 */
package com.telrilin.engine;

import android.content.Context;

public interface GeneralView {
	public void init(Engine engine, Context context, ViewListener listener) throws Exception;
	public void touchDown(Engine engine, final float xNewPos, final float yNewPos);
	public void touchUp(Engine engine, final float xNewPos, final float yNewPos);
	public void process(Engine engine,long deltaTicks);
	public void unloadView(Engine engine);
}
