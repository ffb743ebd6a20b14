// Stand-in for the Maply (WhirlyGlobe) 3D globe renderer, which no registry serves: the image
// formats a tile loader can ask for.
package com.mousebird.maply;

public class RenderController {
    public enum ImageFormat {
        MaplyImageIntRGBA, MaplyImageUShort565
    }
}
