/*
 * Single-value enum naming how the audio screens play.
 */
package com.sellerex.hakiba;

/** How the audio screens play: streaming through AudioService. */
public enum PlayerType {
	STREAM
}
