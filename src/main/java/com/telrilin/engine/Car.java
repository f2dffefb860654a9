/*
 * Models one drag-race car: it reads a car's specification from a binary stream, simulates its
 * straight-line run in fixed time steps, and draws the car's sprites through Engine. getCar parses
 * the record and calls applyUpgrades, which rebuilds powerCurve and the summed upgrade effects
 * that getPower, getWeight and getGrip read. One of the createCar overloads must run before
 * racing, since it fills the derived physics fields and sets the start RPM. After that, move or
 * stop is called each tick and setCarPosition redraws using sprite names built from carName and
 * frameY. Speeds are in metres per second, distance in metres, and time in the units of dT, which
 * the divisions by 1000 treat as milliseconds.
 */
package com.telrilin.engine;

import android.graphics.Point;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Car {
	// points for draw car power diagram
	Point[] powerCurve;
	/**
	 * Curve as read from the stream, with x as engine RPM and y as torque; powerCurve is rebuilt
	 * from it, so upgrades never alter this copy.
	 */
	Point[] defaultPowerCurve;
	// air resistance coeficient
	float airDragCoefficient;
	/**
	 * Air drag coefficient times frontal area, recomputed by every setup path.
	 */
	float dragCoefficient;
	float RPM;
	/**
	 * RPM change rate used by powerUp, powerDown, stop and move; every setup path sets it to 5000.
	 */
	float RPM_SPEED;
	// current wheels speed (not car speed)
	float mWheelSpeed = 0f;
	// setting for no(light) graphics during race
	boolean noImageRace = false;
	// current car speed
	float carSpeed = 0f;
	// payability of engine
	float engineEfficiency = 0.80f;
	// time passed during race
	float raceTime = 0f;
	/**
	 * Mirrors x after each move step; getRaceTime(int) divides by it.
	 */
	float raceDistance = 0f;
	// maxSpeed passed during race
	float maxSpeed = 0f;
	// time needed to 60 mph
	float from0to60Time = 0f;
	// time needed to 100 mph
	float from0to100Time = 0f;
	// time needed to ride 1/4 mile
	float time400m = 0f;
	String carName;

	int type;
	
	/**
	 * Wheel circumference, pi times wheelD, in metres per revolution.
	 */
	float wheelLength;
	/**
	 * One below the last curve RPM, so getPower(MAX_RPM) still finds a curve segment above it and
	 * does not return 0.
	 */
	float MAX_RPM;
	boolean testDrive=false;
	
	/**
	 * Distance covered in metres, advanced by move and stop.
	 */
	float x=0;
	/**
	 * Index into transmissionNumbers; 0 is first gear.
	 */
	int currentGear=0;

	/**
	 * Wheel speed at the last curve RPM with an overall ratio of 1; divided by the gear and final
	 * ratios it gives the top speed in a gear.
	 */
	float maxWheelSpeed=0;
	boolean isAWD = true;
	float aerodinamicKoef;
	// disk point - we need scale and save it here
	public Point disk1, disk2, wheel1, wheel2;
	// all cars should use full wheel power
	public static final float FULL_WHEELS_KOEF = 1f;
	public static final float BACK_WHEELS_KOEF = 0.70f;
	public static final float FRONT_WHEELS_KOEF = 0.55f;
	float scaleIndex = 1;

	int frameY = 0;
	/**
	 * Horizontal sprite position passed to setCarPosition when the car is created; frameY is both
	 * the lane's y and the suffix of every sprite name.
	 */
	int frameX = 300;

	boolean aiCar = false;
	
	int[] defaultUpgradeLevels=new int[6];
	/**
	 * Current level of each of the six upgrade slots, starting from defaultUpgradeLevels;
	 * applyUpgrades turns them into effects.
	 */
	int[] carUpgrades=new int[6];

	// nitro
	boolean nitroOn = false;
	boolean nitroAvailable = true;
	/**
	 * Nitro time used so far, in dT units; nitro ends once it reaches nitroTime.
	 */
	long nitroUsed = 0;
	int nitroTime = 3000;
	// used in cars choose
	float screenX = 0f;
	// upgrade effects summed by effect type
	float[] effects = new float[5];
	// =========================Countdown settings
	float TimeTill60MPH = -1;
	// car setiings (used when select cars)
	private String description;
	private int price;
	/**
	 * Cache for getMaxPower; -1 means it must be recomputed, and applyUpgrades resets it.
	 */
	float maxPower = -1;
	public static final int GOOD_BONUS = 1;
	public static final int PERFECT_BONUS = 2;
	public static final int NO_BONUS = 0;
	public static final int NO_BONUS_LATE = -1;
	private boolean shownPerfectBonus = false;
	// 60 mph in meters per second
	// 100 mph in meters per second
	public static final float SPEED_60_MPH = 60f * 1600 / 3600;
	/**
	 * Metres per second, taking a mile as 1600 m: 60 mph gives 60*1600/3600 = 26.67 and 100 mph
	 * gives 44.44. getMaxSpeed and getSpeedInMPH apply the inverse.
	 */
	public static final float SPEED_100_MPH = 100f * 1600 / 3600;
	boolean isSpining = false;
	/**
	 * Ascending price thresholds; getCarLevel returns the highest index whose threshold the price
	 * strictly exceeds.
	 */
	public static final int[] carLevels = new int[] { 0, 25000, 50000, 100000,
			200000, 360000, 700000, 1300000, 2500000, 4200000, 9999999 };
	private int carClass;
	private int carAWD;
	int weight;
	private float wheelD;
	// car front area
	private float area;
	float finalDrive;
	/**
	 * Gear ratios indexed by currentGear; its length sets the number of gears.
	 */
	float[] transmissionNumbers;
	float tiresEfficiency = 1.2f;

	private float getWheelCondition() {
		return getGrip();
	}

	/**
	 * Tire efficiency plus the grip effect in slot 4; it scales the traction limit in move and
	 * getBestRPM4Start.
	 */
	public float getGrip() {
		return tiresEfficiency + effects[4];
	}
	
	public int[] getUpgradeArray(){
		return carUpgrades;
	}
	
	/**
	 * Each entry pairs a slot index (x) with that slot's level (y).
	 */
	public ArrayList<Point> getUpgrades(){
		ArrayList<Point> upgrades=new ArrayList<Point>();
		for (int i = 0; i < carUpgrades.length; i++) {
			upgrades.add(new Point(i,carUpgrades[i]));
		}
		return upgrades;
	}

	public void applyUpgrades() {
		
		// A fresh array drops the previous sums, so calling this repeatedly does not stack
		// effects.
		effects=new float[5];
		
		for (int i = 0; i < carUpgrades.length; i++) {
			UpgradeEffect[] uEffects = Upgrade.getEffect(i, carUpgrades[i]);
			for (UpgradeEffect effect : uEffects) {
				// Effect slots used by this class: 0 power multiplier, 1 RPM stretch of the curve,
				// 2 nitro bonus, 3 weight factor, 4 grip.
				effects[effect.type] += effect.value;
			}
		}
		
		powerCurve=new Point[defaultPowerCurve.length];
		for (int i = 0; i < powerCurve.length; i++) {
			// Only RPM is stretched; torque is kept. For example, (6000, 300) with effects[1] =
			// 0.1 becomes (6600, 300).
			powerCurve[i]=new Point((int)(defaultPowerCurve[i].x*(1+effects[1]) ) ,defaultPowerCurve[i].y) ;
		}
		
		MAX_RPM = powerCurve[powerCurve.length-1].x-1;
		// The x/60 is integer division: a last point of 7000 RPM gives 116 revolutions per second,
		// times wheelLength.
		maxWheelSpeed= (powerCurve[powerCurve.length-1].x/60)*wheelLength;

		// The power curve changed, so the cached maximum is invalidated.
		maxPower=-1;
	}

	public boolean hasTurbo() {
		return carUpgrades[1]>1;
	}
	public boolean hasNitro() {
		return carUpgrades[3]>1;
	}

	/**
	 * Nitro can be fired once per car, because nitroAvailable is never set back to true here; the
	 * burn length is then counted in move.
	 */
	public boolean useNitro(Engine engine) {
		if (!nitroAvailable)
			return false;
		else {
			nitroAvailable = false;
			nitroUsed = 0;
			nitroOn = true;
			// adding nitro spite under car
			if (testDrive==false&&noImageRace==false) {
				int x = (int) screenX - engine.getTexture("nitro").getOriginalWidth();
				int y = (frameY) + engine.getTexture("nitro").getOriginalHeight() - 20;
				// The sprite id "nitro" plus frameY is the one setCarPosition moves and move hides
				// when the burn ends.
				Sprite s = engine.addSpriteLater("nitro" + frameY, "nitro", x, y);
				s.setLayer(14);
				s.setTiles(1, 4);
				s.animate(0, 3, 50, false);
				// Restarting the animation from its finished handler keeps the flame looping until
				// the sprite is hidden.
				s.setAnimationHandler(new AnimationHandler() {

					@Override
					public void finished(Sprite sprite) {
						sprite.animate(0, 3, 50, false);
					}
				});
			}
			return true;
		}
	}

	private Car() {

	}

	/**
	 * Only factory: it builds an empty car and fills it from the stream, including a first
	 * applyUpgrades.
	 */
	public static Car getCar(DataInputStream dis, int type)
			throws IOException {
		Car c = new Car();
		c.type = type;
		c.loadCarData(dis);
		return c;
	}

	/**
	 * Little-endian 32-bit integer: bytes 01 00 00 00 read as 1.
	 */
	private int readInt(DataInputStream dis) throws IOException {
		return (dis.readByte() & 0xff) + ((dis.readByte() & 0xff) << 8)
				+ ((dis.readByte() & 0xff) << 16)
				+ ((dis.readByte() & 0xff) << 24);
	}

	private float readFloat(DataInputStream dis) throws IOException {		
		byte[] buffer1=new byte[4];
		byte[] buffer2=new byte[4];
		// Reversing the four bytes lets DataInputStream, which reads big-endian, decode a float
		// stored low byte first.
		dis.read(buffer1);
		for (int i = 0; i < 4; i++) {
			buffer2[i]=buffer1[3-i];
		}
		DataInputStream inStream=new DataInputStream(new ByteArrayInputStream(buffer2));
		return inStream.readFloat();
	}

	// we need this for no-time race
	public float getTimeTill60MPH(Engine engine) {
		// A non-positive value means not computed yet. The run below uses this car itself, so
		// afterwards speed, distance, gear and timers hold end-of-run values, and aiCar and
		// testDrive stay true.
		if (!(TimeTill60MPH > 0)) {
			aiCar = true;
			testDrive = true;
			setStartPowerAI();
			// Fixed 10 ms steps, starting from the AI launch RPM and shifting automatically;
			// testDrive keeps nitro off.
			while (carSpeed < SPEED_60_MPH) {
				move(engine, 10);
			}
			TimeTill60MPH = getRaceTime();
		}
		return TimeTill60MPH;
	}

	/**
	 * Field order in the stream is fixed: strings, price, class, drive type, weight, final drive,
	 * counted gear ratios, counted curve points, efficiencies, wheel diameter, drag, area, four
	 * point pairs, then six default upgrade levels.
	 */
	private void loadCarData(DataInputStream inStream) throws IOException {
		carName = getUTF(inStream);
		description = getUTF(inStream);
		price = readInt(inStream);
		carClass = readInt(inStream);
		carAWD = readInt(inStream);
		weight = readInt(inStream);
		finalDrive = readFloat(inStream);
		
		int transmissionNumbersSize=readInt(inStream);
		transmissionNumbers=new float[transmissionNumbersSize];
		for (int i = 0; i < transmissionNumbers.length; i++) {
			transmissionNumbers[i] = readFloat(inStream);
		}
		
		int defaultPowerCurveSize=readInt(inStream);
		
		defaultPowerCurve = new Point[defaultPowerCurveSize];
		for (int i = 0; i < defaultPowerCurve.length; i++) {
			int x = readInt(inStream);
			int y = readInt(inStream);
			defaultPowerCurve[i] = new Point(x, y);
		}
		engineEfficiency = readFloat(inStream);
		tiresEfficiency = readFloat(inStream);
		wheelD = readFloat(inStream);
		airDragCoefficient = readFloat(inStream);
		area = readFloat(inStream);

		int wheel1x = readInt(inStream);
		int wheel1y = readInt(inStream);
		wheel1 = new Point(wheel1x, wheel1y);

		int wheel2x = readInt(inStream);
		int wheel2y = readInt(inStream);
		wheel2 = new Point(wheel2x, wheel2y);

		int disk1x = readInt(inStream);
		int disk1y = readInt(inStream);
		disk1 = new Point(disk1x, disk1y);

		int disk2x = readInt(inStream);
		int disk2y = readInt(inStream);
		disk2 = new Point(disk2x, disk2y);

		for (int i = 0; i < defaultUpgradeLevels.length; i++) {
			defaultUpgradeLevels[i] = readInt(inStream);
		}
		
		// Upgrades start at the defaults; getCarTotalPrice charges only for levels above these.
		for (int i = 0; i < defaultUpgradeLevels.length; i++) {
			carUpgrades[i] = defaultUpgradeLevels[i];
		}

		dragCoefficient = airDragCoefficient * area;
		RPM_SPEED = 5000;
		wheelLength = wheelD * (float) Math.PI;
		

		// Needs wheelLength and defaultPowerCurve set first, because it derives powerCurve and
		// maxWheelSpeed from them.
		applyUpgrades();
		
		MAX_RPM = powerCurve[powerCurve.length-1].x-1;
		maxWheelSpeed= (powerCurve[powerCurve.length-1].x/60)*wheelLength;

	}
	
	private String getUTF(DataInputStream inStream) throws IOException{
		// Two-byte big-endian byte count of the string.
		int s=(inStream.readByte()<<8)+(inStream.readByte()&0xFF);
		byte[] data=new byte[s];
		inStream.read(data);
		// Swapping each byte pair turns text stored low byte first into high-byte-first order
		// before it is decoded with the unicode charset.
		for (int i = 0; i < data.length; i+=2) {
			byte datat=data[i+1];
			data[i+1]=data[i];
			data[i]=datat;
		}
		return new String(data,"unicode");
	}

	@Override
	public Car clone() {
		// Produces an AI copy. transmissionNumbers and powerCurve are shared by reference, and
		// fields not assigned here keep their initial values, for example effects stays all zero
		// and carAWD stays 0.
		Car car = new Car();
		car.aiCar=true;
		car.type = type;
		car.carName = carName;
		car.price = price;
		car.carClass = carClass;
		car.weight = weight;

		car.finalDrive = finalDrive;
		car.transmissionNumbers = transmissionNumbers;
		car.engineEfficiency = engineEfficiency;
		car.powerCurve = powerCurve;
		car.wheelD = wheelD;
		car.airDragCoefficient = airDragCoefficient;
		car.area = area;

		car.dragCoefficient = car.airDragCoefficient * car.area;
		car.RPM_SPEED = 5000;
		car.wheelLength = car.wheelD * (float) Math.PI;
		car.MAX_RPM = car.powerCurve[car.powerCurve.length-1].x-1;
		car.maxWheelSpeed= (car.powerCurve[car.powerCurve.length-1].x/60)*car.wheelLength;

		// The copy is an AI car, so it starts at the computed best launch RPM.
		car.setStartPowerAI();
		return car;
	}

	/**
	 * Setup for a race with no sprites: noImageRace stops useNitro and move from touching the
	 * engine.
	 */
	public void createCar() {
		aiCar=true;
		// RPM_SPEED/1000 * dT км в час (со стандартным акселерометром, во всех остальных
		// случаях за это отвечает оборотистость двигателя)
		dragCoefficient = airDragCoefficient * area;
		RPM_SPEED = 5000;
		wheelLength = wheelD * (float) Math.PI;
		MAX_RPM = powerCurve[powerCurve.length-1].x-1;
		maxWheelSpeed= (powerCurve[powerCurve.length-1].x/60)*wheelLength;
		noImageRace = true;
		setStartPowerAI();
	}

	/**
	 * Setup for a drawn race; it must run before move, setCarPosition or getCarWidth, which look
	 * up the sprites named here.
	 */
	public void createCar(Engine engine, boolean playerCar, boolean aiCar) {
		this.aiCar = aiCar;
		// scala car on second lane
		if (!playerCar) {
			scaleIndex = 0.85f;
		}
		if (playerCar) {
			frameY = 170;
		} else {
			frameY = 40;
		}
		// RPM_SPEED/1000 * dT км в час (со стандартным акселерометром, во всех остальных
		// случаях за это отвечает оборотистость двигателя)
		dragCoefficient = airDragCoefficient * area;
		RPM_SPEED = 5000;
		wheelLength = wheelD * (float) Math.PI;
		// if view frame is not first - put disks to a lower layer
		Sprite s = engine.addSprite(carName + frameY, carName, frameX, frameY);
		s.setScaleIndex(scaleIndex);
		if (playerCar)
			s.setLayer(11);

		s = engine.addSprite(carName + "_Disk1" + frameY, carName + "_Disk",
				frameX + 60, frameY + 200);
		s.setScaleIndex(scaleIndex);
		if (playerCar) {
			s.setLayer(12);
		} else {
			s.setLayer(9);
		}

		s = engine.addSprite(carName + "_Disk2" + frameY, carName + "_Disk",
				frameX + 60, frameY + 200);
		s.setScaleIndex(scaleIndex);
		if (playerCar) {
			s.setLayer(12);
		} else {
			s.setLayer(9);
		}

		// doing shaddow
		s = engine.addSprite(carName + "shadow" + frameY, "shadow", frameX + 60,
				frameY + 200);
		s.setAlignVertical(Sprite.ALIGN_VERTICAL_BOTTOM);
		s.setLayer(5);

		MAX_RPM = powerCurve[powerCurve.length-1].x-1;
		maxWheelSpeed= (powerCurve[powerCurve.length-1].x/60)*wheelLength;
		// AI cars launch at the computed best RPM, while players start at idle and rev with
		// powerUp.
		if (aiCar)
			setStartPowerAI();
		else
			setStartPowerPlayer();
		
		setCarPosition(engine, x, 0);
	}

	public float getMaxPower() {
		//count only if we need it
		if (maxPower > 0)
			return maxPower;
		// Clearing nitroOn keeps the nitro bonus out of the maximum, but it also ends any burn in
		// progress.
		nitroOn = false;
		// searching power for every RPM point
		for (Point p : powerCurve) {
			// getting power for current position
			float power=getPower(p.x, p.y)/engineEfficiency;
			// Dividing by engineEfficiency undoes the factor that getPower applies, so this is the
			// power before efficiency losses.
			if (power > maxPower)
				maxPower = power;
		}
		return maxPower;
	}

	/**
	 * Count resulting engin power respect moment
	 * 
	 * @param rotation
	 * @param moment
	 * @return
	 */
	private float getPower(float rotation, float moment) {
		float nitroPower = 0;
		if (nitroOn) {
			nitroPower = getPowerBonus();
		}
		// Torque in Nm times RPM times 2*3.14/60 gives watts; the /60000*1000 is that /60. For
		// example, 300 Nm at 6000 RPM gives 188400 W, and efficiency 0.8 leaves 150720 W. The
		// nitro bonus adds 1000 W per unit before efficiency.
		float power=(1000 * nitroPower + moment * rotation
				/ 60000 * 1000 * 2f * 3.140f * getPowerMultiplyer())*engineEfficiency;
		return power;
	}

	public float getPowerMultiplyer() {
		return 1 + effects[0];
	}

	public float getWeight() {
		return weight * (1 + effects[3]);
	}
	
	private float getPowerBonus() {
		return effects[2];
	}

	/**
	 * Count resulted moment from car engin.
	 * 
	 * @param rotation
	 * @param power
	 * @return
	 */
	private float getMoment(float rotation, float power) {
		// Inverse of getPower: 9.55414 is 30/3.14, so it returns torque from power and RPM, again
		// dividing out efficiency.
		return 9.55414f / engineEfficiency * power / rotation;
	}

	/**
	 * Count force supresent car
	 * 
	 * @return
	 */
	public float getSupressPower() {
		// air resistance
		float pAir = 0.6f * dragCoefficient * (mWheelSpeed * mWheelSpeed
				* mWheelSpeed) / 0.8f;
		// resistance based on w8 and slope
		float pRotation = 0.014f * getWeight() * 9.8f * mWheelSpeed;
		// Both terms are power in watts. With dragCoefficient 0.6 at 30 m/s, air takes
		// 0.6*0.6*27000/0.8 = 12150 W; a 1500 kg car adds 0.014*1500*9.8*30 = 6174 W of rolling
		// loss.
		return pAir + pRotation;
	}

	/**
	 * Increase RPM.
	 * 
	 * @param dT
	 */
	public void powerUp(long dT) {

		// Rises 15 RPM per dT unit (3*5000/1000), so 100 ms adds 1500 RPM, capped at MAX_RPM.
		RPM += 3 * RPM_SPEED * dT / 1000;
		if (RPM > MAX_RPM)
			RPM = MAX_RPM;
	}

	/**
	 * Decrease RPM.
	 * 
	 * @param dT
	 */
	public void powerDown(long dT) {
		// Falls at half the powerUp rate and never below the first curve RPM.
		RPM -= 1.5f * RPM_SPEED * dT / 1000;
		if (RPM > MAX_RPM)
			RPM = MAX_RPM;
		else if (RPM < powerCurve[0].x)
			RPM = powerCurve[0].x;
	}

	/**
	 * should be used for player cars Use this if time on red light is not
	 * known. This is guarantee that engin won't get stuck.
	 */
	private void setStartPowerPlayer() {
		RPM = powerCurve[0].x;
	}

	/**
	 * Use this if time on red light is known. This is guarantee that engin
	 * won't get stuck.
	 */
	private void setStartPowerAI() {
		RPM = getBestRPM4Start();
	}

	/**
	 * Picks the launch RPM from the curve points whose wheel force uses at least 80% of the
	 * traction limit. Among those it keeps the one with the highest expected acceleration, and
	 * returns 0 when none qualifies.
	 */
	public int getBestRPM4Start() {

		// Drive type: 0 uses full wheel traction (1.0), 1 uses 0.55, and any other value uses
		// 0.70.
		float awdKoef = Car.BACK_WHEELS_KOEF;
		if (carAWD == 0) {
			awdKoef = Car.FULL_WHEELS_KOEF;
		} else if (carAWD == 1) {
			awdKoef = Car.FRONT_WHEELS_KOEF;
		}

		// force which supresent our car
		float value = getGrip() * 9.8f * getWeight() * awdKoef;

		int optimalRPM = 0;
		float maxValue = 0;
		for (int i = 0; i < powerCurve.length; i++) {
			float power = getPower(powerCurve[i].x, powerCurve[i].y);
			float wheelForce = finalDrive * transmissionNumbers[currentGear]
					* getMoment(RPM, power) / wheelD * 2;
			if (!(wheelForce / value < 0.8f)) {
				float acceleration = getExpectedAcceleration(powerCurve[i].x, power, 0);
				if (maxValue < acceleration) {
					maxValue = acceleration;
					optimalRPM = powerCurve[i].x;
				}
			}
		}

		return optimalRPM;
	}

	public int getStartBonus() {
		int bestRPM = getBestRPM4Start();
		// Closeness to the ideal launch: best 4000 with RPM 3800 gives 800, which is
		// PERFECT_BONUS. RPM 4500 gives 500, which is GOOD_BONUS. RPM 5200 gives -200 and is above
		// best, so NO_BONUS_LATE. RPM 2800 gives NO_BONUS.
		int difference = 1000 - (int) (Math.abs(RPM - bestRPM));
		
		if (difference<0) {
			if (bestRPM<RPM) {
				difference=NO_BONUS_LATE;
			}else 
				difference=NO_BONUS;
		} else if (difference > 700) {
			difference = PERFECT_BONUS;
		} else
			difference = GOOD_BONUS;

		return difference;
	}

	/**
	 * Return engin power for current wheel rotation
	 * 
	 * @return
	 */
	public float getPower() {
		return (getPower(RPM));
	}

	/**
	 * Interpolates linearly between the first curve point above rotation and the one before it.
	 * Because getPower is linear in torque, this equals interpolating torque: points (3000,250)
	 * and (5000,300) at 4000 give the power of 275 Nm at 4000. Below the first point the first
	 * torque is used.
	 */
	private float getPower(float rotation) {
		for (int i = 0; i < powerCurve.length; i++) {
			if (powerCurve[i].x > rotation) {
				if (i==0) {
					return getPower(rotation, powerCurve[0].y);
				} else
					return getPower(rotation, powerCurve[i - 1].y)
							+ (getPower(rotation, powerCurve[i].y) - getPower(
									rotation, powerCurve[i - 1].y))
							* (rotation - powerCurve[i - 1].x)
							/ (powerCurve[i].x - powerCurve[i - 1].x);
			}
		}
		// At or above the last curve RPM the engine gives no power.
		return 0;
	}

	/**
	 * Decrease car speed.
	 * 
	 * @param engine
	 * @param dT
	 */
	public void stop(Engine engine, float dT) {
		// Braking step: extra resistance is added by speed band, it is largest near standstill,
		// and the result is clamped so it can only slow the car.
		final float power = getPower(RPM);
		// force which supresent our car
		// air resistance
		float pAir = 0.6f * dragCoefficient * (mWheelSpeed * mWheelSpeed
				* mWheelSpeed) / 0.8f;
		// resistance based on w8 and slope
		float pRotation = 0.014f * getWeight() * 9.8f * mWheelSpeed;

		// Fixed braking power added on top of air drag: 10000 W below 1 m/s, then 2000, 1000 and
		// 500 W.
		if (mWheelSpeed < 1)
			pAir += 10000;
		else if (mWheelSpeed < 5)
			pAir += 2000;
		else if (mWheelSpeed < 10)
			pAir += 1000;
		else
			pAir += 500;

		// decrease rpm speed
		RPM -= RPM_SPEED * dT / 1000;
		if (RPM < 0)
			RPM = 0;
		// Net power divided by weight; the RPM and gear arguments are not used by
		// getExpectedDeacceleration.
		float acceleration = getExpectedDeacceleration(RPM, power - pAir
				- pRotation, currentGear);
		if (acceleration > 0) {
			acceleration = 0;
		}

		// count car speed based on our old speed
		mWheelSpeed += acceleration * dT / 1000;
		if (mWheelSpeed < 0)
			mWheelSpeed = 0;
		// shift down when RPM drops below half of max
		if (currentGear > 0&&RPM*2<MAX_RPM)
			previosGear();
		// Distance grows with wheel speed here, while move uses carSpeed.
		x += mWheelSpeed * dT / 1000;
	}

	/**
	 * Reads the body sprite, so createCar(Engine, ...) must have run.
	 */
	public float getCarWidth(Engine engine) {
		return engine.getSprite(carName + frameY).getTexture()
				.getOriginalWidth()
				* scaleIndex;
	}

	/**
	 * One simulation tick. It compares engine wheel force with the traction limit, turns net power
	 * into wheel acceleration, lets body speed follow wheel speed as far as grip allows, and
	 * updates RPM, gear, nitro and the race records.
	 */
	public void move(Engine engine, float dT) {

		float power = getPower(RPM);
		float wheelForce = finalDrive * transmissionNumbers[currentGear]
				* getMoment(RPM, power) / wheelD * 2;
		
		
		float awdKoef = Car.BACK_WHEELS_KOEF;
				
		if (carAWD==0) {
			awdKoef=Car.FULL_WHEELS_KOEF;
		} else if (carAWD==1) {
			awdKoef=Car.FRONT_WHEELS_KOEF;
		}
		
		// force which supresent our car
		float value = getWheelCondition() * 9.8f * getWeight() * awdKoef;
		// wheels are not slipping
		if (mWheelSpeed > 0 && mWheelSpeed/carSpeed<1.1f) {
			value = wheelForce;
		}

		// Below 1 the engine pushes harder than the tires can hold, so the wheels slip.
		float koef = value / (wheelForce);

		// if we have nitro we should know if we use it
		if (getPowerBonus() > 0 && aiCar && !testDrive&&nitroAvailable) {
			// The AI fires nitro only when there is enough spare grip for power scaled by
			// (bonus+power)/power.
			float nitroCoef = (getPowerBonus() + power) / power;
			if (koef >= nitroCoef) {
				// wheels are able to use the extra nitro power
				useNitro(engine);
			}
		}
		raceTime += dT;
		
		// air resistance
		float pAir = 0.6f * dragCoefficient * (mWheelSpeed * mWheelSpeed
				* mWheelSpeed) / 0.8f;
		// resistance based on w8 and slope
		float pRotation = 0.014f * getWeight() * 9.8f * mWheelSpeed;

		// Wheel speed that the current RPM would give: 6000 RPM, gear 2.0, final 3.5 and
		// wheelLength 2 give 6000/2/3.5/60*2 = 28.57 m/s.
		float wheelSpeed = RPM / transmissionNumbers[currentGear] / finalDrive
				/ 60 * wheelLength;
		float acceleration = getExpectedAcceleration(RPM, power - pAir - pRotation,
				currentGear);
		float newSpeed = mWheelSpeed + acceleration * dT / 1000;
		// Uses the body speed from before this tick's update.
		x+=carSpeed*dT/1000;
		raceDistance=x;
		
		if (time400m==0&&x>400) {
			// Scales time linearly to the exact 400 m mark: 12000 at x = 404 gives about 11881.
			time400m=raceTime*400/x;
		}
		
		// Gap between engine-derived and simulated wheel speed, converted back to RPM.
		final float RPM_DELTA = (wheelSpeed - newSpeed)
				* transmissionNumbers[currentGear] * finalDrive * 60 / wheelLength;

		float NEW_RPM = RPM + (RPM_SPEED - RPM_DELTA) / 1000 * dT;
		// Here RPM only ever rises, and only when the engine is not already ahead of the wheels;
		// it falls only through slip, shifting or stop.
		if (NEW_RPM > RPM) {
			if (wheelSpeed <= newSpeed)
				RPM = NEW_RPM;
		}
		
		if (RPM > powerCurve[powerCurve.length-1].x-1) {
			RPM=powerCurve[powerCurve.length-1].x-1;
		}

		// Top speed reachable in the current gear.
		float maxWS=maxWheelSpeed/transmissionNumbers[currentGear] / finalDrive;
		
		
		// AI shifts up when the next gear gives at least the same acceleration

		if (aiCar) {
			// Shift at this gear's top speed; otherwise compare acceleration in the next gear at
			// the RPM it would have after the shift.
			if (newSpeed >= (maxWS)) {
				nextGear();				
			} else if (currentGear < transmissionNumbers.length - 1) {
				float nm1 = transmissionNumbers[currentGear];
				float nm2 = transmissionNumbers[currentGear + 1];
				float TEM_RPM = RPM * nm2 / nm1;
				
				float newPower = getPower(TEM_RPM);
				float new_acceleration = getExpectedAcceleration(TEM_RPM,
						newPower - pAir - pRotation, currentGear + 1);
				
				// While slipping, each gear's acceleration is weighted by its traction fraction,
				// so a taller gear that slips less can win.
				if (koef<1) {
					float newWheelForce = finalDrive * transmissionNumbers[currentGear+1]
							* getMoment(TEM_RPM, power) / wheelD * 2;

					float newKoef = value / (newWheelForce);
					if (newKoef*new_acceleration>=acceleration*koef) {
						nextGear();											
					}
					
				} else if (new_acceleration >= (acceleration)) {
					nextGear();											
				}
			}
		}

		// setting new wheel speed
		mWheelSpeed = newSpeed;
		if (mWheelSpeed > maxWS)
			mWheelSpeed = maxWS;
		if (koef>1) {
			koef=1;
		}
		// Body speed closes the gap to wheel speed at a rate scaled by grip: a 5 m/s gap with dT
		// 10 and koef 1 adds 0.05 m/s.
		carSpeed += (mWheelSpeed - carSpeed) * dT / 1000 * koef;

		isSpining = false;
		if (koef < 1) {
			isSpining = true;
			// Slip wastes RPM and wheel acceleration in proportion to the lost traction share (1 -
			// koef).
			RPM -= (RPM_SPEED) * dT * (1 - koef) / 1000;
			mWheelSpeed -= (acceleration) * dT * (1 - koef) / 1000;
			if (mWheelSpeed < 0)
				mWheelSpeed = 0;
		}

		// -----------------Setting max speed for this contest
		if (carSpeed > maxSpeed) {
			maxSpeed = carSpeed;
		}
		// Stored once, at the first tick past the mark, as elapsed raceTime.
		if (from0to60Time == 0 && carSpeed > SPEED_60_MPH) {
			from0to60Time = raceTime;
		}
		if (from0to100Time == 0 && carSpeed > SPEED_100_MPH) {
			from0to100Time = raceTime;
		}

		// nitro should work some time
		if (nitroOn) {
			nitroUsed += dT;
			// nitroTime 3000 means 3 s when dT is in milliseconds.
			if (nitroUsed >= nitroTime) {
				nitroOn = false;
				if (!testDrive&&!noImageRace) {
					engine.hideSprite("nitro" + frameY);
				}
			}
		}
		
	}
	
	/**
	 * Grades the player's upshift timing. It returns 2 for perfect, 1 for good, 0 for nothing, and
	 * -1 when perfect was already shown for an early or at-redline shift. It always returns 0 in
	 * top gear.
	 */
	public int getAccelerationBonus() {
		int bonus=0;
		// we should calculate state before first changeGear
		if (currentGear != transmissionNumbers.length-1) {
			final float power = getPower(RPM);
			// force which supresent our car
			// air resistance
			float pAir = 0.6f * dragCoefficient * (mWheelSpeed * mWheelSpeed
					* mWheelSpeed) / 0.8f;
			// resistance based on w8 and slope
			float pRotation = 0.014f * getWeight() * 9.8f * mWheelSpeed;

			float acceleration = getExpectedAcceleration(RPM, power - pAir
					- pRotation, currentGear);

			float nm1 = transmissionNumbers[currentGear];
			float nm2 = transmissionNumbers[currentGear + 1];
			float TEM_RPM = RPM * nm2 / nm1;
			float newPower = getPower(TEM_RPM);
			float new_acceleration = getExpectedAcceleration(TEM_RPM,
					newPower - pAir - pRotation, currentGear + 1);
			
			// One percent of the last curve RPM: 7000 gives a step of 70 and a late margin of 23.
			final int RPM_STEP = powerCurve[powerCurve.length-1].x/100;
			final int TOO_LATE_POINT = RPM_STEP/3;
			if (TOO_LATE_POINT+RPM>=powerCurve[powerCurve.length-1].x) {
				if (!shownPerfectBonus) {
					shownPerfectBonus = true;
					bonus=2;
				} else bonus=-1;
			}else{
				float TEST_RPM=RPM;
				// The next gear already accelerates better, so shifting now is ideal;
				// shownPerfectBonus turns repeats into -1.
				if (new_acceleration>acceleration) {
					if (!shownPerfectBonus) {
						shownPerfectBonus = true;
						bonus=2;
					} else bonus=-1;
				} else {
					// if difference between acceleretion more than 0 than we have possibility to get better effect
					while (new_acceleration < acceleration&&TEST_RPM<powerCurve[powerCurve.length-1].x) {
						TEST_RPM+=RPM_STEP;
						TEM_RPM = TEST_RPM * nm2 / nm1;
						newPower = getPower(TEM_RPM);
						new_acceleration = getExpectedAcceleration(TEM_RPM,
								newPower - pAir - pRotation, currentGear + 1);
					}
					
					if (TEST_RPM>powerCurve[powerCurve.length-1].x-TOO_LATE_POINT) {
						TEST_RPM=powerCurve[powerCurve.length-1].x-TOO_LATE_POINT;
					}
					
					// Distance to that ideal in steps: under 3 is perfect, under 10 good. For
					// example, RPM 5000 with the ideal at 5350 and step 70 gives 5 steps, so 1.
					float diff=Math.abs(TEST_RPM-RPM)/RPM_STEP;
					
					if (diff<3) {
						shownPerfectBonus = true;
						bonus=2;
					}else if (diff<10) {
						shownPerfectBonus = false;
						bonus=1;
					}					
					else {
						shownPerfectBonus = false;
					}
				}
			}
		}
		return bonus;
	}

	public boolean isSpining() {
		return isSpining;
	}

	/**
	 * Driven disks spin at wheel speed and free-rolling ones at body speed, so wheelspin is
	 * visible; drive type 1 drives disk1 and other nonzero types drive disk2.
	 */
	public void setCarPosition(Engine engine, float x, float dt) {
		this.screenX = x;
		// nitro fire
		if (nitroOn) {
			int xx = (int) screenX - engine.getTexture("nitro").getOriginalWidth();
			int yy = frameY + engine.getTexture("nitro").getOriginalHeight() - 20;
			engine.getSprite("nitro" + frameY).setXY(xx, yy);
		}
		float firstWheelSpeed = carSpeed;
		float secondWheelSpeed = carSpeed;
		if (carAWD == 0) {
			firstWheelSpeed = mWheelSpeed;
			secondWheelSpeed = mWheelSpeed;
		} else if (carAWD == 1) {
			firstWheelSpeed = mWheelSpeed;
		} else {
			secondWheelSpeed = mWheelSpeed;
		}
		// move car body
		engine.getSprite(carName + frameY).setXY(x, frameY);

		// move disks
		engine.getSprite(carName + "_Disk1" + frameY).setXY(
				disk1.x * scaleIndex + x, frameY + disk1.y * scaleIndex);
		// Turns by distance over circumference, wheel speed over wheelLength times dt.
		engine.getSprite(carName + "_Disk1" + frameY).rotate(
				firstWheelSpeed / wheelLength * dt);

		engine.getSprite(carName + "_Disk2" + frameY).setXY(
				disk2.x * scaleIndex + x, frameY + disk2.y * scaleIndex);
		engine.getSprite(carName + "_Disk2" + frameY).rotate(
				secondWheelSpeed / wheelLength * dt);
		// move shadow
		float width = engine.getSprite(carName + frameY).getSpriteWidth();
		// hide shadow when the car sprite has no width
		if (width == 0) {
			engine.hideSprite(carName + "shadow" + frameY);
		} else {
			engine.showSprite(carName + "shadow" + frameY);
			// Shadow is scaled to the body width relative to 290 and placed under disk1.
			engine.getSprite(carName + "shadow" + frameY).setScaleIndex(
					width / 290);
			Sprite disk1 = engine.getSprite(carName + "_Disk1" + frameY);
			Sprite shadow = engine.getSprite(carName + "shadow" + frameY);
			engine.getSprite(carName + "shadow" + frameY).setXY(x + 7,
					disk1.getY() + shadow.getSpriteHeight());
		}
	}

	public void setDetails(int[] details) {
	}

	private float getExpectedDeacceleration(final float RPM, final float power,
			final int transmission) {
		return (power / getWeight());
	}

	/**
	 * wheelPower is the wheel speed from RPM, so power over speed is force and force over mass is
	 * acceleration. It returns 0 at the rev limit once the wheels are at or past that speed.
	 */
	private float getExpectedAcceleration(final float RPM, final float power,
			final int transmission) {
		final float wheelPower = RPM / transmissionNumbers[transmission] / finalDrive / 60
				* wheelLength;
		return (wheelPower<=mWheelSpeed&&RPM >= (MAX_RPM)) ? 0 : (power / wheelPower) / getWeight();
	}

	public void loadCarIntoEngine(Engine engine) {
	}

	public float getMaxRPM() {
		return powerCurve[powerCurve.length-1].x;
	}

	public boolean canGearUp() {
		return (currentGear < transmissionNumbers.length-1);
	}

	public void nextGear() {
		if (currentGear < transmissionNumbers.length-1) {
			// we save RPM speed
			float nm1 = transmissionNumbers[currentGear];
			currentGear++;
			float nm2 = transmissionNumbers[currentGear];
			// Scales RPM by the ratio change so wheel speed is kept: 6000 RPM going from 3.0 to
			// 2.0 gives 4000.
			RPM *= nm2 / nm1;
		}
	}

	public void previosGear() {
		if (currentGear > 0) {
			float nm1 = transmissionNumbers[currentGear];
			currentGear--;
			float nm2 = transmissionNumbers[currentGear];
			// Downshifting raises RPM, so it is capped below MAX_RPM.
			RPM *= nm2 / nm1;
			if (RPM > MAX_RPM)
				RPM = MAX_RPM - 1;
		}
	}

	public float getRaceTime() {
		return raceTime;
	}

	public float getRaceTime(int i) {
		// Time for i metres at the run's average speed: 12000 over 400 m gives 6000 for i = 200.
		return i * raceTime / raceDistance;
	}

	public void setRaceTime(float raceTime) {
		this.raceTime = raceTime;
	}

	public float getFrom0to100Time() {
		return from0to100Time;
	}

	public void setFrom0to100Time(float from0to100Time) {
		this.from0to100Time = from0to100Time;
	}

	public float getFrom0to60Time() {
		return from0to60Time;
	}

	public void setFrom0to60Time(float from0to60Time) {
		this.from0to60Time = from0to60Time;
	}


	public float getMaxSpeed() {
		// Converts metres per second back to mph with a 1600 m mile.
		return maxSpeed * 3600f / 1600f;
	}

	public float getSpeedInMPH() {
		return carSpeed * 3600f / 1600f;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public Point getWheel1() {
		return wheel1;
	}

	public void setWheel1(Point wheel1) {
		this.wheel1 = wheel1;
	}

	public Point getWheel2() {
		return wheel2;
	}

	public void setWheel2(Point wheel2) {
		this.wheel2 = wheel2;
	}

	public Point getDisk1() {
		return disk1;
	}

	public void setDisk1(Point disk1) {
		this.disk1 = disk1;
	}

	public Point getDisk2() {
		return disk2;
	}

	public void setDisk2(Point disk2) {
		this.disk2 = disk2;
	}


	public static int getCarLevelMaxPrice(int level) {
		return carLevels[level + 1];
	}

	/**
	 * Strict comparison: a price of 25000 is level 0 and 25001 is level 1.
	 */
	public static int getCarLevel(int price) {
		int lastLevel = 0;
		for (int i = 0; i < carLevels.length; i++) {
			if (price > carLevels[i]) {
				lastLevel = i;
			} else
				break;
		}
		return lastLevel;
	}
	public int getCarLevelMaxPrice() {
		return getCarLevelMaxPrice(getCarLevel());
	}
	
	
	/**
	 * Same search as getCarLevel(int), applied to the price including upgrades.
	 */
	public int getCarLevel() {
		int price = getCarTotalPrice();
		int lastLevel = 0;
		for (int i = 0; i < carLevels.length; i++) {
			if (price > carLevels[i]) {
				lastLevel = i;
			} else
				break;
		}
		return lastLevel;
	}

	public int getCarRespectPrice() {
		int upgradePrice = 0;
		int idx=0;
		for (int i : carUpgrades) {
			// Sums every level from 0 to the current one, defaults included.
			for (int j = 0; j <= i; j++) {
				upgradePrice += Upgrade.getRespectPrice(price, idx,j);	
			}
			idx++;
		}
		
		return price + upgradePrice;
	}
	
	public int getCarTotalPrice() {
		int upgradePrice = 0;
		int idx=0;
		for (int i : carUpgrades) {
			for (int j = 0; j <= i; j++) {
				// Levels at or below the slot's default come with the car, so only levels above it
				// are charged: default 1 and current 3 charge levels 2 and 3.
				if (defaultUpgradeLevels[idx]<j) {
					upgradePrice += Upgrade.getPrice(price, idx,j);	
				}
			}
			idx++;
		}
		return price + upgradePrice;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getTime400m() {
		return time400m;
	}

	public void setTime400m(float time400m) {
		this.time400m = time400m;
	}

	public float getScreenX() {
		return screenX;
	}

	public void setScreenX(float screenX) {
		this.screenX = screenX;
	}

	/**
	 * Rebuilds the power curve and effects at once, so getPower sees the new level.
	 */
	public void setUpgrade(int id, int level) {
		carUpgrades[id]=level;
		applyUpgrades();
	}
	
	/**
	 * Copies one level per given entry, then reapplies all effects.
	 */
	public void setUpgrades(int[] upgrades) {
		for (int i = 0; i < upgrades.length; i++) {
			carUpgrades[i]=upgrades[i];			
		}
		applyUpgrades();
	}

}
