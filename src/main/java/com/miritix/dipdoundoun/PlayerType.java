/*
 * Names the single way tracks are handed to playback: streaming.
 */
package com.miritix.dipdoundoun;

/**
 * How the screens hand their tracks to AudioService: the service streams every track itself.
 */
public enum PlayerType {
    STREAM
}
