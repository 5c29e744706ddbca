/*
 * Bridges one raw-data component in both directions. Incoming DialogRawInputMessage payloads go to
 * RawIOController.onUpdate, and updateData writes bytes to a fixed characteristic through the
 * toy's DialogCommunication. The constructor takes one component id and requires the
 * characteristic UUID and the ack type in the config. configBuilder registers the component as a
 * raw input and assigns this controller to it, so DialogToy can route data here.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.Ensure;
import com.raldalia.platform.mw.communication.blemessaging.DialogRawInputMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.RawConfig;
import com.raldalia.platform.toy.controller.RawIOController;

import java.util.UUID;

class DialogBLERawIOController extends RawIOController implements DialogDataReceiver,
    ConfigurationBuilder.DialogConfigurator {

  private int mComponentId;
  private DialogToy mToy;
  private RawConfig mConfig;
  private UUID mCharacteristicUUID;

  public DialogBLERawIOController(RawConfig config, RaldaliaToy toy,
      DialogBLEComponentIdProvider componentIdProvider) {
    super(config, toy);
    mComponentId = componentIdProvider.getNextComponentId();
    // The toy must be a DialogToy, or this cast throws ClassCastException.
    mToy = (DialogToy) toy;
    mConfig = config;

    Ensure.notNull(config.getCharacteristic(),
        String.format("characteristic uuid is missing from configuration: %s", config));
    // UUID.fromString throws IllegalArgumentException for a malformed string, so a bad
    // characteristic fails construction.
    mCharacteristicUUID = UUID.fromString(config.getCharacteristic());

    Ensure.notNull(config.getCharacteristic(),
        String.format("characteristic uuid is missing from configuration: %s", config));

    Ensure.notNull(config.getAckType(), String.format(
        "ack type [notification or indication] is missing from configuration: %s", config));
  }

  public void onDataUpdated(int componentId, Object data) {
    DialogRawInputMessage message = (DialogRawInputMessage) data;
    onUpdate(message.getData());
  }


  @Override
  public void configBuilder(ConfigurationBuilder configurationBuilder) {
    configurationBuilder.addRawInput(mComponentId, mConfig);
    configurationBuilder.assignToyController(this, mComponentId);
  }

  @Override
  public void updateData(byte[] data) {
    // Each send uses the component id and UUID fixed at construction.
    mToy.getCommunication().sendRawDataToCharacteristic(mComponentId, mCharacteristicUUID, data);
  }

}
