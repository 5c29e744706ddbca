/*
 * Parses a pad string of the form "port.pin" and pairs it with a numeric pin type. The type is
 * either resolved from a pin role name through the static table or given directly as an integer.
 * The private constructor does the parsing, and the public ones set the type afterwards.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.toy.RaldaliaToyException;

import java.util.HashMap;
import java.util.Map;

class DialogPinConfig {
  
  /**
   * Role names are matched exactly, so case matters, and two names can map to the same type.
   */
  private static Map<String, PinConfigType> sPinStringToPinType = new HashMap<String, PinConfigType>();
  static {
    sPinStringToPinType.put("output", PinConfigType.OUTPUT);
    sPinStringToPinType.put("input", PinConfigType.INPUT);
    sPinStringToPinType.put("sda", PinConfigType.SDA);
    sPinStringToPinType.put("scl", PinConfigType.SCL);
    sPinStringToPinType.put("analog", PinConfigType.INPUT);
    sPinStringToPinType.put("miso", PinConfigType.SPI_MISO);
    sPinStringToPinType.put("mosi", PinConfigType.SPI_MOSI);
    sPinStringToPinType.put("clk", PinConfigType.SPI_CLK);
    sPinStringToPinType.put("cs", PinConfigType.CS);
    sPinStringToPinType.put("rst", PinConfigType.RST);
    sPinStringToPinType.put("irq", PinConfigType.IRQ_IN);
  }
  
  /**
   * getValue returns the codes, which are not contiguous: RST and IRQ_IN are 22 and 23.
   */
  public enum PinConfigType {
    INPUT(0), INPUT_PULLUP(1), INPUT_PULLDOWN(2), OUTPUT(3), ADC(4), DAC(5), SPI_CLK(6), SPI_MOSI(7), SPI_MISO(8), CS(9), SCL(10), SDA(11), RST(22), IRQ_IN(23);
    
    private int mType;
    PinConfigType(int type) {
      mType = type;
    }
    
    public int getValue() {
      return mType;
    }
    
  }

  private int mPort;
  private int mPin;
  private int mType;

  private DialogPinConfig(String config) {
    if (config == null) {
      throw new IllegalArgumentException("config String can't be null");
    }

    // The regex escapes the dot so that split divides on a literal period; "1.12" gives port 1,
    // pin 12. Trailing empty strings are dropped, so "1." yields one part and is rejected.
    final String pinConfig[] = config.split("\\.");
    if (pinConfig.length != 2) {
      throw new RaldaliaToyException("Incorrect pin config");
    }
    // A non-numeric part throws NumberFormatException rather than RaldaliaToyException.
    mPort = Integer.parseInt(pinConfig[0]);
    mPin = Integer.parseInt(pinConfig[1]);
  }

  public DialogPinConfig(String config, String pinType) {
    this(config);
    // Unknown type names throw RaldaliaToyException.
    mType = typeForString(pinType).getValue();
  }

  /**
   * The integer is stored as given, without checking it against PinConfigType.
   */
  public DialogPinConfig(String config, int type) {
    this(config);
    mType = type;
  }

  private PinConfigType typeForString(String type) {   
    PinConfigType pinConfigType = sPinStringToPinType.get(type);
    if(pinConfigType == null)
      throw new RaldaliaToyException("Invalid pin config type " + type);        
    return pinConfigType;
  }

  public int getPort() {
    return mPort;
  }

  public int getPin() {
    return mPin;
  }

  public int getType() {
    return mType;
  }

}
