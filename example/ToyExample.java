import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.branolix.wmregioninfo.WMRegionInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldalia.platform.mw.utils.ByteUtils;
import com.raldalia.platform.unity.BLEToyUnityNativeBridge;
import com.raldalia.standin.DialogBoardStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The Unity game's part, played against the Dialog board stand-in under Robolectric: it connects
 * the toy of example/toy.json (or of the file that -Dtoy.config names) and runs each job of the
 * bridge, playing the toy's user in between. Every message to the game is printed by the Unity
 * stand-in, and after each output job what the toy received.
 *
 *     mvn -q test -Dtest=ToyExample
 */
@RunWith(RobolectricTestRunner.class)
public class ToyExample {

    // component ids follow the order of the controllers in toy.json
    private static final int BUTTON = 0, ACCELEROMETER = 2, PIEZO = 5, RAW_INPUT = 9;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Turns Bluetooth on in Robolectric's shadow of the default adapter before the bridge
        // starts scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without -Dtoy.config the path falls back to example/toy.json, resolved against the
        // working directory; the bytes are decoded with the platform's default charset.
        String configuration = new String(Files.readAllBytes(Paths.get(System.getProperty("toy.config", "example/toy.json"))));

        DialogBoardStandIn toy = new DialogBoardStandIn(application, "00:11:22:33:44:55", 1234, 42, 0, "2.14.0");
        for (JsonElement controller : JsonParser.parseString(configuration).getAsJsonObject().getAsJsonArray("controllers")) {
            if (controller.getAsJsonObject().has("characteristic")) {
                toy.addRawCharacteristic(UUID.fromString(controller.getAsJsonObject().get("characteristic").getAsString()));
            }
        }
        // Characteristics used below to read back what the motor and link controllers wrote, and
        // to push raw packets into the toy.
        UUID motor = UUID.fromString("0900AFB2-C919-E493-E74B-A26912E081FA");
        UUID dial = UUID.fromString("0A00AFB2-C919-E493-E74B-A26912E081FA");
        UUID link = UUID.fromString("0B00AFB2-C919-E493-E74B-A26912E081FA");

        System.out.println("region: " + WMRegionInfo.GetCurrentRegionInfo());

        BLEToyUnityNativeBridge bridge = BLEToyUnityNativeBridge.getUnityNativeBridge();
        // The scanner is set up before connectToy, and both run before the toy advertises, so the
        // advertisement arrives while the bridge is looking for it.
        bridge.initToyScanner(application);
        bridge.connectToy(configuration);
        ShadowLooper.idleMainLooper();
        toy.advertise();
        ShadowLooper.idleMainLooper();
        DialogBoardStandIn.ReceivedFile boardConfiguration = toy.files().get(0);
        received("configuration " + boardConfiguration.name + " on drive " + boardConfiguration.drive + ": "
                + ByteUtils.toHex(boardConfiguration.bytes.toByteArray()));

        // the alias that _RaldaliaBLEToyScannerToyConnected gave
        String alias = "RaldaliaToy 0";
        System.out.println("controllers: " + bridge.getToyConfiguredControllers(alias));
        System.out.println("secure serial number: " + bridge.getSecureSerialNumber(alias)
                + ", firmware: " + bridge.getFirmwareVersion(alias));

        // Red gets brightness 1.0 and green 0.0, and the printed levels are read with 0 lighting
        // an LED, as the message says.
        bridge.setLedsState(alias, "lights", new String[] {"red", "green"}, new double[] {1.0, 0.0});
        received("output levels after red on, green off (0 lights an LED): " + toy.outputLevels());

        bridge.playSound(alias, "sounds", "roar");
        received("output levels while roar plays (0 plays): " + toy.outputLevels());
        // Advances the main looper's clock by one second, so work that playSound posted with a
        // delay runs before the levels are printed again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        received("output levels a second later: " + toy.outputLevels());

        byte[] song = new byte[5000];
        // Byte i holds the low 8 bits of i, so values run 0..127, -128..-1 and repeat every 256
        // bytes, and the copy on the toy can be compared byte for byte.
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // Drive 3 is FileController.Drive.VS1000.
        bridge.sendFile(alias, "storage", "song.mp3", 3, song);
        ShadowLooper.idleMainLooper();
        // The last file is taken because the board configuration already sits at index 0.
        DialogBoardStandIn.ReceivedFile file = toy.files().get(toy.files().size() - 1);
        received("file " + file.name + " on drive " + file.drive + ", " + file.bytes.size() + " bytes, "
                + (Arrays.equals(file.bytes.toByteArray(), song) ? "as sent" : "NOT as sent"));

        bridge.formatDrive(alias, "storage", 3);
        ShadowLooper.idleMainLooper();

        bridge.updateRawOutputControllerWithData(alias, "motor", new byte[] {1, 2, 3});
        // lastWritten is read after each call, so each line shows only what that one call wrote to
        // the characteristic.
        received("motor " + ByteUtils.toHex(toy.lastWritten(motor)));
        bridge.sendRawOutputControllerCommand(alias, "motor", "spin");
        received("motor spin " + ByteUtils.toHex(toy.lastWritten(motor)));
        bridge.updateRawIOControllerWithData(alias, "link", new byte[] {9, 8});
        received("link " + ByteUtils.toHex(toy.lastWritten(link)));
        bridge.sendRawIOControllerCommand(alias, "link", "ping");
        received("link ping " + ByteUtils.toHex(toy.lastWritten(link)));

        System.out.println("the toy's user presses and releases the button");
        // State 0 is down, so 0 then 1 is a press and a release; idling after each value delivers
        // them as two separate changes.
        toy.setDigitalIn(BUTTON, 0);
        ShadowLooper.idleMainLooper();
        toy.setDigitalIn(BUTTON, 1);
        ShadowLooper.idleMainLooper();

        System.out.println("the toy's user tilts it right, then shakes it");
        // Two samples of 1.0 on x at timestamps 100 and 200, then after idling one sample of -2.0
        // on x and 2.0 on y at 1500.
        toy.sendAccelerometer(ACCELEROMETER, 1.0, 0, 0, 100);
        toy.sendAccelerometer(ACCELEROMETER, 1.0, 0, 0, 200);
        ShadowLooper.idleMainLooper();
        toy.sendAccelerometer(ACCELEROMETER, -2.0, 2.0, 0, 1500);
        ShadowLooper.idleMainLooper();

        System.out.println("the toy's user taps the piezo");
        toy.sendAnalog(PIEZO, 512);
        ShadowLooper.idleMainLooper();

        System.out.println("the toy sends raw input and raw IO packets");
        // The dial packet carries RAW_INPUT as its third byte.
        toy.sendRaw(dial, new byte[] {0, 0, RAW_INPUT, 0x12, 0x34});
        toy.sendRaw(link, new byte[] {(byte) 0xAB, (byte) 0xCD});
        ShadowLooper.idleMainLooper();

        bridge.stopScan();
        bridge.disconnect(alias);
        ShadowLooper.idleMainLooper();
        System.out.println("toy connected after disconnect: " + toy.isConnected());
    }

    private static void received(String what) {
        System.out.println("toy received: " + what);
    }
}
