/*
 * Stand-in, not part of the app: a small HTTP server on localhost in place of the remote track
 * host and the SHOUTCAST-style live-stream server. It serves the files of a folder (tracks,
 * playlist link, a text/html page), the same files slowly under /slow/, a live stream at /stream
 * (stream.flac sent in a loop for as long as the client reads) and the status page /7.html,
 * whose figures come from its own stream connections.
 */
package com.nordelio.camillapp.freemusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer
{
	private static final String STREAM_FILE = "stream.flac";
	private static final String SLOW_PREFIX = "/slow/";
	private static final int SLOW_CHUNK_BYTES = 512;
	private static final int SLOW_CHUNK_PAUSE_MS = 200;

	private final int port;
	private final File folder;
	private final int maxListeners;
	private final Set<String> listenerAddresses = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	public StreamServer(int port, File folder, int maxListeners)
	{
		this.port = port;
		this.folder = folder;
		this.maxListeners = maxListeners;
	}

	public void start() throws IOException
	{
		this.server = HttpServer.create(new InetSocketAddress("localhost", this.port), 0);
		this.executor = Executors.newCachedThreadPool();
		this.server.setExecutor(this.executor);
		this.server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					String path = exchange.getRequestURI().getPath();
					if ("/stream".equals(path))
					{
						serveStream(exchange);
					}
					else if ("/7.html".equals(path))
					{
						serveStatus(exchange);
					}
					else if (path.startsWith(SLOW_PREFIX))
					{
						serveFile(exchange, new File(folder, path.substring(SLOW_PREFIX.length())), true);
					}
					else
					{
						serveFile(exchange, new File(folder, path.substring(1)), false);
					}
				}
				finally
				{
					exchange.close();
				}
			}
		});
		this.server.start();
	}

	public void stop()
	{
		this.server.stop(0);
		this.executor.shutdownNow();
	}

	private void serveFile(HttpExchange exchange, File file, boolean slow) throws IOException
	{
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", getContentType(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[slow ? SLOW_CHUNK_BYTES : 8192];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
				if (slow)
				{
					out.flush();
					Thread.sleep(SLOW_CHUNK_PAUSE_MS);
				}
			}
		}
		catch (InterruptedException e)
		{
			// The server is stopping.
		}
		finally
		{
			in.close();
		}
	}

	private static String getContentType(String name)
	{
		if (name.endsWith(".flac"))
			return "audio/flac";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (name.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}

	/**
	 * Sends the whole stream file once, then its audio frames again and again until the client
	 * stops reading. A client past the maximum number of listeners is turned away.
	 */
	private void serveStream(HttpExchange exchange) throws IOException
	{
		File file = new File(this.folder, STREAM_FILE);
		FlacInfo info = FlacInfo.read(file);
		byte[] bytes = Files.readAllBytes(file.toPath());
		synchronized (this)
		{
			if (this.currentListeners >= this.maxListeners)
			{
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			this.currentListeners++;
			this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
			this.listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/flac");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			while (!Thread.currentThread().isInterrupted())
			{
				out.write(bytes, info.audioOffset, bytes.length - info.audioOffset);
			}
		}
		catch (IOException e)
		{
			// The listener went away.
		}
		finally
		{
			synchronized (this)
			{
				this.currentListeners--;
			}
		}
	}

	/**
	 * The body reads currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,
	 * bitrate,currentSong; the bitrate in kbit/s is the stream file's bits over its duration.
	 */
	private void serveStatus(HttpExchange exchange) throws IOException
	{
		File file = new File(this.folder, STREAM_FILE);
		FlacInfo info = FlacInfo.read(file);
		long bitrate = info.durationMs > 0 ? file.length() * 8 / info.durationMs : 0;
		String figures;
		synchronized (this)
		{
			figures = this.currentListeners + ",1," + this.peakListeners + "," + this.maxListeners + ","
					+ this.listenerAddresses.size() + "," + bitrate + "," + info.title;
		}
		byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
	}
}
