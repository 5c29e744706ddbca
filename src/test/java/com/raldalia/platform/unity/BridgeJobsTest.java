/*
 * Runs each game-facing bridge call against a DialogBoardStandIn connected with example/toy.json,
 * then checks what was written to the board and which messages reached the game. connectExampleToy
 * gives the toy three raw characteristics before connecting and keeps the alias the game was told;
 * later calls pass that alias back to the bridge. Most tests then inject board data and idle the
 * main looper before reading updates. Two tests use a TIConsoleStandIn instead, for its secure
 * serial number path.
 */
package com.raldalia.platform.unity;

import static com.raldalia.platform.mw.communication.dialog.DialogCommunication.BLE_FILE_STREAM_WRITE_UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.raldalia.platform.ToyTestBase;
import com.raldalia.platform.mw.utils.ByteUtils;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.RFIDController;
import com.raldalia.standin.DialogBoardStandIn;
import com.raldalia.standin.TIConsoleStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * One test a job, through the bridge as the game calls it, on the toy of example/toy.json.
 */
public class BridgeJobsTest extends ToyTestBase {

    /**
     * The characteristics of the motor raw output, the dial raw input and the link rawio
     * controller, matched by the writes and reads below.
     */
    private static final UUID MOTOR = UUID.fromString("0900AFB2-C919-E493-E74B-A26912E081FA");
    private static final UUID DIAL = UUID.fromString("0A00AFB2-C919-E493-E74B-A26912E081FA");
    private static final UUID LINK = UUID.fromString("0B00AFB2-C919-E493-E74B-A26912E081FA");
    // component ids follow the order of the controllers in toy.json
    private static final int BUTTON = 0, ACCELEROMETER = 2, COLOUR = 4, PIEZO = 5, RFID_READER = 6, RAW_INPUT = 9;

    private DialogBoardStandIn mToy;
    private String mAlias;

    private void connectExampleToy() {
        mToy = dialogToy(0);
        // Added before connect, so they exist when the controllers that use them are set up.
        for (UUID raw : Arrays.asList(MOTOR, DIAL, LINK)) {
            mToy.addRawCharacteristic(raw);
        }
        mAlias = connect(mToy, TOY_JSON);
    }

    /**
     * The LE scan callbacks registered on the shadow adapter; an empty set means no scan is
     * running.
     */
    private Set<BluetoothAdapter.LeScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    @Test
    public void theStartedScannerScansWhenAToyIsAskedFor() {
        mBridge.connectToy(TOY_JSON);
        // connectToy alone starts no scan; the scan begins only once the main looper runs.
        assertTrue(scans().isEmpty());
        idle();
        assertEquals(1, scans().size());
    }

    @Test
    public void connectingAToyConfiguresItsBoardAndTellsTheGame() {
        connectExampleToy();
        assertEquals(Arrays.asList(SCANNER + "_RaldaliaBLEToyScannerToyInfoFound 1234,42",
                SCANNER + "_RaldaliaBLEToyScannerToyConnected " + mAlias), messages());
        // The first file received is the board configuration, written to drive 4.
        assertEquals("cnfg.bin", mToy.files().get(0).name);
        assertEquals(4, mToy.files().get(0).drive);
        // connected, the scan stops
        assertTrue(scans().isEmpty());
    }

    @Test
    public void stopScanStopsTheScan() {
        mBridge.connectToy(TOY_JSON);
        idle();
        mBridge.stopScan();
        idle();
        assertTrue(scans().isEmpty());
    }

    @Test
    public void listsTheToysControllersWithTheirTypes() {
        connectExampleToy();
        // The bridge returns one comma-separated list that alternates alias and type, so pairs are
        // rebuilt two at a time and compared as a set, whatever their order.
        List<String> flat = Arrays.asList(mBridge.getToyConfiguredControllers(mAlias).split(","));
        Set<String> controllers = new HashSet<>();
        for (int i = 0; i < flat.size(); i += 2) {
            controllers.add(flat.get(i) + ":" + flat.get(i + 1));
        }
        assertEquals(new HashSet<>(Arrays.asList("bigButton:button", "lights:led", "motion:accelerometer", "storage:file",
                "colour:coloursensor", "tap:piezo", "reader:rfid", "sounds:preloadedsound", "motor:rawoutput", "dial:rawinput",
                "link:rawio")), controllers);
    }

    @Test
    public void ledStatesReachTheToyInverted() {
        connectExampleToy();
        // A level of 1.0 reaches the pin as 0 and 0.0 as 1, so a lit LED is low.
        mBridge.setLedsState(mAlias, "lights", new String[] {"red", "green"}, new double[] {1.0, 0.0});
        assertEquals(0, (int) mToy.outputLevels().get("1.0"));
        assertEquals(1, (int) mToy.outputLevels().get("1.1"));
    }

    @Test
    public void aPreloadedSoundPlaysForOneSecond() {
        connectExampleToy();
        mBridge.playSound(mAlias, "sounds", "roar");
        // Playing roar drives its output to 0, the play level, while 0.3 stays at 1.
        assertEquals(0, (int) mToy.outputLevels().get("0.2"));
        assertEquals(1, (int) mToy.outputLevels().get("0.3"));
        // At 999 ms the sound is still on, and one more millisecond turns it off, so the stop runs
        // exactly 1000 ms after play.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals(0, (int) mToy.outputLevels().get("0.2"));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, (int) mToy.outputLevels().get("0.2"));
    }

    @Test
    public void sendingAFileReportsItsProgressAndCompletion() {
        connectExampleToy();
        // The byte pattern i*7 changes from byte to byte, so a lost or reordered packet changes
        // the content compared below.
        byte[] song = new byte[5000];
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 7);
        }
        mBridge.sendFile(mAlias, "storage", "song.mp3", 3, song);
        idle();
        // Index 1, because index 0 is the configuration file written on connection.
        DialogBoardStandIn.ReceivedFile file = mToy.files().get(1);
        assertEquals("song.mp3", file.name);
        assertEquals(3, file.drive);
        assertTrue(Arrays.equals(song, file.bytes.toByteArray()));
        List<String> updates = updates(mAlias);
        // 244 packets of 19 bytes carry 4636 of the 5000 bytes, 92.72 percent, reported as 92. The
        // remaining 364 bytes complete the file without another progress update.
        assertEquals(2, updates.size());
        // after the first chunk of 244 packets of 19 bytes
        assertTrue(updates.get(0), updates.get(0).startsWith("storage,_ProgressUpdateEvent,92,") && updates.get(0).endsWith(",5000"));
        assertEquals("storage,_TransferCompleteEvent", updates.get(1));
    }

    @Test
    public void formattingADriveTellsTheGameWhenDone() {
        connectExampleToy();
        mBridge.formatDrive(mAlias, "storage", 5);
        idle();
        // The written bytes are F9 and then the drive number, 05.
        assertEquals("F905", ByteUtils.toHex(mToy.lastWritten(BLE_FILE_STREAM_WRITE_UUID)));
        assertEquals(Arrays.asList("storage,_FormatCompleteEvent"), updates(mAlias));
    }

    @Test
    public void rawOutputSendsDataAndCommandsUnderItsComponentId() {
        connectExampleToy();
        mBridge.updateRawOutputControllerWithData(mAlias, "motor", new byte[] {1, 2, 3});
        // Data goes out after the component id 08 and a byte 01. A command takes the same path, so
        // spin's bytes, FF, arrive after the same two bytes.
        assertEquals("08010203", ByteUtils.toHex(mToy.lastWritten(MOTOR)));
        mBridge.sendRawOutputControllerCommand(mAlias, "motor", "spin");
        assertEquals("0801FF", ByteUtils.toHex(mToy.lastWritten(MOTOR)));
    }

    @Test
    public void rawIOSendsAndReceivesOnItsAppSpecificCharacteristicAsItIs() {
        connectExampleToy();
        mBridge.updateRawIOControllerWithData(mAlias, "link", new byte[] {9, 8});
        // Unlike the raw output, rawio writes the bytes exactly as given, and ping's command
        // arrives as 70.
        assertEquals("0908", ByteUtils.toHex(mToy.lastWritten(LINK)));
        mBridge.sendRawIOControllerCommand(mAlias, "link", "ping");
        assertEquals("70", ByteUtils.toHex(mToy.lastWritten(LINK)));
        // Bytes arriving on the link characteristic reach the game as uppercase hex after the
        // alias.
        mToy.sendRaw(LINK, new byte[] {(byte) 0xAB, (byte) 0xCD});
        idle();
        assertEquals(Arrays.asList("link,ABCD"), updates(mAlias));
    }

    @Test
    public void rawInputReachesTheGameAsHex() {
        connectExampleToy();
        // The component id sits at index 2, and only the bytes after it, 12 and FE, reach the
        // game.
        mToy.sendRaw(DIAL, new byte[] {0, 0, RAW_INPUT, 0x12, (byte) 0xFE});
        idle();
        assertEquals(Arrays.asList("dial,12FE"), updates(mAlias));
    }

    @Test
    public void buttonChangesReachTheGame() {
        connectExampleToy();
        // the level the board reported on connection, again: no change
        mToy.setDigitalIn(BUTTON, 1);
        idle();
        mToy.setDigitalIn(BUTTON, 0);
        idle();
        // Going from 1 to 0 is a change. The repeated 0 sends nothing, and the return to 1 is a
        // change again, so there are two updates.
        mToy.setDigitalIn(BUTTON, 0);
        idle();
        mToy.setDigitalIn(BUTTON, 1);
        idle();
        assertEquals(Arrays.asList("bigButton,0", "bigButton,1"), updates(mAlias));
    }

    @Test
    public void accelerometerSamplesReachTheGameSmoothedAsTiltAndShake() {
        // the game reads a decimal point whatever the device's locale
        Locale.setDefault(Locale.GERMANY);
        connectExampleToy();
        // Each raw event echoes x, y and z with six decimals and then the last value sent. After
        // each sample the first tilt value halves its distance to 90: 45, then 67.5, then 78.75.
        mToy.sendAccelerometer(ACCELEROMETER, 1, 0, 0, 100);
        mToy.sendAccelerometer(ACCELEROMETER, 1, 0, 0, 200);
        // No discrete tilt event follows this sample, because it would repeat the previous one,
        // 1,5. The later 1,5 is sent because 2,3 came between.
        mToy.sendAccelerometer(ACCELEROMETER, 1, 0, 0, 300);
        // a shake, but too soon after the start
        mToy.sendAccelerometer(ACCELEROMETER, -2, 2, 0, 1000);
        // The first tilt value moves halfway from 78.75 toward -180, giving -50.625, and then
        // halfway toward 180, giving 64.6875. The second value is not smoothed, and the shake is
        // reported only after this last sample.
        mToy.sendAccelerometer(ACCELEROMETER, 2, -2, 0, 1300);
        idle();
        assertEquals(Arrays.asList(
                "motion,_RawEvent,1.000000,0.000000,0.000000,100",
                "motion,_DiscreteTiltEvent,5,5", "motion,_ContinuousTiltEvent,45.000000,0.000000",
                "motion,_RawEvent,1.000000,0.000000,0.000000,200",
                "motion,_DiscreteTiltEvent,1,5", "motion,_ContinuousTiltEvent,67.500000,0.000000",
                "motion,_RawEvent,1.000000,0.000000,0.000000,300",
                "motion,_ContinuousTiltEvent,78.750000,0.000000",
                "motion,_RawEvent,-2.000000,2.000000,0.000000,1000",
                "motion,_DiscreteTiltEvent,2,3", "motion,_ContinuousTiltEvent,-50.625000,90.000000",
                "motion,_RawEvent,2.000000,-2.000000,0.000000,1300",
                "motion,_DiscreteTiltEvent,1,5", "motion,_ContinuousTiltEvent,64.687500,-45.000000",
                "motion,_ShakeEvent"), updates(mAlias));
    }

    @Test
    public void piezoReadingsReachTheGame() {
        connectExampleToy();
        // A single reading for the piezo.
        mToy.sendAnalog(PIEZO, 700);
        // a full packet: six readings, the piezo's last
        mToy.sendAnalog(20, 1, 21, 2, 22, 3, 23, 4, 24, 5, PIEZO, 800);
        idle();
        // In the full packet, the five other ids match no controller and produce no updates.
        assertEquals(Arrays.asList("tap,700", "tap,800"), updates(mAlias));
    }

    @Test
    public void disconnectingTellsTheGame() {
        connectExampleToy();
        // An unknown alias returns 1 and a known one 0. The disconnected message follows once the
        // looper runs.
        assertEquals(1, mBridge.disconnect("no such toy"));
        assertEquals(0, mBridge.disconnect(mAlias));
        idle();
        assertFalse(mToy.isConnected());
        assertTrue(messages().contains(mAlias + " _RaldaliaBLEToyOnNativeDisconnected "));
    }

    @Test
    public void aLostConnectionTellsTheGame() {
        connectExampleToy();
        // A connection lost on the toy's side gives the game the same message as a requested
        // disconnect.
        mToy.dropConnection();
        idle();
        assertTrue(messages().contains(mAlias + " _RaldaliaBLEToyOnNativeDisconnected "));
    }

    @Test
    public void disconnectAllKeepsTheToysUntilTheyAreRemoved() {
        connectExampleToy();
        // Disconnecting all leaves the toy reachable by its alias; only removal forgets it.
        mBridge.disconnectAllToys();
        idle();
        assertFalse(mToy.isConnected());
        RaldaliaToy toy = mBridge.getBLEToy(mAlias);
        mBridge.removeBLEToy(toy);
        assertNull(mBridge.getBLEToy(mAlias));
        // Adding the same object back restores it. removeAllToys then forgets it again, so
        // disconnect returns 1, as for an unknown alias.
        mBridge.addBLEToy(toy);
        mBridge.removeAllToys();
        assertEquals(1, mBridge.disconnect(mAlias));
    }

    @Test
    public void givesTheToysSerialNumberAndFirmwareVersion() {
        connectExampleToy();
        // The serial given to dialogToy comes back as the decimal string "42".
        assertEquals("42", mBridge.getSecureSerialNumber(mAlias));
        assertEquals("2.14.0", mBridge.getFirmwareVersion(mAlias));
    }

    @Test
    public void aTIConsoleIsRefusedByTheSecureSerialNumberCheck() {
        // Type 77 and unique id 300 show up in the found message as 77,300.
        TIConsoleStandIn console = new TIConsoleStandIn(mApplication, "66:55:44:33:22:11", 300, 77, 5, "1.2.3");
        mBridge.connectToy("{\"version\": \"2.0\", \"toyTypeId\": 77, \"controllers\": ["
                + "{\"alias\": \"button\", \"type\": \"button\", \"portIndex\": 1}]}");
        idle();
        console.advertise();
        idle();
        // all 276 bytes were read, 16 a packet, and checked
        assertEquals(18, console.secureSerialNumberPacketsRead());
        assertFalse(console.isConnected());
        // The game hears that the console was found, but neither a connection nor a failure.
        assertEquals(Arrays.asList(SCANNER + "_RaldaliaBLEToyScannerToyInfoFound 77,300"), messages());
    }

    @Test
    public void aTIConsoleLostWhileConnectingIsClosed() {
        TIConsoleStandIn console = new TIConsoleStandIn(mApplication, "66:55:44:33:22:11", 300, 77, 5, "1.2.3");
        mBridge.connectToy("{\"version\": \"2.0\", \"toyTypeId\": 77, \"controllers\": []}");
        idle();
        console.advertise();
        // The connection drops before the looper runs; one second of main-looper time passes,
        // after which the console must be closed.
        console.dropConnection();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(console.isClosed());
    }

    @Test
    public void colourAndTagReadingsReachTheirControllersListeners() {
        connectExampleToy();
        List<String> heard = new ArrayList<>();
        RaldaliaToy toy = mBridge.getBLEToy(mAlias);
        // Listeners are set directly on the controllers, so these readings are checked without the
        // game messages.
        toy.getColourSensorController("colour").setListener(
                (controller, red, green, blue, illuminance) -> heard.add(red + "," + green + "," + blue + "," + illuminance));
        toy.getRFIDController("reader").setRFIDControllerListener(new RFIDController.Listener() {
            @Override
            public void onTagRead(RFIDController controller, String tagId, String reader) {
                heard.add("read " + tagId + " on " + reader);
            }

            @Override
            public void onTagRemoved(RFIDController controller, String tagId, String reader) {
                heard.add("removed " + tagId + " from " + reader);
            }
        });
        mToy.sendColour(COLOUR, 100, 200, 300, 400);
        // 40000 is above the largest signed 16-bit value, yet it arrives unchanged.
        mToy.sendColour(COLOUR, 40000, 0, 0, 0);
        mToy.sendTags(RFID_READER, 1, 2);
        // Going from tags 1,2 to 2,3 reports 3 as read and 1 as removed on reader "top". Tag 2, on
        // both lists, is not reported again.
        mToy.sendTags(RFID_READER, 2, 3);
        idle();
        assertEquals(Arrays.asList("100,200,300,400", "40000,0,0,0", "read 1 on top", "read 2 on top", "read 3 on top", "removed 1 from top"), heard);
    }
}
