package com.bitmovin.player.api.event;

import com.bitmovin.player.api.source.Source;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): the events of a source.
 */
public class SourceEvent {
    /**
     * These source events share no supertype here, while in the Bitmovin SDK each one extends
     * SourceEvent.
     */
    public static class Loaded {
        private final Source source;

        public Loaded(Source source) {
            this.source = source;
        }

        public Source getSource() {
            return source;
        }
    }

    /** A finished download: its type reads like "media/video" or "manifest/hls/master", its size in bytes, its time in seconds. */
    public static class DownloadFinished {
        private final String downloadType;
        private final String url;
        private final String lastRedirectLocation;
        private final int httpStatus;
        private final long size;
        private final double downloadTime;

        public DownloadFinished(String downloadType, String url, String lastRedirectLocation, int httpStatus, long size, double downloadTime) {
            this.downloadType = downloadType;
            this.url = url;
            this.lastRedirectLocation = lastRedirectLocation;
            this.httpStatus = httpStatus;
            this.size = size;
            this.downloadTime = downloadTime;
        }

        public String getDownloadType() {
            return downloadType;
        }

        public String getUrl() {
            return url;
        }

        public String getLastRedirectLocation() {
            return lastRedirectLocation;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public long getSize() {
            return size;
        }

        public double getDownloadTime() {
            return downloadTime;
        }
    }
}
