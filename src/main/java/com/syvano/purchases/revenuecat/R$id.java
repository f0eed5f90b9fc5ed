/*
 * Declares an empty final class; the private constructor blocks any instances.
 */
package com.syvano.purchases.revenuecat;

public final class R$id {
	private R$id() {}
}
