/*
 * Runs NetUrlConnection's update check and FirmWareUtil's firmware download against a JDK
 * HttpServer on the loopback address. The check reports through one Handler message whose what
 * gives success or failure and whose obj holds the parsed upgrade table. The download finishes in
 * the background, so its test polls the build number it records in shared preferences until that
 * turns nonzero. The firmware is served both with a content length and chunked, so both ways of
 * reading a body are covered.
 */
package com.oblarel.omni.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.oblarel.omni.BH_Structs;
import com.oblarel.omni.GlobalVariants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The update check and the firmware download against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndFirmwareTest {
	/**
	 * Byte i holds i mod 256, so a shifted, cut or reordered body fails the byte compare.
	 */
	private static final byte[] FIRMWARE = new byte[3000];
	static {
		for (int i = 0; i < FIRMWARE.length; i++) {
			FIRMWARE[i] = (byte) i;
		}
	}
	/**
	 * The second entry has only Build and Version, so parsing must tolerate missing fields.
	 */
	private static final String TABLE = "{\"UpgradeTable\":["
			+ "{\"Build\":\"12\",\"Version\":\"1.2\",\"UpdateDate\":\"2016-05-01\",\"UpdateMandatory\":true,"
			+ "\"DeviceType\":\"bh_z2\",\"DeviceSubType\":\"a\",\"UpdateContent\":\"fixes\",\"FileName\":\"z2.bin\","
			+ "\"FileSize\":\"3000\",\"FileURL\":\"http://x/z2.bin\"},"
			+ "{\"Build\":\"13\",\"Version\":\"1.3\"}]}";
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/table", TABLE.getBytes("UTF-8"), false);
		serve("/broken", "<html>no table</html>".getBytes("UTF-8"), false);
		serve("/fw/z2.bin", FIRMWARE, false);
		serve("/chunked/z2.bin", FIRMWARE, true);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A chunked body is sent with no content length. */
	private void serve(String path, final byte[] body, boolean chunked) {
		server.createContext(path, exchange -> {
			// For this server a length of 0 means chunked transfer, so no Content-Length header is
			// sent.
			exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private List<Message> check(String path) {
		final List<Message> got = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a Message once handleMessage returns, so its fields are
				// copied to keep them for the asserts.
				Message copy = new Message();
				copy.copyFrom(msg);
				got.add(copy);
			}
		};
		// arg1 of the reply must echo the 7 passed here.
		new NetUrlConnection().checkAppUpdate(7, base + path, handler);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	@Test
	public void updateCheckHandsOnTheTableOrFails() {
		List<Message> got = check("/table");
		assertEquals(1, got.size());
		assertEquals(NetUrlConnection.HTTP_GET_SUCCESS, got.get(0).what);
		assertEquals(7, got.get(0).arg1);
		List<BH_Structs.BH_UpgradeItem> items = ((BH_Structs.BH_Upgrade) got.get(0).obj).UpgradeTable;
		assertEquals(2, items.size());
		assertEquals("12", items.get(0).Build);
		assertTrue(items.get(0).UpdateMandatory);
		assertEquals("z2.bin", items.get(0).FileName);
		assertEquals("1.3", items.get(1).Version);

		// /broken answers 200 with non-JSON, and /missing has no context so the server answers
		// 404; each must give exactly one fail message.
		for (String path : new String[] {"/broken", "/missing"}) {
			got = check(path);
			assertEquals(1, got.size());
			assertEquals(NetUrlConnection.HTTP_GET_FAIL, got.get(0).what);
		}
	}

	private static BH_Structs.BH_UpgradeItem item(String url) {
		BH_Structs.BH_UpgradeItem item = new BH_Structs.BH_UpgradeItem();
		item.Build = "12";
		item.Version = "1.2";
		item.UpdateDate = "2016-05-01";
		item.UpdateContent = "fixes";
		item.FileURL = url;
		return item;
	}

	@Test
	public void downloadSavesTheFileAndRecordsTheBuild() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "Omni/firmware/z2.bin");
		SharedPreferences shp = GlobalVariants.getSharedPreference(context);
		for (String path : new String[] {"/fw/z2.bin", "/chunked/z2.bin"}) {
			// Clearing the preferences resets the recorded build to 0, so the wait below cannot
			// end on the previous pass's result.
			shp.edit().clear().commit();
			FirmWareUtil.downLoadFile(context, item(base + path));
			// Polls every 20 ms for up to 10 s until a build is recorded.
			long deadline = System.currentTimeMillis() + 10000;
			while (FirmWareUtil.getLastFMVersion(context) == 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			// The item's Build string "12" must be recorded as the number 12.
			assertEquals(12, FirmWareUtil.getLastFMVersion(context));
			assertArrayEquals(path, FIRMWARE, Files.readAllBytes(file.toPath()));
			assertEquals("1.2", shp.getString(FirmWareUtil.BH_SHAREDPRE_NEWFM_VERSION, null));
			assertEquals("2016-05-01", shp.getString(FirmWareUtil.BH_SHAREDPRE_NEWFM_UPDATETIME, null));
			assertEquals("fixes", shp.getString(FirmWareUtil.BH_SHAREDPRE_NEWFM_UPDATECONTENT, null));
		}
	}

	@Test
	public void downloadWritesNothingWithoutStorage() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FirmWareUtil.downLoadFile(context, item(base + "/fw/z2.bin"));
		// With storage unmounted, no Omni folder may be created and no build may be recorded.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Omni").exists());
		assertEquals(0, FirmWareUtil.getLastFMVersion(context));
	}
}
