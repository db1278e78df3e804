/*
 * Builds a multipart/form-data body by hand and sends it as a PUT request. The constructor sets
 * the headers and opens the request body, addFilePart writes one part per file, and finish closes
 * the body and returns the reply. The calls must come in that order, with finish called once and
 * last, because it closes the stream and disconnects.
 */
package main.window;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends files as multipart/form-data parts in a PUT request.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	/**
	 * Each part starts with "--" plus this value, and finish ends the body with it plus "--".
	 */
	private final String boundary = "----LamaelBoundary" + System.currentTimeMillis();
	private final String charset;
	private final HttpURLConnection httpConn;
	private final OutputStream outputStream;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setRequestMethod("PUT");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Getting the output stream connects, so the method and headers must be set before this
		// line; setting them afterwards throws IllegalStateException.
		outputStream = httpConn.getOutputStream();
	}

	private void write(String text) throws IOException {
		outputStream.write(text.getBytes(charset));
	}

	public void addFilePart(String fieldName, File uploadFile, String fileName) throws IOException {
		write("--" + boundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
		write("Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
		// The file's bytes are copied as they are, not encoded with charset.
		Files.copy(uploadFile.toPath(), outputStream);
		write(LINE_FEED);
	}

	/**
	 * Completes the request. The first line is the HTTP status code, the lines of the reply's body
	 * follow.
	 */
	public List<String> finish() throws IOException {
		write("--" + boundary + "--" + LINE_FEED);
		outputStream.close();

		List<String> response = new ArrayList<String>();
		int status = httpConn.getResponseCode();
		response.add(Integer.toString(status));

		// For a status of 400 or more getInputStream throws, so the error stream is read instead;
		// that stream can be null, hence the check.
		InputStream body = status < 400 ? httpConn.getInputStream() : httpConn.getErrorStream();
		if (body != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, charset))) {
				String line;
				while ((line = reader.readLine()) != null) {
					response.add(line);
				}
			}
		}
		httpConn.disconnect();
		return response;
	}
}
