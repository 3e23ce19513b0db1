// Stand-in for Google Play services' SupportMapFragment: the map is a renderer and is not
// rebuilt. Its view is a plain view, and a tap on it reaches the map at the camera's target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map.onMapClickListener != null) {
                    // Reports the camera's target, unlike Play services, which reports the point
                    // that was tapped.
                    map.onMapClickListener.onMapClick(map.getCameraPosition().target);
                }
            }
        });
        return view;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
