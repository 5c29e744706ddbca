/*
 * Looks up a command name in the byte arrays of its configuration and sends the result through
 * updateData, which each subclass implements. Raw data can also go straight to updateData.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.config.RawConfig;

import java.util.Map;

/**
 * Sends raw bytes to the toy, as given or as a named command of the configuration.
 */
public abstract class RawOutputController extends ToyController {

    private Map<String, byte[]> mCommands;

    public RawOutputController(RawConfig config, RaldaliaToy toy) {
        this(config, toy, "rawoutput");
    }

    /**
     * Lets subclasses such as RawIOController register their own type while sharing the command
     * table.
     */
    protected RawOutputController(RawConfig config, RaldaliaToy toy, String controllerType) {
        super(config, toy, controllerType);
        mCommands = config.getCommands();
    }

    public abstract void updateData(byte[] data);

    public void sendCommand(String commandName) {
        // A configuration without commands and an unknown name both end in the same exception,
        // which names the command and the alias.
        byte[] command = mCommands == null ? null : mCommands.get(commandName);
        if (command == null) {
            throw new RaldaliaToyException("Unknown command " + commandName + " for controller " + mAlias);
        }
        updateData(command);
    }
}
