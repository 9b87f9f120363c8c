/*
 * Checks how the adaptor turns player events, source events and app calls into SDK reports by
 * comparing the logged lines with exact expected strings. Each test starts from the base class
 * state, so the log holds only what the test causes. Registering again on the same player begins a
 * fresh session. Some tests read adaptor statics or a private field by reflection, so renaming
 * those members breaks them.
 */
package com.altavex.smartstreaming.bitmovin_harmonic_ssai;

import android.Manifest;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.altavex.smartstreaming.MMAVAssetInformation;
import com.altavex.smartstreaming.MMChunkInformation;
import com.altavex.smartstreaming.MMOverridableMetric;
import com.altavex.smartstreaming.ReportsTestBase;
import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.deficiency.PlayerErrorCode;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.event.SourceEvent;
import com.bitmovin.player.api.media.video.quality.VideoAdaptationData;
import com.bitmovin.player.api.media.video.quality.VideoQuality;
import com.bitmovin.player.api.source.SourceType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import unnamed.DeviceFingerprint;
import unnamed.DownloadRateAggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MMSmartStreamingBitmovinAdaptorTest extends ReportsTestBase {
    private static final String HLS = "https://cdn.test/movie/index.m3u8";
    /**
     * The expected text of the base player's two qualities. trackId is the quality's index in
     * availableVideoQualities. Bitrate, size, codec and fps are printed as given. The text is
     * compared as a string, so key order and spacing matter.
     */
    private static final String REPRESENTATIONS = "[{trackId=0, bitrate=1000000, width=640, height=360, codecIdentifier=avc1, fps=25.0}, "
            + "{trackId=1, bitrate=4000000, width=1920, height=1080, codecIdentifier=avc1, fps=50.0}]";

    private String fingerprint() {
        // The id comes from the device fingerprint of this context, so the expected line follows
        // the test environment rather than a fixed value.
        return "reportDeviceFingerprintId " + DeviceFingerprint.getId(context);
    }

    @Test
    public void attachReportsRegistrationAndDeviceAndListensToTheNewPlayer() {
        // The shadows are set before registering so that the operator name and the HDR10 and HLG
        // capabilities show up in the device and display reports below.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Operator");
        shadowOf(context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)).setDisplayHdrCapabilities(
                Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        Player other = new Player();
        // Registering with a different player makes the first seven reports of this test (indexes
        // 0 to 6) belong to this registration, because the base class cleared its own.
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), other, context);

        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        List<String> reports = reports();
        assertEquals("registerMMSmartStreaming player customer null null null null null", reports.get(0));
        assertEquals("reportPlayerInfo Bitmovin model 3.0", reports.get(1));
        assertEquals("reportDisplayCapabilities HDR10,HLG", reports.get(2));
        // Only the prefix is asserted; the rest of the DRM line is not checked.
        assertTrue(reports.get(3).startsWith("reportDRM "));
        // Brand, model, release, operator and screen size are checked in order; whatever follows
        // the screen height is not asserted.
        assertTrue(reports.get(4).startsWith("reportDeviceInfo " + Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
                + " Operator " + screen.widthPixels + " " + screen.heightPixels + " "));
        assertEquals(List.of("init " + context.getPackageName(), "reportVersion SSAI_BMC_1.3.5"), reports.subList(5, 7));

        // The adaptor now follows the newly registered player, so the old player's Playing event
        // reports nothing and only the new one's does.
        player.emit(new PlayerEvent.Playing());
        assertEquals(List.of(), reports("reportPlayerState"));
        other.emit(new PlayerEvent.Playing());
        assertEquals(List.of("reportPlayerState PLAYING"), reports("reportPlayerState"));
    }

    @Test
    public void loadedSourceStartsSessionWithAssetAndCustomPairs() {
        // Only genre reaches reportCustomMetadata: the pair with an empty value and the pair with
        // a null value produce no line.
        MMSmartStreamingBitmovinAdaptor.JsonFromClient =
                "{\"assetID\":\"a1\",\"assetName\":\"Movie\",\"videoId\":\"v1\",\"customKVPs\":{\"genre\":\"drama\",\"empty\":\"\",\"none\":null}}";
        // With autoplay enabled, loading alone brings the fingerprint line and
        // reportUserInitiatedPlayback right after the session start.
        player.getConfig().getPlaybackConfig().autoplayEnabled = true;
        load(HLS, SourceType.Hls);
        assertEquals(List.of("initializeSession QBRModeDisabled " + HLS + " null a1 Movie v1", "startUpdates 60",
                "reportCustomMetadata genre drama", fingerprint(), "reportUserInitiatedPlayback"), reports());
    }

    @Test
    public void sessionTakesTheUrlOfEachSourceType() {
        String[][] sources = {{"https://cdn.test/a.mpd", "Dash"}, {"https://cdn.test/a.mp4", "Progressive"},
                {"https://cdn.test/a.ism/manifest", "Smooth"}, {HLS, "Hls"}};
        for (String[] source : sources) {
            // Registering before each load gives every source its own session. The session list
            // accumulates, so its last line belongs to this source.
            MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
            load(source[0], SourceType.valueOf(source[1]));
            List<String> sessions = reports("initializeSession");
            assertTrue(sessions.get(sessions.size() - 1).startsWith("initializeSession QBRModeDisabled " + source[0] + " "));
        }
    }

    @Test
    public void sessionFormFollowsLiveFlagAndUserMetadataAndRegistration() throws Exception {
        MMSmartStreamingBitmovinAdaptor.JsonFromClient = "{\"assetID\":\"a1\"}";
        MMSmartStreamingBitmovinAdaptor.setIsLive(true);
        load(HLS, SourceType.Hls);
        // With the live flag set, the client JSON appears as a map {assetId=a1} followed by true,
        // instead of the separate asset fields.
        assertEquals(List.of("initializeSession QBRModeDisabled " + HLS + " null {assetId=a1} true"), reports("initializeSession"));

        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        MMSmartStreamingBitmovinAdaptor.contentMetadataFromUser = new JSONObject("{\"genre\":\"news\"}");
        load(HLS, SourceType.Hls);
        // User content metadata is what the map holds now: assetId from the still-set client JSON
        // is absent, and no live flag follows.
        assertEquals("initializeSession QBRModeDisabled " + HLS + " null {genre=news}", reports("initializeSession").get(1));
        assertEquals(2, reports("startUpdates").size());

        // without a customer id the SDK answers Failure, and location updates do not start
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration(null), player, context);
        load(HLS, SourceType.Hls);
        assertEquals(3, reports("initializeSession").size());
        assertEquals(2, reports("startUpdates").size());
    }

    @Test
    public void playerEventsReportStatesAndAdStatesDuringAnAd() {
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.Ready());
        player.playing = true;
        player.emit(new PlayerEvent.Play(0));
        player.emit(new PlayerEvent.Playing());
        player.emit(new PlayerEvent.StallStarted());
        player.emit(new PlayerEvent.StallEnded());
        player.currentTime = 30;
        player.emit(new PlayerEvent.Seek());
        player.emit(new PlayerEvent.Seeked());
        MMSmartStreamingBitmovinAdaptor.isAdPlaying = true;
        player.emit(new PlayerEvent.Playing());
        player.emit(new PlayerEvent.Paused());
        player.emit(new PlayerEvent.StallStarted());
        player.emit(new PlayerEvent.StallEnded());
        MMSmartStreamingBitmovinAdaptor.isAdPlaying = false;
        player.emit(new PlayerEvent.PlaybackFinished());
        player.emit(new PlayerEvent.PlaybackFinished());
        player.emit(new PlayerEvent.Destroy());
        player.emit(new PlayerEvent.Playing());

        List<String> reports = reports();
        // Comparison starts at the fingerprint line, which Play brings along with the
        // user-initiated report. The seek at 30 s gives 30000 ms to both seek reports. While
        // isAdPlaying is true, Playing adds AD_RESUMED, Paused gives only AD_PAUSED, and stalls
        // become ad buffering reports. Two PlaybackFinished events give one STOPPED, and events
        // after Destroy add nothing.
        assertEquals(List.of(fingerprint(), "reportUserInitiatedPlayback", "reportPlayerState PLAYING", "reportBufferingStarted",
                "reportBufferingCompleted", "reportPlayerSeekStarted 30000", "reportPlayerSeekCompleted2 30000", "reportPlayerState PLAYING",
                "reportAdState AD_RESUMED", "reportAdState AD_PAUSED", "reportAdBufferingStarted", "reportAdBufferingCompleted",
                "reportPlayerState STOPPED"), reports.subList(reports.indexOf(fingerprint()), reports.size()));
    }

    @Test
    public void presentationInfoSkipsInvalidQualitiesAndGivesLiveAsMinusOne() {
        // A quality with a null id and one with zero bitrate are added; the expected
        // representations are still only the two base ones.
        player.availableVideoQualities.add(new VideoQuality(null, 2_000_000, 960, 540, "avc1", 25f));
        player.availableVideoQualities.add(new VideoQuality("zero", 0, 960, 540, "avc1", 25f));
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.RenderFirstFrame());
        // The second first-frame event does not repeat the presentation report.
        player.emit(new PlayerEvent.RenderFirstFrame());
        assertEquals(List.of("setPresentationInformation {isLive=false, duration=60000, representations=" + REPRESENTATIONS + "}"),
                reports("setPresentationInformation"));

        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        player.live = true;
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.RenderFirstFrame());
        // For a live stream, the duration is reported as -1 whatever the player's duration is.
        assertTrue(reports("setPresentationInformation").get(1).startsWith("setPresentationInformation {isLive=true, duration=-1, "));
    }

    @Test
    public void presentationInfoWaitsForDurationAndNeedsRepresentationsUnlessProgressive() {
        player.duration = 0;
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.RenderFirstFrame());
        // With duration 0, the first frame reports nothing. The next first frame after the
        // duration becomes known does report.
        assertEquals(List.of(), reports("setPresentationInformation"));
        player.duration = 60;
        player.emit(new PlayerEvent.RenderFirstFrame());
        assertEquals(1, reports("setPresentationInformation").size());

        player.availableVideoQualities.clear();
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.RenderFirstFrame());
        // An HLS source with no qualities gets no presentation report, so the count stays at 1.
        assertEquals(1, reports("setPresentationInformation").size());

        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        load("https://cdn.test/a.mp4", SourceType.Progressive);
        player.emit(new PlayerEvent.RenderFirstFrame());
        // A progressive source is reported even with an empty representation list.
        assertEquals("setPresentationInformation {isLive=false, duration=60000, representations=[]}", reports("setPresentationInformation").get(1));
    }

    @Test
    public void timeChangedReportsBufferPositionAndFirstChunkFromFiveSeconds() {
        load(HLS, SourceType.Hls);
        // Playback is on the high quality (index 1), which gives 4000000 in the download rate and
        // trackIdx 1 in the chunk request.
        player.playbackVideoData = player.availableVideoQualities.get(1);
        player.emit(new PlayerEvent.TimeChanged(4.5));
        player.emit(new PlayerEvent.TimeChanged(5));
        player.emit(new PlayerEvent.TimeChanged(6));
        List<String> reports = reports();
        // Reports from index 2 on, after the session start and updates. At 4.5 s there is a buffer
        // length (the 20 s target) and a position of 4500 ms but no download rate. From 5 s the
        // download rate appears, and the chunk request appears only once, at 5 s.
        assertEquals(List.of("setPresentationInformation {isLive=false, duration=60000, representations=" + REPRESENTATIONS + "}",
                "reportBufferLength 20", "reportPlaybackPosition 4500",
                "reportDownloadRate 4000000", "reportChunkRequest {trackIdx=1, bitrate=4000000}", "reportBufferLength 20", "reportPlaybackPosition 5000",
                "reportDownloadRate 4000000", "reportBufferLength 20", "reportPlaybackPosition 6000"), reports.subList(2, reports.size()));
    }

    @Test
    public void firstChunkIsLeftToQbrWhileItIsActive() {
        // With QBR mode enabled in the client JSON, neither the first-chunk request at 5 s nor the
        // player's own chunk on a quality change is reported.
        MMSmartStreamingBitmovinAdaptor.JsonFromClient = "{\"qbrMode\":\"QBRModeEnabled\"}";
        load(HLS, SourceType.Hls);
        player.playbackVideoData = player.availableVideoQualities.get(1);
        player.emit(new PlayerEvent.TimeChanged(5));
        player.emit(new PlayerEvent.VideoPlaybackQualityChanged(player.availableVideoQualities.get(0)));
        assertEquals(List.of(), reports("reportChunkRequest"));
        assertEquals(List.of(), reports("reportChunkFromPlayer"));
    }

    @Test
    public void qualityChangeReportsThePlayersChunkAndRate() {
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.RenderFirstFrame());
        // This quality is not among the available ones. The assertion looks only at the last two
        // reports, which come from the known high quality that follows.
        player.emit(new PlayerEvent.VideoPlaybackQualityChanged(new VideoQuality("unknown", 9, 1, 1, "avc1", 1f)));
        player.emit(new PlayerEvent.VideoPlaybackQualityChanged(player.availableVideoQualities.get(1)));
        List<String> reports = reports();
        assertEquals(List.of("reportDownloadRate 4000000", "reportChunkFromPlayer {bitrate=4000000, width=1920, height=1080, codec=avc1, frameRate=50.0}"),
                reports.subList(reports.size() - 2, reports.size()));
    }

    @Test
    public void downloadsKeepTheRedirectAndFeedTheVideoRate() throws Exception {
        String redirect = "https://edge.test/movie/index.m3u8";
        // Downloads seen before the source loads still count. The master manifest's redirect URL
        // becomes the session URL in place of the requested one.
        player.emit(new SourceEvent.DownloadFinished("manifest/hls/master", HLS, redirect, 200, 2000, 0.1));
        player.emit(new SourceEvent.DownloadFinished("media/video", "https://edge.test/seg1.ts", null, 200, 500_000, 0.5));
        player.emit(new SourceEvent.DownloadFinished("media/audio", "https://edge.test/seg1.aac", null, 200, 500_000, 0.1));
        load(HLS, SourceType.Hls);
        assertTrue(reports("initializeSession").get(0).startsWith("initializeSession QBRModeDisabled " + redirect + " "));
        Field aggregator = MMSmartStreamingBitmovinAdaptor.class.getDeclaredField("dlRateAggregator");
        aggregator.setAccessible(true);
        // Only the video segment feeds the rate: 500000 bytes in 0.5 s is 500000 × 8 / 0.5 =
        // 8000000. The faster audio download would give 40000000 and is left out.
        assertEquals(8_000_000, ((DownloadRateAggregator) aggregator.get(adaptor)).getDownloadRate());
    }

    @Test
    public void adaptationFallsBackToThePlayersSuggestion() {
        MMSmartStreamingBitmovinAdaptor.JsonFromClient = "{\"qbrMode\":\"QBRModeEnabled\"}";
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.Play(0));
        // The static listener hands back the player's suggested quality id, and the presentation
        // report is sent once by this point.
        assertEquals("high", MMSmartStreamingBitmovinAdaptor.VideoAdaptationListenerAltaVex.onVideoAdaptation(new VideoAdaptationData("high")));
        assertEquals(List.of("setPresentationInformation {isLive=false, duration=60000, representations=" + REPRESENTATIONS + "}"),
                reports("setPresentationInformation"));
        // With no adaptation data, it returns an empty id.
        assertEquals("", MMSmartStreamingBitmovinAdaptor.VideoAdaptationListenerAltaVex.onVideoAdaptation(null));
    }

    @Test
    public void playerErrorIsReportedWithCategoryAtPosition() {
        // A position of 12.5 s is reported as 12500 ms. An error before any load still brings the
        // fingerprint and user-initiated reports first.
        player.currentTime = 12.5;
        player.emit(new PlayerEvent.Error(PlayerErrorCode.Network, "timeout"));
        // The error line reads code, then ": ", then the message, then "-" with the category, then
        // the position.
        assertEquals(List.of(fingerprint(), "reportUserInitiatedPlayback", "reportError Network: timeout-Network_Error 12500"), reports());
        adaptor.reportError("app failure", 7L);
        // Index 4 because the app's error is preceded by another fingerprint line at index 3.
        assertEquals("reportError app failure 7", reports().get(4));
    }

    @Test
    public void errorCategoryComesFromCodeRangeAndPositionFromLastTimeWhenAtZero() {
        // currentTime stays 0, so every error takes its position from the last TimeChanged event
        // (3 s, reported as 3000).
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.TimeChanged(3));
        player.emit(new PlayerEvent.Error(PlayerErrorCode.General, "a"));
        player.emit(new PlayerEvent.Error(PlayerErrorCode.Playback, "b"));
        player.emit(new PlayerEvent.Error(PlayerErrorCode.Source, "c"));
        // Source errors get an empty category, which leaves nothing after the dash.
        assertEquals(List.of("reportError General: a-General_Error 3000", "reportError Playback: b-Playback_Error 3000",
                "reportError Source: c- 3000"), reports("reportError"));
    }

    @Test
    public void droppedFramesAreReportedAsARunningTotal() {
        player.emit(new PlayerEvent.DroppedVideoFrames(3));
        player.emit(new PlayerEvent.DroppedVideoFrames(2));
        // The app's own frame loss adds to the same total (5 + 4 = 9). Re-registering starts the
        // total again, so the next event reports 1.
        adaptor.reportFrameLoss(4);
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        player.emit(new PlayerEvent.DroppedVideoFrames(1));
        assertEquals(List.of("reportFrameLoss 3", "reportFrameLoss 5", "reportFrameLoss 9", "reportFrameLoss 1"), reports("reportFrameLoss"));
    }

    @Test
    public void updateAssetInfoStartsASessionWithContentMetadata() throws Exception {
        MMAVAssetInformation asset = new MMAVAssetInformation(new URL("https://cdn.test/show.mpd"), "a2", "Show");
        MMSmartStreamingBitmovinAdaptor.updateAssetInfo(asset, player, "1", "drama", "3", "series", "vod", "widevine", "The Show");
        // The series arguments are folded into the content metadata map in this key order, and the
        // session then reports the PLAYING state.
        assertEquals(List.of("initializeSession QBRModeDisabled https://cdn.test/show.mpd null {assetId=a2, assetName=Show, contentType=series, "
                        + "videoType=vod, drmProtection=widevine, seriesTitle=The Show, season=1, genre=drama, episodeNumber=3}",
                "startUpdates 60", fingerprint(), "reportUserInitiatedPlayback", "onPlayerStateChanged PLAYING"), reports());
    }

    @Test
    public void streamUrlGivesSourceTypeAndIsTheSessionsUrl() {
        String url = "https://cdn.test/live/index.m3u8?token=1";
        // The URL set here determines the reported source type, and that URL (with its query) is
        // the session URL, in place of the loaded source's URL.
        adaptor.setURL(url);
        load(HLS, SourceType.Hls);
        assertEquals(List.of("reportSourceType application/x-mpegurl", "initializeSession QBRModeDisabled " + url + " null null null null"),
                reports().subList(0, 2));
    }

    @Test
    public void sourceTypeTakesManifestPatternsThenTheExtension() {
        // Cases are tried in order. An .isml/manifest path is read as Smooth, and a query after
        // .mpd is ignored. The last path segment's extension wins over an earlier .m3u8 segment.
        // Case and a fragment are ignored. An unknown extension gives "Unknown", while an empty
        // URL gives lowercase "unknown".
        String[][] cases = {{"https://c.test/a.isml/manifest", "application/vnd.ms-sstr+xml"}, {"https://c.test/a.mpd?x=1", "application/dash+xml"},
                {"https://c.test/a.m3u8/clip.mp4", "video/mp4"}, {"https://c.test/a.MKV#t", "video/x-matroska"},
                {"https://c.test/a.txt", "Unknown"}, {"", "unknown"}};
        for (String[] c : cases) {
            adaptor.setURL(c[0]);
            List<String> types = reports("reportSourceType");
            // The URL is the failure message, so a failing case names itself.
            assertEquals(c[0], "reportSourceType " + c[1], types.get(types.size() - 1));
        }
    }

    @Test
    public void sourceLoadedDuringASessionStartsItsOwnSessionAtTheTransition() {
        load(HLS, SourceType.Hls);
        load("https://cdn.test/next.m3u8", SourceType.Hls);
        // A second load while a session is open does not start a session yet.
        assertEquals(1, reports("initializeSession").size());
        player.emit(new PlayerEvent.PlaylistTransition());
        List<String> reports = reports();
        // At the playlist transition, the open session is reported stopped and the next source's
        // session then starts.
        assertEquals(List.of("reportPlayerState STOPPED", "initializeSession QBRModeDisabled https://cdn.test/next.m3u8 null null null null",
                "startUpdates 60"), reports.subList(2, 5));
    }

    @Test
    public void appSuppliedInfoIsPassedOn() {
        MMChunkInformation chunk = new MMChunkInformation();
        chunk.trackIdx = 1;
        adaptor.reportCustomMetadata("k", "v");
        // A null value produces no line, so only the first custom pair appears below.
        adaptor.reportCustomMetadata("k", null);
        adaptor.reportMetricValue(MMOverridableMetric.ServerAddress, "edge1.test");
        // The CDN is passed on as the ServerAddress metric.
        adaptor.reportCDN("cdn1");
        adaptor.reportExperimentName("exp");
        adaptor.reportViewSessionId("view");
        adaptor.reportSubPropertyId("sub");
        adaptor.reportPlayerResolution(1280, 720);
        adaptor.reportAppInfo("app", "1.0");
        adaptor.reportStreamInfo("u", "vod", "v1", false);
        adaptor.reportAppSessionId("asid");
        adaptor.setContentProviderDetails("cp");
        adaptor.reportWifiSSID("ssid");
        adaptor.reportWifiSignalStrengthPercentage(80.0);
        adaptor.reportWifiDataRate(54);
        adaptor.updateSubscriberID("s1");
        adaptor.updateSubscriber("s2", "ch");
        MMSmartStreamingBitmovinAdaptor.updateSubscriber("s3", "conf", "prof");
        MMSmartStreamingBitmovinAdaptor.reportBasePlayerInfo("Bitmovin", "3.0");
        MMSmartStreamingBitmovinAdaptor.setDeviceFingerprintId("fp");
        MMSmartStreamingBitmovinAdaptor.disableManifestsFetch(true);
        // The boxed false is reported the same way as a primitive one.
        MMSmartStreamingBitmovinAdaptor.disableManifestsFetch(Boolean.FALSE);
        MMSmartStreamingBitmovinAdaptor.enableLogTrace(true);
        adaptor.reportChunkRequest(chunk);
        adaptor.reportDownloadRate(5L);
        adaptor.reportPlaybackPosition(7L);
        adaptor.reportAdBufferingStarted();
        adaptor.reportAdBufferingCompleted();
        adaptor.closeAltaVexSDK();
        assertEquals(List.of("reportCustomMetadata k v", "reportMetricValue ServerAddress edge1.test", "reportMetricValue ServerAddress cdn1",
                "reportExperimentName exp", "reportViewSessionId view", "reportSubPropertyId sub", "reportPlayerResolution 1280 720",
                "reportAppInfo app 1.0", "reportStreamInfo u vod v1 false", "reportAppSessionId asid", "setContentProviderDetails cp",
                "reportWifiSSID ssid", "reportWifiSignalStrengthPercentage 80.0", "reportWifiDataRate 54", "updateSubscriberID s1",
                "updateSubscriber s2 ch", "updateSubscriber s3 conf prof", "reportBasePlayerInfo Bitmovin 3.0", "reportDeviceFingerprintId fp",
                "disableManifestsFetch true", "disableManifestsFetch false", "enableLogTrace true", "reportChunkRequest {trackIdx=1}",
                "reportDownloadRate 5", "reportPlaybackPosition 7", "reportAdBufferingStarted", "reportAdBufferingCompleted", "closeAltaVexSDK"),
                reports());
        assertEquals(MMSmartStreamingBitmovinAdaptor.getVersion(), com.altavex.smartstreaming.MMSmartStreaming.getVersion());

        // The device name set before registering is appended to the device report. It is reset
        // afterwards so the static does not carry into later tests.
        MMSmartStreamingBitmovinAdaptor.setDeviceInfo("Pixel");
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        MMSmartStreamingBitmovinAdaptor.setDeviceInfo("");
        assertTrue(reports("reportDeviceInfo").get(0).endsWith(" Pixel"));
    }

    @Test
    public void missingPermissionsAreTheLocationOnesNotGranted() {
        // With nothing granted, both location permissions are missing, fine first and coarse
        // second. Granting fine leaves only coarse.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), adaptor.getMissingPermissions(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION), adaptor.getMissingPermissions(context));
    }

    @Test
    public void cleanUpReportsStoppedOnceAndDetachesListeners() {
        load(HLS, SourceType.Hls);
        MMSmartStreamingBitmovinAdaptor.cleanUp();
        // Calling cleanUp twice still gives a single STOPPED. Afterwards the player's events, its
        // download and a new load report nothing, because the listeners are detached.
        MMSmartStreamingBitmovinAdaptor.cleanUp();
        player.emit(new PlayerEvent.Playing());
        player.emit(new SourceEvent.DownloadFinished("manifest/hls/master", HLS, "https://edge.test/x.m3u8", 200, 1, 1));
        load(HLS, SourceType.Hls);
        assertEquals(List.of("reportPlayerState STOPPED"), reports().subList(2, reports().size()));
        // the redirect seen by a detached listener is not the next session's URL
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        load(HLS, SourceType.Hls);
        assertTrue(reports("initializeSession").get(1).startsWith("initializeSession QBRModeDisabled " + HLS + " "));
        // registering again ends the open session before the new registration
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), new Player(), context);
        List<String> reports = reports();
        // The stop of the open session is logged immediately before the new registration line.
        assertEquals("reportPlayerState STOPPED", reports.get(reports.lastIndexOf("registerMMSmartStreaming player customer null null null null null") - 1));
    }

    @Test
    public void fingerprintGoesWithEveryIntentWhichIsSentOnce() {
        load(HLS, SourceType.Hls);
        player.emit(new PlayerEvent.Play(0));
        player.emit(new PlayerEvent.Play(1));
        adaptor.reportError("e", 0L);
        // Two plays and an error bring three fingerprint lines, but the user-initiated playback
        // line is sent only once.
        assertEquals(3, reports("reportDeviceFingerprintId").size());
        assertEquals(1, reports("reportUserInitiatedPlayback").size());
    }

    @Test
    public void playerStateIsNotReportedTwiceInARow() {
        // The reported state follows the player's paused and playing flags when the event arrives.
        // A repeat of the same state is dropped, so only the first of each pair reports.
        player.paused = true;
        player.emit(new PlayerEvent.Seeked());
        player.emit(new PlayerEvent.Inactive());
        player.paused = false;
        player.playing = true;
        player.emit(new PlayerEvent.Inactive());
        player.emit(new PlayerEvent.Seeked());
        assertEquals(List.of("reportPlayerState PAUSED", "reportPlayerState PLAYING"), reports("reportPlayerState"));
    }
}
