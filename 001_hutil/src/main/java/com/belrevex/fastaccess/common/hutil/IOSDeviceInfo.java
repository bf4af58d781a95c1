/*
 * Maps iOS hardware identifier strings such as "iPhone7,2" to readable model names. Each enum
 * constant pairs a display name with one or more identifiers. A static initializer flattens all
 * constants into a single identifier-to-name HashMap when the class is loaded, and getModel only
 * reads that map afterwards. Unknown identifiers are passed back unchanged rather than rejected.
 */
package com.belrevex.fastaccess.common.hutil;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

public class IOSDeviceInfo {
    /**
     * Several identifiers on one constant all resolve to the same name; for example, iPad2,1 and
     * iPad2,4 both give "iPad 2 Wifi".
     */
    private static enum IOSDevice {
        // iPad
        iPad_1("iPad 1", "iPad1,1"),
        iPad_2_Wifi("iPad 2 Wifi", "iPad2,1", "iPad2,4"),
        iPad_2_Cellular("iPad 2 Cellular", "iPad2,2", "iPad2,3"),
        iPad_3_Wifi("iPad 3 Wifi", "iPad3,1"),
        iPad_3_Cellular("iPad 3 Cellular", "iPad3,2", "iPad3,3"),
        iPad_4_Wifi("iPad 4 Wifi", "iPad3,4"),
        iPad_4_Cellular("iPad 4 Cellular", "iPad3,5", "iPad3,6"),
        iPad_Mini_Wifi("iPad Mini Wifi", "iPad2,5"),
        iPad_Mini_Cellular("iPad Mini Cellular", "iPad2,6", "iPad2,7"),
        iPad_Mini2_Wifi("iPad Mini2 Wifi", "iPad4,4"),
        iPad_Mini2_Cellular("iPad Mini2 Cellular", "iPad4,5", "iPad4,6"),
        iPad_Mini3_Wifi("iPad Mini3 Wifi", "iPad4,7"),
        iPad_Mini3_Cellular("iPad Mini3 Cellular", "iPad4,8", "iPad4,9"),
        iPad_Mini4_Wifi("iPad Mini4 Wifi", "iPad5,1"),
        iPad_Mini4_Cellular("iPad Mini4 Cellular", "iPad5,2"),
        iPad_Air_Wifi("iPad Air Wifi", "iPad4,1"),
        iPad_Air_Cellular("iPad Air Cellular", "iPad4,2", "iPad4,3"),
        iPad_Air2_Wifi("iPad Air2 Wifi", "iPad5,3"),
        iPad_Air2_Cellular("iPad Air2 Cellular", "iPad5,4"),
        iPad_Pro97_Wifi("iPad Pro9.7 Wifi", "iPad6,3"),
        iPad_Pro97_Cellular("iPad Pro9.7 Cellular", "iPad6,4"),
        iPad_Pro129_Wifi("iPad Pro12.9 Wifi", "iPad6,7"),
        iPad_Pro129_Cellular("iPad Pro12.9 Cellular", "iPad6,8"),
        iPad5("iPad (5th generation)", "iPad6,11", "iPad6,12"),
        iPad_pro129_2nd_generation("iPad Pro (12.9-inch, 2nd generation)", "iPad7,1", "iPad7,2"),
        iPad_pro105_2nd_generation("iPad Pro (10.5-inch, 2nd generation)", "iPad7,3", "iPad7,4"),
        // iPhone
        iPhone_1("iPhone 1", "iPhone1,1"),
        iPhone_3("iPhone 3", "iPhone1,2"),
        iPhone_3GS("iPhone 3GS", "iPhone2,1"),
        iPhone_4("iPhone 4", "iPhone3,1", "iPhone3,2", "iPhone3,3"),
        iPhone_4S("iPhone 4S", "iPhone4,1"),
        iPhone_5("iPhone 5", "iPhone5,1", "iPhone5,2"),
        iPhone_5C("iPhone 5C", "iPhone5,3", "iPhone5,4"),
        iPhone_5S("iPhone 5S", "iPhone6,1", "iPhone6,2"),
        /**
         * The two iPhone 6 constants list their identifiers in reverse numeric order (7,2 and
         * 7,1). Declaration order does not affect lookup, since each identifier is its own key.
         */
        iPhone_6("iPhone 6", "iPhone7,2"),
        iPhone_6_Plus("iPhone 6 Plus", "iPhone7,1"),
        iPhone_6S("iPhone 6S", "iPhone8,1"),
        iPhone_6S_Plus("iPhone 6S Plus", "iPhone8,2"),
        iPhone_SE("iPhone SE", "iPhone8,4"),
        iPhone_7("iPhone 7", "iPhone9,1", "iPhone9,3"),
        iPhone_7_Plus("iPhone 7 Plus", "iPhone9,2", "iPhone9,4"),
        iPhone_8("iPhone 8", "iPhone10,1", "iPhone10,4"),
        iPhone_8_Plus("iPhone 8 Plus", "iPhone10,2", "iPhone10,5"),
        iPhone_X("iPhone X", "iPhone10,3", "iPhone10,6"),
        // iTouch
        iTouch_4("iTouch 4", "iPod4,1"), iTouch_5("iTouch 5", "iPod5,1"), iTouch_6("iTouch 6", "iPod7,1");

        /**
         * Identifiers come from the varargs constructor argument, and every constant here passes
         * at least one.
         */
        private String[] codes;
        private String model;

        /**
         * The model comes first and the codes are varargs, so a new device is added as one line
         * with any number of identifiers.
         */
        private IOSDevice(String model, String... codes) {
            this.codes = codes;
            this.model = model;
        }
    }

    /**
     * Filled once by the static block below in declaration order and only read afterwards. If two
     * constants listed the same identifier, the one declared later would win because put
     * overwrites.
     */
    private static Map<String, String> map = new HashMap<>();
    static {
        IOSDevice[] values = IOSDevice.values();
        for(IOSDevice device : values) {
            if(device.codes != null) {
                for(String code : device.codes) {
                    map.put(code, device.model);
                }
            }
        }
    }

    /**
     * Null or empty input gives "unknow", and a known identifier gives its display name. Anything
     * else is returned as given: "iPhone7,2" -> "iPhone 6", but "iPhone99,1" -> "iPhone99,1".
     */
    public static String getModel(String code) {
        if(Strings.isNullOrEmpty(code)) {
            return "unknow";
        }
        String model = map.get(code);
        if(Strings.isNullOrEmpty(model)) {
            return code;
        }
        return model;
    }
    /**
     * Prints the resolved name for a fixed list of identifiers, one per line. Every identifier in
     * the list is declared by some constant, so none should print back as a raw code.
     */
    public static void main(String[] args) {
        String[] codesOfOnline = { "iPad1,1", "iPad2,1", "iPad2,2", "iPad2,3", "iPad2,4", "iPad2,5", "iPad2,6",
                "iPad2,7", "iPad3,1", "iPad3,2", "iPad3,3", "iPad3,4", "iPad3,5", "iPad3,6", "iPad4,1", "iPad4,2",
                "iPad4,3", "iPad4,4", "iPad4,5", "iPad4,6", "iPad4,7", "iPad4,8", "iPad4,9", "iPad5,1", "iPad5,2",
                "iPad5,3", "iPad5,4", "iPad6,3", "iPad6,4", "iPad6,7", "iPad6,8", "iPhone2,1", "iPhone3,1",
                "iPhone3,2", "iPhone3,3", "iPhone4,1", "iPhone5,1", "iPhone5,2", "iPhone5,3", "iPhone5,4", "iPhone6,1",
                "iPhone6,2", "iPhone7,1", "iPhone7,2", "iPhone8,1", "iPhone8,2", "iPhone8,4", "iPhone9,1",
                "iPhone9,2", "iPhone9,3", "iPhone9,4", "iPod4,1", "iPod5,1", "iPod7,1", "iPad6,11", "iPad6,12",
                "iPad7,1", "iPad7,2", "iPad7,3", "iPad7,4", "iPhone10,1", "iPhone10,2", "iPhone10,3", "iPhone10,4",
                "iPhone10,5", "iPhone10,6" };
        for(String code : codesOfOnline) {
            System.out.println(getModel(code));
        }
    }
}
