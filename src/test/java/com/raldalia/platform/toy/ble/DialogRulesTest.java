/*
 * Drives a DialogBoardStandIn through the bridge to check the Dialog toy's rules. These cover the
 * configuration file written to the board on connection, how LED levels are packed into one
 * digital output write, and which configurations are refused with which error. They also cover how
 * the advertised flags change connecting, and how lost connections and failed file writes reach
 * the game. Each test starts with a toy that has flags 0, made after ToyTestBase has started the
 * bridge.
 */
package com.raldalia.platform.toy.ble;

import static com.raldalia.platform.mw.communication.dialog.DialogCommunication.BLE_DIGITAL_OUTPUT_UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldalia.platform.ToyTestBase;
import com.raldalia.platform.mw.communication.dialog.FileWriteStatus;
import com.raldalia.platform.mw.utils.ByteUtils;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.standin.DialogBoardStandIn;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules that the Dialog toy's jobs rest on: its board configuration, output packing,
 * configuration errors, pre-configuration, connection states and file transfer failures.
 */
public class DialogRulesTest extends ToyTestBase {

    private DialogBoardStandIn mToy;

    @Before
    public void makeTheToy() {
        mToy = dialogToy(0);
    }

    @Test
    public void theBoardIsConfiguredForEachControllerKind() {
        connect(mToy, TOY_JSON);
        // entries [length, component id, type, data]; by component id: type and data
        byte[] file = mToy.files().get(0).bytes.toByteArray();
        // Entries are keyed by component id and the map is compared as a whole, so a missing,
        // extra or changed entry fails.
        Map<Integer, String> entries = new HashMap<>();
        // The length byte counts only the data, so an entry takes 3 + length bytes. For the
        // button, length 4 means 7 bytes: length, id, type 01 and four data bytes.
        for (int i = 0; i < file.length; i += 3 + file[i]) {
            entries.put((int) file[i + 1], ByteUtils.toHex(Arrays.copyOfRange(file, i + 2, i + 3 + file[i])));
        }
        Map<Integer, String> expected = new HashMap<>();
        // No entry has id 3 or any id above 9, so some controllers of toy.json write nothing to
        // the board.
        expected.put(0, "01" + "00000601");                                     // button: digital in, pull-up
        expected.put(1, "00" + "00010001" + "00010101");                       // LEDs: digital out by pin, off
        expected.put(2, "04" + "000B0102" + "000A0103" + "0101");              // accelerometer: pins, chip
        expected.put(4, "03" + "000B0104" + "000A0105" + "0101" + "0202" + "0302"); // colour: pins, chip, gain, exposure
        expected.put(5, "02" + "000001");                                       // piezo: analog in
        expected.put(6, "05" + "00080200" + "00070201" + "00060202" + "00090203" + "0101" + "0200"); // RFID reader
        // Like the LEDs, the sound outputs start at level 1, which matches the sound controller's
        // stop level.
        expected.put(7, "00" + "00000201" + "00000301");                       // sounds: digital out, off
        expected.put(8, "06" + "00030004");                                     // raw output: its pin
        expected.put(9, "07" + "00000005" + "010A");                           // raw input: pin, uint8
        assertEquals(expected, entries);
    }

    @Test
    public void digitalOutputsArePackedOneBitEachAndKeepTheirLevels() {
        StringBuilder leds = new StringBuilder();
        // Nine LEDs, l0 to l8, configured at 0.0 to 0.8, so their bits spill over into a second
        // byte.
        for (int i = 0; i < 9; i++) {
            leds.append(i == 0 ? "" : ", ").append("\"l").append(i).append("\": \"0.").append(i).append("\"");
        }
        String alias = connect(mToy, configuration("{\"alias\": \"lights\", \"type\": \"led\", \"leds\": {" + leds + "}}"));
        Map<String, Double> on = new HashMap<>();
        on.put("l0", 1.0);
        on.put("l8", 1.0);
        // Only l0 and l8 are given. Their lit bits are 0, and l0 is the lowest bit of the third
        // byte, which gives FE there and 00 in the last byte.
        mBridge.getBLEToy(alias).getLedController("lights").setLedState(on);
        // [component id, 0, l0..l7, l8]: lit LEDs are 0
        assertEquals("0000FE00", ByteUtils.toHex(mToy.lastWritten(BLE_DIGITAL_OUTPUT_UUID)));
        // Turning only l8 off flips the last byte from 00 to 01, while l0's bit in FE stays 0.
        // LEDs left out of a call keep their levels, whether the call goes to the controller or
        // through the bridge.
        mBridge.setLedsState(alias, "lights", new String[] {"l8"}, new double[] {0.0});
        assertEquals("0000FE01", ByteUtils.toHex(mToy.lastWritten(BLE_DIGITAL_OUTPUT_UUID)));
    }

    /**
     * Returns the RuntimeException that connecting throws. fail always throws, so the null is
     * never returned.
     */
    private Throwable refusal(String configuration) {
        try {
            connect(mToy, configuration);
        } catch (RuntimeException e) {
            return e;
        }
        fail("accepted " + configuration);
        return null;
    }

    /**
     * Follows the cause chain to the innermost exception and returns its message, so the check
     * holds whether or not the error was wrapped.
     */
    private static String cause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }

    @Test
    public void badConfigurationsAreRefused() {
        // Malformed JSON surfaces as RaldaliaToyException.
        assertTrue(refusal("{\"version\": ") instanceof RaldaliaToyException);
        // Version 20.1 begins with the digit 2 yet is refused, so the check is not on the first
        // character alone.
        assertTrue(refusal("{\"version\": \"20.1\", \"controllers\": []}").getMessage().contains("support toy config 2.x"));
        // The unknown type name appears in the message.
        assertTrue(refusal(configuration("{\"alias\": \"x\", \"type\": \"laser\"}")).getMessage().contains("laser"));
        // A controller missing its alias, or its type, is refused with IllegalArgumentException
        // rather than RaldaliaToyException.
        assertTrue(refusal(configuration("{\"type\": \"file\"}")) instanceof IllegalArgumentException);
        assertTrue(refusal(configuration("{\"alias\": \"x\"}")) instanceof IllegalArgumentException);
        // A pin without the dotted form used elsewhere, such as "0-6", is refused, and the
        // innermost cause carries the message.
        assertEquals("Incorrect pin config", cause(refusal(configuration("{\"alias\": \"b\", \"type\": \"button\", \"pin\": \"0-6\"}"))));
        // Pin roles are checked by name, and "tx" is refused for an accelerometer.
        assertEquals("Invalid pin config type tx", cause(refusal(configuration("{\"alias\": \"a\", \"type\": \"accelerometer\","
                + " \"chip\": \"MMA8653FC\", \"orientation\": {\"horizontal\": \"x\", \"vertical\": \"y\"}, \"pins\": {\"tx\": \"1.2\"}}"))));
        // Only the chip differs from an accepted accelerometer, and it is refused by name.
        assertTrue(cause(refusal(configuration("{\"alias\": \"a\", \"type\": \"accelerometer\", \"chip\": \"ADXL345\","
                + " \"orientation\": {\"horizontal\": \"x\", \"vertical\": \"y\"}, \"pins\": {}}"))).startsWith("UnknownAccelerometerChip"));
        // An RFID controller with an empty readers map is refused.
        assertEquals("No readers define in RFID configuration", cause(refusal(configuration(
                "{\"alias\": \"r\", \"type\": \"rfid\", \"chip\": \"PN532\", \"protocol\": \"ISO_15693\", \"readers\": {}}"))));
        // Two app-specific rawio controllers are refused even though their characteristics differ.
        String appSpecific = "\"type\": \"rawio\", \"ackType\": \"notification\", \"appSpecific\": true, \"characteristic\": ";
        assertTrue(refusal(configuration("{\"alias\": \"a\", " + appSpecific + "\"0900AFB2-C919-E493-E74B-A26912E081FA\"}",
                "{\"alias\": \"b\", " + appSpecific + "\"0A00AFB2-C919-E493-E74B-A26912E081FA\"}"))
                .getMessage().startsWith("Only one AppSpecific RawIO controller"));
    }

    @Test
    public void unknownSoundsAndCommandsThrow() {
        mToy.addRawCharacteristic(java.util.UUID.fromString("0900AFB2-C919-E493-E74B-A26912E081FA"));
        String alias = connect(mToy, configuration("{\"alias\": \"s\", \"type\": \"preloadedsound\", \"sounds\": {\"roar\": \"0.2\"}}",
                "{\"alias\": \"m\", \"type\": \"rawoutput\", \"characteristic\": \"0900AFB2-C919-E493-E74B-A26912E081FA\","
                        + " \"commands\": {\"spin\": [1]}}"));
        try {
            // Only roar is configured, so purr must throw rather than be ignored.
            mBridge.playSound(alias, "s", "purr");
            fail();
        } catch (RaldaliaToyException expected) {
        }
        try {
            // spin is the only command of m, so stop must throw the same exception type as the
            // unknown sound.
            mBridge.sendRawOutputControllerCommand(alias, "m", "stop");
            fail();
        } catch (RaldaliaToyException expected) {
        }
    }

    @Test
    public void aPreConfiguredToySkipsItsConfiguration() {
        // Flags 0x03 still connect, and no configuration file is written.
        DialogBoardStandIn preConfigured = dialogToy(0x03);
        assertTrue(connect(preConfigured, TOY_JSON) != null);
        assertTrue(preConfigured.files().isEmpty());
    }

    @Test
    public void aToyWhosePreConfigurationFailedFailsToConnect() {
        // Flags 0x01 fail the connection. The game hears the failure with type and serial, and the
        // toy is left disconnected.
        DialogBoardStandIn failed = dialogToy(0x01);
        assertNull(connect(failed, TOY_JSON));
        assertTrue(messages().contains(SCANNER + "_RaldaliaBLEToyScannerFailedToConnect 1234,42"));
        assertFalse(failed.isConnected());
    }

    @Test
    public void aToyLostWhileConnectingFailsToConnect() {
        // The connection drops after the advertisement but before idle, so the loss happens while
        // connection work is still queued. The game hears found and then failed, never connected.
        mBridge.connectToy(TOY_JSON);
        idle();
        mToy.advertise();
        mToy.dropConnection();
        idle();
        assertEquals(Arrays.asList(SCANNER + "_RaldaliaBLEToyScannerToyInfoFound 1234,42",
                SCANNER + "_RaldaliaBLEToyScannerFailedToConnect 1234,42"), messages());
    }

    @Test
    public void aConfigurationTheBoardCouldNotWriteFailsTheConnection() {
        // Armed before connecting, so the failure hits the configuration file written on
        // connection.
        mToy.failNextFile(FileWriteStatus.CLOSE_FAILED);
        assertNull(connect(mToy, TOY_JSON));
        assertTrue(messages().contains(SCANNER + "_RaldaliaBLEToyScannerFailedToConnect 1234,42"));
        assertFalse(mToy.isConnected());
    }

    @Test
    public void aFileTheBoardCouldNotCreateFailsItsTransfer() {
        String alias = connect(mToy, TOY_JSON);
        // Armed after connecting, so the failure hits the song. The game gets one transfer-failed
        // update and no progress or completion.
        mToy.failNextFile(FileWriteStatus.CREATION_FAILED);
        mBridge.sendFile(alias, "storage", "song.mp3", 3, new byte[100]);
        idle();
        assertEquals(Arrays.asList("storage,_TransferFailedEvent"), updates(alias));
    }
}
