package com.bitmovin.player.api.source;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): a loaded source.
 */
public class Source {
    private final SourceConfig config;

    public Source(SourceConfig config) {
        this.config = config;
    }

    public SourceConfig getConfig() {
        return config;
    }
}
