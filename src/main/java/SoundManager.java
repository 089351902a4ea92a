/*
 * Plays a fixed number of numbered sounds through MIDP media Players. loadSound stores each
 * sound's bytes, loop count, priority and media type, and builds a Player for it; requestPlay
 * queues a sound unless a higher-priority one is pending or playing; run then starts the queued
 * sound, stopping the current one first. Players live in a five-entry least-recently-used cache
 * mapped through cacheSlots, so at most five sounds hold a Player at once. State-changing methods
 * synchronize on the instance, and shutdown releases every sound and disables playback for good.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager implements Runnable {
	private GameEngine game;
	private int soundCount;
	private volatile boolean stopped;
	private int pendingIndex;
	private int playingIndex;
	private byte[][] soundData;
	private int[] loopCounts;
	private int[] priorities;
	private byte[] mediaTypes;
	private Player[] playerCache;
	/**
	 * Per-sound index into playerCache, or -1 when that sound has no cached Player.
	 */
	private int[] cacheSlots;
	private Player currentPlayer;
	private static final int CACHE_SIZE = 5;

	public synchronized void shutdown() {
		if (!stopped) {
			stopped = true;
			release(-1);
		}
	}

	public boolean isEnabled() {
		game.syncSettings(false);
		return !stopped && game.soundEnabled;
	}

	public void setEnabled(boolean enabled) {
		if (isEnabled() != enabled) {
			stop(-1);
			game.soundEnabled = enabled;
			game.syncSettings(true);
		}
	}

	public static String getMimeType(byte soundType) {
		if (soundType == 1) {
			return "audio/x-wav";
		} else if (soundType == 8) {
			return "audio/x-tone-seq";
		} else if (soundType == 10) {
			return "audio/x-smaf";
		} else {
			return "audio/midi";
		}
	}

	public synchronized void run() {
		int pending;
		if (!isEnabled() || (pending = pendingIndex) < 0) {
			return;
		}

		if (playingIndex >= 0) {
			stop(0);
		}

		// Clearing the request before building the Player means a failed prefetch or start drops
		// it rather than retrying on the next run.
		pendingIndex = -1;
		Player player;
		if ((player = getPlayer(pending)) == null) {
			return;
		}

		try {
			player.prefetch();
		} catch (Throwable ignored) {
			return;
		}

		try {
			player.setMediaTime(0L);
		} catch (Throwable ignored) {
		}

		try {
			player.setLoopCount(loopCounts[pending]);
		} catch (Throwable ignored) {
		}

		try {
			player.start();
		} catch (Throwable ignored) {
			return;
		}

		playingIndex = pending;
		currentPlayer = player;
	}

	// Players are kept in a small cache; the most recently used one sits in the last slot.
	private synchronized Player getPlayer(int index) {
		if (soundData[index] == null) {
			return null;
		}

		int slot = cacheSlots[index];
		Player player = null;
		// A miss evicts slot 0, the least recently used entry, whose sound's index falls to -1 in
		// the shift below.
		if (slot < 0) {
			slot = 0;
			int hadCached;
			if ((hadCached = playerCache[0] != null ? 1 : 0) != 0) {
				playerCache[0].close();
				playerCache[0] = null;
			}

			try {
				player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), getMimeType(mediaTypes[index]));
				player.realize();
				player.prefetch();
			} catch (Throwable ignored) {
				if (player != null) {
					player.close();
				}
				// The shift is skipped on failure, so the evicted sound's slot-0 entry is cleared
				// here instead.
				if (hadCached != 0) {
					for (int i = 0; i < soundCount; i++) {
						if (cacheSlots[i] == 0) {
							cacheSlots[i] = -1;
							return null;
						}
					}
					return null;
				}
				return null;
			}
		} else {
			player = playerCache[slot];
		}

		// Entries above the used slot move down one place; e.g. reusing slot 2 moves slots 3 and 4
		// to 2 and 3, and each index of 2 or more drops by one before the chosen sound is set to
		// 4.
		for (int i = slot + 1; i < playerCache.length; i++) {
			playerCache[i - 1] = playerCache[i];
		}

		for (int i = 0; i < soundCount; i++) {
			if (cacheSlots[i] >= slot) {
				cacheSlots[i]--;
			}
		}

		cacheSlots[index] = CACHE_SIZE - 1;
		playerCache[CACHE_SIZE - 1] = player;
		return player;
	}

	public synchronized void loadSound(int index, int resId, int loopCount, int priority) {
		if (stopped) {
			return;
		}

		loopCounts[index] = loopCount;
		priorities[index] = priority;
		try {
			byte[] data = game.loadResource(resId);
			// The type table is indexed by the low 10 bits of the resource id.
			mediaTypes[index] = game.resourceTypes[resId & 0x3ff];
			soundData[index] = data;
			// Building the Player at load time caches it, so the first play can start without
			// creating it.
			getPlayer(index);
		} catch (Throwable ignored) {
		}
	}

	public synchronized void release(int index) {
		if (index == -1) {
			for (int i = 0; i < soundCount; i++) {
				release(i);
			}
			return;
		}

		int slot;
		if (soundData[index] != null && (slot = cacheSlots[index]) >= 0) {
			if (playingIndex == index || pendingIndex == index) {
				stop(0);
			}

			playerCache[slot].close();
			playerCache[slot] = null;

			// Older entries in slots 0 to slot-1 shift up to fill the gap and their indices rise
			// by one, leaving slot 0 empty; e.g. releasing slot 3 moves slots 0 to 2 into 1 to 3.
			for (int i = slot; i > 0; i--) {
				playerCache[i] = playerCache[i - 1];
			}

			for (int i = 0; i < cacheSlots.length; i++) {
				if (cacheSlots[i] >= 0 && cacheSlots[i] < slot) {
					cacheSlots[i]++;
				}
			}

			cacheSlots[index] = -1;
			playerCache[0] = null;
		}

		soundData[index] = null;
	}

	public synchronized void requestPlay(int unused, int index) {
		if (isEnabled() && soundData[index] != null) {
			// A request is dropped when the pending or the started sound has strictly higher
			// priority; equal priority replaces it.
			if (pendingIndex >= 0 && priorities[pendingIndex] > priorities[index]) {
				return;
			}

			int playing = playingIndex;
			Player player;
			if ((player = currentPlayer) != null && player.getState() == Player.STARTED && priorities[playing] > priorities[index]) {
				return;
			}

			pendingIndex = index;
		}
	}

	public synchronized void stop(int unused) {
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() == Player.STARTED) {
					currentPlayer.stop();
				}
			} catch (Throwable ignored) {
			}
			currentPlayer = null;
		}
		// Both indices reset even when no Player exists, which cancels any queued request.
		pendingIndex = -1;
		playingIndex = -1;
	}

	public SoundManager(GameEngine engine, int count) {
		game = engine;
		pendingIndex = -1;
		playingIndex = -1;
		soundCount = count;
		loopCounts = new int[count];
		priorities = new int[count];
		mediaTypes = new byte[count];
		soundData = new byte[count][];
		playerCache = new Player[CACHE_SIZE];
		cacheSlots = new int[count];

		// Every sound starts with no cached Player.
		for (int i = count - 1; i >= 0; i--) {
			cacheSlots[i] = -1;
		}

		game.soundManager = this;
	}
}
