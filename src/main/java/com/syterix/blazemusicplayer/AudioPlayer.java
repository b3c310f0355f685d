/*
 * Presents two MediaPlayer instances as one MediaPlayer so one track can fade into the next. Calls
 * go to the player at currentPlayer, or to both while a cross-fade runs. A thread started in the
 * constructor polls under this object's lock: when cross-fading is on and the current track has
 * less than crossFadeDurationMillis left, it asks the OnStartCrossFadeListener to load the other
 * player, prepares and starts it, swaps currentPlayer, then moves both volumes by the new track's
 * position until the fade ends and the old player is reset. release() ends that thread.
 */
package com.syterix.blazemusicplayer;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, Runnable {

	/**
	 * Index 0 or 1 into mediaPlayers; Math.abs(currentPlayer - 1) gives the other one, so 0 gives
	 * 1 and 1 gives 0.
	 */
	private int currentPlayer;
	private MediaPlayer mediaPlayers[] = new MediaPlayer[2];
	/**
	 * Volatile because the polling thread reads these while other threads set them. Once
	 * canCrossFade is false nothing sets it back to true, since startCrossFade, its only other
	 * writer, runs only while it is true.
	 */
	private volatile boolean crossFade, canCrossFade = true, isCrossFading;
	private int crossFadeDurationMillis = 5000;

	/**
	 * Last volumes passed to setVolume; the fade multiplies these, so neither player is driven
	 * above them.
	 */
	private float leftVolume = 1f;
	private float rightVolume = 1f;

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private OnStartCrossFadeListener onStartCrossFadeListener;

	private final Thread mThread = new Thread(this);

	public AudioPlayer() {
		super();
		mediaPlayers[0] = new MediaPlayer();
		mediaPlayers[1] = new MediaPlayer();

		mediaPlayers[0].setOnPreparedListener(this);
		mediaPlayers[1].setOnPreparedListener(this);
		mediaPlayers[0].setOnCompletionListener(this);
		mediaPlayers[1].setOnCompletionListener(this);
		// Puts the second player on the first player's audio session, so both report one id.
		mediaPlayers[1].setAudioSessionId(mediaPlayers[0].getAudioSessionId());

		currentPlayer = 0;
		crossFade = false;
		isCrossFading = false;
		// The polling loop runs from here on, before any data source is set; while crossFade is
		// false it only waits.
		mThread.start();
	}

	@Override
	public void setDataSource(String path) throws IOException {
		// Loads only the current player; the other one is loaded through OnStartCrossFadeListener.
		mediaPlayers[currentPlayer].setDataSource(path);
	}

	@Override
	public synchronized void run() {
		float fadeInFraction, fadeOutFraction;
		// The loop ends only after release() sets the array to null. It waits rather than sleeps,
		// so release() takes the lock between passes, never in the middle of one.
		while (mediaPlayers != null) {
			if (crossFade && canCrossFade) {
				if (isCrossFading) {
					// The fraction comes from the incoming track, since currentPlayer was swapped
					// when the fade began. With 5000 ms, at 1000 ms the new track plays at 0.2 and
					// the old one at 0.8 of the stored volumes.
					fadeInFraction = (getCurrentPosition() / (float) crossFadeDurationMillis);
					fadeOutFraction = 1f - fadeInFraction;
					if (fadeInFraction <= 1) {
						mediaPlayers[currentPlayer].setVolume(leftVolume * fadeInFraction, rightVolume * fadeInFraction);
						mediaPlayers[Math.abs(currentPlayer - 1)].setVolume(leftVolume * fadeOutFraction, rightVolume * fadeOutFraction);
						waitFor(100);
					} else {
						endCrossFade();
					}
				} else if (isPlaying() && (getDuration() - getCurrentPosition()) < crossFadeDurationMillis) {
					// Reached when playing with less than the fade length left: a 180000 ms track
					// at 176000 ms has 4000 ms left, under 5000, so the fade starts.
					try {
						startCrossFade();
					} catch (IOException e) {
						// The next track did not load, so fading stops as for a false listener.
						e.printStackTrace();
						canCrossFade = false;
					}
				} else {
					waitFor(500);
				}
			} else {
				waitFor(500);
			}
		}
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		mediaPlayers[currentPlayer].prepare();
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		mediaPlayers[currentPlayer].prepareAsync();
	}

	@Override
	public void start() throws IllegalStateException {
		// While fading both players hold a track, so both are started; otherwise only the current
		// one, and stop, pause and reset follow the same rule.
		if (isCrossFading) {
			mediaPlayers[0].start();
			mediaPlayers[1].start();
		} else {
			mediaPlayers[currentPlayer].start();
		}
	}

	@Override
	public void stop() throws IllegalStateException {
		if (isCrossFading) {
			mediaPlayers[0].stop();
			mediaPlayers[1].stop();
		} else {
			mediaPlayers[currentPlayer].stop();
		}
	}

	@Override
	public void pause() throws IllegalStateException {
		if (isCrossFading) {
			mediaPlayers[0].pause();
			mediaPlayers[1].pause();
		} else {
			mediaPlayers[currentPlayer].pause();
		}
	}

	@Override
	public boolean isPlaying() {
		// MediaPlayer's own constructor asks for this, the position and the session id before the
		// players exist, so the inherited player answers then.
		return mediaPlayers == null ? super.isPlaying() : mediaPlayers[currentPlayer].isPlaying();
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		// Seeking drops the fade, resetting the old player, and then applies to the incoming
		// track.
		if (isCrossFading) {
			endCrossFade();
		}
		mediaPlayers[currentPlayer].seekTo(msec);
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayers == null ? super.getCurrentPosition() : mediaPlayers[currentPlayer].getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mediaPlayers[currentPlayer].getDuration();
	}

	@Override
	public synchronized void release() {
		// After this the array is null: the run loop exits, and any later call throws.
		super.release();
		mediaPlayers[0].release();
		mediaPlayers[1].release();
		mediaPlayers[0] = null;
		mediaPlayers[1] = null;
		mediaPlayers = null;
	}

	@Override
	public void reset() {
		if (isCrossFading) {
			mediaPlayers[0].reset();
			mediaPlayers[1].reset();
		} else {
			mediaPlayers[currentPlayer].reset();
		}
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		mediaPlayers[0].setAudioStreamType(streamtype);
		mediaPlayers[1].setAudioStreamType(streamtype);
	}

	@Override
	public void setLooping(boolean looping) {
		mediaPlayers[0].setLooping(looping);
		mediaPlayers[1].setLooping(looping);
	}

	@Override
	public boolean isLooping() {
		return mediaPlayers[0].isLooping() || mediaPlayers[1].isLooping();
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;

		mediaPlayers[0].setVolume(leftVolume, rightVolume);
		mediaPlayers[1].setVolume(leftVolume, rightVolume);
	}

	@Override
	public void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
		mediaPlayers[0].setAudioSessionId(sessionId);
		mediaPlayers[1].setAudioSessionId(sessionId);
	}

	@Override
	public int getAudioSessionId() {
		// Keeps both players on one session by copying the first player's id onto the second.
		// Before the players exist, the inherited player answers (see isPlaying).
		if (mediaPlayers == null) {
			return super.getAudioSessionId();
		}
		final int playerSessionId1 = mediaPlayers[0].getAudioSessionId();
		final int playerSessionId2 = mediaPlayers[1].getAudioSessionId();
		if (playerSessionId1 != playerSessionId2) {
			mediaPlayers[1].setAudioSessionId(playerSessionId1);
		}
		return playerSessionId1;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		this.onPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.onCompletionListener = listener;
	}

	public void setOnStartCrossFadeListener(OnStartCrossFadeListener listener) {
		this.onStartCrossFadeListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mediaPlayers[0].setOnErrorListener(listener);
		mediaPlayers[1].setOnErrorListener(listener);
	}

	public void setCrossFade(boolean crossFade) {
		// Takes effect on the polling thread's next pass, which comes within about 500 ms.
		this.crossFade = crossFade;
	}

	public void setCrossFadeDurationMillis(int crossFadeDurationMillis) {
		// Serves both as the time left that starts a fade and as the divisor for the fade
		// fraction.
		this.crossFadeDurationMillis = crossFadeDurationMillis;
	}

	public interface OnStartCrossFadeListener {
		/**
		 * Receives the idle other player to load; returning true lets the fade go on, while false
		 * stops all later fades.
		 */
		public boolean onStartCrossFade(MediaPlayer mediaPlayer);
	}

	/* Private Interface =========================================================================*/

	private void startCrossFade() throws IOException {
		// A missing listener counts as false. A true answer means the other player has a data
		// source and can be prepared.
		canCrossFade = this.onStartCrossFadeListener != null && this.onStartCrossFadeListener.onStartCrossFade(mediaPlayers[Math.abs(currentPlayer - 1)]);
		if (canCrossFade) {
			// Prepares synchronously on the polling thread; an IOException reaches run, which
			// turns fading off.
			mediaPlayers[Math.abs(currentPlayer - 1)].prepare();
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(mediaPlayers[Math.abs(currentPlayer - 1)]);
			}
			// Swapped before starting, so getCurrentPosition and getDuration now report the
			// incoming track.
			currentPlayer = Math.abs(currentPlayer - 1);
			mediaPlayers[currentPlayer].start();
			// Only now are both players loaded, so start, stop and pause may act on both.
			isCrossFading = true;
		}
	}

	/**
	 * Must be called holding this object's lock, as run does; wait then frees the lock so release
	 * can run. An interrupt only ends the wait early.
	 */
	private void waitFor(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Resets the outgoing player to idle so it can take the next track's data source.
	 */
	private void endCrossFade() {
		isCrossFading = false;
		mediaPlayers[Math.abs(currentPlayer - 1)].reset();
	}

	/* Listeners/Callbacks =======================================================================*/

	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}
}
