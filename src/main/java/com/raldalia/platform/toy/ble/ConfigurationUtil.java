package com.raldalia.platform.toy.ble;

import java.util.Map;

/**
 * Util class containing helper methods for managing the Toy configuration commands.
 */
public class ConfigurationUtil {

    private static final String TAG = ConfigurationUtil.class.getSimpleName();


    /**
     * Cast the given object to a Map.
     *
     * @param object to get the Map.
     * @return Map with values of type Object.class
     * @throws ClassCastException if the object is not a Map
     */
    public static Map<String,Object> getMap(Object object){

        if(object != null)
        {
            try
            {
                // The cast is unchecked and only verifies that the object is a Map. Keys or values
                // of other types surface later as ClassCastException where they are read.
                return (Map<String,Object>)object;
            }
            catch(ClassCastException ignored)
            {
                throw ignored;
            }
        }
        // Null input is rejected with IllegalArgumentException.
        throw new IllegalArgumentException("Can't create a map from null object");
    }

    /**
     * Reads a map from a configuration parsed into a map.
     */
    public static Map<String,Object> getMap(Map<String,Object> configuration, String key){
        return getMap(configuration.get(key));
    }

    /**
     * Reads a number from a configuration parsed into a map; Gson parses every number as a Double.
     */
    public static int getInt(Map<String,Object> configuration, String key){
        return ((Number) configuration.get(key)).intValue();
    }

    public static String getString(Map<String,Object> configuration, String key){
        return (String) configuration.get(key);
    }

    /**
     * Cast the given object to a Map of Integers.
     *
     * @param object to get the Map.
     * @return Map with values of type Integer.class
     * @throws ClassCastException if the object is not a Map
     */
    public static Map<String,Integer> getMapOfIntegers(Object object){

        if(object != null)
        {
            try
            {
                // As above, the Integer values are not checked here.
                return (Map<String, Integer>) object;
            }
            catch(ClassCastException ignored)
            {
                throw ignored;
            }
        }
        throw new IllegalArgumentException("Can't create a map from null object");
    }
}
