/*
 * Checks, through a listener, which attach and detach events HotspotController reports as the
 * element on each hotspot changes, and what getElementOnHotspot returns.
 */
package com.raldalia.platform.toy.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HotspotControllerTest {

    @Test
    public void elementsAttachAndDetachAsTheyChange() {
        List<String> heard = new ArrayList<>();
        // Built from a map that holds only the alias, with no toy.
        HotspotController hotspots = new HotspotController(Collections.singletonMap("alias", "board"), null) { };
        hotspots.setHotspotControllerListener(new HotspotController.Listener() {
            @Override
            public void onElementAttached(HotspotController controller, String hotspot, String element) {
                heard.add(element + " on " + hotspot);
            }

            @Override
            public void onElementDetached(HotspotController controller, String hotspot, String element) {
                heard.add(element + " off " + hotspot);
            }
        });
        // attachElement is heard as an attach, and the next update with the same element adds
        // nothing.
        hotspots.attachElement("tree", "h1");
        hotspots.onElementUpdated("h1", "tree");
        // A different element on the same hotspot is reported as a detach of the old one, then an
        // attach of the new one.
        hotspots.onElementUpdated("h1", "house");
        hotspots.onElementUpdated("h2", "car");
        assertEquals("house", hotspots.getElementOnHotspot("h1"));
        hotspots.onElementUpdated("h1", null);
        // A second null update is not reported again, so only changes produce events.
        hotspots.onElementUpdated("h1", null);
        assertNull(hotspots.getElementOnHotspot("h1"));
        assertEquals(List.of("tree on h1", "tree off h1", "house on h1", "car on h2", "house off h1"), heard);
    }
}
