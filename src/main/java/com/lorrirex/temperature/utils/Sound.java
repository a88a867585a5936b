/*
 * Plays three sound cues from one SoundPool: a welcome cue, and a normal or alarm cue for a
 * temperature result. Each result cue first stops the last welcome stream so the two don't
 * overlap. All three clips are loaded in the constructor, and each cue plays once at the same
 * fixed volume on both channels.
 */
package com.lorrirex.temperature.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lorrirex.temperature.R;

public class Sound {

    private final SoundPool sounds;
    private final int soundWelcomeId;private final int soundAlarmId;
    private final int soundNormalId;

    private final float streamVolume;

    /**
     * Stream id from the latest welcome() call; it stays 0 until welcome() has been called.
     */
    private int welcomeStreamId = 0;

    public Sound(Context xContext) {
        AudioManager audioManager = (AudioManager) xContext.getSystemService(Context.AUDIO_SERVICE);

          // Up to four streams can sound at once, all on the music stream.
          sounds = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         // SoundPool volumes are relative to the device's music volume, so 1f plays at whatever
         // that stream is set to.
         streamVolume = 1f;

        soundWelcomeId = sounds.load(xContext, R.raw.welcome, 1);
        soundAlarmId = sounds.load(xContext, R.raw.alarm, 1);
        soundNormalId = sounds.load(xContext, R.raw.normal, 1);
    }

    public void temperatureNormal(){
        sounds.stop(welcomeStreamId);
        sounds.play(soundNormalId, streamVolume, streamVolume, 1, 0, 1f);

    }

    public void temperatureHigh(){
        sounds.stop(welcomeStreamId);
        sounds.play(soundAlarmId, streamVolume, streamVolume, 1, 0, 1f);

    }

    public void welcome(){
         welcomeStreamId = sounds.play(soundWelcomeId, streamVolume, streamVolume, 1, 0, 1f);
    }


    public void cancelWelcome(){
        // Skips the stop call while no welcome stream id has been stored.
        if(welcomeStreamId != 0) sounds.stop(welcomeStreamId);
    }

}
