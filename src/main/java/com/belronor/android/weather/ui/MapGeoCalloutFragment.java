package com.belronor.android.weather.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.overlay.item.GeoOverlayItemCollection;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

/**
 * The details of the map objects tapped on the map (destination 1003). The tapped objects come as
 * the collection under the argument "geo_callout_geo_object", read each time the screen starts; the
 * collection gives the title, its content layout (holding the list android.R.id.list) and the rows.
 */
public abstract class MapGeoCalloutFragment extends MapAppFragment {

    public static final String ARG_GEO_OBJECT = "geo_callout_geo_object";

    @Override
    protected int getLayout() {
        return R.layout.fragment_map_geo_callout;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        content.findViewById(R.id.geo_callout_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                componentsProvider.getNavigator().popBackStack();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        View content = getView();
        GeoOverlayItemCollection<?> collection = getGeoObjects();
        TextView title = (TextView) content.findViewById(R.id.geo_callout_title);
        ViewGroup holder = (ViewGroup) content.findViewById(R.id.geo_callout_content_holder);
        holder.removeAllViews();
        if (collection == null) {
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "onStart: no geo objects to show");
            title.setText("");
            return;
        }
        title.setText(collection.getCalloutTitle(getResources()));
        View calloutContent = LayoutInflater.from(getActivity())
                .inflate(collection.getCalloutContentLayout(), holder, false);
        holder.addView(calloutContent);
        ListView list = (ListView) calloutContent.findViewById(android.R.id.list);
        if (list != null) {
            list.setAdapter(collection.getAdapter(getActivity()));
        }
    }

    private GeoOverlayItemCollection<?> getGeoObjects() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        args.setClassLoader(GeoOverlayItemCollection.class.getClassLoader());
        return args.getParcelable(ARG_GEO_OBJECT);
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.MAP_GEO_CALLOUT;
    }
}
