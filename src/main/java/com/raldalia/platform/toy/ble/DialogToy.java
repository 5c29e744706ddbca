/*
 * Wires a configured toy to a DialogCommunication link. The constructor lets the superclass build
 * controllers through the Dialog factory, and then has each controller add its components to a
 * ConfigurationBuilder. It keeps the resulting id-to-controller map, hands the builder to the
 * communication and connects. Incoming data maps are dispatched per component id to controllers
 * that implement DialogDataReceiver. Connection state changes are reported to the scanner or
 * turned into a disconnect event.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.ConnectionState;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.communication.dialog.DialogCommunication;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.Configuration;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.Map;

class DialogToy extends RaldaliaToy implements DialogCommunication.Listener {

  private DialogCommunication mCommunication;
  private Map<Integer, ToyController> mComponentIdsToToyControllers;
  private RaldaliaBLEToyScanner mToyScanner;
  private ToyInfo mToyInfo;
  private final String mSecureSerialNumber; 

  public DialogToy(Configuration configuration, DialogCommunication communication, RaldaliaBLEToyScanner toyScanner) {
    super(configuration, new DialogBLEToyControllerFactory());

    ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
    // Every controller must implement DialogConfigurator, or this cast throws ClassCastException.
    for (ToyController controller : getToyControllers().values()) {
      ((ConfigurationBuilder.DialogConfigurator) controller).configBuilder(configurationBuilder);
    }
    mComponentIdsToToyControllers = configurationBuilder.getComponentIdsToToyControllers();
    
    mToyScanner = toyScanner;
    mToyInfo = communication.getToyInfo();
    mSecureSerialNumber = String.valueOf(communication.getToyInfo().getUniqueId());
    mCommunication = communication;
    // The builder is filled before it is handed over, and the callback is set before connect, so
    // state changes from the connection reach this object.
    mCommunication.setConfigurationBuilder(configurationBuilder);
    mCommunication.setCallback(this);
    mCommunication.connect();
  }

  @Override
  public String getSecureSerialNumber() {
    return mSecureSerialNumber;
  }

  public void disconnect() {
    mCommunication.disconnect();  
  }

  @Override
  public int getToyTypeId() {
    return mToyInfo.getToyTypeId();
  }

  @Override
  public String getFirmwareVersion() {
    return mCommunication.getFirmwareVersion();
  }

  DialogCommunication getCommunication() {
    return mCommunication;
  }

  private DialogDataReceiver getDataReceiver(int componentId) {
    // An id with no assigned controller, or whose controller is not a DialogDataReceiver, yields
    // null, and onDataUpdated drops that entry.
    ToyController controller = mComponentIdsToToyControllers.get(componentId);
    if(controller instanceof DialogDataReceiver) {
      return (DialogDataReceiver)controller;
    }
    return null;
  }

  @Override
  public void onDataUpdated(Map<Integer, Object> data) {
    for (int componentId : data.keySet()) {
      DialogDataReceiver dataReceiver = getDataReceiver(componentId);
      if(dataReceiver != null) {
        dataReceiver.onDataUpdated(componentId, data.get(componentId));
      }
    } 
  }

  @Override
  public void onConnectionStateUpdated(ConnectionState connectionState, int connectionError) {
    if(connectionState == ConnectionState.CONNECTED) {
      mToyScanner.onToyConnected(this); 
    } else if(connectionState == ConnectionState.FAILED_TO_CONNECT) {
      // The link is torn down before the scanner is told, using the ToyInfo captured at
      // construction.
      disconnect();
      mToyScanner.invokeConnectionFailed(mToyInfo);
    }
    else if(connectionState == ConnectionState.NOT_CONNECTED && 
        (connectionError == 5 ||
        connectionError == 2 ||
        connectionError == 0)) {
      // Only NOT_CONNECTED with error code 5, 2 or 0 raises the disconnect event; other codes and
      // states are ignored here.
      invokeToyDisconnected();
    }

  }

}
