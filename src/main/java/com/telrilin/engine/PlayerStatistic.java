/*
 * Holds the player's running totals: public counters that start at 0, and best 400 m and 800 m
 * times that start as NaN rather than 0.
 */
package com.telrilin.engine;

public class PlayerStatistic {
	public int totalRaces = 0;
	public int wonRaces = 0;
	public int carPurchased = 0;
	public int upgradesInstalled = 0;
	public int respectPointsEarned = 0;
	public int cashEarned = 0;
	public int perfectShifts = 0;
	public int totalMeters = 0;
	public float best400mTime = Float.NaN;
	public float best800mTime = Float.NaN;
	public int bossDefeated = 0;

}
