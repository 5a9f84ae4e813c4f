/*
 * Fetches a settings document and a capability document as JSON and turns them into pooled tile
 * maps, model-run tile maps and geo features that it stores in a Tessera30DataHolder. Both load
 * entry points run the same synchronized sequence: load the layer settings once per holder, fetch
 * and parse the capability, record the fetch time, then notify listeners. A call within 1300 ms of
 * the last successful fetch does nothing, and that timestamp is shared by both entry points. Pool
 * indexes are reset before each parse. One cache-modifier index rotates across every item that
 * parses successfully.
 */
package com.belronor.android.framework.wxdata.utils.tessera.tessera30;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.JSONParseException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.geodata.controller.GeoFeature;
import com.belronor.android.framework.wxdata.tiles.tessera.TileMap;
import com.belronor.android.framework.wxdata.utils.DataStatics;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.tessera.TesseraDataHolder;
import com.belronor.android.framework.wxdata.utils.tessera.TesseraDataParser;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings.Tessera30SettingsHolder;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings.TesseraLayerSettings;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings.TesseraLayerType;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tessera30DataParser extends TesseraDataParser {

    // settings constants begin
    private static final String SETTINGS_A_LAYERS = "layers";

    private static final String SETTINGS_A_LAYER_TYPE = "_";
    private static final String SETTINGS_A_LAYER_ID = "id";
    private static final String SETTINGS_A_LAYER_LABEL = "label";
    private static final String SETTINGS_A_LAYER_MAX_ZOOM = "maxZoom";
    // settings constants end

    // capability constants begin
    private static final String CAPABILITY_A_CACHE_MODIFIER = "s";
    private static final String CAPABILITY_A_URI = "uri";

    /**
     * Keys inside each capability layer object. "t" is used both for a valid-time value and for a
     * model-run time because they sit in different objects, and "v" is also read inside model-run
     * objects.
     */
    private static final String CAPABILITY_A_LAYERS = "layers";
    private static final String CAPABILITY_A_LAYER_TYPE = "_";
    private static final String CAPABILITY_A_LAYER_DATA_EXTENSION = "e";
    private static final String CAPABILITY_A_LAYER_TESSERA_ID = "n";
    private static final String CAPABILITY_A_LAYER_VALID_TIMES = "v";
    private static final String CAPABILITY_A_LAYER_VALID_TIME_VALUE = "t";
    private static final String CAPABILITY_A_LAYER_VALID_TIME_CIPHER = "c";
    private static final String CAPABILITY_A_LAYER_VALID_TIME_ITERATIONS = "i";
    private static final String CAPABILITY_A_LAYER_MODEL_RUNS = "m";
    private static final String CAPABILITY_A_LAYER_MODEL_RUN_TIME = "t";
    // capability constants end

    private static final DateFormat LONG_VERSION_VALID_TIME_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", DataStatics.SERVICE_LOCALE);
    private static final DateFormat SHORT_VERSION_VALID_TIME_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm", DataStatics.SERVICE_LOCALE);
    static {
        // Valid-time strings are tried with the seconds format first and the minutes format
        // second, and both formats read the strings as GMT.
        LONG_VERSION_VALID_TIME_DATE_FORMAT.setTimeZone(DataStatics.GMT);
        SHORT_VERSION_VALID_TIME_DATE_FORMAT.setTimeZone(DataStatics.GMT);
    }

    /**
     * Zero means nothing has been fetched yet. The field is updated only after a load finishes
     * without an exception, so a failed load does not block an immediate retry.
     */
    private long lastTimeDataObtainedFromServer;

    /**
     * A plain ArrayList, so listeners are notified in the order they were added. Adding the same
     * listener twice notifies it twice, and remove drops only one copy.
     */
    private List<Tessera30DataStateListener> dataStateListeners = new ArrayList<Tessera30DataStateListener>();

    public Tessera30DataParser(MapDataSettings settings) {
        super(settings);
    }

    @Override
    protected synchronized void loadTileMapsData(String url, TesseraDataHolder dataHolder)
            throws ConnectionException, JSONParseException, WrongResourceTypeException {
        // A single fetch fills tile maps, model-run tile maps and geo features together, so a
        // second request right after the first is redundant. Example: a fetch ends at 10000 ms. A
        // call at 11000 gives 1000 < 1300 and is skipped, while a call at 11300 gives 1300, which
        // is not below 1300, so it loads.
        if(isSecondDataRequesInARow()){
            if(ConfigInfo.DEBUG){
                Log.d(TAG, "loadTileMapsData :: data was recently loaded, won't load again");
            }
        } else {
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "loadTileMapsData :: going to load data from server");
            }
            // Settings must come first because the tile branch of the parse looks up per-layer
            // settings for the max zoom. If either step throws, the timestamp and notification
            // below are never reached.
            initLayersSettingsIfNeeded((Tessera30DataHolder) dataHolder);
            loadAndParseDataFromServer(url, (Tessera30DataHolder) dataHolder);
            updateLastTimeDataObtainedFromServer();
            notifyListenersTessera30DataUpdated();
        }
    }

    @Override
    protected synchronized void loadGeoFeatures(String url, TesseraDataHolder dataHolder)
            throws ConnectionException, JSONParseException, WrongResourceTypeException {
        // Same sequence as loadTileMapsData. Because the throttle timestamp is shared, a
        // geo-feature request made right after a tile-map load is skipped, since that load already
        // set the geo features.
        if(isSecondDataRequesInARow()){
            if(ConfigInfo.DEBUG){
                Log.d(TAG, "loadGeoFeatures :: data was recently loaded, won't load again");
            }
        } else {
            if (ConfigInfo.DEBUG) {
                Log.d(TAG, "loadGeoFeatures :: going to load data from server");
            }
            initLayersSettingsIfNeeded((Tessera30DataHolder) dataHolder);
            loadAndParseDataFromServer(url, (Tessera30DataHolder) dataHolder);
            updateLastTimeDataObtainedFromServer();
            notifyListenersTessera30DataUpdated();
        }
    }

    void addDataStateListener(Tessera30DataStateListener dataStateListener){
        dataStateListeners.add(dataStateListener);
    }

    void removeDataStateListener(Tessera30DataStateListener dataStateListener){
        dataStateListeners.remove(dataStateListener);
    }

    private boolean isSecondDataRequesInARow(){
        // Elapsed time is measured against ServiceUtils.getCurrentTimeMs, the same clock used to
        // store the timestamp.
        return 0L != lastTimeDataObtainedFromServer && ServiceUtils.getCurrentTimeMs() - lastTimeDataObtainedFromServer < 1300L;
    }

    private void updateLastTimeDataObtainedFromServer(){
        lastTimeDataObtainedFromServer = ServiceUtils.getCurrentTimeMs();
    }

    private void notifyListenersTessera30DataUpdated(){
        // Runs on the calling thread while the synchronized load method still holds this parser's
        // lock.
        for(Tessera30DataStateListener listener : dataStateListeners){
            listener.onTessera30DataUpdated();
        }
    }

    private void initLayersSettingsIfNeeded(Tessera30DataHolder dataHolder) throws ConnectionException, JSONParseException {
        if(!dataHolder.isLayersSettingsHolderSet()){
            // Resets the settings pool before building a new holder so that its entries are handed
            // out from the start again.
            tesseraLayerSettingsPool.resetNextTesseraLayerSettingsIndex();
            WSIServerConnector serverConnector = WSIServerConnector.getConnector();
            String settingsUrl = serverConnector.getSettingsRequestURL(dataHolder.getSettings());
            try {
                if(ConfigInfo.DEBUG){
                    Log.d(TAG, "initLayersSettingsIfNeeded: getting settings.json, URL: "+ settingsUrl);
                }
                // A ConnectionException from the connector is not caught here and propagates to
                // the caller. Only JSON errors are wrapped below.
                JSONObject settingsJSON =
                        new JSONObject(serverConnector.loadResourceAsString(settingsUrl, "UTF-8"));
                Tessera30SettingsHolder layersSettingsHolder = new Tessera30SettingsHolder();
                TesseraLayerType type;
                String id, label;
                int maxZoom;
                JSONArray layersArr = settingsJSON.getJSONArray(SETTINGS_A_LAYERS);
                for (int i = 0; i < layersArr.length(); i++) {
                    JSONObject layer = layersArr.getJSONObject(i);
                    // Layer types are stored as the lookup returns them, and no type is filtered
                    // out at this stage.
                    type = TesseraLayerType.getTesseraLayerType(layer.getString(SETTINGS_A_LAYER_TYPE));
                    id = layer.getString(SETTINGS_A_LAYER_ID);
                    label = layer.getString(SETTINGS_A_LAYER_LABEL);
                    // A layer that lacks any of the four keys, or has a non-integer maxZoom,
                    // throws JSONException, which aborts the whole settings load.
                    maxZoom = layer.getInt(SETTINGS_A_LAYER_MAX_ZOOM);
                    layersSettingsHolder
                            .addLayerSettings(tesseraLayerSettingsPool.getTesseraLayerSettings(type, id, label, maxZoom));
                }
                // The holder is attached only after every layer has parsed. On failure it stays
                // unset, so the next load requests the settings again.
                dataHolder.setLayersSettingsHolder(layersSettingsHolder);
            } catch (JSONException je) {
                throw new JSONParseException("Failed to parse JSON resource obtained from URL [" + settingsUrl + "]", je);
            }
        } else {
            if (ConfigInfo.DEBUG) {
                Log.d(getClass().getSimpleName(), "Tessera layers settings are already set.");
            }
        }
    }

    private void loadAndParseDataFromServer(String url, Tessera30DataHolder dataHolder) throws ConnectionException, JSONParseException {

            // Resets the pool indexes so that this parse starts handing out pooled objects from
            // the beginning.
            tileMapsPool.resetNextTileMapIndex();
            geoFeaturesPool.resetNextGeoFeatureIndex();
            JSONObject capabilityJSON;
            try {
                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "loadAndParseDataFromServer: getting capability.json, URL: " + url);
                }
                capabilityJSON =
                        new JSONObject(WSIServerConnector.getConnector().loadResourceAsString(url, "UTF-8"));

                int[] cacheModifiers = parseCachingModifiers(capabilityJSON);
                // Every tile map and geo feature is built from a starting index into this array,
                // so an empty array makes the capability unusable.
                if(cacheModifiers==null || cacheModifiers.length==0){
                    throw new JSONParseException("Server didn't returned cache modifiers won't be able to obtain layer data from server");
                }
                // Advanced only after an item parses successfully, wrapping to 0. Example with 3
                // modifiers: successive items get 0, 1, 2, 0, 1.
                int startingCacheModifierIndex = 0;
                String uri = parseURI(capabilityJSON);

                JSONObject layer;
                String layerTypeStr;
                TesseraLayerType layerType;
                String layerDataExtension;
                String layerTesseraId;
                JSONArray validTimes;
                JSONArray modelRuns;
                TileMap parsedTileMap;
                GeoFeature parsedGeoFeature;
                List<TileMap> tileMaps = new ArrayList<TileMap>();
                List<TileMap> modelRunTileMaps = new ArrayList<TileMap>();
                List<GeoFeature> geoFeatures = new ArrayList<GeoFeature>();
                JSONArray layersArr = capabilityJSON.getJSONArray(CAPABILITY_A_LAYERS);

                for (int i = 0; i < layersArr.length(); i++) {
                    layer = layersArr.getJSONObject(i);
                    layerTypeStr = layer.getString(CAPABILITY_A_LAYER_TYPE);
                    layerType = TesseraLayerType.getTesseraLayerType(layerTypeStr);
                    // Unrecognized types are skipped before any of their other keys are read, so
                    // they cannot cause a parse failure.
                    if(TesseraLayerType.UNKNOWN == layerType){
                        if(ConfigInfo.DEBUG){
                            Log.w(TAG, "Unknown layer type '"+ layerTypeStr +"' will not create layer data objects");
                        }
                        continue;
                    }
                    // Unlike valid times and model runs, "e" and "n" are required, and a missing
                    // one throws and aborts the whole parse.
                    layerDataExtension = layer.getString(CAPABILITY_A_LAYER_DATA_EXTENSION);
                    layerTesseraId = layer.getString(CAPABILITY_A_LAYER_TESSERA_ID);
                    validTimes = getLayerValidTimesJSONArray(layer);
                    modelRuns = getLayerModelRunsJSONArray(layer);

                    // A layer with an empty id or extension, or with neither valid times nor model
                    // runs, produces nothing.
                    if("".equals(layerTesseraId) || "".equals(layerDataExtension)
                            || (!isValidTimesAvailable(validTimes) && !isModelRunsAvailable(modelRuns)) ){
                        continue;
                    }

                    switch (layerType) {
                        case TILE:
                            // Looked up by the capability's "n" value, which must match an "id"
                            // from the settings document.
                            Tessera30SettingsHolder settingsHolder = dataHolder.getLayersSettingsHolder();
                            // When a layer has its own valid times they are used, and its model
                            // runs are ignored.
                            if(validTimes!=null){
                                for (int j = 0; j < validTimes.length(); j++) {
                                    parsedTileMap =
                                            parseTileMap(uri,
                                                    startingCacheModifierIndex, cacheModifiers,
                                                    layerDataExtension, layerTesseraId,
                                                    validTimes.getJSONObject(j),
                                                    settingsHolder.getLayerSettings(layerTesseraId), null);
                                    if (parsedTileMap != null) {
                                        tileMaps.add(parsedTileMap);
                                        startingCacheModifierIndex = updateStartingCacheModifierIndex(startingCacheModifierIndex, cacheModifiers.length);
                                    }
                                }
                            } else {
                                // Uses at most one model run, chosen by getModelRunJSONObject.
                                JSONObject modelRunJson = getModelRunJSONObject(modelRuns);
                                if(modelRunJson!=null){
                                    String modelRunTime = modelRunJson.getString(CAPABILITY_A_LAYER_MODEL_RUN_TIME);
                                    JSONArray modelRunValidTimes = modelRunJson.getJSONArray(CAPABILITY_A_LAYER_VALID_TIMES);
                                    // Unlike getLayerValidTimesJSONArray, getJSONArray above
                                    // throws if a model run has no "v", and that exception aborts
                                    // the whole parse.
                                    if(modelRunValidTimes != null && modelRunValidTimes.length()!= 0) {
                                        long currentTime = new Date().getTime();
                                        for (int j = 0; j < modelRunValidTimes.length(); j++) {
                                            parsedTileMap =
                                                    parseTileMap(uri,
                                                            startingCacheModifierIndex, cacheModifiers,
                                                            layerDataExtension, layerTesseraId,
                                                            modelRunValidTimes.getJSONObject(j),
                                                            settingsHolder.getLayerSettings(layerTesseraId), modelRunTime);
                                            if (parsedTileMap != null) {
                                                // Frames whose time has already passed are dropped,
                                                // but they still advance the cache-modifier index,
                                                // so the rotation stays the same as for the full
                                                // list.
                                                if(currentTime <= parsedTileMap.getTileTime()){
                                                    modelRunTileMaps.add(parsedTileMap);
                                                }
                                                startingCacheModifierIndex = updateStartingCacheModifierIndex(startingCacheModifierIndex, cacheModifiers.length);
                                            }
                                        }
                                    }

                                }
                            }
                            break;
                        case GEO:
                        case GEOTILE:
                            // Geo features use only the first valid time; a layer with model runs
                            // alone has none and is skipped.
                            if (!isValidTimesAvailable(validTimes)) {
                                break;
                            }
                            parsedGeoFeature =
                                    parseGeoFeature(uri,
                                            startingCacheModifierIndex, cacheModifiers,
                                            layerDataExtension, layerTesseraId,
                                            validTimes.getJSONObject(0));
                            // As with tile maps, a geo feature that is rejected does not consume a
                            // cache modifier.
                            if (parsedGeoFeature != null) {
                                geoFeatures.add(parsedGeoFeature);
                                startingCacheModifierIndex = updateStartingCacheModifierIndex(startingCacheModifierIndex, cacheModifiers.length);
                            }
                            break;
                        default:
                            if (ConfigInfo.DEBUG) {
                                Log.w(TAG, "loadAndParseDataFromServer: unknown data type = " + layerType);
                            }
                    }
                }
                // The holder receives new lists on every successful parse, including empty ones,
                // which replace whatever it held before.
                setDataHolderTileMaps(dataHolder,tileMaps);
                setDataHolderModelRunTileMaps(dataHolder,modelRunTileMaps);
                setDataHolderGeoFeatures(dataHolder,geoFeatures);
            } catch (JSONException je) {
                // Every JSON error in the capability, including a missing required key in any
                // single layer, fails the whole load.
                Log.e(getClass().getSimpleName(), "an error accured while parsing JSON object obtained from server", je);
                throw new JSONParseException("Failed to parse JSON resource obtained from URL [" + url + "]", je);
            }
        }

    /**
     * Returns null instead of throwing when "v" is missing or is not an array, so callers must
     * check for null.
     */
    private JSONArray getLayerValidTimesJSONArray(JSONObject layer) {
        JSONArray array = null;
        try {
            array = layer.getJSONArray(CAPABILITY_A_LAYER_VALID_TIMES);
        } catch (JSONException jsone) {

        }
        return array;
    }

    /**
     * Same behaviour as getLayerValidTimesJSONArray, applied to the "m" key.
     */
    private JSONArray getLayerModelRunsJSONArray(JSONObject layer) {
        JSONArray array = null;
        try {
            array = layer.getJSONArray(CAPABILITY_A_LAYER_MODEL_RUNS);
        } catch (JSONException jsone) {

        }
        return array;
    }

    /**
     * Picks the first model run unless it has fewer future valid times than the looping frame
     * limit, in which case it picks the second run when there is one. Example: with a limit of 6,
     * a first run with 4 future times and two runs gives the second run, and a single run gives
     * the first. If reading the first run's "v" fails, the first run is still returned.
     */
    private JSONObject getModelRunJSONObject(JSONArray modelRuns){
        JSONObject modelRunJson = null;
        if(modelRuns!=null){
                try {
                    if(modelRuns.length()>0){
                        modelRunJson = modelRuns.getJSONObject(0);
                        JSONArray modelRunValidTimes = modelRunJson.getJSONArray(CAPABILITY_A_LAYER_VALID_TIMES);
                        if(getCountOfValidTimesAfterCurrentTime(modelRunValidTimes) < settings.getFrameLimitForLooping()){
                            if(modelRuns.length()>=2){
                                modelRunJson = modelRuns.getJSONObject(1);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        return modelRunJson;
    }

    /**
     * Counts the valid times that are at or after now. Times that match neither format are logged
     * and left out of the count, while a missing "t" key throws to the caller.
     */
    private int getCountOfValidTimesAfterCurrentTime(JSONArray modelRunValidTimes) throws JSONException {
        int validTimesCount = 0;
        long currentTime = new Date().getTime();
        if(modelRunValidTimes!=null) {
            String validTimeDateStr;
            long validTimeDateMillis;
            JSONObject timeJson;
            for (int i = 0; i < modelRunValidTimes.length(); i++) {
                timeJson = modelRunValidTimes.getJSONObject(i);
                validTimeDateStr = timeJson.getString(CAPABILITY_A_LAYER_VALID_TIME_VALUE);
                validTimeDateMillis = -1;
                try {
                    validTimeDateMillis = LONG_VERSION_VALID_TIME_DATE_FORMAT.parse(validTimeDateStr).getTime();
                } catch (ParseException pe) {
                    try {
                        validTimeDateMillis = SHORT_VERSION_VALID_TIME_DATE_FORMAT.parse(validTimeDateStr).getTime();
                    } catch (ParseException pes) {
                        Log.e(TAG, "getCountOfValidTimesBiggerThanCurrentTime: Failed to parse value of valid time"+pes.getMessage());
                    }
                }
                // -1 marks a time that could not be parsed.
                if ((-1 != validTimeDateMillis) && (validTimeDateMillis >= currentTime)) {
                    validTimesCount++;
                }
            }
        }
        return validTimesCount;
    }


    private boolean isValidTimesAvailable(JSONArray validTimesJSON){
        return validTimesJSON!=null && validTimesJSON.length() != 0;
    }

    private boolean isModelRunsAvailable(JSONArray modelRuns){
        return modelRuns!=null && modelRuns.length() != 0;
    }

    /**
     * Returns an empty array when "i" is an empty array, and throws when "i" is missing. An empty
     * result later makes parseTileMap and parseGeoFeature reject the entry.
     */
    private int[] parseValidTimeIterations(JSONObject validTimeJSON) throws JSONException{
        int[] iterations = new int[0];
        JSONArray iterationsJSONArr = validTimeJSON.getJSONArray(CAPABILITY_A_LAYER_VALID_TIME_ITERATIONS);
        if(iterationsJSONArr.length()!=0){
            iterations = new int[iterationsJSONArr.length()];
            for(int k=0; k < iterations.length; k++){
                iterations[k] = iterationsJSONArr.getInt(k);
            }
        }
        return iterations;
    }

    /**
     * A missing "s" throws, and an empty "s" returns an empty array, which the caller then
     * rejects.
     */
    private int[] parseCachingModifiers(JSONObject capabilityJSON) throws JSONException {
        int[] cacheModifiers = new int[0];
        JSONArray cacheModifiersJSONArr = capabilityJSON.getJSONArray(CAPABILITY_A_CACHE_MODIFIER);
        if(cacheModifiersJSONArr.length()>0){
            cacheModifiers = new int[cacheModifiersJSONArr.length()];
            for(int i=0; i < cacheModifiers.length; i++){
                cacheModifiers[i] = cacheModifiersJSONArr.getInt(i);
            }
        }
        return cacheModifiers;
    }

    private String parseURI(JSONObject capabilityJSON) throws JSONException {
        return capabilityJSON.getString(CAPABILITY_A_URI);
    }

    /**
     * modelRun is null for a layer's own valid times and holds the run's time for model-run
     * frames. Returns null when there are no iterations or when the cipher or time value is empty.
     */
    private TileMap parseTileMap(String uri,
                              int startingCacheModifierIndex,
                              int[] cacheModifiers,
                              String layerDataExtension,
                              String layerTesseraId,
                              JSONObject validTimeJSON,
                              TesseraLayerSettings tesseraLayerSettings,
                              String modelRun) throws JSONException {
        TileMap tileMap = null;
        String timeValue = validTimeJSON.getString(CAPABILITY_A_LAYER_VALID_TIME_VALUE);
        String cipher = validTimeJSON.getString(CAPABILITY_A_LAYER_VALID_TIME_CIPHER);
        int[] iterations = parseValidTimeIterations(validTimeJSON);

        // A null result tells the caller not to add the item and not to advance the cache-modifier
        // index.
        if(iterations.length != 0 && !"".equals(cipher) && !"".equals(timeValue)){
                tileMap = tileMapsPool.getTileMap(uri,
                                timeValue,
                                layerDataExtension,
                                tesseraLayerSettings.getMaxZoom(),
                                startingCacheModifierIndex,
                                cacheModifiers,
                                iterations,
                                cipher,
                                layerTesseraId,
                                modelRun);
        }
        return tileMap;
    }

    private GeoFeature parseGeoFeature(String uri,
                                           int startingCacheModifierIndex,
                                           int[] cacheModifiers,
                                           String layerDataExtension,
                                           String layerTesseraId,
                                           JSONObject validTimeJSON) throws JSONException {

        GeoFeature geoFeature = null;
        String timeValue = validTimeJSON.getString(CAPABILITY_A_LAYER_VALID_TIME_VALUE);
        String cipher = validTimeJSON.getString(CAPABILITY_A_LAYER_VALID_TIME_CIPHER);
        int[] iterations = parseValidTimeIterations(validTimeJSON);

        // Applies the same acceptance rule as parseTileMap, without max zoom or a model run.
        if(iterations.length != 0 && !"".equals(cipher) && !"".equals(timeValue)){
            geoFeature = geoFeaturesPool.getGeoFeature(uri,
                            timeValue, layerDataExtension,
                            startingCacheModifierIndex,
                            cacheModifiers, iterations,
                            cipher, layerTesseraId);
        }
        return geoFeature;
    }

    /**
     * Example with 3 modifiers: 2 becomes 3, which is not below 3, so the result is 0.
     */
    private int updateStartingCacheModifierIndex(int currentValue, int cacheModifiersCount){
        ++currentValue;
        return ((currentValue >= cacheModifiersCount) ? 0 : currentValue);
    }

}
