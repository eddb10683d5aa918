/*
 * Plays audio files, alert sounds with vibration, and text-to-speech for a native owner identified
 * by nativePtr, reporting back through the three static native callbacks. The constructor builds
 * two MediaPlayers, one on the music stream for audio and one on the notification stream for
 * alerts, each with its own focus listener, and registers for lifecycle events. initTts must
 * complete before playText or isTextPlaybackSupported are used, because both need tts, and
 * playText also needs textFocusListener. Text is cut into chunks of at most 300 characters and
 * spoken one chunk at a time, each completion queuing the next until the chunk whose id equals
 * lastUtteranceIndex. Audio focus is requested before each start and given up on completion, stop
 * or loss. onStop halts playback unless asked to keep it, and freeResources releases everything.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class MultimediaToolsImpl
	implements App.LifecycleListener
{

	/**
	 * The position is passed in whole seconds, from milliseconds divided by 1000.
	 */
	static native void NativePlayAudioComplete(long nativePtr, int position);
	static native void NativeTtsInitialized(long nativePtr);
	static native void NativeOnPlayTextComplete(long nativePtr);

	private long nativePtr;

	/**
	 * Holds the TTSUtteranceProgressListener built by reflection in initTts; it stays null when
	 * that branch is not taken or fails.
	 */
	private Object progressListener;

	/**
	 * tempFile is the file made by requestTempFilePath. playAudio copies it into
	 * pendingDeleteFile, which is deleted when that playback completes, is stopped or transiently
	 * loses focus.
	 */
	private File tempFile;
	private File pendingDeleteFile;

	private MediaPlayer audioPlayer;

	/**
	 * utteranceIndex is the index of the next chunk to queue, and lastUtteranceIndex is the id
	 * whose completion ends text playback.
	 */
	private List<String> textChunks;
	private boolean keepAudioOnStop, keepTextOnStop;

	private TextToSpeech tts;
	private AudioManager audioManager =
		(AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
	private int utteranceIndex, lastUtteranceIndex;

	/**
	 * The four-argument speak, looked up on Lollipop and later; while it is null, speakNextChunk
	 * uses the older HashMap overload.
	 */
	private Method speakMethod;

	/**
	 * textFocusListener has no player and is created only in initTts's onInit.
	 */
	private AudioFocusListener audioFocusListener, textFocusListener;

	private MediaPlayer alertPlayer;
	private AudioFocusListener alertFocusListener;

	private Vibrator vibrator;
	/**
	 * Stays false when the reflective hasVibrator lookup or call throws, in which case alerts
	 * never vibrate.
	 */
	private boolean hasVibrator;

	@Keep
	public MultimediaToolsImpl(long nativePtr)
	{
		audioPlayer = new MediaPlayer();
		audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		audioPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				audioManager.abandonAudioFocus(audioFocusListener);
				// For example, a completion at 95300 ms is reported as 95.
				NativePlayAudioComplete(nativePtr, mp.getCurrentPosition() / 1000);

				if (pendingDeleteFile != null) {
					pendingDeleteFile.delete();
					pendingDeleteFile = null;
				}
			}
		});
		audioFocusListener = new AudioFocusListener(audioPlayer);

		alertPlayer = new MediaPlayer();
		alertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		alertPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				audioManager.abandonAudioFocus(alertFocusListener);
			}
		});
		alertFocusListener = new AudioFocusListener(alertPlayer);

		vibrator = (Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);
		hasVibrator = false;
		try {
			// hasVibrator is called through reflection, and any failure leaves the flag false.
			hasVibrator = (Boolean)Vibrator.class.getMethod("hasVibrator").invoke(vibrator);
		} catch (Throwable ex) {
		}

		this.nativePtr = nativePtr;
		this.tempFile = null;
		this.pendingDeleteFile = null;

		// Registering here means onStop can halt playback; freeResources undoes it.
		App.sActivity.addLifecycleListener(this);
	}

	@Keep
	public boolean playSoundAlert(String name, long pattern[])
	{
		boolean playsSound = false;
		// Restarts the alert if one is already sounding. "defaultSoundAlert" plays the system
		// notification sound, "emptySoundAlert" plays nothing and only vibrates, and any other
		// name loads the asset sounds/<name>.mp3. The method returns false only when that asset
		// cannot be prepared. A missing default URI or a failed prepare still vibrates and returns
		// true.
		if (alertPlayer.isPlaying())
			alertPlayer.stop();

		if (name.equals("defaultSoundAlert")) {
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert != null)
				playsSound = prepareUri(alert, alertPlayer);
		} else if (!name.equals("emptySoundAlert")) {
			if (!prepareAsset(name, alertPlayer))
				return false;
			playsSound = true;
		}

		if (playsSound) {
			// The alert starts only if transient, duckable focus is granted; its completion
			// listener gives the focus back.
			if (audioManager.requestAudioFocus(alertFocusListener,
												AudioManager.STREAM_NOTIFICATION,
												AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				alertPlayer.start();
		}

		if (hasVibrator) {
			// From Lollipop on, vibrate(long[], int, AudioAttributes) is called by reflection with
			// USAGE_NOTIFICATION; "[J" is the JVM class name of long[]. A repeat index of -1 plays
			// the pattern once, and any failure silently skips vibration.
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					Class<?> audioAttributesClass = Class.forName("android.media.AudioAttributes");
					Class<?> audioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");

					Object builder = audioAttributesBuilderClass.newInstance();

					int usageNotification =
						audioAttributesClass.getField("USAGE_NOTIFICATION").getInt(null);
					audioAttributesBuilderClass.getMethod("setUsage",
						new Class<?>[] { int.class }).invoke(builder, usageNotification);

					Object attributes = audioAttributesBuilderClass.getMethod("build").invoke(builder);

					Method vibrate = Vibrator.class.getMethod("vibrate", new Class<?>[] {
					Class.forName("[J"),
					int.class,
					audioAttributesClass });

					vibrate.invoke(vibrator, new Object[] { pattern, -1, attributes });
				} catch (Throwable ex) {
					// do nothing
				}
			} else {
				vibrator.vibrate(pattern, -1);
			}
		}

		return true;
	}

	@Keep
	public String requestTempFilePath()
	{
		try {
			// Each call makes a new empty file in the cache directory and replaces tempFile. On
			// IOException it returns null and tempFile keeps its previous value.
			tempFile = File.createTempFile("tempAudioFile", null,
				App.sActivity.getCacheDir());
		} catch (IOException e) {
			return null;
		}

		return tempFile.getAbsolutePath();
	}

	@Keep
	public boolean playAudio(int fromPosition, boolean keepOnStop)
	{
		// Depends on a prior requestTempFilePath, because tempFile is dereferenced.
		return playAudio(tempFile.getAbsolutePath(), fromPosition, keepOnStop);
	}

	@Keep
	public boolean playAudio(String location, int fromPosition, boolean keepOnStop)
	{
		// Stopping first reports the old position and deletes the previous pending file before
		// that field is overwritten.
		stopAudioPlayback();

		// The current tempFile is marked for deletion whatever location is being played.
		pendingDeleteFile = tempFile;
		keepAudioOnStop = keepOnStop;

		// Returns true once the source is prepared, even if focus is denied and nothing starts;
		// false means prepare failed. fromPosition is in seconds, so 12 seeks to 12000 ms.
		if (prepareUri(Uri.parse(location), audioPlayer)) {
			if (audioManager.requestAudioFocus(audioFocusListener,
												AudioManager.STREAM_MUSIC,
												AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				audioPlayer.seekTo(fromPosition * 1000);
				audioPlayer.start();
			}
			return true;
		}
		return false;
	}

	@Keep
	public void stopAudioPlayback()
	{
		// Acts only while playing, so a player paused by a transient focus loss is not reported a
		// second time.
		if ((audioPlayer != null) && audioPlayer.isPlaying()) {
			audioPlayer.stop();
			audioManager.abandonAudioFocus(audioFocusListener);

			NativePlayAudioComplete(nativePtr, audioPlayer.getCurrentPosition() / 1000);
			if (pendingDeleteFile != null) {
				pendingDeleteFile.delete();
				pendingDeleteFile = null;
			}
		}
	}

	@Keep
	public int getAudioDuration()
	{
		return getAudioDuration(tempFile.getAbsolutePath());
	}

	@Keep
	public int getAudioDuration(String location)
	{
		// Measures with a throwaway player so audioPlayer's state is untouched, and returns -1 if
		// the source cannot be prepared. For example, 61500 ms gives 61.
		int result = -1;
		MediaPlayer durationCheckPlayer = new MediaPlayer();
		if (prepareUri(Uri.parse(location), durationCheckPlayer)) {
			result = durationCheckPlayer.getDuration() / 1000;
		}
		durationCheckPlayer.release();

		// tempFile is deleted and cleared after every measurement, whichever location was
		// measured.
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}

		return result;
	}

	@Keep
	public boolean playText(String text, String language,
		double voiceSpeechRate, double voicePitch,
		boolean keepOnStop)
	{
		// Any text still speaking is stopped before the chunk list is rebuilt.
		stopTextPlayback();

		// When focus is refused, the method returns true without speaking and without touching the
		// chunk state.
		if (audioManager.requestAudioFocus(textFocusListener,
												AudioManager.STREAM_MUSIC,
												AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			keepTextOnStop = keepOnStop;

			Locale locale = resolveLocale(language);
			textChunks = new ArrayList<String>();
			utteranceIndex = 0;

			// An unavailable language gives the focus back and returns false.
			if (locale == null) {
				audioManager.abandonAudioFocus(textFocusListener);
				return false;
			}

			tts.setLanguage(locale);
			tts.setSpeechRate((float)voiceSpeechRate);
			tts.setPitch((float)voicePitch);

			// Newlines become spaces, then the text is walked sentence by sentence. A sentence of
			// 300 characters or fewer becomes one chunk.
			BreakIterator boundary = BreakIterator.getSentenceInstance(locale);
			text = text.replace('\n', ' ');
			boundary.setText(text);
			int start = boundary.first();
			int end = boundary.next();
			while (end != BreakIterator.DONE) {
				if ((end - start) > 300) {
					// Split an overlong sentence at word boundaries, or hard-cut it when no boundary fits
					BreakIterator wordBoundary = BreakIterator.getWordInstance(locale);
					String sentence = text.substring(start, end);
					wordBoundary.setText(sentence);

					// boundStart is where the pending chunk begins, and lastBound is the furthest
					// word boundary that keeps it within 300 characters. When the next boundary
					// would pass 300, the chunk up to lastBound is emitted. If no boundary fits,
					// as with a single word over 300 characters, exactly 300 characters are cut.
					// boundEnd is not advanced in that case, so the same boundary is tested again
					// against the new start. For example, with boundaries at 290 and 310, the
					// chunk [0,290) is emitted and the next chunk starts at 290.
					int boundStart = wordBoundary.first();
					int lastBound = BreakIterator.DONE;
					int boundEnd = wordBoundary.next();
					while (boundEnd != BreakIterator.DONE) {
						if ((boundEnd - boundStart) > 300) {
							if (lastBound != BreakIterator.DONE) {
								textChunks.add(sentence.substring(boundStart, lastBound));
								boundStart = lastBound;
							} else {
								textChunks.add(sentence.substring(boundStart,
										boundStart + 300));
								boundStart += 300;
							}
							lastBound = BreakIterator.DONE;
						} else {
							lastBound = boundEnd;
							boundEnd = wordBoundary.next();
						}
					}

					// The word iterator's last boundary is the end of the sentence, so this emits
					// the remaining tail.
					if (lastBound != BreakIterator.DONE)
						textChunks.add(sentence.substring(boundStart, lastBound));

				} else {
					textChunks.add(text.substring(start, end));
				}
				start = end;
				end = boundary.next();
			}

			// An empty text is spoken as one empty chunk, so its completion is reported too.
			if (textChunks.isEmpty())
				textChunks.add(text);

			// For example, three chunks give lastUtteranceIndex 2, and completion of utterance "2"
			// ends playback.
			lastUtteranceIndex = textChunks.size() - 1;

			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					speakMethod = TextToSpeech.class.getMethod("speak",
						new Class<?>[] {
							CharSequence.class,
							int.class,
							Bundle.class,
							String.class
						});
				} catch (Throwable ex) {
					// If the four-argument speak cannot be found, nothing is queued and false is
					// returned.
					return false;
				}
			}

			// Only the first chunk is queued here; each later chunk is queued from the completion
			// callback of the one before it.
			speakNextChunk();
		}
		return true;
	}

	private void speakNextChunk()
	{
		// The utterance id is the chunk index as a string, which the completion callbacks compare
		// with lastUtteranceIndex.
		String chunk = textChunks.get(utteranceIndex);
		if (speakMethod != null) {
			try {
				speakMethod.invoke(tts, new Object[] {
					chunk, TextToSpeech.QUEUE_ADD,
					null, String.valueOf(utteranceIndex)
				});
			} catch (Throwable ex) {
				// do nothing, already tested
			}
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex));
			tts.speak(chunk, TextToSpeech.QUEUE_ADD, params);
		}
		++utteranceIndex;
	}

	@Keep
	public void stopTextPlayback()
	{
		if ((tts != null) && tts.isSpeaking()) {
			// Marks the most recently queued chunk as the last one, so a completion for it ends
			// playback instead of queuing another chunk.
			lastUtteranceIndex = utteranceIndex - 1;
			tts.stop();
		}
	}

	@Keep
	public boolean isTextPlaybackSupported(String language)
	{
		Locale locale = resolveLocale(language);
		return (locale != null);
	}

	private Locale resolveLocale(String language)
	{
		Locale locale;
		// An empty language means the device default locale; otherwise the string is parsed by
		// Utils.parseLocale. null comes back when the engine reports missing data or no support
		// for the locale.
		if (language.isEmpty()) {
			locale = Locale.getDefault();
		} else {
			locale = Utils.parseLocale(language);
		}
		return isLocaleAvailable(locale) ? locale : null;
	}

	private boolean isLocaleAvailable(Locale locale)
	{
		// Needs tts to exist already, so initTts must have run.
		return (tts.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA
			&& tts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED);
	}

	/**
	 * The constructor of an inner class takes the enclosing instance as its parameter, so the
	 * reflective newInstance in initTts needs this reference from inside the anonymous listener.
	 */
	private MultimediaToolsImpl getSelf()
	{
		return this;
	}

	@Keep
	public void initTts()
	{
		// onInit runs later and asynchronously. status is not checked, and NativeTtsInitialized is
		// sent in every case. On ICE_CREAM_SANDWICH_MR1 and later the progress listener is
		// installed by reflection; older versions get a completed-listener with the same chunk
		// logic.
		tts = new TextToSpeech(App.sActivity, new OnInitListener() {
			@Override
			public void onInit(int status)
			{
				if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					try {
						Class<?> utteranceProgressListenerClass =
							Class.forName("com.e1c.mobile.MultimediaToolsImpl$TTSUtteranceProgressListener");
						progressListener =
							utteranceProgressListenerClass.getDeclaredConstructor(MultimediaToolsImpl.class).newInstance(getSelf());

						Method setListenerMethod = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
							new Class<?>[] { Class.forName("android.speech.tts.UtteranceProgressListener") });

						setListenerMethod.invoke(tts, new Object[] { progressListener });
					} catch (Throwable ex) {
						// do nothing
					}
				} else {
					tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String utteranceId)
						{
							if (utteranceId.equals(String.valueOf(lastUtteranceIndex))) {
								textChunks.clear();
								audioManager.abandonAudioFocus(textFocusListener);
								NativeOnPlayTextComplete(nativePtr);
							} else {
								speakNextChunk();
							}
						}
					});
				}
				textFocusListener = new AudioFocusListener();

				NativeTtsInitialized(nativePtr);
			}
		});
	}

	private boolean prepareAsset(String name, MediaPlayer mp)
	{
		try {
			// For example, the name "ding" opens sounds/ding.mp3 from the app's assets.
			String filename = String.format("sounds/%s.mp3", name);
			AssetFileDescriptor afd =
				App.sActivity.getAssets().openFd(filename);
			// reset returns the player to the idle state, the only state in which setDataSource is
			// allowed; prepare runs synchronously.
			mp.reset();
			mp.setDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.prepare();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean prepareUri(Uri uri, MediaPlayer mp)
	{
		try {
			// Each of the four exceptions caught here makes prepare fail, and false is returned.
			mp.reset();
			mp.setDataSource(App.sActivity, uri);
			mp.prepare();
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (IllegalStateException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	@Keep
	public void freeResources()
	{
		if (tts != null) {
			// The utterance listener is detached first, so stopping and shutting down cannot queue
			// more chunks or send native callbacks.
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				try {
					Method setNullListenerMethod = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
						new Class<?>[] { Class.forName("android.speech.tts.UtteranceProgressListener") });

					setNullListenerMethod.invoke(tts, new Object[] { null });
				} catch (Throwable ex) {
					// do nothing
				}
			} else {
				tts.setOnUtteranceCompletedListener(null);
			}
			audioManager.abandonAudioFocus(textFocusListener);
			stopTextPlayback();
			tts.shutdown();
		}

		if (audioPlayer != null) {
			// The completion listener is cleared first, so no NativePlayAudioComplete is sent
			// while the player is being torn down.
			audioPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(audioFocusListener);
			audioPlayer.stop();
			audioPlayer.release();
			if (pendingDeleteFile != null) {
				pendingDeleteFile.delete();
				pendingDeleteFile = null;
			}
		}

		if (alertPlayer != null) {
			alertPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(alertFocusListener);
			alertPlayer.stop();
			alertPlayer.release();
		}

		// Ends the lifecycle registration made in the constructor.
		App.sActivity.removeLifecycleListener(this);
	}

	@SuppressLint("NewApi")
	@Keep
	public class TTSUtteranceProgressListener extends UtteranceProgressListener
	{

		@Override
		public void onStart(String utteranceId)
		{
		}

		@Override
		public void onDone(String utteranceId)
		{
			// With three chunks: completing "0" queues 1, completing "1" queues 2, and completing
			// "2" reports the end to the native side.
			if (utteranceId.equals(String.valueOf(lastUtteranceIndex))) {
				textChunks.clear();
				audioManager.abandonAudioFocus(textFocusListener);
				NativeOnPlayTextComplete(nativePtr);
			} else {
				speakNextChunk();
			}
		}

		@Override
		public void onError(String utteranceId)
		{
			// An error on any chunk ends the whole text and is reported the same way as a normal
			// completion.
			textChunks.clear();
			audioManager.abandonAudioFocus(textFocusListener);
			NativeOnPlayTextComplete(nativePtr);
		}

	}

	@Override
	public void onPause()
	{
		// do nothing
	}

	@Override
	public void onResume()
	{
		// do nothing
	}

	@Override
	public void onStop()
	{
		// The keep flags come from the most recent playText and playAudio calls.
		if (!keepTextOnStop)
			stopTextPlayback();
		if (!keepAudioOnStop)
			stopAudioPlayback();
	}

	@Override
	public void onStart()
	{
		// do nothing
	}

	@Override
	public void onDestroy()
	{
		// do nothing
	}

	@Override
	public void onOrientationChange()
	{
		// do nothing
	}

	private class AudioFocusListener
		implements OnAudioFocusChangeListener
	{
		/**
		 * null marks the text-to-speech listener, which has no player of its own.
		 */
		MediaPlayer player;

		AudioFocusListener(MediaPlayer player)
		{
			this.player = player;
		}

		AudioFocusListener()
		{
			this.player = null;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// Only the audio player is resumed, and at full volume, which undoes any earlier
				// ducking.
				if ((player != null) && (player == audioPlayer)) {
					player.setVolume(1.0f, 1.0f);
					player.start();
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				// do nothing
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A permanent loss stops the alert directly, stops audio through stopAudioPlayback
				// so its position is reported, or, with no player, stops text.
				if (player == alertPlayer) {
					player.stop();
				} else if (player != null) {
					stopAudioPlayback();
				} else {
					stopTextPlayback();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (player != null) {
					if (player == audioPlayer) {
						// Audio is paused rather than stopped, so a later GAIN can resume it. The
						// position is still reported to the native side and the pending file is
						// deleted.
						player.pause();

						NativePlayAudioComplete(nativePtr, audioPlayer.getCurrentPosition() / 1000);
						if (pendingDeleteFile != null) {
							pendingDeleteFile.delete();
							pendingDeleteFile = null;
						}
					} else {
						player.stop();
					}
				} else {
					stopTextPlayback();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if ((player != null) && (player == audioPlayer)) {
					// Only the audio player is lowered, to 20% volume; alerts and text keep their
					// volume.
					player.setVolume(0.2f, 0.2f);
				}
				break;
			}
		}

	}

}
