/*
 * Names the single way the player obtains its audio: streaming.
 */
package com.elroto.love.blackpink;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
