/*
 * Sent by name in the x-ca-websocket_api_type header; ApiRequest defaults to COMMON.
 */
package com.garmeren.module.ali.enums;

/**
 * What a request over the websocket means to the gateway: a plain call, the register that opens
 * the session, the unregister that ends it, or a message to another device.
 */
public enum WebSocketApiType {
    COMMON, REGISTER, UNREGISTER, NOTIFY
}
