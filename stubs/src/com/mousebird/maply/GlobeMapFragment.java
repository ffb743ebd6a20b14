// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves: the fragment
// that hosts the globe control and hears its camera changes.
package com.mousebird.maply;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class GlobeMapFragment extends Fragment {
    public enum MapDisplayType {
        Globe, Map
    }

    public GlobeController baseControl;
    public GlobeController globeControl;

    protected abstract MapDisplayType chooseDisplayType();

    /** Called once the control is up and can be used. */
    protected abstract void controlHasStarted();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globeControl = new GlobeController(this, inflater.getContext());
        baseControl = globeControl;
        new Handler(Looper.getMainLooper()).post(this::controlHasStarted);
        return baseControl.getContentView();
    }

    public void userDidTap(GlobeController globeControl, Point2d screenLoc, Point2d loc) {
    }

    public void globeDidStartMoving(GlobeController globeControl, boolean userMotion) {
    }

    public void globeDidMove(GlobeController globeControl, Point3d[] corners, boolean userMotion) {
    }

    public void globeDidStopMoving(GlobeController globeControl, Point3d[] corners, boolean userMotion) {
    }
}
