package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.ti.TICommunication;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.HotspotController;

import java.util.HashMap;
import java.util.Map;

class BLEHotspotController extends HotspotController
        implements
        BLEToyController, BLEToyController.DataUpdateListener, ConsoleConfigurizer {
    private Map<String, Integer> mHotspots;
    private Map<String, Integer> mElements;

    private Map<String, Integer> mHotspotSetup; // map from Hotspot port name to Hotspot index

    private RaldaliaBLEToy mToy; // we use this instead of toy since we need more details on the BLE toy

    public BLEHotspotController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
        mToy = (RaldaliaBLEToy) toy;
        mHotspots = new HashMap<>();

        Map<String, Object> hotspots = ConfigurationUtil.getMap(configuration, "hotspots");
        for (String portAlias : hotspots.keySet()) {
            int portIndex = ConfigurationUtil.getInt(hotspots, portAlias);
            mHotspots.put(portAlias, portIndex);
        }

        mElements = new HashMap<>();

        Map<String, Object> elements = ConfigurationUtil.getMap(configuration, "elements");
        for (String elementAlias : elements.keySet()) {
            int tagValue = ConfigurationUtil.getInt(elements, elementAlias);
            mElements.put(elementAlias, tagValue);
        }

        // This is a separate copy, so removing finished setup ports leaves mHotspots and the port
        // config intact.
        mHotspotSetup = new HashMap<>(mHotspots);
    }


    /**
     * Get the BLEToyControllers port configuration.
     *
     * @return The configuration of the BLEToyController objects.
     */
    @Override
    public Map<String, Object> getPortConfig() {
        // There is one entry per hotspot port, keyed by port alias rather than by controller
        // alias, so each port reports separately.
        Map<String, Object> mainMap = new HashMap<>();
        // for every hotspot port in the controller, create port configuration
        for (String portAlias : mHotspots.keySet()) {
            Map<String, Integer> portConfig = new HashMap<>();
            portConfig.put("PortConfigType", 6);
            portConfig.put("PortConfigIndex", mHotspots.get(portAlias));
            portConfig.put("PortConfigNotification", 0);
            mainMap.put(portAlias, portConfig);
        }

        return mainMap;
    }

    @Override
    public void onDataUpdated(String portAlias, Object newData) {
        String tagAlias = (String) newData;
        // "TagAliasError" is dropped before the setup check, so it does not end a port's setup.
        if (tagAlias.equals("TagAliasError")) {
            return; // errors are ignored
        }

        // The first valid update for each port attaches any tag that is present and then ends
        // setup. Later updates report changes, with "TagAliasNone" passed on as null.
        if (mHotspotSetup.containsKey(portAlias)) {   // for setup we connect the tag to the hotspot
            if (!tagAlias.equals("TagAliasNone")) {
                attachElement(tagAlias, portAlias);
            }
            mHotspotSetup.remove(portAlias); // remove from reconnect map since the setup is done.

        } else { // setup of this port is already done
            if (tagAlias.equals("TagAliasNone")) {
                tagAlias = null;
            }
            onElementUpdated(portAlias, tagAlias);
        }
    }

    // region ConsoleConfigurizer interface implementation
    @Override
    public void configConsole(TICommunication console) {
        // Every hotspot port is registered to be read again after a connection, not only the ports
        // still in setup.
        console.setTagsAliases(mElements);
        for (String portAlias : mHotspots.keySet()) {
            // add port to list of ports to read when re-connecting, so that
            // it would also enable notifications
            mToy.addPortsToUpdateAfterConnection(portAlias);
        }
    }
    // endregion
}
