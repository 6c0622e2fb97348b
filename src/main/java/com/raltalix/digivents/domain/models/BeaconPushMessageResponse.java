package com.raltalix.digivents.domain.models;

/**
 * Answer of the server to a BeaconPushMessage; the app reads nothing from it.
 */
public class BeaconPushMessageResponse {
}
