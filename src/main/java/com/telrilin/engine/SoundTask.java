package com.telrilin.engine;

import java.util.TimerTask;

/**
 * A sound delayed by SoundManager.playSound(id, loop, delay): plays it when the timer runs it.
 */
public class SoundTask extends TimerTask {
	private final int id;
	private final boolean loop;

	public SoundTask(int id, boolean loop) {
		this.id = id;
		this.loop = loop;
	}

	@Override
	public void run() {
		SoundManager.playSound(id, loop);
	}
}
