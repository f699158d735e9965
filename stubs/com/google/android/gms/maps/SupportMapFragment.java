// Stand-in for Google Play services' SupportMapFragment (not available here): the fragment holding the map.
// It shows an empty frame (a tap on it is a map click); getMap() gives its GoogleMap, which keeps the camera and markers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    getMap().click(event.getX(), event.getY());
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Never null here; the library gives null before the map is ready.
     */
    public final synchronized GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
