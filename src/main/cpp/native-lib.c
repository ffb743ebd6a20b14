/* The app's own native library, loaded by MainEarthActivity; no Java method of the app is native. */
