/*
 * Stores game settings and boss progress in one private SharedPreferences file, which is opened
 * again on each call. Each boss win is a boolean key built by formatting BeatBossMask with a level
 * and a distance. beatBoss writes such a key, getBossLevel scans the keys level by level to find
 * the next boss, and getBossStatistic counts them over both distances. The generic getters and
 * setters read or write any named key, and the sound and vibration methods are thin wrappers over
 * them. Every write uses commit, so it is stored synchronously before the method returns.
 */
package com.telrilin.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class Options {
	/**
	 * Upper bound of the levels scanned by getBossLevel, and the size of the getBossStatistic
	 * result.
	 */
	public static final int MAX_BOSS_LEVELS = 10;
	/**
	 * These are the possible per-level counts from getBossStatistic, since it checks two
	 * distances.
	 */
	public static final int NO_BOSS_BEAT = 0;
	public static final int ONE_BOSS_BEAT = 1;
	public static final int TWO_BOSS_BEAT = 2;
	
	private static String OptionName = "DragRacingOptions";

	private static String BeatBossMask = "BeatBossMask on level %1$d distance %2$d";
	/**
	 * Distances counted by getBossStatistic; beatBoss and getBossLevel take the distance as an
	 * argument and are not limited to these values.
	 */
	private static int distances[] = {
		400, 800
	};
	
	public static void beatBoss(Context ctx, int bossIdx, int distance) {
		SharedPreferences.Editor ed = ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).edit();
		// The key depends on both level and distance, so a win at level 2 on 400 does not mark
		// level 2 on 800.
		String str_distance = String.format(BeatBossMask, bossIdx, distance);
		ed.putBoolean(str_distance, true);
		ed.commit();		
	}
	
	public static int getBossLevel(Context ctx, int distance) {
		int nLevel;
		
		// Returns the first level whose boss is unbeaten at this distance: with levels 0 and 1
		// beaten and level 2 not, the loop stops at 2.
		for (nLevel=0 ; nLevel < MAX_BOSS_LEVELS; nLevel++) {
			String str_distance = String.format(BeatBossMask, nLevel, distance);
			boolean isBossBeaten = ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).getBoolean(str_distance, false);
			if (!isBossBeaten) {
				break;
			}
		}
		// If all ten are beaten the loop ends at 10, which is clamped to 9, the last valid index.
		if (nLevel >= 10) nLevel = 9;
		return nLevel;
	}
	
	/**
	 * Return, for each boss level, the number of distances on which that boss has been beaten
	 */
	public static int[] getBossStatistic(Context ctx) {
		int nLevel;
		
		int result[] = new int[Options.MAX_BOSS_LEVELS];
		for (nLevel=0 ; nLevel < MAX_BOSS_LEVELS; nLevel++) {
			for (int i = 0; i < distances.length; i++) {
				String str_distance = String.format(BeatBossMask, nLevel, distances[i]);
				boolean isBossBeaten = ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).getBoolean(str_distance, false);
				if (isBossBeaten) {
					// Each entry ends between 0 and 2, one for each distance on which that level's
					// boss was beaten.
					result[nLevel]++;
				}
			}
		}
		return result;
	}	

	public static void setIntOption(Context ctx, String field, int value) {
		SharedPreferences.Editor ed = ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).edit();
		ed.putInt(field, value);
		ed.commit();
	}

	public static void setBooleanOption(Context ctx, String field, boolean value) {
		SharedPreferences.Editor ed = ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).edit();
		ed.putBoolean(field, value);
		ed.commit();
	}

	public static boolean getBooleanOption(Context ctx, String field, boolean defValue) {
		return ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).getBoolean(field, defValue);
	}

	public static boolean getBooleanOption(Context ctx, String field) {
		return ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).getBoolean(field, false);
	}

	public static String getStringOption(Context ctx, String field) {
		// A missing key yields null.
		return ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).getString(field, null);
	}

	public static int getIntOption(Context ctx, String field) {
		// A missing key yields -1; RaceMenuView treats that, like any value below 1, as selection
		// 0.
		return ctx.getSharedPreferences(OptionName, Context.MODE_PRIVATE).getInt(field, -1);
	}	
	
	public static boolean getSound(Context ctx) {
		// Sound and vibration default to on until they are set otherwise.
		return getBooleanOption(ctx, "sound", true);
	}

	public static boolean getVibration(Context ctx) {
		return getBooleanOption(ctx, "vibration", true);
	}
	
	public static void setSound(Context ctx, boolean value) {
		setBooleanOption(ctx, "sound", value);
	}

	public static void setVibration(Context ctx, boolean value) {
		setBooleanOption(ctx, "vibration", value);
	}
	
}
