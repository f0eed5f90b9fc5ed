/*
 * One-method contract for a boolean enabled state; BaseApplication answers true.
 */
package com.syvano.core;

public interface EnabledCheck {
    boolean isEnabled();
}
