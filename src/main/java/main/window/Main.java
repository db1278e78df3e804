/*
 * JavaFX entry point that builds a read-only log window, gives the same text area to the HTTP
 * server and to ProcessingFile, and starts the server. It then hands the stage to the tray icon,
 * deletes week-old temp files and starts the temp-directory watcher. The text area is handed over
 * before the server starts and before the watcher runs, because their log calls write into the
 * static field that delegateTextArea sets.
 */
package main.window;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class Main extends Application {

	private static Logger logger;
	private static WinNT.HANDLE lockMutex = null;

	static {
		// Produces lines such as "[yyyy-MM-dd HH:mm:ss] [INFO   ] message", with the level padded
		// to 7 characters. It is set before the logger is first used so SimpleFormatter reads it.
		System.setProperty("java.util.logging.SimpleFormatter.format",
				"[%1$tF %1$tT] [%4$-7s] %5$s %n");

		logger = Logger.getLogger(Main.class.getName());
	}

	@Override
	public void start(Stage primaryStage) {
		System.out.println("Starting application...");
		try {
			if(Platform.isWindows()) {
				 // Creates a named mutex that this process owns from the start and keeps its
				 // handle in a static field for the life of the process. On other systems, or when
				 // the JNA classes are missing, startup goes on without it.
				 lockMutex = Kernel32.INSTANCE.CreateMutex(null, true, "ab367c1d-3d0a-4800-82aa-51dafe9349a3");
				
			}
		} catch(NoClassDefFoundError|Exception ex) {
        	System.out.println("CreateMutex failed...");
		}

		System.out.println("Lauching Lamael uploader desktop application...");
		try {
			FXMLLoader.load(getClass().getResource("window.fxml"));
		} catch (Exception e1) {
			logger.info(e1.getMessage());
		}
		primaryStage.setTitle("Lamael Drive");

		TextArea textArea = new TextArea();
		textArea.setEditable(false);
		textArea.setStyle("-fx-font-size: 130%;");

		System.out.println("Launching server...");
		HTTPServer httpserver = new HTTPServer();
		FXTrayIcon trayIcon = new FXTrayIcon();
		HTTPServer.SetFX(trayIcon);
		httpserver.delegateTextArea(textArea);
		// Both receivers must hold the text area before the server starts, so that any early log
		// line has a target.
		ProcessingFile.delegateTextArea(textArea);
		httpserver.start();

		VBox vbox = new VBox(textArea);

		// Binding the height makes the text area fill the window as it is resized.
		textArea.prefHeightProperty().bind(vbox.heightProperty());

		Scene scene = new Scene(vbox, 800, 600);

		primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("icon.png")));
		primaryStage.setScene(scene);

		System.out.println(ProcessingFile.getRuntimePath());

		System.out.println("Preparing system tray...");
		trayIcon.start(primaryStage);

		System.out.println("Remove old temp files...");
		ProcessingFile.RemoveOldTempFiles();

		System.out.println("Starting to watch Lamael temp dir...");
		ProcessingFile.startWatchingLamaelTempDir();

		// Passing true replaces whatever was written to the area during startup with this first
		// line.
		ProcessingFile.addText("App is running ...", true);
	}

	public static void main(String[] args) {

		launch(args);
	}

}
