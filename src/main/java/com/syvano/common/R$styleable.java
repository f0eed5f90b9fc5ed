/*
 * Empty holder class whose private constructor prevents any instance.
 */
package com.syvano.common;

public final class R$styleable {

	private R$styleable() {}
}
