/*
 * Names the two values a WifiConfig can hold in its apPasswordTypes field.
 */
package com.solnotor.tgconfiguration.model;

public enum ApPasswordTypes {
    _None,
    _Wep
}
