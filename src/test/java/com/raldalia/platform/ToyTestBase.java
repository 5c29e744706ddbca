/*
 * Gives Robolectric tests a shared start: static singletons are cleared, standard output is
 * captured, the Bluetooth adapter is enabled and the bridge's scanner is started. Tests read what
 * went to the game by parsing captured lines that start with "UnitySendMessage ". connect drives a
 * toy through the bridge's request, the toy's advertisement and the main looper until the
 * connected message appears.
 */
package com.raldalia.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.raldalia.platform.mw.scanner.LECommunicationScanner;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.unity.BLEToyUnityNativeBridge;
import com.raldalia.standin.DialogBoardStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts each test as the game starts: a fresh bridge with its scanner started, the adapter on, and
 * the messages to the game (printed by the Unity stand-in) captured.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ToyTestBase {

    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String SCANNER = "BLEToyScanner ";
    protected static final String TOY_JSON;
    static {
        try {
            // Read once, when the class loads, from a path relative to the working directory; a
            // missing file fails class initialisation rather than a single test.
            TOY_JSON = new String(Files.readAllBytes(Paths.get("example/toy.json")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected Application mApplication;
    protected BLEToyUnityNativeBridge mBridge;
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;

    @Before
    public void startTheGame() {
        // the bridge and the scanners are process-wide; each test gets new Bluetooth shadows
        ReflectionHelpers.setStaticField(BLEToyUnityNativeBridge.class, "mSharedBridge", null);
        ReflectionHelpers.setStaticField(RaldaliaBLEToyScanner.class, "sToyScanner", null);
        ReflectionHelpers.setStaticField(LECommunicationScanner.class, "sScanner", null);
        ShadowBluetoothManager.reset();
        mStdout = System.out;
        // Autoflush is on, so each println reaches mOut at once; the original stream is kept for
        // restoreOut.
        System.setOut(new PrintStream(mOut, true));
        mApplication = RuntimeEnvironment.getApplication();
        // Done before initToyScanner, so the scanner is started with Bluetooth already on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBridge = BLEToyUnityNativeBridge.getUnityNativeBridge();
        mBridge.initToyScanner(mApplication);
        // Runs the main-looper tasks posted during initialisation, so each test starts from a
        // settled state.
        idle();
    }

    @After
    public void restoreOut() {
        System.setOut(mStdout);
    }

    /**
     * Runs only tasks already due on the main looper; delayed work needs an explicit duration
     * passed to ShadowLooper.idleMainLooper.
     */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The messages to the game so far, each "object method message". */
    protected List<String> messages() {
        List<String> messages = new ArrayList<>();
        // All captured output is parsed again on each call, so the list grows during a test and
        // includes messages sent during setup.
        for (String line : mOut.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) {
                messages.add(line.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    /** The controller updates sent to the toy's object. */
    protected List<String> updates(String alias) {
        List<String> updates = new ArrayList<>();
        // The target object is the toy's alias. For example, an update "bigButton,0" for alias A
        // is captured as "A _RaldaliaBLEToyOnNativeControllerUpdated bigButton,0" and returned as
        // "bigButton,0".
        String prefix = alias + " _RaldaliaBLEToyOnNativeControllerUpdated ";
        for (String message : messages()) {
            if (message.startsWith(prefix)) {
                updates.add(message.substring(prefix.length()));
            }
        }
        return updates;
    }

    protected DialogBoardStandIn dialogToy(int flags) {
        // The ids 1234 and 42 are the ones the scanner messages carry, as in
        // "_RaldaliaBLEToyScannerToyInfoFound 1234,42".
        return new DialogBoardStandIn(mApplication, ADDRESS, 1234, 42, flags, "2.14.0");
    }

    /** Connects the toy as the game does; returns the alias the game was given, or null. */
    protected String connect(DialogBoardStandIn toy, String configuration) {
        // Each step is followed by idle so posted main-looper work runs: the request starts the
        // scan, then the advertisement is found and the connection completes.
        mBridge.connectToy(configuration);
        idle();
        toy.advertise();
        idle();
        String connected = SCANNER + "_RaldaliaBLEToyScannerToyConnected ";
        for (String message : messages()) {
            if (message.startsWith(connected)) {
                return message.substring(connected.length());
            }
        }
        // Null when no connected message was captured: a failed connection or a type mismatch.
        return null;
    }

    /**
     * Uses type 1234, so toys from dialogToy match; each argument is one controller's JSON object,
     * and they are joined with commas.
     */
    protected static String configuration(String... controllers) {
        return "{\"version\": \"2.0\", \"toyTypeId\": 1234, \"controllers\": [" + String.join(",", controllers) + "]}";
    }
}
