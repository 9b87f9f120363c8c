/*
 * Tests the SSAI plugin against a local ad server. Each test loads ad metadata into the server and
 * points the plugin at a stream URL on it, either directly or through the adaptor. It then drives
 * playback positions and checks the report lines, the listener calls, and the metadata and beacon
 * requests the server saw. The plugin keeps its state in static fields (adInfoList, seenAdIds,
 * requestInProgress, availabilityStartTime), and fetches and beacons run asynchronously, so tests
 * wait on those fields or on the server's request log before asserting.
 */
package com.altavex.smartstreaming.ssai.harmonic;

import com.altavex.smartstreaming.ReportsTestBase;
import com.altavex.smartstreaming.bitmovin_harmonic_ssai.MMSmartStreamingBitmovinAdaptor;
import com.bitmovin.player.api.event.PlayerEvent;
import com.google.gson.Gson;

import harmonic.HarmonicAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MMSmartStreamingHarmonicSSAIPluginTest extends ReportsTestBase {
    /**
     * Index for index, these tracking events match AD_STATES, and ad gives each of them one beacon
     * URL per ad.
     */
    private static final String[] EVENTS = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    /**
     * The six report lines one ad produces when played from start to end, in order.
     */
    private static final List<String> AD_STATES = List.of("reportAdState AD_IMPRESSION", "reportAdState AD_STARTED",
            "reportAdState AD_FIRST_QUARTILE", "reportAdState AD_MIDPOINT", "reportAdState AD_THIRD_QUARTILE", "reportAdState AD_COMPLETED");
    private HarmonicAdServer server;
    private final List<String> heard = new ArrayList<>();
    private final List<MMHarmonicSSAIAdInfo> heardInfos = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new HarmonicAdServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds one ad's JSON. A null start or duration leaves that key out, which the parsing test
     * relies on. For example, ad("a", 0L, 8000L) gives
     * {"id":"a","startTime":0,"duration":8000,"trackingEvents":[...]} with six entries.
     */
    private String ad(String id, Long start, Long duration) {
        List<String> events = new ArrayList<>();
        for (String event : EVENTS) {
            // Beacon paths of the form /beacon/<id>/<event> let the test check every beacon by set
            // membership, whatever order they arrive in.
            events.add("{\"event\":\"" + event + "\",\"signalingUrls\":[\"" + server.url("/beacon/" + id + "/" + event) + "\"]}");
        }
        return "{\"id\":\"" + id + "\"" + (start == null ? "" : ",\"startTime\":" + start) + (duration == null ? "" : ",\"duration\":" + duration)
                + ",\"trackingEvents\":[" + String.join(",", events) + "]}";
    }

    /**
     * Wraps the ads in a single ad break with the data range [start, end] in milliseconds; with no
     * ads the list is empty.
     */
    private static String metadata(long start, long end, String... ads) {
        return "{\"dataRange\":{\"start\":" + start + ",\"end\":" + end + "},\"adBreaks\":[{\"ads\":[" + String.join(",", ads) + "]}]}";
    }

    /**
     * Keeps the server's request paths that start with prefix, in the order the server logged
     * them.
     */
    private List<String> requests(String prefix) {
        return server.requests().stream().filter(path -> path.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Inclusive at both ends, so play(0, 30) emits 31 events. currentTime is set before each emit
     * so a handler that reads the player sees the same second.
     */
    private void play(int fromSecond, int toSecond) {
        for (int second = fromSecond; second <= toSecond; second++) {
            player.currentTime = second;
            player.emit(new PlayerEvent.TimeChanged(second));
        }
    }

    private MMHarmonicSSAIEventListeners recorder() {
        return new MMHarmonicSSAIEventListeners() {
            @Override
            public void onAdImpression(MMHarmonicSSAIAdInfo adInfo) {
                heardInfos.add(adInfo);
                heard.add("impression " + adInfo.getAdId() + " " + adInfo.getAdStartTime() + " " + adInfo.getAdEndTime());
            }

            @Override
            public void onAdComplete(MMHarmonicSSAIAdInfo adInfo) {
                heard.add("complete " + adInfo.getAdId());
            }
        };
    }

    @Test
    public void vodAdsAreReportedBeaconedAndToldToTheListenerThroughTheAdaptor() throws Exception {
        // ad-1 runs from 0 to 8 s and ad-2 from 20 to 28 s, both inside the 0–60000 ms range.
        server.setMetadata(metadata(0, 60000, ad("ad-1", 0L, 8000L), ad("ad-2", 20000L, 8000L)));
        String url = server.url("/vod/ch/index.m3u8?sessid=s1");
        adaptor.setURL(url);
        adaptor.addSSAIListener(recorder());
        adaptor.initializeHarmonicSSAIAdManager(url);
        // The metadata fetch is asynchronous, so playback must wait until both ads are parsed.
        await(() -> MMSmartStreamingHarmonicSSAIPlugin.adInfoList.size() == 2);
        // The VOD metadata path drops the channel segment and the manifest name but keeps the
        // query: /vod/ch/index.m3u8?sessid=s1 becomes /vod/metadata?sessid=s1.
        assertEquals(List.of("/vod/metadata?sessid=s1"), server.requests());
        player.playing = true;
        // Seconds 0–30 cover both ads completely, so each one reaches its completed state.
        play(0, 30);

        // Twelve states are expected: one full sequence for each ad.
        List<String> expected = new ArrayList<>(AD_STATES);
        expected.addAll(AD_STATES);
        assertEquals(expected, reports("reportAdState"));
        List<String> adInfos = reports("reportAdInfo");
        assertEquals("reportAdInfo {adClient=Harmonic, adType=AD_LINEAR, adID=ad-1, adDuration=8000, adServer=Equativ, adPosition=pre, ssai=true}",
                adInfos.get(0));
        // There is one info line per ad state, so index 6 is the first line for ad-2. Starting at
        // 20000 ms after content, it is reported as mid rather than pre.
        assertTrue(adInfos.get(6).contains("adID=ad-2, adDuration=8000, adServer=Equativ, adPosition=mid"));
        // Ad playback time is in milliseconds of position: second 2 inside ad-1 gives 2000, and
        // second 28 at the end of ad-2 gives 28000.
        assertTrue(reports().containsAll(List.of("reportAdPlaybackTime 2000", "reportAdPlaybackTime 28000")));
        assertEquals(List.of("impression ad-1 0 8000", "complete ad-1", "impression ad-2 20000 28000", "complete ad-2"), heard);
        // The listener gets a copy, not the entry stored in adInfoList.
        assertNotSame(MMSmartStreamingHarmonicSSAIPlugin.adInfoList.get(0), heardInfos.get(0));
        // Beacons are sent asynchronously: 2 ads × 6 events = 12 requests.
        await(() -> requests("/beacon/").size() == 12);
        Set<String> beacons = Set.copyOf(requests("/beacon/"));
        for (String event : EVENTS) {
            assertTrue(beacons.contains("/beacon/ad-1/" + event) && beacons.contains("/beacon/ad-2/" + event));
        }

        // seeking back over a completed ad fires its whole sequence again
        play(20, 30);
        // The first pass produced 12 states, so the replay of ad-2 fills indices 12 to 17.
        assertEquals(AD_STATES, reports("reportAdState").subList(12, 18));
    }

    @Test
    public void liveHlsTracksAbsoluteTimeAndRefetchesOutsideTheRange() throws Exception {
        // Absolute times in milliseconds: the range is 1_000_000_000–1_000_020_000 and the ad runs
        // from 1_000_010_000 to 1_000_014_000.
        server.setMetadata(metadata(1_000_000_000L, 1_000_020_000L, ad("live-1", 1_000_010_000L, 4000L)));
        String url = server.url("/live/ch/index.m3u8?sessid=s2");
        player.live = true;
        // With this offset, second 10 maps to 1_000_010 s, which is 1_000_010_000 ms, the ad's
        // start.
        player.playbackTimeOffsetToAbsoluteTime = 1_000_000;
        adaptor.setURL(url);
        adaptor.initializeHarmonicSSAIAdManager(url);
        await(() -> MMSmartStreamingHarmonicSSAIPlugin.adInfoList.size() == 1);
        // At the ad's first second only the impression and started states fire.
        play(10, 10);
        assertEquals(AD_STATES.subList(0, 2), reports("reportAdState"));
        // Second 25 maps to 1_000_025_000. That is past the ad's end, so the third state is
        // completed with the quartiles skipped. It is also past the range end, which triggers a
        // second live fetch.
        play(25, 25);
        assertEquals(AD_STATES.get(5), reports("reportAdState").get(2));
        await(() -> requests("/live/metadata").size() == 2 && !MMSmartStreamingHarmonicSSAIPlugin.requestInProgress);
    }

    @Test
    public void liveDashPositionsAreShiftedByTheManifestsAvailabilityStart() throws Exception {
        server.setManifest("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" availabilityStartTime=\"2026-01-01T00:00:00Z\"/>");
        server.setMetadata(metadata(0, 60000, ad("dash-1", 10000L, 4000L)));
        MMSmartStreamingHarmonicSSAIPlugin plugin = new MMSmartStreamingHarmonicSSAIPlugin();
        plugin.setEventListener(recorder());
        MMSmartStreamingHarmonicSSAIPlugin.setup(server.url("/live/ch/manifest.mpd?sessid=s3"), true);
        await(() -> MMSmartStreamingHarmonicSSAIPlugin.availabilityStartTime != null && MMSmartStreamingHarmonicSSAIPlugin.adInfoList.size() == 1);
        // Unlike VOD, the live metadata path keeps the channel segment.
        assertEquals(List.of("/live/ch/metadata?sessid=s3"), requests("/live/ch/metadata"));
        // The manifest's availabilityStartTime, as epoch milliseconds.
        long availabilityStart = 1_767_225_600_000L;
        // Positions here are absolute epoch milliseconds. Subtracting the availability start gives
        // 10000 and 14000, the ad's start and end.
        plugin.reportPlaybackPosition(availabilityStart + 10_000);
        plugin.reportPlaybackPosition(availabilityStart + 14_000);
        assertEquals(List.of("impression dash-1 10000 14000", "complete dash-1"), heard);
    }

    @Test
    public void catchupPositionBeforeTheRangeAsksForDataFromThatPosition() throws Exception {
        // A range of 50000–100000 with no ads.
        server.setMetadata(metadata(50000, 100000));
        MMSmartStreamingHarmonicSSAIPlugin.setup(server.url("/catchup/ch/index.m3u8?sessid=s4"), true);
        await(() -> !MMSmartStreamingHarmonicSSAIPlugin.requestInProgress);
        // 20000 lies before the range start, so the refetch appends start=20000 to the query.
        new MMSmartStreamingHarmonicSSAIPlugin().reportPlaybackPosition(20000);
        await(() -> server.requests().size() == 2 && !MMSmartStreamingHarmonicSSAIPlugin.requestInProgress);
        assertEquals(List.of("/catchup/metadata?sessid=s4", "/catchup/metadata?sessid=s4&start=20000"), server.requests());
    }

    @Test
    public void failedFetchIsRetriedTwiceButABadRequestIsNotAndNeitherBlocksLaterFetches() throws Exception {
        // With no query, the request becomes /vod/metadata? and is made exactly once, with no
        // retries, within 1.5 s.
        MMSmartStreamingHarmonicSSAIPlugin.setup(server.url("/vod/ch/index.m3u8"), false);
        Thread.sleep(1500);
        assertEquals(List.of("/vod/metadata?"), server.requests());
        assertFalse(MMSmartStreamingHarmonicSSAIPlugin.requestInProgress);

        // The first try plus two retries gives 3 requests; the later sleep checks that no fourth
        // request follows.
        MMSmartStreamingHarmonicSSAIPlugin.setup(server.url("/vod/ch/index.m3u8?sessid=s5"), false);
        await(() -> requests("/vod/metadata?sessid=s5").size() == 3);
        Thread.sleep(1500);
        assertEquals(3, requests("/vod/metadata?sessid=s5").size());
        assertFalse(MMSmartStreamingHarmonicSSAIPlugin.requestInProgress);

        // a malformed answer leaves ad data to the next fetch
        server.setMetadata("{");
        MMSmartStreamingHarmonicSSAIPlugin.setup(server.url("/vod/ch/index.m3u8?sessid=s6"), false);
        await(() -> requests("/vod/metadata?sessid=s6").size() == 1 && !MMSmartStreamingHarmonicSSAIPlugin.requestInProgress);
    }

    @Test
    public void responsesSkipAdsWithoutTimesDoNotDuplicateAndEndedAdsAreDropped() {
        // Ads missing a start time or a duration are dropped. Handling the same response twice
        // keeps one copy, because seenAdIds holds the ids already taken.
        HarmonicSSAIResponse response = new Gson().fromJson(
                metadata(0, 60000, ad("kept", 1000L, 2000L), ad("no-start", null, 2000L), ad("no-duration", 1000L, null)), HarmonicSSAIResponse.class);
        MMSmartStreamingHarmonicSSAIPlugin.handleAdResponse(response);
        MMSmartStreamingHarmonicSSAIPlugin.handleAdResponse(response);
        assertEquals(List.of("kept"), MMSmartStreamingHarmonicSSAIPlugin.adInfoList.stream().map(MMHarmonicSSAIAdInfo::getAdId).collect(Collectors.toList()));
        assertEquals(Set.of("kept"), MMSmartStreamingHarmonicSSAIPlugin.seenAdIds);

        // The kept ad ended at 3000. A new range starting at 5000, with the position at 6000,
        // drops both the ad and its id.
        MMSmartStreamingHarmonicSSAIPlugin.handleAdResponse(new Gson().fromJson(metadata(5000, 60000), HarmonicSSAIResponse.class));
        new MMSmartStreamingHarmonicSSAIPlugin().reportPlaybackPosition(6000);
        assertEquals(List.of(), MMSmartStreamingHarmonicSSAIPlugin.adInfoList);
        assertEquals(Set.of(), MMSmartStreamingHarmonicSSAIPlugin.seenAdIds);
    }

    @Test
    public void streamUrlWithoutManifestExtensionHasNoType() {
        // A URL without a manifest extension gets an empty type from both the plugin and the
        // adaptor.
        assertEquals("", MMSmartStreamingHarmonicSSAIPlugin.detectStreamType("https://cdn.test/video.mp4"));
        assertEquals("", MMSmartStreamingBitmovinAdaptor.getContentFormat("https://cdn.test/video.mp4"));
        assertEquals("dash", MMSmartStreamingHarmonicSSAIPlugin.detectStreamType("https://cdn.test/a.mpd"));
    }
}
