/*
 * Downloads a firmware file to external storage under Omni/firmware and, once the download is
 * complete, records the upgrade's build, version, date and content in the "Omni" shared
 * preferences. getLastFMVersion reads back the stored build number. downLoadFile uses that number
 * to decide whether a file already on disk counts as a finished download. The transfer runs on a
 * new background thread, so downLoadFile returns before it ends, and only that thread writes the
 * new values.
 */
package com.oblarel.omni.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.oblarel.omni.BH_Structs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FirmWareUtil {
    public final static String DIR_FIRMWARE_FILE = "/firmware/";
    public final static String BH_SHAREDPRE_NEWFM_BUILD = "newfm_build";
    public final static String BH_SHAREDPRE_NEWFM_VERSION = "newfm_version";
    public final static String BH_SHAREDPRE_NEWFM_UPDATETIME = "newfm_updatetime";
    public final static String BH_SHAREDPRE_NEWFM_UPDATECONTENT = "newfm_updatecontent";

    public static int getLastFMVersion(Context context) {
        SharedPreferences shp = context.getSharedPreferences("Omni",
                Context.MODE_PRIVATE);
        // Defaults to 0 when the key is absent, and downLoadFile treats 0 as meaning no recorded
        // download.
        return shp.getInt(BH_SHAREDPRE_NEWFM_BUILD, 0);
    }

    public static void downLoadFile(Context context,
                                    final BH_Structs.BH_UpgradeItem upgradeInfo) {
        SharedPreferences shp = context.getSharedPreferences("Omni",
                Context.MODE_PRIVATE);
        // When external storage is not mounted, the method returns without downloading and without
        // telling the caller.
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        String sdcardDir = Environment.getExternalStorageDirectory()
                + "/Omni";
        File firmwareDir = new File(sdcardDir + DIR_FIRMWARE_FILE);
        if (!firmwareDir.exists()) {
            firmwareDir.mkdirs();
        }
        final String httpurl = upgradeInfo.FileURL;
        // The local name is the URL text after the last slash, so ".../fw/band.bin" gives
        // "band.bin"; a URL with no slash makes lastIndexOf return -1, and the whole URL is used.
        String fileName = httpurl.substring(httpurl.lastIndexOf("/") + 1);
        String localFileName = sdcardDir + DIR_FIRMWARE_FILE + fileName;
        final File localfile = new File(localFileName);
        // An existing file with a non-zero stored build is kept as already downloaded, and the
        // stored build is not compared with upgradeInfo.Build. With build 0, the file is deleted
        // and fetched again.
        if (localfile.exists()) {
            if (getLastFMVersion(context) != 0) {
                Log.i("FirmWareUtil", "新版本已存在");
                return;
            } else {
                localfile.delete();
            }
        }
        // Every file in the firmware directory is removed first, so only the new image remains; if
        // listing fails and returns null, no download starts.
        File[] filelist = firmwareDir.listFiles();
        if (filelist == null) {
            Log.w("downLoadFile",
                    "cannot list the file /Bithealth/firware/");
        } else {
            for (File f : filelist) {
                f.delete();
            }
            final SharedPreferences.Editor edit = shp.edit();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream ins = null;
                    OutputStream os = null;
                    try {
                        localfile.createNewFile();
                        URL url = new URL(httpurl);
                        URLConnection connection = url.openConnection();
                        ins = connection.getInputStream();
                        // getContentLength returns -1 when the server sends no length, and the
                        // loop then reads until the end of the stream.
                        long length = connection.getContentLength();
                        int len = 0;
                        int count = 0;
                        byte[] bs = new byte[1024];
                        os = new FileOutputStream(localfile);
                        // With a known length the loop stops once count reaches it; the whole last
                        // chunk is still written, so count can pass length.
                        while ((len = ins.read(bs)) != -1 && (length < 0 || count < length)) {
                            os.write(bs, 0, len);
                            count += len;
                        }
                        Thread.sleep(500);
                        os.close();
                        ins.close();
                        // A body shorter than the advertised length deletes the file and stores
                        // nothing; with length -1 this check never triggers.
                        if (count < length) {
                            localfile.delete();
                            edit.apply();
                            return;
                        }
                        Log.i("FirmWare", "新版本已下载");
                        // Integer.valueOf throws on a non-numeric Build, and the catch below then
                        // deletes the finished file and stores nothing.
                        edit.putInt(BH_SHAREDPRE_NEWFM_BUILD,
                                Integer.valueOf(upgradeInfo.Build));
                        edit.putString(BH_SHAREDPRE_NEWFM_VERSION,
                                upgradeInfo.Version);
                        edit.putString(BH_SHAREDPRE_NEWFM_UPDATETIME,
                                upgradeInfo.UpdateDate);
                        edit.putString(BH_SHAREDPRE_NEWFM_UPDATECONTENT,
                                upgradeInfo.UpdateContent);
                        edit.apply();
                    } catch (Exception e) {
                        // On any failure the streams are closed, the partial file is deleted and
                        // no values are stored, so getLastFMVersion keeps its earlier value.
                        try {
                            if (os != null) os.close();
                            if (ins != null) ins.close();
                        } catch (Exception ignored) {
                        }
                        localfile.delete();
                        e.printStackTrace();
                        edit.apply();
                    }
                }
            }).start();
        }
    }
}
