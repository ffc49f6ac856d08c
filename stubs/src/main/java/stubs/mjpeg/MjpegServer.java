/*
 * Stand-in for an MJPEG network camera (none on this machine): a small HTTP server that answers
 * every request with a multipart/x-mixed-replace stream of JPEG parts, each announced by a
 * "Content-Length: N" line as domain/mjpeg/MJPEGWebStream reads it. The parts cycle through the
 * image files given to it (any format ImageIO reads, sent as JPEG) at ten frames a second.
 * Run: java -cp <classes>:<dependencies> stubs.mjpeg.MjpegServer <port> <image file>...
 * and set the camera's URL to http://127.0.0.1:<port>/
 */
package stubs.mjpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public final class MjpegServer implements Runnable, Closeable {

	private static final String BOUNDARY = "frame";

	private final ServerSocket server;
	private final List<byte[]> frames = new ArrayList<byte[]>();
	private final List<Socket> clients = new ArrayList<Socket>();
	private final Thread acceptor;

	public MjpegServer(int port, List<File> files) throws IOException {
		for (File file : files) {
			frames.add(toJpeg(file));
		}
		server = new ServerSocket(port);
		acceptor = new Thread(this, "MJPEG server " + port);
		acceptor.start();
	}

	private static byte[] toJpeg(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			throw new IOException("Not an image: " + file);
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		rgb.createGraphics().drawImage(image, 0, 0, null);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(rgb, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				synchronized (clients) {
					clients.add(client);
				}
				Thread sender = new Thread(new Runnable() {
					@Override
					public void run() {
						stream(client);
					}
				}, "MJPEG client");
				sender.setDaemon(true);
				sender.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * Reads the request head, then sends the parts until the client or the server closes.
	 */
	private void stream(Socket client) {
		try {
			InputStream in = client.getInputStream();
			int last = 0, c;
			// The request head ends with an empty line.
			while ((c = in.read()) != -1 && !(c == '\n' && last == '\n')) {
				if (c != '\r') {
					last = c;
				}
			}
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			for (int i = 0; !client.isClosed(); i = (i + 1) % frames.size()) {
				byte[] jpeg = frames.get(i);
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// client gone
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Stops accepting and drops every open stream. Returns once the accepting thread has ended,
	 * since the port is only free when its pending accept has let go of the socket.
	 */
	@Override
	public void close() throws IOException {
		server.close();
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (clients) {
			for (Socket client : clients) {
				client.close();
			}
			clients.clear();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: MjpegServer <port> <image file>...");
			System.exit(1);
		}
		List<File> files = new ArrayList<File>();
		for (String name : Arrays.asList(args).subList(1, args.length)) {
			files.add(new File(name));
		}
		new MjpegServer(Integer.parseInt(args[0]), files);
		System.out.println("Serving " + files.size() + " images at http://127.0.0.1:" + args[0] + "/");
	}
}
