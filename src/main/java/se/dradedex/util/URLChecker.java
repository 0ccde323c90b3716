package se.dradedex.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Finds out how a web server answers for an address.
 */
public class URLChecker {
	private static final int TIMEOUT_MS = 15000;

	public static int getResponseCode(String url) throws IOException {
		// A malformed address throws MalformedURLException, which is an IOException.
		return getResponseCode(new URL(url));
	}

	/**
	 * The HTTP status code for url (a HEAD request, repeated as GET when the server refuses HEAD).
	 * Other than HTTP addresses give 200 when they can be opened.
	 */
	public static int getResponseCode(URL url) throws IOException {
		int code = request(url, "HEAD");
		// 405 and 501 are the answers for an unsupported method, so only these trigger the GET
		// retry.
		if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
			code = request(url, "GET");
		return code;
	}

	private static int request(URL url, String method) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		if (!(conn instanceof HttpURLConnection)) {
			// For non-HTTP addresses, opening the stream is the check. Failure throws instead of
			// giving a code.
			try (InputStream in = conn.getInputStream()) {
				return HttpURLConnection.HTTP_OK;
			}
		}
		HttpURLConnection http = (HttpURLConnection) conn;
		try {
			http.setRequestMethod(method);
			return http.getResponseCode();
		} finally {
			// Runs after getResponseCode too, so no connection is left open for either method.
			http.disconnect();
		}
	}
}
