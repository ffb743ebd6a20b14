/*
 * Runs a local HTTP server that forwards map tile requests on the path /maps/vt to a fixed
 * upstream host, keeping the query string. It returns the fetched bytes with a JPEG content type.
 */
package info.zenberia.worldstreetview.tile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class TileProxyServer extends NanoHTTPD {

	public TileProxyServer(int port) {
		super(port);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String type = "image/jpeg";
		// Any other path, and any failed fetch, falls through to an empty 200 response with the
		// same image type.
		if ("/maps/vt".equals(session.getUri())) {
			String url = "http://www.google.cn/" + session.getUri() + "?"
					+ session.getQueryParameterString();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).get().build();
			Call call = client.newCall(request);
			byte[] buffers = null;
			try {
				buffers = call.execute().body().bytes();
				InputStream imageStream = new ByteArrayInputStream(buffers);
				return newFixedLengthResponse(Response.Status.OK,
						type, imageStream, buffers.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		InputStream imageStream = new ByteArrayInputStream(new byte[] {});
		return newFixedLengthResponse(Response.Status.OK,
				type, imageStream, 0L);
	}
}
