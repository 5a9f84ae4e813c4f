/*
 * Keeps one RSS feed up to date for a set of listeners by polling it on a Handler-driven schedule.
 * updateConfiguration sets the URL and interval and invalidates any earlier data. Registering a
 * listener either replays the current state or starts a fetch. Each poll message downloads and
 * parses the feed on an AsyncTask, retrying failed connections or parses. The result goes back on
 * the main-thread callbacks, where listeners are told of the outcome and, on success, the next
 * poll is scheduled. The currentFeedState, feed and lastTimeMediaRssReceived fields record the
 * last outcome, so that late listeners can be brought up to date without another download.
 */
package com.belronor.android.framework.wxdata.rss;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Config;
import android.util.Log;
import android.util.LogPrinter;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.util.HashSet;

/**
 * WSI implementation of the RSS data provider.<br>
 * 
 */
public class RSSDataProvider {

    /**
     * Records the last notification sent to listeners, so that a newly registered listener can be
     * given the same state.
     */
    private enum RSSDataState {
        NONE,
        PRE_UPDATE,
        UPDATED,
        UPDATE_FAILED
    }
    
    /**
     * Only one message of this kind is kept pending at a time; scheduleRSSDataUpdate refuses to
     * queue a second one.
     */
    private static final int MSG_POLLING = 600;

    /**
     * A zero delay still posts through the handler, so the fetch starts on a later pass of the
     * message loop and never inside the caller.
     */
    private static final int EXECUTION_DELAY = 0;

    private String feedUrl;

    private long pollingInterval;

    protected RSSFeed feed;

    /**
     * Holds the time in milliseconds of the last successful fetch, or -1 after invalidation, and
     * marks the start of the current polling interval.
     */
    private long lastTimeMediaRssReceived;
    
    /**
     * Starts as NONE, which makes the first registered listener trigger a fetch.
     */
    private RSSDataState currentFeedState = RSSDataState.NONE;

    /**
     * Being a set, registering the same listener twice keeps one entry, though its current status
     * is replayed again.
     */
    private HashSet<RSSUpdateListener> listeners = new HashSet<RSSUpdateListener>(1);

    /**
     * Sets new RSS feed parameters.
     * 
     * @param rssUrl
     *            - url of the RSS feed
     * @param pollingInterval
     *            - time interval between feed updates
     * @return true - if data was changed, false - if new data equals to an old one.
     */
    public boolean updateConfiguration(String rssUrl, long pollingInterval) {

        // Rejects a null URL and a zero or negative interval before any state changes.
        if (rssUrl == null || pollingInterval <= 0) {
            throw new IllegalArgumentException("rssUrl cannot be null; pollingInterval <= 0");
        }
        
        boolean result;
        // An unchanged URL and interval keep the cached feed and pending poll untouched; any
        // change discards both and refetches if anyone is listening.
        if (rssUrl.equals(this.feedUrl) && this.pollingInterval == pollingInterval) {
            result = false;
        } else {
            feedUrl = rssUrl;
            this.pollingInterval = pollingInterval;
            invalidateData();
            result = true;
        }

        return result;
    }

    /**
     * Subscribes listener for a Media RSS data update events.<br>
     * 
     * @param listener
     *            - instance of the {@link RSSUpdateListener}.
     */
    public void registerListener(RSSUpdateListener listener) {
        // The listener is added first, so a fetch triggered by the status replay also notifies it.
        listeners.add(listener);
        shareCurentStatus(listener);
    }

    /**
     * Replays the last state to one listener: NONE starts a fetch, PRE_UPDATE and UPDATE_FAILED
     * just repeat the notification, and UPDATED hands over the cached feed only while it is still
     * within its interval.
     */
    private void shareCurentStatus(RSSUpdateListener listener) {
        switch (currentFeedState) {
            case NONE:
                scheduleRSSDataUpdate(EXECUTION_DELAY);
                break;
            case PRE_UPDATE:
                listener.onPreRSSUpdate();
                break;    
            case UPDATED:
                if (isFeedActual()) {
                    listener.onRSSUpdated(feed);
                    if (WxAppConfigInfo.DEBUG) {
                        Log.d(getClass().getSimpleName(), "shareCurentStatus: continue the previous schedule");
                    }
                    // The delay is the rest of the current interval, for example an interval of
                    // 60000 ms with the last fetch 20000 ms ago gives 40000 ms, and it is ignored
                    // if a poll is already pending.
                    scheduleRSSDataUpdate(pollingInterval - System.currentTimeMillis()
                            + lastTimeMediaRssReceived);
                } else {
                    // A stale feed is not handed over; a fresh fetch is started instead, and its
                    // result reaches this listener through the normal notifications.
                    scheduleRSSDataUpdate(EXECUTION_DELAY);
                }
                break;
            case UPDATE_FAILED:
                listener.onRSSUpdateFailed();
                break;
        }
    }

    /**
     * Unsubscribes listener for RSS data update events.<br>
     * 
     * @param listener
     *            - instance of the {@link RSSUpdateListener}.
     */
    public void unregisterListener(RSSUpdateListener listener) {
        // The pending poll is cancelled only once the last listener is gone.
        listeners.remove(listener);
        // The pending poll is kept while other listeners remain.
        if (listeners.isEmpty()) {
            removeUpdateMessages();
        }
    }
    
    /**
     * Causes new request to RSS feed in case there are listeners for it
     * and {@link RSSDataProvider} was initialized by calling {@link RSSDataProvider#updateConfiguration(String, long)} method.<br> 
     */
    public void forceUdpate() {
        scheduleRSSDataUpdate(EXECUTION_DELAY);
    }

    /**
     * Network work runs in doInBackground while the pre-update and result callbacks run on the UI
     * thread, so listener notifications and field updates stay on that thread.
     */
    protected void updateRSSDataOnAsyncTask() {
        AsyncTask<String, Void, RSSFeed> downloaderTask =
                new AsyncTask<String, Void, RSSFeed>() {

                    @Override
                    protected RSSFeed doInBackground(String... params) {
                        return updateRSSData(params[0]);
                    }

                    @Override
                    protected void onPreExecute() {
                        notifyOnPreRSSUpdate();
                    }

                    @Override
                    protected void onPostExecute(RSSFeed result) {
                        processInfoUpdate(result);
                    }
                };
        // The URL is captured at execution time, so a configuration change made later does not
        // redirect a download already started.
        downloaderTask.execute(feedUrl);
    }

    protected void scheduleRSSDataUpdate() {
        scheduleRSSDataUpdate(pollingInterval);
    }
    
    /**
     * Never replaces a pending poll, so a request for an earlier time is dropped while a later one
     * is queued.
     */
    private void scheduleRSSDataUpdate(final long delay) {
        if (!messageQueue.hasMessages(MSG_POLLING)) {
            messageQueue.sendEmptyMessageDelayed(MSG_POLLING, delay);
        } else {
            if (WxAppConfigInfo.DEBUG) {
                Log.w(getClass().getSimpleName(), "scheduleRSSDataUpdate: update already scheduled");
                messageQueue.dump(new LogPrinter(Log.WARN, getClass().getSimpleName()), "dump");
            }
        }
    }

    /**
     * Returns null for every handled failure, and processInfoUpdate treats that null as a failed
     * update.
     */
    protected RSSFeed updateRSSData(String rssUrl) {
        RSSFeed result = null;
        try {
            result = updateRSSFeed(rssUrl, getParser());
        } catch (ConnectionException e) {
            logError("ConnectionException occured during rss update", e);
        } catch (XmlParseException e) {
            logError("XmlParseException occured during rss update", e);
        } catch (WrongResourceTypeException e) {
            logError("WrongResourceTypeException occured during rss update", e);
        }
        return result;
    }

    protected RSSParser getParser() {
        return new RSSParser();
    }

    protected void onRSSDataUpdated(RSSFeed rssFeed) {

    }

    /**
     * Setting lastTimeMediaRssReceived to -1 and feed to null makes isFeedActual false until a new
     * fetch succeeds.
     */
    protected void invalidateData() {
        lastTimeMediaRssReceived = -1;
        feed = null;
        removeUpdateMessages();
        if (!listeners.isEmpty()) {
            forceUdpate();
        } 
    }

    private void removeUpdateMessages() {
        messageQueue.removeMessages(MSG_POLLING);
    }

    /**
     * Each parser call builds one new RSSParser, and the loop reuses it for every retry; the loop
     * ends only by a returned feed or a thrown exception.
     */
    private RSSFeed updateRSSFeed(String requestUrl, RSSParser parser)
            throws ConnectionException, XmlParseException, WrongResourceTypeException {
        int failedAttempts = 0;
        while (true) {
            try {
                // WrongResourceTypeException is not caught here, so it ends the loop on the first
                // occurrence.
                WSIServerConnector.getConnector().executeHTTPGetAndParseXML(requestUrl, parser);
                return parser.getFeed();
            } catch (ConnectionException ce) {
                failedAttempts = failedAttempts + 1;
                processException(ce, failedAttempts);

            } catch (XmlParseException xpe) {
                failedAttempts = failedAttempts + 1;
                processException(xpe, failedAttempts);
            }
        }
    }
    
    /**
     * Swallows failures one to five and rethrows the sixth, so a request is tried at most six
     * times with no pause between attempts.
     */
    private <E extends Exception> void processException(E exception, int attemptNum) throws E {
        if (attemptNum > 5) {
            throw exception;
        }

        if (Config.DEBUG) {
            Log.d(getClass().getSimpleName(),
                    "Failed to get RSS data from the server. Retrying...");
        }
    }

    /**
     * A failed fetch notifies listeners but schedules no next poll, so polling resumes only
     * through forceUdpate or a configuration change.
     */
    protected void processInfoUpdate(RSSFeed newFeed) {
        if (newFeed == null) {
            notifyOnRSSUpdateFailed();
        } else {
            lastTimeMediaRssReceived = System.currentTimeMillis();
            onRSSDataUpdated(newFeed);
            notifyOnRSSUpdated(newFeed);
            scheduleRSSDataUpdate();
        }

        // The feed is overwritten even on failure, so a null result also clears the cached feed.
        feed = newFeed;
    }

    /**
     * True only when a feed exists and was received between 0 and pollingInterval milliseconds
     * ago; a negative elapsed time, for example after a clock change, counts as stale.
     */
    private boolean isFeedActual() {
        boolean result = false;
        if (feed != null && lastTimeMediaRssReceived != -1) {
            long timePassed = System.currentTimeMillis() - lastTimeMediaRssReceived;

            if (timePassed >= 0 && timePassed <= pollingInterval) {
                result = true;
            } else {
                result = false;
            }
        }
        if (WxAppConfigInfo.DEBUG) {
            Log.d(getClass().getSimpleName(), "isFeedActual: " + result);
        }
        return result;
    }

    /**
     * The Handler binds to the Looper of the thread that constructs this provider, and all poll
     * messages are handled there.
     */
    private Handler messageQueue = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_POLLING == msg.what) {
                // A poll that fires with no listeners is dropped and not rescheduled.
                if (listeners.isEmpty()) {
                    if (WxAppConfigInfo.DEBUG) {
                        Log.d(RSSDataProvider.this.getClass().getSimpleName(),
                                "skipping update as there are no interested listeners");
                    }
                } else {
                    if (WxAppConfigInfo.DEBUG) {
                        Log.d(RSSDataProvider.this.getClass().getSimpleName(), "going to update rss");
                    }
                    updateRSSDataOnAsyncTask();
                }
            }
        }
    };

    /**
     * The state is set before listeners are called, so a listener that registers another one
     * during the callback sees the new state.
     */
    private void notifyOnPreRSSUpdate() {
        currentFeedState = RSSDataState.PRE_UPDATE;
        for (RSSUpdateListener listener : listeners) {
            listener.onPreRSSUpdate();
        }
    }

    private void notifyOnRSSUpdated(RSSFeed rssFeed) {
        currentFeedState = RSSDataState.UPDATED;
        for (RSSUpdateListener listener : listeners) {
            listener.onRSSUpdated(rssFeed);
        }
    }

    private void notifyOnRSSUpdateFailed() {
        currentFeedState = RSSDataState.UPDATE_FAILED;
        for (RSSUpdateListener listener : listeners) {
            listener.onRSSUpdateFailed();
        }
    }

    protected void logError(String message, Throwable e) {
        if (WxAppConfigInfo.DEBUG) {
            Log.e(this.getClass().getSimpleName(), message, e);
        }
    }
}
