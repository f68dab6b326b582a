/*
 * Checks app startup and the BLE scan service under Robolectric, which creates the application
 * class named in the manifest before each test. The first test reads the static fields set at
 * startup and the start stamp kept in shared preferences. The others start MyBleScanService and
 * feed scan results by hand into the LE callback it registers on the shadow Bluetooth adapter,
 * counting the local broadcasts it sends back. Each step that can post work to the main looper is
 * followed by idle(), so that work runs before the asserts.
 */
package com.oblarel.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.oblarel.omni.function.MyBleScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Boots the app from the manifest as Android does, then starts the BLE scan service in it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartReadsManifestAndStampsStart() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GlobalVariants);
		assertEquals(1, GlobalVariants.appBuildCode);
		assertEquals("1.0.1", GlobalVariants.appVersionName);
		assertEquals("bh_z2", GlobalVariants.deviceType);
		// The stamp reads as 0 when it is absent, so a positive value shows the start time was
		// written while the app was created.
		assertTrue(GlobalVariants.getSharedPreference(app).getLong(TimeStamp.STAMP_APP_START, 0) > 0);
	}

	@Test
	public void scanServiceReportsTheAddressedDeviceAndStops() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> found = new ArrayList<>();
		// Records the action of each local broadcast the service sends for a found device, so the
		// list size is the number of reported matches.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				found.add(intent.getAction());
			}
		}, new IntentFilter(MyBleScanService.ACTION_MYBLESCANSERVICE_FOUND));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter bt = shadowOf(adapter);

		Intent intent = new Intent(app, MyBleScanService.class).putExtra("scanAddress", "aa:bb:cc:dd:ee:ff");
		Robolectric.buildService(MyBleScanService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one callback shows the service started one LE scan for the given address.
		assertEquals(1, bt.getLeScanCallbacks().size());
		BluetoothAdapter.LeScanCallback callback = bt.getLeScanCallbacks().iterator().next();

		// A device at another address must produce no broadcast.
		callback.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:66"), -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(found.isEmpty());

		// The intent gave the address in lower case and this one is upper case, so the match must
		// ignore case; the hit must broadcast once and remove the scan callback.
		callback.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.size());
		assertTrue(bt.getLeScanCallbacks().isEmpty());
		// Advancing the clock by 16 s and then 61 s runs any delayed tasks queued in those spans;
		// scanning must still be stopped afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(bt.getLeScanCallbacks().isEmpty());
	}

	@Test
	public void destroyingTheServiceStopsItsScan() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyBleScanService.class).putExtra("scanAddress", "aa:bb:cc:dd:ee:ff");
		ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
		ServiceController<MyBleScanService> service = Robolectric.buildService(MyBleScanService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bt.getLeScanCallbacks().size());
		// destroy() alone, with no idle() after it, must remove the callback.
		service.destroy();
		assertTrue(bt.getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanServiceWithoutAddressDoesNotScan() {
		// Without a "scanAddress" extra the service must not register a scan callback.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyBleScanService.class);
		Robolectric.buildService(MyBleScanService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}
