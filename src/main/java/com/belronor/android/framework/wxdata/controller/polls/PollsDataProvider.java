/*
 * Keeps the app's poll list in step with the server and sends the user's poll answers. A
 * PollsPollingController thread downloads polls and reports through PollPollingHandler. On success
 * the handler snapshots the old poll IDs, merges the new map into PollsDataHolder, saves the ID
 * list to SharedPreferences and notifies every PollsNotificationListener. submitAnswer keeps the
 * pending poll and answer IDs in fields, may first obtain a location (a stored one, or a fresh fix
 * through onLocationChanged guarded by a watchdog thread), then passes request parameters to
 * PollAnswerSubmissionController, whose result arrives on pollAnswerSubmissionHandler.
 */
package com.belronor.android.framework.wxdata.controller.polls;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.belronor.android.framework.settings.PollsSettings;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.ApplicationFacilities;
import com.belronor.android.framework.ui.utils.ServerActivityObject;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.polls.PollInfo;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PollsDataProvider implements LocationListener {

	private static final String TAG = PollsDataProvider.class.getSimpleName();

	/**
	 * Used to reach the default SharedPreferences, string resources and the location system
	 * service.
	 */
	private Context context = null;

	private String deviceID;
	
	private PollsPollingController pollingController;

	private PollAnswerSubmissionController submissionController;

	private boolean submitRequested = false;

	private PollsDataHolder pollsDataHolder;

	/**
	 * Location attached to the next submit: either the poll's stored location or a fresh fix from
	 * onLocationChanged; it is cleared before each new fix is requested so an old one is not sent.
	 */
	private Location locationToSubmit = null;

	/**
	 * The pending poll and answer IDs live in fields because a submit can finish later, after a
	 * location fix or in the result handler, which reads them from here.
	 */
	private String pollIDtoSubmit = null;

	private String answerIDtoSubmit = null;

	private Criteria locProviderCriteria;

	private LocationManager androidLocManager;

	/**
	 * Both listener sets are created on the first register call; null means nobody registered, so
	 * every notification loop checks for null first.
	 */
	private Set<PollsNotificationListener> pollsNotificationListeners = null;

	private Set<PollAnswerSubmissionListener> pollAnswerSubmissionListeners = null;

	/**
	 * Created with the instance, so with the no-argument Handler constructor it delivers the
	 * polling thread's messages on the thread that built this provider.
	 */
	private final PollPollingHandler pollsDataPollingHandler = new PollPollingHandler();
	/**
	 * The poll ids held before the latest download was processed, which hasNewActivePolls compares
	 * with (listeners get the holder after it was updated).
	 */
	private Set<String> pollIdsBeforeUpdate = new HashSet<String>();
	private LocationSearchThread gpsThread;

    /**
     * Receives the watchdog's timeout message: it marks the watchdog done and tells submission
     * listeners that no location fix arrived.
     */
    final Handler locationUpdatesHandler = new Handler() {
		public void handleMessage(Message msg) {

			gpsThread.setState(LocationSearchThread.STATE_DONE);

			if (pollAnswerSubmissionListeners != null) {
				for(PollAnswerSubmissionListener listener:pollAnswerSubmissionListeners){
					listener.onCurrentLocationRequestFailed();
				}
			}
		}
	};

	/**
	 * Result of PollAnswerSubmissionController: what 0 is success and 1 is failure; any other
	 * value is ignored.
	 */
	private final Handler pollAnswerSubmissionHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					// Saves the answer locally from the pending-ID fields as they stand when the
					// message arrives.
					pollsDataHolder.savePollAnswer(pollIDtoSubmit, answerIDtoSubmit);
					if (pollAnswerSubmissionListeners != null) {
						for (PollAnswerSubmissionListener listener : pollAnswerSubmissionListeners) {
							listener.onSubmitCompleted();
						}
					}
					break;
				case 1:
					if (pollAnswerSubmissionListeners != null) {
						for (PollAnswerSubmissionListener listener : pollAnswerSubmissionListeners) {
							listener.onSubmitFailed();
						}
					}
					break;
				}
			}
			catch (Exception e){
				Log.e(TAG, "Poll answer submit task error: error message - " + e.getMessage());
			}
		}
	};

	public PollsDataProvider(Context context, String deviceId, PollsSettings settings) {
		super();
		this.context = context;
		this.deviceID = deviceId;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// State holder backed by the default SharedPreferences: the answer is stored under the
		// poll ID itself, the location under the poll ID plus "_location".
		pollsDataHolder = new PollsDataHolder(new PollsDataHolder.PollsStateHolder() {
			
			private static final String LOCATION_TAG = "_location";

			
			// Serializes as a JSON array [id, latitude, longitude, type code]; returns null if
			// JSONException is thrown while building it.
			private String getLocationStringRepresentation(Location location) {
				JSONArray ja = new JSONArray();
				String s = null;
				try {
					ja.put(location.getId());
					ja.put(location.getLatitude());
					ja.put(location.getLongitude());
					ja.put(getLocationLatLngType(location));
				} catch (JSONException e) {
					return s;
				}
				s = ja.toString();
				return s;
			}
			
			// Reverses getLocationStringRepresentation; null or empty input and any parse error
			// give null, and fields not in the array become empty strings.
			private Location getLocationFromString(String serializedLocation) {
				Location location;
				if(TextUtils.isEmpty(serializedLocation)){
					location = null;
				}
				else {
					try{
						JSONArray ja = new JSONArray(serializedLocation);
						location = new Location(ja.getString(0), "", ja.getDouble(1), ja.getDouble(2), "", "", "", "", "", false);
						location.setSearchWay(getLocationLatLngTypeFromInt(ja.getInt(3)));
					}
					catch (Exception e) {
						if(WxAppConfigInfo.DEBUG)
							Log.e(TAG, "Polls view states restore error - " + e.getMessage());
						location = null;
					}
				}
				return location;
			}
			
			@Override
			public void setPollAnswer(String pollID, String answerID) {
				prefs.edit().putString(pollID, answerID).commit();
			}
			
			@Override
			public String getPollAnswer(String pollID) {
				return prefs.getString(pollID, null);
			}
			
			@Override
			public void clearPollAnswer(String pollID) {
				prefs.edit().remove(pollID).commit();
				// Clearing removes both the answer key and the location key of the poll.
				prefs.edit().remove(pollID + LOCATION_TAG).commit();
			}
			
			@Override
			public void setPollLocation(String pollID, Location location) {
				String value = null;
				if(location != null)
					value = getLocationStringRepresentation(location);
				// A null location stores a null value, which SharedPreferences treats as removing
				// the key.
				prefs.edit().putString(pollID + LOCATION_TAG, value).commit();				
			}
			
			@Override
			public Location getPollLocation(String pollID) {
				return getLocationFromString(prefs.getString(pollID + LOCATION_TAG, null));
			}
		});

		pollingController = new PollsPollingController(settings);

		submissionController = new PollAnswerSubmissionController(settings, pollAnswerSubmissionHandler);

		// Restored IDs count as already known, so the first download after start reports only
		// polls not seen in the last session.
		restorePollsData();

	}
	
	public boolean isSubmitRequested() {
		return submitRequested;
	}

	public void setSubmitRequested(boolean submitRequested) {
		this.submitRequested = submitRequested;
	}

	public PollsDataHolder getPollsDataHolder() {
		return pollsDataHolder;
	}
	
	/**
	 * True only if the new data has a poll ID absent from the map as it was before the latest
	 * download; polls that disappeared are ignored.
	 */
	public boolean hasNewActivePolls(PollsDataHolder newPollsDataHolder) {
		// For example, IDs before {a, b} and new {b} give false; new {b, c} give true at c.
		for (String newKey : newPollsDataHolder.getAllPollInfos().keySet()) {
			if (!pollIdsBeforeUpdate.contains(newKey)) {
				return true;
			}
		}
		return false;
	}

	public void requestDataInvalidate() {
		// Setting the flag makes the handler drop the result of a download already under way; the
		// forced download's own PRE_UPDATE clears it again before its result arrives.
		synchronized(pollingController) {
			pollsDataPollingHandler.forceUpdateStarted = true;
			pollingController.updatePollsData();
		}
	}

	public void initPollsPolling() {
		synchronized (pollingController) {
			// The handler must be set before the thread starts, since postMessage discards
			// messages while no handler is set.
			pollingController.setDataPollingHandler(pollsDataPollingHandler);
			pollingController.initPollsPollingIfNeeded();
		}
	}

	public void suspendPollsPolling() {
		synchronized (pollingController) {
			pollingController.suspendPollsPolling();
		}
	}

	public void resumePollsPolling() {
		synchronized (pollingController) {
			pollingController.resumePollsPolling();
		}
	}

	public void releasePollsPollingThread() {
		// Interrupting the thread ends it, and it then posts UPDATE_FAILED.
		synchronized (pollingController) {
			pollingController.releasePollsPollingThread();
		}
	}

	public void registerPollsNotificationListener(PollsNotificationListener listener) {
		if (pollsNotificationListeners == null) {
			pollsNotificationListeners = new HashSet<PollsNotificationListener>();
		}
		pollsNotificationListeners.add(listener);
	}

	public void unRegisterPollsNotificationListener(PollsNotificationListener listener) {
		if (pollsNotificationListeners != null) {
			pollsNotificationListeners.remove(listener);
		}
	}

	public void registerPollAnswerSubmissionListener(PollAnswerSubmissionListener listener) {
		if (pollAnswerSubmissionListeners == null) {
			pollAnswerSubmissionListeners = new HashSet<PollAnswerSubmissionListener>();
		}
		pollAnswerSubmissionListeners.add(listener);
	}

	public void unRegisterPollAnswerSubmissionListener(PollAnswerSubmissionListener listener) {
		if (pollAnswerSubmissionListeners != null) {
			pollAnswerSubmissionListeners.remove(listener);
		}
	}

	/**
	 * Persists only the poll IDs, as a JSON array under the poll_info_key resource string, for
	 * restorePollsData to read back.
	 */
	private void preservePollsViewInfo() {
		PreferenceManager.getDefaultSharedPreferences(context)
		.edit()
		.putString(
				context.getString(R.string.poll_info_key),
				createJSONArrayFromMergedPolls().toString()).commit();
	}

	private JSONArray createJSONArrayFromMergedPolls() {
		JSONArray ja = new JSONArray();
		Set<String> pollsData = pollsDataHolder.getAllPollInfos().keySet();
		Iterator<String> iter = pollsData.iterator();
		while (iter.hasNext()) {
			ja.put(iter.next());
		}
		return ja;
	}

	/**
	 * Puts every saved ID into the map with a null PollInfo; a parse error is logged in debug
	 * builds and keeps the IDs read before it.
	 */
	private void restorePollsData() {
		String pollsData = PreferenceManager.getDefaultSharedPreferences(
				context).getString(
						context.getString(R.string.poll_info_key), "");

		if (!TextUtils.isEmpty(pollsData)) {
			try {
				JSONArray ja = new JSONArray(pollsData);
				for (int i = 0; i < ja.length(); i++) {
					pollsDataHolder.getAllPollInfos().put(ja.getString(i), null);
				}
			} catch (Exception e) {
				if (WxAppConfigInfo.DEBUG)
					Log.e(TAG,
							"Polls view states restore error - "
									+ e.getMessage());
			}
		}
	}

	/**
	 * Null arguments are only logged; otherwise listeners get onSubmitStarted before any location
	 * work or network call.
	 */
	public void submitAnswer(PollInfo pollInfo, String answerID) {
		if(pollInfo != null && answerID != null) {

			if(pollAnswerSubmissionListeners != null) {
				for(PollAnswerSubmissionListener listener:pollAnswerSubmissionListeners) {
					listener.onSubmitStarted();
				}
			}

			pollIDtoSubmit = pollInfo.getPollId();
			answerIDtoSubmit = answerID;

			PollInfo info = pollsDataHolder.getAllPollInfos().get(pollIDtoSubmit);
			
			if(null != info )
			{
				// The timestamp is set on the holder's own instance for this ID, which may be a
				// different object from the pollInfo argument.
				info.setAnsweredTimeStamp(ServiceUtils.getCurrentTimeMs());
			}
			
			// Location not required, or required with none stored: submit without location; stored
			// location whose id is "request_location": get a device fix first and submit from
			// onLocationChanged; any other stored location: submit it.
			if(pollInfo.isLocationRequired()) {
				Location loc = pollsDataHolder.getPollLocation(pollIDtoSubmit);
				if(loc != null) {
					// The current device position has to be resolved before submitting
					if("request_location".equalsIgnoreCase(loc.getId())){
						initLocationManager();
						requestForLocationUpdate();
					}
					else {
						locationToSubmit = loc;
						submit(pollIDtoSubmit, answerID, true);
					}
				}
				else {
					submit(pollIDtoSubmit, answerID, false);
				}
			}
			else
			{
				submit(pollIDtoSubmit, answerID, false);
			}
		}
		else {
			if(WxAppConfigInfo.DEBUG)
				Log.e(TAG, "submitAnswer :: Submitting poll answer error: pollInfo and answerID can't be null");
		}

	}

	/**
	 * Codes GPS as 1, ZIP_CODE as 2, CITY_ID as 3; any other search way also gives 1, so an
	 * UNKNOWN location reads back as GPS.
	 */
	private int getLocationLatLngType(Location location) {
		int latLngType = 1;
		switch(location.getSearchWay()) {
		case GPS:
			latLngType = 1;
			break;
		case ZIP_CODE:
			latLngType = 2;
			break;
		case CITY_ID:
			latLngType = 3;
			break;
		}
		return latLngType;
	}

	/**
	 * Any code other than 1, 2 or 3 gives UNKNOWN.
	 */
	private Location.SearchWay getLocationLatLngTypeFromInt(int latLngType) {
		Location.SearchWay way;
		switch(latLngType) {
		case 1:
			way = Location.SearchWay.GPS;
			break;
		case 2:
			way = Location.SearchWay.ZIP_CODE;
			break;
		case 3:
			way = Location.SearchWay.CITY_ID;
			break;
		default:
			way = Location.SearchWay.UNKNOWN;
			break;
		}
		return way;
	}

	/**
	 * Always sends questionId, answerId and deviceId; lat, lng and latLngType are added only when
	 * useLocation is true and a location is set.
	 */
	private void submit(String pollID, String answerID, boolean useLocation) {

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

		params.add(new Pair<String, String>("questionId", pollID));
		params.add(new Pair<String, String>("answerId", answerID));
		params.add(new Pair<String, String>("deviceId", deviceID));

		if(useLocation && (this.locationToSubmit != null)) {
			// The location sent is also saved for the poll, so a later submit for it reuses it.
			this.pollsDataHolder.setPollLocation(pollID, this.locationToSubmit);
			params.add(new Pair<String, String>("lat", String.valueOf(locationToSubmit.getLatitude())));
			params.add(new Pair<String, String>("lng", String.valueOf(locationToSubmit.getLongitude())));
			params.add(new Pair<String, String>("latLngType", String.valueOf(getLocationLatLngType(locationToSubmit))));

			if(WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "Submitting poll answer. PollID="+pollID+"; AnswerID="+answerID+
						(locationToSubmit != null ? "; Location: lat:"+locationToSubmit.getLatitude()+"; lng:"+locationToSubmit.getLongitude()+"; latlnt_type:"+getLocationLatLngType(locationToSubmit)+locationToSubmit.toString(): "" ));
			}

		}
		else {
			if(WxAppConfigInfo.DEBUG){
				Log.d(TAG, "Submitting poll answer. PollID="+pollID+"; AnswerID="+answerID+
						" with no location.");}
		}

		this.submissionController.submitPollAnswerOnAsyncTask(params);
	}

	private void requestForLocationUpdate() {

		// The true argument limits the choice to enabled providers, so null means no suitable
		// enabled provider and the failure is reported at once.
		String providerString = androidLocManager.getBestProvider(locProviderCriteria, true);

		if(providerString == null) {

			if(pollAnswerSubmissionListeners != null) {
				for(PollAnswerSubmissionListener listener:pollAnswerSubmissionListeners){
					listener.onCurrentLocationRequestFailed();
				}
			}
		}
		else {
			locationToSubmit = null;

			// Zero minimum time and distance ask for updates as often as possible; only the first
			// one is used.
			androidLocManager.requestLocationUpdates(providerString, 0, 0, this);

			gpsThread = new LocationSearchThread();
			gpsThread.start();
		}
	}

	/**
	 * Creates the LocationManager and criteria once: coarse accuracy, low power, no cost, no
	 * altitude, bearing or speed.
	 */
	private void initLocationManager(){

		if(androidLocManager == null) {
			androidLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		if (locProviderCriteria == null) {
			locProviderCriteria = new Criteria();

			locProviderCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			locProviderCriteria.setAltitudeRequired(false);
			locProviderCriteria.setBearingRequired(false);
			locProviderCriteria.setCostAllowed(false);
			locProviderCriteria.setPowerRequirement(Criteria.POWER_LOW);
			locProviderCriteria.setSpeedRequired(false);		
		}
	}

	@Override
	public void onLocationChanged(android.location.Location loc) {

		gpsThread.setState(LocationSearchThread.STATE_DONE);
		androidLocManager.removeUpdates(this);

		locationToSubmit = new Location("", "", loc.getLatitude(), loc.getLongitude(), "", "", "", "", "", false);
		locationToSubmit.setSearchWay(Location.SearchWay.GPS);
		submit(pollIDtoSubmit, answerIDtoSubmit, true);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Watchdog that gives up on a location fix: it polls its state each second until set done or
	 * the time limit passes.
	 */
	private class LocationSearchThread extends Thread  {
		public static final int STATE_DONE = 0;
		public static final int STATE_RUNNING = 1;
		int threadState;

		// Time to Sleep
		public static final int SLEEP_TIME = 1000;      //1 second

		@Override
		public void run() {
			int totalTime = 0;
			threadState = STATE_RUNNING;
			while (isThreadRunnig()) {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					Log.e("ERROR", "Thread Interrupted");
				}

				// The limit is checked after each 1000 ms sleep and before the count grows:
				// totalTime is 25000 only at the 26th check, so the timeout fires about 26 seconds
				// after start.
				if ((locationUpdatesHandler != null) && (STATE_RUNNING == threadState) && totalTime >= 25000L){
					locationUpdatesHandler.sendEmptyMessage(0);
					break; // Break if its done.. no need to continue looping
				}

				totalTime += SLEEP_TIME;
			}
			// Runs however the loop ends, so location updates stop after a fix or a timeout.
			androidLocManager.removeUpdates(PollsDataProvider.this);
		}

		private synchronized boolean isThreadRunnig(){
			return (STATE_RUNNING == threadState);
		}

		public synchronized void setState(int state){
			this.threadState = state;
		}
	}

	/**
	 * Runs on the provider's thread and turns polling-thread messages into holder updates and
	 * listener calls.
	 */
	private class PollPollingHandler extends Handler {
		
		private boolean forceUpdateStarted = false;
		
		@Override
		public void handleMessage(Message msg) {
			try {
				if (WxAppConfigInfo.DEBUG) {
					Log.d(TAG, "Polls update result : " + msg.obj);
				}
				switch (msg.what) {
				case PollsPollingController.UPDATE_SUCCESS:
					ApplicationFacilities.getInstance().stopServerActivityIndicator(ServerActivityObject.POLLS_DATA);
					if (!forceUpdateStarted) {
						// The snapshot is taken before merging, so hasNewActivePolls compares the
						// merged data with the previous IDs.
						pollIdsBeforeUpdate = new HashSet<String>(pollsDataHolder.getAllPollInfos().keySet());
						pollsDataHolder.processPollInfos((Map<String, PollInfo>) msg.obj);
						preservePollsViewInfo();
						if (pollsNotificationListeners != null) {
							for (PollsNotificationListener listener : pollsNotificationListeners) {
								listener.onPollsUpdated(pollsDataHolder);
							}
						}
					}
					break;

				case PollsPollingController.UPDATE_FAILED:
					ApplicationFacilities.getInstance().stopServerActivityIndicator(ServerActivityObject.POLLS_DATA);
					if (pollsNotificationListeners != null) {
						for (PollsNotificationListener listener : pollsNotificationListeners) {
							listener.onPollsUpdateFailed();
						}
					}
					break;

				case PollsPollingController.PRE_UPDATE:
					ApplicationFacilities.getInstance().startServerActivityIndicator(ServerActivityObject.POLLS_DATA);
					forceUpdateStarted = false;
					if (pollsNotificationListeners != null) {
						for (PollsNotificationListener listener : pollsNotificationListeners) {
							listener.onPollsPreUpdate();
						}
					}
					break;

				}

			}
			catch (Exception e){
				Log.e(TAG, "Polls download thread message handling: error message - " + e);
				if (pollsNotificationListeners != null) {
					for (PollsNotificationListener listener : pollsNotificationListeners) {
						listener.onPollsUpdateFailed();
					}
				}
			}
		}
	}
}
