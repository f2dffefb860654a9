/*
 * Builds the main menu screen and routes taps on its four buttons to other views. init must run
 * first: it stores the listener, reads the player's cash and respect once, and loads textures,
 * sprites and texts into the Engine. touchDown relies on the sprite names created there
 * (main_menu_button0 to main_menu_button3) and on the stored listener. Each tap that opens a view
 * also turns the ad on through MainMenu. process, touchUp and unloadView do nothing, so the screen
 * does not change after init.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.telrilin.shortRaceing.menus.MainMenu;

public class MainMenuView implements GeneralView {
	/**
	 * Snapshot of the player's totals taken in init and not re-read, so the header shows the
	 * values from when the menu was built.
	 */
	int cash = 0;
	int respect = 0;
	ViewListener listener;
	/**
	 * The index of each label is also the suffix of its button sprite name, which touchDown
	 * matches, and the array length sets how many buttons init creates.
	 */
	String[] buttonTexts = {"回到游戏", "我的车库", "游戏设置", "我的属性"};
	Typeface electrotomeFont;	
	
	public void process(Engine e, long time) {
	}

	public void touchDown(Engine e, float x, float y) {
		// The race button acts only when a car is selected; without one the tap is ignored, which
		// matches the gray label init draws for it.
		if (e.isTouched("main_menu_button0", x, y)) {
			if (listener.getSelectedCar() != null) {
				listener.setNewView(new RaceMenuView(), false);
				MainMenu.setAdVisisble(true);
			}
		} else
		if (e.isTouched("main_menu_button1", x, y)) {
			listener.setNewView(new GarageView(), true);
			MainMenu.setAdVisisble(true);
		} else
		if (e.isTouched("main_menu_button3", x, y)) {
			listener.setNewView(new StatisticView(), false);
			MainMenu.setAdVisisble(true);
		} else
		if (e.isTouched("main_menu_button2", x, y)) {
			listener.setNewView(new SettingsView(), false);
			MainMenu.setAdVisisble(true);
		}
	}
	
	public void touchUp(Engine e, float x, float y) {}
	
	public void init(Engine e, Context context, ViewListener listener) {
		this.listener = listener;
		cash = listener.getPlayerCash();
		respect = listener.getPlayerRespectPoints();
		e.setLoadingImage("graphics/loading.jpg");
		
		e.setBackgroundColor(0xff888888);
		electrotomeFont = Typeface.createFromAsset(context.getAssets(), "electrotome.ttf");
		e.addTexture("menu_bg", "graphics/menu/main_menu_bg.jpg");
		e.addSprite("menu_bg", "menu_bg", 0, 0).setLayer(2);
		e.addTexture("main_menu_button", "graphics/menu/main_menu_button.png");
		e.addTexture("main_menu_div", "graphics/menu/main_menu_div.png");
		e.addSprite("main_menu_div", "main_menu_div", 410, 0).setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
		for (int i = 0; i < buttonTexts.length; i++) {
			// Buttons step left as they go down: i = 0 is placed at (90, 90) and i = 3 at (30,
			// 360). The icon and text are offset from the same point, so they move with their
			// button.
			int x = 90 - i*20;
			int y = i * 90 + 90;
			e.addSprite("main_menu_button" + i, "main_menu_button", x, y).setLayer(8);
			e.addTexture("icon" + i, "graphics/menu/icon" + i + ".png");
			Sprite s = e.addSprite("icon" + i, "icon" + i, x+290, y+3); 
			s.setLayer(7);
			s.setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
			Text txt = new Text(buttonTexts[i], x + 20, y + 40);
			// With no selected car the race label is drawn in the background gray set above
			// instead of white, which shows it is inactive.
			if (i == 0 && listener.getSelectedCar() == null) {
				txt.setOwnPaint(40, 0xff888888, Paint.Align.LEFT, electrotomeFont);
			} else {
				txt.setOwnPaint(40, 0xffffffff, Paint.Align.LEFT, electrotomeFont);
			}
			e.addText(txt);
		}
		
		// Values and captions are right-aligned. The value ends at x 420, and its caption ends at
		// 420 minus the value's width, so the caption ends where the number starts; for a width of
		// 30 the caption's right edge is at 390.
		Text cashT = new Text(cash + "", 420, 30);
		// Cash of zero or less takes the caption color, and positive cash is white.
		cashT.setOwnPaint(24, cash > 0 ? 0xffffffff : 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
		e.addText(cashT);

		Text cashT1 = new Text("你的现金： ", 420-(int) cashT.getTextWidth(), 30);
		cashT1.setOwnPaint(24, 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
		e.addText(cashT1);

		Text respectT = new Text(respect + "", 410, 60);
		// Respect uses the same layout with its right edge at 410, and it gets its highlight color
		// only when above zero.
		respectT.setOwnPaint(24, respect > 0 ? 0xffd9891b : 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
		e.addText(respectT);

		Text respectT1 = new Text("游戏点: ", 410-(int) respectT.getTextWidth(), 60);
		respectT1.setOwnPaint(24, 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
		e.addText(respectT1);
	}
	@Override
	public void unloadView(Engine e) {
	}
}
