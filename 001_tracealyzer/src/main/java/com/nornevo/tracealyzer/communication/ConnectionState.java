/*
 * Lists six connection states, with no behavior attached.
 */
package com.nornevo.tracealyzer.communication;

public enum ConnectionState {
    STOPPED,
    WAITING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    TIMEOUT
}
