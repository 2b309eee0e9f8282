package com.velvatra.http;

import static com.velvatra.filemaster.TestSupport.setIp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Button;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemaster.HttpTransferFragment;
import com.velvatra.filemaster.R;
import com.velvatra.filemaster.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The HTTP page started from the left menu's "Wi-Fi to computer" screen, on a loopback address. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
	static final String IP = "127.0.41.2";
	File sd;

	@Before
	public void setUp() {
		sd = TestSupport.resetStatics();
		HttpServer.stopHttp();
		TestSupport.oldUser(true);
	}

	@After
	public void tearDown() throws Exception {
		setIp(null);
		if (ResourceManager.wifiTrans != null)
			ResourceManager.wifiTrans.recvBroadcast();
		HttpServer.stopHttp();
	}

	static void idle() {
		TestSupport.idle(100);
	}

	static byte[] read(HttpURLConnection c) throws IOException {
		// Checks for status 200 before reading, so an error page is never mistaken for a file's
		// bytes.
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until the stream returns -1, keeping everything in memory.
		for (int n; (n = in.read()) >= 0;)
			out.write(n);
		return out.toByteArray();
	}

	static HttpURLConnection get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The timeouts make an unanswered request fail the test instead of hanging.
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		return c;
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		// Takes the first capture group and turns the HTML entity &amp; back into &, so a link
		// copied from an attribute works as a URL.
		return m.group(1).replace("&amp;", "&");
	}

	@Test
	public void buttonStartsServerToBrowseDownloadAndUploadThenStops() throws Exception {
		byte[] data = new byte[200000], up = "uploaded\n".getBytes();
		// 200000 bytes from a fixed seed give a repeatable download to compare byte for byte.
		new Random(3).nextBytes(data);
		File share = new File(sd, "share");
		TestSupport.write(new File(share, "a.bin"), data);

		// no Wi-Fi at the start: the server stays off until the button is tapped
		setIp(null);
		HomeActivity home = TestSupport.startHome(100).get();
		assertFalse(HttpServer.isRunning());
		HttpTransferFragment screen = (HttpTransferFragment) TestSupport.menu(home, 207, 100);
		Button button = (Button) screen.getView().findViewById(R.id.btn_openorclose);
		assertEquals(home.getString(R.string.open), button.getText().toString());

		// The address is set only now, so the tap is what starts the server on it.
		setIp(IP);
		button.performClick();
		idle();
		assertEquals(home.getString(R.string.close), button.getText().toString());
		String address = ((TextView) screen.getView().findViewById(R.id.wifi_ip_txt)).getText().toString();
		assertEquals("http://" + IP + ":8000", address);

		// The dir parameter carries the shared folder's path, URL-encoded.
		String listing = new String(read(get(address + "/?dir=" + URLEncoder.encode(share.getPath(), "UTF-8"))), "UTF-8");
		assertArrayEquals(data, read(get(address + find("href=\"(/file\\?path=[^\"]*a\\.bin)\"", listing))));
		// nothing outside the storage roots is served
		assertEquals(404, get(address + "/file?path=%2Fproc%2Fversion").getResponseCode());

		// The upload goes to the form action that the listing itself gives.
		HttpURLConnection post = get(address + find("action=\"([^\"]*)\"", listing));
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = post.getOutputStream();
		// A single multipart part named "file" with the filename up.txt, followed by the XyZ
		// closing boundary.
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n").getBytes());
		out.write(up);
		out.write("\r\n--XyZ--\r\n".getBytes());
		out.close();
		// the answer leads back to the folder, which now lists the upload
		assertTrue(new String(read(post), "UTF-8").contains(">up.txt</a>"));
		assertArrayEquals(up, Files.readAllBytes(new File(share, "up.txt").toPath()));

		button.performClick();
		idle();
		assertFalse(HttpServer.isRunning());
		assertEquals(home.getString(R.string.open), button.getText().toString());
		// Once the server is stopped, a connection attempt must throw an IOException; any answer
		// fails the test.
		try {
			get(address).getResponseCode();
			fail("server still answers");
		} catch (IOException expected) {
		}
	}
}
