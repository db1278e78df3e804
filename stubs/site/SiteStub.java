package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the site's server, which can't be had here. It is not the site: it only does what
 * the desktop program asks of the site, on 127.0.0.1.
 * GET /NAME sends the file NAME of its folder, with Content-Length, 64 KiB every 20 ms like a slow
 * site, so that progress and cancel can be seen. PUT /upload takes a multipart/form-data request,
 * saves its file part into the folder under the part's file name and answers 200. Any other
 * request answers 404.
 * Start: java stubs/site/SiteStub.java PORT FOLDER
 */
public class SiteStub {

	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", t -> {
			try (t) {
				String name = Paths.get(t.getRequestURI().getPath()).getFileName() + "";
				Path file = folder.resolve(name);
				if (t.getRequestMethod().equals("GET") && Files.isRegularFile(file)) {
					send(t, file);
				} else if (t.getRequestMethod().equals("PUT") && name.equals("upload")) {
					receive(t, folder);
				} else {
					t.sendResponseHeaders(404, -1);
				}
			} catch (Exception e) {
				System.out.println("site stub: " + e);
			}
		});
		// a download in progress must not hold up other requests
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void send(HttpExchange t, Path file) throws Exception {
		t.sendResponseHeaders(200, Files.size(file));
		try (InputStream in = Files.newInputStream(file); OutputStream out = t.getResponseBody()) {
			byte[] chunk = new byte[64 * 1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
				out.flush();
				Thread.sleep(20);
			}
		}
	}

	private static void receive(HttpExchange t, Path folder) throws IOException {
		String type = t.getRequestHeaders().getFirst("Content-Type");
		String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
		byte[] body = t.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int nameStart = text.indexOf("filename=\"") + 10;
		String name = Paths.get(text.substring(nameStart, text.indexOf('"', nameStart))).getFileName() + "";
		int dataStart = text.indexOf("\r\n\r\n", nameStart) + 4;
		int dataEnd = text.indexOf(boundary, dataStart);
		Files.write(folder.resolve(name), Arrays.copyOfRange(body, dataStart, dataEnd));
		System.out.println("site stub: received " + name + ", " + (dataEnd - dataStart) + " bytes");
		byte[] reply = ("saved " + name + "\n").getBytes(StandardCharsets.UTF_8);
		t.sendResponseHeaders(200, reply.length);
		t.getResponseBody().write(reply);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("site stub on http://127.0.0.1:" + args[0] + "/, folder " + args[1]);
	}
}
