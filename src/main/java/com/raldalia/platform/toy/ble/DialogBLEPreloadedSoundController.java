/*
 * Plays sounds stored on a Dialog board by pulsing digital outputs. Each sound name maps to an
 * output pin, and configBuilder registers them all as one digital output with a starting value of
 * 1. playSound sends the play value for a sound and, one second later, the stop value.
 */
package com.raldalia.platform.toy.ble;

import android.os.Handler;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.PreloadedSoundConfig;
import com.raldalia.platform.toy.controller.PreloadedSoundController;

import java.util.HashMap;
import java.util.Map;

class DialogBLEPreloadedSoundController extends PreloadedSoundController implements ConfigurationBuilder.DialogConfigurator{

    private int mComponentId;
    private DialogToy mDialogToy;
    private Map<String, DialogPinConfig> mSoundNameToPinConfig;
    private Handler mHandler;


    public DialogBLEPreloadedSoundController(PreloadedSoundConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
        super(config, toy);

        // get component id from provider
        mComponentId = componentIdProvider.getNextComponentId();
        mDialogToy = (DialogToy)toy;

        // create mapping between sound name to dialog pin config from configuration parameters
        mSoundNameToPinConfig = new HashMap<>();
        // A Handler built with no arguments binds to the Looper of the constructing thread.
        // Construction therefore needs a thread with a Looper, and the delayed stop runs on that
        // thread.
        mHandler = new Handler();
        Map<String, String> sounds = config.getSounds();
        for (String soundAlias : sounds.keySet()) {
            String pad = sounds.get(soundAlias);
            DialogPinConfig pinConfig = new DialogPinConfig(pad, "output");
            mSoundNameToPinConfig.put(soundAlias, pinConfig);
        }
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        int initialValueSoundOff = 1;
        // This controller is not assigned to its id; it only sends data.
        configurationBuilder.addDigitalOut(mComponentId, mSoundNameToPinConfig, initialValueSoundOff);
    }

    @Override
    public void playSound(final String soundName) {
        // send digital out data, which will turn on the sound
        mDialogToy.getCommunication().sendDigitalOutData(mComponentId, getConfiguredValueForSound(soundName, SoundConfig.PLAY));

        // send another digital out data after one second to turn off the sound
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // soundName is captured from playSound. Playing the same sound again within the
                // second does not cancel the earlier pending stop.
                mDialogToy.getCommunication().sendDigitalOutData(mComponentId, getConfiguredValueForSound(soundName, SoundConfig.STOP));
            }
        }, 1000);
    }
}
