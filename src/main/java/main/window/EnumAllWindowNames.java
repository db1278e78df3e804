/*
 * Collects the titles of top-level windows through a JNA binding to user32, appending each
 * non-blank title and its handle to two caller-supplied lists at matching positions, so one index
 * finds both.
 */
package main.window;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

import java.util.List;

class EnumAllWindowNames {

	interface User32 extends StdCallLibrary {

		User32 INSTANCE = Native.loadLibrary("user32", User32.class);

		public interface WNDENUMPROC extends StdCallLibrary.StdCallCallback {

			boolean callback(Pointer hWnd, Pointer arg);
		}
		
		boolean EnumWindows(WNDENUMPROC lpEnumFunc, Pointer arg);

		/**
		 * 
		 * @param hWnd      Window handle
		 * @param lpString  buffer
		 * @param nMaxCount maximum of characters
		 * @return number of characters copied
		 */
		int GetWindowTextA(Pointer hWnd, byte[] lpString, int nMaxCount);
		
		int GetWindowTextW(Pointer hWnd, char[] lpString, int nMaxCount);

		Pointer GetWindow(Pointer hWnd, int uCmd);		
	}

	public static List<String> getAllWindowNames(List<String> windowNames, List<WinDef.HWND> windowHWND	) {

		User32.INSTANCE.EnumWindows(new User32.WNDENUMPROC() {

			@Override
			public boolean callback(Pointer hWnd, Pointer arg) {

				char[] windowText = new char[1024];
				User32.INSTANCE.GetWindowTextW(hWnd, windowText, 512);
				String wText = String.valueOf(windowText);
				// Unused buffer slots hold NUL characters, which trim removes along with
				// surrounding spaces.
				wText = wText.trim();

				if (!wText.isEmpty()) {
					windowNames.add(wText);
					WinDef.HWND hwnd = new WinDef.HWND(hWnd);
					windowHWND.add(hwnd);
				}
				// Returning true keeps the enumeration going.
				return true;
			}
		}, null);

		// The lists are never cleared, so repeated calls with the same lists append every window
		// again.
		return windowNames;
	}

}
