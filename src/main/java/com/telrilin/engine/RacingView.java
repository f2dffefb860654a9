/*
 * Runs the racing game's single surface: it owns the current screen object and the rendering
 * engine, forwards touch and frame callbacks to that screen, and keeps the player's profile (cash,
 * respect, owned car settings, statistics) in memory and in a private save file. Construction
 * loads the car catalogue bytes and the save file, then starts on the main menu; the engine itself
 * is only built once the surface exists. Screens switch through setNewView, which stops the old
 * engine and builds a fresh one on a background thread. Every profile change made through the
 * listener methods is followed by a full rewrite of the save file.
 */
package com.telrilin.engine;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telrilin.shortRaceing.R;
import com.telrilin.shortRaceing.menus.MainMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RacingView extends SurfaceView implements SurfaceHolder.Callback, Engine.EngineListener, ViewListener {

	public static final int CAR_TYPE_BMW_M3                     = 0;
	public static final int CAR_TYPE_MB_63                      = 1;
	public static final int CAR_TYPE_PORCHE_911                 = 2;
	public static final int CAR_TYPE_TOYOTA_SUPRA               = 3;
	public static final int CAR_TYPE_LOTUS_ELISE                = 4;
	public static final int CAR_TYPE_DODGE_CHALLENGER           = 5;
	public static final int CAR_TYPE_RENO_CLIO                  = 6;
	public static final int CAR_TYPE_MAZDA_RX8                  = 7;
	public static final int CAR_TYPE_ALFA_ROMEO_V6              = 8;
	public static final int CAR_TYPE_GOLF_GTI                   = 9;
	public static final int CAR_TYPE_FORD_MUSTANG               = 10;
	public static final int CAR_TYPE_NISSAN_SKYLINE             = 11;
	public static final int CAR_TYPE_LAMBORGINI_GALADO          = 12;
	public static final int CAR_TYPE_ALFA_ROMEO_BC              = 13;
	public static final int CAR_TYPE_ASTON_MARTIN_ONE_77        = 14;
	public static final int CAR_TYPE_BMW_M6                     = 15;
	public static final int CAR_TYPE_BRABUS_700_BITURBO         = 16;
	public static final int CAR_TYPE_CALLAWAY_C16               = 17;
	public static final int CAR_TYPE_FERRARI_599_GTO            = 18;
	public static final int CAR_TYPE_FERRARI_599_NOVITEC_ROSSO  = 19;
	public static final int CAR_TYPE_AUDI_R8_V10_MTM_BITURBO    = 20;
	public static final int CAR_TYPE_GUMPERT_APOLLO_SPORT       = 21;

	private static final int distance400m = 400;

	public static final int UPGRADE_TYPE_AMOUNT = 6;

	public static final int PLAYER_START_CASH = 15000;

	private int playersCash = PLAYER_START_CASH;
	private int playersRespect = 0;

	public int totalRaces         = 0;
	public int wonRaces           = 0;
	public int carPurchased       = 0;
	public int upgradesInstalled  = 0;
	public int respectPointsEarned  = 0;
	public int cashEarned           = 0;
	public int perfectShifts        = 0;
	public int totalMeters          = 0;
	public float best400mTime       = Float.NaN;
	public float best800mTime       = Float.NaN;

	public int selectedSettingType = -1;
	public ArrayList<CarSetting> playerCars = new ArrayList<CarSetting>();

	/**
	 * Raw bytes of the car catalogue asset, kept so getCar can parse the catalogue again from the
	 * start on each call.
	 */
	byte[] data;
	
	Engine e;	
	Handler handler = new Handler ();
	GeneralView view;
	
	ArrayList<Car> carModels = new ArrayList<Car> ();

	
	@Override
	public CarSetting getSelectedCar () {
		for (CarSetting c : playerCars) {
			if (c.idx == selectedSettingType) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Failures in either load are only printed, so a missing save file leaves the starting
	 * defaults (15000 cash, no cars, no selection).
	 */
	public RacingView(Context context) {
		super(context);
		getHolder().addCallback(this);
		
		try {
			loadCars (getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			loadPlayerData ();
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		
		
		view = new MainMenuView();
		MainMenu.setAdVisisble (false);
	}
	
	public void touchDown (float x, float y) {		
		view.touchDown(e, x, y);
	}

	public void touchUp (float x, float y) {
		view.touchUp(e, x, y);
	}

	public void process (long time) {
		view.process(e, time);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * On the first creation the engine is built for the current view with a loading screen; on
	 * later creations the existing engine is resumed instead of rebuilt.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (e == null) {
			startNewView(view, true);		
		} else {
			e.resume ();
		}
	}

	private void savePlayerData () throws IOException {
		String fileName = "save.dat";
		// Only an initial capacity for the buffer, which grows as needed; it counts the count
		// byte, 14 bytes per car, two ints, the selection byte, eight statistic ints and two
		// floats, so two cars give 1 + 28 + 4 + 4 + 1 + 32 + 8 = 78.
		int fileSize = 1 + playerCars.size() * 14 + 4 + 4 + 1 + 4 * 8 + 8;
		ByteArrayOutputStream baos = new ByteArrayOutputStream (fileSize); 
		DataOutputStream dataOut = new DataOutputStream (baos);
		// The car count is written as one byte, so the layout written here must stay in step field
		// by field with loadPlayerData.
		dataOut.write((byte)playerCars.size());
		for (CarSetting c : playerCars) {
			c.save (dataOut);
		}
		dataOut.writeInt (playersCash);
		dataOut.writeInt (playersRespect);
		dataOut.writeByte (selectedSettingType);
		dataOut.writeInt (totalRaces);
		dataOut.writeInt (wonRaces);
		dataOut.writeInt (carPurchased);
		dataOut.writeInt (upgradesInstalled);
		dataOut.writeInt (respectPointsEarned);
		dataOut.writeInt (cashEarned);
		dataOut.writeInt (perfectShifts);
		dataOut.writeInt (totalMeters);
		dataOut.writeFloat (best400mTime);
		dataOut.writeFloat (best800mTime);
		dataOut.close();
		byte[] data = baos.toByteArray ();		
		FileOutputStream fileOutput = getContext ().openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			fileOutput.write (data, 0, data.length);
		} finally {
			fileOutput.close();
		}
	}
	
	/**
	 * Reads the fields in exactly the order savePlayerData writes them; if the file does not
	 * exist, openFileInput throws before any field is touched.
	 */
	private void loadPlayerData () throws IOException {
		String fileName = "save.dat";
		FileInputStream fileInput = getContext().openFileInput(fileName);
		
		byte[] data = new byte [fileInput.available()];			
		fileInput.read (data, 0, data.length);
		fileInput.close();
		
		ByteArrayInputStream byteInput = new ByteArrayInputStream (data);
		
		DataInputStream dataIn = new DataInputStream (byteInput);
		int cars = dataIn.readByte ();
		playerCars.clear();
		for (int i = 0; i < cars; i++) {
			CarSetting car = new CarSetting ();
			car.read (dataIn);
			playerCars.add(car);
		}
		playersCash = dataIn.readInt();
		playersRespect = dataIn.readInt();
		selectedSettingType = dataIn.readByte();
		totalRaces = dataIn.readInt();
		wonRaces = dataIn.readInt();
		carPurchased = dataIn.readInt();
		upgradesInstalled = dataIn.readInt();
		respectPointsEarned = dataIn.readInt();
		cashEarned = dataIn.readInt();
		perfectShifts = dataIn.readInt();
		totalMeters = dataIn.readInt();
		best400mTime = dataIn.readFloat();
		best800mTime = dataIn.readFloat();
	}
	
	/**
	 * Runs on a new thread: the old view is unloaded against the old engine, then an 800 by 480
	 * engine is built with this object as its listener so touch and frame events reach the new
	 * view, and the view is initialised before the engine starts.
	 */
	private void startNewView (final GeneralView view, final boolean showLoadingScreen) {
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {	
					if (e != null && RacingView.this.view != null) {
						RacingView.this.view.unloadView(e);
					}
					RacingView.this.view = view;
					e = new Engine (getContext(), getHolder(), 800, 480);
					e.showLoadingScreen(showLoadingScreen);
					e.setEngineListener(RacingView.this);
					
					e.setLoadingImage("graphics/loading.jpg");
					e.setBackgroundColor (Color.GRAY);
					view.init(e, getContext(), RacingView.this);
					e.start ();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (e != null) {
			e.pause ();
		}
	}
	
	public Thread getThread () {
		return e != null ? e.getEngineThread() : null;
	}	
	public Engine getEngine () {
		return e;
	}

	/**
	 * Frees the engine and drops it, so the next surfaceCreated builds a new one through
	 * startNewView.
	 */
	public void clearEngine () {
		e.freeMemory ();
		e = null;
	}

	@Override
	public void setNewView (final GeneralView view, final boolean showLoadingScreen) {
		try {
			// swallow input while the old engine shuts down
			e.setEngineListener(new Engine.EngineListener () {
				@Override public void touchUp(float x, float y) {
				}
				@Override public void touchDown(float x, float y) {
				}
				@Override public void process(long time) {
				}
			});
			// The old engine is stopped before startNewView builds the next one.
			e.stopAndExit ();
			startNewView (view, showLoadingScreen);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Returns true only when the main menu is already showing; otherwise it switches to the main
	 * menu without a loading screen and returns false.
	 */
	public boolean back() {
		if (view instanceof MainMenuView) {
			return true;
		} else {
			setNewView(new MainMenuView(), false);
			MainMenu.setAdVisisble(false);
			return false;
		}
	}
	
	@Override
	public void buyNewCar(Car sample, int cash, int respect) {
		try {
			// Passing a null engine makes getCar return a fresh catalogue copy of the car without
			// loading any textures; its type and upgrades seed the new owned setting.
			Car mySample = getCar (null, sample.getType());
			playerCars.add(new CarSetting (mySample.getType(), mySample.getUpgrades()));
			playersCash -= cash;
			playersRespect -= respect;
			carPurchased++;
			// Any exception, including a type that getCar cannot find, is swallowed, and nothing
			// is saved.
			save ();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void sellCar(int type, int cash) {
		playersCash += cash;
		CarSetting selectedCar = null;
		for (CarSetting c : playerCars) {
			if (c.idx == type) {
				selectedCar = c;
				break;
			}
		}
		playerCars.remove(selectedCar);
		save ();
	}
	
	@Override
	public void upgradeCar(int carType, int upgradeType, int cash, int respect) {
		CarSetting selectedCar = null;
		for (CarSetting c : playerCars) {
			if (c.idx == carType) {
				selectedCar = c;
				break;
			}
		}
		upgradesInstalled++;
		selectedCar.upgrade (upgradeType);
		playersCash -= cash;
		playersRespect -= respect;
		save ();
	}
	
	@Override
	public void raceFinished(boolean won, int cashIncome, int respectIncome, int distance, int perfectShifts, float time) {
		totalRaces++;
		if (won) {
			wonRaces++;
		}
		cashEarned += cashIncome;
		playersCash += cashIncome;
		respectPointsEarned += respectIncome;
		playersRespect += respectIncome;
		
		// Only a distance of exactly 400 updates the 400 m best; any other distance counts toward
		// the 800 m best.
		if (distance400m == distance) {
			// NaN or a negative value means no best time yet, so the first result is taken as is;
			// for example, NaN then 12.5 stores 12.5, and a later 13.0 keeps 12.5.
			if (Float.isNaN(best400mTime) || best400mTime < 0.0f) {
				best400mTime = time;
			} else {
				if (time < best400mTime) {
					best400mTime = time;
				}
			}
		} else {
			if (Float.isNaN(best800mTime) || best800mTime < 0.0f) {
				best800mTime = time;
			} else {
				if (time < best800mTime) {
					best800mTime = time;
				}
			}
		}
		totalMeters += distance;
		// The parameter hides the field of the same name, so this adds the race's count to the
		// running total.
		this.perfectShifts += perfectShifts;
		save ();
	}
	
	/**
	 * Tries the full rewrite of the save file up to three times, stopping at the first success; if
	 * all three fail, the errors are only printed.
	 */
	private void save () {
		int maxTry = 3;
		int counter = 0;
		boolean saveDone = false;
		while (!saveDone && counter < maxTry) {
			counter++;
			saveDone = true;
			try {
				savePlayerData ();
			} catch (Exception e) {
				saveDone = false;
				e.printStackTrace ();			
			}
		}		
	}
	
	@Override
	public int getPlayerCash() {
		return playersCash;
	}
	
	@Override
	public int getPlayerRespectPoints() {
		return playersRespect;
	}

	@Override
	public ArrayList<CarSetting> getPlayerCars() {
		// Returns the live list, so changes made by callers affect what is saved next.
		return playerCars;
	}

	@Override
	public void setSelectedCar(int v) {
		selectedSettingType = v;
		save ();
	}
	
	@Override
	public Car getCar(Engine e, int idx) throws IOException {
		ByteArrayInputStream byteInput = new ByteArrayInputStream (data);
		DataInputStream dis = new DataInputStream (byteInput);
		// car count is stored little-endian
		int amount = (dis.readByte() & 0xFF) + (dis.readByte() << 8) + (dis.readByte() << 16) + (dis.readByte() << 24);
		for (int i = 0; i < amount; i++) {
			Car car = Car.getCar (dis, i);
			if (i == idx) {
				// With an engine, the body and wheel disk textures are registered under the car's
				// name and its name plus the disk suffix, each only if not already present.
				if (e != null) {
					if (e.getTexture(car.carName) == null) {
						e.addTexture(car.carName, "graphics/cars/"+car.carName+".png");
					}
					if (e.getTexture(car.carName+"_Disk") == null) {
						e.addTexture(car.carName+"_Disk", "graphics/cars/"+car.carName+"_Disk.png").setOneSizeResize ();				
					}
				}
				return car;
			}
		}	
		return null;
	}

	@Override
	public ArrayList<Car> getAllCars() {
		return carModels;
	}
	
	/**
	 * Fills data and carModels from the asset named by a string resource; errors are printed,
	 * which can leave the catalogue empty or only partly read.
	 */
	private void loadCars (Context context) throws IOException {
		try {
			InputStream is = context.getAssets().open(context.getString(R.string.carBinFileName));
			data = new byte [is.available()];			
			is.read(data);
			is.close();
			ByteArrayInputStream byteInput = new ByteArrayInputStream (data);
			DataInputStream dis = new DataInputStream (byteInput);
			int amount = (dis.readByte() & 0xFF) + (dis.readByte() << 8) + (dis.readByte() << 16) + (dis.readByte() << 24);
			for (int i = 0; i < amount; i++) {
				Car car = Car.getCar (dis, i);
				carModels.add(car);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the bytes as an octet stream on a background thread, making one attempt; a non-200
	 * response or an exception only clears the success flag, and the connection is always closed.
	 */
	public static void sendRaceData (final int level, final int distance, final byte[] data) {
		new Thread(new Runnable () {
			@Override
			public void run() {
				int maxTry = 1;
				int counter = 0;
				boolean saveDone = false;
				String address = "http://127.0.0.1";
				String uri = String.format(address, level, distance + 1);
				while (!saveDone && counter < maxTry) {
					counter++;
					saveDone = true;
					HttpURLConnection connection = null;
					try {
						URL httpAccess = new URL (uri);
						connection = (HttpURLConnection)httpAccess.openConnection();
						connection.setDoOutput (true);
						connection.setRequestProperty("Content-Type", "application/octet-stream");
						connection.setRequestProperty("Content-Length", String.valueOf(data.length));
						connection.setRequestMethod("POST");
						connection.connect();
			            OutputStream out = connection.getOutputStream();
						out.write(data);
						out.close();
						int responseCode=connection.getResponseCode();
						if (responseCode != HttpURLConnection.HTTP_OK) {
							saveDone = false;
						}
					} catch (Exception e) {
						saveDone = false;
					} finally {
						if (connection != null) connection.disconnect();
					}
				}
			}
		}).start();
	}

	
	/**
	 * Blocks the calling thread; it returns null on a non-200 response, a declared length over 150
	 * bytes or any exception, and otherwise returns the body, read until read returns nothing
	 * more.
	 */
	public static byte[] getRaceData (int level, int distance) {
		byte[] refData = null;
		int maxTry = 1;
		int counter = 0;
		boolean success = false;
		String address = "http://127.0.0.1";
		String uri = String.format(address, level, distance + 1);
		while (!success && counter < maxTry) {
			counter++;
			success = true;
			HttpURLConnection connection = null;
			try {
				URL httpAccess = new URL (uri);
				connection = (HttpURLConnection)httpAccess.openConnection();
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					success = false;
					refData = null;
				} else {
					InputStream is = connection.getInputStream();
					int len, total = 0;
					int dataLen = connection.getContentLength();
					if (dataLen > 150) {
						success = false;
						refData = null;
					} else {
						refData = new byte [dataLen];
						do {
							len = is.read(refData, total, refData.length - total);
							total += len;
						} while (len > 0);
						is.close();
					}
				}
			} catch (Exception e) {
				success = false;
			} finally {
				if (connection != null) connection.disconnect();
			}
		}
		return refData;
	}

	/**
	 * Copies the counters into a new object, so later races do not change a statistic already
	 * handed out; bossDefeated is always 0.
	 */
	@Override
	public PlayerStatistic getPlayerStatistic() {
		PlayerStatistic result = new PlayerStatistic ();

		result.totalRaces      = totalRaces;
		result.wonRaces        = wonRaces;
		result.carPurchased    = carPurchased;       
		result.upgradesInstalled  = upgradesInstalled;
		result.respectPointsEarned  = respectPointsEarned;
		result.cashEarned           = cashEarned;    
		result.perfectShifts        = perfectShifts;
		result.totalMeters          = totalMeters;     
		result.best400mTime         = best400mTime;
		result.best800mTime         = best800mTime;
		result.bossDefeated         = 0;
		
		return result;
	}
	
	@Override
	public Handler getViewHandler() {
		return handler;
	}

}
