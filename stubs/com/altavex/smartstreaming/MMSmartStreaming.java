package com.altavex.smartstreaming;

import android.util.Log;

import com.altavex.qubit.ep.ContentMetadata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.PlayerChunkInfo;

/*
 * Stand-in for the SmartStreaming SDK, which no registry serves. It does the SDK's work small:
 * each report is written, in call order, as one line "<method> <arguments>" to the Android log
 * under the tag MMSmartStreaming, instead of being sent to the analytics backend.
 */
public class MMSmartStreaming {
    public static final String TAG = "MMSmartStreaming";
    private static final String VERSION = "1.0.0-stand-in";
    // seconds between location updates, the SDK's own setting
    private static final int LOCATION_UPDATE_INTERVAL = 60;
    private static final MMSmartStreaming instance = new MMSmartStreaming();
    private static String customerID;
    private int lastInitCmdId = 0;

    public static MMSmartStreaming getInstance() {
        return instance;
    }

    /** Writes one report line: the method name, then each argument. */
    public static void report(String method, Object... args) {
        StringBuilder line = new StringBuilder(method);
        for (Object arg : args) {
            line.append(' ').append(describe(arg));
        }
        Log.i(TAG, line.toString());
    }

    // a value object reads as its public fields that are set
    private static String describe(Object value) {
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(describe(item));
            }
            return items.toString();
        }
        List<String> fields = new ArrayList<>();
        boolean hasFields = false;
        for (Field field : value == null ? new Field[0] : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            hasFields = true;
            try {
                Object fieldValue = field.get(value);
                if (fieldValue != null) fields.add(field.getName() + "=" + describe(fieldValue));
            } catch (IllegalAccessException e) {
                fields.add(field.getName() + "=?");
            }
        }
        return hasFields ? "{" + String.join(", ", fields) + "}" : String.valueOf(value);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void registerMMSmartStreaming(String playerName, String customerID, String component, String subscriberID,
                                                String domainName, String subscriberType, String subscriberTag, boolean doHash) {
        MMSmartStreaming.customerID = customerID;
        report("registerMMSmartStreaming", playerName, customerID, component, doHash ? sha256(subscriberID) : subscriberID,
                domainName, subscriberType, subscriberTag);
    }

    private static String sha256(String text) {
        if (text == null) return null;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reportPlayerInfo(String brand, String model, String version) {
        report("reportPlayerInfo", brand, model, version);
    }

    public static void reportDeviceInfo(String brand, String deviceModel, String osName, String osVersion, String telecomOperator,
                                        Integer screenWidth, Integer screenHeight, String deviceMarketingName) {
        report("reportDeviceInfo", brand, deviceModel, osName, osVersion, telecomOperator, screenWidth, screenHeight, deviceMarketingName);
    }

    public static void reportDeviceFingerprintId(String id) {
        report("reportDeviceFingerprintId", id);
    }

    public static void reportAppInfo(String appName, String appVersion) {
        report("reportAppInfo", appName, appVersion);
    }

    public static void updateSubscriber(String subscriberID, String configuration, String profile) {
        report("updateSubscriber", subscriberID, configuration, profile);
    }

    public static void updateSubscriber(String subscriberID, String channelID) {
        report("updateSubscriber", subscriberID, channelID);
    }

    public static void updateSubscriberID(String subscriberID) {
        report("updateSubscriberID", subscriberID);
    }

    public static void disableManifestsFetch(boolean disable) {
        report("disableManifestsFetch", disable);
    }

    public static void enableLogTrace(boolean enable) {
        report("enableLogTrace", enable);
    }

    public void initializeSession(MMQBRMode mode, String manifestURL, String metaURL, ContentMetadata contentMetadata,
                                  MMSmartStreamingObserver observer) {
        report("initializeSession", mode, manifestURL, metaURL, contentMetadata);
        answer(observer);
    }

    public void initializeSession(MMQBRMode mode, String manifestURL, String metaURL, ContentMetadata contentMetadata,
                                  MMSmartStreamingObserver observer, boolean isLive) {
        report("initializeSession", mode, manifestURL, metaURL, contentMetadata, isLive);
        answer(observer);
    }

    public void initializeSession(MMQBRMode mode, String manifestURL, String metaURL, String assetID, String assetName,
                                  String videoID, MMSmartStreamingObserver observer) {
        report("initializeSession", mode, manifestURL, metaURL, assetID, assetName, videoID);
        answer(observer);
    }

    // a session starts only for a player registered with a customer id
    private void answer(MMSmartStreamingObserver observer) {
        boolean registered = customerID != null && !customerID.isEmpty();
        if (observer != null) {
            observer.sessionInitializationCompleted(++lastInitCmdId,
                    registered ? MMSmartStreamingInitializationStatus.Success : MMSmartStreamingInitializationStatus.Failure,
                    registered ? "session started" : "not registered with a customer id");
        }
    }

    /** Without a QBR metafile, a track needs a bandwidth of its own bitrate. */
    public Integer getQBRBandwidth(Integer trackIdx, Integer bitrate, long bufferLength, long playbackPos) {
        return bitrate;
    }

    /** Without a QBR metafile, the chunk asked for is the one to load. */
    public MMChunkInformation getQBRChunk(MMChunkInformation chunkInfo) {
        return chunkInfo;
    }

    public Integer getLocationUpdateInterval() {
        return LOCATION_UPDATE_INTERVAL;
    }

    public void reportBasePlayerInfo(String productName, String version) {
        report("reportBasePlayerInfo", productName, version);
    }

    public void reportPlayerState(MMPlayerState state) {
        report("reportPlayerState", state);
    }

    public void setPresentationInformation(MMPresentationInfo presentationInfo) {
        report("setPresentationInformation", presentationInfo);
    }

    public void reportCustomMetadata(String key, String value) {
        report("reportCustomMetadata", key, value);
    }

    public void reportSourceType(String sourceType) {
        report("reportSourceType", sourceType);
    }

    public void reportMetricValue(MMOverridableMetric metric, String value) {
        report("reportMetricValue", metric, value);
    }

    public void reportError(String error, Long playbackPosMilliSec) {
        report("reportError", error, playbackPosMilliSec);
    }

    public void closeAltaVexSDK() {
        report("closeAltaVexSDK");
    }

    public void reportUserInitiatedPlayback() {
        report("reportUserInitiatedPlayback");
    }

    public void reportAdState(MMAdState adState) {
        report("reportAdState", adState);
    }

    public void reportAdInfo(MMAdInfo adInfo) {
        report("reportAdInfo", adInfo);
    }

    public void reportAdPlaybackTime(Long playbackPos) {
        report("reportAdPlaybackTime", playbackPos);
    }

    public void reportAdBufferingStarted() {
        report("reportAdBufferingStarted");
    }

    public void reportAdBufferingCompleted() {
        report("reportAdBufferingCompleted");
    }

    public void reportDownloadRate(Long downloadRate) {
        report("reportDownloadRate", downloadRate);
    }

    public void reportChunkRequest(MMChunkInformation chunkInfo) {
        report("reportChunkRequest", chunkInfo);
    }

    public void reportChunkFromPlayer(PlayerChunkInfo chunkInfo) {
        report("reportChunkFromPlayer", chunkInfo);
    }

    public void reportBufferLength(Long bufferLength) {
        report("reportBufferLength", bufferLength);
    }

    public void reportPlaybackPosition(Long playbackPos) {
        report("reportPlaybackPosition", playbackPos);
    }

    public void reportFrameLoss(Integer lossCnt) {
        report("reportFrameLoss", lossCnt);
    }

    public void reportBufferingStarted() {
        report("reportBufferingStarted");
    }

    public void reportBufferingCompleted() {
        report("reportBufferingCompleted");
    }

    public void reportPlayerSeekStarted(Long seekStartPos) {
        report("reportPlayerSeekStarted", seekStartPos);
    }

    public void reportPlayerSeekCompleted2(Long seekEndPos) {
        report("reportPlayerSeekCompleted2", seekEndPos);
    }

    public void reportWifiSSID(String ssid) {
        report("reportWifiSSID", ssid);
    }

    public void reportWifiSignalStrengthPercentage(Double strength) {
        report("reportWifiSignalStrengthPercentage", strength);
    }

    public void reportWifiDataRate(Integer dataRate) {
        report("reportWifiDataRate", dataRate);
    }

    public void setContentProviderDetails(String contentProviderDetails) {
        report("setContentProviderDetails", contentProviderDetails);
    }

    public void reportExperimentName(String experimentName) {
        report("reportExperimentName", experimentName);
    }

    public void reportViewSessionId(String viewSessionId) {
        report("reportViewSessionId", viewSessionId);
    }

    public void reportSubPropertyId(String subPropertyId) {
        report("reportSubPropertyId", subPropertyId);
    }

    public void reportPlayerResolution(int width, int height) {
        report("reportPlayerResolution", width, height);
    }

    public void reportStreamInfo(String streamURL, String contentType, String videoId, boolean isLive) {
        report("reportStreamInfo", streamURL, contentType, videoId, isLive);
    }

    public void reportAppSessionId(String appSessionId) {
        report("reportAppSessionId", appSessionId);
    }
}
