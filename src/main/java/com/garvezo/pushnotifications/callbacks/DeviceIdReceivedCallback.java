package com.garvezo.pushnotifications.callbacks;

/**
 * Told the device id (the provider's player id) once the provider has registered the device.
 */
public interface DeviceIdReceivedCallback {

    void notify(String playerId);
}
