/*
 * Tests the scanning rules both directly and through the bridge. ParsedAdvertisedData splits raw
 * advertisement bytes into a name, service UUIDs and manufacturer data. Each middleware factory
 * turns a parsed advertisement into a ToyInfo, or null if the toy is not its own. The scanner
 * reports only toys whose type matches the configuration it was asked for. The last test has
 * listeners remove themselves inside the connection callback.
 */
package com.raldalia.platform.mw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldalia.platform.ToyTestBase;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.communication.dialog.DialogMiddlewareFactory;
import com.raldalia.platform.mw.communication.ti.TIMiddlewareFactory;
import com.raldalia.platform.mw.scanner.ParsedAdvertisedData;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.standin.ToyStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * How advertisements are read, which toys each middleware recognises, and the scanner's criteria.
 */
public class ScanningRulesTest extends ToyTestBase {

    /**
     * The two UUIDs differ only in their second byte; each factory must accept its own service and
     * refuse the other.
     */
    private static final UUID DIALOG = UUID.fromString("0000AFB2-C919-E493-E74B-A26912E081FA");
    private static final UUID TI = UUID.fromString("00FFAFB2-C919-E493-E74B-A26912E081FA");

    /**
     * Builds the advertisement bytes with ToyStandIn and parses them, so the factory tests also go
     * through ParsedAdvertisedData.
     */
    private static ParsedAdvertisedData advertisement(String name, UUID service, byte[] manufacturerData) {
        return new ParsedAdvertisedData(ToyStandIn.advertisement(name, service, manufacturerData));
    }

    @Test
    public void anAdvertisementGivesItsNameServicesAndManufacturerData() {
        // Each structure is a length byte that counts the type byte and the data, then the type,
        // then the data. For example, 0x04, 0x08, 'T', 'o', 'y' has length 4: type 0x08 and three
        // name bytes. The trailing zero lengths must not produce entries.
        ParsedAdvertisedData parsed = new ParsedAdvertisedData(new byte[] {
                0x02, 0x01, 0x06,                                   // flags
                0x04, 0x08, 'T', 'o', 'y',                          // short name
                0x05, 0x03, 0x0A, 0x18, 0x0F, 0x18,                 // 16-bit services
                0x11, 0x07, (byte) 0xFA, (byte) 0x81, (byte) 0xE0, 0x12, 0x69, (byte) 0xA2, 0x4B, (byte) 0xE7,
                (byte) 0x93, (byte) 0xE4, 0x19, (byte) 0xC9, (byte) 0xB2, (byte) 0xAF, 0x00, 0x00, // 128-bit service
                0x04, (byte) 0xFF, 1, 2, 3,                         // manufacturer data
                0x00, 0x00});                                       // padding
        assertEquals("Toy", parsed.getName());
        // The 16-bit services are read low byte first and expanded onto the Bluetooth base UUID,
        // giving 0x180A and 0x180F. The 128-bit service is stored reversed, so its bytes read
        // backwards give DIALOG.
        assertEquals(new HashSet<>(Arrays.asList(DIALOG, UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"),
                UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"))), parsed.getServices());
        // Only the data is kept; the length byte and the 0xFF type byte are not.
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getManufacturerData());
    }

    @Test
    public void aDialogToyIsKnownByItsServiceAndReadsItsFlagsAndSerialNumber() {
        DialogMiddlewareFactory dialog = new DialogMiddlewareFactory();
        // [code, flags, toy type id (low byte first), counter]
        ToyInfo toy = dialog.parseAdvertisement(advertisement(null, DIALOG, new byte[] {1, 0x02, (byte) 0xD2, 0x04, 0, 0, 1, 0x2C}));
        // The two bytes after the flags, low byte first: 0xD2 + 0x04 * 256 = 1234.
        assertEquals(1234, toy.getToyTypeId());
        // The remaining bytes 0, 0, 1, 0x2C give 0x012C = 300.
        assertEquals(300, toy.getUniqueId());
        // Flags 0x02 mark the toy neither pre-configured nor failed.
        assertFalse(toy.isPreConfigured());
        assertFalse(toy.hasFailedToPreConfigure());
        // Flags 0x01 mean a failed pre-configuration, but 0x03 does not, although both have the
        // lowest bit set.
        assertTrue(dialog.parseAdvertisement(advertisement(null, DIALOG, new byte[] {1, 0x01, (byte) 0xD2, 0x04, 0, 0, 1, 0x2C}))
                .hasFailedToPreConfigure());
        assertFalse(dialog.parseAdvertisement(advertisement(null, DIALOG, new byte[] {1, 0x03, (byte) 0xD2, 0x04, 0, 0, 1, 0x2C}))
                .hasFailedToPreConfigure());
        // Manufacturer data too short for the fields gives null rather than an exception.
        assertNull(dialog.parseAdvertisement(advertisement(null, DIALOG, new byte[] {1})));
        // Well-formed data under the TI service is still refused, so the service decides which
        // factory accepts a toy.
        assertNull(dialog.parseAdvertisement(advertisement(null, TI, new byte[] {1, 0, (byte) 0xD2, 0x04, 0, 0, 1, 0x2C})));
    }

    @Test
    public void aTIConsoleIsKnownByItsNameAndService() {
        TIMiddlewareFactory ti = new TIMiddlewareFactory();
        // [code, flags, system id, toy type id, serial], each two bytes high byte first
        byte[] data = {1, 0, 0x01, 0x2C, 0x00, 0x4D, 0x00, 0x05};
        ToyInfo console = ti.parseAdvertisement(advertisement("RaldaliaConsole", TI, data));
        // Here two-byte fields are high byte first, the reverse of the Dialog type id: 0x004D = 77
        // for the type.
        assertEquals(77, console.getToyTypeId());
        // The unique id is 0x012C = 300, taken from the bytes before the type id, not from the
        // last two bytes, 0x0005.
        assertEquals(300, console.getUniqueId());
        // A shorter name that the full name starts with is refused, and so is a missing name.
        assertNull(ti.parseAdvertisement(advertisement("Raldalia", TI, data)));
        assertNull(ti.parseAdvertisement(advertisement(null, TI, data)));
        assertNull(ti.parseAdvertisement(advertisement("RaldaliaConsole", DIALOG, data)));
        // Seven bytes, one fewer than the eight the fields fill, give null.
        assertNull(ti.parseAdvertisement(advertisement("RaldaliaConsole", TI, Arrays.copyOf(data, 7))));
    }

    @Test
    public void theScannerReportsOnlyToysOfTheConfiguredType() {
        // With type 999 nothing reaches the game, not even the found message, so filtering happens
        // before the game hears of a toy.
        assertNull(connect(dialogToy(0), "{\"version\": \"2.0\", \"toyTypeId\": 999, \"controllers\": []}"));
        assertTrue(messages().isEmpty());
        // Without a toyTypeId the type-1234 toy connects. messages() covers the whole test, so the
        // empty check above is what allows the full list to be compared here.
        String alias = connect(dialogToy(0), "{\"version\": \"2.0\", \"controllers\": []}");
        assertEquals(Arrays.asList(SCANNER + "_RaldaliaBLEToyScannerToyInfoFound 1234,42",
                SCANNER + "_RaldaliaBLEToyScannerToyConnected " + alias), messages());
    }

    @Test
    public void listenersThatRemoveThemselvesOnAConnectionLeaveTheOthersToHearIt() {
        RaldaliaBLEToyScanner scanner = RaldaliaBLEToyScanner.get(mApplication);
        for (int i = 0; i < 2; i++) {
            scanner.addOnToyConnectedListener(new RaldaliaBLEToyScanner.Listener() {
                @Override
                public void onToyConnected(RaldaliaToy toy) {
                    // Each listener removes itself from inside the callback while the scanner is
                    // notifying its listeners; the test passes only if the connection still
                    // reaches the game.
                    scanner.removeOnToyConnectedListener(this);
                }

                @Override
                public void onFailedToConnect(ToyInfo toy) {
                }
            });
        }
        // Uses the full example configuration, so the connection has to go through every
        // controller's setup.
        assertTrue(connect(dialogToy(0), TOY_JSON) != null);
    }
}
