/*
 * Remembers the last tag list seen on each reader and, on every new list, tells one optional
 * listener which tags newly arrived and which have gone from that reader. Tags are compared as
 * integers and passed to the listener as decimal strings.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.RFIDConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports the tags that arrive on and leave each reader.
 */
public class RFIDController extends ToyController {

    public interface Listener {
        void onTagRead(RFIDController controller, String tagId, String reader);
        void onTagRemoved(RFIDController controller, String tagId, String reader);
    }

    private Map<String, List<Integer>> mReadersToTags;
    private Listener mListener;

    public RFIDController(RFIDConfig config, RaldaliaToy toy) {
        super(config, toy, "rfid");
        mReadersToTags = new HashMap<>();
    }

    public void setRFIDControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @param tags the tags on the reader now.
     */
    protected void onReaderStateUpdated(String reader, List<Integer> tags) {
        // Stores a copy, so later changes to the caller's list cannot alter the remembered state.
        // A reader seen for the first time has no previous list, so every tag on it counts as
        // read.
        List<Integer> previousTags = mReadersToTags.put(reader, new ArrayList<>(tags));
        if (previousTags == null) {
            previousTags = new ArrayList<>();
        }
        // The new list is recorded before this check, so a listener set later compares against the
        // latest lists instead of reporting every tag as new.
        if (mListener == null) {
            return;
        }
        for (Integer tag : tags) {
            if (!previousTags.contains(tag)) {
                mListener.onTagRead(this, String.valueOf(tag), reader);
            }
        }
        for (Integer tag : previousTags) {
            if (!tags.contains(tag)) {
                mListener.onTagRemoved(this, String.valueOf(tag), reader);
            }
        }
    }
}
