package com.raldalia.platform.toy.ble;

/**
 * Only controllers implementing this interface get incoming data from DialogToy.
 */
interface DialogDataReceiver {

  /**
   *  Called when data is received from the toy.
   *  
   * @param componentId - instance id for the controller.
   * @param data - a Message object for that controller type.
   */
  public void onDataUpdated(int componentId, Object data);
}
