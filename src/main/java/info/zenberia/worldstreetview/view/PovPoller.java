/*
 * Drives a tween on its own thread. Each pass feeds the elapsed time to the tween manager and
 * posts the tweened view values to the UI thread through PovUpdater. It stops when the tween
 * reports it is finished or when the thread is interrupted.
 */
package info.zenberia.worldstreetview.view;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import info.zenberia.worldstreetview.model.StreetViewPov;

/**
 * Advances the animation roughly every 10 ms and pushes each step to the page until isFinished()
 * returns true.
 */
class PovPoller implements Runnable {
    final WebStreetView webStreetView;
    final TweenManager sink;
    final Tween sequence;
    final double zoom;
    /**
     * A value of -1 marks that no pass has run yet, so the first pass only stamps the time and the
     * first update gets a real interval.
     */
    private long lastTime;

    PovPoller(WebStreetView webStreetView, TweenManager sink, Tween sequence, double zoom){
        this.webStreetView = webStreetView;
        this.sink = sink;
        this.sequence = sequence;
        this.zoom = zoom;
        this.lastTime = -1;
    }

    @Override
    public void run() {
        while (true){
            if (lastTime > 0) {
                long now = System.currentTimeMillis();
                // Elapsed milliseconds become seconds, e.g. 12 ms gives 0.012f, so the 0.5
                // duration set in animateStreetView spans half a second.
                float delta = ((float) (now - lastTime)) / 1000;
                sink.update(delta);
                StreetViewPov pov = (StreetViewPov) sequence.getTarget();
                webStreetView.runOnUi(new PovUpdater(this, pov));
                lastTime = now;
            } else {
                lastTime = System.currentTimeMillis();
            }
            // The finish check comes after the update, so the final values are posted once before
            // the loop ends.
            if (!sequence.isFinished()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                return;
            }
        }
    }
}
