package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps which element stands on which hotspot, and reports elements arriving and leaving.
 */
public class HotspotController extends ToyController {

    public interface Listener {
        void onElementAttached(HotspotController controller, String hotspot, String element);
        void onElementDetached(HotspotController controller, String hotspot, String element);
    }

    private Map<String, String> mHotspotsToElements;
    private Listener mListener;

    public HotspotController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy, "hotspot");
        mHotspotsToElements = new HashMap<>();
    }

    public void setHotspotControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @return the element on the hotspot, or null when it is empty.
     */
    public String getElementOnHotspot(String hotspot) {
        return mHotspotsToElements.get(hotspot);
    }

    protected void attachElement(String element, String hotspot) {
        mHotspotsToElements.put(hotspot, element);
        if (mListener != null) {
            mListener.onElementAttached(this, hotspot, element);
        }
    }

    /**
     * @param element the element now on the hotspot, null when it was removed.
     */
    protected void onElementUpdated(String hotspot, String element) {
        String previousElement = mHotspotsToElements.get(hotspot);
        if (Objects.equals(previousElement, element)) {
            return;
        }
        mHotspotsToElements.remove(hotspot);
        if (previousElement != null && mListener != null) {
            mListener.onElementDetached(this, hotspot, previousElement);
        }
        if (element != null) {
            attachElement(element, hotspot);
        }
    }
}
