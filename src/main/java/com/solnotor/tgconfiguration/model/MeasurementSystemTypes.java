/*
 * Names the measurement system values for WifiConfig, with _Metric as the only one.
 */
package com.solnotor.tgconfiguration.model;

public enum MeasurementSystemTypes {
    _Metric
}
