// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The map as a support-library fragment, found through the layout's fragment tag. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    /**
     * Never null; the SDK's could be, before onCreateView.
     */
    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap(getActivity());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMap().getView();
    }
}
