/*
 * Runs ShellExecuteEx on its own thread. SetSei must be called before start, otherwise run does
 * nothing. Once run returns, getPID gives the started process id, or -1 if nothing ran, and
 * getProcessHandle gives the handle, which the caller closes.
 */
package main.window;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.WinNT;

class StartAppThread extends Thread {
	private ShellAPI.SHELLEXECUTEINFO sei;
	private boolean executed = false;
	private boolean initialized = false;
	private int pid = -1;

	public StartAppThread() {

	}

	public void SetSei(ShellAPI.SHELLEXECUTEINFO sei) {
		this.sei = sei;
		initialized = true;
	}

	public void run() {
		if (initialized) {
			executed = Shell32.INSTANCE.ShellExecuteEx(sei);
			if (executed) {
				pid = Kernel32.INSTANCE.GetProcessId(sei.hProcess);
				// The handle stays open for getProcessHandle; its caller closes it.
			}
		}
	}

	public void die() {
		// Uses Thread.stop, which ends the thread wherever it is.
		stop();
	}

	public int getPID() {
		return pid;
	}

	public WinNT.HANDLE getProcessHandle() {
		return sei.hProcess;
	}

}
