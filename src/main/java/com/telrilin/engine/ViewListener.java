/*
 * Gives views access to game state: cars, cash, respect and statistics. It also lets them switch
 * views and report race results, purchases, sales and upgrades.
 */
package com.telrilin.engine;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;

public interface ViewListener {

	public abstract ArrayList<Car> getAllCars();

	public abstract int getPlayerRespectPoints();

	public abstract int getPlayerCash();

	/**
	 * The flag chooses whether the current view is dropped or kept when the new one is shown.
	 */
	public abstract void setNewView(GeneralView newView, boolean removePreviousView);

	/**
	 * Declares IOException, so callers must catch it or pass it on.
	 */
	public abstract Car getCar(Engine engine, int carIndex) throws IOException;

	public abstract CarSetting getSelectedCar();

	public abstract void raceFinished(boolean won,
			int cashIncome, int respectIncome, int distance, int perfectShifts,
			float time);
	
	public abstract void sellCar(int type, int cash);

	public abstract void buyNewCar(Car car, int cash, int respect);

	/**
	 * Takes a type from Upgrade's constants and the cash and respect that its next level costs.
	 */
	public abstract void upgradeCar(int carType, int upgradeType, int cash, int respect);

	public abstract ArrayList<CarSetting> getPlayerCars();

	public abstract Context getContext();

	public abstract void setSelectedCar(int index);

	public abstract Handler getViewHandler();

	public abstract PlayerStatistic getPlayerStatistic();
}
