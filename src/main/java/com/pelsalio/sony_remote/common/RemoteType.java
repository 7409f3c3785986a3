package com.pelsalio.sony_remote.common;

/**
 * The kinds of remote the app knows; the value is the name used in the remotes data file.
 */
public enum RemoteType {
    IR("ir"),
    PHILIPS("philips"),
    SONY("sony"),
    VIZIO("vizio"),
    PANASONIC("panasonic"),
    HISENSE("hisense"),
    VESTEL("vestel");

    private final String value;

    RemoteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type with this value, ignoring case, or null for an unknown or null value.
     */
    public static RemoteType get(String value) {
        for (RemoteType type : values()) {
            if (type.value.equalsIgnoreCase(value)) return type;
        }
        return null;
    }
}
