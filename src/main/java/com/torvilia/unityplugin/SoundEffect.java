package com.torvilia.unityplugin;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * 音效播放: sound files are loaded into a SoundPool and played by the id it gives.
 */
public class SoundEffect {
	SoundPool _soundPool = null;

	/**
	 * maxStreams caps how many sounds play at once; every sound goes to the music stream.
	 */
	public SoundEffect(int maxStreams, Activity activity) {
		_soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
	}

	public int loadSound(String fileName) {
		return _soundPool.load(fileName, 1);
	}

	public void playSound(int id, float rate) {
		// Full volume on both sides, priority 1, no loop.
		_soundPool.play(id, 1.0f, 1.0f, 1, 0, rate);
	}

	public void unloadSound(int id) {
		_soundPool.unload(id);
	}
}
