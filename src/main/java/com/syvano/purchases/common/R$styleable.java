/*
 * Declares an empty final class; the private constructor blocks any instances.
 */
package com.syvano.purchases.common;

public final class R$styleable {
	private R$styleable() {}
}
