// Stand-in plumbing shared by the TCP router stand-ins (HayesDevice, WxaDevice, CcpDevice).
package devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the TCP side of the routers the dialers talk to (Hayes modem, WXA router, CCP
 * router): a listener on 127.0.0.1 that serves each connection on its own thread. Port 0 takes a
 * free port; getPort() tells which one after start().
 */
public abstract class TcpDevice {

	private final int port;
	private ServerSocket server;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private volatile boolean stopped;
	private Thread acceptor;

	protected TcpDevice(int port) {
		this.port = port;
	}

	/** Serves one connection until the client closes it. */
	protected abstract void serve(Socket socket) throws IOException;

	public int getPort() {
		return server == null ? port : server.getLocalPort();
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		acceptor = new Thread(this::acceptLoop, getClass().getSimpleName());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		stopped = true;
		server.close();
		try {
			acceptor.join(); // the listener is only gone once the accepting thread has left it
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket s : open) {
			s.close();
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				final Socket s = server.accept();
				if (stopped) {
					// accepted while stop() was closing the listener: a stopped device answers no one
					s.close();
					return;
				}
				open.add(s);
				Thread t = new Thread(() -> {
					try {
						serve(s);
					} catch (IOException e) {
						// the client or stop() closed the connection
					} finally {
						open.remove(s);
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				});
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	/** Lower-case hex MD5 of the string's UTF-8 bytes. */
	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** For the main() methods: start, say where, and serve until the process is stopped. */
	static void runForever(TcpDevice device) throws Exception {
		device.start();
		System.out.println(device.getClass().getSimpleName() + " listening on 127.0.0.1:" + device.getPort());
		Thread.currentThread().join();
	}
}
