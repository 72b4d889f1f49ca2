/*
 * Holds one console's IP address and a timestamp as a Serializable value. Setters return this so
 * calls can chain. The service test reads one back from a broadcast extra.
 */
package com.solnotor.tgconfiguration.model;

import java.io.Serializable;
import java.util.Date;

public class Console implements Serializable {
    private String ipAddress;
    private Date timestamp;

    public String getIpAddress() {
        return ipAddress;
    }

    public Console setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Console setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
