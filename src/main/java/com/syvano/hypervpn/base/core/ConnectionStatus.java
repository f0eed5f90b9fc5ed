package com.syvano.hypervpn.base.core;

/**
 * Connection levels reported through VpnLogger. The service hands clients the ordinal
 * (getStatusCode), so the order of the constants is part of that contract.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL;

    /**
     * The level with the given ordinal; an ordinal out of range is UNKNOWN_LEVEL.
     */
    public static ConnectionStatus getStatusFromValue(int value) {
        ConnectionStatus[] levels = values();
        return value >= 0 && value < levels.length ? levels[value] : UNKNOWN_LEVEL;
    }
}
