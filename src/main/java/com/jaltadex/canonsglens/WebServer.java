/*
 * Answers one connection at a time on its own thread: startServer binds a loopback socket and
 * starts run, which accepts a connection, reads only its request line, writes an HTTP/1.0 reply
 * and closes the socket. Headers and request bodies are never read. The redirect has to be set
 * before the first /dummy request, or that request gets a 404.
 */
package com.jaltadex.canonsglens;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the pages of CVTData over HTTP on 127.0.0.1 for CVTWebClient, below API 11 where
 * CVTWebClient3.shouldInterceptRequest is not available. GET /dummy answers the dummy page
 * redirecting to the URL set with setDummyPageRedirect; any other path answers that file from
 * the file list, or 404.
 */
public class WebServer implements Runnable {
	public static final String TAG = "WebServer";

	private String dummyPageHTML = null;
	private String dummyPageRedirect = null;
	private ServerSocket _serverSocket = null;

	/**
	 * The template is kept as given; each /dummy reply replaces its REFRESH_URL text with the
	 * current redirect.
	 */
	public WebServer(String dummyPageHTML) {
		this.dummyPageHTML = dummyPageHTML;
	}

	public void startServer() {
		try {
			// port 0 picks a free port, read back by getPort()
			_serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			new Thread(this, TAG).start();
		} catch (IOException e) {
			// On a failed bind _serverSocket stays null, no thread starts and getPort returns 0.
			e.printStackTrace();
		}
	}

	public void stopServer() {
		try {
			if (_serverSocket != null) {
				// Closing makes the blocked accept in run throw, and the loop then ends on
				// isClosed.
				_serverSocket.close();
			}
		} catch (IOException e) {
		}
	}

	public int getPort() {
		return (_serverSocket == null) ? 0 : _serverSocket.getLocalPort();
	}

	public void setDummyPageRedirect(String url) {
		this.dummyPageRedirect = url;
	}

	public void run() {
		while (!_serverSocket.isClosed()) {
			try {
				Socket socket = _serverSocket.accept();
				try {
					answer(socket);
				} finally {
					// Every socket is closed after one reply, so there is no keep-alive.
					socket.close();
				}
			} catch (IOException e) {
				Log.v(TAG, "connection ended: " + e.getMessage());
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
		String requestLine = reader.readLine();
		byte [] data = null;
		String mimeType = "text/html";
		// Anything but a GET, or a connection that sends no line, falls through to the 404 below.
		if (requestLine != null && requestLine.startsWith("GET /")) {
			// For "GET /pages/a.html?x=1 HTTP/1.1" the second token without its slash is
			// "pages/a.html?x=1", cut to "pages/a.html" below.
			String fileName = requestLine.split(" ")[1].substring(1);
			// remove fragment or query from fileName
			int pos = fileName.indexOf('?');
			if (pos != -1) {
				fileName = fileName.substring(0, pos);
			}
			pos = fileName.indexOf('#');
			if (pos != -1) {
				fileName = fileName.substring(0, pos);
			}

			if (fileName.equalsIgnoreCase("dummy")) {
				if (this.dummyPageRedirect != null) {
					data = this.dummyPageHTML.replace("REFRESH_URL", this.dummyPageRedirect).getBytes("utf-8");
				}
			} else {
				CVTFile cvtFile = CVTData.instance().get_cvtFileList().getFileWithName(fileName);
				if (cvtFile != null) {
					data = cvtFile.get_data();
					// The dummy page keeps the text/html default.
					mimeType = CVTData.mimeTypeForURLString(fileName);
				}
			}
		}

		OutputStream out = socket.getOutputStream();
		if (data == null) {
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("utf-8"));
		} else {
			// Content-Length counts the bytes of data, which for UTF-8 text can be more than its
			// characters.
			String header = "HTTP/1.0 200 OK\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + data.length + "\r\n\r\n";
			out.write(header.getBytes("utf-8"));
			out.write(data);
		}
		out.flush();
	}
}
