/*
 * Stand-in for the Brightcove media API's Video model (com.brightcove.mobile.mediaapi.model):
 * plain outside-code replacement holding the fields the app asks for (ID, NAME, RENDITIONS,
 * FLVURL), read from the stand-in server's JSON by ReadAPI.
 */
package com.brightcove.mobile.mediaapi.model;

import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {

    private Long id;
    private String name;
    private String flvUrl;
    private List<Rendition> renditions;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The URL of the video file. */
    public String getFlvUrl() {
        return flvUrl;
    }

    /** The encodings of the video; null when not asked for. */
    public List<Rendition> getRenditions() {
        return renditions;
    }

    /**
     * Fills the asked fields from a JSON object {"id","name","FLVURL","renditions":[...]}.
     */
    public static Video fromJSON(JSONObject json, EnumSet<VideoFieldEnum> fields) throws JSONException {
        boolean all = fields == null || fields.isEmpty();
        Video v = new Video();
        if ((all || fields.contains(VideoFieldEnum.ID)) && json.has("id")) {
            v.id = json.getLong("id");
        }
        if (all || fields.contains(VideoFieldEnum.NAME)) {
            v.name = json.optString("name", null);
        }
        if (all || fields.contains(VideoFieldEnum.FLVURL)) {
            v.flvUrl = json.optString("FLVURL", null);
        }
        if (all || fields.contains(VideoFieldEnum.RENDITIONS)) {
            JSONArray ja = json.optJSONArray("renditions");
            v.renditions = new ArrayList<Rendition>();
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject r = ja.getJSONObject(i);
                    v.renditions.add(new Rendition(r.optString("url", null), r.optInt("encodingRate", 0)));
                }
            }
        }
        return v;
    }
}
