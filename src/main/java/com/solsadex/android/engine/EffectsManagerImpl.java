/*
 * Android sound, music and vibration for the game, each switched by its own flag. Sound effects
 * each get a lazily created MediaPlayer cached per Sound, while a single shared player plays
 * music: either one named looping track or a playlist that advances through a completion listener.
 * pause stops and resumes the shared player and also blocks new sound effects. release frees every
 * player, after which the music methods do nothing because the shared player is null.
 */
package com.solsadex.android.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;

import com.solsadex.game.effects.EffectsManager;
import com.solsadex.game.effects.Sound;
import com.solsadex.game.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class EffectsManagerImpl implements EffectsManager {

    private Context context;
    private Vibrator vibrator;
    private boolean sounds = true;
    private boolean vibrate = true;
    private boolean music = true;
    private float soundsVolume = 0.5f;
    private MediaPlayer player;

    /**
     * One prepared player per sound, created on first play and reused afterwards.
     */
    private final HashMap<Sound, MediaPlayer> soundPoolMap = new HashMap<Sound, MediaPlayer>();    
    
    private AudioFocusHandler audioFocusHandler;
    
    public EffectsManagerImpl(Context context) {
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        player = new MediaPlayer();
        // The SDK level is read as a string and parsed; the audio focus handler is created only on
        // level 8 and above.
        if (Integer.valueOf(Build.VERSION.SDK) >= 8) {
            audioFocusHandler = new AudioFocusHandler(context, this);
        }
    }

    @Override
    public synchronized void vibrate(int time) {
	    if (vibrate) {
	        vibrator.vibrate(time);
	    }
    }

    public void setSounds(boolean sounds) {
        this.sounds = sounds;
    }
    
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }
    
    /**
     * Stops and frees the cached sound players together with the music player, then drops the
     * context and releases the focus handler.
     */
    public synchronized void release() {
		if (player != null) {
			player.stop();
			for (MediaPlayer play : soundPoolMap.values()) {
				play.stop();
				play.release();
			}
			player.release();
			player = null;
		}
		vibrator = null;
		soundPoolMap.clear();
		context = null;
		if (audioFocusHandler != null) {
			audioFocusHandler.release();
		}
    }

    @Override
    public synchronized void playSound(Sound sound) {
        if (sounds) {
            try {
                if (!soundPoolMap.containsKey(sound)) {
                    String path = "gamesounds/" + sound.getName() + ".mp3";
                    AssetFileDescriptor afd = context.getAssets()
                            .openFd(path);
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        player.prepare();
                    } catch (IOException e) {
                        player.release();
                        throw e;
                    } finally {
                        afd.close();
                    }
                    // The volume is applied only when the player is created, so a later
                    // setSoundsVolume affects only sounds not yet loaded.
                    player.setVolume(soundsVolume, soundsVolume);
                    soundPoolMap.put(sound, player);
                }
                // While paused the sound is still loaded and cached but not started.
                if (!paused) {
                    soundPoolMap.get(sound).start();
                }
            } catch (IOException e) {
                L.error(this, "Exception while loading sound " + sound.getName(), e);
            }
        }
    }

    @Override
    public synchronized void playMusic() {
        if (music && player != null) {
            player.start();
        }
    }

    @Override
    public void playMusic(String name) {
        if (music && player != null) {
            try {
                // Reloads only when the track differs or nothing is playing, so calling again with
                // the same name does not restart it.
                if (currentTrackName == null || !currentTrackName.equals(name) || !player.isPlaying()) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    // reset returns the player to its idle state, which setDataSource requires.
                    player.reset();
                    AssetFileDescriptor afd = context.getAssets().openFd("gamesounds/" + name + ".mp3");
                    try {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        afd.close();
                    }
                    player.prepare();
                    player.setLooping(true);
                    player.start();
                    currentTrackName = name;
                }
            } catch (Exception e) {
                L.error(this, "Exception while loading music gamesounds/" + name + ".mp3", e);
            }
        }
    }

    @Override
    public void setSoundsVolume(float volume) {
        this.soundsVolume = volume;
    }

    private String currentTrackName = null;
    private List<String> soundtracks;
    
    /**
     * Playlist index; it is increased before each use, so with three tracks the first one played
     * is index 1, and with one track it wraps straight to 0.
     */
    private int counter=0;
    /** tracks found missing one after another; the next is tried only until each was tried once */
    private int missingTracks;
    
    /**
     * Set by pause; also suppresses sound effects.
     */
    private boolean paused = false;
    
    /**
     * Advances the playlist and plays that track once, without looping; the completion listener
     * then calls this again to chain tracks.
     */
    private void playNextTrack(){
        try {
        	counter++;
      	  if(counter >= soundtracks.size()){
      		  counter = 0;
      	  }
      	  currentTrackName =soundtracks.get(counter);
            player.reset();
            boolean internal = true;
            String state = Environment.getExternalStorageState();

            // a track on external storage takes precedence over the bundled asset
            if (Integer.valueOf(android.os.Build.VERSION.SDK) > 3 && Environment.MEDIA_MOUNTED.equals(state)) {
                File extDir = Environment.getExternalStorageDirectory();
                File musicFile = new File(extDir.getAbsolutePath() + "/gamesoundtrack/" + currentTrackName + ".mp3");
                L.d(this, "load music file=" + musicFile.getAbsolutePath());
                if (musicFile.exists()) {
                    player.setDataSource(musicFile.getAbsolutePath());
                    internal = false;
                }
            }
            if (internal) {
                AssetFileDescriptor afd = context.getAssets().openFd("gamesounds/" + currentTrackName + ".mp3");
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            player.setLooping(false);
            player.prepare();
            player.start();
            missingTracks = 0;
        } catch (FileNotFoundException e) {
            L.error(this, "Exception while loading music.mp3", e);
            // Example: with 3 tracks all missing, it tries up to three in a row, then resets the
            // count and stops.
            if (++missingTracks < soundtracks.size()) {
                playNextTrack();
            } else {
                missingTracks = 0;
            }
        } catch (Exception e) {
            L.error(this, "Exception while loading music.mp3", e);

        }
    }
    
    @Override
    public void playMusic(List<String> soundtracks) {
    	this.soundtracks = soundtracks;
        if (music && player != null) {
            try {
                // Keeps the current track when it belongs to the new list and is still playing.
                if (currentTrackName == null || !soundtracks.contains(currentTrackName) || !player.isPlaying()) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    playNextTrack();
                }
                // The listener is installed even when the current track is kept, so this list
                // continues after that track ends.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playNextTrack();
                    }
                });
            } catch (Exception e) {
                L.error(this, "Exception while loading music.mp3", e);
            }
        }
    }

    @Override
    public void pause(boolean paused) {
        if (player != null) {
            if (paused) {
                if (!this.paused) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            } else {
                if (this.paused) {
                    if (music) {
                        player.start();
                    }
                }
            }
        }
        this.paused = paused;
    }

}
