/*
 * Runs one scripted viewing from start to end and prints what it causes. A local ad server serves
 * the ad metadata and the stream, and it records every request it receives. The adaptor is
 * registered against a Player and starts ad tracking on that stream before the test emits playback
 * events second by second. After each step, show prints only the log lines and server requests
 * that are new since its last call.
 */
import com.altavex.smartstreaming.MMRegistrationInformation;
import com.altavex.smartstreaming.MMSmartStreaming;
import com.altavex.smartstreaming.bitmovin_harmonic_ssai.MMSmartStreamingBitmovinAdaptor;
import com.altavex.smartstreaming.ssai.harmonic.MMSmartStreamingHarmonicSSAIPlugin;
import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.event.SourceEvent;
import com.bitmovin.player.api.media.video.quality.VideoQuality;
import com.bitmovin.player.api.source.Source;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;

import harmonic.HarmonicAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * What an app does: it registers a (stand-in) Bitmovin player with the adaptor, starts Harmonic
 * SSAI ad tracking for its stream, and plays a 40 s HLS stream with an ad break of two 10 s ads
 * at 10 s. It prints the SmartStreaming reports and the beacons that the ad server received, as
 * they come. Run it with: mvn -B test -Dtest=HarmonicSSAIExample
 */
@RunWith(RobolectricTestRunner.class)
public class HarmonicSSAIExample {
    /**
     * Index of the first SDK log line that show has not printed yet. This works only because the
     * tag's log list keeps growing and is never cleared during this run.
     */
    private int reportsShown = 0;
    /**
     * Index of the next ad server request still to be printed.
     */
    private int beaconsShown = 0;

    @Test
    public void play() throws Exception {
        HarmonicAdServer adServer = new HarmonicAdServer();
        try (InputStream in = getClass().getResourceAsStream("/harmonic-ad-metadata.json")) {
            // The resource holds the placeholder AD_SERVER wherever a URL should point at this
            // server. Replacing it with the server's base URL sends the tracking beacons here, so
            // they appear in the server's request list.
            adServer.setMetadata(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("AD_SERVER", adServer.url("")));
        }
        String streamUrl = adServer.url("/vod/channel/index.m3u8?sessid=example-session");

        Player player = new Player();
        player.duration = 40;
        player.getBuffer().forwardVideo.targetLevel = 30;
        player.availableVideoQualities.add(new VideoQuality("video-720", 2_500_000, 1280, 720, "avc1.64001f", 25f));
        player.availableVideoQualities.add(new VideoQuality("video-1080", 5_000_000, 1920, 1080, "avc1.640028", 25f));

        MMRegistrationInformation info = new MMRegistrationInformation();
        info.customerID = "example-customer";
        info.playerName = "ExamplePlayer";
        info.playerBrand = "Bitmovin";
        info.playerModel = "Android";
        info.playerVersion = "3";
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(info, player, RuntimeEnvironment.getApplication());
        MMSmartStreamingBitmovinAdaptor adaptor = MMSmartStreamingBitmovinAdaptor.shared;
        adaptor.setURL(streamUrl);
        adaptor.initializeHarmonicSSAIAdManager(streamUrl);
        // Polls the plugin's static ad list every 100 ms, at most 50 times (about 5 s). The test
        // goes on either way, so if the metadata never arrives, playback runs with no ad info.
        for (int i = 0; i < 50 && MMSmartStreamingHarmonicSSAIPlugin.adInfoList.isEmpty(); i++) {
            Thread.sleep(100);
        }

        player.source = new Source(new SourceConfig(streamUrl, SourceType.Hls));
        player.emit(new SourceEvent.Loaded(player.source));
        player.emit(new PlayerEvent.Ready());
        player.playing = true;
        player.emit(new PlayerEvent.Play(0));
        player.emit(new PlayerEvent.Playing());
        show(adServer);
        // The bound is inclusive, so seconds 0 to 40 give 41 TimeChanged events. currentTime is
        // set before each emit so that code reading the player's position sees the same second as
        // the event.
        for (int second = 0; second <= player.duration; second++) {
            player.currentTime = second;
            player.emit(new PlayerEvent.TimeChanged(second));
            show(adServer);
        }
        player.playing = false;
        player.emit(new PlayerEvent.PlaybackFinished());
        show(adServer);
        adServer.stop();
    }

    // the reports logged since the last call, then the beacons that reached the ad server
    private void show(HarmonicAdServer adServer) throws InterruptedException {
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag(MMSmartStreaming.TAG);
        boolean adEvent = false;
        for (; reportsShown < reports.size(); reportsShown++) {
            String report = reports.get(reportsShown).msg;
            adEvent |= report.startsWith("reportAdState");
            System.out.println("report: " + report);
        }
        // The pause follows only a batch that held an ad report, and its length is fixed. A beacon
        // that takes longer than 300 ms is printed by a later call instead.
        if (adEvent) {
            Thread.sleep(300); // beacons go out on their own threads
        }
        List<String> requests = adServer.requests();
        for (; beaconsShown < requests.size(); beaconsShown++) {
            System.out.println("ad server: GET " + requests.get(beaconsShown));
        }
    }
}
