/*
 * Has one constant, STREAM, so any PlayerType that is not null is STREAM.
 */
package com.miritix.bobmarley;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    STREAM
}
