/*
 * Pairs an effect kind constant with its amount, a fraction for percent kinds, or added power for
 * direct ones.
 */
package com.telrilin.engine;

public class UpgradeEffect {
	public static final int POWER_PERCENT_EFFECT=0;
	public static final int RPM_EFFECT=1;
	public static final int POWER_DIRECT_EFFECT=2;
	public static final int WEIGHT_EFFECT=3;
	public static final int WHEEL_EFFECT=4;

	int type;
	float value;
	
	public UpgradeEffect(int type,float value){
		this.type = type;
		this.value = value;
	}
	
}
