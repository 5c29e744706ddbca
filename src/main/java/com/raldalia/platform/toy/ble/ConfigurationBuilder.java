/*
 * Builds per-component configuration records as byte payloads, together with lookup tables the
 * caller reads afterwards. Each add method encodes pin, chip, protocol or raw parameters into a
 * ByteArrayOutputStream and appends a DialogConfiguration with a controller type and component id
 * to an ordered list. Alongside it records digital-in ids, the aliases, values and byte order of
 * digital outputs, ack types for raw input characteristics, and the single app-specific raw
 * controller. assignToyController maps component ids to controllers separately, and the getters
 * return the live collections.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.Ensure;
import com.raldalia.platform.toy.ble.config.RawConfig;
import com.raldalia.platform.toy.controller.ToyController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builder class to configure the Dialog Board.
 */
public class ConfigurationBuilder {

    /**
     * Leading byte written before port and pin by appendConfigurationTypePin and
     * appendRawOutputPin.
     */
    private static final int CONFIGURATION_TYPE_PIN = 0;
    /**
     * While mAppSpecificControllerId equals this value, no app-specific raw controller is set and
     * getAppSpecificCharacteristic returns null.
     */
    private static final int NO_APP_SPECIFIC = -1;

    public static interface DialogConfigurator {
        public void configBuilder(ConfigurationBuilder builder);
    }

    /**
     * Resistor setting for a digital input; getValue is the byte that addDigitalIn writes after
     * port and pin.
     */
    public enum DigitalInResistor{
        NONE (0x0),
        PULLUP (0x1),
        PULLDOWN (0x2),

        ;
        private final int mValue;

        private DigitalInResistor(int value) {
            this.mValue = value;
        }
        
        public int getValue(){
            return mValue;
        }
    }

    private List<DialogConfiguration> mConfigurations = new ArrayList<>();
    private Map<Integer, ToyController> mComponentIdsToToyControllers = new HashMap<>();
    private Map<Integer, Map<String,Integer>> mComponentIdsToDigitalOuts = new HashMap<>();
    /**
     * Aliases are kept in the port/pin order their bytes were written, so index i matches the i-th
     * four-byte group in that component's payload.
     */
    private Map<Integer, String[]> mComponentIdsToDigitalOutsAliasOrder = new HashMap<>();
    private List<Integer> mDigitalInComponentIds = new ArrayList<>();
    private Map<UUID, RawConfig.AckType> mRawCharacteristicsUUIDsToAckType = new HashMap<>();
    private int mAppSpecificControllerId = NO_APP_SPECIFIC; // There can only be one.
    private String mAppSpecificCharacteristic;

    public List<DialogConfiguration> getConfigurations () {
        return mConfigurations;
    }

    public void addConfiguration(DialogConfiguration configuration){
        mConfigurations.add(configuration);
    }

    /**
     * The payload is four bytes: 0, port, pin and resistor value. For example, port 1, pin 5 and
     * PULLUP give 0, 1, 5, 1.
     */
    public void addDigitalIn (int componentId, DialogPinConfig pinConfig, DigitalInResistor resistor) {

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        appendConfigurationTypePin(pinConfig, data);
        data.write(resistor.getValue());

        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.DIGITAL_IN, componentId, data.toByteArray());

        addConfiguration(config);
        mDigitalInComponentIds.add(componentId);
    }

    /**
     * Three bytes: 0, port, pin.
     */
    public void addAnalogIn (int componentId, DialogPinConfig pinConfig) {

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        appendConfigurationTypePin(pinConfig, data);

        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.ANALOG_IN, componentId, data.toByteArray());
        addConfiguration(config);
    }

    public void addDigitalOut(int componentId, Map<String, DialogPinConfig> configuration, int initialValue) {

        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // Sorting first makes the byte layout independent of the map's iteration order.
        String[] sortedAliases = sortDigitalOutAliasByPin(configuration);

        for (String alias : sortedAliases) {

            DialogPinConfig pinConfig = configuration.get(alias);
            appendConfigurationTypePin(pinConfig, data);
            // Each alias adds four bytes (0, port, pin, initialValue), so two aliases give eight.
            // write keeps only the low 8 bits, so initialValue arrives unchanged only within
            // 0-255; for example, 256 is written as 0.
            data.write(initialValue);

            // The per-component map is created on first use and then reused, so several calls with
            // one componentId merge their aliases there. The alias order stored below keeps only
            // the last call's aliases.
            Map<String,Integer> digitalOutAliasesWithValues = createDigitalOutAliasesToDigitalOutValuesFromComponentId(componentId);
            digitalOutAliasesWithValues.put(alias, initialValue);
        }

        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.DIGITAL_OUT.getType(), componentId, data.toByteArray());

        addConfiguration(config);

        // Remember the sorted order.
        mComponentIdsToDigitalOutsAliasOrder.put(componentId, sortedAliases);
    }

    // Sorts the digital-out aliases by port, then by pin.
    static String[] sortDigitalOutAliasByPin(Map<String, DialogPinConfig> map) {

        List list = new LinkedList<>(map.entrySet());

        //sorting the list with a comparator
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                DialogPinConfig aPin = ((Map.Entry<String, DialogPinConfig>) o1).getValue();
                DialogPinConfig bPin = ((Map.Entry<String, DialogPinConfig>) o2).getValue();

                // Weighting the port by 1000 orders entries by port, then by pin. For example,
                // port 0 pin 12 gives 12 and port 1 pin 3 gives 1003, so the first sorts ahead;
                // this holds while pins stay below 1000. Collections.sort is stable, so equal
                // port/pin pairs keep their map iteration order.
                int aVal = aPin.getPort() * 1000 + aPin.getPin();
                int bVal = bPin.getPort() * 1000 + bPin.getPin();

                return (aVal - bVal);
            }
        });

        // Copies the sorted keys into an array sized to the map; an empty map gives an empty
        // array.
        int index = 0;
        String result[] = new String[map.size()];

        for(Iterator it = list.iterator(); it.hasNext();){
            Map.Entry entry = (Map.Entry) it.next();
            result[index] = (String) entry.getKey();
            index ++;
        }
        return result;
    }

    private Map<String, Integer>  createDigitalOutAliasesToDigitalOutValuesFromComponentId(int componentId) {

        Map<String,Integer> digitalOutAliasesForValues = mComponentIdsToDigitalOuts.get(componentId);
        if ( digitalOutAliasesForValues == null ) {
            digitalOutAliasesForValues = new HashMap<>();
            mComponentIdsToDigitalOuts.put(componentId, digitalOutAliasesForValues);
        }
        return digitalOutAliasesForValues;
    }

    public void addAccelerometer(int componentId, List<DialogPinConfig> pinConfigs, DialogBLEAccelerometerController.Chip chip) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each pin adds four bytes (the PIN tag, then type, port and pin) in list order, followed
        // by the CHIP tag and the chip type.
        for (DialogPinConfig pinConfig: pinConfigs) {
            data.write(DialogBLEAccelerometerController.ConfigType.PIN.getValue());
            appendPinConfig(pinConfig, data);
        }
        data.write(DialogBLEAccelerometerController.ConfigType.CHIP.getValue());
        data.write(chip.getType());
        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.ACCELEROMETER, componentId, data.toByteArray());
        addConfiguration(config);
    }

    public void addRFIDReader(int componentId, List<DialogPinConfig> pinConfigs, DialogBLERFIDController.Protocol protocol, DialogBLERFIDController.Chip chip){
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Uses the same pin layout as addAccelerometer, then CHIP and PROTOCOL tag/value pairs, so
        // n pins give 4n+4 bytes.
        for (DialogPinConfig pinConfig: pinConfigs) {
            data.write(DialogBLERFIDController.ConfigType.PIN.getValue());
            appendPinConfig(pinConfig, data);
        }
        data.write(DialogBLERFIDController.ConfigType.CHIP.getValue());
        data.write(chip.getValue());
        data.write(DialogBLERFIDController.ConfigType.PROTOCOL.getValue());
        data.write(protocol.getValue());
        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.RFID, componentId, data.toByteArray());
        addConfiguration(config);
    }

    public void addRawOutput(int componentId, RawConfig config) {
        // Output configs record no ack type; only addRawInput adds its characteristic to
        // mRawCharacteristicsUUIDsToAckType.
        addRawConfig(componentId, config);
    }

    public void addRawInput(int componentId, RawConfig config){
        // UUID.fromString throws IllegalArgumentException for a malformed characteristic before
        // anything is recorded.
        UUID characteristicUUID = UUID.fromString(config.getCharacteristic());
        mRawCharacteristicsUUIDsToAckType.put(characteristicUUID, config.getAckType());
        addRawConfig(componentId, config);
    }

    private void addRawConfig(int componentId, RawConfig config) {

        // App-specific state is recorded even when getControllerType is null and no record is
        // added below.
        if (config.getAppSpecific()) {
            // A second app-specific config throws, whether it arrives through addRawInput or
            // addRawOutput.
            if (mAppSpecificControllerId != NO_APP_SPECIFIC) {
                throw new RuntimeException("Only one AppSpecific RawIO controller can be configured. You have configured at least two: " + componentId + " and " + mAppSpecificControllerId);
            }
            mAppSpecificControllerId = componentId;
            // Stored lower-cased and parsed into a UUID only when getAppSpecificCharacteristic
            // reads it.
            mAppSpecificCharacteristic = config.getCharacteristic().toLowerCase();
        }

        // Without a controller type, the config adds no DialogConfiguration.
        if ( config.getControllerType() != null ) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();

            List<RawConfig.Configuration> configurationsArray = config.getConfiguration();
            for(RawConfig.Configuration configuration: configurationsArray){

                //get the configuration type
                String type = configuration.getType();

                // Only "pin" and "uint8" entries are accepted. Any other type throws, and
                // configurations added by earlier calls stay in the list.
                if (type.equals("pin")){
                    appendRawOutputPin(configuration,data);
                }
                else if(type.equals("uint8")){
                    validateConfigurationTypeUint8(configuration);
                    int parameterType = configuration.getParameterType();
                    // Integer.valueOf throws NumberFormatException for a non-numeric value. Each
                    // uint8 entry writes two bytes, the parameter type and then the value, each
                    // cut to 8 bits.
                    int value = Integer.valueOf(configuration.getValue());
                    data.write(parameterType);
                    data.write(value);
                }
                else
                    throw new IllegalArgumentException(String.format("the configuration type %s is invalid configuration",type));
            }
            Ensure.notNull(config.getControllerType(), String.format("controllerType is missing from configuration %s", config ));
            int dialogControllerType = config.getControllerType().intValue();
            DialogConfiguration dialogConfig = new DialogConfiguration(dialogControllerType, componentId, data.toByteArray());
            addConfiguration(dialogConfig);
        }
    }

    private void validateConfigurationTypeUint8(RawConfig.Configuration configuration) {
        Ensure.notNull(configuration.getParameterType(), String.format("parameterType is missing from configuration %s", configuration ));
        Ensure.notNull(configuration.getValue(), String.format("value is missing from configuration %s", configuration ));
    }

    private void appendRawOutputPin(RawConfig.Configuration configuration, ByteArrayOutputStream data) {
        validateConfigurationTypePin(configuration);
        //for PIN we should get pinType + pin
        int pinType = configuration.getPinType();
        String pad = configuration.getValue();

        // The entry's value is used as the pad string, and the entry writes 0 followed by type,
        // port and pin.
        DialogPinConfig pinConfig = new DialogPinConfig(pad, pinType);

        data.write(CONFIGURATION_TYPE_PIN);
        appendPinConfig(pinConfig, data);
    }

    private void validateConfigurationTypePin(RawConfig.Configuration configuration) {
        Ensure.notNull(configuration.getPinType(), String.format("pinType is missing from configuration %s", configuration ));
        Ensure.notNull(configuration.getValue(), String.format("pin value is missing from configuration %s", configuration ));
    }

    public void assignToyController(ToyController controller, int toComponentId) {
        // One controller per component id; a later assignment replaces the earlier one.
        mComponentIdsToToyControllers.put(toComponentId, controller);
    }

    void appendPinConfig(DialogPinConfig pinConfig, ByteArrayOutputStream toData) {
        // Only toData is checked here; a null pinConfig throws NullPointerException at the first
        // getter.
        if ( toData == null ) {
            throw new IllegalArgumentException("tried to append pin config to null data");
        } else {
            toData.write(pinConfig.getType());
            toData.write(pinConfig.getPort());
            toData.write(pinConfig.getPin());
        }
    }

    private void appendConfigurationTypePin(DialogPinConfig pinConfig, ByteArrayOutputStream toData) {
        // Writes the constant 0 where appendPinConfig writes the pin's type.
        toData.write(CONFIGURATION_TYPE_PIN);
        toData.write(pinConfig.getPort());
        toData.write(pinConfig.getPin());
    }

    /**
     * The getters return the live collections, so changes made by the caller show in this builder.
     */
    public List<Integer> getConfiguredDigitalInComponentIds() {
        return mDigitalInComponentIds;
    }

    public Map<Integer, Map<String,Integer>> getConfiguredDigitalOuts() {
        return mComponentIdsToDigitalOuts;
    }
    public Map<Integer, String[]> getComponentIdsToDigitalOutsAliasOrder() { return mComponentIdsToDigitalOutsAliasOrder;}

    public Map<Integer, ToyController> getComponentIdsToToyControllers() {
        return mComponentIdsToToyControllers;
    }

    public Map<UUID, RawConfig.AckType> getRawCharacteristicsUUIDs(){
        return mRawCharacteristicsUUIDsToAckType;
    }

    public int getAppSpecificControllerId() {
        return mAppSpecificControllerId;
    }

    public UUID getAppSpecificCharacteristic() {
        // Returns null unless an app-specific raw controller was configured.
        return mAppSpecificControllerId == NO_APP_SPECIFIC ? null : UUID.fromString(mAppSpecificCharacteristic);
    }
}
