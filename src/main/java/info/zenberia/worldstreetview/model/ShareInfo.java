package info.zenberia.worldstreetview.model;

/**
 * What a share carries; Gson fills it from the backend's data.
 */
public class ShareInfo {
	private String title;
	private String url;
	private String thumb;
	private String content;

	public String getContent() {
		return content;
	}
	public String getThumb() {
		return thumb;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
}
