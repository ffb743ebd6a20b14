/*
 * Holds up to two PanoInfo results, one per field, and either may be null.
 */
package info.zenberia.worldstreetview.model;

public class PanoResult {
	private PanoInfo qqPano;
	private PanoInfo googlePano;

	public PanoInfo getGooglePano() {
		return googlePano;
	}

	/**
	 * Counts the non-null results, so it returns 0, 1 or 2.
	 */
	public int getPanoCount(){
		int count = 0;
		if(qqPano != null){
			count++;
		}
		if(googlePano != null){
			count ++;
		}
		return count;
	}
	public PanoInfo getQqPano() {
		return qqPano;
	}

	public void setGooglePano(PanoInfo googlePano) {
		this.googlePano = googlePano;
	}

	public void setQqPano(PanoInfo qqPano) {
		this.qqPano = qqPano;
	}


}
