package com.ixririx.ioicommunity.utils;

/**
 * Month names for the date fields, which the screens parse back with the English "MMM" pattern,
 * and the display form of a resident's unit relation.
 */
public class DateUtils2 {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
            "Sep", "Oct", "Nov", "Dec"};

    /** The English abbreviation of a month numbered 1 to 12, e.g. 3 gives "Mar"; else "". */
    public static String getMonthName(int month) {
        return (month >= 1 && month <= 12) ? MONTHS[month - 1] : "";
    }

    public static String getMonthAbbrev(int month) {
        return getMonthName(month);
    }

    public static String getShortMonthName(int month) {
        return getMonthName(month);
    }

    public static String a(int month) {
        return getMonthName(month);
    }

    /**
     * Turns the server's relation code (OWNER, MASTERTENANT, ...) into the words the resident lists
     * compare against ("Owner", "Master Tenant", ...). An unknown code is returned unchanged.
     */
    public static String convertRelation(String relation) {
        if (relation == null) {
            return "";
        }
        switch (relation.toUpperCase()) {
            case "OWNER":
                return "Owner";
            case "FAMILY":
                return "Family";
            case "FRIEND":
                return "Friend";
            case "TENANT":
                return "Tenant";
            case "MASTERTENANT":
                return "Master Tenant";
            case "TENANTFAMILY":
                return "Tenant's Family";
            case "TENANTFRIEND":
                return "Tenant's Friend";
            case "MAID":
                return "Maid";
            default:
                return relation;
        }
    }

    public static String formatRelation(String relation) {
        return convertRelation(relation);
    }
}
