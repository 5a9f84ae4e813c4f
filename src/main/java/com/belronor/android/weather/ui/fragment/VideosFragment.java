/*
 * Lists the videos of the configured MRSS feed and starts an external player for the one tapped.
 * The feed provider is created from the settings and re-created only when it is missing. Its
 * listener is registered from onStart to onStop. Feed callbacks drive the progress indicator, the
 * empty-list text, the failure dialog and the adapter contents. For Brightcove items, a background
 * task resolves the playable address before the player intent is sent. That task is cancelled in
 * onStop, so no player starts after the screen stops.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belronor.android.framework.settings.MRSSVideoSettings;
import com.belronor.android.framework.settings.WxAppConfigurationManager;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.settings.skins.SkinHelper;
import com.belronor.android.framework.settings.skins.TextFont;
import com.belronor.android.framework.settings.skins.VideoListView;
import com.belronor.android.framework.ui.utils.WxAppComponentsProvider;
import com.belronor.android.framework.wxdata.rss.RSSFeed;
import com.belronor.android.framework.wxdata.rss.RSSItem;
import com.belronor.android.framework.wxdata.rss.RSSUpdateListener;
import com.belronor.android.framework.wxdata.rss.mrss.MRSSContent;
import com.belronor.android.framework.wxdata.rss.mrss.MRSSDataProvider;
import com.belronor.android.framework.wxdata.rss.mrss.MRSSItem;
import com.belronor.android.framework.wxdata.rss.mrss.MRSSThumbnail;
import com.belronor.android.framework.wxdata.rss.mrss.bc.BrightcoveMRSSItem;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;
import com.brightcove.mobile.mediaapi.model.Rendition;
import com.brightcove.mobile.mediaapi.model.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Video tab: lists the items of the configured MRSS feed under a header with the station logo and
 * feed title. A tapped video is handed to a video player through an ACTION_VIEW intent. In
 * Brightcove mode the video's file is looked up by its title id first, preferring the rendition
 * nearest to RECOMMENDED_VIDEO_ENC_RATE.
 */
public class VideosFragment extends MapAppFragment
    implements RSSUpdateListener, WxAppConfigurationManager.OverrideConfigUpdateListener {

    private static final String TAG = VideosFragment.class.getSimpleName();

    /**
     * Dialog id handled by createDialog, dismissed when a new feed download starts and shown when
     * one fails.
     */
    private static final int DIALOG_VIDEOS_UPDATE_FAILED = 1;

    /**
     * Key of the feed download for the progress indicator; the video lookup uses its own.
     */
    private static final Object MRSS_FEED_DOWNLOAD_TASK = new Object();
    /**
     * Separate keys let the feed download and the video lookup run their indicators independently,
     * so stopping one does not hide the other.
     */
    private static final Object VIDEO_LOOKUP_TASK = new Object();

    /**
     * Null while the config names no video feed.
     */
    private MRSSDataProvider videoDataProvider;

    private ListView videoListView;

    private TextView videoHeaderTitle;

    private TextView notificationLabel;

    private VideoItemAdapter adapter;

    private RSSFeed feed;

    /**
     * Set while a Brightcove lookup runs and cleared when it posts its result or is cancelled, so
     * at most one lookup is active.
     */
    private VideoLookupTask videoLookupTask;

    @Override
    protected int getLayout() {
        return R.layout.fragment_videos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime rather than the visible period, so a config
        // change made while stopped is still applied; onAppConfigUpdated guards against the
        // content not yet existing.
        getWxAppConfigurationManager().registerOverrideConfigListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWxAppConfigurationManager().unregisterOverrideConfigListener(this);
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        initVideoListView(inflater, content);
        // Runs before onStart, so a provider created here is registered by onStart rather than by
        // updateVideoSettings.
        updateVideoSettings(((WeatherApp) mapApp).getSettingsAccessor().getMrssVideo());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stays null when the config names no feed; the list then shows only the empty notice.
        if (videoDataProvider != null) {
            videoDataProvider.registerListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoDataProvider != null) {
            videoDataProvider.unregisterListener(this);
        }
        if (videoLookupTask != null) {
            // Cancelling keeps onPostExecute from running, so a lookup finishing after the screen
            // is hidden does not launch a player.
            videoLookupTask.cancel(true);
            videoLookupTask = null;
        }
        // No callback will stop the indicators once unregistered.
        getWxAppComponentsProvider().getProgressIndicatorController().stopProgress(MRSS_FEED_DOWNLOAD_TASK);
        getWxAppComponentsProvider().getProgressIndicatorController().stopProgress(VIDEO_LOOKUP_TASK);
    }

    @Override
    protected int getViewForBackground() {
        return R.id.background_holder;
    }

    @Override
    public IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.MRSS;
    }

    private void initVideoListView(LayoutInflater inflater, View content) {
        videoListView = (ListView) content.findViewById(R.id.video_list);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // The header row is not selectable, so position always names a video.
                playVideo((MRSSItem) videoListView.getItemAtPosition(position));
            }
        });

        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.video_list_header, null);
        ImageView logo = (ImageView) header.findViewById(R.id.video_list_logo);
        logo.setImageResource(((WeatherApp) mapApp).getStationConfig().logo);
        videoHeaderTitle = (TextView) header.findViewById(R.id.video_list_header);
        // The header is added before setAdapter, as older ListView versions require, and is passed
        // as not selectable.
        videoListView.addHeaderView(header, null, false);

        VideoListView listViewSettings = ((WeatherApp) mapApp).getSettingsAccessor().getSkinSettings()
                .getVideoListView();
        if (listViewSettings != null) {
            TextFont headerTextFont = listViewSettings.getHeaderTextFont();
            if (headerTextFont != null) {
                SkinHelper.applyFontConfig(headerTextFont, videoHeaderTitle);
            }
            // The header layout's background must be a GradientDrawable, or this cast fails; only
            // its fill colour is replaced.
            GradientDrawable headerBackground = (GradientDrawable) header.getBackground();
            headerBackground.setColor(listViewSettings.getHeaderBackgroundColor());
        }

        notificationLabel = (TextView) content.findViewById(android.R.id.empty);
        notificationLabel.setText(R.string.no_videos_available);
        // The empty view is shown whenever the adapter has no items; its text switches between
        // loading and no-videos in the feed callbacks.
        videoListView.setEmptyView(notificationLabel);

        adapter = new VideoItemAdapter(getActivity());
        videoListView.setAdapter(adapter);
    }

    /**
     * A config without a video feed leaves the list empty.
     */
    private void updateVideoSettings(MRSSVideoSettings videoSettings) {
        if (videoSettings == null || videoSettings.getUrl() == null) {
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "no video feed configured");
            return;
        }
        // The provider is built once; later config changes reconfigure the same instance, so its
        // registered listener is kept.
        if (videoDataProvider == null) {
            videoDataProvider = new MRSSDataProvider();
            videoDataProvider.updateConfiguration(videoSettings);
            // When a config update creates the provider while the screen is already showing,
            // onStart has passed and will not register it, so it registers here.
            if (isResumed()) {
                videoDataProvider.registerListener(this);
            }
        } else {
            videoDataProvider.updateConfiguration(videoSettings);
        }
    }

    @Override
    public void onAppConfigUpdated(WxAppSettingsAccessor settingsAccessor) {
        // The listener is registered in onCreate, before the content exists.
        if (adapter != null) {
            updateVideoSettings(settingsAccessor.getMrssVideo());
        }
    }

    @Override
    public void onPreRSSUpdate() {
        // A retry or automatic update hides a failure dialog still on screen from the previous
        // attempt.
        dialogHelper.dismissDialog(DIALOG_VIDEOS_UPDATE_FAILED);
        notificationLabel.setText(R.string.loading_videos_list);
        getWxAppComponentsProvider().getProgressIndicatorController().startProgress(MRSS_FEED_DOWNLOAD_TASK);
    }

    @Override
    public void onRSSUpdated(RSSFeed rssFeed) {
        getWxAppComponentsProvider().getProgressIndicatorController().stopProgress(MRSS_FEED_DOWNLOAD_TASK);
        notificationLabel.setText(R.string.no_videos_available);
        // Identity check: the provider delivering the same feed object again leaves the list
        // untouched. Any new object rebuilds it, even with equal contents.
        if (feed != rssFeed) {
            feed = rssFeed;
            updateWithData(rssFeed);
        }
    }

    @Override
    public void onRSSUpdateFailed() {
        getWxAppComponentsProvider().getProgressIndicatorController().stopProgress(MRSS_FEED_DOWNLOAD_TASK);
        notificationLabel.setText(R.string.no_videos_available);
        // The list keeps whatever feed it showed before; only the dialog reports the failure and
        // offers a retry.
        dialogHelper.showDialog(DIALOG_VIDEOS_UPDATE_FAILED);
    }

    private void updateWithData(RSSFeed feed) {
        // A null feed or a feed with no items empties both the list and the header title, leaving
        // only the empty notice.
        List<RSSItem> items = (feed == null) ? null : feed.getItems();
        adapter.clear();
        if (items != null && !items.isEmpty()) {
            videoHeaderTitle.setText(feed.getTitle());
            for (RSSItem item : items) {
                // Every feed item is cast to MRSSItem, so the provider's feed must contain only
                // MRSS items.
                adapter.add((MRSSItem) item);
            }
        } else {
            videoHeaderTitle.setText(null);
        }
    }

    /**
     * A Brightcove item is looked up by its title id; any other item plays its media content.
     */
    private void playVideo(MRSSItem item) {
        // A title id of 0 means no Brightcove lookup; such items play their media content
        // directly, like plain MRSS items.
        if (item instanceof BrightcoveMRSSItem && ((BrightcoveMRSSItem) item).getTitleId() != 0) {
            if (videoLookupTask != null) {
                // A new tap replaces a running lookup, so only the last tapped video starts a
                // player.
                videoLookupTask.cancel(true);
            }
            videoLookupTask = new VideoLookupTask(item);
            videoLookupTask.execute(((BrightcoveMRSSItem) item).getTitleId());
        } else {
            startPlayer(getContentUrl(item), item.getTitle());
        }
    }

    private String getContentUrl(MRSSItem item) {
        MRSSContent content = item.getContent();
        return content == null ? null : content.getUrl();
    }

    private void startPlayer(String url, String title) {
        // A null or empty address shows the "unable to play" toast instead of sending an intent no
        // app can handle.
        if (url == null || "".equals(url)) {
            Toast.makeText(getActivity(), R.string.video_unable_to_play, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), WxAppUtilStatics.VIDEO_MIME_TYPE);
        try {
            startActivity(intent);
            // Analytics records a play only once an app has accepted the intent; a missing player
            // skips it and shows the toast.
            IAnalyticsProvider analyticsProvider = componentsProvider.getAnalyticsProvider();
            if (analyticsProvider != null) {
                analyticsProvider.onVideoPlayed(url, title);
            }
        } catch (ActivityNotFoundException e) {
            if (WxAppConfigInfo.DEBUG) Log.d(TAG, "no video player for " + url);
            Toast.makeText(getActivity(), R.string.video_unable_to_play, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The rendition whose encoding rate is nearest to the recommended one, else the video's own
     * file; null when the video has neither.
     */
    private static String chooseVideoUrl(Video video) {
        String url = null;
        List<Rendition> renditions = video.getRenditions();
        if (renditions != null) {
            long bestDistance = Long.MAX_VALUE;
            for (Rendition rendition : renditions) {
                // The difference is taken in long. If the recommended rate were 800000, renditions
                // at 500000 and 1200000 give distances 300000 and 400000, so the first wins.
                // Because of the strict comparison, the earlier of two equal distances wins.
                long distance = Math.abs((long) rendition.getEncodingRate()
                        - WxAppUtilStatics.RECOMMENDED_VIDEO_ENC_RATE);
                // Renditions without an address are skipped whatever their rate, so the fallback
                // file is used only when none has one.
                if (rendition.getUrl() != null && distance < bestDistance) {
                    bestDistance = distance;
                    url = rendition.getUrl();
                }
            }
        }
        return url != null ? url : video.getFlvUrl();
    }

    /**
     * Looks the Brightcove video up off the UI thread; a failed lookup falls back to the item's
     * media content.
     */
    private class VideoLookupTask extends AsyncTask<Long, Void, String> {

        private final MRSSItem item;

        VideoLookupTask(MRSSItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            getWxAppComponentsProvider().getProgressIndicatorController().startProgress(VIDEO_LOOKUP_TASK);
        }

        @Override
        protected String doInBackground(Long... titleIds) {
            // The provider exists here, since the tapped item came from its feed. A failed lookup
            // yields null, and onPostExecute then falls back to the item's content address.
            Video video = videoDataProvider.findVideoById(titleIds[0]);
            return video == null ? null : chooseVideoUrl(video);
        }

        @Override
        protected void onPostExecute(String url) {
            getWxAppComponentsProvider().getProgressIndicatorController().stopProgress(VIDEO_LOOKUP_TASK);
            // Cleared before starting the player, so playVideo does not cancel a task that has
            // already finished.
            videoLookupTask = null;
            startPlayer(url != null ? url : getContentUrl(item), item.getTitle());
        }
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        // The return value of the parent's createDialog is ignored. Any id other than the failure
        // dialog's yields null.
        super.createDialog(id, args);
        Dialog dialog = null;
        switch (id) {
            case DIALOG_VIDEOS_UPDATE_FAILED:
                dialog = createVideosUpdateFailedDialog();
                break;
            default:
                if (WxAppConfigInfo.DEBUG) Log.w(TAG, "createDialog: unknown id  = " + id);
                break;
        }
        return dialog;
    }

    private Dialog createVideosUpdateFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.failed_get_available_videos));
        builder.setCancelable(true);
        builder.setPositiveButton(com.knbc.android.weather.R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Retry asks the provider to download again; the result returns through the usual
                // onPreRSSUpdate and onRSSUpdated or onRSSUpdateFailed callbacks.
                videoDataProvider.forceUdpate();
            }
        });
        builder.setNegativeButton(com.knbc.android.weather.R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    private WxAppComponentsProvider getWxAppComponentsProvider() {
        return componentsProvider;
    }

    private WxAppConfigurationManager getWxAppConfigurationManager() {
        return componentsProvider.getConfigManager();
    }

    /**
     * One row per video: its thumbnail, title and description.
     */
    class VideoItemAdapter extends ArrayAdapter<MRSSItem> {

        public VideoItemAdapter(Context context) {
            // Starts with its own empty list, which the adapter then owns. Rows use the item
            // layout, and the title view receives toString text from ArrayAdapter before getView
            // replaces it.
            super(context, R.layout.video_list_item, R.id.video_item_title, new ArrayList<MRSSItem>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent recycles convertView and fills the title view. The fields below are each
            // set on every call, so a reused row keeps nothing from the item it showed before.
            View itemView = super.getView(position, convertView, parent);
            MRSSItem item = getItem(position);

            TextView title = (TextView) itemView.findViewById(R.id.video_item_title);
            // Items without a title fall back to their toString text instead of leaving the row
            // blank.
            title.setText(item.getTitle() != null ? item.getTitle() : item.toString());

            TextView details = (TextView) itemView.findViewById(R.id.video_item_details);
            if (item.getDescription() == null) {
                details.setVisibility(View.GONE);
            } else {
                details.setVisibility(View.VISIBLE);
                details.setText(item.getDescription());
            }

            ImageView thumbnailView = (ImageView) itemView.findViewById(R.id.video_item_thumbnail);
            MRSSThumbnail thumbnail = item.getThumbnail();
            BitmapDrawable image = thumbnail == null ? null : thumbnail.getImage();
            if (image != null) {
                thumbnailView.setImageDrawable(image);
            } else {
                // The placeholder is set explicitly, so a recycled row never shows the previous
                // video's thumbnail.
                thumbnailView.setImageResource(R.drawable.video_thumbnail_placeholder);
            }
            return itemView;
        }
    }
}
