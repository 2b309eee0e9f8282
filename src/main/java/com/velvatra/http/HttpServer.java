/*
 * Runs a small NanoHTTPD server on port 8000, bound to the device's Wi-Fi address, through one
 * static instance that startHttp, stopHttp and isRunning manage under the class lock. serve routes
 * each request by URI. /file streams one file as a download. A POST to /upload copies the uploaded
 * part into a folder and redirects back to that folder's listing. Any other URI gets an HTML page
 * from page. Every path taken from a request first goes through allowed, which resolves it
 * canonically and accepts it only inside a root from roots.
 */
package com.velvatra.http;

import android.content.Context;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.FileComparator;
import com.velvatra.filemaster.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The page a computer's browser opens at http://ADDRESS:8000 on the same Wi-Fi: browse the
 * storage folders, download a file, upload a file into the folder shown. It listens on the Wi-Fi
 * address only and serves nothing outside the storage roots.
 */
public class HttpServer extends NanoHTTPD {
	/**
	 * Only read for the page title; when it is null the title is empty.
	 */
	public static Context context;
	private static final int PORT = 8000;
	/**
	 * The running instance or null; read and replaced only inside the synchronized static methods.
	 */
	private static HttpServer server;

	private HttpServer(String ip) {
		super(ip, PORT);
	}

	/** Serves on the current Wi-Fi address; nothing when there is none. */
	public static synchronized void startHttp() {
		String ip = Util.getHostIp();
		// A live server on the same address is kept; one bound to an older address is stopped and
		// rebuilt on the new one.
		if (isRunning() && server.getHostname().equals(ip))
			return;
		stopHttp();
		// An empty address means no Wi-Fi; by now any older server has already been stopped.
		if (ip.length() == 0)
			return;
		server = new HttpServer(ip);
		try {
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed start, for example with the port taken, leaves server null so isRunning
			// reports false.
			server = null;
		}
	}

	public static synchronized void stopHttp() {
		if (server != null)
			server.stop();
		server = null;
	}

	public static synchronized boolean isRunning() {
		return server != null && server.isAlive();
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> parms = session.getParms();
		try {
			if (session.getUri().equals("/file")) {
				File file = allowed(parms.get("path"));
				if (file == null || !file.isFile())
					return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
				Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
						new FileInputStream(file), file.length());
				// Quotes are removed so the name cannot close the header's quoted value early.
				response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
				return response;
			}
			// Only a POST uploads; a GET to /upload falls through to the listing page.
			if (session.getUri().equals("/upload") && session.getMethod() == Method.POST) {
				File dir = allowed(parms.get("dir"));
				if (dir == null || !dir.isDirectory())
					return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
				Map<String, String> files = new HashMap<String, String>();
				session.parseBody(files);
				String tmp = files.get("file");
				String name = session.getParms().get("file");
				if (tmp != null && name != null) {
					// Only the last part of the name the browser gives, so the file lands in dir.
					name = new File(name).getName();
					// An empty, "." or ".." name would point at dir itself or its parent, so the
					// copy is skipped, but the redirect still happens.
					if (name.length() > 0 && !name.equals("..") && !name.equals("."))
						Util.copyFile(tmp, new File(dir, name).getPath());
				}
				// 303 makes the browser load the listing with a GET, so reloading it does not post
				// the file again.
				Response response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_PLAINTEXT, "");
				response.addHeader("Location", "/?dir=" + encode(dir.getPath()));
				return response;
			}
			// With no dir, or one outside the roots, allowed gives null and page lists the roots.
			return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page(allowed(parms.get("dir"))));
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
		}
	}

	/** A folder's listing with its upload form; the storage roots when dir is null. */
	private static String page(File dir) throws IOException {
		String title = context == null ? "" : context.getString(R.string.app_name);
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
				.append(escape(title)).append("</title></head><body>");
		if (dir == null || !dir.isDirectory()) {
			html.append("<ul>");
			for (String root : roots())
				html.append("<li><a href=\"/?dir=").append(encode(root)).append("\">")
						.append(escape(root)).append("</a></li>");
			return html.append("</ul></body></html>").toString();
		}
		File parent = dir.getParentFile();
		// The ".." link goes to the parent only while the parent is allowed; at a root it points
		// to "/", which lists the roots.
		html.append("<h3>").append(escape(dir.getPath())).append("</h3><a href=\"/")
				.append(parent != null && allowed(parent.getPath()) != null ? "?dir=" + encode(parent.getPath()) : "")
				.append("\">..</a><ul>");
		File[] listed = dir.listFiles();
		List<File> files = new ArrayList<File>(Arrays.asList(listed == null ? new File[0] : listed));
		FileComparator.upnameSort(files);
		for (File file : files) {
			if (file.isDirectory())
				html.append("<li><a href=\"/?dir=").append(encode(file.getPath())).append("\">")
						.append(escape(file.getName())).append("/</a></li>");
			else
				html.append("<li><a href=\"/file?path=").append(encode(file.getPath())).append("\">")
						.append(escape(file.getName())).append("</a> ").append(Util.getdata(file.length())).append("</li>");
		}
		return html.append("</ul><form method=\"post\" enctype=\"multipart/form-data\" action=\"/upload?dir=")
				.append(encode(dir.getPath()))
				.append("\"><input type=\"file\" name=\"file\"><input type=\"submit\" value=\"Upload\"></form></body></html>")
				.toString();
	}

	private static List<String> roots() {
		List<String> roots = new ArrayList<String>(ResourceManager.ExternalStoragepaths);
		// Falls back to SD_ROOT when there are no storage paths; the list is a copy, so this add
		// leaves ResourceManager's list as it was.
		if (roots.isEmpty())
			roots.add(ResourceManager.SD_ROOT);
		return roots;
	}

	/** The file at path when it lies inside a storage root, else null. */
	private static File allowed(String path) {
		if (path == null)
			return null;
		try {
			// Canonical form resolves ".." and links: with root /storage/emulated/0, the path
			// /storage/emulated/0/../1/x becomes /storage/emulated/1/x and matches no root.
			File file = new File(path).getCanonicalFile();
			for (String root : roots()) {
				String base = new File(root).getCanonicalPath();
				// The trailing "/" keeps root /storage/emulated/0 from matching
				// /storage/emulated/01.
				if (file.getPath().equals(base) || file.getPath().startsWith(base.endsWith("/") ? base : base + "/"))
					return file;
			}
		} catch (IOException e) {
		}
		return null;
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String escape(String s) {
		// "&" goes first so the entities added after it are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
