package com.belronor.android.weather.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.OverlayCategory;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.WxAppComponentsProvider;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.utils.WxAppDataSettings;
import com.belronor.android.framework.wxdata.utils.WxAppServiceUtils;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.WxAppUtilStatics;
import com.belronor.android.weather.utils.settings.WxAppSettingsAccessor;

import java.util.ArrayList;
import java.util.Collection;

public class MapSettingsFragment extends MapAppFragment {

    /**
     * Log tag built from the class name; only used when debug logging is on.
     */
    protected static final String TAG = MapSettingsFragment.class.getSimpleName();
    
    /**
     * Id passed to dialogHelper and matched in createDialog to build the layer warning dialog.
     */
    private static final int DIALOG_LAYER_WARNING = 1;
    
    /**
     * Bundle keys that carry the warning text, its hash and the preference key from
     * showLayerWarningDialogIfNecessary to createLayerWarningDialog.
     */
    private static final String LAYER_WARNING_DIALOG_MESSAGE_TAG = "layer_warning_dialog_message";
    private static final String LAYER_WARNING_DIALOG_MESSAGE_MD5_TAG = "layer_warning_dialog_messagemd5";
    private static final String LAYER_WARNING_DIALOG_SHOW_LAYER_WARN_KEY_TAG = "layer_warning_dialog_show_layer_warn_key";
    
    /**
     * Analytics event names are this prefix plus the overlay name, with the separator and a
     * category identifier added for weather-alert categories.
     */
    protected static final String ANALITYCS_EVENT_PREFIX_OVERLAY = "Overlay:";
    protected static final String ANALITYCS_EVENT_SEPARATOR =":";
    
    /**
     * Text color for rows whose item cannot be identified; used only when the layers-and-overlays
     * debug flag is on.
     */
    private static final int NO_TESSERA_ID_TEXT_COLOR = Color.RED; 
    
    /**
     * The super call's result is discarded. Any id other than DIALOG_LAYER_WARNING returns null,
     * with a warning logged only in debug builds.
     */
    @Override
    public Dialog createDialog(int id, Bundle data) {
        super.createDialog(id, data);
        Dialog dialog = null;
        switch (id) {
        case DIALOG_LAYER_WARNING:
            dialog = createLayerWarningDialog(data);
            break;
        default:
            if (WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "createDialog: unknown dialog id = " + id);
            }
        }
        return dialog;
    }
    
    /**
     * Needs all three bundle strings and throws IllegalArgumentException if the bundle or any of
     * them is null. The "don't show again" box always starts unchecked. Only the OK button writes
     * the preference. Dismissing by back or cancel writes nothing, so the same text can appear
     * again on the next selection.
     */
    private Dialog createLayerWarningDialog(Bundle args) {
        if (args == null) {
            throw new IllegalArgumentException("createDialog: unexpected args bundle value " + args);
        }
        final String message = args.getString(LAYER_WARNING_DIALOG_MESSAGE_TAG);
        final String messageMD5 = args.getString(LAYER_WARNING_DIALOG_MESSAGE_MD5_TAG);
        final String showLayerWarningKey = args.getString(LAYER_WARNING_DIALOG_SHOW_LAYER_WARN_KEY_TAG);
        if (message == null || messageMD5 == null || showLayerWarningKey == null){
            throw new IllegalArgumentException("createLayerWarningDialog: cannot create dialog, " +
                    "cannot find all required parameters in the args bundle " + args.toString() + 
                    "; " + "expected parameters [" + LAYER_WARNING_DIALOG_MESSAGE_TAG + ", " + 
                    LAYER_WARNING_DIALOG_MESSAGE_MD5_TAG + ", " + LAYER_WARNING_DIALOG_SHOW_LAYER_WARN_KEY_TAG + "]");
        }
        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.warning_text_dialog_view, null);
        TextView warningText = (TextView)dialogView.findViewById(R.id.dialog_warning_text);
        warningText.setText(message);
        // CheckedTextView does not change its own state on click, so the listener toggles it by
        // hand.
        final CheckedTextView checkBox = (CheckedTextView)dialogView.findViewById(R.id.show_dialog_checkbox);
        checkBox.setChecked(false);
        checkBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.settings_warning_title).
                setView(dialogView).setCancelable(true);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener () {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Checked stores the hash under the per-layer key, which makes
                // showLayerWarningDialogIfNecessary skip this text from now on. Unchecked removes
                // the key, so the dialog returns next time.
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mapApp);
                //remember the message hash only if checked, otherwise clear it
                putPreference(defaultSharedPreferences, showLayerWarningKey, (checkBox.isChecked() ? messageMD5 : null));
            }
        });
        return builder.create();
    }
    
    /**
     * Layers are set up first, because initMapLayerSettings also sets the visibility of the
     * sweeping-radar grid rows. The remaining sections do not depend on each other.
     */
    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        initMapLayerSettings(inflater, content);
        initMapOverlaySettings(inflater, content);
        initCompassSwitch(content);
        initVersionInfo(content);
        initCopyright(content);
    }
    
    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return null;
    }
    
    @Override
    protected int getLayout() {
        return R.layout.fragment_map_settings;
    }
    
    /**
     * Shown or removed entirely (GONE, taking no space) according to the skin settings.
     */
    private void initCopyright(View content) {
        View copyright = content.findViewById(R.id.settings_map_copyright);
        copyright.setVisibility(((WeatherApp)mapApp).getSettingsAccessor().getSkinSettings()
                .isDisplayCopyright() ? View.VISIBLE : View.GONE);
    }

    private void initVersionInfo(View content) {
        TextView t = (TextView)content.findViewById(R.id.settings_map_version_info);
        t.setText(getVersionInfo());
    }
    
    /**
     * Returns an empty string when the extended version is null or empty. Otherwise the version is
     * put into the version_info format string.
     */
    private String getVersionInfo() {
        String version = ((WeatherApp) mapApp).getExtendedAppVersion();
        return version != null && !"".equals(version) ? String.format(getString(R.string.version_info), version) : "";
    }
    

    /**
     * Starts from the stored compass setting. Each click flips the check, saves the new value,
     * and, when the compass has just been turned on, makes the mobile location the current one if
     * it is not already.
     */
    private void initCompassSwitch(View content) {
        final CheckedTextView compassSwitcher = (CheckedTextView)content.findViewById(R.id.settings_map_show_compass);
        compassSwitcher.setChecked(getWeatherApp().getSettingsAccessor().isCompassEnabled());
        compassSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compassSwitcher.toggle();
                
                final boolean compassEnabled = compassSwitcher.isChecked();
                getWeatherApp().getSettingsAccessor().setCompassEnabled(compassEnabled);
                
                final LocationManager lm = getWxAppComponentsProvider().getLocationManager();
                if (compassEnabled && !lm.isMobileLocationCurrent()) {
                    lm.setMobileLocationAsCurrent();
                }
            }
        });
    }
    
    /**
     * Gathers identifiable and unidentifiable overlays into one collection. Each weather-alert
     * overlay whose type is category based gets its own category list through initWnWOverlays. All
     * the others go, in collection order, into the single multi-choice overlay list.
     */
    private void initMapOverlaySettings(LayoutInflater inflater, View content) {
        
        Collection<GeoOverlay> allOverlays = new ArrayList<GeoOverlay>();
        allOverlays.addAll(mapApp.getSettingsAccessor().getOverlays().values());
        allOverlays.addAll(mapApp.getSettingsAccessor().getUnidentifiableOverlays().values());
        
        ArrayList<GeoOverlay> normalOverlays = new ArrayList<GeoOverlay>();
        
        for(GeoOverlay o : allOverlays) {
            if (o.getType() == GeoDataType.WEATHER_ALERT && o.getType().isCategoryBased()) {
                initWnWOverlays(inflater, content, o);
            } else {
                normalOverlays.add(o);
            }
        }
        initNormalOverlaySettings(inflater, content, normalOverlays);
    }
    
    /**
     * Shows one overlay's categories with localized titles. In debug layer mode it marks
     * categories the settings cannot identify.
     */
    private class WnWLayersListAdapter extends ArrayAdapter<OverlayCategory> {
        private GeoDataType type;
        /**
         * Text colors of the first row view this adapter builds. Later rows are set back to these
         * colors so that a recycled view that was painted red does not stay red.
         */
        private ColorStateList normalLayerColor;
        private WxAppDataSettings settings;
        
        public WnWLayersListAdapter(Context context, int resource, ArrayList<OverlayCategory> layers, 
                GeoDataType type, WxAppDataSettings settings) {
            super(context, resource, layers);
            this.type = type;
            this.settings = settings;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OverlayCategory category = getItem(position);
            TextView v = (TextView)super.getView(position, convertView, parent);
            v.setText(getCategoryTitle(category.featureId));
            if (normalLayerColor == null) {
                normalLayerColor = v.getTextColors();
            }
            
            // Red only when the category is unidentifiable and the debug flag is set. Every other
            // row is reset to the normal colors.
            if ((!settings.isOverlayCategoryIdentifiable(category)) && WxAppConfigInfo.DEBUG_LAYERS_AND_OVERLAYS_SETTINGS) {
                v.setTextColor(NO_TESSERA_ID_TEXT_COLOR);
            } else {
                v.setTextColor(normalLayerColor);
            }
            
            return v;
        }

        /**
         * Looks up a string resource named by the overlay prefix, the type title, an underscore
         * and the feature id. If no such resource exists it falls back to the raw feature id. A
         * null id gives an empty title.
         */
        private String getCategoryTitle(String categoryFeatureId) {
            String title = "";
            if (categoryFeatureId == null) {
                title = "";
            } else {
                title = WxAppResourceUtils.getString(WxAppUtilStatics.OVERLAY_NAME_PREFIX + type.getTitle() + "_" + categoryFeatureId, getContext());
                if (title == null) {
                    title = categoryFeatureId;
                }
            }
            return title;
        }

    }
    
    /**
     * Shows overlays with localized titles. In debug layer mode it marks overlays the settings
     * cannot identify.
     */
    private class NormalOverlaysListAdapter extends ArrayAdapter<GeoOverlay> {

        private WxAppDataSettings settings;
        private ColorStateList normalLayerColor;
        
        public NormalOverlaysListAdapter(Context context, int resource, ArrayList<GeoOverlay> overlays, WxAppDataSettings settings) {
            super(context, resource, overlays);
            this.settings = settings;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GeoOverlay overlay = getItem(position);
            final TextView v = (TextView)super.getView(position, convertView, parent);
            v.setText(getOverlayTitle(overlay));
            if (normalLayerColor == null) {
                normalLayerColor = v.getTextColors();
            }
            
            if ((!settings.isOverlayIdentifiable(overlay)) && WxAppConfigInfo.DEBUG_LAYERS_AND_OVERLAYS_SETTINGS) {
                v.setTextColor(NO_TESSERA_ID_TEXT_COLOR);
            } else {
                v.setTextColor(normalLayerColor);
            }
            
            return v;
        }

        /**
         * An overlay with no type uses its own name. Otherwise the title is the resource named by
         * the overlay prefix plus the type title, falling back to the overlay name when that
         * resource is missing.
         */
        private String getOverlayTitle(GeoOverlay geoOverlay) {
            String title = "";
            if (geoOverlay.getType() == null) {
                title = geoOverlay.getName();
            } else {
                title = WxAppResourceUtils.getString(WxAppUtilStatics.OVERLAY_NAME_PREFIX + geoOverlay.getType().getTitle(), getContext());
                if (title == null) {
                    title = geoOverlay.getName();
                }
            }
            return title;
        }
    }
    
    /**
     * Fills the weather-alert list with the overlay's categories under a non-selectable header and
     * checks the active category. A click enables the overlay with the clicked category.
     */
    private void initWnWOverlays(LayoutInflater inflater, View content, final GeoOverlay wnwOverlay) {
        final ListView mapWnWOverlaysList = (ListView) content.findViewById(R.id.settings_map_wnw_overlay);
        
        final TextView header = (TextView) inflater.inflate(R.layout.settings_sublist_header, null);
        header.setText(R.string.overlay_WeatherAlert);
        // The header height is added again below when the list height is computed, so the list
        // must use the same value.
        final int headerHeight = Math.round(getResources().getDimension(R.dimen.settings_screen_item_title_height));
        AbsListView.LayoutParams params = 
                new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(params);
        // Passing false makes the header unselectable. It still takes position 0, so adapter
        // positions are shifted by getHeaderViewsCount() when rows are checked.
        mapWnWOverlaysList.addHeaderView(header, null, false);
        
        final WxAppSettingsAccessor sa = getWeatherApp().getSettingsAccessor();
        final ArrayList<OverlayCategory> categories = wnwOverlay.getCategories();
        GeoDataType type = wnwOverlay.getType();
        final WnWLayersListAdapter adapter = new WnWLayersListAdapter(getActivity(), R.layout.wnw_overlay_list_item,
                categories, type, sa);
        mapWnWOverlaysList.setAdapter(adapter);

        // Sets the list height to show all rows at once: rows times item height, plus one divider
        // per row plus one, plus the header. For example, 3 categories at 48px with 1px dividers
        // and a 40px header give 144 + 4 + 40 = 188px.
        final ViewGroup.LayoutParams layoutParams = mapWnWOverlaysList.getLayoutParams();
        final int size = categories.size();
        layoutParams.height = 
                Math.round(getResources().getDimension(R.dimen.settings_screen_item_height)) *  size + 
                ( size + 1 ) * mapWnWOverlaysList.getDividerHeight() + 
                headerHeight;
        
        // getPosition returns -1 if the active category is not among the categories. With one
        // header that becomes position 0, which is the header.
        OverlayCategory cat = sa.getOverlayActiveCategory(wnwOverlay);
        mapWnWOverlaysList.setItemChecked(adapter.getPosition(cat) + mapWnWOverlaysList.getHeaderViewsCount(), true);
        
        mapWnWOverlaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Remembers the last accepted checked row, so that a rejected click can restore it.
            private int previousPosition = mapWnWOverlaysList.getCheckedItemPosition();

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition takes header-shifted positions directly, so no offset is
                // needed here.
                final OverlayCategory category = (OverlayCategory)mapWnWOverlaysList.getItemAtPosition(position);

                // In debug layer mode an unidentifiable category is refused: a toast is shown and
                // the check goes back to the previous row, and nothing is saved. In all other
                // cases the choice is stored and previousPosition moves to it.
                if ((!sa.isOverlayCategoryIdentifiable(category)) && WxAppConfigInfo.DEBUG_LAYERS_AND_OVERLAYS_SETTINGS) {
                    final Toast t = Toast.makeText(getActivity(), 
                            "GeoOverlay category cannot be identified and as a consequence can't be rendered over the map, please check overlays configuration",
                            Toast.LENGTH_LONG);
                    t.show();
                    mapWnWOverlaysList.setItemChecked(previousPosition, true);
                } else {
                    previousPosition = mapWnWOverlaysList.getCheckedItemPosition();
                    sa.setGeoOverlayEnabled(wnwOverlay, true, category);
                    // The event is "Overlay:" plus the overlay name, ":" and the category's
                    // feature identifier from the current configuration version.
                    getWxAppComponentsProvider().getAnalyticsProvider().onEvent(ANALITYCS_EVENT_PREFIX_OVERLAY + wnwOverlay.getName() + ANALITYCS_EVENT_SEPARATOR + 
                            sa.getTesseraConfiguration().getVersion().getGeoFeatureIdentifier(category));
                }
                
            }
        });
    }
    
    /**
     * Builds the multi-choice overlay list under a header and checks each overlay that is
     * currently enabled. Each click turns the clicked overlay on or off to match its new check
     * state.
     */
    private void initNormalOverlaySettings(LayoutInflater inflater, View content, ArrayList<GeoOverlay> overlays) {
        
        final ListView mapOverlaysList = (ListView) content.findViewById(R.id.settings_map_overlay);
        final TextView header = (TextView) inflater.inflate(R.layout.settings_sublist_header, null);
        header.setText(R.string.settings_overlays);
        final int headerHeight = Math.round(getResources().getDimension(R.dimen.settings_screen_item_title_height));
        AbsListView.LayoutParams params = 
                new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(params);
        mapOverlaysList.addHeaderView(header, null, false);

        final WxAppSettingsAccessor sa = getWeatherApp().getSettingsAccessor();
        final NormalOverlaysListAdapter adapter = new NormalOverlaysListAdapter(getActivity(), R.layout.checkable_list_item,
                overlays, sa);
        mapOverlaysList.setAdapter(adapter);

        final ViewGroup.LayoutParams layoutParams = mapOverlaysList.getLayoutParams();
        final int size = overlays.size();
        // Same height rule as the other lists: item height times count, (count + 1) dividers, plus
        // the header height.
        layoutParams.height = 
                Math.round(getResources().getDimension(R.dimen.settings_screen_item_height)) *  size + 
                ( size + 1 ) * mapOverlaysList.getDividerHeight() + 
                headerHeight;
        
        //check all currently enabled overlays 
        for (GeoOverlay o : overlays) {
            // Looked up by overlay type, so overlays that share a type are checked or unchecked
            // together here.
            if (sa.isOverlayEnabled(o.getType())) {
                mapOverlaysList.setItemChecked(adapter.getPosition(o) + mapOverlaysList.getHeaderViewsCount(), true);
            }
        }

        mapOverlaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GeoOverlay overlay = (GeoOverlay)mapOverlaysList.getItemAtPosition(position);
                
                // Read after the list has applied the click, so this is the requested new state.
                final boolean overlayEnabled = mapOverlaysList.isItemChecked(position);
                // Only turning an overlay on is blocked, and only in debug layer mode. Turning an
                // unidentifiable overlay off is still saved.
                if ((!sa.isOverlayIdentifiable(overlay)) && overlayEnabled && 
                        WxAppConfigInfo.DEBUG_LAYERS_AND_OVERLAYS_SETTINGS) {
                    final Toast t = Toast.makeText(getActivity(), 
                            "Overlay cannot be identified and as a consequence can't be rendered over the map, please check overlays configuration",
                            Toast.LENGTH_LONG);
                    t.show();
                    // The setting stays off, and so does the row's check.
                    mapOverlaysList.setItemChecked(position, false);
                } else {
                    // The null category is used for the non-category overlays in this list.
                    mapApp.getSettingsAccessor().setGeoOverlayEnabled(overlay, overlayEnabled, null);
                    // Analytics records only enabling, as "Overlay:" plus the overlay name.
                    if (overlayEnabled) {
                        getWxAppComponentsProvider().getAnalyticsProvider().onEvent( 
                                ANALITYCS_EVENT_PREFIX_OVERLAY + overlay.getName());
                    }
                }
            }
        });
    }

    /**
     * Builds the single-choice layer list: the "none" layer, then the identifiable layers, then
     * the unidentifiable ones. It checks the current layer and shows or hides the sweeping-radar
     * grid rows to match it.
     */
    private void initMapLayerSettings(LayoutInflater inflater, final View content) {
        final ListView mapLayersList = (ListView) content.findViewById(R.id.settings_map_layer);
        final TextView header = (TextView) inflater.inflate(R.layout.settings_sublist_header, null);
        header.setText(R.string.settings_map_layers);
        final int headerHeight = Math.round(getResources().getDimension(R.dimen.settings_screen_item_title_height));
        AbsListView.LayoutParams params =
                new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(params);
        mapLayersList.addHeaderView(header, null, false);

        final WxAppSettingsAccessor sa = getWeatherApp().getSettingsAccessor();
        final Collection<Layer> items = sa.getMapLayers().values();
        final Collection<Layer> unidentifiableItems = sa.getUnidentifiableMapLayers();
        // The extra slot in the capacity is for the "none" layer added first.
        final ArrayList<Layer> layers = new ArrayList<Layer>(items.size() + unidentifiableItems.size() + 1);
        //add the "none" layer first
        layers.add(sa.getNoneLayer());
        
        //add all other layers
        layers.addAll(items);
        //add unidentifiable layers in the end of the list
        //but distinguish them with marker (RED text)
        layers.addAll(unidentifiableItems);

        // Local layers are the ones with a logo resource; their row text takes this skin color.
        final int localLayerColor = sa.getSkinSettings().getLocalLayerColor();
        final LayersListAdapter layersAdapter = new LayersListAdapter(getActivity(), R.layout.layer_selection_item_layout,
                android.R.id.text1, layers, localLayerColor, sa);
        mapLayersList.setAdapter(layersAdapter);

        final ViewGroup.LayoutParams layoutParams = mapLayersList.getLayoutParams();
        // The size includes the "none" layer, so the height covers every row: for example, 5
        // layers at 48px with 1px dividers and a 40px header give 240 + 6 + 40 = 286px.
        final int size = layers.size();
        layoutParams.height = 
                Math.round(getResources().getDimension(R.dimen.settings_screen_item_height)) *  size + 
                ( size + 1 ) * mapLayersList.getDividerHeight() + 
                headerHeight;
        
        int layerPosition = 0;
        // No current layer maps to position 0, the "none" layer. A current layer missing from the
        // adapter gives -1, which with one header checks position 0, the header.
        if (sa.getCurrentMapLayer() == null) {
            layerPosition = 0;
        } else {
            layerPosition = layersAdapter.getPosition(sa.getCurrentMapLayer());
        }
        updateSweepingRadarGridSettings(content);
        mapLayersList.setItemChecked(mapLayersList.getHeaderViewsCount() + layerPosition, true);
        
        mapLayersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Layer layer = (Layer)mapLayersList.getItemAtPosition(position);
                
                // In debug builds this only shows a toast. Unlike the overlay lists, the layer is
                // still selected.
                if ((!sa.isLayerIdentifiable(layer)) && WxAppConfigInfo.DEBUG) {
                    final Toast t = Toast.makeText(getActivity(), 
                            "Layer cannot be identified and as a consequence can't be rendered over the map, please check layer configuration",
                            Toast.LENGTH_LONG);
                    t.show();
                }
                
                // Checks the warning before the layer is stored. The dialog only reads the layer's
                // text and identifier, so this order does not change what is saved.
                showLayerWarningDialogIfNecessary(layer);

                mapApp.getSettingsAccessor().setCurrentMapLayer(layer);
                // Must follow setCurrentMapLayer, because visibility is decided from the current
                // layer in the settings.
                updateSweepingRadarGridSettings(content);
                // Every selection is reported, including choosing the layer that is already
                // current.
                getWxAppComponentsProvider().getAnalyticsProvider().onLayerSelection(layer.getName());
            }
        });
    }

    /**
     * Shows both sweeping-radar grid rows, the header and the switch, when the current layer has
     * sweeping radar, and hides both (GONE) otherwise.
     */
    private void updateSweepingRadarGridSettings(View content) {
        if (mapApp.getSettingsAccessor().isSweepingRadarEnabledForCurrentLayer()) {
            content.findViewById(R.id.settings_sweeping_radar_grid_type_settings_header).setVisibility(View.VISIBLE);
            content.findViewById(R.id.settings_map_sweeping_radar_grid_switch).setVisibility(View.VISIBLE);
        } else {
            content.findViewById(R.id.settings_sweeping_radar_grid_type_settings_header).setVisibility(View.GONE);
            content.findViewById(R.id.settings_map_sweeping_radar_grid_switch).setVisibility(View.GONE);
        }
    }
    
    /**
     * Does nothing for a null layer or for empty warning text. Otherwise it hashes the text and
     * reads the hash stored under a per-layer key, made from a string-resource prefix and the
     * layer identifier. The dialog opens when no hash is stored, when the stored hash differs (so
     * new warning text shows again), or when hashing returned null.
     */
    protected void showLayerWarningDialogIfNecessary(Layer layer) {
        if (layer != null) {
            final String message = layer.getWarningText();
            if (message != null && !"".equals(message)) {
                final String messageMD5 = WxAppServiceUtils.getMd5Sum(message.getBytes());
                final String showLayerWarningKey = getString(R.string.show_layer_warning_prefix) + 
                        mapApp.getSettingsAccessor().getTesseraConfiguration().getVersion().getLayerIdentifier(layer);
                
                final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mapApp);
                final String showWarningMd5 = p.getString(showLayerWarningKey, null);
                if (messageMD5 == null ||  !messageMD5.equals(showWarningMd5)) {
                    final Bundle args = new Bundle(3);
                    args.putString(LAYER_WARNING_DIALOG_MESSAGE_TAG, message);
                    args.putString(LAYER_WARNING_DIALOG_MESSAGE_MD5_TAG, messageMD5);
                    args.putString(LAYER_WARNING_DIALOG_SHOW_LAYER_WARN_KEY_TAG, showLayerWarningKey);
                    // The dialog is built from its arguments, so one built for another layer is
                    // dropped first.
                    dialogHelper.removeDialog(DIALOG_LAYER_WARNING);
                    dialogHelper.showDialog(DIALOG_LAYER_WARNING, args);
                }
            }
        }
    }
    
    /**
     * Shows layer names with an optional logo. Local layers get the skin color, other layers the
     * normal colors, and unidentifiable layers in debug layer mode get red.
     */
    private class LayersListAdapter extends ArrayAdapter<Layer> {
        /**
         * The default BLUE is always replaced by the constructor argument.
         */
        private int localLayerColor = Color.BLUE;
        
        private WxAppDataSettings settings;
        
        /**
         * Text colors taken from the first row built. They restore non-local rows in recycled
         * views that were colored before.
         */
        private ColorStateList normalLayerColor;
        
        public LayersListAdapter(Context context, int resource, int textViewResourceId, ArrayList<Layer> layers, 
                int localLayerColor, WxAppDataSettings settings) {
            super(context, resource, textViewResourceId, layers);

            this.localLayerColor = localLayerColor;
            this.settings = settings;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            Layer layer = getItem(position);
            TextView t = (TextView)v.findViewById(android.R.id.text1);
            if (normalLayerColor == null) {
                normalLayerColor = t.getTextColors();
            }
            ImageView logo = (ImageView)v.findViewById(R.id.select_layer_logo);
            // A logo resource above zero marks a local layer. Its logo is made visible because a
            // recycled view may have had it hidden.
            if (layer.getLogoNameResource() > 0) {
                t.setTextColor(localLayerColor);
                logo.setImageResource(layer.getLogoNameResource());
                logo.setVisibility(View.VISIBLE);
            } else {
                logo.setVisibility(View.GONE);
                t.setTextColor(normalLayerColor);
            }

            // Checked last so that the debug red wins over the local-layer color.
            if ((!settings.isLayerIdentifiable(layer)) && WxAppConfigInfo.DEBUG_LAYERS_AND_OVERLAYS_SETTINGS) {
                t.setTextColor(NO_TESSERA_ID_TEXT_COLOR);
            }
            
            return v;
        }
    }
    
    /**
     * A null value removes the key instead of storing it. Both paths use commit, which writes
     * synchronously before returning.
     */
    private void putPreference(SharedPreferences preferences, String key, String value) {
        if (value != null) {
            preferences.edit().putString(key, value).commit();
        } else {
            preferences.edit().remove(key).commit();
        }
    }
    
    /**
     * Casts the shared mapApp to WeatherApp for its WeatherApp-specific settings accessor and
     * version info.
     */
    private WeatherApp getWeatherApp() {
        return (WeatherApp)mapApp;
    }
    
    private WxAppComponentsProvider getWxAppComponentsProvider() {
        return componentsProvider;
    }
}
