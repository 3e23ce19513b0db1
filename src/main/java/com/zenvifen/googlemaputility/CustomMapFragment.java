/*
 * Puts the map fragment's own view inside a MapWrapperLayout, so touch moves over the map can
 * reach a drag listener. setOnDragListener works only after onCreateView, because the wrapper does
 * not exist before then.
 */
package com.zenvifen.googlemaputility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {
    private MapWrapperLayout mapWrapperLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper sees every touch before the map's own view does.
        mapWrapperLayout = new MapWrapperLayout(getActivity());
        // The wrapper, not the map's view, is what the fragment returns as its view.
        mapWrapperLayout.addView(super.onCreateView(inflater, container, savedInstanceState));
        return mapWrapperLayout;
    }

    public void setOnDragListener(MapWrapperLayout.OnDragListener onDragListener) {
        mapWrapperLayout.setOnDragListener(onDragListener);
    }
}
