// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves: where a
// loader's tiles come from and which zoom levels it covers.
package com.mousebird.maply;

import java.io.File;

public class RemoteTileInfoNew {
    public final String url;
    public final int minZoom;
    public final int maxZoom;
    public File cacheDir;

    public RemoteTileInfoNew(String url, int minZoom, int maxZoom) {
        this.url = url;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }
}
