/*
 * Callback interface with one method that takes and returns nothing.
 */
package info.zenberia.worldstreetview;

public interface ResultCallback {
    public void onResult();
}
