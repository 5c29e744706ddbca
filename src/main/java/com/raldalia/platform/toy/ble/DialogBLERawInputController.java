/*
 * Receives raw data for one component. configBuilder registers the component id as a raw input and
 * assigns this controller to it. DialogToy then delivers DialogRawInputMessage objects to
 * onDataUpdated, which forwards their bytes to RawInputController.onUpdate.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.blemessaging.DialogRawInputMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.RawConfig;
import com.raldalia.platform.toy.controller.RawInputController;

class DialogBLERawInputController extends RawInputController implements DialogDataReceiver,
    ConfigurationBuilder.DialogConfigurator {

  private int mComponentId;
  private RawConfig mConfig;

  public DialogBLERawInputController(RawConfig config, RaldaliaToy toy,
      DialogBLEComponentIdProvider componentIdProvider) {
    super(config, toy);
    mComponentId = componentIdProvider.getNextComponentId();
    mConfig = config;
  }

  public void onDataUpdated(int componentId, Object data) {
    // The componentId argument is not consulted because this controller owns a single id. A
    // payload of any other type throws ClassCastException.
    DialogRawInputMessage message = (DialogRawInputMessage) data;
    onUpdate(message.getData());
  }

  @Override
  public void configBuilder(ConfigurationBuilder configurationBuilder) {
    configurationBuilder.addRawInput(mComponentId, mConfig);
    configurationBuilder.assignToyController(this, mComponentId);
  }

}
