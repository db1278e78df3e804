/*
 * Runs the whole program once for all tests and drives it the way the site's page does. Before
 * starting, it seeds the download folder with an old and a recent file and starts a local file
 * server on a free port. It then launches Main.main on a daemon thread and waits for the start
 * message in the log. Tests post multipart forms to the program's endpoint on port 9922, then poll
 * its status answers, the log text area, the files in both folders and the opened-files log. All
 * tests share that one program and its folders, so each test uses its own file names.
 */
package main.window;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.SiteStub;

/**
 * Starts the program as Main.main does, under the display of xvfb-run, with the site's stand-in
 * serving and receiving the files. Opened files are written to $OPENED_LOG by the default
 * application that src/test/resources/xdg names.
 */
class MainTest {

	static final HttpClient client = HttpClient.newHttpClient();
	/**
	 * The folder the program downloads into; tests read and edit files there directly.
	 */
	static final Path temp = Paths.get(System.getProperty("java.io.tmpdir"), "lamaelTemp");
	/**
	 * The environment variable must be set, or Paths.get throws NullPointerException and no test
	 * runs.
	 */
	static final Path opened = Paths.get(System.getenv("OPENED_LOG"));
	static Path site;
	static String siteUrl;

	@BeforeAll
	static void startProgram() throws Exception {
		Files.deleteIfExists(opened);
		Files.createDirectories(temp);
		Files.writeString(temp.resolve("old.txt"), "old");
		// Eight days old against one day old: oldTempFilesAreRemovedAtStart expects the program's
		// cutoff to fall between them.
		Files.setLastModifiedTime(temp.resolve("old.txt"), FileTime.fromMillis(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		Files.writeString(temp.resolve("recent.txt"), "recent");
		Files.setLastModifiedTime(temp.resolve("recent.txt"), FileTime.fromMillis(System.currentTimeMillis() - 24 * 3600 * 1000L));

		site = Files.createTempDirectory("site");
		// Port 0 lets the system choose a free port, and the URL is built from the port actually
		// bound.
		siteUrl = "http://127.0.0.1:" + SiteStub.start(0, site).getAddress().getPort() + "/";

		Thread app = new Thread(() -> Main.main(new String[0]));
		// A daemon thread lets the JVM end after the tests even though the program keeps running.
		app.setDaemon(true);
		app.start();
		await(() -> log().contains("App is running ..."));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// 300 tries of 100 ms give up to 30 seconds; the final assert fails the test if the
		// condition still does not hold.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String log() {
		// The text area is null until the window is built, so an empty log is returned instead.
		return ProcessingFile.textArea == null ? "" : ProcessingFile.textArea.getText();
	}

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			// A missing or unreadable file reads as empty, so await keeps polling until it
			// appears.
			return "";
		}
	}

	/**
	 * JavaFX objects must be read on their own thread, so the call runs there and the caller waits
	 * up to 10 seconds for it.
	 */
	static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Posts the fields as multipart/form-data, the way the site's page does. */
	static HttpRequest acceptFile(String... fields) {
		// Fields come as name and value pairs; for example ("filename", "a.txt") gives one part
		// named filename holding a.txt. An odd count throws at fields[i + 1].
		String body = "";
		for (int i = 0; i < fields.length; i += 2) {
			body += "--XYZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
		}
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:9922/acceptFile")).timeout(Duration.ofSeconds(10))
				.header("Content-Type", "multipart/form-data; boundary=XYZ")
				.POST(HttpRequest.BodyPublishers.ofString(body + "--XYZ--\r\n")).build();
	}

	static String post(String... fields) throws Exception {
		return client.send(acceptFile(fields), HttpResponse.BodyHandlers.ofString()).body();
	}

	static String status(String name) {
		try {
			return post("filename", name, "get_status", "1");
		} catch (Exception e) {
			return "";
		}
	}

	/** Downloads the site's file and polls its status until completed, as the site's page does. */
	static void download(String name, String updateUrl) throws Exception {
		// The first answer must be exactly progress 0 with status started; the download then runs
		// in the background and is polled.
		assertEquals("{\"progress\":0,\"status\":\"started\"}", post("filename", name, "url", siteUrl + name, "updateUrl", updateUrl));
		await(() -> status(name).contains("completed"));
	}

	@Test
	void startShowsWindowAndAnswersOptions() throws Exception {
		List<String> titles = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
				.map(w -> ((Stage) w).getTitle()).collect(Collectors.toList()));
		assertTrue(titles.contains("Lamael Drive"));
		assertTrue(log().contains("App is running ..."));

		HttpResponse<Void> options = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9922/acceptFile"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
		// A preflight OPTIONS request gets 204 with no body and lists the allowed methods.
		assertEquals(204, options.statusCode());
		assertEquals("OPTIONS, POST", options.headers().firstValue("Allow").orElse(""));
	}

	@Test
	void oldTempFilesAreRemovedAtStart() {
		assertFalse(Files.exists(temp.resolve("old.txt")));
		assertTrue(Files.exists(temp.resolve("recent.txt")));
	}

	@Test
	void downloadOpensTheFileAndASecondDownloadReplacesIt() throws Exception {
		Files.writeString(site.resolve("report.txt"), "first");
		download("report.txt", siteUrl + "upload");
		await(() -> read(opened).contains(temp.resolve("report.txt").toString()));
		assertTrue(log().contains("Downloading file report.txt"));
		assertTrue(log().contains("Opening file report.txt"));
		assertEquals("first", Files.readString(temp.resolve("report.txt")));

		Files.writeString(site.resolve("report.txt"), "second");
		download("report.txt", siteUrl + "upload");
		await(() -> read(temp.resolve("report.txt")).equals("second"));
		// The second download of the same name must overwrite the file, not save a numbered copy.
		assertFalse(Files.exists(temp.resolve("report(1).txt")));
	}

	@Test
	void statusOfAnUnknownFileIsZero() throws Exception {
		// A name never downloaded is answered as progress 0, not as an error.
		assertEquals("{\"progress\":0,\"status\":\"progress\"}", status("never-downloaded.txt"));
	}

	@Test
	void cancelStopsTheDownloadAndTheFileIsNotOpened() throws Exception {
		Files.writeString(site.resolve("earlier.txt"), "draft");
		download("earlier.txt", siteUrl + "upload");
		// At 64 KiB every 20 ms, 4 MiB takes 64 chunks and at least 1.28 seconds, long enough to
		// cancel midway. The fixed seed makes the bytes the same on every run.
		byte[] data = new byte[4 * 1024 * 1024];
		new Random(1).nextBytes(data);
		Files.write(site.resolve("large.txt"), data);
		post("filename", "large.txt", "url", siteUrl + "large.txt", "updateUrl", siteUrl + "upload");
		// The first digit must be 1 to 9, so progress has left zero and the transfer is under way.
		await(() -> status("large.txt").matches("\\{\"progress\":[1-9][0-9]*,\"status\":\"progress\"}"));

		// the window answers while the file downloads
		long start = System.nanoTime();
		onFx(() -> null);
		// An empty task must run within half a second, which fails if the download blocks the
		// JavaFX thread.
		assertTrue(System.nanoTime() - start < 500_000_000L);

		assertEquals("{\"progress\":0,\"status\":\"cancelled\"}", post("filename", "large.txt", "cancel", "1"));
		await(() -> status("large.txt").contains("cancelled"));
		// The wait gives a late open or upload of the partial file time to happen before the
		// checks below.
		Thread.sleep(1500);
		assertTrue(Files.size(temp.resolve("large.txt")) < data.length);
		assertFalse(read(opened).contains("large.txt"));
		assertFalse(log().contains("Opening file large.txt"));
		// the partial file is not uploaded over the site's copy
		assertArrayEquals(data, Files.readAllBytes(site.resolve("large.txt")));

		// after the last answer, "cancelled", the watcher goes on
		assertTrue(status("large.txt").contains("cancelled"));
		Files.writeString(temp.resolve("earlier.txt"), "edited");
		await(() -> read(site.resolve("earlier.txt")).equals("edited"));

		// a cancel for a name that is not downloading starts no download, so the file of that name stays
		Files.writeString(temp.resolve("kept.txt"), "kept");
		assertEquals("{\"progress\":0,\"status\":\"cancelled\"}", post("filename", "kept.txt", "cancel", "1"));
		Thread.sleep(500);
		assertEquals("kept", read(temp.resolve("kept.txt")));
	}

	/** Downloads the site's file, then edits it as its user does. */
	static String downloadAndEdit(String name, String updateUrl) throws Exception {
		Files.writeString(site.resolve(name), "draft");
		download(name, updateUrl);
		Thread.sleep(1000);
		Files.writeString(temp.resolve(name), "edited");
		return temp.resolve(name).toString();
	}

	@Test
	void anEditedFileIsUploaded() throws Exception {
		AtomicBoolean offFxThread = new AtomicBoolean();
		onFx(() -> {
			// The flag turns true on the first log change made off the JavaFX thread and then
			// stays true, since compareAndSet only replaces false.
			ProcessingFile.textArea.textProperty().addListener((o, a, b) -> offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
			return null;
		});
		downloadAndEdit("notes.txt", siteUrl + "upload");
		await(() -> read(site.resolve("notes.txt")).equals("edited"));
		await(() -> log().contains("The file notes.txt was uploaded."));
		assertFalse(offFxThread.get());
	}

	@Test
	void anUploadThatCannotConnectKeepsOneWatch() throws Exception {
		int closedPort;
		// The port is bound and then released, so nothing listens there and the upload is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The number of inotify descriptors before the failed upload must match the number after
		// it, so a failure adds no watch.
		long watches = inotifyInstances();
		downloadAndEdit("offline.txt", "http://127.0.0.1:" + closedPort + "/upload");
		await(() -> log().contains("A file offline.txt was modified."));
		Thread.sleep(500);
		assertEquals(watches, inotifyInstances());
	}

	static long inotifyInstances() throws Exception {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// Links that can't be read count as not inotify.
					return Files.readSymbolicLink(fd).toString().contains("inotify");
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	void aFailedUploadIsReportedWithTheFilePath() throws Exception {
		// The site answers 404 for this path, so the upload fails.
		String path = downloadAndEdit("plan.txt", siteUrl + "no-such-place");
		await(() -> log().contains("Failed to upload file plan.txt you should manually upload the file.")
				&& log().contains("Complete file path is " + path));

		await(() -> {
			try {
				// Polls until the failure dialog for this path is showing.
				return onFx(() -> dialogButton(path)) != null;
			} catch (Exception e) {
				return false;
			}
		});
		onFx(() -> {
			dialogButton(path).fire();
			return null;
		});
		// The opened-files log must show the download folder followed by a newline, meaning the
		// folder was opened rather than the file.
		await(() -> read(opened).contains(temp.toString() + "\n"));
	}

	/** The "Open file location" button of a showing upload failure dialog for the path. */
	static Button dialogButton(String path) {
		for (Window w : Window.getWindows()) {
			// A dialog is matched by its DialogPane root and a text area whose text equals the
			// path.
			if (w.getScene().getRoot() instanceof DialogPane && w.getScene().getRoot().lookup(".text-area") instanceof TextArea pathArea
					&& pathArea.getText().equals(path)) {
				return (Button) w.getScene().getRoot().lookup("#but1");
			}
		}
		return null;
	}

	@Test
	void aNameThatCannotBeFreedGetsASuffix() throws Exception {
		// a folder that is not empty can't be deleted
		Files.createDirectories(temp.resolve("clash.txt").resolve("inside"));
		Files.writeString(site.resolve("clash.txt"), "clash");
		post("filename", "clash.txt", "url", siteUrl + "clash.txt", "updateUrl", siteUrl + "upload");
		await(() -> read(opened).contains(temp.resolve("clash(1).txt").toString()));
		assertEquals("clash", Files.readString(temp.resolve("clash(1).txt")));
	}
}
