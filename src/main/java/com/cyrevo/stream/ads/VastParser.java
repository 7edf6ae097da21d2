/*
 * Resolves a VAST ad tag URL into a playable VastModel on a background thread, reports the result
 * on the Android main thread, and sends tracking beacon requests. fetchAndParse hands the work to
 * a shared cached thread pool. There parseRecursive downloads each document with a shared OkHttp
 * client, pull-parses it into a model, and follows wrapper redirects until it reaches a document
 * treated as final, keeping each wrapper's model along the way. The final ad then absorbs the
 * beacons of every kept wrapper, and its media file is picked by scoring every MediaFile tag in
 * that document. Beacon firing reuses the same executor and client and only logs the outcome.
 */
package com.cyrevo.stream.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Lightweight VAST parser and tracking beacon firer.
 */
public class VastParser {

    private static final String TAG = "VastParserTV";
    /**
     * Used when the caller passes zero or a negative timeout.
     */
    private static final long DEFAULT_TIMEOUT_MS = 2500;
    /**
     * hopCount starts at 0 and fails only once it exceeds 3, so at most four documents are
     * fetched: the first tag plus three wrapper redirects.
     */
    private static final int MAX_WRAPPER_HOPS = 3;

    // Executors and main loop posters
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Callbacks for asynchronous outcomes are posted here so they run on the UI thread, not on the
     * executor thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    // Lightweight, aggressive connection timeouts for OkHttp
    private static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    /**
     * On each call to fetchAndParse with a non-null callback, exactly one of these methods is
     * invoked once.
     */
    public interface VastCallback {
        void onVastResolved(VastModel model);
        void onVastFailed(String reason);
    }

    /**
     * Asynchronously fetches and parses a VAST tag URL, following wrapper redirects up to MAX_WRAPPER_HOPS.
     * Gives up once timeoutMs (or DEFAULT_TIMEOUT_MS when not positive) has elapsed.
     */
    public static void fetchAndParse(String vastTagUrl, long timeoutMs, VastCallback callback) {
        // This failure is reported synchronously on the calling thread, unlike every other
        // outcome, which is posted to the main thread.
        if (vastTagUrl == null || vastTagUrl.trim().isEmpty()) {
            if (callback != null) callback.onVastFailed("Empty VAST tag URL");
            return;
        }

        // The deadline is an absolute wall-clock time taken before the task is queued, so queue
        // wait counts against it. For example, a timeoutMs of 0 gives now + 2500.
        final long deadline = System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS);
        
        sExecutor.execute(() -> {
            try {
                // A fresh history list per call keeps concurrent resolutions from sharing wrapper
                // models.
                VastModel resolved = parseRecursive(vastTagUrl.trim(), 0, deadline, new ArrayList<>());
                // A null result covers unparsable XML and a final document without a usable media
                // file; both end in the same failure message.
                if (resolved != null && resolved.isValid()) {
                    Log.i(TAG, "Successfully resolved VAST pre-roll ad: " + resolved.getMediaFileUrl() + 
                            " (" + (resolved.getDurationMs() / 1000) + "s)");
                    sMainHandler.post(() -> {
                        if (callback != null) callback.onVastResolved(resolved);
                    });
                } else {
                    Log.w(TAG, "VAST resolution returned no valid media file or empty ad.");
                    sMainHandler.post(() -> {
                        if (callback != null) callback.onVastFailed("No playable media file in VAST XML");
                    });
                }
            } catch (Exception e) {
                // Deadline, hop limit, HTTP and empty-body errors all land here and pass their
                // message on to onVastFailed; the message itself may be null.
                Log.w(TAG, "VAST fetch failed: " + e.getMessage());
                sMainHandler.post(() -> {
                    if (callback != null) callback.onVastFailed(e.getMessage());
                });
            }
        });
    }

    /**
     * Recursive, synchronous parser in the executor thread.
     */
    private static VastModel parseRecursive(String url, int hopCount, long deadline, List<VastModel> wrapperHistory) throws Exception {
        // Checked only on entry to each hop, so it stops new fetches from starting but does not
        // cut short a request already in flight, which is bounded by the client's 2-second
        // timeouts.
        if (System.currentTimeMillis() >= deadline) {
            throw new IOException("VAST resolution deadline exceeded (" + DEFAULT_TIMEOUT_MS + "ms)");
        }
        if (hopCount > MAX_WRAPPER_HOPS) {
            throw new IOException("Exceeded maximum VAST wrapper redirect hops (" + MAX_WRAPPER_HOPS + ")");
        }

        // Perform synchronous HTTP GET inside the executor thread
        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                .header("Accept", "application/xml, text/xml, */*")
                .build();

        String xmlBody;
        try (Response resp = sHttpClient.newCall(req).execute()) {
            // Any non-2xx status aborts the whole chain by throwing, with no fallback to an
            // earlier wrapper.
            if (!resp.isSuccessful() || resp.body() == null) {
                throw new IOException("HTTP error fetching VAST: " + resp.code());
            }
            // The whole body is read into memory before try-with-resources closes the response.
            xmlBody = resp.body().string();
        }

        if (xmlBody == null || xmlBody.trim().isEmpty()) {
            throw new IOException("Empty VAST response body");
        }

        // Pull-parse the XML document
        ParsedDoc doc = parseXmlDocument(xmlBody);
        // parseXmlDocument returns null on any parse error, so a bad document yields a "no
        // playable media" failure rather than an exception.
        if (doc == null) {
            return null;
        }

        // If wrapper, store node and transition to redirected URI
        if (doc.isWrapper && doc.wrapperUri != null && !doc.wrapperUri.trim().isEmpty()) {
            // History is kept outermost first, since each wrapper is added before its redirect is
            // fetched.
            wrapperHistory.add(doc.model);
            return parseRecursive(doc.wrapperUri.trim(), hopCount + 1, deadline, wrapperHistory);
        }

        // Treat as the final ad and merge beacons from history
        VastModel finalAd = doc.model;
        if (finalAd == null || !finalAd.isValid()) {
            return null;
        }

        // Merge beacon trackers from all wrappers up the stack into this inline ad
        for (VastModel wrapper : wrapperHistory) {
            finalAd.mergeFrom(wrapper);
        }

        return finalAd;
    }

    /**
     * Per-document result. The model collects beacons, click-through and duration during the scan,
     * and the media URL is set after it.
     */
    private static class ParsedDoc {
        boolean isWrapper = false;
        String wrapperUri = null;
        VastModel model = new VastModel();
    }

    /**
     * Attributes of one MediaFile tag; missing or non-numeric sizes and bitrate are 0.
     */
    private static class MediaCandidate {
        String url;
        String type;
        int width;
        int height;
        int bitrate;
        String delivery;
    }

    /**
     * Pull-parse the XML string with XmlPullParser
     */
    private static ParsedDoc parseXmlDocument(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Tags are then matched by plain name, case-insensitively, below.
            factory.setNamespaceAware(false); // VAST uses standard tags
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            ParsedDoc doc = new ParsedDoc();
            List<MediaCandidate> candidates = new ArrayList<>();
            int eventType = parser.getEventType();

            // The scan is flat and ignores nesting, so a tag counts wherever it appears. A later
            // ClickThrough, Duration or VASTAdTagURI overwrites an earlier one, while beacons and
            // media files accumulate.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("Wrapper".equalsIgnoreCase(name)) {
                            doc.isWrapper = true;
                        } else if ("MediaFile".equalsIgnoreCase(name)) {
                            MediaCandidate c = new MediaCandidate();
                            c.type = parser.getAttributeValue(null, "type");
                            c.delivery = parser.getAttributeValue(null, "delivery");
                            c.width = parseIntSafely(parser.getAttributeValue(null, "width"));
                            c.height = parseIntSafely(parser.getAttributeValue(null, "height"));
                            c.bitrate = parseIntSafely(parser.getAttributeValue(null, "bitrate"));

                            // The helper moves the parser onto the element's text, and the loop's
                            // next() continues from there.
                            String url = parseTextOrCData(parser);
                            if (url != null && !url.trim().isEmpty()) {
                                c.url = url.trim();
                                candidates.add(c);
                            }
                        } else if ("Impression".equalsIgnoreCase(name)) {
                            String url = parseTextOrCData(parser);
                            if (url != null && !url.trim().isEmpty()) {
                                doc.model.addImpressionUrl(url.trim());
                            }
                        } else if ("Tracking".equalsIgnoreCase(name)) {
                            String event = parser.getAttributeValue(null, "event");
                            String url = parseTextOrCData(parser);
                            if (event != null && url != null && !url.trim().isEmpty()) {
                                url = url.trim();
                                String ev = event.trim().toLowerCase();
                                // Event names are lowercased first, so "firstQuartile" matches.
                                // creativeView also counts as start and close also counts as skip;
                                // any other event is ignored.
                                if ("start".equals(ev) || "creativeview".equals(ev)) {
                                    doc.model.addStartUrl(url);
                                } else if ("firstquartile".equals(ev)) {
                                    doc.model.addFirstQuartileUrl(url);
                                } else if ("midpoint".equals(ev)) {
                                    doc.model.addMidpointUrl(url);
                                } else if ("thirdquartile".equals(ev)) {
                                    doc.model.addThirdQuartileUrl(url);
                                } else if ("complete".equals(ev)) {
                                    doc.model.addCompleteUrl(url);
                                } else if ("skip".equals(ev) || "close".equals(ev)) {
                                    doc.model.addSkipUrl(url);
                                }
                            }
                        } else if ("ClickThrough".equalsIgnoreCase(name)) {
                            String url = parseTextOrCData(parser);
                            if (url != null && !url.trim().isEmpty()) {
                                doc.model.setClickThroughUrl(url.trim());
                            }
                        } else if ("Duration".equalsIgnoreCase(name)) {
                            String durText = parseTextOrCData(parser);
                            // For example, "00:00:30" gives 30000; unreadable text gives 0,
                            // leaving the 15000 default in place.
                            long durMs = parseDurationStringToMs(durText);
                            if (durMs > 0) {
                                doc.model.setDurationMs(durMs);
                            }
                        } else if ("VASTAdTagURI".equalsIgnoreCase(name)) {
                            // Stored untrimmed; the caller trims it before following the redirect.
                            doc.wrapperUri = parseTextOrCData(parser);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            // Choose best media candidate based on quality constraints
            String bestMediaUrl = selectBestMediaCandidate(candidates);
            if (bestMediaUrl != null) {
                doc.model.setMediaFileUrl(bestMediaUrl);
            }

            return doc;

        } catch (Exception e) {
            // Any failure discards the partial result for this document.
            Log.w(TAG, "Error parsing VAST XML: " + e.getMessage());
            return null;
        }
    }

    /**
     * Scores candidates: prefers MP4, progressive delivery, 720p over 1080p over smaller sizes,
     * and bitrate between 500 and 3500 kbps; skips anything larger than 1920x1080.
     */
    private static String selectBestMediaCandidate(List<MediaCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) return null;

        MediaCandidate bestCandidate = null;
        int bestScore = -1;

        for (MediaCandidate c : candidates) {
            if (c.url == null || c.url.trim().isEmpty()) continue;

            String type = c.type != null ? c.type.toLowerCase() : "";
            String delivery = c.delivery != null ? c.delivery.toLowerCase() : "";
            String lowerUrl = c.url.toLowerCase();

            boolean isMp4 = type.contains("mp4") || lowerUrl.contains(".mp4");
            
            // Skip typed candidates that are not MP4
            if (!isMp4 && !type.isEmpty()) {
                continue; 
            }

            // Hard-block anything larger than 1920x1080 (e.g. 4K) to protect TV hardware decoders
            if (c.width > 1920 || c.height > 1080) {
                Log.w(TAG, "Skipping 4K VAST MediaFile (" + c.width + "x" + c.height + ") to protect TV decoder.");
                continue;
            }

            // Worked example: an MP4 served progressively at 1280x720 and 2000 kbps scores
            // 50+30+40+10 = 130. A progressive MP4 at 1920x1080 and 5000 kbps scores 50+30+35 =
            // 115. A height of 0 earns no size points.
            int score = 0;
            if (isMp4) score += 50;
            if ("progressive".equals(delivery)) score += 30;
            if (c.height == 720 || c.width == 1280) score += 40;
            else if (c.height == 1080 || c.width == 1920) score += 35;
            else if (c.height > 0 && c.height <= 720) score += 20;

            // Prefer bitrates in range [500 kbps ... 3500 kbps]
            if (c.bitrate >= 500 && c.bitrate <= 3500) {
                score += 10;
            }

            // Strict comparison means the earlier candidate wins a tie. Since every score is at
            // least 0 against a start of -1, any candidate that passes the filters becomes the
            // best.
            if (score > bestScore) {
                bestScore = score;
                bestCandidate = c;
            }
        }

        if (bestCandidate != null) {
            Log.i(TAG, "Selected MediaFile: " + bestCandidate.width + "x" + bestCandidate.height + 
                    " (" + bestCandidate.type + ") -> " + bestCandidate.url);
            return bestCandidate.url;
        }

        // Fallback to first MP4 up to 1080p if none was scored
        for (MediaCandidate c : candidates) {
            if (c.width <= 1920 && c.height <= 1080) {
                String urlLower = c.url.toLowerCase();
                if (urlLower.contains(".mp4") || (c.type != null && c.type.contains("mp4"))) {
                    return c.url;
                }
            }
        }

        // Last resort: take the first candidate up to 1080p
        for (MediaCandidate c : candidates) {
            // At this point a typed non-MP4 file within 1920x1080 can still be returned.
            if (c.width <= 1920 && c.height <= 1080) {
                return c.url;
            }
        }

        return null;
    }

    private static String parseTextOrCData(XmlPullParser parser) {
        try {
            // Advances exactly one event, so an empty element (END_TAG next) or a parser error
            // yields null.
            int next = parser.next();
            if (next == XmlPullParser.TEXT || next == XmlPullParser.CDSECT) {
                return parser.getText();
            }
        } catch (Exception e) {
            // Ignore text absence
        }
        return null;
    }

    private static int parseIntSafely(String str) {
        // Zero stands for unknown, which scoring treats as no size match and no bitrate bonus.
        if (str == null || str.trim().isEmpty()) return 0;
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Supports formats "00:00:15", "00:00:15.500"
     */
    public static long parseDurationStringToMs(String durationStr) {
        if (durationStr == null || durationStr.trim().isEmpty()) return 0;
        try {
            // Exactly three colon-separated parts are required. For example, "00:01:05.5" gives
            // (0*3600 + 60 + 5.5) * 1000 = 65500, while a bare "15" gives 0.
            String[] parts = durationStr.trim().split(":");
            if (parts.length == 3) {
                long hours = Long.parseLong(parts[0].trim());
                long minutes = Long.parseLong(parts[1].trim());
                double seconds = Double.parseDouble(parts[2].trim());
                return (long) ((hours * 3600 + minutes * 60 + seconds) * 1000);
            }
        } catch (Exception e) {
            // Ignore parse error
        }
        return 0;
    }

    /**
     * Async fire-and-forget beacon firing
     */
    public static void fireTrackingBeacons(List<String> urls) {
        // The label appears only in log lines.
        fireBeacons(urls, "Tracking");
    }

    public static void fireTrackingBeacons(List<String> urls, String eventLabel) {
        fireBeacons(urls, eventLabel);
    }

    public static void fireBeacons(List<String> urls, String eventLabel) {
        // The model's fired flags are not consulted here; callers gate firing with the matching
        // checkAndSet method.
        if (urls == null || urls.isEmpty()) return;
        for (String url : urls) {
            fireBeacon(url, eventLabel);
        }
    }

    public static void fireBeacon(String url, String eventLabel) {
        if (url == null || url.trim().isEmpty()) return;
        url = url.trim();
        final String targetUrl = url;
        // The executor thread only builds and enqueues the request; the HTTP call itself runs on
        // OkHttp's own dispatcher threads.
        sExecutor.execute(() -> {
            try {
                Request req = new Request.Builder()
                        .url(targetUrl)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                        .get()
                        .build();

                sHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed beacon is only logged and is not retried.
                        Log.w(TAG, "Tracking beacon failed [" + eventLabel + "]: " + targetUrl + " -> " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d(TAG, "Tracking beacon fired [" + eventLabel + "]: " + targetUrl + " -> HTTP " + response.code());
                        // The response is closed without reading its body, which releases the
                        // connection.
                        response.close();
                    }
                });
            } catch (Exception e) {
                // Catches errors raised while building or enqueuing the request, such as a URL
                // OkHttp cannot parse.
                Log.w(TAG, "Error firing beacon [" + eventLabel + "]: " + e.getMessage());
            }
        });
    }
}
