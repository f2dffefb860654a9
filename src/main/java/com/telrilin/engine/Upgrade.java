/*
 * Holds static data for six upgrade kinds over seven levels, stock to ultra, together with the
 * lookups that turn them into text, prices and effects. Cost tables are indexed by level and then
 * type; UpgradeInfo is indexed by type and then level. Prices are fractions of the car's price,
 * and getEffect wraps one or two table values in UpgradeEffect objects.
 */
package com.telrilin.engine;

public class Upgrade {
	
	/**
	 * These values index UpgradeNames, the rows of UpgradeInfo and the columns of the cost tables.
	 */
	public final static int ENGINE_UPGRADE = 0;
	public final static int TURBO_UPGRADE = 1;
	public final static int IO_UPGRADE = 2;
	public final static int NITRO_UPGRADE = 3;
	public final static int WEIGHT_UPGRADE = 4;
	public final static int WHEEL_UPGRADE = 5;
	
	/**
	 * Display labels in the order of the type constants.
	 */
	public static String[] UpgradeNames = {"发动机","涡轮","进气/排气","硝基","重量","车轮"}; 
	/**
	 * One row per type and one column per level; the first two levels have empty text.
	 */
	public static String[][] UpgradeInfo = {
		{"","","升级赛车\n发动机马力","燃油泵\n调节阀升级","活塞性能\n" + "ECU的升级","大型喷射\n燃油泵升级","更强的内部\nECU的调整"},
		{"","","基本涡轮套件","升级冷吹断阀","大型涡轮增压\n中冷器升级","大型涡轮套件","大型涡轮套件\n反滞后系统"},
		{"","","空气过滤器性能","冷空气进气\n传感器校准","升级排气头","移除催化转化器","直排气系统"},
		{"","","一氧化二氮\n注入试剂盒","湿氮试剂盒","直接端口套件","抛丸量增加","最大抛丸量"},
		{"","","移除乘客座椅\n备用轮胎，地毯","移除安全气囊，A/C\n收音机，打火机仪表板","侧面碰撞板","铝板车身","CF卡全车身套件"},
		{"","","升级赛车轮胎", "升级赛车轮胎","升级赛车轮胎","升级赛车轮胎","升级赛车轮胎"},
	};
	
	/**
	 * Fraction of the car price charged as respect, by level row and type column; only the three
	 * highest levels cost any.
	 */
	private final static float updagradeRespectCost[][]={
		// eng,	turbo,	io,		nitro,	weight,	wheels
		{0		,0		,0		,0		,0		,0}, 	//stock
		{0		,0		,0		,0		,0		,0}, 	//street
		{0		,0		,0		,0		,0		,0}, 	//sport
		{0		,0		,0		,0		,0		,0},	//advanced
		{0.0002f,0.0002f,0.0002f,0.0002f,0.0002f,0.0002f},	//professional
		{0.0005f,0.0005f,0.0005f,0.0005f,0.0005f,0.0005f},	//super
		{0.001f,0.001f,0.001f,0.001f,0.001f,0.001f},		//ultra
	};
	
	/**
	 * Fraction of the car price charged as cash; stock and street cost nothing.
	 */
	private final static float updagradeTypeCost[][]={
		// eng,	turbo,	io,		nitro,	weight,	wheels
		{0		,0		,0		,0		,0		,0		}, 	//stock
		{0		,0		,0		,0		,0		,0		}, 	//street
		{0.1f	,0.3f	,0.02f	,0.1f	,0.02f	,0.06f	},	//sport
		{0.2f	,0.15f	,0.04f	,0.15f	,0.04f	,0.12f	},	//advanced
		{0.2f	,0.15f	,0.04f	,0.15f	,0.04f	,0.12f	},	//professional
		{0.2f	,0.15f	,0.04f	,0.15f	,0.04f	,0.12f	},	//super
		{0.2f	,0.15f	,0.04f	,0.15f	,0.04f	,0.12f	},	//ultra
	};
	
	/**
	 * Each level holds a power fraction, then an rpm fraction.
	 */
	public final static float engineUpgrageEffects[][]={
		{0.0f,0.0f}, 	//stock: power, rpm
		{0,0}, 			//street
		{0.05f,0.0f},	//sport
		{0.05f,0.05f},	//advanced
		{0.1f,0.05f},	//professional
		{0.1f,0.1f},	//super
		{0.15f,0.1f}	//ultra
	};
	
	public final static float turboUpgrageEffects[] = {
		 0,		 	//stock
		 0,			//street
		 0.3f,		//sport		
		 0.35f,		//advanced
		 0.4f,		//professional 
		 0.45f,		//super
		 0.5f		//ultra
	};
	
	public final static float ioUpgrageEffects[] = {
		-0.15f,	//stock
		 0,		//street		
		 0.04f,		//sport		
		 0.05f,		//advanced			
		 0.06f,		//professional 		
		 0.07f,		//super		
		 0.08f,		//ultra
	};
	
	/**
	 * Absolute power added, used as a direct effect rather than a fraction.
	 */
	public final static float nitroUpgrageEffects[] = {
		 0,		//stock		
		 0,		//street		
		 25,		//sport		
		 50,		//advanced			
		 100,		//professional 		
		 200,		//super		
	 	 250,		//ultra
	};
	
	/**
	 * Values of zero or below for every level.
	 */
	public final static float weightUpgrageEffects[] = {
		 -0.2f,		//stock		
		 0,			//street		
		 -0.07f,	//sport		
		 -0.09f,	//advanced			
		 -0.11f,	//professional 		
		 -0.13f,	//super		
	 	 -0.15f,	//ultra
	};
	
	public final static float wheelsUpgrageEffects[] = {
		 -0.2f,		//stock		
		 0,			//street		
		 0.1f,		//sport		
		 0.2f,		//advanced			
		 0.3f,		//professional 		
		 0.4f,		//super		
	 	 0.5f,		//ultra
	};
	
	/**
	 * A type or level outside the table throws ArrayIndexOutOfBoundsException.
	 */
	public static String getUpgradeText(int type,int level){
		return UpgradeInfo[type][level];
	} 
	
	/**
	 * Keeps one decimal digit by working in tenths, then rounds up when that digit exceeds 3. E.g.
	 * a 27000 car at level 5 gives about 135 tenths, so 13 plus 1, which is 14.
	 */
	public static int getRespectPrice(int carPrice, int type, int level){
		final int price = (int) (carPrice*updagradeRespectCost[level][type]*10);
		return price/10 + (price%10> 3?1:0);
	} 
	
	/**
	 * E.g. a 10000 car with a sport-level turbo costs 0.3 of that, 3000.
	 */
	public static float getPrice(int carPrice, int type, int level){
		return carPrice*updagradeTypeCost[level][type];
	} 
	
	int type=0;
	int level=0;
	
	/**
	 * Engine yields a power and an rpm effect, the other known types one each, and any other type
	 * yields null.
	 */
	public static UpgradeEffect[] getEffect(int type,int level){
		UpgradeEffect[] effArr=null;
		switch(type){		
			case ENGINE_UPGRADE:
					effArr=new UpgradeEffect[]{
							new UpgradeEffect(UpgradeEffect.POWER_PERCENT_EFFECT,engineUpgrageEffects[level][0]),
							new UpgradeEffect(UpgradeEffect.RPM_EFFECT, engineUpgrageEffects[level][1])
					};
					break;
					
			case TURBO_UPGRADE:
					effArr=new UpgradeEffect[]{
							new UpgradeEffect(UpgradeEffect.POWER_PERCENT_EFFECT,turboUpgrageEffects[level]),
					};
					break;
					
			case IO_UPGRADE:
					effArr=new UpgradeEffect[]{
							new UpgradeEffect(UpgradeEffect.POWER_PERCENT_EFFECT,ioUpgrageEffects[level]),
					};
					break;
					
			case NITRO_UPGRADE:
					effArr=new UpgradeEffect[]{
							new UpgradeEffect(UpgradeEffect.POWER_DIRECT_EFFECT,nitroUpgrageEffects[level]),
					};
					break;
					
			case WEIGHT_UPGRADE:
					effArr=new UpgradeEffect[]{
							new UpgradeEffect(UpgradeEffect.WEIGHT_EFFECT,weightUpgrageEffects[level]),
					};
					break;
					
			case WHEEL_UPGRADE:
					effArr=new UpgradeEffect[]{
							new UpgradeEffect(UpgradeEffect.WHEEL_EFFECT,wheelsUpgrageEffects[level]),
					};
					break;
		}
		
		return effArr;
	}
	
	
	
}
