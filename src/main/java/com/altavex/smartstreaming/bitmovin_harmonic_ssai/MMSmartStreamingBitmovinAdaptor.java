/*
 * Connects a Bitmovin player to the MMSmartStreaming analytics SDK and a Harmonic SSAI plugin. A
 * single shared instance attaches listeners to the player and turns player events into SDK
 * reports: state, buffering, seeks, errors, playback position, frame loss and ad progress. It also
 * opens and closes one SDK session per source. Setup runs through
 * setPlayerRegistrationInformation, which registers, attaches listeners and reads the device
 * context; then a source load, Ready or Play event builds MMAVAssetInformation and calls
 * initializeSession. When QBR is on, the static VideoAdaptation callback asks the SDK for a track,
 * using the rate gathered from finished video downloads, and maps the answer back to a player
 * quality id. Much state is static and is cleared by reset on every cleanup, and a source loaded
 * while a session is open is held as gapless until the playlist transition.
 */
package com.altavex.smartstreaming.bitmovin_harmonic_ssai;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.buffer.BufferType;
import com.bitmovin.player.api.deficiency.PlayerErrorCode;
import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.event.SourceEvent;
import com.bitmovin.player.api.media.MediaType;
import com.bitmovin.player.api.media.video.quality.VideoAdaptation;
import com.bitmovin.player.api.media.video.quality.VideoAdaptationData;
import com.bitmovin.player.api.media.video.quality.VideoQuality;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.altavex.qubit.ep.ContentMetadata;
import com.altavex.qubit.ep.SDKExperienceProbe;
import com.altavex.smartstreaming.MMAVAssetInformation;
import com.altavex.smartstreaming.MMAdInfo;
import com.altavex.smartstreaming.MMAdState;
import com.altavex.smartstreaming.MMAdType;
import com.altavex.smartstreaming.MMChunkInformation;
import com.altavex.smartstreaming.MMOverridableMetric;
import com.altavex.smartstreaming.MMPlayerState;
import com.altavex.smartstreaming.MMPresentationInfo;
import com.altavex.smartstreaming.MMQBRMode;
import com.altavex.smartstreaming.MMRegistrationInformation;
import com.altavex.smartstreaming.MMRepresentation;
import com.altavex.smartstreaming.MMSmartStreaming;
import com.altavex.smartstreaming.MMSmartStreamingInitializationStatus;
import com.altavex.smartstreaming.MMSmartStreamingObserver;
import com.altavex.smartstreaming.ssai.harmonic.MMHarmonicSSAIAdInfo;
import com.altavex.smartstreaming.ssai.harmonic.MMHarmonicSSAIEventListeners;
import com.altavex.smartstreaming.ssai.harmonic.MMSmartStreamingHarmonicSSAIPlugin;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceFingerprint;
import unnamed.DownloadRateAggregator;
import unnamed.LocationTracker;
import unnamed.PendingItemHandler;
import unnamed.PlayerChunkInfo;
import unnamed.SDKVersionReporter;

public class MMSmartStreamingBitmovinAdaptor implements MMSmartStreamingObserver {
    /**
     * Held weakly, so the adaptor does not keep the Android context alive;
     * reportUserInitiatedPlayback and sessionInitializationCompleted dereference it, so setContext
     * must have run before playback intent is reported.
     */
    private WeakReference<Context> ctx;
    /**
     * Set by updateAssetInfo from the user's content fields; when it is non-null,
     * initializeSession builds ContentMetadata from it instead of passing the asset's ids as
     * separate arguments.
     */
    public static JSONObject contentMetadataFromUser;

    /**
     * Collects the size and time of each finished video download, and the QBR callback reads its
     * rate; reset replaces it, so rates never carry over from one session to the next.
     */
    private DownloadRateAggregator dlRateAggregator;

    /**
     * Filled by onSourceLoaded while a session is still open; setGaplessSessionActiveForPlayback
     * later starts its asset, sends the collected chunkInfos to the SDK and drops the object.
     */
    public class GaplessSessionInfo { // asset and items held back until the gapless session switch
        public ArrayList pendingItems;
        public ArrayList chunkInfos;
        public MMAVAssetInformation assetInfo;
        public GaplessSessionInfo(MMAVAssetInformation assetInfo) {
            this.assetInfo = assetInfo;
            pendingItems = new ArrayList();
            chunkInfos = new ArrayList<MMChunkInformation>();

        }
    }

    /**
     * True after reset and false once initializeSession has opened a session; onSourceLoaded reads
     * it to decide whether a new source starts a session now or waits as gapless.
     */
    private static boolean prevSessionTerminated = true; //to check for gapless workflow
    /**
     * Static, so one player is tracked for the whole process, and weak, so the player can still be
     * collected; callers check get() for null before use.
     */
    private static WeakReference<Player> bitmovinPlayer = new WeakReference<>(null);

    /**
     * Forward video buffer target and playback time in seconds, truncated to whole seconds by the
     * long cast.
     */
    private static long bufferLen = 0;
    private static long playbackPos = 0;
    /**
     * Segment length in milliseconds for the QBR sequence estimate; at 0 or below the adaptation
     * callback returns the player's suggestion.
     */
    private static Integer segDuration = 0;
    private static Integer trackId = 0;
    private static Integer segIndex = 0;

    /**
     * The last sequence estimate, kept so two consecutive adaptation calls never send the same
     * sequence number.
     */
    private static long prevSegmentNumber = -1;
    /**
     * Counts finished video downloads and is only logged.
     */
    private static long currentSegmentNumber = -1;

    /**
     * Sequence number estimated for the next chunk and passed to getQBRChunk; reset sets it back
     * to -1 for each session.
     */
    private static Integer nextSequenceId = -1;

    /**
     * Set by onPlay; until then the adaptation callback returns the player's suggestion without
     * consulting QBR.
     */
    private static boolean isOnloadSent = false;

    /**
     * Source type label written by getAssetInformation: hls, dash, progressive or mss.
     */
    private static String contentType = "unknown";
    /**
     * Per-session flags, all cleared by reset: presentationInfoSet stops updatePresentationInfo
     * after its first accepted report, initializationDone guards initializeSession and the STOPPED
     * report, and userPlaybackIntentReported limits the intent report to once.
     */
    private boolean presentationInfoSet = false;
    private boolean initializationDone = false;
    private boolean userPlaybackIntentReported = false;
    private boolean isLatencySet = false;
    /**
     * Is -1 after reset; the first reported playback intent with a positive position is stored
     * here.
     */
    private long latencyStartTime = 0;
    /**
     * True between Seek and Seeked; while it is set, isQubitisationDisabled returns true, so the
     * player's own quality choice stands during a seek.
     */
    private boolean isSeekInProgress = false;
    /**
     * Last playback position in ms, used as the error position when the player reports a time of 0
     * or less.
     */
    private long lastPbTime = 0;

    private static String TAG="MMSmartStreamingIntgr";
    private static String DEBUG_TAG="MMMM";
    private static boolean enableLogging = true;
    /**
     * Bitrate of the quality last reported as the player's choice; while it is above 0, every time
     * update repeats it as the download rate.
     */
    private Integer currentBitrate = 0;

    /**
     * Set once a chunk report has been sent, whether from a time update, a quality change or a
     * gapless replay; it stops the time update from sending its first-chunk report.
     */
    private static boolean firstChunkInfoSent = false;

    /**
     * The one instance that the static API and the adaptation callback work on; the listeners are
     * its fields, so they are attached and detached through it.
     */
    public static MMSmartStreamingBitmovinAdaptor shared = new MMSmartStreamingBitmovinAdaptor();

    /**
     * Limits STOPPED to one report per session; reset clears it.
     */
    private boolean isStopSent = false;

    /**
     * Whole-second marks for a VOD source, computed in onSourceLoaded; for a 200 s video they are
     * 20, 50, 100, 150, 190 and 198.
     */
    public int duration_of_video = 0;
    public int progressmark = 0;
    public int FirstQuartileTime = 0;
    public int MidpointTime = 0;
    public int ThirdQuartileTime = 0;
    public int CompleteQuartileTime = 0;
    public int EndedQuartileTime = 0;


    /**
     * Running total of dropped frames; reportFrameLoss sends the sum rather than each delta.
     */
    private int cumulativeFramesDropped = 0;
    private boolean isBuffering = false;

    /**
     * Last state sent by updatePlayerState, used to drop a repeat of PLAYING or PAUSED; reset does
     * not clear it.
     */
    private MMPlayerState mmPreviousPlayerState = null;

    private GaplessSessionInfo gaplessSessionInfo;

    /**
     * Created once by initNewStream and kept for the process; each time update feeds it the
     * playback position.
     */
    public static MMSmartStreamingHarmonicSSAIPlugin mmSmartStreamingHarmonicSSAIPlugin = null;

    /**
     * Application listener set by addSSAIListener; each ad callback forwards a copy of the ad info
     * to it.
     */
    private static MMHarmonicSSAIEventListeners mmssaiEventsCollector = null;

    private static String vastURL = null;
    private static String master = null;
    public static String apikey = "";
    private static boolean adSetup = false;

    /**
     * Called from reset, so every session cleanup also clears these fields.
     */
    private void resetNewSession() {
        isOnloadSent = false;
        isBuffering = false;
        cumulativeFramesDropped = 0;
    }

    public static String getVersion() {
        return MMSmartStreaming.getVersion();
    }

    /**
     * Stored until setContext sends it with the rest of the device info, so it has to be set
     * before the context is given.
     */
    public static void setDeviceInfo(String deviceMarketingName) {
        MMSmartStreamingBitmovinAdaptor.deviceMarketingName = deviceMarketingName;
    }

    /**
     * Id of the last display that DisplayManager returned, read by checkDisplayCapabilities.
     */
    static int displayId;
    public static void disableManifestsFetch(Boolean value){
        MMSmartStreaming.disableManifestsFetch(value);
    }

    /**
     * Also turns this adaptor's own debug logging on or off.
     */
    public static void enableLogTrace(Boolean status) {
        enableLogging = status;
        MMSmartStreaming.enableLogTrace(status);
    }

    /**
     * Order matters here: registration and player info reach the SDK first, then the listeners
     * move to the new player, then the context is read for device info. A null info, player or
     * context skips only that step.
     */
    public static void setPlayerRegistrationInformation(MMRegistrationInformation info, Player player, Context context) {
        // The open session ends first (STOPPED once, then reset), so the cleanup below only
        // detaches the old player's listeners.
        shared.cleanupCurrItem();
        if (info != null) {
            logDebugStatement("setPlayerRegistrationInformation");
            MMSmartStreaming.registerMMSmartStreaming(info.playerName, info.customerID, info.component, info.subscriberID, info.domainName, info.subscriberType, info.subscriberTag, info.doHash);
            MMSmartStreamingBitmovinAdaptor.reportPlayerInfo(info.playerBrand, info.playerModel, info.playerVersion);
        }

        // The old player's listeners come off before the new player is stored, since
        // removePlayerListener acts on whatever bitmovinPlayer holds at that moment.
        if (bitmovinPlayer != null && bitmovinPlayer.get() != null)
            shared.cleanupSession();

        if (player != null) {
            // Stored before createSession, because addPlayerListener reads the static reference.
            bitmovinPlayer = new WeakReference<>(player);
            shared.createSession(player);
        }




        if (context != null) {
            shared.setContext(context);
        }
    }

    public static void reportPlayerInfo(String playerBrand, String playerModel, String playerVersion){
        MMSmartStreaming.reportPlayerInfo(playerBrand, playerModel, playerVersion);
    }

    /**
     * Asset JSON supplied by the client, parsed by initializeSession and onSourceLoaded when
     * building asset info; an empty value yields an asset with no fields set.
     */
    public static String JsonFromClient="";

    public static void reportBasePlayerInfo(String productName, String version) {
        try {
            MMSmartStreaming.getInstance().reportBasePlayerInfo(productName, version);
        }catch (Exception ee){
            Log.e(TAG, "Wrapper Error: reportBasePlayerInfo", ee );
        }
    }

    /**
     * Ends the current item and detaches the listeners; the player reference and the SSAI plugin
     * stay in place.
     */
    public static void cleanUp() {
        logDebugStatement("================cleanUp=============");
        shared.cleanupSession();
    }

    public static void updateSubscriber(String id, String configuration, String profile) {
        MMSmartStreaming.updateSubscriber(id, configuration, profile);
    }

    /**
     * Sends STOPPED if needed and resets, then detaches every listener from the current player.
     */
    private void cleanupSession() {
        cleanupCurrItem();
        removePlayerListener();
    }

    private void createSession(Player player) {
        addPlayerListener();
    }

    /**
     * STOPPED is sent only for a session that was initialized and has not stopped yet; reset then
     * clears the flags and sets prevSessionTerminated, so the next source can open a new session.
     */
    private void cleanupCurrItem() {
        if (!isStopSent && initializationDone) {
            MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.STOPPED);
            isStopSent = true;
        }

        reset();
    }

    private static String deviceMarketingName="";

    /**
     * Gathers screen size, network operator, HDR support and Widevine details, reports them as
     * device info, then starts location tracking and reports the SDK version.
     */
    private void setContext(Context context) {
        Log.i("MM11","Setting context");
        if(enableLogging) {
            Log.v(TAG, "setContext" + context);
        }

        this.ctx = new WeakReference<Context>(context);

        // Pixel size from the display metrics, reported as the device width and height.
        DisplayMetrics displayMetrics = ctx.get().getResources().getDisplayMetrics();
        Integer deviceHeightInPixels = displayMetrics.heightPixels;
        Integer deviceWidthInPixels = displayMetrics.widthPixels;

        // Retrieve the telephony properties
        TelephonyManager tm = (TelephonyManager) ctx.get().getSystemService(Context.TELEPHONY_SERVICE);
        // DisplayManager.getDisplays needs API 17, hence the version check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager displayManager = (DisplayManager) ctx.get().getSystemService(Context.DISPLAY_SERVICE);
            getDeviceCapibilities(displayManager);
        }
        getWVDrmInfo();
        // The operator name is sent as null when there is no telephony service.
        MMSmartStreaming.reportDeviceInfo(Build.BRAND, Build.MODEL,"Android", Build.VERSION.RELEASE,
                (tm == null) ? null : tm.getNetworkOperatorName(), deviceWidthInPixels, deviceHeightInPixels, deviceMarketingName);
        // Only initialises tracking; periodic updates start after the SDK reports successful
        // session initialization.
        LocationTracker.getInstance().init(ctx.get());
        reportSDKVersion();
    }

    public static void setDeviceFingerprintId(String id) {
        MMSmartStreaming.reportDeviceFingerprintId(id);
    }

    /**
     * The loop leaves displayId at the last display in the list, and only that display is checked.
     */
    private static void getDeviceCapibilities(DisplayManager displayManager) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) return;
        for (Display display : displayManager.getDisplays()) {
            displayId = display.getDisplayId();
        }
        checkDisplayCapabilities(displayId, displayManager);
    }


    /**
     * Maps the platform HDR type constants to the labels sent to the probe.
     */
    private static final SparseArray<String> HDR_DESCRIPTIONS;
    static {
        HDR_DESCRIPTIONS = new SparseArray<>();
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION, "DolbyVision");
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_HDR10, "HDR10");
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS, "HDR10+");
        HDR_DESCRIPTIONS.put(Display.HdrCapabilities.HDR_TYPE_HLG, "HLG");
    }


    /**
     * HDR types need API 29, so on older devices, or when the display is not found, nothing is
     * reported. Names are joined by commas and the trailing comma removed, so HDR10 and HLG give
     * "HDR10,HLG"; no HdrCapabilities gives "None".
     */
    private static void checkDisplayCapabilities(int id, DisplayManager displayManager) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) return;
        Display defaultDisplay = displayManager.getDisplay(id);
        if (defaultDisplay == null) return;

        Display.HdrCapabilities hdrCapabilities = defaultDisplay.getHdrCapabilities();
        String supportedHDRList = "";
        if (hdrCapabilities != null) {
            for (int hdrType : hdrCapabilities.getSupportedHdrTypes()) {
                final String hdrTypeDescription = HDR_DESCRIPTIONS.get(hdrType);
                supportedHDRList = supportedHDRList + hdrTypeDescription + ",";
            }
            if(supportedHDRList!="") {
                supportedHDRList = supportedHDRList.substring(0, supportedHDRList.length() - 1);
            }
        } else {
            supportedHDRList="None";
        }
        SDKExperienceProbe.getInstance().reportDisplayCapabilities(supportedHDRList);
    }

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * Collects WideVine drm details and reports it to SDK Experience Probe
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void getWVDrmInfo() {
        // Any failure, such as a device without this DRM scheme, is printed and nothing is
        // reported.
        try {
            final MediaDrm widevineDrm = new MediaDrm(WIDEVINE_UUID);
            final String version = widevineDrm.getPropertyString("version");
            final String securityLevel = widevineDrm.getPropertyString("securityLevel");
            final String systemId = widevineDrm.getPropertyString("systemId");

            SDKExperienceProbe.getInstance().reportDRM(securityLevel, version, systemId);
            // MediaDrm holds native resources until it is released.
            widevineDrm.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registration and listener setup come first, then any held gapless items are dropped, then
     * the asset opens a session on the registered player.
     */
    private static void initializeAssetForPlayer(MMAVAssetInformation assetInfo, MMRegistrationInformation info, Player player, Context context) {
        logDebugStatement("================initializeAssetForPlayer =============");
        setPlayerRegistrationInformation(info, player, context);
        shared.gaplessSessionInfo = null;
        changeAssetForPlayer(assetInfo, player);
    }

    /**
     * Sends presentation info at most once per session and rebuilds the three track maps. The QBR
     * callback, time updates and quality changes use these maps to convert between player quality
     * ids, track indexes and bitrates.
     */
    private void updatePresentationInfo() {
        try {
            if ((presentationInfoSet)) return;

            // Needs an open session; until then, later calls from Play, TimeChanged,
            // RenderFirstFrame or the adaptation callback try again.
            if (bitmovinPlayer == null || bitmovinPlayer.get() == null || !initializationDone) return;

            logDebugStatement("updatePresentationInfo");
            // The maps are cleared before each attempt and refilled from the current quality list,
            // so an attempt rejected below still leaves them filled.
            trackIDToBitrateMap.clear();
            trackIDToRepresentationIDMap.clear();

            representationIDToTrackIDMap.clear();

            List<VideoQuality> qualityChanges = bitmovinPlayer.get().getAvailableVideoQualities();

            // Live streams report -1; a VOD duration in seconds is multiplied by 1000, so 120.5 s
            // becomes 120500 ms.
            Double duration = 0.0d;
            if (bitmovinPlayer.get().isLive())
                duration = -1.0;
            else
                duration = bitmovinPlayer.get().getDuration() * 1000;
            MMPresentationInfo info = new MMPresentationInfo();
            info.isLive = bitmovinPlayer.get().isLive();
            info.duration = duration.longValue();
            logDebugStatement("Quality Levels " + qualityChanges.size());
            for (int i = 0; i < qualityChanges.size(); i++) {
                //Variant change information
                logDebugStatement(" id : " + qualityChanges.get(i).getId() + " Quality: " + qualityChanges.get(i).getBitrate() + " " + qualityChanges.get(i).getWidth() + " x " + qualityChanges.get(i).getHeight());

                // The track index is the position in the player's quality list, so skipped entries
                // leave gaps: ids a at 0 bps, b at 800000 and c at 1600000 give tracks 1 and 2
                // only.
                if (qualityChanges.get(i).getBitrate() > 0 && qualityChanges.get(i).getId() != null) {
                    MMRepresentation mmRepresentation = new MMRepresentation(i, qualityChanges.get(i).getBitrate(), qualityChanges.get(i).getWidth(), qualityChanges.get(i).getHeight(), qualityChanges.get(i).getCodec(), Double.valueOf(qualityChanges.get(i).getFrameRate()));
                    info.representations.add(mmRepresentation);
                    trackIDToBitrateMap.put(i, qualityChanges.get(i).getBitrate());

                    trackIDToRepresentationIDMap.put(i, qualityChanges.get(i).getId());
                    representationIDToTrackIDMap.put(qualityChanges.get(i).getId(), i);
                } //ignore quality levels with invalid bitrate or invalid ID

            }

            boolean isProgressive = false;
            if (bitmovinPlayer != null && bitmovinPlayer.get() != null && bitmovinPlayer.get().getSource() != null && bitmovinPlayer.get().getSource().getConfig() != null) {
                isProgressive = (bitmovinPlayer.get().getSource().getConfig().getType() == SourceType.Progressive);
            }

            // Returning here leaves presentationInfoSet false, so a later event tries again.
            if (info.duration == 0 && !info.isLive) {
                //duration is 0, and it is not a live stream ==> it could mean that updating presentation info at this time may not be proper
                return;
            }

            // Adaptive content needs at least one representation, while a progressive source may
            // be sent with none.
            if (!isProgressive && info.representations.size() <= 0) {
                //not a Progressive stream, and no representations to render ==> invalid content, does not make sense to update with this presentation info
                return;
            }
            MMSmartStreaming.getInstance().setPresentationInformation(info);
            presentationInfoSet = true;
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * isLive is applied to the session only after setIsLive has set isLiveSet; reset clears
     * isLiveSet but leaves isLive.
     */
    private static boolean isLive = false;
    private static boolean isLiveSet = false;
    public static void setIsLive(boolean isLive){
        isLiveSet = true;
        MMSmartStreamingBitmovinAdaptor.isLive = isLive;
    }

    // Lets the SDK pick the video quality when QBR is active
    public static VideoAdaptation VideoAdaptationListenerAltaVex = new VideoAdaptation() {
        @Override
        public String onVideoAdaptation(VideoAdaptationData data) {
            // Returns the quality id the player should load. The player's suggestion stands unless
            // QBR is active, a segment duration is known, Play has happened and the suggestion
            // maps to a known track. Otherwise the SDK's QBR chunk picks the track, and any
            // exception returns an empty string.
            try {
                String suggested = data.getSuggested();
                // Presentation info is retried here so the track maps exist before they are read.
                shared.updatePresentationInfo();
                if (shared.isQubitisationDisabled()) {
                    return suggested;
                }

                bufferLen = (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel();
                playbackPos = (long) bitmovinPlayer.get().getCurrentTime();
                try {
                    segDuration.intValue();
                } catch (NullPointerException e) {
                    logDebugStatement("Exception getting segment duration...retrying" + e.toString());
                }

                // Without a positive segment duration no sequence number can be estimated.
                if (segDuration.intValue() <= 0) {
                    return suggested;
                }

                if (bufferLen >= 0) {
                    // Sequence = (buffer + position) / segment seconds. With buffer 10, position
                    // 20 and 4000 ms segments, 30 / 4 = 7; if the previous estimate was also 7,
                    // this becomes 8.
                    nextSequenceId = (int) (Math.ceil(bufferLen) + Math.ceil(playbackPos)) / (segDuration.intValue() / 1000);
                    if (prevSegmentNumber == nextSequenceId.intValue()) {
                        nextSequenceId = nextSequenceId.intValue() + 1;
                    }
                    prevSegmentNumber = nextSequenceId.intValue();
                    logDebugStatement("QBRAnalyze Approx nxt SegNum:" + nextSequenceId + " cur:" + currentSegmentNumber + " buf: " + bufferLen + " pos:" + playbackPos);
                }

                // Download rate gathered from finished video downloads, compared below with the
                // SDK's QBR bandwidth for each track.
                long downloadRate = shared.dlRateAggregator.getDownloadRate();
                // Ids missing from the map, such as skipped zero-bitrate qualities, pass through
                // unchanged.
                Integer trackIdx = shared.representationIDToTrackIDMap.get(suggested);
                if (trackIdx == null) {
                    logDebugStatement("Unknown suggestion for adaptation ..." + suggested);
                    return suggested;
                }

                Integer bitrate = shared.trackIDToBitrateMap.get(trackIdx);
                if (!isOnloadSent) {
                    return suggested;
                }

                // If no lower track satisfies the rate, trackIdx stays at the suggested track.
                if (downloadRate < MMSmartStreaming.getInstance().getQBRBandwidth(trackIdx, bitrate,
                        (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel(),
                        (long) (bitmovinPlayer.get().getCurrentTime() * 1000)).intValue()) {
                    // Lower track indexes are tried from trackIdx - 1 downward. The first one whose
                    // bandwidth the download rate meets replaces trackIdx.
                    for (int i = trackIdx.intValue() - 1; i >= 0; i--) {
                        // containsKey skips the index gaps left by ignored qualities.
                        if (shared.trackIDToBitrateMap.containsKey(i) && downloadRate >= MMSmartStreaming.getInstance().getQBRBandwidth(i, shared.trackIDToBitrateMap.get(i),
                                (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel(),
                                (long) (bitmovinPlayer.get().getCurrentTime() * 1000)).intValue()) {
                            trackIdx = i;
                            break;
                        }
                    }
                }

                // The SDK gets the chosen track and the estimated sequence and may answer with a
                // different track, whose index is mapped back to a player quality id.
                MMChunkInformation chunkInfo = new MMChunkInformation();
                chunkInfo.trackIdx = trackIdx;
                chunkInfo.sequence = nextSequenceId;
                MMChunkInformation qbrChunk = MMSmartStreaming.getInstance().getQBRChunk(chunkInfo);
                if (qbrChunk != null && qbrChunk.trackIdx != null) {
                    suggested = shared.trackIDToRepresentationIDMap.get(qbrChunk.trackIdx);
                }
                return suggested;
            } catch (Exception e) {
                logDebugStatement("Exception in VideoAdaptationListenerAltaVex ..." + e.toString());
                return "";
            }
        }
    };

    /**
     * Opens an SDK session at most once per item, choosing one of the SDK's initializeSession
     * overloads. It then marks the session open, which also switches onSourceLoaded into gapless
     * mode.
     */
    private void initializeSession(){
        try {
            if(assetInfo == null) {
                // Without an asset, one is built from the client JSON. A parse failure passes null
                // to the constructor, and a constructor failure returns without opening a session.
                try {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(JsonFromClient);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    shared.assetInfo = new MMAVAssetInformation(obj);

                } catch (Exception e) {
                    Log.e("MM11","Exception in initialize session",e);
                    return;
                }
            }
            if(!initializationDone && assetInfo != null) {


                URL metafileURL = (assetInfo == null) ? null : assetInfo.metafileURL;
                String metafileURLStr = (metafileURL == null) ? null : metafileURL.toString();
                ContentMetadata contentMetadata = new ContentMetadata();

                // Built from the user metadata JSON; when that is null, the asset branch below
                // fills in the ids itself.
                contentMetadata = contentMetadata.getContentMetadata(contentMetadataFromUser);

                if(contentMetadataFromUser != null && assetInfo != null) {

                    // The overload that takes isLive is used only after setIsLive has been called.
                    if(!isLiveSet)
                    {
                        // When the asset has no URL, the unresolved URL from setURL is sent
                        // instead.
                        MMSmartStreaming.getInstance().initializeSession(assetInfo.qbrMode, (assetInfo.assetURL == null) ? unResolvedUrl : assetInfo.assetURL.toString(), metafileURLStr, contentMetadata,MMSmartStreamingBitmovinAdaptor.this);

                    }
                    else
                    {
                        MMSmartStreaming.getInstance().initializeSession(assetInfo.qbrMode, (assetInfo.assetURL == null) ? unResolvedUrl : assetInfo.assetURL.toString(), metafileURLStr, contentMetadata, MMSmartStreamingBitmovinAdaptor.this, isLive);
                    }
                }
                else if(assetInfo != null){
                    contentMetadata.videoId = assetInfo.videoId;
                    contentMetadata.assetName = assetInfo.assetName;
                    contentMetadata.assetId = assetInfo.assetID;


                    if(!isLiveSet)
                    {
                        // With neither user metadata nor a live flag, the ids go to the SDK as
                        // separate arguments.
                        MMSmartStreaming.getInstance().initializeSession(assetInfo.qbrMode, (assetInfo.assetURL == null) ? unResolvedUrl : assetInfo.assetURL.toString(), metafileURLStr, assetInfo.assetID,assetInfo.assetName,assetInfo.videoId,MMSmartStreamingBitmovinAdaptor.this);

                    }
                    else
                    {
                        MMSmartStreaming.getInstance().initializeSession(assetInfo.qbrMode, (assetInfo.assetURL == null) ? unResolvedUrl : assetInfo.assetURL.toString(), metafileURLStr, contentMetadata, MMSmartStreamingBitmovinAdaptor.this, isLive);
                    }

                }

                // Custom pairs with a null or empty key or value are logged and skipped.
                if(assetInfo != null && assetInfo.customKVPs != null && assetInfo.customKVPs.size() > 0) {
                    for(Map.Entry<String, String> entry : assetInfo.customKVPs.entrySet()) {
                        String mapKey = entry.getKey();
                        String mapValue = entry.getValue();
                        if (mapKey != null && mapValue != null && mapKey.length() > 0 && mapValue.length() > 0)
                            MMSmartStreaming.getInstance().reportCustomMetadata(mapKey, mapValue);
                        else
                            logDebugStatement("Ignoring the Custom Metadata (" + mapKey + ":" + mapValue + ")");
                        System.out.println();
                    }
                }
                // These two flags close the once-per-item guard and make later source loads wait
                // as gapless until cleanupCurrItem resets them.
                initializationDone = true;
                prevSessionTerminated = false;

            }
        }catch (Exception e) {
            Log.e("MM11","Exception in initialize session",e);
        }
    }

    /**
     * streamURL is the last URL from setURL or a download redirect, and it overrides asset URLs;
     * sourceUrl is the loaded source's URL; unResolvedUrl keeps the setURL value as a fallback for
     * an asset with no URL.
     */
    private static String streamURL = null;
    private static String sourceUrl = null;
    private static String unResolvedUrl = null;
    /**
     * Replaces the asset, moves the listeners only when a different, still-reachable player is
     * passed, then opens the session; a null player keeps the current one.
     */
    private static void changeAssetForPlayer(MMAVAssetInformation assetInfo, Player player) {

        // A known stream URL replaces the asset URL; an unparsable one leaves the old URL in
        // place.
        if(streamURL != null)
        {
            try {
                assetInfo.assetURL = new URL(streamURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        logDebugStatement("================changeAssetForPlayer ============="+assetInfo.assetURL.toString());
        shared.assetInfo = assetInfo;
        if(player != null && bitmovinPlayer != null && bitmovinPlayer.get() != null && player != bitmovinPlayer.get()) {
            shared.cleanupSession();
            bitmovinPlayer =  new WeakReference<>(player);
            shared.createSession(player);
        }
        shared.initializeSession();

        // With autoplay on, intent is reported at session start using device uptime in ms as the
        // position, which becomes latencyStartTime if none is set yet.
        if (bitmovinPlayer.get().getConfig().getPlaybackConfig().isAutoplayEnabled() ) {
            shared.reportUserInitiatedPlayback(SystemClock.elapsedRealtime());
        }

    }

    /**
     * Starts a new item with user-supplied content fields. When a player is given, the listeners
     * are always swapped, even for the same player. The fields become contentMetadataFromUser, and
     * the session opens with PLAYING sent to the probe right away.
     */
    public static void updateAssetInfo(MMAVAssetInformation assetInfo, Player player, String season, String genre, String episodeNumber, String contentType, String videoType, String drmProtection, String seriesTitle) {

        if(streamURL != null)
        {
            try {
                assetInfo.assetURL = new URL(streamURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        logDebugStatement("================changeAssetForPlayer ============="+assetInfo.assetURL.toString());
        shared.assetInfo = assetInfo;
        // cleanupSession resets initializationDone, which lets initializeSession below open a
        // fresh session; with a null player, a session opens only if none was open.
        if(player != null) {
            shared.cleanupSession();
            bitmovinPlayer =  new WeakReference<>(player);
            shared.createSession(player);
        }

        ContentMetadata contentMetadata = new ContentMetadata();
        contentMetadata.videoId = assetInfo.videoId;
        contentMetadata.seriesTitle = seriesTitle;
        contentMetadata.season = season;
        contentMetadata.genre = genre;
        contentMetadata.episodeNumber = episodeNumber;
        contentMetadata.drmProtection = drmProtection;
        contentMetadata.contentType = contentType;
        contentMetadata.assetName = assetInfo.assetName;
        contentMetadata.assetId = assetInfo.assetID;
        contentMetadata.videoType = videoType;

        // Stored statically, so later sessions also use this metadata until it is replaced.
        contentMetadataFromUser = contentMetadata.getJSONObject();
        shared.initializeSession();
        shared.reportUserInitiatedPlayback(SystemClock.elapsedRealtime());
        SDKExperienceProbe.getInstance().onPlayerStateChanged(MMPlayerState.PLAYING);
    }

    /**
     * Hands the context to the probe and runs reset; because reset writes static fields, creating
     * an instance also clears state that the shared instance uses.
     */
    public MMSmartStreamingBitmovinAdaptor(Context context) {
        SDKExperienceProbe.getInstance().reportContext(new WeakReference<>(context));
        reset();
    }

    //Player listeners
    @SuppressLint("LongLogTag")
    EventListener<SourceEvent.DownloadFinished> onDownloadFinishedListener = downloadFinished -> {
        // Each video download adds its size and its time in ms (seconds times 1000) to the rate
        // aggregator. A redirect location becomes streamURL, which is later used for asset URLs
        // and the SSAI format check.
        try {
            if (bitmovinPlayer == null) {
                return ;
            }
            Log.i("onDownloadFinished", downloadFinished.getDownloadType().toString() + " for URL " + downloadFinished.getUrl());

            if(downloadFinished.getLastRedirectLocation()!=null)
                streamURL = downloadFinished.getLastRedirectLocation();

            // Only downloads of type media/video count toward the rate.
            if(dlRateAggregator != null && downloadFinished.getDownloadType().toString().equals("media/video")) {
                    dlRateAggregator.addDownload(downloadFinished.getSize(), (int) (downloadFinished.getDownloadTime() * 1000));
                currentSegmentNumber++;

            }} catch (Exception e) {
            Log.e("MM11","Exception in dlRateAggregator",e);
        }
    };

    private void reportSourceType(String url) {
        try {
            String sourceType = "Unknown";

            if(url == null || url.isEmpty()) {
                sourceType = "unknown";
            }

            Pattern isml = Pattern.compile("\\.isml?\\/manifest", Pattern.CASE_INSENSITIVE);
            Matcher m2 = isml.matcher(url);
            if (m2.find()) {
                sourceType = "application/vnd.ms-sstr+xml";
            }
            Pattern m3u8 = Pattern.compile("\\.m3u8", Pattern.CASE_INSENSITIVE);
            Matcher m = m3u8.matcher(url);
            if (m.find()) {
                sourceType = "application/x-mpegurl";
            }
            Pattern mpd = Pattern.compile("\\.mpd", Pattern.CASE_INSENSITIVE);
            m = mpd.matcher(url);
            if (m.find()) {
                sourceType = "application/dash+xml";
            }

            // Captures the text after the first dot whose run reaches a query, a fragment or the
            // end of the string; a dot in the host followed by a slash does not match.
            Pattern pattern = Pattern.compile("\\.([^\\.?#/]+)(\\?|#|$)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);

            if (matcher.find()) {
                String extension = Objects.requireNonNull(matcher.group(1)).toLowerCase();

                switch (extension) {
                    // Video Formats
                    case "mp4":
                        sourceType = "video/mp4";
                        break;
                    case "webm":
                        sourceType = "video/webm";
                        break;
                    case "avi":
                        sourceType = "video/x-msvideo";
                        break;
                    case "mkv":
                        sourceType = "video/x-matroska";
                        break;
                    case "flv":
                        sourceType = "video/x-flv";
                        break;
                }
            }

            MMSmartStreaming.getInstance().reportSourceType(sourceType);

        } catch(Exception e) {
            Log.e("MM11","Exception while parsing the sourceType from URL",e);
        }
    }

    public void reportCustomMetadata(String key, String value){
        if(key != null && value!= null)
            MMSmartStreaming.getInstance().reportCustomMetadata(key, value);
        return;
    }

    public void reportMetricValue(MMOverridableMetric metric,String value){
        if(metric!=null && value!=null)
            MMSmartStreaming.getInstance().reportMetricValue(metric,value);
    }

    /**
     * Intent is reported with position 0, so an error before Play still registers intent without
     * setting latencyStartTime.
     */
    public void reportError(String message, Long position){
        shared.reportUserInitiatedPlayback(0L);
        MMSmartStreaming.getInstance().reportError(message,position);
    }


    public void closeAltaVexSDK() {

        MMSmartStreaming.getInstance().closeAltaVexSDK();
        return;
    }

    public void reportSDKVersion(){
        SDKVersionReporter.getInstance().reportVersion("SSAI_BMC_1.3.5");
    }

    /**
     * Sends the device fingerprint on every call but playback intent only once per session,
     * keeping the first positive position while latencyStartTime is -1; the fingerprint reads the
     * context, so setContext must run first.
     */
    public void reportUserInitiatedPlayback(Long position){
        String fingerPrint = DeviceFingerprint.getId(ctx.get());

        setDeviceFingerprintId(fingerPrint);
        if(!userPlaybackIntentReported) {
            if(latencyStartTime == -1 && position > 0) {
                latencyStartTime = position;
            }
            MMSmartStreaming.getInstance().reportUserInitiatedPlayback();
            userPlaybackIntentReported = true;
        }
    }

    /**
     * On success, location updates start at the interval the SDK returns; any other status leaves
     * tracking idle.
     */
    @Override
    public void sessionInitializationCompleted(Integer initCmdId, MMSmartStreamingInitializationStatus status, String description) {
        if (status == MMSmartStreamingInitializationStatus.Success) {
            Integer locationUpdateInterval = MMSmartStreaming.getInstance().getLocationUpdateInterval();
            LocationTracker.getInstance().startUpdates(ctx.get(), locationUpdateInterval);
        }
    }

    /**
     * A loaded source becomes an asset built from its config plus JsonFromClient. With no open
     * session it starts one now; with a session open it is held as gapless until
     * PlaylistTransition.
     */
    EventListener<SourceEvent.Loaded> onSourceLoadedListener = sourceLoaded -> {
        try {
            if (bitmovinPlayer == null) {
                return ;
            }

            Log.i("Listeners", "onSourceDownload");

            //Store the source url
            sourceUrl = sourceLoaded.getSource().getConfig().getUrl();

            // Live sources have no duration, so the marks keep whatever values they held before.
            if(!bitmovinPlayer.get().isLive()) {
                double seconds = bitmovinPlayer.get().getDuration();

                duration_of_video = (int) seconds;
                progressmark = (int) (duration_of_video * 0.10);
                FirstQuartileTime = (int) (duration_of_video * 0.25);
                MidpointTime = (int) (duration_of_video * 0.50);
                ThirdQuartileTime = (int) (duration_of_video * 0.75);
                CompleteQuartileTime = (int) (duration_of_video * 0.95);
                EndedQuartileTime = (int) (duration_of_video * .99);


            }


            MMAVAssetInformation assetInformation = getAssetInformation(sourceLoaded.getSource().getConfig(), JsonFromClient);
            if(prevSessionTerminated) {
                gaplessSessionInfo = null; //discard the previous items, if any, on new session start
                // A null player keeps the listeners on the current player.
                changeAssetForPlayer(assetInformation, null);
            }
            else {
                gaplessSessionInfo = new GaplessSessionInfo(assetInformation);
            }}catch(Exception e){
            Log.e("MM11","Exception in onsourceloadedlistener",e);
        }
    };

    EventListener<PlayerEvent.Play> onPlayListener= play -> {
        try {
            if (bitmovinPlayer == null) {
                return ;
            }

            logDebugStatement("onPlay");
            Log.i("Listeners", "onPlay");
            // A Play that arrives before Ready or a source load still opens the session.
            if (!initializationDone) {
                shared.initializeSession();
            }

            shared.updatePresentationInfo();

            // Play time in seconds becomes ms for the intent report.
            shared.reportUserInitiatedPlayback((long) (play.getTime()*1000));
            // From here on, the adaptation callback may apply QBR.
            isOnloadSent = true;
        }catch (Exception e){
            Log.e("MM11","Exception in onplayListener",e);
        }
    };

    EventListener<PlayerEvent.Playing> onPlayingListener= playing -> {
        try {
            logDebugStatement("onPlaying");
            Log.i("Listeners", "onPlaying");
            if (!isLatencySet && latencyStartTime > 0) {
                isLatencySet = true;
            }
            // While an SSAI ad plays, playing is reported as ad resumption rather than content
            // PLAYING.
            if(isAdPlaying)
                MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_RESUMED);
            else
                MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.PLAYING);
        }catch (Exception e){
            Log.e("MM11","Exception in addPlayerListener",e);
        }
    };

    EventListener<PlayerEvent.TimeChanged> onTimeChangedListener = timeObject -> {
        try {
            if (bitmovinPlayer == null) {
                return;
            }

            // Each tick repeats the last known chosen bitrate as the download rate.
            if (currentBitrate > 0) {
                MMSmartStreaming.getInstance().reportDownloadRate((long) currentBitrate.intValue());
            }

            shared.updatePresentationInfo();


            // Once playback passes 5 s, and only while the player picks its own qualities, the
            // current quality is sent as the first chunk request.
            if(timeObject.getTime()>= 5 && !firstChunkInfoSent) {
                VideoQuality quality = bitmovinPlayer.get().getPlaybackVideoData(); //Retrieving the current playback quality

                if (quality != null && isQubitisationDisabled()) {
                    String qualityId = quality.getId();
                    Integer bitrate = this.trackIDToBitrateMap.get(this.representationIDToTrackIDMap.get(qualityId));
                    if (qualityId != null && bitrate != null) {   //ignore invalid levels
                        Integer trackIdx = this.representationIDToTrackIDMap.get(qualityId);

                        MMChunkInformation chunkInfo = new MMChunkInformation();
                        chunkInfo.trackIdx = trackIdx;
                        chunkInfo.bitrate = bitrate;
                        currentBitrate = bitrate;

                        MMSmartStreaming.getInstance().reportDownloadRate((long) currentBitrate.intValue());
                        MMSmartStreaming.getInstance().reportChunkRequest(chunkInfo);
                        firstChunkInfoSent = true;
                    }
                }
            }

            // The forward video buffer target, in whole seconds, is reported on every tick.
            bufferLen = (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel();

            MMSmartStreaming.getInstance().reportBufferLength(bufferLen);

            // Kept in ms as the fallback error position and also reported as the playback
            // position.
            lastPbTime = (long) (timeObject.getTime() * 1000);
            MMSmartStreaming.getInstance().reportPlaybackPosition(lastPbTime);


            if(mmSmartStreamingHarmonicSSAIPlugin != null) {
                // For live HLS the SSAI plugin gets absolute time: an offset of 1000.5 s and a
                // time of 20 s give 1020500 ms. A null streamURL makes getContentFormat return an
                // empty string, which takes the else branch.
                if ((getContentFormat(streamURL).equals("hls")) && (bitmovinPlayer.get().isLive())) {

                    double playheadTimeAbosulte = bitmovinPlayer.get().getPlaybackTimeOffsetToAbsoluteTime();
                    double playBackTime = timeObject.getTime();
                    mmSmartStreamingHarmonicSSAIPlugin.reportPlaybackPosition((long) ((playheadTimeAbosulte*1000) + (playBackTime*1000)));
                } else {
                    mmSmartStreamingHarmonicSSAIPlugin.reportPlaybackPosition((long) (timeObject.getTime()*1000));
                }
            }

        }catch (Exception e){
            Log.e("MM11","Exception in OnTimeChangedListener",e);
        }

    };

    /**
     * Each drop count is added to the running total.
     */
    EventListener<PlayerEvent.DroppedVideoFrames> onDroppedVideoFramesListener = droppedVideoFrames -> {
        logDebugStatement("onDroppedVideoFrames");
        reportFrameLoss(droppedVideoFrames.getDroppedFrames());
    };

    /**
     * Ad pauses go to ad state and content pauses to player state; updatePlayerState then reports
     * from the player's own flags, skipping a state it already sent.
     */
    EventListener<PlayerEvent.Paused> onPausedListener= paused -> {
        logDebugStatement("onPaused");
        if(isAdPlaying)
            MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_PAUSED);
        else
            MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.PAUSED);
        updatePlayerState();
    };

    /**
     * A stall during an ad is reported as ad buffering.
     */
    EventListener<PlayerEvent.StallStarted> onStallStartedListener= stallStarted -> {
        logDebugStatement("onStallStarted");
        if(isAdPlaying)
            reportAdBufferingStarted();
        else
        MMSmartStreaming.getInstance().reportBufferingStarted();
    };

    EventListener<PlayerEvent.StallEnded> onStallEndedListener= stallEnded -> {
        logDebugStatement("onStallEnded");
        if(isAdPlaying)
            reportAdBufferingCompleted();
        else
        MMSmartStreaming.getInstance().reportBufferingCompleted();
    };



    /**
     * Acts only while the player chooses qualities, because under QBR the adaptation callback
     * reports the choice. Ids missing from the track maps are ignored, and the new quality's
     * attributes go to the SDK as a player chunk.
     */
    EventListener<PlayerEvent.VideoPlaybackQualityChanged> onVideoPlaybackQualityChangedListener = videoPlaybackQualityChanged -> {
        try {
            logDebugStatement("onVideoPlaybackQualityChanged");
            if (!isQubitisationDisabled())
                return;

            String qualityId = videoPlaybackQualityChanged.getNewVideoQuality().getId();
            Integer bitrate = this.trackIDToBitrateMap.get(this.representationIDToTrackIDMap.get(qualityId));

            VideoQuality newQuality = videoPlaybackQualityChanged.getNewVideoQuality();

            PlayerChunkInfo newQualityInfo = new PlayerChunkInfo();
            newQualityInfo.bitrate = newQuality.getBitrate();
            newQualityInfo.width = newQuality.getWidth();
            newQualityInfo.height = newQuality.getHeight();
            newQualityInfo.codec = newQuality.getCodec();
            newQualityInfo.frameRate = newQuality.getFrameRate();

            if (qualityId == null || bitrate == null)   //ignore invalid levels
                return;

            Integer trackIdx = this.representationIDToTrackIDMap.get(qualityId);

            MMChunkInformation chunkInfo = new MMChunkInformation();
            chunkInfo.trackIdx = trackIdx;
            chunkInfo.bitrate = bitrate;
            currentBitrate = bitrate;

            MMSmartStreaming.getInstance().reportDownloadRate((long) currentBitrate.intValue());
            MMSmartStreaming.getInstance().reportChunkFromPlayer(newQualityInfo);
            firstChunkInfoSent = true;
        }catch (Exception e){
            Log.e("MM11","Exception in onVideoPlaybackQualityChangedListener",e);
        }
    };

    /**
     * The seek flag makes isQubitisationDisabled return true until Seeked clears it.
     */
    EventListener<PlayerEvent.Seek> onSeekListener= seek -> {
        try {
            if (bitmovinPlayer == null) {
                return ;
            }

            logDebugStatement("onSeek");
            shared.isSeekInProgress = true;
            MMSmartStreaming.getInstance().reportPlayerSeekStarted((long) (bitmovinPlayer.get().getCurrentTime() * 1000));
        }catch (Exception e){
            Log.e("MM11","Exception in onSeekListener",e);
        }
    };

    /**
     * Completion is reported at the player's time in ms, which also becomes the fallback error
     * position.
     */
    EventListener<PlayerEvent.Seeked> onSeekedListener= seeked -> {
        try {
            if (bitmovinPlayer == null) {
                return ;
            }

            logDebugStatement("onSeeked");
            lastPbTime = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
            MMSmartStreaming.getInstance().reportPlayerSeekCompleted2((long) (bitmovinPlayer.get().getCurrentTime() * 1000));

            shared.isSeekInProgress = false;
            updatePlayerState();
        }catch (Exception e){
            Log.e("MM11","Exception in onSeekedListener",e);
        }
    };

    EventListener<PlayerEvent.AdManifestLoad> onAdManifestLoadListener= loaded -> {
        try {

            logDebugStatement("onSeeked");
            lastPbTime = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
            MMSmartStreaming.getInstance().reportPlayerSeekCompleted2((long) (bitmovinPlayer.get().getCurrentTime() * 1000));

            shared.isSeekInProgress = false;
            updatePlayerState();
        }catch (Exception e){
            Log.e("MM11","Exception in AdManifestLoad",e);
        }
    };

    EventListener<PlayerEvent.Error> onErrorListener= error -> {
        try {
            if (bitmovinPlayer == null) {
                return;
            }

            logDebugStatement("onError");

                PlayerErrorCode errorCode = error.getCode();
                long value = errorCode.getValue();
                String category = "";
                // Codes map to ranges: 1000-1099 general, 1100-1199 playback, 1200-1299 network,
                // anything else no category; code 1201 yields the text "<code>:
                // <message>-Network_Error".
                if (value >= 1000 && value <= 1099) {
                    category = category + "General_Error";
                } else if (value >= 1100 && value <= 1199) {
                    category = "Playback_Error";
                } else if (value >= 1200 && value <= 1299) {
                    category = "Network_Error";
                }

                String errorDepiction = "" + error.getCode() + ": " + error.getMessage() + "-" + category;
                // Intent is sent before the error, with position 0 so latencyStartTime stays
                // unset.
                shared.reportUserInitiatedPlayback(0L);
                double currentTime = bitmovinPlayer.get().getCurrentTime();
                // A player time of 0 or less falls back to lastPbTime.
                if (currentTime > 0)
                    currentTime = currentTime * 1000;
                else
                    currentTime = lastPbTime;
                MMSmartStreaming.getInstance().reportError(errorDepiction, (long) currentTime);

        }catch (Exception e){
            logDebugStatement("Exception onErrorListener ..." + e.toString());
        }
    };

    /**
     * Ends the item (STOPPED plus reset) but leaves the listeners on the player, so the next
     * source can start a session.
     */
    EventListener<PlayerEvent.PlaybackFinished> onPlaybackFinishedListener= playbackFinished -> {
        logDebugStatement("onPlaybackFinished");
        cleanupCurrItem();
    };

    /**
     * Detaches the listeners and resets; updatePlayerState then reads the player's flags.
     */
    EventListener<PlayerEvent.Destroy> onDestroyListener= destroy -> {
        logDebugStatement("onDestroy");
        cleanUp();
        updatePlayerState();
    };

    EventListener<PlayerEvent.Inactive> onInactiveListener= inactive -> {
        logDebugStatement("onInactive");
        updatePlayerState();
    };

    EventListener<PlayerEvent.RenderFirstFrame> onRenderFirstFrameListener= firstFrame -> {
        logDebugStatement("onRenderFirstFrame");
        // The first frame is another chance to send presentation info once the qualities are
        // known.
        shared.updatePresentationInfo();
    };

    /**
     * The player moves on to the source held back as gapless: the current item ends as at
     * playback end, then the held asset's session starts.
     */
    EventListener<PlayerEvent.PlaylistTransition> onPlaylistTransitionListener= transition -> {
        logDebugStatement("onPlaylistTransition");
        // cleanupCurrItem must run first, because it clears initializationDone and sets
        // prevSessionTerminated, which lets the held asset open a new session.
        cleanupCurrItem();
        setGaplessSessionActiveForPlayback();
    };

    /**
     * Opens the session unless a source load already did; initializeSession does nothing once a
     * session is open.
     */
    EventListener<PlayerEvent.Ready> onPlayerReadyListener= ready -> {
        logDebugStatement("onReady");
        initializeSession();
    };


   EventListener<PlayerEvent.VideoSizeChanged> videoSizeChangedEventListener = videoSizeChangeTo -> {

       try{
        if (isOnloadSent)
        {
            logDebugStatement("VideoSizeChanged");

        }
   }catch (Exception e){
            logDebugStatement("Exception in videoSizeEvent ..." + e.toString());
        }
   };


    /**
     * Attaches the listener fields to the current player; removePlayerListener detaches the same
     * field instances.
     */
    private void addPlayerListener(){
        try {
            if(bitmovinPlayer.get() != null) {

                bitmovinPlayer.get().on(PlayerEvent.Ready.class, onPlayerReadyListener);
                bitmovinPlayer.get().on(PlayerEvent.RenderFirstFrame.class, onRenderFirstFrameListener);
                bitmovinPlayer.get().on(PlayerEvent.PlaylistTransition.class, onPlaylistTransitionListener);
                bitmovinPlayer.get().on(SourceEvent.Loaded.class, onSourceLoadedListener);
                bitmovinPlayer.get().on(PlayerEvent.Play.class, onPlayListener);
                bitmovinPlayer.get().on(SourceEvent.DownloadFinished.class, onDownloadFinishedListener);
                bitmovinPlayer.get().on(PlayerEvent.Playing.class, onPlayingListener);
                bitmovinPlayer.get().on(PlayerEvent.TimeChanged.class, onTimeChangedListener);
                bitmovinPlayer.get().on(PlayerEvent.DroppedVideoFrames.class, onDroppedVideoFramesListener);
                bitmovinPlayer.get().on(PlayerEvent.Paused.class, onPausedListener);
                bitmovinPlayer.get().on(PlayerEvent.StallStarted.class, onStallStartedListener);
                bitmovinPlayer.get().on(PlayerEvent.StallEnded.class, onStallEndedListener);
                bitmovinPlayer.get().on(PlayerEvent.VideoPlaybackQualityChanged.class, onVideoPlaybackQualityChangedListener);
                bitmovinPlayer.get().on(PlayerEvent.Seek.class, onSeekListener);
                bitmovinPlayer.get().on(PlayerEvent.Seeked.class, onSeekedListener);
                bitmovinPlayer.get().on(PlayerEvent.Error.class, onErrorListener);
                bitmovinPlayer.get().on(PlayerEvent.PlaybackFinished.class, onPlaybackFinishedListener);
                bitmovinPlayer.get().on(PlayerEvent.Destroy.class, onDestroyListener);
                bitmovinPlayer.get().on(PlayerEvent.Inactive.class, onInactiveListener);
                bitmovinPlayer.get().on(PlayerEvent.VideoSizeChanged.class, videoSizeChangedEventListener);

            }
        }catch (Exception e){
            Log.e("MM11","Exception in addPlayerListener",e);
        }

    }

    /**
     * Detaching needs the same listener objects that were attached, which these field references
     * supply.
     */
    private void removePlayerListener(){
        try {
            if (bitmovinPlayer != null && bitmovinPlayer.get() != null) {
                bitmovinPlayer.get().off(PlayerEvent.Ready.class, onPlayerReadyListener);
                bitmovinPlayer.get().off(PlayerEvent.RenderFirstFrame.class, onRenderFirstFrameListener);
                bitmovinPlayer.get().off(SourceEvent.Loaded.class, onSourceLoadedListener);
                bitmovinPlayer.get().off(PlayerEvent.Play.class, onPlayListener);
                bitmovinPlayer.get().off(PlayerEvent.Playing.class, onPlayingListener);
                bitmovinPlayer.get().off(PlayerEvent.TimeChanged.class, onTimeChangedListener);
                bitmovinPlayer.get().off(PlayerEvent.DroppedVideoFrames.class, onDroppedVideoFramesListener);
                bitmovinPlayer.get().off(PlayerEvent.Paused.class, onPausedListener);
                bitmovinPlayer.get().off(PlayerEvent.StallStarted.class, onStallStartedListener);
                bitmovinPlayer.get().off(PlayerEvent.StallEnded.class, onStallEndedListener);
                bitmovinPlayer.get().off(PlayerEvent.VideoPlaybackQualityChanged.class, onVideoPlaybackQualityChangedListener);
                bitmovinPlayer.get().off(PlayerEvent.Seek.class, onSeekListener);
                bitmovinPlayer.get().off(PlayerEvent.Seeked.class, onSeekedListener);
                bitmovinPlayer.get().off(PlayerEvent.Error.class, onErrorListener);
                bitmovinPlayer.get().off(PlayerEvent.PlaybackFinished.class, onPlaybackFinishedListener);
                bitmovinPlayer.get().off(PlayerEvent.Destroy.class, onDestroyListener);
                bitmovinPlayer.get().off(PlayerEvent.Inactive.class, onInactiveListener);
                bitmovinPlayer.get().off(PlayerEvent.PlaylistTransition.class, onPlaylistTransitionListener);
                bitmovinPlayer.get().off(SourceEvent.DownloadFinished.class, onDownloadFinishedListener);
                bitmovinPlayer.get().off(PlayerEvent.VideoSizeChanged.class, videoSizeChangedEventListener);

            }
        }catch (Exception e){
            Log.e("MM11", "Exception in removePlayerListener", e);
        }
    }

    // SSAI init and plugin
    public void initializeHarmonicSSAIAdManager(String serverUrl) {
        // Starts SSAI for a server URL with an empty slice tag.
        String sliceTag = "";
        initNewStream(serverUrl,sliceTag);
    }

    /**
     * The plugin and its listener are created once and kept statically, while setup runs on every
     * call with the current player's live flag. A null URL does nothing; a missing player makes
     * setup throw, and the exception is logged.
     */
    private void initNewStream(String DAIserverURL, String sliceTag){

        if(DAIserverURL != null){
            try{

                if(mmSmartStreamingHarmonicSSAIPlugin == null) {

                    mmSmartStreamingHarmonicSSAIPlugin = new MMSmartStreamingHarmonicSSAIPlugin();

                    // Each callback forwards a copy of the ad info to the app listener and reports
                    // the ad playback time in ms when the ad has a duration (a start time for
                    // onAdStarted). It then sends the ad info and the ad state.
                    MMHarmonicSSAIEventListeners ssaieventListeners = new MMHarmonicSSAIEventListeners() {
                        @Override
                        public void onAdImpression(MMHarmonicSSAIAdInfo adInfo) {
                            if(mmssaiEventsCollector != null) {
                                MMHarmonicSSAIAdInfo adInfoLocal = getMmHarmonicSSAIAdInfo(adInfo);
                                mmssaiEventsCollector.onAdImpression(adInfoLocal);
                            }
                            if((adInfo != null) && (adInfo.getAdDuration() > 0)) {
                                long value = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
                                MMSmartStreaming.getInstance().reportAdPlaybackTime(value);
                            }
                            reportSSAIAdInfo(adInfo);
                            MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_IMPRESSION);

                            MMHarmonicSSAIEventListeners.super.onAdImpression(adInfo);
                        }

                        @Override
                        public void onAdStarted(MMHarmonicSSAIAdInfo adInfo) {
                            // From here until onAdComplete, pause, stall and playing events are
                            // routed to ad reporting.
                            isAdPlaying = true;
                            if(mmssaiEventsCollector != null) {
                                MMHarmonicSSAIAdInfo adInfoLocal = getMmHarmonicSSAIAdInfo(adInfo);
                                mmssaiEventsCollector.onAdStarted(adInfoLocal);
                            }
                            if((adInfo != null) && (adInfo.getAdStartTime() > 0)) {
                                long value = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
                                MMSmartStreaming.getInstance().reportAdPlaybackTime(value);
                            }
                            updatePlayerState();
                            reportSSAIAdInfo(adInfo);
                            MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_STARTED);
                            MMHarmonicSSAIEventListeners.super.onAdStarted(adInfo);
                        }

                        @Override
                        public void onAdFirstQuartile(MMHarmonicSSAIAdInfo adInfo) {
                            if(mmssaiEventsCollector != null) {
                                MMHarmonicSSAIAdInfo adInfoLocal = getMmHarmonicSSAIAdInfo(adInfo);
                                mmssaiEventsCollector.onAdFirstQuartile(adInfoLocal);
                            }
                            if((adInfo!=null) && (adInfo.getAdDuration() > 0)) {
                                long value = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
                                MMSmartStreaming.getInstance().reportAdPlaybackTime(value);
                            }
                            updatePlayerState();
                            reportSSAIAdInfo(adInfo);
                            MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_FIRST_QUARTILE);

                            MMHarmonicSSAIEventListeners.super.onAdFirstQuartile(adInfo);
                        }

                        @Override
                        public void onAdMidpoint(MMHarmonicSSAIAdInfo adInfo) {
                            if(mmssaiEventsCollector != null) {
                                MMHarmonicSSAIAdInfo adInfoLocal = getMmHarmonicSSAIAdInfo(adInfo);
                                mmssaiEventsCollector.onAdMidpoint(adInfoLocal);
                            }
                            if((adInfo!=null) && (adInfo.getAdDuration() > 0)) {
                                long value = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
                                MMSmartStreaming.getInstance().reportAdPlaybackTime(value);
                            }

                            updatePlayerState();
                            reportSSAIAdInfo(adInfo);
                            MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_MIDPOINT);

                            MMHarmonicSSAIEventListeners.super.onAdMidpoint(adInfo);
                        }

                        @Override
                        public void onAdThirdQuartile(MMHarmonicSSAIAdInfo adInfo) {
                            if(mmssaiEventsCollector != null) {
                                MMHarmonicSSAIAdInfo adInfoLocal = getMmHarmonicSSAIAdInfo(adInfo);
                                mmssaiEventsCollector.onAdThirdQuartile(adInfoLocal);
                            }
                            if((adInfo!=null) && (adInfo.getAdDuration() > 0)) {
                                long value = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
                                MMSmartStreaming.getInstance().reportAdPlaybackTime(value);
                            }
                            updatePlayerState();
                            reportSSAIAdInfo(adInfo);
                            MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_THIRD_QUARTILE);

                            MMHarmonicSSAIEventListeners.super.onAdThirdQuartile(adInfo);
                        }

                        @Override
                        public void onAdComplete(MMHarmonicSSAIAdInfo adInfo) {
                            // Content reporting resumes; the final updatePlayerState resyncs
                            // PLAYING or PAUSED.
                            isAdPlaying = false;
                            if(mmssaiEventsCollector != null) {
                                MMHarmonicSSAIAdInfo adInfoLocal = getMmHarmonicSSAIAdInfo(adInfo);
                                mmssaiEventsCollector.onAdComplete(adInfoLocal);                            }
                            if((adInfo!=null) && (adInfo.getAdDuration() > 0)) {
                                long value = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);
                                MMSmartStreaming.getInstance().reportAdPlaybackTime(value);
                            }
                            reportSSAIAdInfo(adInfo);
                            MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_COMPLETED);
                            MMHarmonicSSAIEventListeners.super.onAdComplete(adInfo);
                            updatePlayerState();
                        }
                    };

                    mmSmartStreamingHarmonicSSAIPlugin.setEventListener(ssaieventListeners);
                }

                MMSmartStreamingHarmonicSSAIPlugin.setup(DAIserverURL, bitmovinPlayer.get().isLive());
            }catch (Exception e) {
                Log.e("MM11","Exception in initnewstream",e);
            }
        }
    }

    /**
     * Static and shared with the listeners; reset clears it.
     */
    public static boolean isAdPlaying = false;

    /**
     * Copies the fields the app listener sees into a new object; a null input leaves the copy
     * empty after the exception is printed.
     */
    private static MMHarmonicSSAIAdInfo getMmHarmonicSSAIAdInfo(MMHarmonicSSAIAdInfo adInfo) {
        MMHarmonicSSAIAdInfo adInfoLocal = new MMHarmonicSSAIAdInfo();
        try {
            adInfoLocal.setId(adInfo.getAdId());
            adInfoLocal.setAdCurrentPlaybackTime(adInfo.getAdCurrentPlaybackTime());
            adInfoLocal.setDuration(adInfo.getAdDuration());
            adInfoLocal.setStartTime(adInfo.getAdStartTime());
            adInfoLocal.setEndTime(adInfo.getAdEndTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adInfoLocal;
    }

    /**
     * Checks .m3u8 before .mpd by substring; no match, or a null URL, gives an empty string.
     */
    public static String getContentFormat(String contentURl) {
        String contentType = "";
        try {
            if(contentURl.contains(".m3u8")) {
                contentType = "hls";
            } else if(contentURl.contains(".mpd")) {
                contentType = "dash";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contentType;
    }

    /**
     * Builds asset info from the client JSON when there is any, and an empty asset otherwise. It
     * then sets the URL and the static contentType by source type. Failures are logged, and the
     * partly filled or null asset is returned.
     */
    private static MMAVAssetInformation getAssetInformation(SourceConfig srcConfig, String nativeJSON)
    {
        MMAVAssetInformation assetInfo = null;

        try {
            // use the asset info from the JSON only if it is non-null and non-empty,
            // otherwise just use the source configuration
            if(nativeJSON == null || nativeJSON.length() == 0)
            {
                assetInfo = new MMAVAssetInformation(null, null, null);
            }


            else {
                logDebugStatement(nativeJSON);
                JSONObject jsonObject = new JSONObject(nativeJSON);
                assetInfo = new MMAVAssetInformation(jsonObject);
            }

            if(srcConfig.getType()== SourceType.Hls) {
                assetInfo.assetURL = new URL(srcConfig.getHlsSource().getUrl());
                contentType = "hls";
            } else if (srcConfig.getType()==SourceType.Dash) {
                assetInfo.assetURL = new URL(srcConfig.getDashSource().getUrl());
                contentType="dash";

            } else if (srcConfig.getType()==SourceType.Progressive) {
                assetInfo.assetURL = new URL(srcConfig.getUrl());
                contentType="progressive";

            } else if (srcConfig.getType()==SourceType.Smooth) {
                assetInfo.assetURL = new URL(srcConfig.getSmoothSource().getUrl());
                contentType="mss";
            }
        }catch (Exception e)
        {
            logDebugStatement("Exception parsing the asset info ..." + e.toString());
        }
        return assetInfo;
    }

    /**
     * True means the player's own choice stands: QBR mode disabled, a seek in progress or no known
     * tracks. Without an asset it returns false.
     */
    private boolean isQubitisationDisabled()
    {
        if (assetInfo == null)
            return false;


            if ((assetInfo.qbrMode != MMQBRMode.QBRModeDisabled) && !isSeekInProgress && (!representationIDToTrackIDMap.isEmpty())) {
                return false;
            }

            return true;

    }


    /**
     * Built by updatePresentationInfo from the player's quality list: quality id to track index,
     * track index to bitrate, and track index back to quality id.
     */
    private Map<String, Integer> representationIDToTrackIDMap;
    private Map<Integer, Integer> trackIDToBitrateMap;

    private Map<Integer, String> trackIDToRepresentationIDMap;
    /**
     * Asset of the current item; reset keeps it, so initializeSession rebuilds it from JSON only
     * when none has been set.
     */
    private MMAVAssetInformation assetInfo;
    /**
     * reset fills the maps and the aggregator before any listener can fire.
     */
    private MMSmartStreamingBitmovinAdaptor()
    {
        reset();
    }

    /**
     * Returns every per-session flag to its start value and replaces the maps and the rate
     * aggregator, so a new session sees no data from the last one. The static fields it writes are
     * shared by all instances.
     */
    private void reset() {

        prevSessionTerminated = true;
        presentationInfoSet = false;
        initializationDone = false;
        userPlaybackIntentReported = false;
        isLatencySet = false;
        lastPbTime = 0;
        currentBitrate = 0;
        latencyStartTime =-1;
        isSeekInProgress = false;
        nextSequenceId = -1;
        firstChunkInfoSent = false;
        isStopSent = false;
        isOnloadSent = false;
        isLiveSet = false;
        dlRateAggregator = null;

        if(representationIDToTrackIDMap != null)
            representationIDToTrackIDMap.clear();

        if(trackIDToRepresentationIDMap != null)
            trackIDToRepresentationIDMap.clear();

        if(trackIDToBitrateMap != null)
            trackIDToBitrateMap.clear();
        representationIDToTrackIDMap = new HashMap<>();
        trackIDToRepresentationIDMap = new HashMap<>();
        trackIDToBitrateMap = new HashMap<>();
        dlRateAggregator = new DownloadRateAggregator();
        isAdPlaying =false;
        resetNewSession();
        logDebugStatement("Reset the session ...");
    }
    private static void logDebugStatement(String msg){
        if(enableLogging) {
            Log.d(DEBUG_TAG, msg );
        }
    }


    /**
     * Opens the held asset's session and then retries presentation info; without a held asset it
     * does nothing.
     */
    private void setGaplessSessionActiveForPlayback() {
        if(gaplessSessionInfo==null) return;
        changeAssetForPlayer(gaplessSessionInfo.assetInfo, null);
        Iterator pendingItemsIterator = gaplessSessionInfo.pendingItems.iterator();
        if(pendingItemsIterator.hasNext()) {
            PendingItemHandler.handle(pendingItemsIterator.next());
            throw null;
        }

        // Held chunk requests go to the SDK in the order they were collected.
        Iterator<MMChunkInformation> chunkInfoList = gaplessSessionInfo.chunkInfos.iterator();
        while(chunkInfoList.hasNext()) {
            MMChunkInformation chunkInfo = chunkInfoList.next();
            MMSmartStreaming.getInstance().reportChunkRequest(chunkInfo);

            firstChunkInfoSent = true;
        }

        updatePresentationInfo();

        gaplessSessionInfo = null;
    }

    /**
     * Derives PLAYING or PAUSED from the player and sends it only when it differs from the last
     * state sent; any other player state sends nothing.
     */
    private void updatePlayerState() {
        if(bitmovinPlayer==null)
        return;
        try {
            //this method sets the player state to one of PLAYING or PAUSED according to the current player state
            if (bitmovinPlayer.get().isPlaying()) {
                // A PLAYING report is sent only once in a row, and so is a PAUSED report.
                if(mmPreviousPlayerState == MMPlayerState.PLAYING) return; //previous event is also play, no need to update
                mmPreviousPlayerState = MMPlayerState.PLAYING;
                MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
                Log.d("getPlayerStateLog",mmPreviousPlayerState.toString());
            } else if (bitmovinPlayer.get().isPaused() || (mmPreviousPlayerState == MMPlayerState.PAUSED)) {
                if(mmPreviousPlayerState == MMPlayerState.PAUSED) return; //previous event is also pause, no need to update
                mmPreviousPlayerState = MMPlayerState.PAUSED;
                MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
                Log.d("getPlayerStateLog",mmPreviousPlayerState.toString());
            }
        }catch (Exception e){
            logDebugStatement("Exception updatePlayerState() ..." + e.toString());
        }
    }

    /**
     * Overload for a primitive boolean; exceptions from the SDK are printed rather than passed on.
     */
    public static void disableManifestsFetch(boolean value) {
        try {
            MMSmartStreaming.disableManifestsFetch(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends SSAI ad info as a linear ad; an ad starting at 0 counts as pre-roll and any other
     * start as mid-roll. Null ad info sends nothing.
     */
    public void reportSSAIAdInfo(MMHarmonicSSAIAdInfo adInfo) {
        try {
            MMAdInfo adInfotodispatch = new MMAdInfo();
            if(adInfo != null) {
                adInfotodispatch.adClient = "Harmonic";
                adInfotodispatch.adType = MMAdType.AD_LINEAR;
                adInfotodispatch.adID = adInfo.getAdId();
                adInfotodispatch.adDuration = adInfo.getAdDuration();
                adInfotodispatch.adServer = "Equativ";
                adInfotodispatch.setSSAI(true);

                if(adInfo.getAdStartTime() == 0) {
                    adInfotodispatch.adPosition = "pre";
                } else {
                    adInfotodispatch.adPosition = "mid";
                }

                MMSmartStreaming.getInstance().reportAdInfo(adInfotodispatch);
            }
        }
        catch (Exception e){
            Log.e("MM11","Exception in reportssaiadinfo",e);
        }
    }

    public ArrayList<String> getMissingPermissions(Context context) {
        return LocationTracker.getMissingPermissions(context);
    }

    public  void updateSubscriberID(String subscriberID) {
        MMSmartStreaming.updateSubscriberID(subscriberID);
    }

    public void updateSubscriber(String subscriberId, String channelId) {
        MMSmartStreaming.updateSubscriber(subscriberId, channelId);
    }

    public void reportWifiSSID(String wifiSSID){
        MMSmartStreaming.getInstance().reportWifiSSID(wifiSSID);
    }

    public void reportWifiSignalStrengthPercentage(Double wifiSignalPercentage){
        MMSmartStreaming.getInstance().reportWifiSignalStrengthPercentage(wifiSignalPercentage);
    }

    public void reportWifiDataRate(Integer wifiDataRate){
        MMSmartStreaming.getInstance().reportWifiDataRate(wifiDataRate);
    }

    private static boolean logStackTrace = false;
    private static String StackTraceLogTag = "MMSmartStreamingIntgr";

    public void reportChunkRequest(MMChunkInformation chunkRequestInfo) {
        MMSmartStreaming.getInstance().reportChunkRequest(chunkRequestInfo);
    }
    /**
     * Adds the delta to the running total and sends the total: drops of 3 then 2 report 3, then 5.
     */
    public void reportFrameLoss(Integer frameLossCount ){
        if(logStackTrace) {
            Log.v(StackTraceLogTag, "reportFrameLossLog - " + frameLossCount);
        }
        this.cumulativeFramesDropped = this.cumulativeFramesDropped + frameLossCount;
        MMSmartStreaming.getInstance().reportFrameLoss(cumulativeFramesDropped);
    }
    public void reportDownloadRate(Long downloadRateInKbps){
        MMSmartStreaming.getInstance().reportDownloadRate(downloadRateInKbps);
    }
    public void reportPlaybackPosition(Long playbackPositionInMS){
        MMSmartStreaming.getInstance().reportPlaybackPosition(playbackPositionInMS);
    }
    public void setContentProviderDetails(String contentProviderDetails){
        MMSmartStreaming.getInstance().setContentProviderDetails(contentProviderDetails);
    }
    /**
     * The URL serves both as the stream override and as the fallback for a missing asset URL, and
     * its source type is reported right away.
     */
    public void setURL(String streamingURL){
        unResolvedUrl = streamingURL;
        streamURL = streamingURL;
        reportSourceType(streamingURL);
    }
    public void reportExperimentName(String experimentName){
        try {
            MMSmartStreaming.getInstance().reportExperimentName(experimentName);
        }catch (Exception ee){
            Log.e(TAG, "Wrapper Error: reportExperimentName", ee );
        }
    }

    public void reportViewSessionId(String viewSessionId){
        try {
            MMSmartStreaming.getInstance().reportViewSessionId(viewSessionId);
        }catch (Exception ee){
            Log.e(TAG, "Wrapper Error: reportViewSessionId", ee );
        }
    }

    public void reportSubPropertyId(String subPropertyId){
        try {
            MMSmartStreaming.getInstance().reportSubPropertyId(subPropertyId);
        }catch (Exception ee){
            Log.e(TAG, "Wrapper Error: reportSubPropertyId", ee );
        }
    }
    public void reportPlayerResolution(int width, int height){
        try {
            MMSmartStreaming.getInstance().reportPlayerResolution(width, height);
        }catch (Exception ee){
            Log.e(TAG, "Wrapper Error: reportPlayerResolution", ee );
        }
    }


    public void reportAppInfo(String name, String version){
        MMSmartStreaming.reportAppInfo(name, version);
    }
    /**
     * Sets the static live flag without setting isLiveSet, so only setIsLive decides which session
     * overload is used.
     */
    public void reportStreamInfo(String streamUrl, String contentType, String videoId, boolean isLive){
        try {
            MMSmartStreamingBitmovinAdaptor.isLive = isLive;
            MMSmartStreaming.getInstance().reportStreamInfo(streamUrl, contentType, videoId,MMSmartStreamingBitmovinAdaptor.isLive);
        }catch (Exception ee){
            Log.e(TAG, "Wrapper Error: reportStreamInfo", ee );
        }
    }

    public void reportAdBufferingStarted() {
        MMSmartStreaming.getInstance().reportAdBufferingStarted();
    }

    public void reportAdBufferingCompleted() {
        MMSmartStreaming.getInstance().reportAdBufferingCompleted();
    }


    public void reportAppSessionId(String ASID){
        MMSmartStreaming.getInstance().reportAppSessionId(ASID);
    }

    public void reportCDN(String serverAddress){
        // The CDN address is sent as the overridable ServerAddress metric.
        reportMetricValue(MMOverridableMetric.ServerAddress,serverAddress);
    }

    /**
     * Holds one listener at a time; a new call replaces the previous one.
     */
    public void addSSAIListener(MMHarmonicSSAIEventListeners ssaiListener ){
        mmssaiEventsCollector = ssaiListener;
    }

}
