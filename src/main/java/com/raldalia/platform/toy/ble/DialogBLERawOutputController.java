/*
 * Writes bytes from RawOutputController to one configured characteristic through the toy's
 * DialogCommunication, tagged with the component id drawn at construction.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.Ensure;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.RawConfig;
import com.raldalia.platform.toy.controller.RawOutputController;

import java.util.UUID;

class DialogBLERawOutputController extends RawOutputController implements
    ConfigurationBuilder.DialogConfigurator {

  private int mComponentId;
  private DialogToy mToy;
  private RawConfig mConfig;
  private UUID mCharacteristicUUID;

  public DialogBLERawOutputController(RawConfig config, RaldaliaToy toy,
      DialogBLEComponentIdProvider componentIdProvider) {
    super(config, toy);
    mComponentId = componentIdProvider.getNextComponentId();
    // Requires a DialogToy; any other toy makes this cast throw ClassCastException.
    mToy = (DialogToy) toy;
    mConfig = config;

    Ensure.notNull(config.getCharacteristic(),
        String.format("characteristic uuid is missing from configuration: %s", config));
    // A malformed UUID string makes UUID.fromString throw, so a bad configuration fails here.
    mCharacteristicUUID = UUID.fromString(config.getCharacteristic());

  }

  @Override
  public void configBuilder(ConfigurationBuilder configurationBuilder) {
    // Unlike the raw input controllers, this does not call assignToyController, so the component
    // is declared but this controller is not registered against its id.
    configurationBuilder.addRawOutput(mComponentId, mConfig);
  }

  @Override
  public void updateData(byte[] data) {
    mToy.getCommunication().sendRawDataToCharacteristic(mComponentId, mCharacteristicUUID, data);
  }

}
