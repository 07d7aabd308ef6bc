package com.midanix.lightwaverf;

/**
 * Type of EventActivity's device list adapter field, which nothing reads.
 */
public class DeviceAdapter {
}
