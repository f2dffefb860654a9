package com.telrilin.engine;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Callbacks from views to the game state holding cars, cash, respect and the active view.
 */
public interface ViewListener {

	public abstract ArrayList<Car> getAllCars();

	public abstract int getPlayerRespectPoints();

	public abstract int getPlayerCash();

	/**
	 * When removePreviousView is true the current view is dropped rather than kept beneath the new
	 * one.
	 */
	public abstract void setNewView(GeneralView newView, boolean removePreviousView);

	public abstract Car getCar(Engine engine, int carIndex) throws IOException;

	public abstract CarSetting getSelectedCar();

	public abstract void raceFinished(boolean complete,
			int positionGain, int time, int cashGain, int cashLost,
			float cashGainMultiplayer);
	
	public abstract void sellCar(int index, int price);

	public abstract void buyNewCar(Car car, int respectNeed, int price);

	/**
	 * Takes a type from Upgrade's constants and a level from 0 to 6.
	 */
	public abstract void upgradeCar(int index, int updagradeType, int typeLevel, int price);

	public abstract ArrayList<CarSetting> getPlayerCars();

	public abstract Context getContext();

	public abstract void setSelectedCar(int index);

	public abstract Handler getViewHandler();

	public abstract PlayerStatistic getPlayerStatistic();
}
