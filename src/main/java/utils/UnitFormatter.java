package utils;

/**
 * Unit labels and conversions from metres. The distance and elevation settings are remembered
 * from getUnitLabel, and the distance scale (small or large unit) from getDistanceUnit, so that
 * convert gives numbers in the unit last labelled.
 */
public final class UnitFormatter {

    public enum UnitType {
        DISTANCE, ELEVATION
    }

    private static final double FEET_PER_METRE = 3.28084;
    private static final double METRES_PER_MILE = 1609.344;
    private static final double METRES_PER_YARD = 0.9144;
    private static final double METRES_PER_NAUTICAL_MILE = 1852;

    private static String distanceSetting = "1";
    private static String elevationSetting = "1";
    private static boolean smallUnits = true;
    private static boolean decimalMode;

    private UnitFormatter() {
    }

    /**
     * setting is the value of unit_of_distance ("1" metres and kilometres, "2" feet and miles,
     * "3" yards, "4" nautical miles) or of unit_of_elevation ("1" metres, "2" feet).
     */
    public static String getUnitLabel(UnitType type, String setting) {
        if (type == UnitType.ELEVATION) {
            elevationSetting = setting;
            return "2".equals(setting) ? "ft" : "m";
        }
        distanceSetting = setting;
        return getDistanceUnit(smallUnits);
    }

    /**
     * Picks metres or feet with small set, kilometres or miles without; the fixed units ignore it.
     */
    public static String getDistanceUnit(boolean small) {
        smallUnits = small;
        switch (distanceSetting) {
            case "2":
                return small ? "ft" : "mi";
            case "3":
                return "yd";
            case "4":
                return "NM";
            default:
                return small ? "m" : "km";
        }
    }

    public static double convert(UnitType type, double metres) {
        if (type == UnitType.ELEVATION) {
            return "2".equals(elevationSetting) ? metres * FEET_PER_METRE : metres;
        }
        switch (distanceSetting) {
            case "2":
                return smallUnits ? metres * FEET_PER_METRE : metres / METRES_PER_MILE;
            case "3":
                return metres / METRES_PER_YARD;
            case "4":
                return metres / METRES_PER_NAUTICAL_MILE;
            default:
                return smallUnits ? metres : metres / 1000;
        }
    }

    /**
     * The distance in the small unit of the distance setting: feet for "2", metres otherwise.
     */
    public static double toSmallUnit(double metres) {
        return "2".equals(distanceSetting) ? metres * FEET_PER_METRE : metres;
    }

    /**
     * Tenths of a degree on the level page, from the accuracy setting.
     */
    public static boolean isDecimalMode() {
        return decimalMode;
    }

    public static void setDecimalMode(boolean decimal) {
        decimalMode = decimal;
    }
}
