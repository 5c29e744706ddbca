package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.config.PreloadedSoundConfig;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Plays sounds stored on the toy, each started by driving its output.
 */
public abstract class PreloadedSoundController extends ToyController {

    /**
     * The output level that plays a sound; it idles at 1, sound off.
     */
    private static final int SOUND_PLAY_VALUE = 0;
    private static final int SOUND_STOP_VALUE = 1;

    public enum SoundConfig {
        PLAY, STOP
    }

    private Set<String> mSounds;

    public PreloadedSoundController(PreloadedSoundConfig config, RaldaliaToy toy) {
        super(config, toy, "preloadedsound");
        mSounds = config.getSounds().keySet();
    }

    public abstract void playSound(String soundName);

    /**
     * @return the sound's output and its level, throws for a sound that is not configured.
     */
    protected Map<String, Integer> getConfiguredValueForSound(String soundName, SoundConfig soundConfig) {
        if (!mSounds.contains(soundName)) {
            throw new RaldaliaToyException("Unknown sound " + soundName);
        }
        return Collections.singletonMap(soundName, soundConfig == SoundConfig.PLAY ? SOUND_PLAY_VALUE : SOUND_STOP_VALUE);
    }
}
