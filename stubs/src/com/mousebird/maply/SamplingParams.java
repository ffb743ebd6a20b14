// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves: how a loader
// samples the globe into tiles.
package com.mousebird.maply;

public class SamplingParams {
    public SphericalMercatorCoordSystem coordSystem;
    public boolean coverPoles;
    public boolean edgeMatching;
    public boolean singleLevel;
    public int minZoom;
    public int maxZoom;

    public void setCoordSystem(SphericalMercatorCoordSystem coordSystem) {
        this.coordSystem = coordSystem;
    }

    public void setCoverPoles(boolean coverPoles) {
        this.coverPoles = coverPoles;
    }

    public void setEdgeMatching(boolean edgeMatching) {
        this.edgeMatching = edgeMatching;
    }

    public void setSingleLevel(boolean singleLevel) {
        this.singleLevel = singleLevel;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }
}
