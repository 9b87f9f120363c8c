package com.bitmovin.player.api.source;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): where a source is and of what kind. The HLS, DASH and Smooth views are the config itself
 * when it is of that kind, else null.
 */
public class SourceConfig {
    private final String url;
    private final SourceType type;

    public SourceConfig(String url, SourceType type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public SourceType getType() {
        return type;
    }

    public SourceConfig getHlsSource() {
        return type == SourceType.Hls ? this : null;
    }

    public SourceConfig getDashSource() {
        return type == SourceType.Dash ? this : null;
    }

    public SourceConfig getSmoothSource() {
        return type == SourceType.Smooth ? this : null;
    }
}
