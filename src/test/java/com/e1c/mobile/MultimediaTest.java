/*
 * Tests MultimediaToolsImpl: sound alerts with vibration, audio playback that reports where it
 * stopped, audio focus handling, and text to speech split into chunks. Private players are read by
 * reflection, and engine callbacks are matched by PTR. start makes every media source last 61500
 * ms, and the durations and positions below derive from that. play advances the main looper by
 * simulated seconds, so playback progresses without real waiting.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {

    /**
     * Passed to the constructor and sent back as the first argument of every engine callback.
     */
    private static final long PTR = 0x7001;

    private App app;
    private MultimediaToolsImpl tools;

    /** Starts the app and makes the engine's tools object; every sound on the device lasts 61.5 s. */
    private void start() throws Exception {
        app = Start.launch("").get();
        // 61500 ms gives the whole-second duration 61 seen below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61500, 0));
        tools = new MultimediaToolsImpl(PTR);
    }

    private static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void soundAlertsPlayAndVibrate() throws Exception {
        start();
        MediaPlayer alert = getField(tools, "alertPlayer");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

        // The default alert plays the notification sound with transient, duckable audio focus and
        // vibrates in the given pattern.
        assertTrue(tools.playSoundAlert("defaultSoundAlert", new long[] {0, 100}));
        assertTrue(alert.isPlaying());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shadowOf(alert).getSourceUri());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        assertArrayEquals(new long[] {0, 100}, shadowOf(vibrator).getPattern());

        // The empty alert stops the sound but still vibrates.
        assertTrue(tools.playSoundAlert("emptySoundAlert", new long[] {0, 200}));
        assertFalse(alert.isPlaying());
        assertArrayEquals(new long[] {0, 200}, shadowOf(vibrator).getPattern());

        // assets/sounds/silence.mp3, opened as a file descriptor
        assertTrue(tools.playSoundAlert("silence", new long[] {0, 300}));
        assertTrue(alert.isPlaying());
        // An unknown sound fails before vibrating, so the pattern from the previous alert remains.
        assertFalse(tools.playSoundAlert("nosuch", new long[] {0, 400}));
        assertArrayEquals(new long[] {0, 300}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void audioPlaysFromAPositionAndReportsWhereItStopped() throws Exception {
        start();
        MediaPlayer player = getField(tools, "audioPlayer");
        File temp = new File(tools.requestTempFilePath());

        // Starting at 10 s and running 60 s passes the 61.5 s end, so completion reports 61, and
        // the temporary recording is then gone.
        assertTrue(tools.playAudio(10, false));
        play(60);
        assertEquals("NativePlayAudioComplete(" + PTR + ", 61)", Engine.last("NativePlayAudioComplete").toString());
        assertFalse(temp.exists());

        String file = new File(app.getCacheDir(), "voice.3gp").getPath();
        assertTrue(tools.playAudio(file, 0, false));
        play(5);
        // Started at 0 and stopped after 5 s, so 5 is reported.
        tools.stopAudioPlayback();
        assertEquals("NativePlayAudioComplete(" + PTR + ", 5)", Engine.last("NativePlayAudioComplete").toString());

        assertEquals(61, tools.getAudioDuration(file));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("broken.3gp")), new IOException());
        // A source that throws on load reports -1 instead of a duration.
        assertEquals(-1, tools.getAudioDuration("broken.3gp"));

        // Another app takes the audio focus: first ducking, then for a while.
        tools.playAudio(file, 20, false);
        play(2);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers the volume to 0.2 without pausing.
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        // A transient loss pauses and reports 20 + 2 = 22 s.
        assertEquals("NativePlayAudioComplete(" + PTR + ", 22)", Engine.last("NativePlayAudioComplete").toString());
    }

    @Test
    public void textIsSpokenBySentencesInChunksOfAtMost300() throws Exception {
        start();
        tools.initTts();
        TextToSpeech tts = getField(tools, "tts");
        // The speech service connection is simulated by calling the init listener by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech service has connected
        assertEquals("NativeTtsInitialized(" + PTR + ")", Engine.last("NativeTtsInitialized").toString());

        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        assertTrue(tools.isTextPlaybackSupported("en_US"));
        assertFalse(tools.isTextPlaybackSupported("fr_FR"));
        assertFalse(tools.playText("Bonjour.", "fr_FR", 1, 1, false));
        AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Clears the record of released focus, so the assertion below can only see the tools' own
        // release.
        manager.abandonAudioFocus(null); // the last focus given back is none

        char[] word = new char[700];
        Arrays.fill(word, 'a');
        // "Hello there.\n" is 13 characters. The 700 letters with their period and following space
        // make 702, which is split into 300, 300 and 102. "End" is the last 3.
        assertTrue(tools.playText("Hello there.\n" + new String(word) + ". End", "en_US", 1.5, 0.8, false));
        Start.runUntil(() -> Engine.called("NativeOnPlayTextComplete"));
        StringBuilder chunks = new StringBuilder();
        for (String chunk : shadowOf(tts).getSpokenTextList()) chunks.append(chunk.length()).append(' ');
        assertEquals("13 300 300 102 3 ", chunks.toString());
        // The whole text ends with one completion, not one per chunk.
        assertEquals(1, Engine.find("NativeOnPlayTextComplete").size());
        // The audio focus taken for speech is given back once the text has been spoken.
        assertSame(getField(tools, "textFocusListener"), shadowOf(manager).getLastAbandonedAudioFocusListener());
        // Empty text still succeeds and still reports completion.
        assertTrue(tools.playText("", "en_US", 1, 1, false));
        Start.runUntil(() -> Engine.find("NativeOnPlayTextComplete").size() == 2);

        tools.stopTextPlayback();
        tools.freeResources();
        // freeResources shuts the speech engine down.
        assertTrue(shadowOf(tts).isShutdown());
    }
}
