/*
 * Registers, under each configuration type name, a maker that builds the matching Dialog BLE
 * controller. All makers share the one DialogBLEComponentIdProvider created here, so every
 * controller built for a toy draws its component ids from the same provider. DialogToy creates a
 * new factory for each toy, so each toy gets its own provider. The names "rawoutput", "rawinput"
 * and "rawio" all take RawConfig and differ only in the controller class they build.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.ble.config.ColorSensorConfig;
import com.raldalia.platform.toy.ble.config.FileConfig;
import com.raldalia.platform.toy.ble.config.LEDConfig;
import com.raldalia.platform.toy.ble.config.PreloadedSoundConfig;
import com.raldalia.platform.toy.ble.config.RFIDConfig;
import com.raldalia.platform.toy.ble.config.RawConfig;
import com.raldalia.platform.toy.ble.config.dialog.DialogAccelerometerConfig;
import com.raldalia.platform.toy.ble.config.dialog.DialogButtonConfig;
import com.raldalia.platform.toy.ble.config.dialog.DialogPiezoConfig;

class DialogBLEToyControllerFactory extends ToyControllerFactoryImpl {

  public DialogBLEToyControllerFactory() {
    super();

    Class<DialogButtonConfig> c = DialogButtonConfig.class;
    Class<DialogBLEButtonController> c1 = DialogBLEButtonController.class;
    // Passed to every maker below, so all controllers of this toy take their ids from one source.
    DialogBLEComponentIdProvider componentIdProvider = new DialogBLEComponentIdProvider();

    // Every controller class must have a public constructor taking (config class, RaldaliaToy,
    // DialogBLEComponentIdProvider), because DialogControllerMaker looks it up by reflection.
    addMaker("button", new DialogControllerMaker<DialogButtonConfig, DialogBLEButtonController>(c,
        c1, componentIdProvider));


    addMaker("led",
        new DialogControllerMaker<LEDConfig, DialogBLELEDController>(LEDConfig.class,
            DialogBLELEDController.class, componentIdProvider));

    addMaker("accelerometer", new DialogControllerMaker<DialogAccelerometerConfig, DialogBLEAccelerometerController>(
        DialogAccelerometerConfig.class, DialogBLEAccelerometerController.class, componentIdProvider));

    addMaker("file",
        new DialogControllerMaker<FileConfig, DialogBLEFileController>(FileConfig.class,
            DialogBLEFileController.class, componentIdProvider));

    addMaker("coloursensor",
        new DialogControllerMaker<ColorSensorConfig, DialogBLEColorSensorController>(
            ColorSensorConfig.class, DialogBLEColorSensorController.class, componentIdProvider));

    addMaker("piezo",
        new DialogControllerMaker<DialogPiezoConfig, DialogBLEPiezoController>(
            DialogPiezoConfig.class, DialogBLEPiezoController.class, componentIdProvider));
    
    // The RFID controller draws one id per configured reader rather than one per controller.
    addMaker("rfid",
        new DialogControllerMaker<RFIDConfig, DialogBLERFIDController>(
            RFIDConfig.class, DialogBLERFIDController.class, componentIdProvider));

    addMaker("preloadedsound",
        new DialogControllerMaker<PreloadedSoundConfig, DialogBLEPreloadedSoundController>(
            PreloadedSoundConfig.class, DialogBLEPreloadedSoundController.class, componentIdProvider));
    
    addMaker("rawoutput",
            new DialogControllerMaker<RawConfig, DialogBLERawOutputController>(
                RawConfig.class, DialogBLERawOutputController.class, componentIdProvider));
    
    addMaker("rawinput",
            new DialogControllerMaker<RawConfig, DialogBLERawInputController>(
                RawConfig.class, DialogBLERawInputController.class, componentIdProvider));
    
    // Of the three raw controllers, only rawio both receives data from the toy and writes to a
    // characteristic.
    addMaker("rawio",
            new DialogControllerMaker<RawConfig, DialogBLERawIOController>(
                RawConfig.class, DialogBLERawIOController.class, componentIdProvider));
  }

}
