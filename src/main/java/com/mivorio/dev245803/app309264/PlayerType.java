package com.mivorio.dev245803.app309264;

/**
 * How the audio is played: the radio screens stream it.
 */
public enum PlayerType {
	/**
	 * The only constant, so a switch on PlayerType has no other case.
	 */
	STREAM
}
