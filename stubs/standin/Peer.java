/*
 * Peer stand-in: another phone running this app, which can't be had here. It speaks the app's own
 * protocol, as CommunicationService (receiving) and FileSender (sending) define it: every message
 * is a JSON object ended by a 0 byte, a file's bytes follow its header, a 0 byte ends a transfer.
 * It works from the second IPv4 address of this machine (the app takes the first): it advertises
 * itself over JmDNS as a _zend._tcp.local. service, answers metadata requests with its name, uuid,
 * version and picture, keeps the metadata updates, error reports and files it gets, answers a
 * transfer as told or cancels it partway, sends files, metadata updates and error reports to the
 * app, and can leave the network or stop answering.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONObject;

public class Peer implements Closeable {

	public static final String TYPE = "_zend._tcp.local.";

	public final String uuid = UUID.randomUUID().toString();
	public volatile String name;
	public volatile String version = "1.1";
	public volatile byte[] picture;
	/** How a file transfer is answered: "accept", or the error sent back instead. */
	public volatile String answer = "accept";
	/** Bytes of an accepted transfer after which it cancels, as the app's receiving side does; -1 never. */
	public volatile int cancelAfter = -1;
	/** Milliseconds to wait before answering a transfer and after each kilobyte read or written. */
	public volatile int delay = 0;

	/** Files received, by the name their header gave. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Headers of the metadata updates and error reports received; updates with their pictures. */
	public final List<JSONObject> updates = new CopyOnWriteArrayList<JSONObject>();
	public final List<byte[]> updatePictures = new CopyOnWriteArrayList<byte[]>();
	public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
	/** The other services on the network, resolved, by name. */
	public final Map<String, ServiceInfo> services = new ConcurrentHashMap<String, ServiceInfo>();

	private final InetAddress address;
	private final ServerSocket server;
	private JmDNS jmdns;

	public Peer(String name, int rgb) throws IOException {
		this.name = name;
		this.picture = jpeg(rgb);
		address = addresses().get(1);
		server = new ServerSocket(0, 50, address);
		Thread listen = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								answer(socket);
							}
						}).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		listen.setDaemon(true);
		listen.start();
	}

	/** The machine's IPv4 addresses but loopback, in the order the app's own lookup walks them. */
	static List<InetAddress> addresses() throws IOException {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(nif.getInetAddresses())) {
				if (!a.isLoopbackAddress() && a instanceof Inet4Address) addresses.add(a);
			}
		}
		return addresses;
	}

	/** A square picture of one colour, as a phone's camera would give it. */
	public static byte[] jpeg(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Advertises this peer and starts watching the others. */
	public void join() throws IOException {
		jmdns = JmDNS.create(address, "peer-" + uuid.substring(0, 8));
		jmdns.addServiceListener(TYPE, new ServiceListener() {
			public void serviceAdded(ServiceEvent event) {
				jmdns.requestServiceInfo(TYPE, event.getName());
			}

			public void serviceRemoved(ServiceEvent event) {
				services.remove(event.getName());
			}

			public void serviceResolved(ServiceEvent event) {
				if (!event.getName().equals(Peer.this.name)) services.put(event.getName(), event.getInfo());
			}
		});
		jmdns.registerService(ServiceInfo.create(TYPE, name, server.getLocalPort(), "peer stand-in"));
	}

	/** Leaves the network: its service goes away, and it stops watching. */
	public void leave() throws IOException {
		if (jmdns != null) {
			jmdns.unregisterAllServices();
			jmdns.close();
			jmdns = null;
		}
	}

	/** Stops answering, while the others still list it. */
	public void hangUp() throws IOException {
		server.close();
	}

	public void close() throws IOException {
		hangUp();
		leave();
	}

	private void answer(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			JSONObject header = read(in);
			String type = header.getString("type");
			if (type.equals("metadata-request")) {
				JSONObject reply = new JSONObject().put("device", "android").put("name", name).put("uuid", uuid)
						.put("version", version).put("photo_size", picture.length);
				write(out, reply);
				out.write(picture);
			} else if (type.equals("metadata-update")) {
				updatePictures.add(bytes(in, header.getInt("photo_size")));
				updates.add(header);
			} else if (type.equals("error-report")) {
				reports.add(header);
			} else if (type.equals("file-transfer")) {
				Thread.sleep(delay);
				if (!answer.equals("accept")) {
					write(out, new JSONObject().put("type", "error").put("error", answer));
				} else {
					write(out, new JSONObject().put("type", "accept"));
					JSONObject file;
					if (cancelAfter >= 0) {
						read(in);
						bytes(in, cancelAfter);
						write(out, new JSONObject().put("error", "cancelled").put("type", "error"));
					} else while ((file = read(in)) != null) {
						files.put(file.getString("name"), bytes(in, file.getInt("size")));
					}
				}
			}
			out.flush();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Sends files to the app as one transfer and returns how it ended: "done" or the app's error. */
	public String send(Map<String, byte[]> transfer) throws Exception {
		ServiceInfo app = services.values().iterator().next();
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(app.getInet4Addresses()[0], app.getPort()), 5000);
		socket.setSoTimeout(60000);
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		long total = 0;
		for (byte[] content : transfer.values()) total += content.length;
		write(out, header("file-transfer").put("transfer_id", 1).put("file_transfer_size", total)
				.put("file_transfer_count", transfer.size()));
		JSONObject reply = read(in);
		if (!reply.getString("type").equals("accept")) {
			socket.close();
			return reply.getString("error");
		}
		try {
			for (Map.Entry<String, byte[]> file : transfer.entrySet()) {
				write(out, new JSONObject().put("name", file.getKey()).put("size", file.getValue().length));
				for (int i = 0; i < file.getValue().length; i += 1024) {
					out.write(file.getValue(), i, Math.min(1024, file.getValue().length - i));
					out.flush();
					Thread.sleep(delay);
				}
			}
			out.write(0);
			out.flush();
		} catch (IOException e) {
			// the app broke off: its reason follows
		}
		int end = in.read();
		String result = end == 0 ? "done" : end < 0 ? "closed" : new JSONObject((char) end + text(in)).getString("error");
		socket.close();
		return result;
	}

	public String send(String fileName, byte[] content) throws Exception {
		Map<String, byte[]> transfer = new LinkedHashMap<String, byte[]>();
		transfer.put(fileName, content);
		return send(transfer);
	}

	/** Tells the app of this peer's name and picture as they are now. */
	public void sendUpdate() throws Exception {
		Socket socket = connect();
		write(socket.getOutputStream(), header("metadata-update").put("name", name).put("photo_size", picture.length));
		socket.getOutputStream().write(picture);
		socket.close();
	}

	/** Reports an error to the app, as a sender that gave up does. */
	public void report(String error) throws Exception {
		Socket socket = connect();
		write(socket.getOutputStream(), header("error-report").put("error", error).put("transfer_id", 1));
		socket.close();
	}

	private Socket connect() throws IOException {
		ServiceInfo app = services.values().iterator().next();
		return new Socket(app.getInet4Addresses()[0], app.getPort());
	}

	private JSONObject header(String type) throws Exception {
		return new JSONObject().put("type", type).put("device", "android").put("sender", name).put("uuid", uuid)
				.put("version", version);
	}

	private static void write(OutputStream out, JSONObject message) throws IOException {
		out.write(message.toString().getBytes("UTF-8"));
		out.write(0);
		out.flush();
	}

	/** The next message, or null where a 0 byte or the end of the stream stands instead. */
	private static JSONObject read(InputStream in) throws Exception {
		String text = text(in);
		return text.isEmpty() ? null : new JSONObject(text);
	}

	private static String text(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) > 0) text.write(b);
		return text.toString("UTF-8");
	}

	private byte[] bytes(InputStream in, int size) throws Exception {
		byte[] content = new byte[size];
		int done = 0;
		while (done < size) {
			int n = in.read(content, done, Math.min(1024, size - done));
			if (n < 0) throw new IOException("the transfer broke off after " + done + " bytes");
			done += n;
			Thread.sleep(delay);
		}
		return content;
	}
}
