/*
 * Sends one JSON body by POST and returns the answer as text, blocking the calling thread for the
 * whole exchange.
 */
package pl.evdedex.avanti.google.play.utils;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the application's servers.
 */
public class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Returns the answer's body; an answer other than 200 throws IOException.
	 */
	public static String postJson(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Enabling output makes the connection send a POST instead of a GET.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		OutputStream output = connection.getOutputStream();
		output.write(json.getBytes("UTF-8"));
		output.close();
		// Reading the response code sends the request; any status but 200, even another success
		// such as 201, becomes an error.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + " answered " + connection.getResponseCode());
		}
		InputStream input = connection.getInputStream();
		// The body is decoded as UTF-8 whatever charset the answer declares.
		String response = new String(ByteStreams.toByteArray(input), "UTF-8");
		input.close();
		return response;
	}
}
