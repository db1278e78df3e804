/*
 * Serves a local HTTP endpoint at /acceptFile on the loopback address, port 9922, whose requests
 * carry multipart form fields that the handler parses into a map. A cancel field marks a
 * registered file canceled, a get_status field answers with progress JSON from ProcessingFile's
 * shared file list, and any other request gets a started reply and is handed to a worker thread.
 * That worker saves the file under a free name in the temp directory, downloads it, opens it with
 * its default application and, on Windows, tries to raise the new window by process id and then by
 * title.
 */
package main.window;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.Robot;
import java.awt.TrayIcon;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.control.TextArea;

public class HTTPServer {

	private static Logger logger = null;

	/**
	 * Only copied into the handler by start, so it must be set first; later changes do not reach a
	 * running handler.
	 */
	private TextArea textArea;

	public void delegateTextArea(TextArea textArea) {
		this.textArea = textArea;
	}		

	static {
		// One-line record format: date, time, level padded to seven characters, then the message.
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");
		logger = Logger.getLogger(Main.class.getName());
	}	
	
	/**
	 * Enumerates top-level windows and keeps only visible ones; the callback returns true so every
	 * window is visited.
	 */
	public static List<WinDef.HWND> findAll() {

		final List<WinDef.HWND> windows = new LinkedList<WinDef.HWND>();

		User32.INSTANCE.EnumWindows(new WinUser.WNDENUMPROC() {

			@Override
			public boolean callback(WinDef.HWND hWnd, Pointer arg) {
				if (User32.INSTANCE.IsWindowVisible(hWnd)) {
					windows.add(hWnd);
				}
				return true;
			}
		}, null);

		return windows;
	}

	/**
	 * Asks each window for its owning process id through IntByReference and keeps those equal to
	 * pid; an empty input list gives an empty result.
	 */
	public static List<WinDef.HWND> findByPID(long pid, List<WinDef.HWND> windows) {

		List<WinDef.HWND> filteredWindows = new LinkedList<WinDef.HWND>();

		for (WinDef.HWND window : windows) {

			IntByReference PIDRef = new IntByReference();

			User32.INSTANCE.GetWindowThreadProcessId(window, PIDRef);

			if (PIDRef.getValue() == pid) {
				filteredWindows.add(window);
			}
		}

		return filteredWindows;
	}

	public static List<WinDef.HWND> findByPID(long pid) {
		return findByPID(pid, findAll());
	}

	public void start() {

		try {

			List<String> windowNames = new ArrayList<String>();

			List<WinDef.HWND> windowHWND	= new ArrayList<WinDef.HWND>();

			if(Platform.isWindows()) {
				EnumAllWindowNames.getAllWindowNames(windowNames, windowHWND	);
			}

			// Binding to the loopback address makes the port reachable only from this machine; a
			// backlog of 0 lets the system choose the queue length.
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9922), 0);

			MyHandler myHandler = new MyHandler(this.textArea);
			
			// SetFX is static, so this sets MyHandler's shared icon field from the one given to
			// HTTPServer.SetFX, which must run before start to pass a non-null icon.
			myHandler.SetFX(fxTrayIcon);
			
			// Link the request to the "/acceptFile" part of the server
			server.createContext("/acceptFile", myHandler);

			// By passing null, we are using the default executor
			server.setExecutor(null); 

			// Finally start accepting requests.
			server.start();
		} catch (Exception e) {
			// Failures such as a port already in use are only logged, and no server runs.
			logger.info(e.getMessage());
		}
	}

	public static FXTrayIcon fxTrayIcon = null;
	
	public static void SetFX(FXTrayIcon fxIcon) {
		fxTrayIcon = fxIcon;
	}			
	
	static class MyHandler implements HttpHandler {
		
		public MyHandler(TextArea textArea) {
			this.textArea = textArea;
		}
		
		public static FXTrayIcon fxTrayIcon = null;
		
		private TextArea textArea;
		
		public static void SetFX(FXTrayIcon fxIcon) {
			fxTrayIcon = fxIcon;
		}
		
		// Parses multipart form data: the first line is the boundary, each part
		// carries a field name followed by its value
		private static ConcurrentHashMap<String,String> parseData(String data) {

			// Returns an empty map only for a blank body; otherwise the four defaults below are
			// added, even when no part was parsed.
			ConcurrentHashMap<String,String> map = new ConcurrentHashMap<String,String>();

			if (data.replaceAll("\\s", "").isEmpty()) {
				return map;
			}        

			final String T_ID    = "Content-Disposition: form-data; name=\"";

			// The boundary is the text before the first newline; since handle joins lines with \n,
			// no carriage return is part of it.
			String T_SEP = data.substring(0, data.indexOf("\n"));

			System.out.println(data);

			// Used Variables
			String key = "";
			String value = "";

			// Used Positions
			int pos = data.indexOf(T_ID);

			while(pos > -1) {

				// key
				data = data.substring(pos + T_ID.length());

				// The key runs up to the quote that closes name="..."; a missing quote ends
				// parsing with the fields read so far.
				pos = data.indexOf("\"");
				if(pos > -1) {
					key = data.substring(0, pos);
				} else {
					break;
				}

				// value
				data = data.substring(pos + 3);  // skip the closing quote and two line breaks

				pos = data.indexOf(T_SEP);

				if (pos > -1) {
					value = data.substring(0, pos-1);
				} else {
					break;
				}

				// Parsing resumes after the boundary, so the next search sees only later parts.
				data = data.substring(pos + T_SEP.length());
				map.put(key, value);

				pos = data.indexOf(T_ID);
			}        

			// Defaults

			map.put("canceled",String.valueOf(0));
			// Like canceled above, these are put after the loop, so they replace any same-named
			// fields the client sent.
			map.put("downloadedSize","0");
			map.put("size","-1");

			// Last modified might not be available
			map.put("lastModifiedTime","0");

			return map;
		}
		
		/**
		 * Restores the window to its normal state, raises it in the Z order and asks for
		 * foreground; each call's result is only printed.
		 */
		private static void MoveWindowToTop(WinDef.HWND window) {
			
			boolean b = User32.INSTANCE.IsWindowVisible(window);
			System.out.println("IsWindowVisible result: " + String.valueOf(b));

			b = User32.INSTANCE.ShowWindow(window, WinUser.SW_SHOWNORMAL);
			System.out.println("ShowWindow result: " + String.valueOf(b));

			// Setting topmost and then not-topmost leaves the window above other normal windows
			// without keeping it always on top; SWP_NOSIZE and SWP_NOMOVE make the zero
			// coordinates and sizes ignored.
			Pointer tm = new Pointer(-1);
			Pointer ntm = new Pointer(-2);
			WinDef.HWND topMost = new WinDef.HWND(tm);   //((void*)-1)
			WinDef.HWND noTopMost = new WinDef.HWND(ntm);  //((void*)-2)

			// also move to top of Z order from same thread
			b = User32.INSTANCE.SetWindowPos(window, topMost, 0, 0, 0, 0, User32.SWP_NOSIZE | User32.SWP_NOMOVE);
			System.out.println("SetWindowPos TopMost result: " + String.valueOf(b));
			b = User32.INSTANCE.SetWindowPos(window, noTopMost, 0, 0, 0, 0, User32.SWP_NOSIZE | User32.SWP_NOMOVE);
			System.out.println("SetWindowPos NoTopMost result: " + String.valueOf(b));

			b = User32.INSTANCE.SetForegroundWindow(window);
			System.out.println("SetForegroundWindow result: " + String.valueOf(b));
		}
		
		/**
		 * Sends Alt+Tab with Robot and waits 100 ms; if the foreground window then has another
		 * creating thread, it sends Alt+Tab again. Any exception, such as Robot being unavailable,
		 * is ignored.
		 */
		private static void doAltTab() {
			
			WinDef.HWND foreWindow = User32.INSTANCE.GetForegroundWindow();
			System.out.println(foreWindow);
			// With a null process-id argument, GetWindowThreadProcessId returns the id of the
			// thread that created the window, so that is what opid and npid hold.
			int opid = User32.INSTANCE.GetWindowThreadProcessId(foreWindow, null);
			
			try {
				Robot robot = new Robot();
				robot.keyPress(KeyEvent.VK_ALT);
				robot.keyPress(KeyEvent.VK_TAB);
				robot.keyRelease(KeyEvent.VK_TAB);
				robot.keyRelease(KeyEvent.VK_ALT);
				Thread.sleep(100);
				WinDef.HWND newForeWindow = User32.INSTANCE.GetForegroundWindow();
				System.out.println(newForeWindow);
				System.out.println(opid);
				int npid = User32.INSTANCE.GetWindowThreadProcessId(newForeWindow, null);
				System.out.println(npid);
				if (opid != npid) {
					// wrong or not reacted upon alttab, do alttab one more time
					robot.keyPress(KeyEvent.VK_ALT);
					robot.keyPress(KeyEvent.VK_TAB);
					robot.keyRelease(KeyEvent.VK_TAB);
					robot.keyRelease(KeyEvent.VK_ALT);
				}
			} catch (Exception e) {
				// no action
			}
			
		}

		/**
		 * Returns at once; the worker below does all naming, sizing, registering, downloading and
		 * opening, and the request that started it has already been answered.
		 */
		public static void downloadData(ConcurrentHashMap<String,String> fileData) {
			
			// on a thread of its own, so that the window answers during the download
			new Thread(new Runnable() {
				@Override 
				public void run() {
					
					try {
						try {
							// Get temp directory path
							String fullTempPath = ProcessingFile.fetchTempDir();
							
							// Filename, without any directory part

							String filename = fileData.get("filename");
							// getName keeps only the last path element, so dir/a.txt is saved as
							// a.txt in the temp directory; a missing name stays null and becomes
							// the text null when concatenated.
							if (filename != null) {
								filename = new File(filename).getName();
							}
							
							String origfilename = filename;
							
							int index = 0;

							// If a file with this name exists, try to delete it,
							// otherwise append suffix (#) into filename
							
	                        Path path = Paths.get(fullTempPath + filename);
	                        // The temp path is joined to the name without a separator, so
	                        // fetchTempDir's result must already end with one. Example: report.pdf
	                        // exists and cannot be deleted, so report(1).pdf is tried, then
	                        // report(2).pdf; a successful delete frees the original name.
	                        while (Files.exists(path)) {
	                        	
	                    		System.out.println("file "  +  path + " exists");

	                    		File file = new File(fullTempPath + filename);
	                    		
	                    		boolean fileDeleted = false;
	                    		try {
	                    			if (file.delete()) {
	                    				System.out.println("File exists: " + Files.exists(path));
	                    				fileDeleted = true;
	                    			}
	                    		} catch(Exception e) {}
	                    		
	                    		if (!fileDeleted) {
	                    			index = index + 1;

		                    		System.out.println("File "  +  filename + " exists ...");
		                    		// Splits only at the last dot: a.b.pdf gives a.b and pdf, and
		                    		// a name without a dot gives one token; suffixes are always
		                    		// built from the original name, so they never stack.
		                    		String[] tokens = origfilename.split("\\.(?=[^\\.]+$)"); // Split into name + last part (extension)
		                    		if (tokens.length > 1) {
		                    			filename = tokens[0] + "(" + String.valueOf(index) + ")" + "." + tokens[1];
		                    		} else {
		                    			filename = tokens[0] + "(" + String.valueOf(index) + ")";
		                    		}

	                        		path = Paths.get(fullTempPath + filename);
	                    		} else {
	                        		path = Paths.get(fullTempPath + filename);
	                    			break;
	                    		}
	                        }

							System.out.println("File path is " +  fullTempPath + filename);
							
							// Attach real filename, file path and time when file is created into array
							fileData.put("realPath", fullTempPath + filename);
							fileData.put("realFileName", filename);
							ProcessingFile.createdAt.put(filename, System.currentTimeMillis());
							
							// Fetch size of file
					        try {
					        	// If the size cannot be fetched, size keeps the -1 default from
					        	// parseData.
					        	int size = ProcessingFile.getFileSize(fileData.get("url"));
					            fileData.put("size", Integer.toString(size));
					        } catch (Exception e) {
					        	
					        }

							// Register a new file
							ProcessingFile.registerFile(fileData);
							
							// Download data from URI to a file on disk
							int fileSize = ProcessingFile.download(fileData.get("realFileName"));
							
							// A -1 result ends the worker without opening anything, resuming the
							// detection thread first since this return skips the final resume.
							if(fileSize == -1) {
								
								ProcessingFile.detectChangeThread.resume();
								return;
							}
	
						} catch(Exception e) {

							// Remove registered file, because there has been an error
							ProcessingFile.removeFile(fileData);							

							// A failure while naming, sizing, registering or downloading drops the
							// registration, reports it through addText, the log and the tray, and
							// ends the worker.
							ProcessingFile.addText(e.getMessage());
							
							logger.log(Level.SEVERE, e.getMessage(), e);
							
			    			FXTrayIcon.displaySimpleMessage("Failed to download file" + fileData.get("filename"), TrayIcon.MessageType.ERROR);

							ProcessingFile.addText("Download failed");

							ProcessingFile.detectChangeThread.resume();
							return;
						}
						
						if (fileData.get("canceled").contentEquals("0")) {

							ProcessingFile.playSound("lamael-download-completed.wav");
							Thread.sleep(10);
							ProcessingFile.addText("Opening file " + fileData.get("filename"));
							
							// try to open receieved file with native app of OS
							System.out.println("Opening file " + fileData.get("filename"));

							if(Platform.isWindows()) {

								boolean b = false;
								ShellAPI.SHELLEXECUTEINFO sei = new ShellAPI.SHELLEXECUTEINFO();
								sei.lpFile = fileData.get("realPath");
								sei.nShow = WinUser.SW_SHOWNORMAL;
								// SEE_MASK_NOCLOSEPROCESS | SEE_MASK_FLAG_NO_UI | SEE_MASK_WAITFORINPUTIDLE
								sei.fMask = 0x02000440;
								// A null verb lets ShellExecuteEx use the file type's default
								// action.
								sei.lpVerb = null;
																
								// open of file should happen asynchronously
								System.out.println("StartAppThread");

								// start the default app in its own thread and wait for its process id
								StartAppThread startAppThread = new StartAppThread();
								startAppThread.SetSei(sei);
								startAppThread.start();
								// Polling waits DEFAULT_SLEEP per cycle for the thread's process
								// id: with the default 25 cycles that is 2.5 s after this 100 ms
								// pause. A hit lowers the stored count by 2, a miss raises it by
								// 2, up to 40 cycles or 4 s.
								Thread.sleep(100);
								AppUsePropertyValues propertyValues = new AppUsePropertyValues();
								int maxCycles = propertyValues.getAppCycles();
								int appPID = -1;
								WinNT.HANDLE appHandle = new  WinNT.HANDLE();
								for (int i=0; i < maxCycles; i++) {	
									Thread.sleep(AppUsePropertyValues.DEFAULT_SLEEP);
									System.out.println(i);
									if (startAppThread.getPID() != -1) {
										appPID = startAppThread.getPID();
										appHandle = startAppThread.getProcessHandle();
										propertyValues.decAppCycles();
										break;
									}
								}
								
								int windowMovedByPID = 0;

								if (appPID != -1) {
									
									// Up to 20 checks 100 ms apart, about 2 s, for visible windows
									// of the started process; every window found is raised and
									// their count kept.
									for (int i=0; i < 20; i++) {	
										Thread.sleep(100);
									
										System.out.println("Process PID: " + String.valueOf(appPID));
		
										List<WinDef.HWND> windows = findByPID(appPID);
										
										System.out.println("Window list size: " + String.valueOf(windows.size()));
										
										System.out.println(windows.size());
										
										if (windows.size() > 0) {

											for(WinDef.HWND window : windows) {
												MoveWindowToTop(window);
												windowMovedByPID = windows.size();
											}
											
											break;
										}
									}

									Kernel32.INSTANCE.CloseHandle(appHandle);
								} else {
									
									// stop the thread and allow more waiting cycles next time
									startAppThread.die();
									propertyValues.incAppCycles();
									System.out.println("Thread stopped!");
								}
								
								// if window with specified pid was not found, then try to find
								// if there are any windows with correct name - this might happen
								// if process initiated instance which is already up
								
								boolean windowFound = false;
								// Title matching uses the requested filename, not the saved one;
								// up to 5 rounds run 100 ms apart.
								if (windowMovedByPID == 0) {
									
									System.out.println("no windows from process, try to find it by full file name");
									
									maxCycles = 5;
									
									List<String> windowNames = new ArrayList<String>();

									List<WinDef.HWND> windowHWND	= new ArrayList<WinDef.HWND>();									
									for (int i=0; i < maxCycles; i++) {	
										System.out.println(i);
										List<String> winNameList = EnumAllWindowNames.getAllWindowNames(windowNames, windowHWND	);
										
										// pos counts alongside the title list so
										// windowHWND.get(pos) is the same window; this holds
										// across rounds because both lists grow in pairs.
										int pos = 0;

										for (String winName: winNameList) {
											
											String fName = fileData.get("filename");

											if (winName.indexOf(fName) != -1) {
												windowFound = true;
												System.out.println("Window name:" + winName);
												MoveWindowToTop(windowHWND.get(pos));
												break;
											}
											pos++;
										}

										if (windowFound) {
											break;
										}
										Thread.sleep(100);
									}
									
									
									if (!windowFound) {
		
										System.out.println("no windows from process, try to find by file name without extension (last chance to find it)");

										// This attempt drops the text after the last dot, so
										// report.pdf matches any title containing report; it
										// reuses lists that already hold the earlier rounds'
										// entries.
										int pos = 0;
										List<String> winNameList = EnumAllWindowNames.getAllWindowNames(windowNames, windowHWND	);										

										for (String winName: winNameList) {
											
											String fName = fileData.get("filename");
											
											// remove extension
											int dot = fName.lastIndexOf('.');
											if (dot != -1) {
												fName = fName.substring(0, dot);
											}

											if (winName.indexOf(fName) != -1) {
												System.out.println("Window name:" + winName);
												windowFound = true;
												
												MoveWindowToTop(windowHWND.get(pos));
												break;
											}
											pos++;
										}

									}
									
								}

								// check if there is more than one window and if this is true then execute alt+tab
								// to ensure opening of this file
								if ((windowMovedByPID > 1) || (windowFound)) {
									// Runs when more than one window of the process was raised, or
									// a window was found by title; a single raised process window
									// skips it.
									doAltTab();
								}
							} else {
							
								// try to open file with its default application	 						
								File fileToOpen = new File(fileData.get("realPath"));
								// Off Windows, the file goes to Desktop.open and, if that throws,
								// to Desktop.edit; a second failure is only logged.
								try {
								    Desktop.getDesktop().open(fileToOpen);									
								} catch (Exception e) {
									System.out.println(e.getMessage() + " trying to use desktop edit function.");
									try {
										Desktop.getDesktop().edit(fileToOpen);
									} catch (Exception ex) {
									   System.out.println("ex 11");
									   logger.info(ex.getMessage());
								   }										
								} 
							}
						}
					} catch (Exception e) {
						logger.info(e.getMessage());
					}
					
					// Paths that do not return early end here, including cancelled downloads and
					// caught exceptions; the two early returns resume before leaving.
					ProcessingFile.detectChangeThread.resume();
	
				}
				}).start();
			
		}

		
		/**
		 * Builds {"progress":N,"status":S}: cancelled wins over any percentage, and 99 or more
		 * counts as completed, so 99 gives completed and 98 progress.
		 */
		private void downloadingResponse(HttpExchange t, long percentage, boolean canceled) {
			String initResponseJson = "{\"progress\":";
			initResponseJson = initResponseJson + Long.toString(percentage);		
			if (canceled) {
				initResponseJson = initResponseJson + ",\"status\":\"" + "cancelled" + "\"}";
			} else {
				if (percentage >= 99) {
					initResponseJson = initResponseJson + ",\"status\":\"" + "completed" + "\"}";
				} else {
					initResponseJson = initResponseJson + ",\"status\":\"" + "progress" + "\"}";
				}
			}
				
			try {

		    	Headers responseHeaders = t.getResponseHeaders();
		    	responseHeaders.add("Access-Control-Allow-Origin", "*");
		    	responseHeaders.add("Content-Type", "application/json");
		    	// All characters are ASCII, so the string length equals the number of bytes
		    	// written.
		    	t.sendResponseHeaders(200, initResponseJson.length());
		    	OutputStream os = t.getResponseBody();
		    	os.write(initResponseJson.getBytes());
		    	os.flush();
		    	t.close();
		    } catch(Exception e) {
		       System.out.println("ex 8");
		       logger.info(e.getMessage());
		    }				
		}
		
		private void optionsResponse(HttpExchange t) {
			try {

		    	Headers responseHeaders = t.getResponseHeaders();
		        responseHeaders.add("Allow", "OPTIONS, POST");
		        t.sendResponseHeaders(204, 0);
		        t.close();
		    } catch(Exception e) {
		       System.out.println("ex options");
		       logger.info(e.getMessage());
		    }	
		}
		
		@Override
		public void handle(HttpExchange t) {

			// suspend file detect thread before downloading file and
			// then resume it if this downloading has finished
			
			ProcessingFile.detectChangeThread.suspend();

			String method = t.getRequestMethod();
			
		    //Respond according to that method
			if(method.equalsIgnoreCase("OPTIONS")) {							
				optionsResponse(t);
				ProcessingFile.detectChangeThread.resume();
				return;
			}

			// Construct Map with new file data

			InputStream response = t.getRequestBody();
			// Reading by lines and joining with \n turns any \r\n line ends into \n, which the
			// offsets in parseData depend on.
			String text = new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8), 4096).lines().collect(Collectors.joining("\n"));

			ConcurrentHashMap<String,String> fileData = parseData(text);
			
			// Only a blank body gives an empty map, since parseData adds its defaults otherwise.
			if (fileData.isEmpty()) 
			{
				ProcessingFile.detectChangeThread.resume();
				return;
			}
		
			// Seek whether it is request for cancelling or for getting progress of file downloading
			
			try {
				
				// A cancel field marks the registered entry for the same filename as canceled and
				// re-registers it; the reply says cancelled with progress 0 even when no entry
				// exists.
				String s = fileData.get("cancel");

				if (s != null) {

					ConcurrentHashMap<String, String> localFileData;
				
					localFileData = ProcessingFile.listOfFiles.get(fileData.get("filename"));
					
					// marks processing file data attached to this file (in file
					// list)

					if (localFileData != null) {
						localFileData.put("canceled","1");

						ProcessingFile.registerFile(localFileData);
					}

					downloadingResponse(t, 0, true);
					ProcessingFile.detectChangeThread.resume();
					return;
				}
				
				
				// A get_status field reports progress from the registered entry for that filename;
				// an unknown file reports 0.
				s = fileData.get("get_status");

				if (s != null) {
					
		            if (ProcessingFile.listOfFiles.isEmpty())  
		            {
		            	// this might happen right after download process is initiated
		            	downloadingResponse(t, 0, false);
		            	return;
		            }
		            
		            
					ConcurrentHashMap<String, String> localFileData = ProcessingFile.listOfFiles.get(fileData.get("filename"));
					
					if (localFileData == null) {
						// no records for file in file list exist yet
						downloadingResponse(t, 0, false);
						return;
					}
					
					// downloadedSize >= size indicates 100% download
					if (Long.parseLong(localFileData.get("downloadedSize")) >= Long.parseLong(localFileData.get("size"))) {
						
						// An entry whose size kept the -1 default meets the test above at once,
						// because downloadedSize starts at 0.
						String initResponseJson = "{\"progress\":100,\"status\":\"completed\"}";
						
					    try {
					    	
					    	Headers responseHeaders = t.getResponseHeaders();
					    	responseHeaders.add("Access-Control-Allow-Origin", "*");
					    	responseHeaders.add("Content-Type", "application/json");
					    	t.sendResponseHeaders(200, initResponseJson.length());
					    	OutputStream os = t.getResponseBody();
					    	os.write(initResponseJson.getBytes());
					    	os.flush();
					    	t.close();
					    } catch(Exception e) {
					       System.out.println("ex 9");
					       logger.info(e.getMessage());
					    }
						
						ProcessingFile.detectChangeThread.resume();
						return;
					}
						
					long size = Long.parseLong(localFileData.get("size"));
	
					if (size == 0) {
						// avoid division by zero
						size = size + 1;
					}
					
					// get percentage
					double downloadedSize = Double.parseDouble(localFileData.get("downloadedSize"));
	
					// Example: size 2000 and downloadedSize 500 give 500.0 / 2000 * 100 = 25; the
					// double operand keeps the division fractional.
					long percentage = Math.round(downloadedSize / size * 100); 
					
					String canceled = localFileData.get("canceled");
					
					downloadingResponse(t, percentage, canceled.equals("1"));

					// The detection thread is resumed only for a cancelled entry; a running
					// download resumes it when its worker ends.
					if (canceled.equals("1")) {
						ProcessingFile.detectChangeThread.resume();
					}
					
					return;
				}
				
			} catch(Exception e) {
				
				// on failure continue with starting the download
				
			}

			// The started reply is sent and the exchange closed before the file is fetched.
			ProcessingFile.playSound("lamael-download-initiated.wav");
			
			// Return response about that file is being downloaded 

			// Set headers

			Headers responseHeaders = t.getResponseHeaders();
			responseHeaders.add("Access-Control-Allow-Origin", "*");
			responseHeaders.add("Content-Type", "application/json");
					
			String initResponseJson = "{\"progress\":0,\"status\":\"started\"}";
			                   
		    try {		    	
		        t.sendResponseHeaders(200, initResponseJson.length());
		    	OutputStream os = t.getResponseBody();
		    	os.write(initResponseJson.getBytes());
		    	os.flush();
		    	t.close();		        
		    } catch(Exception e) {
		    	logger.info(e.getMessage());
		    }	
			
			// The detection thread stays suspended from the start of handle until the worker in
			// downloadData finishes.
			ProcessingFile.addText("Downloading file " + fileData.get("filename"));
			
			// Print info on the console
			System.out.println("Downloading file " + fileData.get("filename"));			

			// Download file
			
			downloadData(fileData);
		}
	}	
}
