/*
 * Shows a settings screen with two on or off options, sound and vibration, stored through Options
 * with a default of on. Every frame, process rebuilds the row sprites and texts from the stored
 * values, so a toggle shows up on the next frame. A touch on a row flips that option, and
 * waitForUp limits it to one flip per press until touchUp. init must run first, because it stores
 * the listener, loads the font and registers the row textures used later.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class SettingsView implements GeneralView {

	Typeface electrotomeFont;
	ViewListener listener;

	String[] buttonTexts = new String[] {
		"音量", "震动"
	};	
	
	String[] buttonOptions = new String[] {
		"sound", "vibration"
	};	

	/**
	 * Set on the first touchDown and cleared only by touchUp, so a held or repeated down event
	 * cannot toggle twice.
	 */
	boolean waitForUp = false;

	@Override
	public void process(Engine e, long time) {
		refreshList (e);
	}

	@Override
	public void touchDown(Engine e, float x, float y) {
		if (!waitForUp) {
			waitForUp = true;
			
			for (int i = 0; i < buttonTexts.length; i++) {
				if (e.isTouched("listitem"+i, x, y)) {
					// The toggle reads the option with the same default of true as refreshList, so
					// the first tap turns a never-stored option off.
					boolean enabled = !Options.getBooleanOption(listener.getContext(), buttonOptions [i], true);
					Options.setBooleanOption(listener.getContext(), buttonOptions [i], enabled);
					return;
				}
			}
		}
	}

	@Override
	public void touchUp(Engine e, float x, float y) {
		waitForUp = false;
	}

	@Override
	public void init(Engine e, Context context, ViewListener listener) throws Exception {
		this.listener = listener;
		
		// The font is used by every text refreshList creates.
		electrotomeFont = Typeface.createFromAsset(context.getAssets(), "electrotome.ttf");

		e.setLoadingImage("graphics/loading.jpg");
		e.setBackgroundColor(Color.GRAY);

		e.addTexture("menu_bg", "graphics/menu_bg.jpg");
		e.addTexture("settings_graphic", "graphics/menu/settings_graphic.png");

		e.addSprite("menu_bg", "menu_bg", 0, 0).setLayer(2);
		e.addSprite("settings_graphic", "settings_graphic", 508, 143).setLayer(3);
		
		e.addTexture("divider", "graphics/divider.jpg");
		e.addSprite("divider", "divider", 500, 105).setLayer(9);

		e.addTexture("listitem", "graphics/menu/listitem.png");
		e.addTexture("listitemHL", "graphics/menu/listitem_hl.png");
	}
	
	/**
	 * Removes each row sprite and clears all engine texts before adding them again, so calling it
	 * every frame never stacks duplicates.
	 */
	private void refreshList (Engine e) {
		for (int i = 0; i < buttonTexts.length; i++) {
			e.removeSprite("listitem"+i);
		}
		e.clearTexts();

		int x = 45;
		for (int i = 0; i < buttonTexts.length; i++) {
			// Rows are 80 pixels apart: row 0 at y 160, row 1 at y 240.
			int y = 160+ i * 80;
			boolean enabled = Options.getBooleanOption(listener.getContext(), buttonOptions[i], true);
			if (!enabled) {
				e.addSprite("listitem"+i, "listitem", x, y).setLayer(8);
			} else {
				e.addSprite("listitem"+i, "listitemHL", x, y).setLayer(8);				
			}
			Text txt = new Text (buttonTexts[i],x+10, y+32);
			if (!enabled) {
				txt.setOwnPaint(30, Color.GRAY, Paint.Align.LEFT, electrotomeFont);
			} else {
				txt.setOwnPaint(30,0xffeedaab , Paint.Align.LEFT, electrotomeFont);
		    }
			e.addText(txt);

			String onOff;
			if (enabled) {
				onOff = "开";
			} else {
				onOff = "关";
			}
			// The on or off label is aligned right at x 445, the row's right edge, while the name
			// is aligned left at x 55.
			txt = new Text (onOff, x+400, y+32);
			if (!enabled) {
				txt.setOwnPaint(30, Color.GRAY, Paint.Align.RIGHT, electrotomeFont);
			} else {
				txt.setOwnPaint(30,0xffeedaab , Paint.Align.RIGHT, electrotomeFont);
			}
			e.addText(txt);
		}
	}
	
	@Override
	public void unloadView(Engine e) {
	}

}
