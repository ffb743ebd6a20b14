// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves: an image tile
// layer on the globe. It holds what it is given and draws nothing.
package com.mousebird.maply;

public class QuadImageLoader {
    public final SamplingParams params;
    public final RemoteTileInfoNew tileInfo;
    public RenderController.ImageFormat imageFormat;
    public int drawPriority;
    public boolean running = true;

    public QuadImageLoader(SamplingParams params, RemoteTileInfoNew tileInfo, GlobeController control) {
        this.params = params;
        this.tileInfo = tileInfo;
    }

    public void setImageFormat(RenderController.ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setBaseDrawPriority(int drawPriority) {
        this.drawPriority = drawPriority;
    }

    public void shutdown() {
        running = false;
    }
}
