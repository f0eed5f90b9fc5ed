package com.syvano.hypervpn.mobile.fragments.connectedview;

/**
 * The item of the header, connection and remaining-time sections, which show the connection
 * state itself and carry no data of their own.
 */
public class ConnectedItem {
}
