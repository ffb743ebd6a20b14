// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves: the tile
// coordinate system a loader samples in.
package com.mousebird.maply;

public class SphericalMercatorCoordSystem {
}
