/*
 * Shows the race selection screen, with five race types, a 400 m or 800 m switch and the cash and
 * respect reward for each type, and builds a RaceView when the race button is tapped. init loads
 * textures and sprites, restores the last chosen race type and distance from Options, and derives
 * level from the selected car's upgraded level. setDistanceSelection keeps distance, the switch
 * textures and bossLevel in step with the stored distance preference. process redraws all texts
 * each frame from level, bossLevel and the reward tables. touchDown uses the same tables to set
 * the RaceView's rewards and opponent.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.Toast;

import com.telrilin.shortRaceing.menus.MainMenu;

public class RaceMenuView implements GeneralView {
	ViewListener listener;
	/**
	 * Overwritten from the stored preference in setDistanceSelection before any use. That
	 * preference defaults to false, so 800 m is chosen until the player picks 400 m.
	 */
	boolean distance400Selected = true;
	/**
	 * Default used when init cannot read a car level; the screen shows it as level + 1.
	 */
	int level = 1;
	int selectedIdx = 0;
	int selectedDistanceIdx = 0;
	/**
	 * Base reward, scaled by cashKoefs and by level + 1: an amateur race (index 1) at level 2 pays
	 * 1.4 * 300 * 3 = 1260.
	 */
	int cashBase = 300;
	int respectBase = 1;
	String[] raceTypes = {
		"初学者对战",
		"业余爱好者对战",
		"专业车手对战",
		"终极对战",
		"网络对战",
	};
	int distance;
	
	/**
	 * All four arrays are indexed by race type in raceTypes order. The difficulty factors are used
	 * only where the difficultyInCash entry is 0.
	 */
	float[] cashKoefs = {0.8f, 1.4f, 2f, 4f, 3f};
	float[] respectKoefs = {0f, 0f, 0f, 10f, 1f};
	float[] difficultyKoefs400 = {16f, 15f, 14f, 13f, 13f};
	float[] difficultyKoefs800 = {23f, 22f, 21.5f, 14f, 13f};
	
	
	// [level][race type] opponent car price, 0 unavailable
	int difficultyInCash[][] = {
		{0, 	0, 	0, 	0, 	0},
		{30000, 	40000, 	50000, 	0, 	0},
		{50000, 	80000, 	100000, 	0, 	0},
		{100000, 	140000, 	200000, 	0, 	0},
		{200000, 	270000, 	360000, 	0, 	0},
		{340000, 	500000, 	700000, 	0, 	0},
		{650000, 	800000, 	1300000, 	0, 	0},
		{1200000, 	1700000, 	2500000, 	0, 	0},
		{2500000, 	3200000, 	4200000, 	0, 	0},
		{4000000, 	5500000, 	8400000, 	0, 	0},
	};
	
	/**
	 * Boss opponents indexed by bossLevel, with one array per distance. Both arrays hold seven
	 * entries, so boss levels 7 to 9 have no opponent and touchDown shows a message instead.
	 */
	CarSetting 
	// dist 400m
	lvlBos400[] = {
		new CarSetting(10, new int[] {3, 5, 6, 6, 3, 6}),
		new CarSetting(5, new int[] {3, 3, 6, 6, 6, 6}),
		new CarSetting(1, new int[] {6, 6, 6, 6, 6, 6}),
		new CarSetting(12, new int[] {3, 3, 6, 6, 3, 6}),
		new CarSetting(17, new int[] {6, 6, 6, 6, 6, 6}),
		new CarSetting(14, new int[] {6, 6, 6, 6, 6, 6}),
		new CarSetting(20, new int[] {6, 6, 6, 6, 6, 6}),
	},
	// dist 800m
	lvlBos800[] = {
		new CarSetting(3, new int[] {1, 2, 2, 1, 1, 2}),
		new CarSetting(11, new int[] {1, 2, 6, 6, 6, 3}),
		new CarSetting(13, new int[] {2, 2, 6, 6, 3, 6}),
		new CarSetting(15, new int[] {6, 6, 6, 6, 6, 6}),
		new CarSetting(16, new int[] {6, 6, 6, 6, 6, 6}),
		new CarSetting(19, new int[] {6, 6, 6, 6, 6, 6}),
		new CarSetting(21, new int[] {6, 6, 6, 6, 6, 6}),
	};
	int bossLevel = 0;

	/**
	 * Race type indices within raceTypes that get special handling in touchDown and drawTexts.
	 */
	public static final int SELECTION_BOSS = 3;
	public static final int SELECTION_ONLINE = 4;
	public static final int SELECTION_PRO = 2;
	Typeface electrotomeFont;
	
	public void process(Engine e, long time) {
		drawTexts(e);
	}

	/**
	 * Set by the first touchDown and cleared only by touchUp, so a held finger triggers one
	 * action; early returns still leave it set until release.
	 */
	boolean waitForUp = false;
	
	public void touchDown(Engine e, float x, float y) {
		if (!waitForUp) {
			waitForUp = true;
			if (e.isTouched("distance_switch_on", x, y, 10f)) {
				Options.setBooleanOption(listener.getContext(), "distance400Selected", true);
				setDistanceSelection(e);
			} else
			if (e.isTouched("distance_switch_off", x, y, 10f)) {
				Options.setBooleanOption(listener.getContext(), "distance400Selected", false);
				setDistanceSelection(e);
			} else
			if (isButtonNextPressed(e, x, y)) {
				RaceView rv = new RaceView();
				// Default rewards for the selected type and level; boss races and scaled-prize
				// races overwrite raceWinBonus below.
				rv.raceWinBonus = (int) (cashKoefs[selectedIdx] * cashBase * (level+1));
				rv.raceWinRespectBonus = (int) (respectKoefs[selectedIdx] * (level+1));
				// Online races need opponent data from RacingView. A null result means none was
				// found, so a toast is posted through the listener's handler and the view stays
				// unchanged.
				if (selectedIdx == SELECTION_ONLINE) {
					// get race data
					byte raceData[] = RacingView.getRaceData(level, distance);
					
					if (raceData == null) {
						listener.getViewHandler().post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(listener.getContext(), "No online opponent found. Please try later.", 2000).show();
							}
						});
						return;
					}
					
					rv.setRaceData(raceData);
				} else if (selectedIdx == SELECTION_BOSS) {
					// The length check uses the 400 m array, which has the same size as the 800 m
					// one.
					if (lvlBos400.length <= bossLevel) {
						listener.getViewHandler().post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(listener.getContext(), "No boss for this level yet. Please try after update.", 2000).show();
							}
						});
						return;
					}
					if (distance400Selected) {
						rv.opponentCarSetting = lvlBos400[bossLevel];
					} else {
						rv.opponentCarSetting = lvlBos800[bossLevel];
					}
					rv.raceWinBonus = (int) (cashKoefs[selectedIdx] * cashBase * (bossLevel+1));
					// Boss respect grows with the square of bossLevel + 1: at bossLevel 2 it is 10
					// * 1 * 3 * 3 = 90, while cash is 4 * 300 * 3 = 3600.
					rv.raceWinRespectBonus = (int) (respectKoefs[SELECTION_BOSS] * respectBase * (bossLevel+1) * (bossLevel+1));
					rv.bossLevel = bossLevel;
				} else 
				if (difficultyInCash[level][selectedIdx] == 0) {
					if (distance400Selected) {
						rv.difficulty = difficultyKoefs400[selectedIdx];
					} else {
						rv.difficulty = difficultyKoefs800[selectedIdx];
					}
				} else {
					// The prize is the pro reward scaled by the opponent price relative to the pro
					// price: an amateur race at level 1 pays 2 * 300 * 2 * 40000 / 50000 = 960.
					long prize = (int) (cashKoefs[SELECTION_PRO] * cashBase * (level+1) * difficultyInCash[level][selectedIdx] / difficultyInCash[level][SELECTION_PRO]);
					rv.raceWinBonus = (int) prize;
					rv.opponentCarPrice = difficultyInCash[level][selectedIdx];
				}
				// The distance follows distance400Selected, which setDistanceSelection refreshes
				// from preferences.
				if (distance400Selected) {
					rv.setDistance(400);
				} else {
					rv.setDistance(800);
				}
				listener.setNewView(rv, false);				
				MainMenu.setAdVisisble(false);
			} else {
				// A tap on a list item moves the highlight to that row and stores the choice, so
				// init restores it the next time.
				for (int i = 0; i < raceTypes.length; i++) {
					if (e.isTouched("listitem"+i, x, y)) {
						selectedIdx = i;
						// Rows are 50 px apart starting at y 150, which matches the list item
						// positions set in init.
						e.getSprite("listitem_hl").setXY(45f, selectedIdx * 50 + 150);
						Options.setIntOption(listener.getContext(), "raceMenuSelectedIdx", selectedIdx);
						return;
					}
				}
			}
		}
	}
	
	
	@Override
	public void touchUp(Engine e, float x, float y) {
		waitForUp = false;
	}

	private boolean isButtonNextPressed(Engine e, float x, float y) {
		return e.isTouched("nextButton", x, y);
	}

	@Override
	public void init(Engine e, Context context, ViewListener listener) {
		this.listener = listener;
		e.setLoadingImage("graphics/loading.jpg");
		e.setBackgroundColor(0xff888888);
		e.addTexture("menu_bg", "graphics/menu_bg.jpg");
		e.addSprite("menu_bg", "menu_bg", 0, 0).setLayer(2);
		electrotomeFont = Typeface.createFromAsset(context.getAssets(), "electrotome.ttf");
		// A missing preference reads as -1 and is clamped to 0.
		selectedIdx = Options.getIntOption(context, "raceMenuSelectedIdx");
		if (selectedIdx <= 0) selectedIdx = 0; 
		
		
		e.addTexture("crest_shining", "graphics/menu/crest_shining.png");
		// With no selected car, the getSelectedCar result is null and the call throws; the
		// exception is swallowed, so level stays at its default of 1. It must be known before the
		// crest texture is picked.
		try {
			CarSetting cs = listener.getSelectedCar();
			Car car = listener.getCar(e, cs.idx);
			car.setUpgrades(cs.getUpgradeLevels());
			level = car.getCarLevel();
		} catch (Exception ex) {}
		// The crest file is chosen by level, so this must follow the car lookup above.
		e.addTexture("crest", "graphics/menu/crest"+level+".png");
		e.addTexture("nextButton", "graphics/garage/race_button.png");
		e.addTexture("raceSign", "graphics/menu/race.png");
		e.addTexture("distance_switch_off", "graphics/menu/distance_switch_off.png");
		e.addTexture("distance_switch_on", "graphics/menu/distance_switch_on.png");
		e.addTexture("listitem", "graphics/menu/listitem.png");
		e.addTexture("listitem_hl", "graphics/menu/listitem_hl.png");
		e.addTexture("divider", "graphics/divider.jpg");
		e.addTexture("trophy_frame", "graphics/menu/trophy_frame.png" );
		
		e.addSprite("distance_switch_on", "distance_switch_on", 352, 108);
		e.addSprite("distance_switch_off", "distance_switch_off", 424, 108);
		e.addSprite("raceSign", "raceSign", 690, 20);
		e.addSprite("crest_shining", "crest_shining", 480, 140);
		e.addSprite("crest", "crest", 490, 150).setLayer(9);
		e.addSprite("nextButton", "nextButton", 660, 415);
		e.addSprite("divider", "divider", 500, 105).setLayer(9);
		for (int i = 0; i < raceTypes.length; i++) {
			e.addSprite("listitem"+i, "listitem", 45, i * 50+150);
		}
		e.addSprite("listitem_hl", "listitem_hl", 45, selectedIdx * 50+150).setLayer(8);
		
		// Called last because it retargets the switch sprites created above and reads the
		// preference through the stored listener.
		setDistanceSelection(e);
		
	}

	private void setDistanceSelection(Engine e) {
		distance400Selected = Options.getBooleanOption(listener.getContext(), "distance400Selected");
		if (distance400Selected) {
			// The on texture is drawn on the side of the chosen distance: the left sprite for 400
			// m and the right one for 800 m.
			e.getSprite("distance_switch_on").setTexture(e.getTexture("distance_switch_on"));
			e.getSprite("distance_switch_off").setTexture(e.getTexture("distance_switch_off"));
		} else {
			e.getSprite("distance_switch_on").setTexture(e.getTexture("distance_switch_off"));
			e.getSprite("distance_switch_off").setTexture(e.getTexture("distance_switch_on"));
		}
		distance = 400;
		if (!distance400Selected) {
			distance = 800;
		}
		// bossLevel is the first unbeaten boss at the chosen distance, so switching distance can
		// change which boss is offered and its reward.
		bossLevel = Options.getBossLevel(listener.getContext(), distance); 
	}
	
	private void drawTexts(Engine e) {
		// All texts are rebuilt on every process call, so the rewards follow changes to bossLevel
		// and distance right away.
		e.clearTexts();
		Text txt = new Text(String.format("等级 %1$d 赛事", level+1), 55, 133);
		txt.setOwnPaint(28, 0xff000000, Paint.Align.LEFT, electrotomeFont);
		e.addText(txt);
		txt = new Text("车手等级", 541, 133);
		txt.setOwnPaint(28, 0xff000000, Paint.Align.LEFT, electrotomeFont);
		e.addText(txt);

		
		int xBonus = 490;
		for (int i = 0; i < raceTypes.length; i++) {
			int y = i * 50+175;
			txt = new Text(raceTypes[i], 60, y + 6);
			txt.setOwnPaint(28, 0xffffffff, Paint.Align.LEFT, electrotomeFont);
			e.addText(txt);
			
			// bonus cash
			int levelDependency = level;
			// The boss row's reward scales with bossLevel rather than the car level.
			if (i == SELECTION_BOSS) {
				levelDependency = bossLevel;
			}
			
			long bonus = (int) (cashKoefs[i] * cashBase * (levelDependency+1));
			// For the first three types at levels with opponent prices, the cash shown uses the
			// same scaled formula as touchDown, so the listed prize matches what the race pays.
			if (difficultyInCash[level][0] != 0 && i < 3) {
				bonus = (int) (cashKoefs[SELECTION_PRO] * cashBase * (level+1) * difficultyInCash[level][i] / difficultyInCash[level][SELECTION_PRO]);
			}
			
			
			txt = new Text(String.format("$%1$d", bonus), xBonus, y - 7);
			txt.setOwnPaint(20, bonus > 0 ? 0xffffffff : 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
			e.addText(txt);
			
			// The caption is right-aligned at the left edge of the value just created, measured by
			// that value's width.
			txt = new Text("+金钱: ", xBonus - (int) txt.getTextWidth(), y - 7);
			txt.setOwnPaint(20, 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
			e.addText(txt);
			
			
			int bonusRespect = (int) (respectKoefs[i] * respectBase * (levelDependency+1));
			if (i == SELECTION_BOSS) {
				// The boss row shows respect that grows with the square of its level, as touchDown
				// pays it.
				bonusRespect = (int) (respectKoefs[i] * respectBase * (levelDependency+1) * (levelDependency+1));
			}
			txt = new Text(String.format("%1$d", bonusRespect), xBonus, y + 11);
			txt.setOwnPaint(20, bonusRespect > 0 ? 0xffd9891b : 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
			e.addText(txt);
			
			txt = new Text("+游戏点: ", xBonus - (int) txt.getTextWidth(), y + 11);
			txt.setOwnPaint(20, 0xffeedaab, Paint.Align.RIGHT, electrotomeFont);
			e.addText(txt);
		}
		
		txt = new Text("1/4", 378, 131);
		txt.setOwnPaint(25, 0xffffffff, Paint.Align.LEFT, electrotomeFont);
		e.addText(txt);

		txt = new Text("1/2", 443, 131);
		txt.setOwnPaint(25, 0xffffffff, Paint.Align.LEFT, electrotomeFont);
		e.addText(txt);
		
		txt = new Text("" + (level+1), 647, 285);
		txt.setOwnPaint(50, 0xff000000, Paint.Align.CENTER, electrotomeFont);
		e.addText(txt);
	}
	@Override
	public void unloadView(Engine e) {
	}

}
