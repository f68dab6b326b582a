/*
 * Fetches an upgrade description over HTTP, parses its JSON into BH_Upgrade with Gson and reports
 * to a Handler. Success sends HTTP_GET_SUCCESS with the parsed object and requestCode; failure
 * sends HTTP_GET_FAIL. checkAppUpdate does blocking network I/O on the calling thread, uses
 * readStream for the body and parseJson to map it. It is synchronized, so calls on one instance
 * run one at a time.
 */
package com.oblarel.omni.function;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oblarel.omni.BH_Structs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;


public class NetUrlConnection {
    protected static final String TAG = NetUrlConnection.class
            .getSimpleName();
    /**
     * Both timeouts are in milliseconds, 20 s for connecting and 20 s for reading.
     */
    public static final int CONNECTION_TIME_OUT = 20 * 1000;
    public static final int SO_TIME_OUT = 20 * 1000;
    public static final int HTTP_GET_SUCCESS = 1;
    public static final int HTTP_GET_FAIL = 2;

    public synchronized void checkAppUpdate(int requestCode, String httpurl, final Handler handler) {

        BH_Structs.BH_Upgrade result = null;
        HttpURLConnection huc = null;
        try {
            URL url = new URL(httpurl);
            huc = (HttpURLConnection) url.openConnection();
            huc.setConnectTimeout(CONNECTION_TIME_OUT);
            huc.setReadTimeout(SO_TIME_OUT);
            int res = huc.getResponseCode();
            // Any status of 300 or above counts as failure; the early return still runs the
            // finally block that disconnects.
            if (res >= 300) {
                Log.w("NetServer", "HTTP Request is FAIL, Response code is " + huc.getResponseCode());
                handler.sendEmptyMessage(HTTP_GET_FAIL);
                return;
            }
            InputStream in = new BufferedInputStream(huc.getInputStream());
            String data = readStream(in);
            result = parseJson(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
        if(result == null){
            handler.sendEmptyMessage(HTTP_GET_FAIL);
        }else{
            Message msg = handler.obtainMessage();
            msg.what = HTTP_GET_SUCCESS;
            msg.obj = result;
            // arg1 carries requestCode so one handler can tell callers apart; the failure message
            // does not carry it.
            msg.arg1 = requestCode;
            handler.sendMessage(msg);
        }
    }

    private String readStream(InputStream in) throws Exception {
        InputStreamReader insr = null;
        BufferedReader br = null;

        // readLine drops line terminators, so the lines are joined with no separator, which JSON
        // tolerates between tokens.
        StringBuffer result = new StringBuffer();
        try {
            String tempLine;
            insr = new InputStreamReader(in);
            br = new BufferedReader(insr);

            while ((tempLine = br.readLine()) != null) {
                result.append(tempLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }
            if (insr != null) {
                insr.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return result.toString();
    }

    public BH_Structs.BH_Upgrade parseJson(String json) {
        Gson gson = new Gson();
        BH_Structs.BH_Upgrade upgraderecord = gson.fromJson(json,
                new TypeToken<BH_Structs.BH_Upgrade>() {
                }.getType());
        // Gson returns null for empty input, and UpgradeTable is null when the field is missing;
        // either case throws here, and checkAppUpdate reports it as HTTP_GET_FAIL.
        Log.i(TAG, "size = " + upgraderecord.UpgradeTable.size());
        return upgraderecord;
    }

}
