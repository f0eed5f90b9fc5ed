package com.syvano.hypervpn.base.core;

/**
 *Interface for working with management subsystems.
 *
 */
public interface OpenVPNManagement {
	/**
	 * Management will stop and close itself
	 */
	boolean stopVPN(boolean replaceConnection);

	/**
	 * Why the connection is being paused. Passed to pause().
	 */
	public enum PauseReason {
		noNetwork,
		userPause,
		screenOff
	}

	void pause(PauseReason reason);

	boolean shouldPause(boolean screenOff);

	/**
	 * Called on Resume after a pause.
	 */
	void resume();

	/**
	 * Send any command to openvpn.
	 *
	 * @param command
	 *            The command to send
	 */
	void sendCommand(String command);

	/**
	 * Lets the manager ask whether its thread is paused. It is registered through
	 * setPausedStateCallback.
	 */
	public interface PausedStateCallback {
		/**
		 * @return true if the management thread is currently paused, false if not.
		 */
		boolean isPaused();
	}

	void setPausedStateCallback(PausedStateCallback callback);
}
