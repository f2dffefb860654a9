/*
 * Builds a fixed statistics screen in one pass. init registers the background, graphic, divider
 * and trophy textures and sprites with the engine, then adds a pair of text items for each player
 * figure. Labels are left-aligned at x = 50 and values right-aligned at x = 480, on rows 30 pixels
 * apart starting at y = 180. The other GeneralView callbacks are empty, so nothing changes after
 * init and touches are ignored.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class StatisticView implements GeneralView {

	ViewListener listener;
	Typeface electrotomeFont;
	
	@Override
	public void init(Engine engine, Context context, ViewListener listener)
			throws Exception {
		this.listener = listener;
		electrotomeFont = Typeface.createFromAsset(context.getAssets(), "electrotome.ttf");
		
		// Loading image
		engine.setLoadingImage("graphics/loading.jpg");

		engine.setBackgroundColor(0xff888888);
		engine.addTexture("menu_bg", "graphics/menu_bg.jpg");
		engine.addTexture("stats_graphic", "graphics/menu/stats_graphic.png");
		engine.addSprite("menu_bg", "menu_bg", 0, 0).setLayer(2);
		engine.addSprite("stats_graphic", "stats_graphic", 508, 143).setLayer(3);
		
		//Divider
		engine.addTexture("divider", "graphics/divider.jpg");
		engine.addSprite("divider", "divider", 500, 105).setLayer(9);
		
		//Title
		Text txt = new Text("属性", 50, 136);
		txt.setOwnPaint(40, Color.BLACK, Paint.Align.LEFT, electrotomeFont); 
		engine.addText(txt);
		
		engine.addTexture("trophy_gray", "graphics/menu/trophy_frame.png");
		engine.addTexture("trophy_silver", "graphics/menu/trophy_silver.png");
		engine.addTexture("trophy_gold", "graphics/menu/trophy_gold.png");

		// Boss trophies: 0 = none, 1 = silver, 2 = gold
		int[] bossStatistic = Options.getBossStatistic(context);
		// Reads ten entries, so getBossStatistic must return at least ten. Trophies sit at x = 85,
		// 155, up to 715, on y = 420 below the last text row. A value other than 0, 1 or 2 adds no
		// sprite for that slot.
		for (int i = 0; i < 10; i++) {
			switch (bossStatistic[i]) {
			case 0:
				// All three cases use the sprite name trophy_gray plus the index; only the texture
				// differs.
				engine.addSprite("trophy_gray" + i, "trophy_gray", i * 70 + 85, 420).setLayer(9);
				break;
			case 1:
				engine.addSprite("trophy_gray" + i, "trophy_silver", i * 70 + 85, 420).setLayer(9);
				break;
			case 2:
				engine.addSprite("trophy_gray" + i, "trophy_gold", i * 70 + 85, 420).setLayer(9);
				break;
			default:
				break;
			}
		}

		// The figures come from the listener, unlike the trophies, which come from Options.
		PlayerStatistic ps = listener.getPlayerStatistic();
		final int yStep = 30;
		int x = 50, y = 180, xMax = 480;
		//Won races
		Text txt1 = new Text("获胜场数", x, y);
		txt1.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, electrotomeFont);
		engine.addText(txt1);
		Text txt2 = new Text(""+ps.wonRaces + "/" + ps.totalRaces, xMax, y);
		txt2.setOwnPaint(28, Color.WHITE, Paint.Align.RIGHT, electrotomeFont);
		engine.addText(txt2);
		
		//Quarter mile
		y += yStep;
		// The stored time is divided by 1000 and printed with three decimals and an s suffix.
		addNewText(engine, "1 / 4英里最佳成绩 ", String.format("%.3fs",ps.best400mTime/1000), x, y, xMax);
		
		//half a mile
		y = 180 + yStep*1 + yStep;
		addNewText(engine, "1 / 2英里最佳成绩 ", String.format("%.3fs",ps.best800mTime/1000), x, y, xMax);
		
		y = 180 + yStep*2 + yStep;
		addNewText(engine, "赚取金钱", ""+ps.cashEarned, x, y, xMax);
		
		y = 180 + yStep*3 + yStep;
		addNewText(engine, "赢得游戏分 ", ""+ps.respectPointsEarned, x, y, xMax);
		
		//Perfect shifts
		y = 180 + yStep*4 + yStep;
		addNewText(engine, "完美换档 ", ""+ps.perfectShifts, x, y, xMax);

		//Total Miles
		y = 180 + yStep*5 + yStep;
		// The float cast keeps the fraction: 4000 meters gives 4000/1600 = 2.5, printed as 2.5mi.
		addNewText(engine, "总英里数", String.format("%.1fmi", (float)ps.totalMeters/1600), x, y, xMax);
		
		//Upgrades installed
		y = 180 + yStep*6 + yStep;
		addNewText(engine, "升级安装 ", ""+ps.upgradesInstalled, x, y, xMax);

	}
	
	/**
	 * Adds one label/value row on a shared y, with the label anchored left at x and the value
	 * anchored right at xMax, both white at size 28.
	 */
	private void addNewText(Engine engine, String label, String value, int x,  final int y, int xMax) {
		Text txt = new Text(label, x, y);
		txt.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, electrotomeFont);
		engine.addText(txt);
		Text txt1 = new Text(value, xMax, y);
		txt1.setOwnPaint(28, Color.WHITE, Paint.Align.RIGHT, electrotomeFont);
		engine.addText(txt1);
	}

	@Override
	public void process(Engine engine, long timeSinceLastRedraw) {
	}

	@Override
	public void touchDown(Engine engine, float x, float y) {
	}

	@Override
	public void touchUp(Engine engine, float x, float y) {
	}

	@Override
	public void unloadView(Engine engine) {

	}
}
