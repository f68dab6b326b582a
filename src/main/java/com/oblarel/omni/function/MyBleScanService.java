/*
 * Runs Bluetooth LE scans in a loop, looking for one device address, and announces a match with a
 * local broadcast. onStartCommand reads the "scanAddress" extra, gets the adapter through
 * initialize, then calls startScan. Each cycle scans for SCAN_PERIOD, stops, waits SCAN_INTERVAL
 * and starts again through ScanRun. All timing runs on mHandler, which is bound to the thread that
 * creates the service. stopScan and onDestroy end the loop by clearing that handler.
 */
package com.oblarel.omni.function;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class MyBleScanService extends Service {
	protected final String TAG = MyBleScanService.class.getSimpleName();
	/**
	 * Both periods are in milliseconds: 15 s of scanning, then a 60 s pause.
	 */
	protected final int SCAN_PERIOD = 15000;
	protected final int SCAN_INTERVAL = 60*1000;
	private final int MSG_WHAT_NEXTSCAN = 16;
	private final int MSG_WHAT_FIRSTSCAN = 17;
	private BluetoothAdapter bleAdapter;
	private String toScanAddr ;
	public final static String ACTION_MYBLESCANSERVICE_FOUND = "com.bithealth.wristband.MYBLESCANSERVICE_FOUND";
	/**
	 * ScanRun is the delayed restart posted after each pause; it begins the next cycle.
	 */
	private Runnable ScanRun = new Runnable() {
		@Override
		public void run() {
			try {
				startScan(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// NEXTSCAN arrives when a scan window has ended and schedules the next cycle;
			// FIRSTSCAN starts the actual LE scan.
			if (msg.what == MSG_WHAT_NEXTSCAN){

				Log.w(TAG, "trying to wait 1 minute");
				postDelayed(ScanRun, SCAN_INTERVAL);
			}
			if (msg.what == MSG_WHAT_FIRSTSCAN){
				Log.w(TAG, "trying to scan device");
				bleAdapter.startLeScan(mScanCallback);
			}
		}
	};

	public MyBleScanService() {
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w(TAG, "onCreate()");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w(TAG, "onStartCommand()");
		int result = super.onStartCommand(intent, flags, startId);
		// When intent is null, nothing starts. startScan still runs when initialize fails, and it
		// only logs if no adapter was ever obtained.
		if (intent != null){
			String address = intent.getStringExtra("scanAddress");
			initialize(address);
			startScan(true);
		}
		return result;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mybinder;
	}
	private BleScanBinder mybinder = new BleScanBinder();
	public class BleScanBinder extends Binder {
		public MyBleScanService getService(){
			return MyBleScanService.this;
		}
	} ;

	/**
	 * Returns true only when an address is given and the device has an adapter; toScanAddr is set
	 * before the adapter is checked.
	 */
	public boolean initialize(String address) {
		boolean res = false;
		if (address == null) {
			Log.w(TAG, "trying to look for device address is null!");
		} else {
			toScanAddr = address;
			BluetoothManager blemanager = (BluetoothManager) MyBleScanService.this
					.getApplicationContext().getSystemService(
							Context.BLUETOOTH_SERVICE);
			bleAdapter = blemanager.getAdapter();
			if (bleAdapter != null) {
				res = true;
			}
		}
		return res;
	}
	public void startScan(boolean enable) {
		if (bleAdapter == null) {
			Log.w(TAG, "bleAdapter is null");
		} else if (enable) {

			// The stop timer is posted before the scan starts, so each window lasts about
			// SCAN_PERIOD from this call.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						bleAdapter.stopLeScan(mScanCallback);
						mHandler.sendEmptyMessage(MSG_WHAT_NEXTSCAN);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, SCAN_PERIOD);
			mHandler.sendEmptyMessage(MSG_WHAT_FIRSTSCAN);
		} else {
			stopScan();
		}
	}
	public void stopScan(){
		if (bleAdapter == null){
			Log.w(TAG, "bleAdapter is null ");
		} else{
			bleAdapter.stopLeScan(mScanCallback);
			try {
				// Passing null removes every pending callback and message, which cancels both the
				// stop timer and any scheduled restart.
				mHandler.removeCallbacksAndMessages(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback(){
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.i(TAG, "scan device address = " + device.getAddress());
			// The comparison ignores case, so "aa:bb:..." matches "AA:BB:...". A match stops
			// scanning and cancels further cycles before broadcasting.
			if ( toScanAddr.equalsIgnoreCase(device.getAddress())){
				stopScan();
				broadFound(ACTION_MYBLESCANSERVICE_FOUND);
			}
		}
	};

	/**
	 * Only receivers registered through LocalBroadcastManager in this process receive the intent,
	 * and it carries just the action, with no device data.
	 */
	private void broadFound(String action){
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopScan();
		mHandler.removeCallbacksAndMessages(null);
		Log.w(TAG, "onDestroy()");
	}
}
