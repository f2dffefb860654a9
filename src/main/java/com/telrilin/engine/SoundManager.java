package com.telrilin.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

import com.telrilin.shortRaceing.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;

/**
 * Static sound facade: a SoundPool for short effects keyed by the SND_* indices and one
 * MediaPlayer for long tracks. All state is shared process-wide, so init, stopAll and
 * stopSoundPool act on every caller at once.
 */
public class SoundManager {

	private static final String LOG_TAG = SoundManager.class.getSimpleName();
	private static SoundPool mSoundPool;
	private static HashMap<Integer, Integer> soundPoolMap;
	private static int[] mStreamIDs;
	private static int mStreamNum;
	private static long mLastSound;
	private static Context mContext;
	private static boolean mInitComplete = false;
	private static final int MAX_STREAMS = 1024;
	private static final float MAX_VOLUME = 1.0f;
	private static float mVolume = MAX_VOLUME;
	public static float VOL_STEP = 0.1f;
	private static boolean mLoop = false;
	private static int mSoundId = -1;
	private static long mNextTimer = -1;

	public static long mLastSoundTime;
	private static MediaPlayer mp;
	// one timer thread serves every delayed sound
	private static final Timer mTimer = new Timer(true);

	/**
	 * Must be called prior to all others funcitons <br>
	 * Stores the class variables required to create the soundpool <br>
	 * also decodes the sounds in a seperate thread so the GUI thread isnt tied
	 * up <br>
	 * 
	 * @param context
	 */
	public static void init(final Context context) {
		// Repeat calls are ignored until stopAll or stopSoundPool clears the flag, so init must be
		// called again after either of them.
		if (mInitComplete) {
			return;
		}
		mContext = context;
		new Thread(new Runnable() {
			public void run() {
				// At most 6 pool sounds play at once; SoundPool decides what happens to a seventh.
				mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

				soundPoolMap = new HashMap<Integer, Integer>();
				mStreamIDs = new int[MAX_STREAMS];
				int i = 0;

				// Keys are assigned in load order starting at 0, so this sequence must match the
				// SND_* constants: engine 0, tires 1, gear 2, nitro 3, bov 4, bov2 5, turbo 6.
				soundPoolMap.put(
						i++,
						mSoundPool
								.load(mContext.getApplicationContext(),
										R.raw.race_8_4fun,
										1));

				soundPoolMap.put(
						i++,
						mSoundPool.load(mContext.getApplicationContext(),
								R.raw.tires_1, 1));

				soundPoolMap.put(
						i++,
						mSoundPool.load(mContext.getApplicationContext(),
								R.raw.gearchange, 1));

				soundPoolMap.put(
						i++,
						mSoundPool.load(mContext.getApplicationContext(),
								R.raw.nitro, 1));
				soundPoolMap.put(
						i++,
						mSoundPool.load(mContext.getApplicationContext(),
								R.raw.bov8, 1));

				soundPoolMap.put(
						i++,
						mSoundPool.load(mContext.getApplicationContext(),
								R.raw.bov10, 1));
				soundPoolMap.put(
						i++,
						mSoundPool.load(mContext.getApplicationContext(),
								R.raw.turbo, 1));
				// Set only after every load call has been queued; playSound returns early until
				// then.
				mInitComplete = true;
			}
		}).start();
	}

	public static final int SND_ENGINE = 0, SND_TIRES = 1, SND_GEAR = 2,
			SND_NITRO = 3, SND_BOV = 4, SND_BOV2 = 5, SND_TURBO = 6;

	public static void playSound(final int id, boolean loop, int delay) {
		// Calls arriving before the previous delay plus 20 ms has passed are dropped. For example,
		// delay 300 at uptime 1000 blocks further calls until uptime 1320.
		if (SystemClock.uptimeMillis() >= mNextTimer) {
			mNextTimer = SystemClock.uptimeMillis() + delay + 20;
			mTimer.schedule(new SoundTask(id, loop), delay);
		}

	}

	public static void playLongSound(int raw) {
		playLongSound(raw, false);
	}

	public static void playLongSound(int raw, boolean loop) {
		try {
			// The previous track is stopped and released before its player is replaced.
			stopLongSound();
			mp = MediaPlayer.create(mContext.getApplicationContext(), raw);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setVolume(mVolume, mVolume);
			mp.setLooping(loop);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The listener releases the player but the field keeps the reference, so a
					// later stop or pause hits a released player and the catch blocks absorb the
					// error.
					mp.stop();
					mp.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void stopLongSound() {
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		} catch (Exception e) {
		}
	}

	public static void pauseLongSound() {
		try {
			if (mp != null) {
				mp.pause();
			}
		} catch (Exception e) {
		}
	}

	public static void resumeLongSound(int raw, boolean loop) {
		try {
			if (mp != null) {
				mp.start();
			} else {
				// With no current player, resuming starts the track from the beginning instead.
				playLongSound(raw, loop);
			}
		} catch (Exception e) {
			playLongSound(raw, loop);
		}

	}

	/**
	 * Used to call all the play sound functions <br>
	 * A call made less than 100 ms after the previous played sound is
	 * skipped, so that multple sound instances stacked on top of each other
	 * arent noticed <br>
	 * 
	 * @param sound
	 * @param loop
	 */
	public static void playSound(final int sound, boolean loop) {
		if (!Options.getSound(mContext)) {
			return;
		}
		// Recorded before the readiness check, so it also changes when the pool is not loaded yet.
		mLastSoundTime = System.currentTimeMillis();
		if (mSoundPool == null || mStreamIDs == null || soundPoolMap == null
				|| !mInitComplete) {
			return;
		}

		mSoundId = sound;
		mLoop = loop;

		// A second request within 100 ms of the last accepted one is dropped, even when it is for
		// a different sound.
		if (SystemClock.uptimeMillis() - mLastSound >= 100) {

			mLastSound = SystemClock.uptimeMillis();
			try {
				if (mStreamNum < MAX_STREAMS) {
					// The stream ID is stored at the sound's index, not at mStreamNum, so setRate,
					// stopSound and setVolume address a sound by its SND_* value.
					mStreamIDs[sound] = mSoundPool.play(
							soundPoolMap.get(mSoundId), mVolume, mVolume, 1,
							mLoop ? -1 : 0, 1f);
				}
			} catch (Exception e) {
				// playback failures are ignored
			}
			mSoundId = -1;
		}
	}

	/**
	 * Plays a sound that is not set to loop, overloads playSound(int)
	 * 
	 * @param iSound
	 */
	public static void playSound(int iSound) {
		playSound(iSound, false);
	}

	/**
	 * Stops all sounds playing and releases the sound pool <br>
	 * used to stop all sounds when the game is paused <br>
	 * to restart the SoundManager after this is called you must call init() <br>
	 */
	public static void stopAll() {
		if (mSoundPool == null) {
			return;
		}

		// Loops over indices below mStreamNum, which this class only ever resets to 0.
		for (int i = 0; i < mStreamNum; i++) {
			mSoundPool.stop(mStreamIDs[i]);
		}

		mSoundPool.release();
		mSoundPool = null;
		// the released pool's stream IDs no longer play
		Arrays.fill(mStreamIDs, 0);
		mStreamNum = 0;
		mSoundId = -1;
		mInitComplete = false;
		stopLongSound();
	}

	public static void setMasterVolume(float iVol) {
		mVolume = iVol;
		if (mVolume < 0) {
			mVolume = 0;
		}
		if (mVolume > 1) {
			mVolume = 1;
		}
	}

	public static float getSoundVolume() {
		return mVolume;
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	public static void stopSoundPool() {
		if (mSoundPool == null) {
			return;
		}

		int i;
		for (i = 0; i < mStreamNum; i++) {
			mSoundPool.stop(mStreamIDs[i]);
		}
		// the released pool's stream IDs no longer play
		Arrays.fill(mStreamIDs, 0);
		mSoundPool.release();
		mSoundPool = null;
		mStreamNum = 0;
		mSoundId = -1;
		mInitComplete = false;
	}

	public static void setRate(int ptr, float rate) {
		if (mSoundPool != null) {
			mSoundPool.setRate(mStreamIDs[ptr], rate);
		}
	}

	public static void stopSound(int ptr) {
		if (mSoundPool != null) {
			mSoundPool.stop(mStreamIDs[ptr]);
			mStreamIDs[ptr] = 0;
			return;
		}
	}

	public static boolean isPlaying(int ptr) {
		// Non-zero only means an ID was stored and not cleared by stopSound; a one-shot sound that
		// has finished still reports true. Nothing plays before init's thread has made the array.
		if (mStreamIDs != null && mStreamIDs[ptr] != 0) {
			return true;
		}
		return false;
	}

	public static void setVolume(int ptr, float vol) {
		if (mSoundPool != null) {
			mSoundPool.setVolume(mStreamIDs[ptr], vol, vol);
		}
	}

	public static void setVolume(int ptr, float leftVol, float rightVol) {
		if (mSoundPool != null) {
			mSoundPool.setVolume(mStreamIDs[ptr], leftVol, rightVol);
		}
	}
}
