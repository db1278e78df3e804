/*
 * Static helper that holds the shared per-file state and the background work for files fetched
 * into and sent back from a temp folder. listOfFiles maps a file name to a string map whose keys
 * include url, realPath, canceled, downloadedSize, lastModifiedTime, updateUrl and filename.
 * download streams a URL into the temp folder, recording progress and checking for cancellation
 * after each chunk. The watcher thread reacts to modifications of registered files and uploads
 * them with MultipartUtility, giving feedback through sounds and log lines. addText writes to the
 * text area set by delegateTextArea, so that setter must run first.
 */
package main.window;

import java.awt.Desktop;
import java.awt.TrayIcon;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class ProcessingFile {

	/**
	 * Cached system temp path with a trailing separator, filled on first use by
	 * registrateAndGetTempPath.
	 */
	private static String tempPath = null;
	/**
	 * registerFile stores each entry under its realFileName, while the watcher looks entries up by
	 * the bare name of the changed entry. A file is uploaded only when these two match.
	 */
	public static ConcurrentHashMap<String, ConcurrentHashMap<String, String>> listOfFiles = new ConcurrentHashMap<>();
	private static final String tempDirName = "lamaelTemp" + File.separator;

	public static TextArea textArea;

	public static ConcurrentHashMap<String, Long> createdAt = new ConcurrentHashMap<>();
	public static Thread detectChangeThread = null;
	/**
	 * semaphore lets only one PlaySoundThread run at a time. soundSemaphore is held from clip
	 * setup until the clip stops, so the next thread waits until the previous sound has finished.
	 */
	private static Semaphore semaphore = new Semaphore(1);
	private static Semaphore soundSemaphore = new Semaphore(1);

	private static Logger logger = null;	

	static {
		System.setProperty("java.util.logging.SimpleFormatter.format",
				"[%1$tF %1$tT] [%4$-7s] %5$s %n");

		// Uses the logger named after Main, so messages from both classes share one logger.
		logger = Logger.getLogger(Main.class.getName());		
	}

	static class PlaySoundThread extends Thread {
		private String sound;

		public void SetSound(String name) {
			sound = name;
		}

		/**
		 * Releases the permit after the catch, so it is also returned when playback setup throws.
		 */
		public void run() {
			try {
				semaphore.acquire();
				System.out.println("play sound " + sound);
				ProcessingFile.playSoundStream(sound);
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
			System.out.println("play sound " + sound + "- finished");
			semaphore.release();
		}
	}

	/**
	 * Takes the location of Main's code source, URL-decodes it (for example %20 becomes a space)
	 * and returns its parent folder with a trailing separator. For a jar at /opt/app/app.jar the
	 * result is /opt/app/.
	 */
	public static String getRuntimePath() {
		String decodedPath = "";
		try {
			String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			decodedPath = URLDecoder.decode(path, "UTF-8");
		} catch (Exception ex) {
			logger.info(ex.getMessage());
		}
		return new File(decodedPath).getParentFile().getPath() + File.separator;
	}

	/**
	 * Reads java.io.tmpdir once and appends a separator when it is missing, so "/tmp" becomes
	 * "/tmp/".
	 */
	public static String registrateAndGetTempPath() {
		if (tempPath == null) {
			tempPath = System.getProperty("java.io.tmpdir");
			if (!tempPath.endsWith(File.separator)) {
				tempPath = tempPath + File.separator;
			}
		}
		return tempPath;
	}

	/**
	 * A later entry with the same realFileName replaces the earlier one.
	 */
	public static void registerFile(ConcurrentHashMap<String, String> fileData) {
		listOfFiles.put(fileData.get("realFileName"), fileData);
	}

	public static void removeFile(ConcurrentHashMap<String, String> fileData) {
		listOfFiles.remove(fileData.get("realFileName"));
	}

	/**
	 * Creates the lamaelTemp folder inside the system temp path on every call; mkdirs does nothing
	 * when it already exists. The path is returned even if creation fails.
	 */
	public static String fetchTempDir() {
		String fullTempPath = "";
		try {
			fullTempPath = registrateAndGetTempPath() + tempDirName;
			File file = new File(fullTempPath);
			file.mkdirs();
		} catch (Exception ex) {
			logger.info(ex.getMessage());
		}
		return fullTempPath;
	}

	/**
	 * Remove old temp files
	 */
	public static void RemoveOldTempFiles() {
		// Walks the folder recursively and collects the regular files before deleting any of them.
		// Files whose last modification is more than 604,800,000 ms ago are deleted; that int
		// product is within int range.
		String tempPath = fetchTempDir();
		try (Stream<Path> walk = Files.walk(Paths.get(tempPath))) {
			
			List<String> files = walk.filter(p -> Files.isRegularFile(p))
					.map(x -> x.toString()).collect(Collectors.toList());

			for (String filepath : files) {
				File file = new File(filepath);
				long diff = new Date().getTime() - file.lastModified();
				try {
					// older than one week
					if (diff > 7 * 24 * 60 * 60 * 1000) {
						// delete reports failure by returning false, which is ignored, so a locked
						// file stays until a later run.
						file.delete();
					}
				} catch (Exception e) {
					//we will delete it next time
				}
			}

		} catch (Exception ex) {
			System.out.println("ex 7");
			logger.severe(ex.getMessage());
		}

	}
	
	private static String getTimestamp() {
		Date date = new Date();
		// A new formatter on each call, because SimpleDateFormat is not thread-safe and several
		// threads log.
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		return dateFormat.format(date);
	}
	
	// Called from the server's, the download's and the watcher's threads too, so the text area
	// is changed on the FX thread.
	public static void addText(String text, boolean firstTime) {
		// The timestamp is taken on the calling thread, so it records when the message was made
		// rather than when it is shown.
		String line = getTimestamp() + " - " + text + "\n";
		if (firstTime) {
			Platform.runLater(() -> textArea.setText(line));
		} else {
			Platform.runLater(() -> textArea.appendText(line));
		}
	}

	public static void addText(String text) {
		addText(text, false);
	}

	/**
	 * Returns the Content-Length header, or -1 when the header is absent, does not fit in an int,
	 * or the connection fails.
	 */
	public static int getFileSize(String url) {
		try {
			URL u = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) u.openConnection();
			return httpURLConnection.getContentLength();
		} catch (Exception ex) {
			return -1;
		}

	}


	/**
	 * Requires an entry for realFileName with url, realPath and canceled keys; returns 0 on
	 * success and -1 on failure. After normalization a realPath such as tempDir/../x resolves
	 * outside the temp folder and is rejected, as is the folder itself.
	 */
	public static int download(String realFileName) {
		ConcurrentHashMap<String, String> fileData = listOfFiles.get(realFileName);
		String url = fileData.get("url");
 		String fileName = fileData.get("realPath");
		
		try {
			Path baseDir = Paths.get(fetchTempDir()).toAbsolutePath().normalize();
			Path target = Paths.get(fileName).toAbsolutePath().normalize();
			if (!target.startsWith(baseDir) || target.equals(baseDir)) {
				logger.severe("Download target is outside of the temp directory: " + fileName);
				return -1;
			}
			fileName = target.toString();

			BufferedInputStream in = new BufferedInputStream(new URL(url)
				.openConnection().getInputStream()); 
			BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(fileName), 1024 * 64);
			
			byte[] data = new byte[1024 * 64];
			long downloadedFileSize = 0;
			int x = 0;
			// Progress restarts at "0" before the first read, so a reader of the map sees a fresh
			// count.
			fileData.put("downloadedSize", "0");
			registerFile(fileData);
			
			while ((x = in.read(data, 0, data.length)) >= 0) {
				downloadedFileSize += x;
				bout.write(data, 0, x);
				
				// The entry is read again after each chunk, so a canceled flag of "1" stored
				// through listOfFiles stops the loop. A canceled download keeps its partial file
				// and still reaches the timestamp steps and returns 0.
				fileData = listOfFiles.get(realFileName);
				if(fileData.get("canceled").equals("1")) {
					System.out.println("Canceled");
					break;
				}
				fileData.put("downloadedSize", Long.toString(downloadedFileSize));
				registerFile(fileData);
				System.out.println("DownloadedSize: " + downloadedFileSize);
			}
			
			bout.flush();
			bout.close();
			in.close();
			// The file as downloaded is not uploaded back: where creationTime can't be set (Linux),
			// the watcher's lastModifiedTime rule skips it.
			fileData.put("lastModifiedTime", Long.toString(Files.getLastModifiedTime(Paths.get(fileName)).toMillis()));
			// The creation time is set 3.5 s past the present, so the watcher's creationTime >=
			// lastModifiedTime rule skips modifications made in that window. For example, a
			// download finished at t gets creation t+3500, and a write at t+1000 is skipped.
			Files.setAttribute(Paths.get(fileName), "creationTime", FileTime.fromMillis(System.currentTimeMillis()+3500));
		} catch (Exception ex) {
			System.out.println("ex 3");
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return -1;
		}
		return 0;
	}

	public static void delegateTextArea(TextArea textArea) {
		// Must be called before any addText, since addText reads this field on the FX thread.
		ProcessingFile.textArea = textArea;
	}

	private static void playSoundStream(String name) {
		
		try {
			// The permit is released by the STOP listener after the clip closes, or in the catch
			// when loading fails, so exactly one clip plays at a time.
			soundSemaphore.acquire();
			Clip clip = AudioSystem.getClip();
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) {
					clip.close();
					soundSemaphore.release();
				}
			});

			// Sound files are read from the folder returned by getRuntimePath.
			File stream = new File(getRuntimePath() + name);
			AudioInputStream inputStream = AudioSystem.getAudioInputStream(stream);

			clip.open(inputStream);
			// The stream can be closed once open has loaded the clip's data.
			inputStream.close();
			clip.start();
		} catch (Exception ex) {
			soundSemaphore.release();
		}
		
	}

	/**
	 * Returns at once; playback happens on the new thread.
	 */
	public static void playSound(String name) {
		PlaySoundThread pst = new PlaySoundThread();
		pst.SetSound(name);
		pst.start();

	}

	public static void startWatchingLamaelTempDir() {

		detectChangeThread = new Thread() {
			@Override
			public void run() {
				WatchService watchService = null;
				// After any exception the loop closes the watch service, creates a new one and
				// registers the directory again.
				while(true) {
				try {
					if (watchService != null) {
						watchService.close();
					}
					watchService = FileSystems.getDefault().newWatchService();
					Path path = Paths.get(fetchTempDir());
					// Only modification events are registered for this folder.
					path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

					WatchKey key;
					while ((key = watchService.take()) != null) {
						for (WatchEvent<?> event : key.pollEvents()) {

							WatchEvent.Kind<?> kind = event.kind();
							String fileName = event.context() == null ? "" : event.context().toString();
							

							ConcurrentHashMap<String, String> fileData = listOfFiles.get(fileName);

							System.out.println("-*-*-*-*-*-*1");
							System.out.println(fileName);
							if (fileData == null) {								
								System.out.println("A file " + fileName + " is not in the map.");
								continue;
							}
							System.out.println(fileData.get("updateUrl"));

							if (StandardWatchEventKinds.ENTRY_CREATE.equals(kind)) {
								
							} else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(kind)) {
								
								System.out.println("A file " + fileName + " was modified (1).");

								// Pauses 300 ms, so further writes of the same save can land
								// before the attributes are read.
								Thread.sleep(300);
								
								Path p = Paths.get(fileData.get("realPath"));

								
								BasicFileAttributes attr = Files.readAttributes(p, BasicFileAttributes.class);
								System.out.println("creationTime: " + attr.creationTime());
								System.out.println("lastAccessTime: " + attr.lastAccessTime());
								System.out.println("lastModifiedTime: " + attr.lastModifiedTime());

							
								if (attr.creationTime().compareTo(attr.lastModifiedTime()) >= 0) {							
									System.out.println("Upload skipped - creationTime >= lastModifiedTime");
									continue;
								}
								
								// Requires lastModifiedTime, which download or a previous upload
								// stores. A missing value throws, and the outer catch then
								// rebuilds the watch service. With a recorded 1000, a file
								// modified at 1000 is skipped and one modified at 1500 is
								// uploaded.
								long recordedMillis = Long.valueOf(fileData.get("lastModifiedTime"));
								long modifiedMillis = attr.lastModifiedTime().toMillis();
								
								if (recordedMillis >= modifiedMillis) {
									System.out.println("Upload skipped - lastModifiedTime same as last time");
									continue;
								}
								
								ProcessingFile.playSound("lamael-upload-initiated.wav");
								System.out.println("A file " + fileName + " was modified.");
								addText("A file " + fileName + " was modified.");

								System.out.println("PUT URL: " + fileData.get("updateUrl"));

								File uploadFile = new File(fileData.get("realPath"));
								String requestURL = fileData.get("updateUrl");

								// creates a multipart message
								MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8");

								// adds a file part to the multipart message
								multipart.addFilePart("file", uploadFile, fileData.get("filename"));

								// completes and receives response from the server
								List<String> response = multipart.finish();

								System.out.println("SERVER REPLIED:");
								for (String line : response) {
									System.out.println(line);
								}

								// The first response line must parse as an int. A successful
								// upload records the new modification time, so the same version is
								// not sent again.
								if (Integer.parseInt(response.get(0)) == 200) {
									addText("The file " + fileData.get("filename") + " was uploaded.");
									System.out.println("The file " + fileData.get("filename") + " was uploaded.");
									fileData.put("lastModifiedTime", Long.toString(attr.lastModifiedTime().toMillis()));
									listOfFiles.put(fileName, fileData);
									ProcessingFile.playSound("lamael-upload-completed.wav");
								} else {
									// On failure the user gets a tray message, two log lines, an
									// error sound and a dialog built on the FX thread.
									FXTrayIcon.displaySimpleDelayedMessage("Failed to upload a file.", TrayIcon.MessageType.ERROR,
											2000);

									addText("Failed to upload file " + fileData.get("filename")
											+ " you should manually upload the file.");

									addText("Complete file path is "
											+ fileData.get("realPath"));

									ProcessingFile.playSound("lamael-upload-error.wav");

									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											TextArea textArea = new TextArea(fetchTempDir() + fileName);
											textArea.setEditable(false);
											textArea.setWrapText(true);

											Button button = new Button("Open file location");
											button.setId("but1");
											
										    EventHandler<ActionEvent> event = new EventHandler<ActionEvent>() {
										        public void handle(ActionEvent e)
										        {
										        	String s = fileData.get("realPath");
										        	// The folder to open is realPath cut at its last
										        	// separator.
										        	s = s.substring(0, s.lastIndexOf(File.separator));
										        	File file = new File(s);		
										        	// on a thread of its own: on Linux AWT waits for the GTK loop of this thread
										        	new Thread(() -> {
										        	try {
										        		Desktop.getDesktop().open(file);
										        	} catch (Exception ex) {
										        		
										        	}
										        	}).start();
										        }
										    };
										    
										    button.setOnAction(event);
											
											GridPane gridPane = new GridPane();
											gridPane.setMaxWidth(Double.MAX_VALUE);
											gridPane.add(textArea, 0, 0);
											gridPane.add(button, 0, 1);
											
											Alert alert = new Alert(Alert.AlertType.NONE, "Lamael Drive", ButtonType.OK);
											alert.setTitle("Lamael Drive");
											alert.setHeaderText(
													"Upload failed, please copy the file path below and paste it to Lamael site for manual upload.");

											alert.getDialogPane().setContent(gridPane);

											alert.showAndWait();
										}
									});
								}

								
							} else if (StandardWatchEventKinds.ENTRY_DELETE.equals(kind)) {								
								listOfFiles.remove(fileName);
							}
						}
						// Without reset the key would deliver no further events for the folder.
						key.reset();
					}
				} catch (Exception ex) {
					System.out.println("ex 1");
					logger.severe(ex.getMessage());	
				}
				}
			}
		};

		// The thread is not a daemon and loops forever, so it runs as long as the process does.
		detectChangeThread.start();

	}

}
