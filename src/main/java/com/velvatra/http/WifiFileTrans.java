package com.velvatra.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvatra.common.HostInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Wi-Fi transfer between two copies of this program. Each copy listens on its Wi-Fi address:
 * UDP DISCOVERY_PORT answers "who is there" (asked of every address of the /24 of that address,
 * so nothing leaves its subnet), TCP TRANS_PORT takes tasks. A task is a header (sender's name,
 * then each entry's type, name and length), the receiver's answer, the bytes of each file in turn
 * and a last acknowledgement. Received names stay inside ResourceManager.DOWNLOAD_PATH. Lists and
 * callbacks are touched on the main thread only.
 */
public class WifiFileTrans {
	private static final int DISCOVERY_PORT = 8001;
	private static final int TRANS_PORT = 8002;
	private static final String MAGIC = "FMTRANS1";
	private static final int REFUSE = 0, ACCEPT = 1, DONE = 2;

	/** Other copies found on the network, by address. */
	public static HashMap<String, HostInfo> hostArray = new LinkedHashMap<String, HostInfo>();
	/** All tasks, the newest first. */
	public static ArrayList<WifiFileInfo> wifiTransFiles = new ArrayList<WifiFileInfo>();
	private static int nextMask = 1;

	public Context context;
	public FindHostCallback findHostCallback;

	private final ArrayList<FileTransCallback> callbacks = new ArrayList<FileTransCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<FileInfo> sendList;
	private String localIp = "";
	private DatagramSocket udpSocket;
	private ServerSocket serverSocket;

	public void addCallbackObject(FileTransCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void delCallbackObject(FileTransCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Listens on the current Wi-Fi address (anew when it changed, not at all when there is none)
	 * and asks the subnet who is there; hostArray fills again as the others answer.
	 */
	public void recvBroadcast() {
		final String ip = Util.getHostIp();
		hostArray.clear();
		new Thread() {
			public void run() {
				if (listen(ip))
					announce("HELLO", null);
			}
		}.start();
	}

	/**
	 * Takes the files (folders with what they hold) for the hosts selectHost gets next; false when
	 * there is no file among them. Names inside folders starting with "." go only with
	 * includeHidden.
	 */
	public boolean sendFile(List<File> files, boolean includeHidden) {
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		for (File file : files)
			addEntry(list, file, file.getName(), includeHidden);
		boolean hasFile = false;
		for (FileInfo info : list)
			hasFile |= info.type != 1;
		sendList = hasFile ? list : null;
		return hasFile;
	}

	/** Starts one sending task per host with the files sendFile took; false when there are none. */
	public boolean selectHost(List<HostInfo> hosts) {
		if (sendList == null || hosts == null || hosts.isEmpty())
			return false;
		for (final HostInfo host : hosts) {
			final WifiFileInfo task = newTask(1, host.device);
			for (FileInfo f : sendList)
				task.fileInfos.put(f.subid, new FileInfo(f.subid, f.type, f.path, f.name, f.length));
			wifiTransFiles.add(0, task);
			started(task);
			new Thread() {
				public void run() {
					send(task, host.ip);
				}
			}.start();
		}
		sendList = null;
		return true;
	}

	/** The receiver accepts a task that receiveNewFileTrans announced. */
	public void recvFile(WifiFileInfo task) {
		if (task.decision != 0 || !wifiTransFiles.contains(task))
			return;
		task.decision = 1;
		task.lastTime = System.currentTimeMillis() / 1000;
		started(task);
	}

	/** Refuses a task not yet accepted or stops a running one; the task leaves the list. */
	public void cancelFile(WifiFileInfo task) {
		task.cancelled = true;
		if (task.type == 2 && task.decision == 0)
			task.decision = -1;
		else
			close(task.socket);
		if (wifiTransFiles.remove(task))
			cancelled(task);
	}

	private synchronized boolean listen(String ip) {
		if (ip.equals(localIp) && udpSocket != null)
			return true;
		localIp = "";
		closeSockets();
		if (!ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
			return false;
		try {
			InetAddress address = InetAddress.getByName(ip);
			udpSocket = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(address, TRANS_PORT));
		} catch (IOException e) {
			e.printStackTrace();
			closeSockets();
			return false;
		}
		localIp = ip;
		final DatagramSocket udp = udpSocket;
		final ServerSocket server = serverSocket;
		new Thread() {
			public void run() {
				discover(udp);
			}
		}.start();
		new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread() {
							public void run() {
								receive(socket);
							}
						}.start();
					} catch (IOException e) {
					}
				}
			}
		}.start();
		return true;
	}

	private void closeSockets() {
		if (udpSocket != null)
			udpSocket.close();
		close(serverSocket);
		udpSocket = null;
		serverSocket = null;
	}

	/** Sends to one address, or to every other address of the /24 when to is null. */
	private void announce(String kind, InetAddress to) {
		DatagramSocket udp;
		String ip;
		synchronized (this) {
			udp = udpSocket;
			ip = localIp;
		}
		if (udp == null)
			return;
		byte[] data = (MAGIC + "\n" + kind + "\n" + localName() + "\nandroid").getBytes();
		if (to != null) {
			try {
				udp.send(new DatagramPacket(data, data.length, to, DISCOVERY_PORT));
			} catch (IOException e) {
			}
			return;
		}
		String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
		for (int i = 1; i < 255; i++) {
			if (ip.equals(prefix + i))
				continue;
			try {
				udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(prefix + i), DISCOVERY_PORT));
			} catch (IOException e) {
			}
		}
	}

	private void discover(DatagramSocket udp) {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udp.receive(packet);
				String[] parts = new String(packet.getData(), 0, packet.getLength()).split("\n");
				if (parts.length != 4 || !MAGIC.equals(parts[0]))
					continue;
				if (parts[1].equals("HELLO"))
					announce("HERE", packet.getAddress());
				final HostInfo host = new HostInfo();
				host.ip = packet.getAddress().getHostAddress();
				host.device = parts[2];
				host.deviceType = parts[3];
				handler.post(new Runnable() {
					public void run() {
						HostInfo known = hostArray.get(host.ip);
						if (known == null)
							hostArray.put(host.ip, host);
						else
							known.device = host.device;
						if (findHostCallback != null)
							findHostCallback.hostUpdate();
					}
				});
			} catch (IOException e) {
			}
		}
	}

	private void send(WifiFileInfo task, String ip) {
		Socket socket = new Socket();
		task.socket = socket;
		try {
			if (task.cancelled)
				return;
			socket.connect(new InetSocketAddress(InetAddress.getByName(ip), TRANS_PORT), 10000);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.writeUTF(MAGIC);
			out.writeUTF(localName());
			out.writeInt(task.fileInfos.size());
			for (FileInfo f : task.fileInfos.values()) {
				out.writeInt(f.type);
				out.writeUTF(f.name);
				out.writeLong(f.length);
			}
			out.flush();
			if (in.read() != ACCEPT) {
				drop(task);
				return;
			}
			socket.setSoTimeout(30000);
			byte[] buf = new byte[64 * 1024];
			long total = total(task), done = 0;
			for (FileInfo f : task.fileInfos.values()) {
				if (f.type != 1) {
					InputStream fin = new FileInputStream(f.path);
					try {
						done = copy(fin, out, buf, task, f, done, total);
					} finally {
						fin.close();
					}
				}
				progress(task, f, f.length, done, total);
			}
			out.flush();
			if (in.read() != DONE)
				throw new EOFException("not received");
			finish(task);
		} catch (IOException e) {
			drop(task);
		} finally {
			close(socket);
		}
	}

	private void receive(Socket socket) {
		WifiFileInfo task = null;
		File current = null;
		try {
			socket.setSoTimeout(30000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			if (!MAGIC.equals(in.readUTF()))
				return;
			File inbox = new File(ResourceManager.DOWNLOAD_PATH);
			task = newTask(2, in.readUTF());
			int count = in.readInt();
			if (count <= 0 || count > 100000)
				return;
			for (int i = 0; i < count; i++) {
				int type = in.readInt();
				String name = in.readUTF();
				long length = in.readLong();
				if (length < 0 || !isPlainName(name))
					return;
				task.fileInfos.put(i, new FileInfo(i, type == 1 ? 1 : 0, name, name, length));
			}
			task.socket = socket;
			final WifiFileInfo newTask = task;
			handler.post(new Runnable() {
				public void run() {
					wifiTransFiles.add(0, newTask);
					for (FileTransCallback callback : new ArrayList<FileTransCallback>(callbacks))
						callback.receiveNewFileTrans(newTask);
				}
			});
			// Waits for recvFile or cancelFile; a sender that goes away ends the wait.
			socket.setSoTimeout(200);
			while (task.decision == 0) {
				try {
					in.read();
					throw new EOFException("sender left");
				} catch (SocketTimeoutException e) {
				}
			}
			if (task.decision < 0) {
				out.write(REFUSE);
				return;
			}
			out.write(ACCEPT);
			socket.setSoTimeout(30000);
			byte[] buf = new byte[64 * 1024];
			long total = total(task), done = 0;
			for (FileInfo f : task.fileInfos.values()) {
				File target = new File(inbox, f.name);
				if (f.type == 1) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					current = target;
					OutputStream fout = new FileOutputStream(target);
					try {
						done = copy(in, fout, buf, task, f, done, total);
					} finally {
						fout.close();
					}
					current = null;
				}
				progress(task, f, f.length, done, total);
			}
			// Everything is on disk: the task is complete even if the acknowledgement is lost.
			finish(task);
			try {
				out.write(DONE);
			} catch (IOException e) {
			}
		} catch (IOException e) {
			if (current != null)
				current.delete();
			if (task != null)
				drop(task);
		} finally {
			close(socket);
		}
	}

	/** Moves the f.length bytes of f from in to out; done (the task's bytes so far) comes back grown by them. */
	private long copy(InputStream in, OutputStream out, byte[] buf, WifiFileInfo task, FileInfo f, long done, long total)
			throws IOException {
		for (long left = f.length; left > 0;) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0)
				throw new EOFException(f.name + " ended early");
			out.write(buf, 0, n);
			left -= n;
			done += n;
			progress(task, f, f.length - left, done, total);
		}
		return done;
	}

	/** A relative name with no empty, "." or ".." part, so it stays inside the inbox. */
	private static boolean isPlainName(String name) {
		if (name.length() == 0 || name.startsWith("/"))
			return false;
		for (String part : name.split("/", -1))
			if (part.length() == 0 || part.equals(".") || part.equals(".."))
				return false;
		return true;
	}

	private void progress(final WifiFileInfo task, final FileInfo f, long fileDone, long done, long total) {
		float old = f.percent;
		f.percent = f.length == 0 ? 1f : (float) fileDone / f.length;
		// The task reaches 1.0 only in finish, once the other side has confirmed.
		task.percent = total == 0 ? 0f : Math.min(0.999f, (float) done / total);
		if ((int) (f.percent * 100) == (int) (old * 100))
			return;
		task.lastTime = System.currentTimeMillis() / 1000;
		handler.post(new Runnable() {
			public void run() {
				for (FileTransCallback callback : new ArrayList<FileTransCallback>(callbacks))
					callback.progressBarTCP(task.mask, f.subid, f.percent);
			}
		});
	}

	private void finish(final WifiFileInfo task) {
		for (FileInfo f : task.fileInfos.values())
			f.percent = 1f;
		task.percent = 1f;
		task.lastTime = System.currentTimeMillis() / 1000;
		handler.post(new Runnable() {
			public void run() {
				for (FileTransCallback callback : new ArrayList<FileTransCallback>(callbacks))
					callback.finishTCP(task.mask, task.type);
			}
		});
	}

	private void started(final WifiFileInfo task) {
		handler.post(new Runnable() {
			public void run() {
				for (FileTransCallback callback : new ArrayList<FileTransCallback>(callbacks))
					callback.startTCP(task.mask, task.fileInfos);
			}
		});
	}

	private void cancelled(final WifiFileInfo task) {
		handler.post(new Runnable() {
			public void run() {
				for (FileTransCallback callback : new ArrayList<FileTransCallback>(callbacks))
					callback.cancelTrans(task.mask);
			}
		});
	}

	/** A task that failed or was refused leaves the list. */
	private void drop(final WifiFileInfo task) {
		handler.post(new Runnable() {
			public void run() {
				if (wifiTransFiles.remove(task))
					for (FileTransCallback callback : new ArrayList<FileTransCallback>(callbacks))
						callback.cancelTrans(task.mask);
			}
		});
	}

	private static void addEntry(ArrayList<FileInfo> list, File file, String name, boolean includeHidden) {
		if (file.isDirectory()) {
			list.add(new FileInfo(list.size(), 1, file.getAbsolutePath(), name, 0));
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					if (includeHidden || !child.getName().startsWith("."))
						addEntry(list, child, name + "/" + child.getName(), includeHidden);
		} else if (file.isFile() && file.canRead()) {
			list.add(new FileInfo(list.size(), 0, file.getAbsolutePath(), name, file.length()));
		}
	}

	private static synchronized WifiFileInfo newTask(int type, String device) {
		WifiFileInfo task = new WifiFileInfo();
		task.mask = nextMask++;
		task.type = type;
		task.srcDevice = device;
		task.lastTime = System.currentTimeMillis() / 1000;
		return task;
	}

	private static long total(WifiFileInfo task) {
		long total = 0;
		for (FileInfo f : task.fileInfos.values())
			total += f.length;
		return total;
	}

	private static String localName() {
		return ResourceManager.localName == null ? android.os.Build.DEVICE : ResourceManager.localName;
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
		}
	}
}
