/*
 * Binds each constant to a fixed Thrift wire value from 0 to 2. findByValue scans all constants in
 * order, so an unknown value such as 3 yields null, not UNKNOWN.
 */
package app.identity;

import org.apache.thrift.TEnum;

/**
 * Gender of a UserInfo, by its wire value.
 */
public enum Gender implements TEnum {
    MALE(0), FEMALE(1), UNKNOWN(2);

    private final int value;

    Gender(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with that value, or null when none has it. */
    public static Gender findByValue(int value) {
        for (Gender g : values()) {
            if (g.value == value) {
                return g;
            }
        }
        return null;
    }
}
