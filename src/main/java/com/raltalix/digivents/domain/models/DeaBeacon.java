package com.raltalix.digivents.domain.models;

/**
 * A beacon as the scanner sees it: iBeacon uuid, major, minor and proximity.
 */
public class DeaBeacon {

    private String udid;
    private int major;
    private int minor;
    private int proximity;

    public DeaBeacon(String udid, int major, int minor, int proximity) {
        this.udid = udid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    public String getUdid() {
        return udid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getProximity() {
        return proximity;
    }
}
