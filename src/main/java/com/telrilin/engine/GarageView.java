/*
 * Runs the garage screen of a racing game on a sprite Engine in two stages: a side-scrolling list
 * of every car, where the player picks, test-drives, buys or sells a car or opens the race menu,
 * and a six-slot upgrade panel for the shown car. init must run first because it stores the
 * ViewListener that the other methods use for cash, respect points, cars and purchases. Each
 * process call snapshots cash and respect, then processGarage or processUpgrades applies fling
 * scrolling, builds missing sprites, rebuilds all texts and redraws the stat bars. touchDown and
 * touchUp only set shared fields (scrollX, scrollSpeed, showConfirmation, the tapped car or
 * upgrade), and the next frame turns these into sprites. setNewState switches stage by clearing
 * every sprite and text so they are recreated.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.telrilin.shortRaceing.menus.MainMenu;

import java.util.ArrayList;

public class GarageView implements GeneralView {

	/**
	 * Preview of the selected car with the chosen upgrade raised one level (or left at level 6).
	 * It supplies the second value of each stat bar in the upgrade stage and is recomputed only
	 * when the selection changes or refreshUpgradeInfo is set.
	 */
	Car copyCar;
	/**
	 * Bar scale maxima for setStatistic: a stat equal to its maximum fills the whole bar. Power is
	 * shown divided by 1000 with a kW label, so 1200000 is the 1200 kW end of the scale.
	 */
	static final float maxPower = 1200000;
	static final float maxWeight = 2500;
	static final float maxGrip = 2.5f;
	float fastestOn100m = 0;
	/**
	 * Share of getCarTotalPrice paid back on a sale: a car worth 20000 in total sells for
	 * (int)(20000 * 0.75) = 15000. The sell panel shows this figure and sellCar receives it.
	 */
	public static final float sellKoef = 0.75f;
	Typeface defaultTf;
	public static final int STAGE_GARAGE = 1;
	public static final int STAGE_UPGRADE = 2;
	/**
	 * Chooses whether processGarage or processUpgrades runs, and which branch of touchUp handles
	 * taps; change it only through setNewState so the old stage's sprites are cleared.
	 */
	int stage = STAGE_GARAGE;
	/**
	 * Bottom-centre anchor of the large selected-car sprite; the shadow is also placed from carX.
	 */
	int carX = 400;
	int carY = 380;
	/**
	 * Holds a car type value (what getType returns), not a list position; the first garage frame
	 * overwrites the initial 10 with loadCarIdx.
	 */
	int selectedCarIdx = 10;

	/**
	 * selectedCar is the car shown large and acted on by the buttons. clickSelectedCar is the one
	 * most recently tapped or loaded, and processGarage calls updateSelectedCar to swap it in
	 * whenever the two references differ.
	 */
	Car selectedCar = null;
	Car clickSelectedCar = null;
	/**
	 * Horizontal list offset in pixels, shared by both stages; it is clamped to at most 0, so
	 * items only shift left.
	 */
	float scrollX = 0;
	/**
	 * Reset to false by setNewState; the next garage frame then reloads the car at loadCarIdx,
	 * creates the small thumbnail sprites and sets it back to true.
	 */
	boolean once = false;
	/**
	 * Forces copyCar to be recomputed on the next upgrade frame even if the selected slot is
	 * unchanged, for example on entering the stage or after buying an upgrade.
	 */
	boolean refreshUpgradeInfo = false;
	/**
	 * Set after a bought upgrade so updateUpgradeProgress rebuilds the level bars once on the next
	 * frame.
	 */
	boolean upgradeDone = false;

	/**
	 * True between the first touchDown call of a gesture and touchUp; repeated touchDown calls
	 * while it is true are treated as drag moves.
	 */
	boolean touchDown = false;
	float lastTouchX = 0;

	/**
	 * Width of one slot in the garage car list, used for thumbnail spacing, scroll clamping and
	 * centring.
	 */
	private static final int ITEM_WIDTH = 220;
	/**
	 * Per-frame snapshots of the player's cash and respect points, read at the start of process.
	 */
	private int myFunds = 0;
	private int myRespect = 0;
	/**
	 * While true, dragging is ignored and taps go to the panel buttons instead of the screen
	 * controls. Each frame also draws a confirmation or not-enough-money panel in place of the
	 * descriptive text.
	 */
	boolean showConfirmation = false;
	/**
	 * Start time and x of the current gesture. touchUp uses them to tell a tap (under 25 px of
	 * travel) from a drag and to compute the fling speed.
	 */
	long startTime = 0;
	/**
	 * Fling speed in pixels per second, signed like the drag direction. Each frame moves scrollX
	 * by it and shrinks its magnitude by the frame time in ms.
	 */
	int scrollSpeed = 0;
	float startX = 0;
	/**
	 * Top y of the garage car list; frames sit 10 px above it and thumbnails bottom-align 75 px
	 * below it.
	 */
	private static final int ITEM_LIST_Y = 90;
	/**
	 * Stat rows start this far left of the right screen edge; their bars start 85 px further
	 * right.
	 */
	private static final int STAT_X_OFFSET = 320;

	@Override
	public void touchDown(Engine e, float x, float y) {
		// The first call of a gesture only records where and when it started, so it never moves
		// the list.
		if (!touchDown) {
			touchDown = true;
			lastTouchX = x;
			startTime = System.currentTimeMillis();
			startX = x;
		} else if (!showConfirmation) {
			// Later calls move the list by the finger's travel since the previous call.
			scrollX += x - lastTouchX;
			lastTouchX = x;
		}
	}

	@Override
	public void touchUp(Engine e, float x, float y) {
		touchDown = false;
		// Only releases within 25 px of the press count as taps; longer travel is a drag and only
		// sets the fling speed below.
		if (Math.abs(x - startX) < 25)
			switch (stage) {
			case STAGE_GARAGE:
				if (!showConfirmation) {
					// Test drive: an 800-unit race with no cash or respect reward. The opponent is
					// built from the same car type and upgrade levels as the player's car, and ads
					// are hidden for the race.
					if (e.isTouched("test_drive", x, y)) {
						RaceView rv = new RaceView();
						rv.raceWinBonus = 0;
						rv.raceWinRespectBonus = 0;
						rv.setDistance(800);
						rv.setHeroCar(selectedCar);
						rv.opponentCarSetting = new CarSetting(selectedCar.getType(), selectedCar.getUpgradeArray());
						listener.setNewView(rv, false);
						MainMenu.setAdVisisble(false);
						return;
					} else if (e.isTouched("race_button", x, y)) {
						// Stores the shown car as the player's current car before opening the race
						// menu.
						listener.setSelectedCar(selectedCar.getType());
						listener.setNewView(new RaceMenuView(), false);
						return;
					} else if (e.isTouched("upgrade", x, y)) {
						setNewState(e, STAGE_UPGRADE);
						// Without this, entering the stage with selectedUpgrade already equal to
						// touchedUpgrade would keep the copyCar from the previous visit.
						refreshUpgradeInfo = true;
						return;
					} else if (e.isTouched("buy", x, y)) {
						showConfirmation = true;
						return;
					} else if (e.isTouched("sell", x, y)) {
						showConfirmation = true;
						return;
					} else {
						// c stays the shown car when no frame was hit, so a tap on empty space
						// changes nothing.
						int c = selectedCarIdx;
						// Each car's list frame sprite is named frame plus its car name, so a hit
						// maps back to that car's type.
						for (Car car : listener.getAllCars()) {
							if (e.isTouched("frame" + car.getCarName(), x, y)) {
								c = car.getType();
								try {
									// Only loads the tapped car; processGarage swaps it in on the
									// next frame because it differs from selectedCar.
									clickSelectedCar = listener.getCar(e, c);
								} catch (Exception ex) {
								}
								break;
							}
						}
						selectedCarIdx = c;
						// Tapping an owned car also makes it the player's current car; tapping an
						// unowned one only shows it.
						if (ownCar(selectedCarIdx))
							listener.setSelectedCar(selectedCarIdx);
					}
				} else {
					// 否 and 好 only close the panel. Both stage methods clear buttons every frame,
					// so these buttons exist only while a panel is drawn.
					if (e.isButtonPressed("否", x, y)) {
						showConfirmation = false;
						break;
					} else if (e.isButtonPressed("好", x, y)) {
						showConfirmation = false;
						break;
					} else if (e.isButtonPressed("是", x, y)) {
						// The 是 button is added only by the affordable buy panel or by the sell
						// panel, so no funds check is needed here; the buy sprite's visibility
						// tells which panel was shown.
						if (e.getSprite("buy").isVisible()) {
							int price = selectedCar.getPrice();
							listener.buyNewCar(selectedCar, price, 0);
							showConfirmation = false;
							// After buying, the car counts as owned and becomes the player's
							// current car.
							if (ownCar(selectedCarIdx))
								listener.setSelectedCar(selectedCarIdx);
						} else {
							// The sell price matches the panel: 75% of the car's total price.
							listener.sellCar(selectedCar.getType(), (int) (selectedCar.getCarTotalPrice() * sellKoef));
							try {
								selectedCar = listener.getCar(e, selectedCarIdx);
							} catch (Exception ex) {
							}
							showConfirmation = false;
						}
					}
				}
				break;
			case STAGE_UPGRADE:
				if (!showConfirmation) {
					if (e.isTouched("buy", x, y)) {
						showConfirmation = true;
						return;
					} else if (e.isTouched("my_cars_button", x, y)) {
						// loadCarIdx makes the garage centre its list on this car when the garage
						// is rebuilt.
						loadCarIdx = selectedCar.getType();
						setNewState(e, STAGE_GARAGE);
						return;
					} else if (e.isTouched("race_button", x, y)) {
						listener.setNewView(new RaceMenuView(), false);
						return;
					} else {
						// Upgrade slot frames are named frame0 to frame5. A hit only records the
						// slot, and processUpgrades applies it on the next frame.
						for (int i = 0; i < 6; i++) {
							if (e.isTouched("frame" + i, x, y)) {
								touchedUpgrade = i;
								break;
							}
						}
					}
				} else {
					if (e.isButtonPressed("否", x, y)) {
						showConfirmation = false;
						break;
					} else if (e.isButtonPressed("好", x, y)) {
						showConfirmation = false;
						break;
					} else if (e.isButtonPressed("是", x, y)) {
						// Prices are for the next level (current + 1), the same values the
						// confirmation panel showed; the 是 button exists only when both costs were
						// affordable.
						int price = selectedCar.getPrice();
						int upgradePrice = (int) Upgrade.getPrice(price, selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade] + 1);
						int upgradeRespectPrice = Upgrade.getRespectPrice(price, selectedUpgrade,
								selectedCar.carUpgrades[selectedUpgrade] + 1);

						listener.upgradeCar(selectedCar.getType(), selectedUpgrade, upgradePrice, upgradeRespectPrice);
						// Raises the local level too, so texts and bars update without reloading
						// the car. upgradeDone rebuilds the bars and refreshUpgradeInfo recomputes
						// copyCar.
						selectedCar.carUpgrades[selectedUpgrade]++;
						showConfirmation = false;
						upgradeDone = true;
						refreshUpgradeInfo = true;
					}
				}
				break;
			default:
				break;
			}
		// Fling speed in px/s over the whole gesture: 200 px of travel in 250 ms gives 1000 * 200
		// / 250 = 800. It is also computed after taps, where the travel is under 25 px.
		if (startTime != 0) {
			scrollSpeed = (int) ((1000 * (x - startX)) / (System.currentTimeMillis() - startTime));
		}
	}

	/**
	 * Clearing every sprite and text makes the check*Images helpers recreate the new stage's
	 * sprites, because they add a sprite only when its name is missing. Nulling selectedCar makes
	 * the next frame reload and re-centre on the car, and once = false rebuilds the garage
	 * thumbnails.
	 */
	private void setNewState(Engine e, int newState) {
		selectedCar = null;
		e.clearSprites();
		e.clearTexts();
		stage = newState;
		once = false;
	}

	@Override
	public void process(Engine e, long time) {
		try {
			myFunds = listener.getPlayerCash();
			myRespect = listener.getPlayerRespectPoints();

			switch (stage) {
			case STAGE_GARAGE:
				processGarage(e, time);
				break;
			case STAGE_UPGRADE:
				processUpgrades(e, time);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Top-left corner of the text block used by the panels and by the upgrade description; lines
	 * wrap at textWidth pixels.
	 */
	int textX = 200;
	int textY = 230;
	int textWidth = 405;

	private void processUpgrades(Engine e, long time) throws Exception {
		// Texts and buttons are rebuilt from scratch every frame, so a panel's buttons exist only
		// while that panel is drawn.
		e.clearTexts();
		e.clearButtons();
		// process scroll
		if (scrollSpeed != 0) {
			// Integer maths: at 800 px/s a 16 ms frame moves 800 * 16 / 1000 = 12 px, and the
			// speed then drops to 784. A fling therefore slows by 1000 px/s each second until it
			// reaches zero.
			scrollX += scrollSpeed * time / 1000;
			if (scrollSpeed > 0) {
				scrollSpeed -= time;
				if (scrollSpeed < 0)
					scrollSpeed = 0;
			} else {
				scrollSpeed += time;
				if (scrollSpeed > 0)
					scrollSpeed = 0;
			}
		}
		// Six slots 219 px apart span 1314 px; the -520 limit stops the last slot's right edge at
		// 794 px.
		if (scrollX < -520) {
			scrollX = -520;
			scrollSpeed = 0;
		} else if (scrollX > 0) {
			scrollX = 0;
			scrollSpeed = 0;
		}

		// check selected car
		if (selectedCar == null) {
			selectedCar = listener.getCar(e, selectedCarIdx);
			updateSelectedCar(e);
			checkUpgradeImages(e);
		}
		updateUpgradeProgress(e);

		boolean updateUpgrade = false;
		// selectedUpgrade starts at -1 and touchedUpgrade at 0, so the first upgrade frame always
		// counts as a change and highlights slot 0.
		if (selectedUpgrade != touchedUpgrade) {
			updateUpgrade = true;
		}

		if (selectedUpgrade != touchedUpgrade || refreshUpgradeInfo) {
			refreshUpgradeInfo = false;
			if (selectedUpgrade != touchedUpgrade) {
				selectedUpgrade = touchedUpgrade;
			}
			// copyCar gets the car's current levels with the chosen slot raised one level, capped
			// at 6, so the second stat bar previews the next upgrade.
			copyCar = listener.getCar(e, selectedCar.getType());
			copyCar.setUpgrades(selectedCar.carUpgrades);

			if (selectedCar.carUpgrades[selectedUpgrade] < 6)
				copyCar.setUpgrade(selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade] + 1);
			else
				copyCar.setUpgrade(selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade]);
		}

		// showSelectedCar runs every frame here, so the car hidden by updateSelectedCar reappears
		// within the same frame.
		showSelectedCar(e);
		moveUpgrades(e, updateUpgrade);

		Text funds = new Text("$" + myFunds, 15, e.getHeight() - 120);
		funds.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
		e.addText(funds);

		Text rfunds = new Text("游戏分 " + myRespect, 15, e.getHeight() - 90);
		rfunds.setOwnPaint(28, 0xffd9891b, Paint.Align.LEFT, defaultTf);
		e.addText(rfunds);

		int carPrice = selectedCar.getPrice();
		int maxPrice = selectedCar.getCarLevelMaxPrice();

		// Level 6 is the cap. Below it, the next level's price and description are shown, or the
		// purchase panel is drawn; at 6, only a maximum-level notice appears.
		if (selectedCar.carUpgrades[selectedUpgrade] < 6) {
			if (!showConfirmation) {
				Text carText = new Text("等级 " + (selectedCar.getCarLevel() + 1) + ": " + selectedCar.getCarTotalPrice() + "/" + maxPrice, 400, 225);
				carText.setOwnPaint(28, Color.BLACK, Paint.Align.CENTER, defaultTf);
				e.addText(carText);

				Text upgradeText = new Text(Upgrade.UpgradeNames[selectedUpgrade] + " 改装 " + selectedCar.carUpgrades[selectedUpgrade], 400, 260);
				upgradeText.setOwnPaint(28, 0xffeedaab, Paint.Align.CENTER, defaultTf);
				e.addText(upgradeText);

				int respectPrice = Upgrade.getRespectPrice(carPrice, selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade] + 1);
				int shift = 0;

				// The respect cost is right-aligned at x 600. The cash cost is right-aligned just
				// left of it, shifted by the respect text's width, so both sit on one line.
				if (respectPrice > 0) {
					Text upgradePrice1 = new Text(" + " + respectPrice, 600, 377);
					upgradePrice1.setOwnPaint(26, 0xffd9891b, Paint.Align.RIGHT, defaultTf);
					e.addText(upgradePrice1);
					shift = (int) upgradePrice1.getTextWidth();
				}

				Text upgradePrice = new Text("升级费用 " + "$"
						+ (int) Upgrade.getPrice(carPrice, selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade] + 1), 600 - shift, 377);
				upgradePrice.setOwnPaint(26, Color.WHITE, Paint.Align.RIGHT, defaultTf);
				e.addText(upgradePrice);

				String text = Upgrade.getUpgradeText(selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade] + 1);
				showTextScreen(e, text);
			} else {
				int upgradePrice = (int) Upgrade.getPrice(carPrice, selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade] + 1);
				int respectPrice = Upgrade.getRespectPrice(carPrice, selectedUpgrade, selectedCar.carUpgrades[selectedUpgrade] + 1);
				// Both cash and respect must cover the next level; otherwise the panel has only a
				// 好 button and nothing can be bought.
				if (myFunds >= upgradePrice && myRespect >= respectPrice)
					showConfirmationScreen(e, Upgrade.UpgradeNames[selectedUpgrade] + " 升级", upgradePrice, respectPrice);
				else
					showNotEnoughMoneyScreen(e, Upgrade.UpgradeNames[selectedUpgrade]);
			}
		} else {
			// At the cap no panel can open, so a pending confirmation is dropped.
			showConfirmation = false;
			Text carText = new Text("等级 " + (selectedCar.getCarLevel() + 1) + ": " + selectedCar.getCarTotalPrice() + "/" + maxPrice, 400, 225);
			carText.setOwnPaint(28, Color.BLACK, Paint.Align.CENTER, defaultTf);
			e.addText(carText);

			Text upgradeText = new Text(Upgrade.UpgradeNames[selectedUpgrade], 400, 260);
			upgradeText.setOwnPaint(28, 0xffeedaab, Paint.Align.CENTER, defaultTf);
			e.addText(upgradeText);

			Text upgradePrice = new Text("已达到最高级别", 400, 310);
			upgradePrice.setOwnPaint(28, Color.WHITE, Paint.Align.CENTER, defaultTf);
			e.addText(upgradePrice);
		}

		// The first bar is the current stat and the second is the preview from copyCar; the label
		// shows the preview value.
		setStatistic(e, "时速", e.getWidth() - STAT_X_OFFSET + 85, e.getHeight() - 69, selectedCar.getMaxPower(), maxPower, copyCar.getMaxPower(), (int)copyCar.getMaxPower() / 1000 + " kW");
		setStatistic(e, "重量", e.getWidth() - STAT_X_OFFSET + 85, e.getHeight() - 47, selectedCar.getWeight(), maxWeight, copyCar.getWeight(), (int)copyCar.getWeight() + " kg");
		setStatistic(e, "速度", e.getWidth() - STAT_X_OFFSET + 85, e.getHeight() - 25, selectedCar.getGrip(), maxGrip, copyCar.getGrip(), String.format("%.2f", copyCar.getGrip()));
	}

	/**
	 * Each sprite is created only when missing, so a call after setNewState recreates the upgrade
	 * stage and later calls add nothing. stat1 stands for the whole group of stat, overlay and
	 * bottom-line sprites.
	 */
	private void checkUpgradeImages(Engine e) {
		if (e.getSprite("race_button") == null)
			e.addSprite("race_button", "race_button", 330, e.getHeight() - 55).setLayer(3);
		if (e.getSprite("stat1") == null) {
			e.addSprite("stat1", "stats", e.getWidth() - STAT_X_OFFSET, e.getHeight() - 69).setLayer(3);
			e.getSprite("stat1").setTiles(1, 3);
			e.getSprite("stat1").setTileIndex(0);
			e.addSprite("stat2", "stats", e.getWidth() - STAT_X_OFFSET, e.getHeight() - 47).setLayer(3);
			e.getSprite("stat2").setTiles(1, 3);
			e.getSprite("stat2").setTileIndex(1);
			e.addSprite("stat3", "stats", e.getWidth() - STAT_X_OFFSET, e.getHeight() - 25).setLayer(3);
			e.getSprite("stat3").setTiles(1, 3);
			e.getSprite("stat3").setTileIndex(2);

			e.addSprite("overlay_r", "overlay", e.getWidth() - 100, 75).setLayer(10);
			e.addSprite("overlay_l", "overlay", 0, 75).setLayer(10);
			e.getSprite("overlay_l").rotate(180);

			e.addSprite("line_bottom", "line", 0, e.getHeight() - 90).setLayer(2);
		}
		if (e.getSprite("garage") == null)
			e.addSprite("garage", "garage", 0, 0).setLayer(1);
		if (e.getSprite("my_cars_button") == null)
			e.addSprite("my_cars_button", "my_cars_button", 135, e.getHeight() - 55).setLayer(3);
		if (e.getSprite("upgrade_frame") == null)
			e.addSprite("upgrade_frame", "upgrade_frame", 400, 176).setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);

		if (e.getSprite("buy") == null)
			e.addSprite("buy", "buy", 20, e.getHeight() - 55).setLayer(3);
		if (e.getSprite("upgrade") == null)
			e.addSprite("upgrade", "upgrade", 637, 16).setLayer(3);

		if (e.getSprite("line") == null)
			e.addSprite("line", "line", 0, 60).setLayer(2);

		// Slot i sits at x = i * 219, with its icon centred 110 px in and a frame that is
		// highlighted for selectedUpgrade. A column of five level bars sits at x + 195.
		if (e.getSprite("upgrades0") == null) {
			for (int i = 0; i < 6; i++) {
				Sprite s;
				s = e.addSprite("upgrades" + i, "upgrades", 110 + i * 219, 86);
				s.setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
				s.setTiles(2, 3);
				s.setTileIndex(i);

				if (i != selectedUpgrade)
					e.addSprite("frame" + i, "frame", i * 219, 80).setLayer(3);
				else
					e.addSprite("frame" + i, "frameHL", i * 219, 80).setLayer(3);
				for (int j = 0; j < 5; j++) {
					// Bars fill bottom-up: bar j is at y = (5 - j) * 15 + 80 and is filled when j
					// + 1 < level. Level 3 fills bars 0 and 1, and level 6 fills all five.
					if (j + 1 < selectedCar.carUpgrades[i]) {
						e.addSprite("upgrade_bar" + i + ":" + j, "upgrade_bar_filled", i * 219 + 195, (5 - j) * 15 + 80);
					} else {
						e.addSprite("upgrade_bar" + i + ":" + j, "upgrade_bar_empty", i * 219 + 195, (5 - j) * 15 + 80);
					}
				}
			}
		}
	}

	private void updateUpgradeProgress(Engine e) {
		// rebuild the progress bars once after an upgrade
		if (upgradeDone) {
			upgradeDone = false;
			// Each bar is removed and re-added so its texture matches the new level, using the
			// same fill rule as checkUpgradeImages.
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 5; j++) {
					e.removeSprite("upgrade_bar" + i + ":" + j);
					if (j + 1 < selectedCar.carUpgrades[i]) {
						e.addSprite("upgrade_bar" + i + ":" + j, "upgrade_bar_filled", i * 219 + 195, (5 - j) * 15 + 80);
					} else {
						e.addSprite("upgrade_bar" + i + ":" + j, "upgrade_bar_empty", i * 219 + 195, (5 - j) * 15 + 80);
					}
				}
			}
		}
	}

	/**
	 * Places the six slot icons, frames and bars at their base x plus scrollX every frame. When
	 * the selection changed, the frames are first recreated so only selectedUpgrade uses the
	 * highlighted texture.
	 */
	private void moveUpgrades(Engine e, boolean updateUpgrade) {
		// calculate items positions
		for (int i = 0; i < 6; i++) {
			if (updateUpgrade) {
				e.removeSprite("frame" + i);
				if (i != selectedUpgrade)
					e.addSprite("frame" + i, "frame", i * 219, 80).setLayer(3);
				else
					e.addSprite("frame" + i, "frameHL", i * 219, 80).setLayer(3);
			}

			e.getSprite("upgrades" + i).setXY(110 + i * 219 + scrollX, 86);
			e.getSprite("frame" + i).setXY(i * 219 + scrollX, 80);

			// move progress bars
			for (int j = 0; j < 5; j++) {
				// Both branches set the same position; the fill texture is chosen when the bars
				// are created.
				if (j + 1 < selectedCar.carUpgrades[i]) {
					e.getSprite("upgrade_bar" + i + ":" + j).setXY(i * 219 + 195 + scrollX, (5 - j) * 15 + 80);
				} else {
					e.getSprite("upgrade_bar" + i + ":" + j).setXY(i * 219 + 195 + scrollX, (5 - j) * 15 + 80);
				}
			}
		}
	}

	/**
	 * Builds any missing garage sprites, then matches the buttons to ownership of selectedCar. An
	 * owned car shows sell, upgrade and race; an unowned car shows buy, plus test drive only when
	 * its price is within cash. This runs before processGarage updates selectedCar, so the buttons
	 * follow a new selection one frame later.
	 */
	private void checkGarageImages(Engine e) {
		// overlay_r stands for the stats, overlays and bottom line that are created together
		// below.
		if (e.getSprite("overlay_r") == null) {
			e.addSprite("stat1", "stats", e.getWidth() - STAT_X_OFFSET, e.getHeight() - 69).setLayer(3);
			e.getSprite("stat1").setTiles(1, 3);
			e.getSprite("stat1").setTileIndex(0);
			e.addSprite("stat2", "stats", e.getWidth() - STAT_X_OFFSET, e.getHeight() - 47).setLayer(3);
			e.getSprite("stat2").setTiles(1, 3);
			e.getSprite("stat2").setTileIndex(1);
			e.addSprite("stat3", "stats", e.getWidth() - STAT_X_OFFSET, e.getHeight() - 25).setLayer(3);
			e.getSprite("stat3").setTiles(1, 3);
			e.getSprite("stat3").setTileIndex(2);

			e.addSprite("overlay_r", "overlay", e.getWidth() - 100, 75).setLayer(10);
			e.addSprite("overlay_l", "overlay", 0, 75).setLayer(10);
			e.getSprite("overlay_l").rotate(180);
			e.addSprite("line_bottom", "line", 0, e.getHeight() - 90).setLayer(2);
		}
		if (e.getSprite("test_drive") == null)
			e.addSprite("test_drive", "test_drive", 140, e.getHeight() - 55).setLayer(3);
		if (e.getSprite("race_button") == null)
			e.addSprite("race_button", "race_button", 330, e.getHeight() - 55).setLayer(3);
		if (e.getSprite("garage") == null)
			e.addSprite("garage", "garage", 0, 0).setLayer(1);
		if (e.getSprite("buy") == null)
			e.addSprite("buy", "buy", 20, e.getHeight() - 55).setLayer(3);
		// buy and sell share a position, as do test_drive and upgrade; the ownership check below
		// keeps at most one of each pair visible.
		if (e.getSprite("sell") == null)
			e.addSprite("sell", "sell", 20, e.getHeight() - 55).setLayer(3);
		if (e.getSprite("upgrade") == null)
			e.addSprite("upgrade", "upgrade", 140, e.getHeight() - 55).setLayer(3);
		// The panel background starts hidden in the garage; the panel helpers show it.
		if (e.getSprite("upgrade_frame") == null) {
			e.addSprite("upgrade_frame", "upgrade_frame", 400, 176).setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
			e.hideSprite("upgrade_frame");
		}
		if (e.getSprite("header") == null)
			e.addSprite("header", "header", e.getWidth() - 135, 25).setLayer(2);
		if (e.getSprite("line") == null)
			e.addSprite("line", "line", 0, 60).setLayer(2);

		if (selectedCar != null) {
			if (ownCar(selectedCar.getType())) {
				e.hideSprite("buy");
				e.showSprite("sell");
				e.showSprite("upgrade");
				e.showSprite("race_button");
				e.hideSprite("test_drive");
			} else {
				if (selectedCar.getPrice() <= myFunds) {
					e.showSprite("test_drive");
				} else
					e.hideSprite("test_drive");

				e.hideSprite("sell");
				e.showSprite("buy");
				e.hideSprite("upgrade");
				e.hideSprite("race_button");
			}
		}
	}

	/**
	 * Draws a title, the message wrapped to textWidth, and 是/否 labels over 100x60 buttons. With
	 * textX 200 and textY 230 the buttons sit at (240, 350) and (450, 350). The respect part of
	 * the message appears only when that cost is above zero.
	 */
	private void showConfirmationScreen(Engine e, String carName, int upgradePrice, int upgradeRespectPrice) {
		e.showSprite("upgrade_frame");
		Text carText = new Text("确认", textX, textY);
		carText.setOwnPaint(40, Color.BLACK, Paint.Align.LEFT, defaultTf);
		e.addText(carText);
		String msg;
		if (upgradeRespectPrice > 0)
			msg = String.format("你真的打算花费 %1$d 元和 %2$d 游戏分来购买 %3$s ？", upgradePrice, upgradeRespectPrice, carName);
		else
			msg = String.format("你真的打算花费 %1$d 元来购买 %2$s ？", upgradePrice, carName);
		Text text = new Text(msg, 300, 210);
		text.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
		// Wrapped lines start 40 px below the title and are 30 px apart; this Text only supplies
		// the paint used to measure them.
		ArrayList<String> strings = e.splitString(msg, text.getOwnPaintWhite(), textWidth, 0, ' ');
		int i = 0;
		for (String msg1 : strings) {
			Text text2 = new Text(msg1, textX, textY + 40 + i * 30);
			text2.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
			e.addText(text2);
			i++;
		}

		Text text2 = new Text("是", textX + 50, textY + 150);
		text2.setOwnPaint(45, 0xffeedaab, Paint.Align.LEFT, defaultTf);
		e.addText(text2);
		text2 = new Text("否", textX + 260, textY + 150);
		text2.setOwnPaint(45, Color.WHITE, Paint.Align.LEFT, defaultTf);
		e.addText(text2);
		e.addButton("是", textX + 40, textY + 120, 100, 60);
		e.addButton("否", textX + 250, textY + 120, 100, 60);
	}

	/**
	 * Draws only the wrapped text, starting 65 px below textY, for the upgrade description.
	 */
	private void showTextScreen(Engine e, String text) {
		Text text2 = new Text("", 300, 210);
		text2.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
		ArrayList<String> strings = e.splitString(text, text2.getOwnPaintWhite(), textWidth, 0, ' ');
		int i = 0;
		for (String msg1 : strings) {
			Text text3 = new Text(msg1, textX, textY + 65 + i * 30);
			text3.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
			e.addText(text3);
			i++;
		}
	}

	/**
	 * Same layout as the confirmation panel, but with a single 好 button at x 340 that only closes
	 * it.
	 */
	private void showNotEnoughMoneyScreen(Engine e, String carName) {
		e.showSprite("upgrade_frame");
		Text carText = new Text("没有足够金钱", textX, textY);
		carText.setOwnPaint(40, Color.BLACK, Paint.Align.LEFT, defaultTf);
		e.addText(carText);
		String msg = String.format("你没有足够的金钱来购买 %1$s ", carName);
		Text text = new Text(msg, 300, 210);
		text.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
		ArrayList<String> strings = e.splitString(msg, text.getOwnPaintWhite(), textWidth, 0, ' ');

		int i = 0;
		for (String msg1 : strings) {
			Text text2 = new Text(msg1, textX, textY + 40 + i * 30);
			text2.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
			e.addText(text2);
			i++;
		}
		Text text2 = new Text("好", textX + 150, textY + 150);
		text2.setOwnPaint(45, 0xffeedaab, Paint.Align.LEFT, defaultTf);
		e.addText(text2);

		e.addButton("好", textX + 140, textY + 120, 100, 60);
	}

	/**
	 * Same layout as the confirmation panel; touchUp sells for the same 75% figure when 是 is
	 * pressed.
	 */
	private void showSellConfirmation(Engine e, String carName, int carPrice) {
		e.showSprite("upgrade_frame");
		Text carText = new Text("卖出车辆", textX, textY);
		carText.setOwnPaint(40, Color.BLACK, Paint.Align.LEFT, defaultTf);
		e.addText(carText);
		String msg = String.format("你真的打算卖掉 %1$s 吗？能收回 %2$d 元。", carName, carPrice);
		Text text = new Text(msg, 300, 210);
		text.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
		ArrayList<String> strings = e.splitString(msg, text.getOwnPaintWhite(), textWidth, 0, ' ');
		int i = 0;
		for (String msg1 : strings) {
			Text text2 = new Text(msg1, textX, textY + 40 + i * 30);
			text2.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
			e.addText(text2);
			i++;
		}

		Text text2 = new Text("是", textX + 50, textY + 150);
		text2.setOwnPaint(45, 0xffeedaab, Paint.Align.LEFT, defaultTf);
		e.addText(text2);
		text2 = new Text("否", textX + 260, textY + 150);
		text2.setOwnPaint(45, Color.WHITE, Paint.Align.LEFT, defaultTf);
		e.addText(text2);
		e.addButton("是", textX + 40, textY + 120, 100, 60);
		e.addButton("否", textX + 250, textY + 120, 100, 60);
	}

	/**
	 * Car type that the garage list centres on when rebuilt; -1 until the first garage frame picks
	 * the player's current car or 9.
	 */
	private int loadCarIdx = -1;

	private void processGarage(Engine e, long time) throws Exception {
		e.clearButtons();
		checkGarageImages(e);

		// process scroll
		if (scrollSpeed != 0) {
			scrollX += scrollSpeed * time / 1000;
			if (scrollSpeed > 0) {
				scrollSpeed -= time;
				if (scrollSpeed < 0)
					scrollSpeed = 0;
			} else {
				scrollSpeed += time;
				if (scrollSpeed > 0)
					scrollSpeed = 0;
			}
		}
		// On the first garage frame the list starts centred on the player's current car: car 3
		// gives scrollX = 3 * -220 + 300 = -360. After setNewState, selectedCar is null, and the
		// same formula re-centres on loadCarIdx.
		if (loadCarIdx < 0) {
			if (listener.getSelectedCar() != null)
				loadCarIdx = listener.getSelectedCar().idx;
			else
				loadCarIdx = 9;
			scrollX = loadCarIdx * -ITEM_WIDTH + 300;
		} else if (selectedCar == null) {
			scrollX = loadCarIdx * -ITEM_WIDTH + 300;
		}

		// The left limit keeps the last slot in view: with 10 cars it is 10 * -220 + 800 = -1400.
		if (scrollX < listener.getAllCars().size() * -ITEM_WIDTH + 800) {
			scrollX = listener.getAllCars().size() * -ITEM_WIDTH + 800;
			scrollSpeed = 0;
		} else if (scrollX > 0) {
			scrollX = 0;
			scrollSpeed = 0;
		}

		int i = 0;
		// Thumbnails are created once per garage visit. Their x here is temporary, because the
		// loop below repositions them every frame.
		if (!once) {
			clickSelectedCar = listener.getCar(e, loadCarIdx);
			selectedCarIdx = loadCarIdx;
			once = true;
			for (Car car : listener.getAllCars()) {
				if (e.getTexture(car.getCarName()) == null)
					listener.getCar(e, car.getType());
				if (e.getSprite(car.getCarName() + "_small") == null) {
					e.addSprite(car.getCarName() + "_small", car.getCarName(), i + scrollX + ITEM_WIDTH / 2, ITEM_LIST_Y + 75);
					e.getSprite(car.getCarName() + "_small").setAlignVertical(Sprite.ALIGN_VERTICAL_BOTTOM);
					e.getSprite(car.getCarName() + "_small").setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
					e.getSprite(car.getCarName() + "_small").setScaleIndex(0.55f);
				}
				i += ITEM_WIDTH;
			}
		}

		// yy is 1 only while scrollX is above -220; for example, (int)(-100 / 220) + 1 = 1. The
		// last car then gets slot -1, one slot left of the first. At -500, yy is -1 and every car
		// keeps its own slot.
		int yy = (int) (scrollX / ITEM_WIDTH) + 1;

		i = 0;
		for (Car car : listener.getAllCars()) {
			if (listener.getAllCars().size() - yy == i) {
				i = -yy;
			}
			e.getSprite(car.getCarName() + "_small").setXY(i * ITEM_WIDTH + scrollX + ITEM_WIDTH / 2, ITEM_LIST_Y + 75);

			// Left edge of this slot's frame; the owned badge is centred 110 px to its right.
			float xx = i * ITEM_WIDTH + scrollX;
			if (e.getSprite("frame" + car.getCarName()) == null) {
				e.addSprite("frame" + car.getCarName(), "frame", 0, ITEM_LIST_Y - 10);
				e.getSprite("frame" + car.getCarName()).setLayer(4);
			}
			if (ownCar(car.getType())) {
				if (e.getSprite("owned" + car.getCarName()) == null) {
					e.addSprite("owned" + car.getCarName(), "owned", 0, ITEM_LIST_Y - 10).setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
					e.getSprite("owned" + car.getCarName()).setLayer(9);
				}
				e.getSprite("owned" + car.getCarName()).setXY(ITEM_WIDTH / 2 + xx, ITEM_LIST_Y + 10);
				e.showSprite("owned" + car.getCarName());
			} else {
				e.hideSprite("owned" + car.getCarName());
			}
			e.getSprite("frame" + car.getCarName()).setXY(xx, ITEM_LIST_Y - 10);
			i++;
		}

		// Reloads the car after setNewState. If clickSelectedCar is a different reference,
		// updateSelectedCar then swaps it in.
		if (selectedCar == null)
			selectedCar = listener.getCar(e, selectedCarIdx);

		// check click
		if (clickSelectedCar != selectedCar)
			updateSelectedCar(e);
		else
			showSelectedCar(e);

		// showing selected car description and price
		e.clearTexts();
		// Hidden every frame, so the panel background appears only when a panel helper below shows
		// it.
		e.hideSprite("upgrade_frame");

		if (!showConfirmation) {
			Text text = new Text(selectedCar.getDescription(), 400, 211);
			text.setOwnPaint(20, Color.WHITE, defaultTf);
			e.addText(text);

			// A visible buy sprite means the car is not owned, so its purchase price is shown, in
			// red when it exceeds cash. An owned car shows its total price instead.
			if (e.getSprite("buy").isVisible()) {
				Text price = new Text("$" + selectedCar.getPrice(), 400, 235);
				price.setOwnPaint(22, selectedCar.getPrice() > myFunds ? Color.RED : Color.WHITE, defaultTf);
				e.addText(price);
			} else {
				Text price = new Text("$" + selectedCar.getCarTotalPrice(), 400, 235);
				price.setOwnPaint(22, 0xffeedaab, defaultTf);
				e.addText(price);
			}
		} else {
			if (e.getSprite("buy").isVisible()) {
				// Buying costs cash only, so the respect check passes whenever respect is not
				// negative.
				if (myFunds >= selectedCar.getPrice() && myRespect >= 0)
					showConfirmationScreen(e, selectedCar.getDescription(), selectedCar.getPrice(), 0);
				else
					showNotEnoughMoneyScreen(e, selectedCar.getDescription());
			} else {
				showSellConfirmation(e, selectedCar.getDescription(), (int) (selectedCar.getCarTotalPrice() * sellKoef));
			}
		}

		// player
		Text funds = new Text("$" + myFunds, 15, e.getHeight() - 120);
		funds.setOwnPaint(28, Color.WHITE, Paint.Align.LEFT, defaultTf);
		e.addText(funds);

		Text rfunds = new Text("游戏分 " + myRespect, 15, e.getHeight() - 90);
		rfunds.setOwnPaint(28, 0xffd9891b, Paint.Align.LEFT, defaultTf);
		e.addText(rfunds);

		// stats
		setStatistic(e, "时速", e.getWidth() - STAT_X_OFFSET + 85, e.getHeight() - 69, selectedCar.getMaxPower(), maxPower, selectedCar.getMaxPower(), (int)selectedCar.getMaxPower() / 1000 + " kW");
		setStatistic(e, "重量", e.getWidth() - STAT_X_OFFSET + 85, e.getHeight() - 47, selectedCar.getWeight(), maxWeight, selectedCar.getWeight(), (int)selectedCar.getWeight() + " kg");
		setStatistic(e, "速度", e.getWidth() - STAT_X_OFFSET + 85, e.getHeight() - 25, selectedCar.getGrip(), maxGrip, selectedCar.getGrip(), String.format("%.2f", selectedCar.getGrip()));
	}

	/**
	 * Linear search of the player's cars for a matching type; an empty list means the car is not
	 * owned.
	 */
	private boolean ownCar(int idx) {
		for (CarSetting car : listener.getPlayerCars()) {
			if (car.idx == idx) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires the _selected sprite from updateSelectedCar. Places both wheel sprites at the car
	 * sprite's position plus the car's wheel offsets, and shows all three. The shadow is fitted to
	 * the car: scale carWidth / 290 and bottom y = wheel texture height + the larger wheel y +
	 * 5800 / carWidth, so a 290 px car gets scale 1 and a 20 px drop.
	 */
	private void showSelectedCar(Engine e) {
		Sprite sp = e.getSprite(selectedCar.getCarName() + "_selected");
		if (e.getSprite(selectedCar.carName + "_Disk1") == null)
			e.addSprite(selectedCar.carName + "_Disk1", selectedCar.carName + "_Disk", sp.getX() + selectedCar.getDisk1().x, sp.getY() + selectedCar.getDisk1().y).setLayer(4);
		else
			e.getSprite(selectedCar.carName + "_Disk1").setXY(sp.getX() + selectedCar.getDisk1().x, sp.getY() + selectedCar.getDisk1().y);

		if (e.getSprite(selectedCar.carName + "_Disk2") == null)
			e.addSprite(selectedCar.carName + "_Disk2", selectedCar.carName + "_Disk", sp.getX() + selectedCar.getDisk2().x, sp.getY() + selectedCar.getDisk2().y).setLayer(4);
		else
			e.getSprite(selectedCar.carName + "_Disk2").setXY(sp.getX() + selectedCar.getDisk2().x, sp.getY() + selectedCar.getDisk2().y);

		sp.setVisible(true);
		e.getSprite(selectedCar.carName + "_Disk1").setVisible(true);
		e.getSprite(selectedCar.carName + "_Disk2").setVisible(true);

		float carWidth = e.getTexture(selectedCar.getCarName() + "_selected").getOriginalWidth();
		float dy = Math.max(e.getSprite(selectedCar.carName + "_Disk1").getY(), e.getSprite(selectedCar.carName + "_Disk2").getY());
		e.getSprite("shadow").setScaleIndex(carWidth / 290);
		e.getSprite("shadow").setAlignVertical(Sprite.ALIGN_VERTICAL_BOTTOM);
		e.getSprite("shadow").setXY(carX - carWidth / 2 + 7, e.getTexture(selectedCar.carName + "_Disk").getOriginalHeight() + dy + 5800 / carWidth);
		e.showSprite("shadow");
	}

	/**
	 * Hides the previous car, un-highlights its list frame, takes clickSelectedCar when set and
	 * highlights that car's frame. If the car is owned, it copies the player's stored upgrade
	 * levels onto it. On first use it creates the full-size sprite and the shadow, leaving the car
	 * hidden at (carX, carY), bottom-centre aligned, for showSelectedCar to reveal.
	 */
	private void updateSelectedCar(Engine e) {
		if (selectedCar != null) {
			e.hideSprite(selectedCar.getCarName() + "_selected");
			e.hideSprite(selectedCar.carName + "_Disk1");
			e.hideSprite(selectedCar.carName + "_Disk2");

			if (e.getSprite("frame" + selectedCar.getCarName()) != null)
				e.getSprite("frame" + selectedCar.getCarName()).setTexture(e.getTexture("frame"));
		}
		if (clickSelectedCar != null)
			selectedCar = clickSelectedCar;

		if (e.getSprite("frame" + selectedCar.getCarName()) != null)
			e.getSprite("frame" + selectedCar.getCarName()).setTexture(e.getTexture("frameHL"));

		if (ownCar(selectedCar.getType())) {
			try {
				CarSetting myCarSet = null;
				int idx = selectedCar.getType();
				for (CarSetting car : listener.getPlayerCars()) {
					if (car.idx == idx) {
						myCarSet = car;
						break;
					}
				}
				if (myCarSet != null) {
					// Each stored Point holds an upgrade slot in x and its level in y.
					for (Point up : myCarSet.upgrades) {
						selectedCar.setUpgrade(up.x, up.y);
					}
				}
			} catch (Exception e1) {
			}
		}

		if (e.getSprite(selectedCar.getCarName() + "_selected") == null) {
			if (e.getTexture(selectedCar.getCarName() + "_selected") == null)
				e.addTexture(selectedCar.getCarName() + "_selected", "graphics/cars/" + selectedCar.getCarName() + ".png", Bitmap.Config.ARGB_8888);
			e.addSprite(selectedCar.getCarName() + "_selected", selectedCar.getCarName() + "_selected", 0, 0, 4);
			if (e.getTexture("shadow") == null)
				e.addTexture("shadow", "graphics/shadow.png", Bitmap.Config.ARGB_8888);
			if (e.getSprite("shadow") == null)
				e.addSprite("shadow", "shadow", carX - 140, carY - 40, 3);
		}

		Sprite sp = e.getSprite(selectedCar.getCarName() + "_selected");
		sp.setVisible(false);
		sp.setXY(carX, carY);
		sp.setAlignHorisontal(Sprite.ALIGN_HORISONTAL_CENTER);
		sp.setAlignVertical(Sprite.ALIGN_VERTICAL_BOTTOM);

		e.hideSprite("shadow");
	}

	/**
	 * Draws the label, then three rectangles recreated every frame under the names name+1 to
	 * name+3. They are a white full-width track and bars for value1 and value2 scaled to the
	 * track; for example, 600000 of 1200000 on a 225 px track gives 112 px. The shorter bar is
	 * orange with layer 12, the longer one is blue with layer 11, and equal values make value1 the
	 * orange one.
	 */
	private void setStatistic(Engine e, String name, int xx, int yy, float value1, float maxValue, float value2, String description) {
		Text text = new Text(description, xx + 5, yy + 14);
		text.setOwnPaint(16, 0xffeedaab, Paint.Align.LEFT, defaultTf);
		e.addText(text);
		e.removeSprite(name + 1);
		e.removeSprite(name + 2);
		e.removeSprite(name + 3);

		int color1;
		int color2;
		if (value1 > value2) {
			color1 = 0xff15cbff;
			color2 = 0xfff18325;
		} else {
			color1 = 0xfff18325;
			color2 = 0xff15cbff;
		}
		int layer1;
		int layer2;
		if (value1 > value2) {
			layer1 = 11;
			layer2 = 12;
		} else {
			layer1 = 12;
			layer2 = 11;
		}
		Sprite sp1 = new Sprite(xx, yy, e.getWidth() - 10 - xx, 16, Color.WHITE);
		e.addSpriteLater(sp1, name + 1).setLayer(10);
		Sprite sp2 = new Sprite(xx, yy, (int) ((e.getWidth() - 10 - xx) * value1 / maxValue), 16, color1);
		e.addSpriteLater(sp2, name + 2).setLayer(layer1);
		Sprite sp3 = new Sprite(xx, yy, (int) ((e.getWidth() - 10 - xx) * value2 / maxValue), 16, color2);
		e.addSpriteLater(sp3, name + 3).setLayer(layer2);
	}

	/**
	 * touchedUpgrade is the slot last tapped and selectedUpgrade is the slot processUpgrades has
	 * applied; any difference between them triggers the highlight and preview update.
	 */
	int touchedUpgrade = 0;
	int selectedUpgrade = -1;

	@Override
	public void init(Engine e, Context c, ViewListener listener) {
		try {
			this.listener = listener;
			defaultTf = Typeface.createFromAsset(c.getAssets(), "electrotome.ttf");
			e.setLoadingImage("graphics/loading.jpg");
			e.setBackgroundColor(Color.GRAY);

			e.addTexture("upgrades", "graphics/garage/upgrades.png");
			e.addTexture("upgrade_frame", "graphics/garage/upgrade_frame.png", Bitmap.Config.ARGB_8888);
			e.addTexture("upgrade_bar_filled", "graphics/garage/upgrade_bar_filled.png");
			e.addTexture("upgrade_bar_empty", "graphics/garage/upgrade_bar_empty.png");

			e.addTexture("frame", "graphics/garage/frame.png", Bitmap.Config.ARGB_8888);
			e.addTexture("frameHL", "graphics/garage/frame_hl.png", Bitmap.Config.ARGB_8888);

			// RGB_565 stores no alpha, which suits the full-screen jpg; ARGB_8888 keeps per-pixel
			// transparency for the frames, overlay and panel.
			e.addTexture("garage", "graphics/garage/garage.jpg", Bitmap.Config.RGB_565);
			e.addTexture("line", "graphics/garage/line.png");
			e.addTexture("my_cars_button", "graphics/garage/my_cars_button.png");
			e.addTexture("owned", "graphics/garage/owned.png");
			e.addTexture("test_drive", "graphics/garage/test_drive.png");
			e.addTexture("header", "graphics/garage/garage_mycars.png");
			e.addTexture("race_button", "graphics/garage/race_button.png");

			e.addTexture("buy", "graphics/garage/garage_buy.png");
			e.addTexture("sell", "graphics/garage/garage_sell.png");
			e.addTexture("upgrade", "graphics/garage/garage_upgrade.png");
			e.addTexture("overlay", "graphics/garage/garage_overlay.png", Bitmap.Config.ARGB_8888);

			e.addTexture("stats", "graphics/garage/garage_stats.png");

			for (Car car : listener.getAllCars()) {
				if (e.getTexture(car.getCarName()) == null)
					listener.getCar(e, car.getType());
			}

		} catch (Exception ex) {
		}
	}

	@Override
	public void unloadView(Engine e) {
	}

	/**
	 * Set in init; the other methods use it for all player and car data.
	 */
	ViewListener listener;
}
