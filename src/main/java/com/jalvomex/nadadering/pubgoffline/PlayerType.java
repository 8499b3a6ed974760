package com.jalvomex.nadadering.pubgoffline;

/**
 * How the screens hand tracks to the player; STREAM (ordinal 0) is the PLAYER_TYPE the intents send.
 */
public enum PlayerType {
    STREAM
}
