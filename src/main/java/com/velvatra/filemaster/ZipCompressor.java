package com.velvatra.filemaster;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import android.os.Handler;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

/**
 * Zips and unzips for CommonFragment. While working it sends message 1001 with the current
 * file's path to handleProgress; zipIsCancel, set from the UI thread, stops the job between
 * blocks.
 */
public class ZipCompressor {

	public Handler handleProgress = null;
	public volatile boolean zipIsCancel = false;

	private void progress(String path) {
		if (handleProgress != null) {
			handleProgress.obtainMessage(1001, path).sendToTarget();
		}
	}

	// Copies in to out until the end or a cancel; false when cancelled.
	private boolean copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			if (zipIsCancel) {
				return false;
			}
			out.write(buf, 0, len);
		}
		return true;
	}

	/**
	 * Writes the files and folders (with their contents) of list into zipFile, each under its
	 * own name. A cancelled or failed zip leaves no archive.
	 */
	public void zip(List<File> list, File zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		boolean done = false;
		try {
			for (File f : list) {
				if (zipIsCancel || !addEntry(out, f, f.getName())) {
					break;
				}
			}
			done = !zipIsCancel;
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				done = false;
			}
			if (!done) {
				zipFile.delete();
			}
		}
	}

	private boolean addEntry(ZipOutputStream out, File f, String name) throws IOException {
		progress(f.getAbsolutePath());
		if (f.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					if (zipIsCancel || !addEntry(out, c, name + "/" + c.getName())) {
						return false;
					}
				}
			}
			return true;
		}
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(f.lastModified());
		out.putNextEntry(entry);
		InputStream in = new FileInputStream(f);
		try {
			return copy(in, out);
		} finally {
			in.close();
			out.closeEntry();
		}
	}

	// The target of an entry inside destDir, or null for a name that would leave it.
	private static File target(File destDir, String name) throws IOException {
		File f = new File(destDir, name);
		String dest = destDir.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(dest) ? f : null;
	}

	// Adds the top-level item that path made in destDir to shown, once.
	private static void addShown(File destDir, String name, List<File> shown) {
		String top = name;
		while (top.startsWith("/")) {
			top = top.substring(1);
		}
		int slash = top.indexOf('/');
		if (slash != -1) {
			top = top.substring(0, slash);
		}
		if (top.length() == 0 || shown == null) {
			return;
		}
		File f = new File(destDir, top);
		if (!shown.contains(f)) {
			shown.add(f);
		}
	}

	/**
	 * Extracts the zip at archivePath into its own folder and adds the items it made there to
	 * shown.
	 */
	public void unzipFile(String archivePath, List<File> shown) throws IOException {
		File destDir = new File(archivePath).getParentFile();
		ZipFile zip = new ZipFile(archivePath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements() && !zipIsCancel) {
				ZipEntry entry = entries.nextElement();
				File f = target(destDir, entry.getName());
				if (f == null) {
					continue;
				}
				progress(f.getAbsolutePath());
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(f);
					try {
						if (!copy(in, out)) {
							out.close();
							f.delete();
						}
					} finally {
						in.close();
						out.close();
					}
					if (entry.getTime() != -1) {
						f.setLastModified(entry.getTime());
					}
				}
				addShown(destDir, entry.getName(), shown);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Extracts the RAR at rarPath into destDir (junrar: RAR 4 and older) and adds the items it
	 * made there to shown. Returns false when the archive can't be read or the job is cancelled.
	 */
	public boolean unrarFiles(String rarPath, String destDir, List<File> shown) {
		File dest = new File(destDir);
		Archive archive = null;
		try {
			archive = new Archive(new File(rarPath));
			if (archive.isEncrypted()) {
				return false;
			}
			for (FileHeader fh : archive.getFileHeaders()) {
				if (zipIsCancel) {
					return false;
				}
				String name = fh.getFileName().replace('\\', '/');
				File f = target(dest, name);
				if (f == null) {
					continue;
				}
				progress(f.getAbsolutePath());
				if (fh.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						archive.extractFile(fh, out);
					} finally {
						out.close();
					}
				}
				addShown(dest, name, shown);
			}
			return !zipIsCancel;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (archive != null) {
				try {
					archive.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
