/*
 * Tracks server-side inserted ads for an HLS or DASH stream by polling an ad metadata service and
 * matching the player's position against the ad times it returns. setup resets the shared static
 * state, picks the stream type, derives the metadata URL and starts a background JSON fetch; for
 * DASH it can also fetch the manifest to learn availabilityStartTime. parseAdMetadata turns each
 * response into adInfoList entries, each with a map of signaling URLs and an empty entry in
 * adTrackingState. The player then calls reportPlaybackPosition again and again, which refetches
 * metadata when the position leaves the served data range, fires impression, start, quartile and
 * complete through the listener and the beacon URLs, and drops ads that ended before the range.
 * setup must run before positions are reported, and a later setup replaces the earlier stream's
 * state.
 */
package com.altavex.smartstreaming.ssai.harmonic;

import com.google.gson.Gson;
import com.altavex.smartstreaming.MMSSAIEventsListeners;
import com.altavex.smartstreaming.mmAdTimelineInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import unnamed.ErrorLog;
import unnamed.Log;

/**
 * MMSmartStreamingHarmonicSSAIPlugin: Implements server side ad response parser and tracker for dash/hls(Harmonic Vendor)
 *
 * Emits impression, start, first quartile, midpoint, third quartile and complete events
 * through the interface MMHarmonicSSAIEventListeners
 */
public class MMSmartStreamingHarmonicSSAIPlugin implements MMSSAIEventsListeners {
    /**
     * Read on every position report; only when true are positions shifted by availabilityStartTime
     * and metadata refetched outside the data range.
     */
    public static boolean manifestFetchEnabled = false;
    /**
     * Set by setup before buildAdUrl, because it picks which path pattern buildAdUrl strips; ""
     * falls through to the HLS pattern.
     */
    public static String streamType = "";
    /**
     * Base metadata URL, already holding a "?" query, so catch-up requests can append "&start=".
     */
    public static String adUrl;
    /**
     * The time window covered by the last metadata response, in the same units as the ad start
     * times; a position outside [start, end) triggers a refetch.
     */
    public static volatile Long dataRangeEnd;
    public static volatile Long dataRangeStart;
    /**
     * Filled by the fetch threads and walked by the player thread, so a copy-on-write list lets
     * iteration go on while ads are added or removed.
     */
    public static List<MMHarmonicSSAIAdInfo> adInfoList = new CopyOnWriteArrayList<>();
    /**
     * Per-ad map of which events have fired in the current pass; keys are present only while the
     * pass is open, and an ad id in adInfoList always has an entry here.
     */
    public static volatile Map<String, HashMap<String, Boolean>> adTrackingState = new ConcurrentHashMap<>();
    /**
     * All of these fields are static, so every instance shares one stream's ad state and one
     * listener. The fetch threads fill them while the player thread reads them, so they are
     * concurrent collections or volatile.
     */
    public static volatile boolean requestInProgress = false;
    public static int retryCount = 2;
    public static volatile Long availabilityStartTime = null;
    /**
     * Ad ids already turned into adInfoList entries, so repeated metadata responses covering the
     * same ads add each one only once.
     */
    public static Set<String> seenAdIds = ConcurrentHashMap.newKeySet();
    /**
     * Set when the stream URL contains "catchup"; makes refetches for positions before the data
     * range ask for that start point.
     */
    public static boolean catchupMode = false;
    public static String logTag = "MM11-harmonic";
    /**
     * One listener shared by all instances, set through setEventListener; null means events only
     * send beacons.
     */
    public static MMHarmonicSSAIEventListeners eventListener = null;
    public static long lastSeekOffset = 0;
    /**
     * Last raw value passed to reportPlaybackPosition, before any availabilityStartTime shift.
     */
    public static long playbackPosition = 0;
    public Set<String> adIdSet = new HashSet<>();
    /**
     * Resets internal state such as adinfolist, retrycount etc..
     */
    public static void reset() {
        requestInProgress = false;
        // The tracking map is replaced rather than cleared, so a reader still holding the old map
        // keeps a consistent view.
        adTrackingState = new ConcurrentHashMap<>();
        seenAdIds.clear();
        adInfoList.clear();
        adUrl = null;
        dataRangeEnd = null;
        dataRangeStart = null;
        availabilityStartTime = null;
        // Restores the retry budget that fetchAdData spends on failures.
        retryCount = 2;
        catchupMode = false;
    }

    /**
     * Detects stream type(hls/dash) from the streamurl given as param
     * @param streamUrl  stream url which is played
     * @return stream type;
     */
    public static String detectStreamType(String streamUrl) {

        try {
            // .m3u8 is checked first, so a URL containing both extensions counts as HLS; a null
            // URL throws inside the try and yields "".
            if (streamUrl.contains(".m3u8")) {
                return "hls";
            } else if (streamUrl.contains(".mpd")) {
                return "dash";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * builds  ad url from stream url using streamtype
     * @param streamUrl stream url which is played
     * @return url of harmonic ad server
     */
    public static String buildAdUrl(String streamUrl) {
        try {
            // Splits only at the first "?", so any later "?" stays part of the query string.
            String[] streamUrlComponents = streamUrl.split("\\?", 2);
            String path = streamUrlComponents[0];
            String queryString = streamUrlComponents.length > 1 ? streamUrlComponents[1] : "";
            // DASH drops the last path segment and HLS drops the last two. Example:
            // ".../live/ch/index.mpd" becomes ".../live/ch/metadata", while
            // ".../live/ch/v1/index.m3u8" also becomes ".../live/ch/metadata".
            Pattern pattern = Pattern.compile(
                    "dash".equals(streamType) ?
                            "/[^/]+\\.mpd$" :
                            "/[^/]+/[^/]+\\.m3u8$"
            );
            Matcher matcher = pattern.matcher(path);
            Log.debug(logTag,"stream url: "+streamUrl);

            // If the pattern does not match, the path is kept unchanged and "/metadata" is not
            // added.
            String newPath = matcher.replaceFirst("/metadata");
            Log.debug(logTag,"new url: "+newPath);

            Pattern sessionIdPattern = Pattern.compile("sessid=([^&]+)");
            Matcher sessionIdMatcher = sessionIdPattern.matcher(queryString);
            // group() returns the whole match including "sessid=", so the query appended below
            // reads "?sessid=value", or stays empty without a session id.
            String sessionId = sessionIdMatcher.find() ? sessionIdMatcher.group() : "";


            newPath = newPath + "?" + sessionId;
            Log.debug(logTag,"new url: "+newPath);
            // Checked against the whole URL, query included, and only ever turns catch-up mode on;
            // reset turns it off.
            if (streamUrl.contains("catchup")) {
                catchupMode = true;
            }

            return newPath;

        } catch (Exception ex) {
            ErrorLog.log(logTag,"Exception in creating ad url",ex);
            ex.printStackTrace();
        }
        Log.warn(logTag,"Returning null for ad url");
        return null;
    }

    /**
     * parser manifest for dash stream type to obtain availabilitystarttime
     * @param document xml representation of stream manifest
     */
    public static void parseAvailabilityStart(Document document) {
         try {

             // Only the first MPD element is read; a document without one leaves
             // availabilityStartTime unchanged.
             NodeList mpdNode = document.getElementsByTagName("MPD");
             if(mpdNode.getLength()>0) {
                 Element mpdElement = (Element) mpdNode.item(0);

                 String availabilityDate = mpdElement.getAttribute("availabilityStartTime");


                 if (!availabilityDate.isEmpty()) {
                     // Accepts only whole seconds followed by a literal Z; a value with fractional
                     // seconds or an offset fails to parse and is logged, and positions then stay
                     // unshifted.
                     SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                     utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                     Date date = utcFormat.parse(availabilityDate);
                     if(date!=null) {
                         // Epoch milliseconds, which reportPlaybackPosition subtracts from
                         // wall-clock positions to get stream-relative ones.
                         availabilityStartTime = date.getTime();
                         Log.debug(logTag, "availibilityStartTime: " + availabilityDate);
                     }
                 }
             }

        } catch (Exception ex) {
            ErrorLog.log(logTag,"error in parsing manifest", ex);

        }

    }

    /**
     * Fetches manifest of dash content using httpcalls
     * @param manifestUrl url of dash content
     */
    public static void fetchManifest(final String manifestUrl) {
        // Runs on its own thread, so position reports made before it finishes use unshifted
        // positions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(manifestUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept", "application/xml");
                    urlConnection.setDoInput(true);

                    int responseCode = urlConnection.getResponseCode();
                    // Only a 200 is parsed; any other status is dropped without logging.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log.debug(getLogTag(),"response of manifest"+responseCode);
                        InputStream inputStream = urlConnection.getInputStream();
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        // external entities of the remote manifest are never resolved
                        builder.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                return new InputSource(new StringReader(""));
                            }
                        });
                        Document document = builder.parse(inputStream);
                        // The document is used only to read availabilityStartTime.
                        parseAvailabilityStart(document);
                    }
                } catch (Exception e) {
                    ErrorLog.log(getLogTag(),"exception in getting manifest", e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Fetches ad data from the ad server
     * @param adMetadataUrl ad server url
     */
    public static void fetchAdData(final String adMetadataUrl) {
        // An empty or missing URL is skipped only while another request is in flight; otherwise a
        // request always starts and sets the flag.
        if (adMetadataUrl == null || adMetadataUrl.isEmpty()) {
            if(requestInProgress)return;
        }
        // Set before the thread starts, so a position report arriving meanwhile does not start a
        // second fetch.
        requestInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(adMetadataUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        String line;
                        // Lines are joined without separators, which keeps the JSON valid because
                        // line breaks in JSON are only whitespace.
                        while ((line = bufferedReader.readLine()) != null) {
                            response.append(line);
                        }
                        bufferedReader.close();
                        try {
                            // A successful response restores the full retry budget, so each run of
                            // failures gets a fresh two retries.
                            setRetryCount(2);
                            HarmonicSSAIResponse adResponse = new Gson().fromJson(response.toString(), HarmonicSSAIResponse.class);
                            Log.debug(getLogTag(),"Response 200 from ad data server: \n"+response);
                            // parseAdMetadata clears requestInProgress when done, so the flag
                            // stays set until the ads are stored.
                            handleAdResponse(adResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            setRequestInProgress(false);
                        }
                    } else {
                        // The flag is cleared on every failure, so a later position can fetch
                        // again.
                        setRequestInProgress(false);
                        if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST){
                            ErrorLog.log(getLogTag(),"Response 400 code from ad server: \n"+responseCode);

                        }else {
                            Log.warn(getLogTag(),"Response code from ad server: \n"+responseCode);
                            // A non-2xx response other than 400 is retried after one second. With
                            // a budget of 2 this gives at most three attempts. The retry, started
                            // from this worker thread, sets the flag again.
                            if (getRetryCount() > 0) {
                                decrementRetryCount();

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                                fetchAdData(adMetadataUrl);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Network or parse failures outside the JSON step are retried after one second
                    // on the same budget as failing status codes.
                    setRequestInProgress(false);
                    if (getRetryCount() > 0) {
                        decrementRetryCount();

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        ErrorLog.log(getLogTag(),"Exception occurred ", ex);

                        fetchAdData(adMetadataUrl);
                    }

                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Called on ad metadata response obtained from server
     * @param adResponse response of ad metadata server as pojo
     */
    public static void handleAdResponse(HarmonicSSAIResponse adResponse) {
        // Runs on the fetch thread, so the shared list and maps are written here while the player
        // thread may be reading them.
        parseAdMetadata(adResponse);
    }

    /**
     * Parses ad data obtained from ad server
     * @param adResponse response of ad metadata server as pojo
     */
    public static void parseAdMetadata(HarmonicSSAIResponse adResponse) {
        // A JSON body of "null" gives a null response; the flag is cleared so the next
        // out-of-range position can fetch again.
        if (adResponse == null) {
            Log.warn(logTag,"no ad data available");
            requestInProgress = false;
            return;
        }

        DataRange dataRange = adResponse.getDataRange();
        // Without a data range the old bounds stay, so a refetch is triggered only by positions
        // outside the previous window.
        if(dataRange!=null) {
            dataRangeStart = dataRange.getStart();
            dataRangeEnd = dataRange.getEnd();
            Log.warn(logTag,"parseAdMetadata: "+adResponse);
        }
        List<AdBreak> adBreaks = adResponse.getAdBreaks();
        if (adBreaks != null) {

            for (int i = 0; i < adBreaks.size(); i++) {
                List<MMHarmonicSSAIAdInfo> adList = adBreaks.get(i).getAds();
                if (adList != null) {
                    int adsLen = adList.size();
                    for (int j = 0; j < adsLen; j++) {
                        try {
                            String adId = adList.get(j).getAdId();
                            if (adId != null) {
                                // Ads already seen are skipped entirely, so a changed start time
                                // or duration in a later response is not applied to an ad already
                                // stored.
                                if (!seenAdIds.contains(adId)) {
                                    MMHarmonicSSAIAdInfo adInfoObj = new MMHarmonicSSAIAdInfo();
                                    adInfoObj.setId(adId);
                                    adInfoObj.setStartTime(adList.get(j).getAdStartTime());
                                    adInfoObj.setDuration(adList.get(j).getAdDuration());

                                    // Ads missing a start time or duration are neither stored nor
                                    // marked seen, so a later response that completes them can
                                    // still add them.
                                    if (adInfoObj.getAdDuration() != null && adInfoObj.getAdStartTime() != null) {
                                        adInfoObj.setEndTime(adInfoObj.getAdStartTime() + adInfoObj.getAdDuration());
                                        adInfoObj.setClickTracking(adList.get(j).getClickTracking());


                                        Map<String, TrackingEvent> trackingEventMap = new HashMap<>();
                                        if (adList.get(j).getTrackingEvents() != null) {
                                            for (int k = 0; k < adList.get(j).getTrackingEvents().size(); k++) {

                                                String eventName = adList.get(j).getTrackingEvents().get(k).getEvent();
                                                if (eventName != null) {
                                                    Long adDuration = adList.get(j).getTrackingEvents().get(k).getDuration();
                                                    if (eventName.equals("impression") && adDuration != null) {
                                                        // the last ad of the data range takes the longer impression duration
                                                        if (adDuration > adInfoObj.getAdDuration() && i == adBreaks.size() - 1 && j == adsLen - 1 && dataRangeEnd != null && dataRangeEnd <= adInfoObj.getAdEndTime() + 2) {
                                                            adInfoObj.setDuration(adDuration);
                                                            adInfoObj.setEndTime(adInfoObj.getAdStartTime() + adInfoObj.getAdDuration());
                                                        }
                                                    }


                                                    List<String> listOfSignalingUrls = adList.get(j).getTrackingEvents().get(k).getSignalingUrls();
                                                    // Events without signaling URLs are left out of the
                                                    // map, so hasTrackingBeacon reports false and
                                                    // neither the listener callback nor a beacon fires
                                                    // for them; if an event name repeats, the last one
                                                    // with URLs wins.
                                                    if (listOfSignalingUrls != null) {
                                                        TrackingEvent tmpEventObject = new TrackingEvent();
                                                        tmpEventObject.setEvent(eventName);
                                                        tmpEventObject.setSignalingUrls(listOfSignalingUrls);
                                                        trackingEventMap.put(eventName, tmpEventObject);
                                                    }
                                                }

                                            }
                                        }
                                        adInfoObj.setTrackingEventMap(trackingEventMap);
                                        // The id is marked seen, given an empty tracking map and
                                        // added to the list together, which keeps the invariant
                                        // that every listed ad has a tracking entry.
                                        seenAdIds.add(adInfoObj.getAdId());
                                        adTrackingState.put(adInfoObj.getAdId(), new HashMap<>());
                                        adInfoList.add(adInfoObj);
                                    }

                                }

                            }
                        } catch (Exception e) {
                            // A failure on one ad is logged and the loop moves on to the next ad.
                            ErrorLog.log(logTag,"Error in adding ad data", e);
                        }
                    }
                } else {
                    Log.warn(logTag,"ad breaks is null");
                }
            }
        } else {
            Log.warn(logTag,"ad breaks is null");

        }
        // Cleared only after every ad is stored, so a position report cannot start an overlapping
        // fetch while parsing runs.
        requestInProgress = false;
    }

    /**
     * Sets up the stream type, adurl , manifestfetchenable and triggers fetchAdData api call
     * @param streamUrl stream url required to stream
     * @param fetchManifestEnabled param to enable for manifest fetch
     */
    public static void setup(String streamUrl, Boolean fetchManifestEnabled) {
        try {
            // Runs first so ads, ranges and the catch-up flag from a previous stream cannot leak
            // into this one.
            reset();
            manifestFetchEnabled = fetchManifestEnabled;
            streamType = detectStreamType(streamUrl);
            // Must follow detectStreamType because buildAdUrl reads streamType to choose its
            // pattern.
            adUrl = buildAdUrl(streamUrl);
            if(fetchManifestEnabled && streamType.equals("dash")){
                // The manifest fetch and the ad fetch run on separate threads and may finish in
                // either order.
                fetchManifest(streamUrl);
            }
            fetchAdData(adUrl);
            Log.debug("MM11-harmonic-Harmonic","setup");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * check for tracking event in trackingeventMap
     * @param index index of current ad id in adinfolist
     * @param eventName name of tracking event( start, impression)
     * @return boolean true or false
     */
    public final boolean hasTrackingBeacon(int index, String eventName) {
        try {
            Log.debug(logTag,""+(adInfoList.get(index).getTrackingEventMap().containsKey(eventName)));
            // An index outside the list throws, which is logged here and reported as false.
            return adInfoList.get(index).getTrackingEventMap().containsKey(eventName);
        }catch (Exception e){
            ErrorLog.log(logTag, "exception in hasTrackingBeacons",e);
        }

        return false;
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * set retrycount for network retries
     * @param count number of network retries
     * @return integer number of network retries
     */
    public static int setRetryCount(int count) {
        retryCount = count;
        return retryCount;
    }

    public static int getRetryCount(){
        return retryCount;
    }

    public static int decrementRetryCount() {
        // Returns the value before decrementing, so callers see the budget they are spending.
        return retryCount--;
    }

    public static boolean setRequestInProgress(boolean b) {
        requestInProgress = b;
        return requestInProgress;
    }

    @Override
    public void setEventListener(MMHarmonicSSAIEventListeners eventListeners) {
     eventListener = eventListeners;
    }

    /**
     * Makes request to tracking event urls
     * @param trackingUrl tracking events url
     */
    public void sendBeacon(final String trackingUrl) {
        Thread adRequestThread = new Thread(new Runnable() {

            public void run() {
                URL url = null;
                try {
                    url = new URL(trackingUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestMethod("GET");

                    // Reading the status code makes the GET go out; the body is never read because
                    // only the hit matters.
                    urlConnection.getResponseCode();
                    urlConnection.disconnect();
                } catch (IOException e) {
                    // The failure is only logged and never retried, so a lost beacon is not sent
                    // again.
                    Log.warn("MM", Arrays.toString(e.getStackTrace()));
                }
            }

        });
        adRequestThread.start();
    }

    public void emitAdEvent(String eventName, MMHarmonicSSAIAdInfo adInfo) {
        try {
            mmAdTimelineInfo adData = new mmAdTimelineInfo();
            adData.totalAds = adInfoList.size();

            if (eventListener != null) {
                // Names other than these six are ignored, and with no listener set nothing is
                // reported.
                switch (eventName) {
                    case "impression":
                        eventListener.onAdImpression(adInfo);
                        break;

                    case "start":
                        eventListener.onAdStarted(adInfo);
                        break;

                    case "firstQuartile":
                        eventListener.onAdFirstQuartile(adInfo);
                        break;

                    case "midpoint":
                        eventListener.onAdMidpoint(adInfo);
                        break;

                    case "thirdQuartile":
                        eventListener.onAdThirdQuartile(adInfo);
                        break;

                    case "complete":
                        eventListener.onAdComplete(adInfo);
                        break;
                }
            }

        }catch (Exception e){
            ErrorLog.log(logTag,"exception in emitting data",e);
        }
    }

    /**
     * fire tracking event and emit ad event based on event name
     * @param eventName name of event in tracking events(impression, start)
     * @param trackingEvent trackingeventobject from adlist
     * @param adInfo an object to store ad data
     */
    public void  fireTrackingEvent(String eventName, TrackingEvent trackingEvent, MMHarmonicSSAIAdInfo adInfo){
        try {
            // The listener hears the event before the beacons go out, and each URL is sent on its
            // own thread, so beacons may finish in any order.
            emitAdEvent(eventName, adInfo);
            if(trackingEvent!=null) {
                for (String url : trackingEvent.getSignalingUrls()) {
                    sendBeacon(url);
                }
            }
        }catch (Exception e){
            ErrorLog.log(logTag,"exception in tracking event",e);
        }

    }

    /**
     * report current playback time and track ad events
     * @param playbackPositionMs current playbackTime stream in ms
     */
    public void reportPlaybackPosition(long playbackPositionMs) {
        try {
            Log.debug(logTag,"Harmonic-reportplaybackpos: "+playbackPositionMs);
            playbackPosition = playbackPositionMs;
            long playbackPositionMsLocal = playbackPositionMs;
            if (manifestFetchEnabled) {
                if (streamType.equals("dash")) {
                    if (availabilityStartTime != null && availabilityStartTime != 0) {
                        // Shifts a wall-clock DASH position to stream-relative time. Example:
                        // availabilityStartTime 1000000 and position 1030000 give 30000, which is
                        // compared with the ad times.
                        playbackPositionMsLocal = playbackPositionMs - availabilityStartTime;
                    }
                }
            }


            if (manifestFetchEnabled) {

                if (dataRangeStart != null && dataRangeEnd != null) {
                    // Refetches only when the position has left the served window and no fetch is
                    // running. Example: range [60000, 120000) with position 125000 triggers a
                    // fetch; position 90000 does not.
                    if (((playbackPositionMsLocal < (dataRangeStart)) || (playbackPositionMsLocal >= (dataRangeEnd))) && !requestInProgress) {

                        String adMetadataUrl = adUrl;

                        // Only positions before the range add a start point; a position past the
                        // end asks for the default window.
                        if (catchupMode && playbackPositionMsLocal < dataRangeStart) {
                            adMetadataUrl = adMetadataUrl + "&start=" + playbackPositionMsLocal;
                        }


                        Log.debug(logTag,"reportplaybackpos: inside second if condition: "+playbackPositionMsLocal);
                        fetchAdData(adMetadataUrl);

                    }
                }
            }
            // Uses size() on each pass, so ads that a fetch thread adds during the loop are also
            // checked on this call.
            for (int index = 0; index < adInfoList.size(); index++) {
                long adStartTime = adInfoList.get(index).getAdStartTime();
                long adEndTime = adInfoList.get(index).getAdEndTime();

                long adDuration = adInfoList.get(index).getAdDuration();
                String tempAdId = adInfoList.get(index).getAdId();
                // Elapsed time inside the ad; the quartile checks below compare it with fractions
                // of the duration.
                long elapsed = playbackPositionMsLocal - adStartTime;


                if (playbackPositionMsLocal >= adStartTime && playbackPositionMsLocal < adEndTime) {
                    // The impression opens a tracking pass and sets complete to false, which is
                    // what later allows the complete event to fire.
                    if (!adTrackingState.get(tempAdId).containsKey("impression")) {
                        adInfoList.get(index).setAdCurrentPlaybackTime(elapsed);
                        Log.debug(logTag, "In Ad Impression before tracking call");
                        if (hasTrackingBeacon(index, "impression")) {
                            fireTrackingEvent("impression", adInfoList.get(index).getTrackingEventMap().get("impression"), adInfoList.get(index));
                        }
                        adTrackingState.get(tempAdId).put("impression", true);
                        adTrackingState.get(tempAdId).put("complete", false);
                    }
                    // Start fires only if a report arrives within the first 10% of the ad.
                    // Example: a 30000 ad needs elapsed 0 to 3000, so joining later skips start
                    // but still gets the later events.
                    if (elapsed >= 0 && elapsed <= adDuration * 0.1 && !adTrackingState.get(tempAdId).containsKey("start")) {

                        adInfoList.get(index).setAdCurrentPlaybackTime(elapsed);
                        Log.debug(logTag, "In Ad start before tracking call");
                        if (hasTrackingBeacon(index, "start")) {
                            fireTrackingEvent("start", adInfoList.get(index).getTrackingEventMap().get("start"), adInfoList.get(index));
                        }
                        adTrackingState.get(tempAdId).put("start", true);


                    }


                    // Each quartile has a window, so a seek past it skips that event. For a 30000
                    // ad, firstQuartile needs 7500 to 14999, midpoint 15000 to 22499, and
                    // thirdQuartile 22500 or more before the end.
                    if (elapsed >= adDuration * 0.25 && elapsed < adDuration * 0.50 && !adTrackingState.get(tempAdId).containsKey("firstQuartile")) {
                        adInfoList.get(index).setAdCurrentPlaybackTime(elapsed);
                        Log.debug(logTag, "In Ad firstquartile before tracking call");
                        if (hasTrackingBeacon(index, "firstQuartile")) {
                            fireTrackingEvent("firstQuartile", adInfoList.get(index).getTrackingEventMap().get("firstQuartile"), adInfoList.get(index));
                        }
                        adTrackingState.get(tempAdId).put("firstQuartile", true);

                    }

                    if (elapsed >= adDuration * 0.5 && elapsed < adDuration * 0.75 && !adTrackingState.get(tempAdId).containsKey("midpoint")) {
                        adInfoList.get(index).setAdCurrentPlaybackTime(elapsed);

                        Log.debug(logTag,"In Ad midpoint before tracking call");
                        if (hasTrackingBeacon(index, "midpoint")) {
                            fireTrackingEvent("midpoint", adInfoList.get(index).getTrackingEventMap().get("midpoint"), adInfoList.get(index));
                        }
                        adTrackingState.get(tempAdId).put("midpoint", true);

                    }

                    if (elapsed >= adDuration * 0.75  && !adTrackingState.get(tempAdId).containsKey("thirdQuartile")) {
                        adInfoList.get(index).setAdCurrentPlaybackTime(elapsed);

                        Log.debug(logTag,"In Ad thirdquartile before tracking call");
                        if (hasTrackingBeacon(index, "thirdQuartile")) {
                            fireTrackingEvent("thirdQuartile", adInfoList.get(index).getTrackingEventMap().get("thirdQuartile"), adInfoList.get(index));
                        }
                        adTrackingState.get(tempAdId).put("thirdQuartile", true);

                    }


                }
                // Complete is checked only after the end and only for ads whose pass was opened by
                // an impression.
                if (playbackPositionMsLocal >= adEndTime) {
                    if (adTrackingState.get(tempAdId).containsKey("complete")) {
                        if (!adTrackingState.get(tempAdId).get("complete")) {
                            // Marked true before the beacon is sent, so a second report in the
                            // same state cannot fire complete twice.
                            adTrackingState.get(tempAdId).put("complete", true);
                            if (!adTrackingState.get(tempAdId).get("impression") && !adTrackingState.get(tempAdId).get("start") && !adTrackingState.get(tempAdId).get("firstQuartile") && !adTrackingState.get(tempAdId).get("midpoint") && !adTrackingState.get(tempAdId).get("thirdQuartile")) {
                                continue;
                            }
                            adInfoList.get(index).setAdCurrentPlaybackTime(playbackPositionMsLocal - adStartTime);
                            Log.debug(logTag, "In Ad complete before tracking call");
                            if (hasTrackingBeacon(index, "complete")) {
                                fireTrackingEvent("complete", adInfoList.get(index).getTrackingEventMap().get("complete"), adInfoList.get(index));

                            }
                            // Clearing every key ends the pass; if playback returns inside the ad,
                            // the impression and the following events fire again as a new pass.
                            Log.debug(logTag, "Removing the trackers");
                            adTrackingState.get(tempAdId).remove("impression");
                            adTrackingState.get(tempAdId).remove("start");
                            adTrackingState.get(tempAdId).remove("firstQuartile");
                            adTrackingState.get(tempAdId).remove("midpoint");
                            adTrackingState.get(tempAdId).remove("thirdQuartile");
                            adTrackingState.get(tempAdId).remove("complete");

                        }

                    }

                }

            }
            // drop ads that ended before the current data range
            for(int index = adInfoList.size()-1;index>=0;index--) {
                // An ad is dropped once the data range starts at or after its end. Example: an ad
                // ending at 60000 is removed when dataRangeStart becomes 60000.
                if (dataRangeStart != null && adInfoList.get(index).getAdEndTime() != null && dataRangeStart >= adInfoList.get(index).getAdEndTime()) {
                    seenAdIds.remove(adInfoList.get(index).getAdId());
                    // Relies on the invariant that every listed ad has a tracking entry; if one is
                    // missing this throws and the outer catch logs it, so later ads are not
                    // checked on this call.
                    Objects.requireNonNull(adTrackingState.remove(adInfoList.get(index).getAdId()));
                    Log.debug(logTag, "Removing the ad breaks");
                    adInfoList.remove(index);
                }

            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            ErrorLog.log(logTag,"error in report playbackposition and ad tracking",ex);
        }
    }
}
