/*
 * An IntentService worker that fetches a URL over HttpURLConnection into a temporary file and
 * renames it to the target only once the body is complete. It broadcasts DOWNLOADING first, then
 * PROGRESS at most every half second. It ends with exactly one of ERROR, CANCELLED or DOWNLOADED,
 * and every broadcast carries the request's extras.
 */
package com.welmevik.music.apps;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

/**
 * Downloads FROM_URI to TO_PATH, writing TO_PATH plus ".tmp" until the download is complete.
 */
public class FileDownloader extends CacheWorker {
	private static final long PROGRESS_INTERVAL_MS = 500;

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra("com.welmevik.music.apps.extra.TO_PATH"));
		// The temporary file sits beside the target, so the final renameTo stays within one
		// directory.
		File tempFile = new File(file.getPath() + ".tmp");
		send(reply(intent, "com.welmevik.music.apps.FileDownloader.broadcast.DOWNLOADING"));
		try {
			// An existing target is an error unless OVERWRITE is set; the catch below then reports
			// ERROR.
			if (file.exists() && !intent.getBooleanExtra("com.welmevik.music.apps.extra.OVERWRITE", false)) {
				throw new IOException(file.getPath() + " exists already");
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(
					intent.getStringExtra("com.welmevik.music.apps.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.welmevik.music.apps.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				int code = connection.getResponseCode();
				// Any code outside 2xx fails; for example, 404 gives the message HTTP 404 followed
				// by the server's reason phrase.
				if ((code < 200) || (code >= 300)) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.welmevik.music.apps.extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type before any parameters is compared: text/html; charset=utf-8
				// is checked as text/html.
				if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type " + type);
				}
				// This is -1 when the server sends no length, and it is passed on unchanged as
				// TOTAL_BYTES.
				long totalBytes = connection.getContentLengthLong();
				long progressBytes = 0;
				// Starting at 0 makes the first chunk always send a PROGRESS broadcast.
				long lastProgress = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) >= 0; ) {
						if (stopped) {
							// This exception is unchecked, so it passes through the
							// try-with-resources and the finally, which close the streams and
							// disconnect, before reaching the CANCELLED branch.
							throw new CancellationException();
						}
						out.write(buffer, 0, count);
						progressBytes += count;
						if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
							lastProgress = System.currentTimeMillis();
							send(reply(intent, "com.welmevik.music.apps.FileDownloader.broadcast.PROGRESS")
									.putExtra("com.welmevik.music.apps.extra.PROGRESS_BYTES", progressBytes)
									.putExtra("com.welmevik.music.apps.extra.TOTAL_BYTES", totalBytes));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			// The rename happens only after the whole body was written, so a file at TO_PATH never
			// holds a partial download.
			if (!tempFile.renameTo(file)) {
				throw new IOException("Unable to rename " + tempFile.getPath());
			}
		} catch (IOException e) {
			tempFile.delete();
			send(reply(intent, "com.welmevik.music.apps.FileDownloader.broadcast.ERROR")
					.putExtra("com.welmevik.music.apps.extra.ERROR_MESSAGE", e.toString()));
			return;
		} catch (CancellationException e) {
			tempFile.delete();
			send(reply(intent, "com.welmevik.music.apps.FileDownloader.broadcast.CANCELLED"));
			return;
		}
		send(reply(intent, "com.welmevik.music.apps.FileDownloader.broadcast.DOWNLOADED"));
	}
}
