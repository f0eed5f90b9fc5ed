/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

public class UnusedPlaceholder {

}
