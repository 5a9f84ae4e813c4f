/*
 * Shows either the LocationManager's saved locations or a background search's results in one
 * ListView. The showsSearchResults flag records which list is showing, and Back and long presses
 * depend on it. Each search runs in a SearchTask, and only the latest task may replace the list.
 * choose branches on pollId. With a poll, the location goes to the polls data holder and the
 * activity ends with the poll result. Without one, the location is added if new, made current and
 * saved.
 */
package com.belronor.android.weather.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.framework.wxdata.exceptions.WxFrameworkException;
import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.utils.IAnalyticsProvider;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.ApplicationScreenDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations screen: the saved locations and a search for new ones. Choosing a location makes
 * it the current one (a found one is saved first); a long press on a saved one sets it as home,
 * deletes it or renames it. Started for a poll (extra "poll_item_id") it takes the chosen location as the poll's
 * location instead and returns result 1001.
 */
public class LocationActivity extends Activity {

    private static final String TAG = LocationActivity.class.getSimpleName();

    private static final String EXTRA_POLL_ITEM_ID = "poll_item_id";

    /**
     * The result telling the poll screen that a location was chosen.
     */
    private static final int RESULT_LOCATION_CHOSEN = 1001;

    private WeatherApp weatherApp;
    /**
     * Non-null only when started for a poll. It switches choose to the poll branch, hides the
     * use-current button and turns off long-press management.
     */
    private String pollId;

    private EditText searchField;
    private TextView listTitle;
    private TextView emptyLabel;
    private ListView locationList;
    private ArrayAdapter<Location> locationAdapter;

    /**
     * True while the list holds search results. Long presses are ignored then, and Back goes back
     * to the saved list instead of closing the screen.
     */
    private boolean showsSearchResults;
    /**
     * The latest search, or null. Only its result is shown; earlier tasks are cancelled or
     * ignored.
     */
    private SearchTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherApp = (WeatherApp) getApplication();
        pollId = getIntent().getStringExtra(EXTRA_POLL_ITEM_ID);
        setContentView(R.layout.activity_location);

        searchField = (EditText) findViewById(R.id.location_search_field);
        listTitle = (TextView) findViewById(R.id.location_list_title);
        emptyLabel = (TextView) findViewById(R.id.location_list_empty);
        locationList = (ListView) findViewById(R.id.location_list);
        // The empty view appears whenever the adapter is empty. Its text is switched between no
        // saved locations, nothing found and search failed.
        locationList.setEmptyView(emptyLabel);
        locationAdapter = new ArrayAdapter<Location>(this, android.R.layout.simple_list_item_1,
                new ArrayList<Location>());
        locationList.setAdapter(locationAdapter);

        // Both the keyboard's search action and the button run search(). Other editor actions
        // return false, so their default handling applies.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.location_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        View useCurrent = findViewById(R.id.location_use_current);
        if (pollId == null) {
            useCurrent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the device's own location and closes at once; no save call is
                    // made here.
                    getLocationManager().setMobileLocationAsCurrent();
                    finish();
                }
            });
        } else {
            // The poll screen offers the current location itself.
            useCurrent.setVisibility(View.GONE);
        }

        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(locationAdapter.getItem(position));
            }
        });
        locationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only saved locations outside poll mode can be managed. Returning false leaves
                // the event unconsumed.
                if (showsSearchResults || pollId != null) {
                    return false;
                }
                showManageDialog(locationAdapter.getItem(position));
                return true;
            }
        });

        showSavedLocations();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IAnalyticsProvider analytics = weatherApp.getAnalyticsProvider();
        analytics.onStartSession(this);
        analytics.onPageOpen(ApplicationScreenDetails.LOCATIONS);
    }

    @Override
    protected void onStop() {
        weatherApp.getAnalyticsProvider().onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running search finish in the background. A cancelled AsyncTask
        // never reaches onPostExecute, so the destroyed activity's views are not touched.
        if (searchTask != null) {
            searchTask.cancel(false);
            searchTask = null;
        }
        super.onDestroy();
    }

    /**
     * Back from the search results shows the saved locations again.
     */
    @Override
    public void onBackPressed() {
        if (showsSearchResults) {
            showSavedLocations();
        } else {
            super.onBackPressed();
        }
    }

    private LocationManager getLocationManager() {
        return weatherApp.getDataLayerAccessor().getLocationManager();
    }

    private void showSavedLocations() {
        showsSearchResults = false;
        listTitle.setText(R.string.location_saved_locations);
        emptyLabel.setText(R.string.location_no_saved_locations);
        List<Location> saved = null;
        // Before the manager is initialized, the list is shown empty rather than read.
        if (getLocationManager().isInitialized()) {
            saved = getLocationManager().getLocationHolder().getLocationsAsList();
        }
        setLocations(saved);
    }

    private void showSearchResults(List<Location> results, boolean failed) {
        showsSearchResults = true;
        listTitle.setText(R.string.location_search_results);
        emptyLabel.setText(failed ? R.string.location_search_failed : R.string.location_nothing_found);
        setLocations(results);
    }

    private void setLocations(List<Location> locations) {
        locationAdapter.clear();
        // A null list, such as a failed search, leaves the adapter empty and brings up the empty
        // view.
        if (locations != null) {
            for (Location l : locations) {
                locationAdapter.add(l);
            }
        }
        locationAdapter.notifyDataSetChanged();
    }

    private void search() {
        String query = searchField.getText().toString().trim();
        // A blank query starts nothing and leaves the current list as it is.
        if (query.length() == 0) {
            return;
        }
        // The previous task is cancelled. Even one that finishes anyway is ignored in
        // onPostExecute, because it is no longer searchTask.
        if (searchTask != null) {
            searchTask.cancel(false);
        }
        weatherApp.getAnalyticsProvider().onPageOpen(ApplicationScreenDetails.LOCATION_SEARCH);
        // Only the title changes while searching; the old list stays until the new results arrive.
        listTitle.setText(R.string.location_searching);
        searchTask = new SearchTask();
        searchTask.execute(query);
    }

    private void choose(Location location) {
        if (location == null) {
            return;
        }
        if (WxAppConfigInfo.DEBUG) Log.d(TAG, "choose: " + location);
        // Poll mode ends here without touching the saved locations. It sets the provider's
        // submit-requested flag and returns result 1001 to the caller.
        if (pollId != null) {
            PollsDataProvider polls = weatherApp.getDataLayerAccessor().getPollsDataProvider();
            polls.getPollsDataHolder().setPollLocation(pollId, location);
            polls.setSubmitRequested(true);
            setResult(RESULT_LOCATION_CHOSEN);
            finish();
            return;
        }
        LocationManager lm = getLocationManager();
        // With an uninitialized manager, the choice is dropped and the activity stays open.
        if (!lm.isInitialized()) {
            return;
        }
        // A location that is not yet saved is added and the manager is marked changed, so
        // saveLocationsIfChanged below writes it. A saved location is not added a second time.
        if (!lm.getLocationHolder().contains(location)) {
            lm.getLocationHolder().addLocation(location);
            lm.setChanged();
        }
        // The location is added before it is made current, so the current location is always in
        // the holder when the save runs.
        lm.setStationaryLocationAsCurrent(location);
        lm.saveLocationsIfChanged();
        finish();
    }

    private void showManageDialog(final Location location) {
        new AlertDialog.Builder(this)
                .setTitle(location.getShortDescription())
                .setItems(new CharSequence[] {
                        getString(R.string.location_set_as_home),
                        getString(R.string.location_delete),
                        getString(R.string.location_rename) },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The indices follow the item array: 0 sets home, 1 deletes, 2
                                // renames. Renaming opens a second dialog that saves on its own.
                                // The other two actions save at once and redraw the list.
                                if (which == 2) {
                                    showRenameDialog(location);
                                    return;
                                }
                                LocationManager lm = getLocationManager();
                                if (which == 0) {
                                    lm.setHomeLocation(location);
                                } else {
                                    lm.deleteLocation(location);
                                }
                                lm.saveLocations();
                                showSavedLocations();
                            }
                        })
                .setNegativeButton(com.knbc.android.weather.R.string.button_cancel, null)
                .show();
    }

    /**
     * Asks for a name of the user's own for the location; an empty one gives the city back.
     */
    private void showRenameDialog(final Location location) {
        final EditText name = new EditText(this);
        // Pre-filled with the current short description, so OK without edits keeps the name.
        name.setText(location.getShortDescription());
        new AlertDialog.Builder(this)
                .setTitle(R.string.location_rename)
                .setView(name)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationManager lm = getLocationManager();
                        // The trimmed text is passed on even when it is empty.
                        lm.setLocationAlias(location, name.getText().toString().trim());
                        lm.saveLocations();
                        showSavedLocations();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Runs searchLocation off the main thread with the app's settings accessor. AsyncTask runs
     * onPostExecute after doInBackground on the main thread, so the failed flag written in the
     * background is seen there.
     */
    private class SearchTask extends AsyncTask<String, Void, List<Location>> {

        private boolean failed;

        @Override
        protected List<Location> doInBackground(String... params) {
            try {
                return weatherApp.getLocationSearchProvider().searchLocation(params[0],
                        weatherApp.getSettingsAccessor());
            } catch (WxFrameworkException e) {
                Log.e(TAG, "Location search failed for " + params[0], e);
                // A failure gives a null result with failed set, so the empty label reads search
                // failed rather than nothing found.
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Location> result) {
            // Only the latest task clears searchTask and fills the list; a task that was replaced
            // and still completes is ignored.
            if (searchTask == this) {
                searchTask = null;
                showSearchResults(result, failed);
            }
        }
    }
}
