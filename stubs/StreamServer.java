/*
 * Stand-in for the Shoutcast-style stream server that the app's live tracks point at. It is not
 * the app's code and not a real Shoutcast server: a small program that serves, on a port of this
 * machine,
 *   /stream        an endless audio stream made by repeating one local file at its bitrate,
 *   /7.html        the status line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                  UNIQUELISTENERS,BITRATE,SONGTITLE with its own real listener counts,
 *   /files/<name>  the files beside the stream file, for the tracks that are downloaded.
 * Start: java stubs/StreamServer.java [port] [file] [bitrate kbps] [max listeners]
 * (defaults: 8000, src/main/assets/Audio153472/track1.wav, 64, 32).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StreamServer {
	private final File file;
	private final int bitrateKbps;
	private final int maxListeners;
	private int current;
	private int peak;
	private final Set<String> unique = ConcurrentHashMap.newKeySet();

	StreamServer(File file, int bitrateKbps, int maxListeners) {
		this.file = file;
		this.bitrateKbps = bitrateKbps;
		this.maxListeners = maxListeners;
	}

	synchronized String statusLine() {
		// STREAMSTATUS is always 1 and SONGTITLE always the file name here, whereas a Shoutcast
		// server reports 0 when no source is connected and takes the title from the source's
		// metadata.
		return current + ",1," + peak + "," + maxListeners + "," + unique.size() + "," + bitrateKbps + "," + file.getName();
	}

	private synchronized boolean join(String address) {
		if (current >= maxListeners) {
			return false;
		}
		current++;
		peak = Math.max(peak, current);
		unique.add(address);
		return true;
	}

	private synchronized void leave() {
		current--;
	}

	/**
	 * Sends plain audio only and ignores an Icy-MetaData request header, while a Shoutcast server
	 * interleaves title metadata blocks when a client asks for them.
	 */
	void stream(HttpExchange exchange) throws IOException {
		if (!join(exchange.getRemoteAddress().getAddress().getHostAddress())) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		try {
			byte[] audio = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-name", file.getName());
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps));
			exchange.sendResponseHeaders(200, 0);
			int chunk = Math.max(1, bitrateKbps * 1000 / 8 / 10);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
					out.write(audio, offset, Math.min(chunk, audio.length - offset));
					out.flush();
					Thread.sleep(100);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			leave();
			exchange.close();
		}
	}

	void status(HttpExchange exchange) throws IOException {
		reply(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	void files(HttpExchange exchange) throws IOException {
		File wanted = new File(file.getParentFile(), new File(exchange.getRequestURI().getPath()).getName());
		if (wanted.isFile()) {
			reply(exchange, 200, "audio/x-wav", Files.readAllBytes(wanted.toPath()));
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Serves on the loopback address; returns the running server. */
	static HttpServer start(int port, StreamServer streams) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/stream", streams::stream);
		server.createContext("/7.html", streams::status);
		server.createContext("/files/", streams::files);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		File file = new File(args.length > 1 ? args[1] : "src/main/assets/Audio153472/track1.wav");
		int bitrate = args.length > 2 ? Integer.parseInt(args[2]) : 64;
		int max = args.length > 3 ? Integer.parseInt(args[3]) : 32;
		start(port, new StreamServer(file, bitrate, max));
		System.out.println("Streaming " + file + " on http://localhost:" + port + "/stream");
	}
}
