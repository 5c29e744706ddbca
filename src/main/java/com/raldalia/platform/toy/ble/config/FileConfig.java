/*
 * File controller configuration, adding nothing to the alias and type every controller has.
 */
package com.raldalia.platform.toy.ble.config;

public class FileConfig extends ControllerConfig {
}
