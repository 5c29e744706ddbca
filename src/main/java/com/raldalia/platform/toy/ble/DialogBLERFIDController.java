/*
 * Turns an RFID configuration into one Dialog component per reader and relays tag readings back by
 * reader name. The constructor resolves the chip and protocol names through the static lookup
 * tables. It then draws a component id for each reader from the shared provider and builds that
 * reader's pin list. configBuilder later hands each id, with its pins, protocol and chip, to the
 * ConfigurationBuilder and registers this controller for it. onDataUpdated reverses the mapping,
 * turning an incoming component id back into the reader alias passed to RFIDController.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.blemessaging.DialogRFIDMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.config.RFIDConfig;
import com.raldalia.platform.toy.controller.RFIDController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DialogBLERFIDController extends RFIDController implements ConfigurationBuilder.DialogConfigurator, DialogDataReceiver {
  
  /**
   * Maps the chip name in the configuration to its enum constant; getChipFromChipName throws for
   * any name not listed here, and names must match exactly.
   */
  private static Map<String, Chip> sChipStringToChipType = new HashMap<String, Chip>();
  static {
    sChipStringToChipType.put("PN532", Chip.PN532);
    sChipStringToChipType.put("SIC9XXX", Chip.SIC9XXX);
  }

  private static Map<String, Protocol> sProtocolStringToProtocolType = new HashMap<String, Protocol>();
  static {
    sProtocolStringToProtocolType.put("ISO_14333A", Protocol.ISO1433A);
    sProtocolStringToProtocolType.put("ISO_15693", Protocol.ISO15693A);
  }
    
  private Chip mChip;
  private Protocol mProtocol;
  private Map<Integer, List<DialogPinConfig>> mComponentIdToPinConfig;
  private Map<Integer, String> mComponentIdToReaderAlias;
  
  public DialogBLERFIDController(RFIDConfig config, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
    super(config, toy);
    mChip = getChipFromChipName(config.getChip()); 
    mProtocol = getProtocolFromProtocolName(config.getProtocol());
    // A missing or empty reader map is rejected, so every constructed controller owns at least one
    // component id.
    Map<String, RFIDConfig.Reader> mReaders = config.getReaders();
    if(mReaders == null || mReaders.size() == 0)
      throw new RuntimeException("No readers define in RFID configuration");
      
    mComponentIdToPinConfig = new HashMap<Integer, List<DialogPinConfig>>();
    mComponentIdToReaderAlias = new HashMap<Integer, String>();
    // Ids are drawn in the iteration order of the map returned by getReaders, so which reader gets
    // which id follows that order.
    for(String readerName : mReaders.keySet()) {
      int componentId = componentIdProvider.getNextComponentId();
      mComponentIdToReaderAlias.put(componentId, readerName);
      RFIDConfig.Reader readerConfig = mReaders.get(readerName);
      
      List<DialogPinConfig> pinConfigs = new ArrayList<DialogPinConfig>();
      Map<String, String> pins = readerConfig.getPins();
      // Each entry is keyed by a pin role name and holds a "port.pin" pad; for example "sda" with
      // "0.5" yields port 0, pin 5, type SDA. An unknown role or a malformed pad aborts
      // construction.
      for(Map.Entry<String, String> entry : pins.entrySet()) {
        String pinType = entry.getKey();
        String pad = entry.getValue();
        pinConfigs.add(new DialogPinConfig(pad, pinType));
      }
      mComponentIdToPinConfig.put(componentId, pinConfigs);
    }
  }
  
  private Chip getChipFromChipName(String chipName) {
    Chip chip = sChipStringToChipType.get(chipName);
    if(chip == null)
      throw new RuntimeException("Unknown chip type from rfid config " + chipName);
    return chip;
  }
  
  private Protocol getProtocolFromProtocolName(String protocolName) {
    Protocol protocol = sProtocolStringToProtocolType.get(protocolName);
    if(protocol == null)
      throw new RuntimeException("Unknown rfid protocol from rfid config " + protocolName);
    return protocol;
  }
  
  public void configBuilder(ConfigurationBuilder configurationBuilder) {
    for(Map.Entry<Integer, List<DialogPinConfig>> entry : mComponentIdToPinConfig.entrySet()) {
      int componentId = entry.getKey();
      List<DialogPinConfig> pinConfigs = entry.getValue();
      // All readers share the one protocol and chip; only the component id and the pins differ
      // between readers.
      configurationBuilder.addRFIDReader(componentId, pinConfigs, mProtocol, mChip);    
      configurationBuilder.assignToyController(this, componentId);   
    }
  }

  public void onDataUpdated(int componentId, Object data) {
    DialogRFIDMessage msg = (DialogRFIDMessage)data;       
    // An id not created by this controller yields a null alias. The data must be a
    // DialogRFIDMessage, or the cast throws ClassCastException.
    String reader = mComponentIdToReaderAlias.get(componentId);    
    onReaderStateUpdated(reader, msg.getTagValues());  
  }

  enum ConfigType {
    PIN(0), CHIP(1), PROTOCOL(2);
    
    private final int mValue;
    ConfigType(int value) {
      mValue = value;
    }
    
    public int getValue() {
      return mValue;
    }
  }
  
  /**
   * getValue returns the integer code of each chip constant; these codes start at 1, while
   * Protocol codes start at 0.
   */
  enum Chip {
    PN532(1), SIC9XXX(2);
    
    private final int mValue;
    Chip(int value) {
      mValue = value;
    }
    
    public int getValue() {
      return mValue;
    }  
  }
  
  enum Protocol {
    ISO1433A(0), ISO15693A(1);
    
    private final int mValue;
    Protocol(int value) {
      mValue = value;
    }
    
    public int getValue() {
      return mValue;
    }     
  }


}
