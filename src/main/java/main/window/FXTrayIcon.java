package main.window;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Shows the main window and puts the application icon into the system tray. Where there is no
 * system tray, closing the window ends the program.
 */
public class FXTrayIcon {

	private static TrayIcon trayIcon = null;

	public void start(Stage stage) {
		// The server and the watcher threads keep the JVM alive, so ending the program means
		// ending the process.
		stage.setOnCloseRequest(e -> {
			if (trayIcon == null) {
				System.exit(0);
			}
		});
		stage.show();

		// AWT work is done on its own thread, the JavaFX thread must not wait for it.
		EventQueue.invokeLater(() -> addToTray(stage));
	}

	private static void addToTray(Stage stage) {
		if (!SystemTray.isSupported()) {
			System.out.println("System tray is not supported");
			return;
		}
		try {
			MenuItem openItem = new MenuItem("Open");
			openItem.addActionListener(e -> showStage(stage));
			MenuItem exitItem = new MenuItem("Exit");
			exitItem.addActionListener(e -> System.exit(0));

			PopupMenu popup = new PopupMenu();
			popup.add(openItem);
			popup.add(exitItem);

			TrayIcon icon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(FXTrayIcon.class.getResource("icon.png")),
					stage.getTitle(), popup);
			icon.setImageAutoSize(true);
			icon.addActionListener(e -> showStage(stage));
			SystemTray.getSystemTray().add(icon);
			trayIcon = icon;
			// A closed window only hides, the tray icon brings it back.
			Platform.setImplicitExit(false);
		} catch (AWTException e) {
			System.out.println("Tray icon failed: " + e.getMessage());
		}
	}

	private static void showStage(Stage stage) {
		Platform.runLater(() -> {
			stage.show();
			stage.toFront();
		});
	}

	public static void displaySimpleMessage(String text, TrayIcon.MessageType type) {
		System.out.println(text);
		if (trayIcon != null) {
			trayIcon.displayMessage("Lamael Drive", text, type);
		}
	}

	public static void displaySimpleDelayedMessage(String text, TrayIcon.MessageType type, int delay) {
		new Thread(() -> {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			displaySimpleMessage(text, type);
		}).start();
	}
}
