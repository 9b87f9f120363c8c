package com.bitmovin.player.api.deficiency;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): an error's code and its number.
 */
public enum PlayerErrorCode {
    General(1000), Playback(1100), Network(1200), Source(2000);

    private final int value;

    PlayerErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
