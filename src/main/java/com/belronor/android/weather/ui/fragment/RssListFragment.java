/*
 * Shows an RSS feed as a list under a header holding the station logo and the feed title, and
 * opens a details page when an item is tapped. initializeContent reads the feed URL and a
 * description line limit from a settings tab, builds the list, and points the shared RSS data
 * provider at the URL with a one-hour polling interval. Provider callbacks arrive only between
 * onStart and onStop, and configuration overrides only between onCreate and onDestroy. Those
 * callbacks drive the progress indicator, the empty-view text, a retry dialog on failure, and a
 * refill of the adapter when a new feed object arrives.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

import com.belronor.android.framework.settings.Tab;
import com.belronor.android.framework.settings.WxAppConfigurationManager;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.settings.skins.SkinHelper;
import com.belronor.android.framework.settings.skins.TextFont;
import com.belronor.android.framework.settings.skins.VideoListView;
import com.belronor.android.framework.ui.utils.WxAppComponentsProvider;
import com.belronor.android.framework.wxdata.rss.RSSDataProvider;
import com.belronor.android.framework.wxdata.rss.RSSFeed;
import com.belronor.android.framework.wxdata.rss.RSSItem;
import com.belronor.android.framework.wxdata.rss.RSSUpdateListener;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

import java.util.ArrayList;
import java.util.List;

public class RssListFragment extends MapAppFragment
	implements RSSUpdateListener, WxAppConfigurationManager.OverrideConfigUpdateListener
{
	/**
	 * 1 * 60 * 60 * 1000 = 3,600,000 ms; the interval goes to the provider together with the feed
	 * URL each time it is configured.
	 */
	private static final long POLLING_INTERVAL = 1 * 60 * 60 * 1000; // 1 hour

	private static final String URL_PARAMETER_KEY = "URL";
	private static final String URL_PARAMETER_NUMBER_OF_LINES = "NumberOfLines";

	/**
	 * Id passed to dialogHelper and matched in createDialog to build the failure dialog.
	 */
	private static final int DIALOG_RSS_UPDATE_FAILED = 1;

	/**
	 * Key that pairs startProgress with stopProgress calls on the progress controller; being
	 * static, every instance of this fragment uses the same key.
	 */
	private static final Object RSS_FEED_DOWNLOAD_TASK = new Object();

	private static final String TAG = RssListFragment.class.getSimpleName();

	/**
	 * Fallback handed to intValue together with the NumberOfLines parameter.
	 */
	private static final int DEFAULT_MAX_ITEM_LINES = 4;

	/**
	 * Set in initRssDataProvider, so onStart, onStop and the retry button rely on
	 * initializeContent having run first.
	 */
	protected RSSDataProvider rssDataProvider;

	protected ListView rssListView;

	/**
	 * Last feed applied to the list; onRSSUpdated compares incoming feeds against it by reference.
	 */
	private RSSFeed feed;

	private TextView rssHeaderTitle;

	private RSSItemAdapter adapter;

	private TextView notificationLabel;

	/**
	 * Cap on the visible lines of each item's description, applied in RSSItemAdapter.getView.
	 */
	protected int maxItemLines;

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_rss_list;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Paired with the unregister in onDestroy so override updates stop once the fragment is
		// destroyed.
		getWxAppConfigurationManager().registerOverrideConfigListener( this );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with unregisterListener in onStop, so feed callbacks only touch the views while
		// the fragment is started.
		rssDataProvider.registerListener( this );
	}

	@Override
	public void onStop()
	{
		super.onStop();
		rssDataProvider.unregisterListener( this );
		// Stops the indicator here too, otherwise a download still running at stop would leave it
		// spinning with no callback to end it.
		getWxAppComponentsProvider().getProgressIndicatorController().stopProgress( RSS_FEED_DOWNLOAD_TASK );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getWxAppConfigurationManager().unregisterOverrideConfigListener( this );
	}

	@Override
	protected void initializeContent( LayoutInflater inflater, View content )
	{
		// tab 10 holds the RSS feed settings
		Tab rssTab = ( (WeatherApp)mapApp ).getSettingsAccessor().getTabs().get( 10 );
		// The parameter string is parsed to an int with DEFAULT_MAX_ITEM_LINES (4) as the
		// fallback; this value is read only here, not on config updates.
		maxItemLines = WxAppParserUtils.intValue( rssTab.getParameter( URL_PARAMETER_NUMBER_OF_LINES ),
			DEFAULT_MAX_ITEM_LINES );
		String feedUrl = rssTab.getParameter( URL_PARAMETER_KEY );
		// The list, adapter and labels are built before the provider is configured because the
		// listener callbacks write to them.
		initRSSListView( inflater, content );
		initRssDataProvider( feedUrl );
	}

	@Override
	protected int getViewForBackground()
	{
		return R.id.background_holder;
	}

	@Override
	public IApplicationScreenDetails getScreenDetails()
	{
		return ApplicationScreenDetails.RSS;
	}

	private void initRSSListView( LayoutInflater inflater, View content )
	{
		rssListView = (ListView)content.findViewById( R.id.rss_list );
		rssListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick( AdapterView<?> av, View view, int position, long id )
			{
				// position counts the header row, so the item is fetched through the ListView,
				// which maps past the header; adapter.getItem(position) would be off by one.
				RSSItem rssItem = (RSSItem)rssListView.getItemAtPosition( position );
				Bundle args = new Bundle( 1 );
				args.putSerializable( "rss_details_url", rssItem.getUrl() );
				// The title passed on is the item's toString, the same text ArrayAdapter shows in
				// the row title.
				args.putSerializable( "rss_details_title", rssItem.toString() );
				// 1002 is the RSS details page
				componentsProvider.getNavigator().navigateTo( 1002, args );
			}

		} );

		LinearLayout header = (LinearLayout)inflater.inflate( R.layout.video_list_header, null );
		ImageView logo = (ImageView)header.findViewById( R.id.video_list_logo );
		logo.setImageResource( ( (WeatherApp)mapApp ).getStationConfig().logo );
		rssHeaderTitle = (TextView)header.findViewById( R.id.video_list_header );

		// Added as not selectable, so taps on the header never reach the item listener; it is
		// added before setAdapter, which older ListView versions require.
		rssListView.addHeaderView( header, null, false );

		VideoListView listViewSettings = ( (WeatherApp)mapApp ).getSettingsAccessor().getSkinSettings()
			.getVideoListView();
		// Skin settings are optional; without them the header keeps its layout's font and
		// background.
		if ( listViewSettings != null )
		{
			TextFont headerTextFont = listViewSettings.getHeaderTextFont();
			if ( headerTextFont != null )
			{
				SkinHelper.applyFontConfig( headerTextFont, rssHeaderTitle );
			}

			GradientDrawable headerBackground = (GradientDrawable)header.getBackground();
			headerBackground.setColor( listViewSettings.getHeaderBackgroundColor() );
		}

		notificationLabel = (TextView)content.findViewById( android.R.id.empty );
		// The label is shown while the adapter is empty, and the callbacks switch its text between
		// the loading message and the no-entries message.
		rssListView.setEmptyView( notificationLabel );

		adapter = new RSSItemAdapter( getActivity() );
		rssListView.setAdapter( adapter );
	}

	private void initRssDataProvider( String feedUrl )
	{
		rssDataProvider = getWxAppComponentsProvider().getRSSDataProvider();
		rssDataProvider.updateConfiguration( feedUrl, POLLING_INTERVAL );
	}

	private void updateWithData( RSSFeed feed )
	{
		// A null feed is treated like a feed with no items.
		List<RSSItem> items = ( feed == null ) ? null : feed.getItems();

		if ( !adapter.isEmpty() )
		{
			// Old items are always dropped first, so a feed with fewer entries never leaves stale
			// rows.
			adapter.clear();
		}

		// With no items the title is cleared and the list stays empty, so the empty-view label
		// shows.
		if ( items != null && !items.isEmpty() )
		{
			rssHeaderTitle.setText( feed.getTitle() );
			for ( RSSItem item : items )
			{
				// Each add refreshes the list through the ArrayAdapter's default change
				// notification.
				adapter.add( item );
			}
		}
		else
		{
			rssHeaderTitle.setText( null );
		}

	}

	@Override
	public void onRSSUpdated( RSSFeed rssFeed )
	{
		getWxAppComponentsProvider().getProgressIndicatorController().stopProgress( RSS_FEED_DOWNLOAD_TASK );
		// The no-entries text only becomes visible if the list ends up empty.
		notificationLabel.setText( R.string.rss_no_blog_entries_available );

		// Reference check: delivering the same feed object again skips the rebuild, while a new
		// object with identical content still rebuilds the list.
		if ( feed != rssFeed )
		{
			feed = rssFeed;
			updateWithData( rssFeed );
		}

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.belronor.android.framework.wxdata.rss.RSSUpdateListener#onPreRSSUpdate()
	 */
	@Override
	public void onPreRSSUpdate()
	{
		// Any earlier failure dialog is closed before a new attempt, so it does not sit over the
		// loading state.
		dialogHelper.dismissDialog( DIALOG_RSS_UPDATE_FAILED );
		notificationLabel.setText( R.string.loading_blog_entries_list );
		getWxAppComponentsProvider().getProgressIndicatorController().startProgress( RSS_FEED_DOWNLOAD_TASK );
	}

	@Override
	public void onRSSUpdateFailed()
	{
		getWxAppComponentsProvider().getProgressIndicatorController().stopProgress( RSS_FEED_DOWNLOAD_TASK );
		notificationLabel.setText( R.string.rss_no_blog_entries_available );
		// The label text is changed before the dialog opens, so after the dialog is dismissed an
		// empty list reads as having no entries.
		dialogHelper.showDialog( DIALOG_RSS_UPDATE_FAILED );
	}

	@Override
	public Dialog createDialog( int id, Bundle args )
	{
		// The superclass result is not used; ids other than DIALOG_RSS_UPDATE_FAILED return null.
		super.createDialog( id, args );

		Dialog dialog = null;

		switch ( id )
		{
			case DIALOG_RSS_UPDATE_FAILED:
				dialog = createRssUpdateFailedDialog();
				break;
			default:
				if ( WxAppConfigInfo.DEBUG )
				{
					Log.w( TAG, "createDialog: unknown id  = " + id );
				}
				break;
		}
		return dialog;
	}

	private Dialog createRssUpdateFailedDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage( getString( R.string.failed_get_available_blog_entries ) );
		builder.setCancelable( true );
		builder.setPositiveButton( com.knbc.android.weather.R.string.button_retry, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				// Retry calls forceUdpate on the same provider this fragment configured.
				rssDataProvider.forceUdpate();
			}
		} );
		builder.setNegativeButton( com.knbc.android.weather.R.string.button_cancel,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.cancel();
				}
			} );
		return builder.create();
	}

	@Override
	public void onAppConfigUpdated( WxAppSettingsAccessor settingsAccessor )
	{
		// The same tab index as initializeContent; only the URL is re-applied here, so
		// maxItemLines keeps its value from when the content was built.
		Tab rssTab = settingsAccessor.getTabs().get( 10 );

		if ( rssTab != null )
		{
			String feedUrl = rssTab.getParameter( URL_PARAMETER_KEY );
			rssDataProvider.updateConfiguration( feedUrl, POLLING_INTERVAL );
		}

	}

	private WxAppComponentsProvider getWxAppComponentsProvider()
	{
		return componentsProvider;
	}

	private WxAppConfigurationManager getWxAppConfigurationManager()
	{
		return componentsProvider.getConfigManager();
	}

	/**
	 * Non-static inner class, so getView reads the enclosing fragment's maxItemLines at render
	 * time.
	 */
	class RSSItemAdapter extends ArrayAdapter<RSSItem>
	{

		public RSSItemAdapter( Context context )
		{
			// ArrayAdapter binds each item's toString to rss_item_title; the backing list is a
			// fresh mutable ArrayList so add and clear work.
			super( context, R.layout.rss_list_item, R.id.rss_item_title, new ArrayList<RSSItem>() );
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// The superclass reuses convertView when given and fills the title; the cast expects
			// the row layout's root to be a LinearLayout.
			LinearLayout itemView = (LinearLayout)super.getView( position, convertView, parent );

			RSSItem item = getItem( position );
			// Set on every call because a recycled row may carry the other selector from its
			// previous position.
			itemView.setBackgroundDrawable( getItemSelector( position ) );
			TextView detailsTextView = (TextView)itemView.findViewById( R.id.rss_item_details );
			// Visibility is set in both branches because a recycled row may have been hidden or
			// shown for an earlier item.
			if ( item.getDescription() == null )
			{
				detailsTextView.setVisibility( View.GONE );
			}
			else
			{
				detailsTextView.setVisibility( View.VISIBLE );
				detailsTextView.setText( item.getDescription() );
				detailsTextView.setMaxLines( maxItemLines );
			}
			return itemView;
		}

		private Drawable getItemSelector( int position )
		{
			// getCount counts only feed items, not the header; with 5 items, position 4 gets the
			// last-item selector and 0 to 3 the middle one.
			int lastItem = getCount() - 1;
			return ( position == lastItem ) ? getContext().getResources().getDrawable(
				R.drawable.white_list_panel_last_item_selector ) : getContext().getResources().getDrawable(
				R.drawable.white_list_panel_middle_item_selector );
		}

	}

}
