/*
 * Bridges a native-facing caller and BLE toys. Connected toys are kept in a map keyed by alias,
 * filled by the scanner callback when a toy connects. Command methods look a toy up by alias and
 * forward to its named controller, returning SUCCESS or FAILURE based only on whether the alias is
 * mapped. On connection the bridge registers itself as the toy's disconnect listener and as
 * listener on each recognised controller, then calls the abstract onToyConnected. The listener
 * methods throw unless a subclass overrides them, and setContext must run before connectToy or
 * stopScan.
 */
package com.raldalia.platform.toy.ble;

import android.content.Context;
import android.util.Log;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.ColourSensorController;
import com.raldalia.platform.toy.controller.FileController;
import com.raldalia.platform.toy.controller.HotspotController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.RFIDController;
import com.raldalia.platform.toy.controller.RawIOController;
import com.raldalia.platform.toy.controller.RawInputController;
import com.raldalia.platform.toy.controller.ToyController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is meant to bridge between native code and the Java toy connected over BLE.
 */
public abstract class BLEToyNativeBridge implements RaldaliaToy.Listener, ButtonController.Listener, HotspotController.Listener,
        AccelerometerController.Listener, PiezoController.Listener, ColourSensorController.Listener, FileController.Listener,
        RFIDController.Listener, RawInputController.OnRawInputUpdateListener, RawIOController.Listener {

    public static final String TAG = BLEToyNativeBridge.class.getSimpleName();
    /**
     * Set only in setContext and null until then, so connectToy and stopScan need setContext to
     * have run first.
     */
    private RaldaliaBLEToyScanner mToyScanner;
    /**
     * Holds one toy per alias, so a second toy with the same alias replaces the first. Filled by
     * mScannerCallback and read by every command method.
     */
    private Map<String, RaldaliaToy> mBleToys;

    /**
     * SUCCESS means the alias was mapped and the call was forwarded, and FAILURE means no toy has
     * that alias. Neither says whether the toy carried out the command.
     */
    protected static final int SUCCESS = 0;
    protected static final int FAILURE = 1;

    public BLEToyNativeBridge(){
        mBleToys = new HashMap<>();
    }

    /**
     * set the context on which to get the RaldaliaBLEToyScanner instance.
     * @param context
     */
    public void setContext(Context context){
        mToyScanner = RaldaliaBLEToyScanner.get(context);
        // This registration is what fills mBleToys: without it, connected toys never reach the map
        // and every command returns FAILURE.
        mToyScanner.addOnToyConnectedListener(mScannerCallback);
    }

    /**
     * Retrieve a raldalia ble toy object by which to interact with the toy over BLE.
     * @param alias alias name of the toy
     * @return RaldaliaToy, if toy not found, will return null.
     */
    public RaldaliaToy getBLEToy(String alias){
        return mBleToys.get(alias);
    }

    /**
     * Add a RaldaliaToy to be mapped to the alias of the toy.
     * @param toy
     */
    public void addBLEToy(RaldaliaToy toy){
        // Keyed by the toy's alias at the time of the call, so an existing entry under that alias
        // is replaced.
        mBleToys.put(toy.getAlias(),toy);
    }

    /**
     * Remove a RaldaliaToy, after this the toy is no longer saved in this class.
     * @param toy
     */
    public void removeBLEToy(RaldaliaToy toy ){
        // Removes whatever is stored under this toy's alias, even a different instance that shares
        // the alias.
        mBleToys.remove(toy.getAlias());
    }

    /**
     * remove all the toys from this class
     */
    public void removeAllToys(){
        mBleToys.clear();
    }

    /**
     * disconnect all toys
     */
    public void disconnectAllToys(){
        // Only asks each toy to disconnect; the entries stay in mBleToys until removeBLEToy or
        // removeAllToys is called.
        for (RaldaliaToy bleToy : mBleToys.values()) {
            bleToy.disconnect();
        }
    }

    public int connectToy(String configuration){

        // The outcome arrives later through mScannerCallback as onToyConnected or
        // onFailedToConnect, so SUCCESS only means the request reached the scanner.
        mToyScanner.connectToy(configuration);
        return SUCCESS;
    }

    public int stopScan(){

        mToyScanner.stop();
        return SUCCESS;
    }

    public int disconnect(String toyAlias){

        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            toy.disconnect();
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    public int setLedsState(Map<String,Double> newLedState, String toyAlias ,String ledControllerAlias){

        // As in the other commands, FAILURE covers only an unmapped toyAlias; the controller alias
        // is passed on without a check here.
        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            toy.getLedController(ledControllerAlias).setLedState(newLedState);
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    public int playSound(String toyAlias,String preloadedSoundController, String soundName){

        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            toy.getPreloadedSoundController(preloadedSoundController).playSound(soundName);
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    public int sendFile(String toyAlias, String fileControllerAlias,String fileName, FileController.Drive drive, byte[] file){

        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            mBleToys.get(toyAlias).getFileController(fileControllerAlias).sendFile(fileName, drive, file);
            return SUCCESS;
        }else{
            // sendFile is the only command that logs when it fails; the others return FAILURE
            // silently.
            Log.e(TAG,"sendFile failed");
            return FAILURE;
        }
    }

    public int formatDrive(String toyAlias, String fileControllerAlias, FileController.Drive drive){

        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            mBleToys.get(toyAlias).getFileController(fileControllerAlias).formatDrive(drive);
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    public int updateRawOutputControllerWithData(String toyAlias,String rawOutputControllerAlias, byte[] rawData){
        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            mBleToys.get(toyAlias).getRawOutputController(rawOutputControllerAlias).updateData(rawData);
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    public int sendRawOutputControllerCommand(String toyAlias,String rawOutputControllerAlias, String commandName) {
        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            mBleToys.get(toyAlias).getRawOutputController(rawOutputControllerAlias).sendCommand(commandName);
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    public int updateRawIOControllerWithData(String toyAlias,String rawIOControllerAlias,byte[] rawData){
        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            mBleToys.get(toyAlias).getRawIOController(rawIOControllerAlias).updateData(rawData);
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    public int sendRawIOControllerCommand(String toyAlias, String rawIOControllerAlias, String commandName){
        RaldaliaToy toy = mBleToys.get(toyAlias);
        if(toy != null){
            mBleToys.get(toyAlias).getRawIOController(rawIOControllerAlias).sendCommand(commandName);
            return SUCCESS;
        }else{
            return FAILURE;
        }
    }

    /**
     * The lookup result is not checked, so toyAlias must be mapped: otherwise get returns null and
     * this throws NullPointerException instead of returning a status. The same holds for the
     * getters below.
     */
    public String getSecureSerialNumber(String toyAlias){
        return mBleToys.get(toyAlias).getSecureSerialNumber();
    }

    public String getFirmwareVersion(String toyAlias){
        return mBleToys.get(toyAlias).getFirmwareVersion();
    }

    public String getElementOnHotspot(String hotspot, String toyAlias,String hotspotControllerAlias){
        return mBleToys.get(toyAlias).getHotspotController(hotspotControllerAlias).getElementOnHotspot(hotspot);
    }

    public List<ToyController> getConfiguredControllers(String alias){
        // Copies the controller values into a new list, so the caller can change the list without
        // touching the toy's controller map.
        return new ArrayList<>(mBleToys.get(alias).getToyControllers().values());
    }

    private RaldaliaBLEToyScanner.Listener mScannerCallback = new RaldaliaBLEToyScanner.Listener() {

        @Override
        public void onToyConnected(RaldaliaToy toy) {
            // The toy is added to the map first, so the subclass's onToyConnected, called last,
            // can already reach it through getBLEToy and the command methods.
            addBLEToy(toy);
            // The base onToyDisconnected throws, so with this registration every subclass must
            // override it.
            toy.setOnToyDisconnectedListener(BLEToyNativeBridge.this);
            Collection<ToyController> toyControllers = toy.getToyControllers().values();
            for (ToyController toyController : toyControllers) {
                // The chain stops at the first matching type, so a controller implementing several
                // of these types gets only the first listener. Controllers of none of these types
                // get no listener from the bridge.
                if (toyController instanceof ButtonController) {
                    ((ButtonController) toyController).setOnButtonControllerListener(BLEToyNativeBridge.this);
                } else if (toyController instanceof AccelerometerController) {
                    ((AccelerometerController)toyController).setAccelerometerControllerListener(BLEToyNativeBridge.this);
                }else if(toyController instanceof HotspotController){
                    ((HotspotController)toyController).setHotspotControllerListener(BLEToyNativeBridge.this);
                }else if(toyController instanceof PiezoController){
                    ((PiezoController)toyController).setPiezoControllerListener(BLEToyNativeBridge.this);
                }else if(toyController instanceof ColourSensorController){
                    ((ColourSensorController)toyController).setListener(BLEToyNativeBridge.this);
                }else if(toyController instanceof FileController){
                    ((FileController) toyController).setListener(BLEToyNativeBridge.this);
                }else if(toyController instanceof RFIDController) {
                    ((RFIDController) toyController).setRFIDControllerListener(BLEToyNativeBridge.this);
                }else if(toyController instanceof RawInputController) {
                    ((RawInputController) toyController).setOnUpdateListener(BLEToyNativeBridge.this);
                }else if(toyController instanceof RawIOController){
                    ((RawIOController) toyController).setOnUpdateListener(BLEToyNativeBridge.this);
                }
            }

            // Runs after every recognised controller has this bridge as its listener, so the
            // listeners are in place before the subclass reacts to the connection.
            BLEToyNativeBridge.this.onToyConnected(toy);
        }

        @Override
        public void onFailedToConnect(ToyInfo toyInfo) {
            // Failed connections and discovered toy info go straight to the subclass; nothing is
            // added to mBleToys.
            BLEToyNativeBridge.this.onFailedToConnect(toyInfo);
        }

        @Override
        public void onToyInfoFound(ToyInfo toyInfo) {
            BLEToyNativeBridge.this.onToyInfoFound(toyInfo);
        }
    };

    /**************************************************************************
     * Abstract methods - Intended to be implemented by bridges that use this class.
     **************************************************************************/

    public abstract void onToyConnected(RaldaliaToy toy);
    public abstract void onFailedToConnect(ToyInfo toyInfo);
    public abstract void onToyInfoFound(ToyInfo toy);

    /**************************************************************************
     * Listener methods that should never be called - they throw if reached
     **************************************************************************/

    @Override
    public void onDiscreteTiltUpdated(AccelerometerController accelerometerController, int horizontalValue, int verticalValue) {
        // Every listener method below throws BLEToyNativeBridgeException. Because the bridge
        // registers itself for these events on connection, a subclass must override each callback
        // for the controller types its toys have, or the first such event throws.
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onContinuousTiltUpdated(AccelerometerController accelerometerController, double horizontalValue, double verticalValue) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onUpdate(AccelerometerController accelerometerController, double x, double y, double z, int timestamp) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onShake(AccelerometerController accelerometerController) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onButtonControllerUp(ButtonController buttonController) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onButtonControllerDown(ButtonController buttonController) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onElementAttached(HotspotController hotspotController, String hotspotID, String elementID) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onElementDetached(HotspotController hotspotController, String hotspotID, String elementID) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onColourUpdated(ColourSensorController colourSensorController, int red, int green, int blue, int illuminance) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onDataUpdated(PiezoController controller, int temperature) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onToyDisconnected(RaldaliaToy toy) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onProgressUpdate(FileController controller, int id, int progress, int total) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onTransferComplete(FileController controller) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onTransferFailed(FileController controller) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onDriveFormatComplete(FileController controller) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onTagRead(RFIDController rfidController, String tagID, String driverID) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onTagRemoved(RFIDController rfidController, String tagID, String driverID) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onRawInputControllerUpdate(RawInputController controller, byte[] data) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onRawIOControllerUpdate(RawIOController controller, byte[] data) {
        throw new BLEToyNativeBridgeException();
    }

    /**
     * The exception is private and has no message, so code outside this class can catch it only as
     * RuntimeException and tell it apart only by its stack trace.
     */
    private class BLEToyNativeBridgeException extends RuntimeException{
        public BLEToyNativeBridgeException(){
        }
    }
}
