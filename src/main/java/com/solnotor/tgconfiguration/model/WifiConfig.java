/*
 * Holds the Wi-Fi, network and display settings as a read-only bean. No setter or constructor in
 * this class assigns a field. A plain new instance therefore reads null for every object field, 0
 * for wepKey and false for dhcp. The getters return the fields directly, with no checks or
 * defaults.
 */
package com.solnotor.tgconfiguration.model;

public class WifiConfig {
    private String apSsid;
    private String apPassword;
    /**
     * Takes one of the two ApPasswordTypes values, or null when unset.
     */
    private ApPasswordTypes apPasswordTypes;
    private int wepKey;
    private boolean dhcp;
    private String ip;
    private String gateway;
    private String netmask;
    private String dns;
    private String facilityUrl;
    private MeasurementSystemTypes measurementSystem;
    /**
     * Boxed Integer, unlike the int wepKey, so it can be null when unset; the same holds for
     * displayType.
     */
    private Integer mBikeNumber;
    private String unitySelfIp;
    private String unitiySelfUd;
    private Integer displayType;

    public String getApSsid() {
        return apSsid;
    }

    public String getApPassword() {
        return apPassword;
    }

    public ApPasswordTypes getApPasswordTypes() {
        return apPasswordTypes;
    }

    public int getWepKey() {
        return wepKey;
    }

    public boolean getDhcp() {
        return dhcp;
    }

    public String getIp() {
        return ip;
    }

    public String getGateway() {
        return gateway;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getDns() {
        return dns;
    }

    public String getFacilityUrl() {
        return facilityUrl;
    }

    public MeasurementSystemTypes getMeasurementSystem() {
        return measurementSystem;
    }

    public Integer getmBikeNumber() {
        return mBikeNumber;
    }

    public String getUnitySelfIp() {
        return unitySelfIp;
    }

    public String getUnitiySelfUd() {
        return unitiySelfUd;
    }

    public Integer getDisplayType() {
        return displayType;
    }
}
