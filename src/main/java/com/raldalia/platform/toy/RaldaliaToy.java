package com.raldalia.platform.toy;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldalia.platform.Logger;
import com.raldalia.platform.toy.ble.config.Configuration;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.ColourSensorController;
import com.raldalia.platform.toy.controller.FileController;
import com.raldalia.platform.toy.controller.HotspotController;
import com.raldalia.platform.toy.controller.LEDController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.PreloadedSoundController;
import com.raldalia.platform.toy.controller.RFIDController;
import com.raldalia.platform.toy.controller.RawIOController;
import com.raldalia.platform.toy.controller.RawInputController;
import com.raldalia.platform.toy.controller.RawOutputController;
import com.raldalia.platform.toy.controller.ToyController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The generic abstract implementation of a Toy.
 *
 */
public abstract class RaldaliaToy {

    // region Data Members
    private static final String TAG = "RaldaliaToy";
    private static final int TOY_DEFAULT_SAMPLE_RATE = 100;

    /**
     * This counter only grows, so aliases run "RaldaliaToy 0", "RaldaliaToy 1" and so on across all
     * toys.
     */
    private static int sToysCounter = 0;

    /**
     * Toy controllers map using aliases as keys.
     */
    private Map<String, ToyController> mToyControllers;

    private String mAlias; // Toy's alias
    /**
     * The default is 100 ms, and nothing in this class changes it.
     */
    private int mSampleRate; // Toy's sample rate [millisec]
    private Listener mToyDisconnectListener; // Listener of Toy disconnecting

    /* The toy controller factory that creates toy controllers.
     * This object becomes null when we finish parsing the toy configuration
     * and the constructor finishes.
     */
    private ToyControllerFactory mToyControllerFactory;

    // endregion Data Members

    // region Constructor
    protected RaldaliaToy(Configuration configuration, ToyControllerFactory factory) {
        mAlias = String.format(Locale.ENGLISH, "RaldaliaToy %d", sToysCounter++);
        mSampleRate = TOY_DEFAULT_SAMPLE_RATE;
        mToyControllers = new HashMap<String, ToyController>();
        // The factory must be set before setConfiguration, because each addToyController call goes
        // through it.
        mToyControllerFactory = factory;
        // Controllers are built here, before any subclass constructor body runs. Factories
        // therefore get a toy whose subclass fields are still unset.
        setConfiguration(configuration);

        // We do not require this object any longer, by explicitly
        // setting it to null we enable garbage collector to collect it.
        mToyControllerFactory = null;
    }

    // endregion Constructor

    /**
     * Sets the configuration of the toy.
     *
     * @param configuration The new configuration.
     */
    private void setConfiguration(Configuration configuration) {
        // Set controllers
        String version = configuration.getVersion();
        Log.v(TAG, "Reading configuration version " + version);

        // One of Toy's library limitation is that it works only with configuration
        // that starts with 2.
        if (!version.startsWith("2.")) {
            // Only the "2." prefix is checked. "2.0" and "2.15" pass, but "2" and "20.1" throw.
            throw new RaldaliaToyException("support toy config 2.x, "
                    + "received: " + version);
        }

        JsonArray controllers = configuration.getControllers();
        for (JsonElement e : controllers) {
            JsonObject o = e.getAsJsonObject();
            Logger.v(TAG, "Configuring controller with config "
                    + o.toString());
            addToyController(o);
        }
    }

    // region Methods
    /**
     * Gets this toy alias.
     *
     * @return Alias string.
     */
    public String getAlias() {
        return mAlias;
    }

    /**
     * Gets this toy sample rate.
     *
     * @return Sample rate [ms]
     */
    protected int getSampleRate() {
        return mSampleRate;
    }

    /**
     * Gets the toy type id.
     *
     * @return Toy type id.
     */
    public abstract int getToyTypeId();

    /**
     * Get the toy controllers mapped by their alias.
     *
     * @return Map of controllers.
     */
    public Map<String, ToyController> getToyControllers() {
        // This returns a copy, so callers cannot add or remove controllers from the toy.
        return new HashMap<String, ToyController>(mToyControllers);
    }

    /**
     * Gets a toy controller by its alias.
     *
     * @param alias The controller's alias.
     * @return The toy controller, throws otherwise.
     */
    private ToyController getToyController(String alias) {
        ToyController controller = mToyControllers.get(alias);
        if (controller == null) {
            // An unknown alias throws instead of returning null. The typed getters below also
            // throw ClassCastException when the alias belongs to another controller type.
            throw new RaldaliaToyException("Unknown toy controller for alias "
                    + alias);
        }
        return controller;
    }

    /**
     * Adds a new toy controller to the toy.
     *
     * @param controller The controller to add.
     */
    protected void addToyController(JsonObject controller) {
        ToyController toyController = mToyControllerFactory.makeToyController(controller, this);
        // A duplicate alias silently replaces the earlier controller.
        mToyControllers.put(toyController.getAlias(), toyController);
    }

    /**
     * Gets a button controller by its alias.
     *
     * @param alias The controller's alias.
     * @return The button controller, throws otherwise.
     */
    public ButtonController getButtonController(String alias) {
        return (ButtonController) getToyController(alias);
    }

    /**
     * Gets a piezo controller by its alias.
     *
     * @param alias The controller's alias.
     * @return The piezo controller, throws otherwise.
     */
    public PiezoController getPiezoController(String alias) {
        return (PiezoController) getToyController(alias);
    }

    public AccelerometerController getAccelerometerController(String alias) {
        return (AccelerometerController) getToyController(alias);
    }

    public HotspotController getHotspotController(String alias) {
        return (HotspotController) getToyController(alias);
    }

    public ColourSensorController getColourSensorController(String alias) {
        return (ColourSensorController) getToyController(alias);
    }

    public FileController getFileController(String alias) {
        return (FileController) getToyController(alias);
    }

    /**
     * Gets a led controller by its alias.
     *
     * @param alias The controller's alias.
     * @return The led controller, throws otherwise.
     */
    public LEDController getLedController(String alias) {
        return (LEDController) getToyController(alias);
    }

    public PreloadedSoundController getPreloadedSoundController(String alias) {
        return (PreloadedSoundController) getToyController(alias);
    }

    public RFIDController getRFIDController(String alias) {
        return (RFIDController) getToyController(alias);
    }

    public RawOutputController getRawOutputController(String alias) {
        return (RawOutputController) getToyController(alias);
    }

    public RawInputController getRawInputController(String alias) {
        return (RawInputController) getToyController(alias);
    }

    public RawIOController getRawIOController(String alias) {
        return (RawIOController) getToyController(alias);
    }

    /**
     * Gets the firmware Version of the toy.
     *
     * @return Version string.
     */
    public abstract String getFirmwareVersion();

    /**
     * Get the Toy Secure Serial Number
     *
     * @return
     */
    public abstract String getSecureSerialNumber();

    // endregion Methods

    // region Class Accessories

    @Override
    public String toString() {
        return "Raldalia Toy - " + mAlias;
    }


    // region Toy Listener
    /**
     * Called when the toy disconnects from the device.
     */
    protected void invokeToyDisconnected() {
        // With no listener set, a disconnect is simply not reported.
        if (mToyDisconnectListener != null) {
            mToyDisconnectListener.onToyDisconnected(this);
        }
    }

    /**
     * Sets the listener of the toy disconnecting event.
     *
     * @param callback A listener object which has the toy disconnection callback method.
     * Setting this to null is allowed, means the callback won't be called anymore.
     */
    public void setOnToyDisconnectedListener(Listener callback) {
        mToyDisconnectListener = callback;
    }

    public interface Listener {
        /**
         * Raised when the toy device disconnections from the device.
         *
         * @param toy The toy.
         */
        void onToyDisconnected(RaldaliaToy toy);
    }
    // endregion Toy Listener

    /**
     * Disconnects from the connected toy.
     */
    public abstract void disconnect();

    // endregion Class Accessories
}
