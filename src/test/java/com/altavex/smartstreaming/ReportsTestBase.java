/*
 * Gives each report test the same starting point. Before every test, attach resets the static
 * state of the plugin and adaptor, creates a new shared adaptor, and builds a 60 s player with two
 * qualities and a 20 s forward buffer target. It then registers that player and clears the log.
 * Subclasses drive player events and read the SDK's logged lines through reports, optionally
 * filtered by method name. await polls a condition for work done on other threads.
 */
package com.altavex.smartstreaming;

import android.content.Context;

import com.altavex.smartstreaming.bitmovin_harmonic_ssai.MMSmartStreamingBitmovinAdaptor;
import com.altavex.smartstreaming.ssai.harmonic.MMSmartStreamingHarmonicSSAIPlugin;
import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.event.SourceEvent;
import com.bitmovin.player.api.media.video.quality.VideoQuality;
import com.bitmovin.player.api.source.Source;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;

/** A fresh adaptor attached to a fresh stand-in player; the SDK's reports read from its log. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReportsTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected MMSmartStreamingBitmovinAdaptor adaptor;
    protected Player player;

    @Before
    public void attach() {
        // These statics outlive a test within the same run. Each must be reset here, or the
        // previous test's plugin, listener, client JSON or user metadata would shape the next
        // test's reports.
        MMSmartStreamingHarmonicSSAIPlugin.reset();
        MMSmartStreamingHarmonicSSAIPlugin.eventListener = null;
        MMSmartStreamingBitmovinAdaptor.mmSmartStreamingHarmonicSSAIPlugin = null;
        MMSmartStreamingBitmovinAdaptor.JsonFromClient = "";
        MMSmartStreamingBitmovinAdaptor.contentMetadataFromUser = null;
        // Assigned both to the field and to the shared static, so code that reads shared reaches
        // this instance.
        adaptor = MMSmartStreamingBitmovinAdaptor.shared = new MMSmartStreamingBitmovinAdaptor(context);
        // Clears any stream URL and SSAI listener left from before. Whatever these calls log is
        // dropped by the clear at the end.
        adaptor.setURL(null);
        adaptor.addSSAIListener(null);
        player = new Player();
        player.duration = 60;
        player.getBuffer().forwardVideo.targetLevel = 20;
        player.availableVideoQualities.add(new VideoQuality("low", 1_000_000, 640, 360, "avc1", 25f));
        player.availableVideoQualities.add(new VideoQuality("high", 4_000_000, 1920, 1080, "avc1", 50f));
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(registration("customer"), player, context);
        // Clearing last removes the registration reports, so each test's list starts with what the
        // test itself causes.
        ShadowLog.clear();
    }

    protected static MMRegistrationInformation registration(String customerID) {
        MMRegistrationInformation info = new MMRegistrationInformation();
        info.customerID = customerID;
        info.playerName = "player";
        info.playerBrand = "Bitmovin";
        info.playerModel = "model";
        info.playerVersion = "3.0";
        return info;
    }

    protected void load(String url, SourceType type) {
        player.source = new Source(new SourceConfig(url, type));
        player.emit(new SourceEvent.Loaded(player.source));
    }

    /** The SDK's reports so far, in order. */
    protected static List<String> reports() {
        return ShadowLog.getLogsForTag(MMSmartStreaming.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    protected static List<String> reports(String method) {
        // Matches the method name followed by a space, or the name alone. For example,
        // reports("reportPlayerSeekCompleted") would not pick up "reportPlayerSeekCompleted2
        // 30000".
        return reports().stream().filter(line -> line.startsWith(method + " ") || line.equals(method)).collect(Collectors.toList());
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries 50 ms apart (about 5 s), then the assertion fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
