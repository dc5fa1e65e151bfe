/*
 * Tests EffectsManagerImpl's music under Robolectric's media and audio shadows. The first test
 * creates three empty mp3 files in the gamesoundtrack folder, registers them with
 * ShadowMediaPlayer and captures the player the manager builds; it then checks the playlist order
 * and the response to audio focus changes. The second calls playMusic twice with no files present
 * and counts the logged load errors.
 */
package com.solsadex.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectsManagerImplTest {

	@Test
	public void playlistStartsAtTheSecondTrackAndPausesWhileFocusIsLost() throws Exception {
		// External storage must read as mounted for the folder to be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "gamesoundtrack");
		dir.mkdirs();
		List<String> tracks = Arrays.asList("a", "b", "c");
		List<DataSource> files = new ArrayList<DataSource>();
		for (String t : tracks) {
			File f = new File(dir, t + ".mp3");
			f.createNewFile();
			files.add(DataSource.toDataSource(f.getAbsolutePath()));
			// Each file needs media info, 1000 ms long with no prepare delay, or the shadow player
			// fails to load it.
			ShadowMediaPlayer.addMediaInfo(files.get(files.size() - 1), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Captures every MediaPlayer built, so the one made in the constructor can be driven.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Application app = RuntimeEnvironment.getApplication();
		EffectsManagerImpl effects = new EffectsManagerImpl(app);
		// The first player created is taken as the music player.
		MediaPlayer music = players.get(0);

		effects.playMusic(tracks);
		List<DataSource> played = new ArrayList<DataSource>();
		// Each completion moves the playlist on; starting at b, three completions give b, c, then
		// wrap to a.
		for (int i = 0; i < 3; i++) {
			played.add(shadowOf(music).getDataSource());
			shadowOf(music).invokeCompletionListener();
		}
		assertEquals(Arrays.asList(files.get(1), files.get(2), files.get(0)), played);

		// The listener from the last focus request is called directly.
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A transient loss pauses playback, and a gain resumes the same player.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(music.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(music.isPlaying());
	}

	@Test
	public void missingTracksAreEachTriedOncePerRequest() {
		EffectsManagerImpl effects = new EffectsManagerImpl(RuntimeEnvironment.getApplication());
		// The folder holds no files here, so all three tracks fail to load.
		effects.playMusic(Arrays.asList("a", "b", "c"));
		effects.playMusic(Arrays.asList("a", "b", "c"));
		int tries = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.type == Log.ERROR && item.msg.startsWith("Exception while loading music")) tries++;
		// 3 tracks times 2 requests gives 6: each track is tried once per request and not retried.
		assertEquals(6, tries);
	}
}
