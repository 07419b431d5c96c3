/*
 * Supplies one process-wide Qiniu UploadManager that uploads to the host named by
 * WeMeetApplication.hdHost. getUploadManager builds it lazily with double-checked locking. The
 * Recorder constructor can also create it with resumable-upload recording, but only when none
 * exists yet. The Configuration constructors instead keep an instance Configuration and an HTTP
 * Client, built apart from the shared manager.
 */
package com.lorvofen.wemeet.story.core.entity.qiniu;

import android.net.Uri;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.Client;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UploadManager;

public class QiniuUploader {
    private Configuration configuration;
    private Client client;
    /**
     * Shared by every instance and by getUploadManager; whichever path creates it first fixes its
     * configuration.
     */
    public static UploadManager uploadManager = null;

    public static UploadManager getUploadManager(){
        if(uploadManager == null){
            synchronized (QiniuUploader.class){
                if(uploadManager == null){
                    uploadManager = new UploadManager(configure().build());
                }
            }
        }
        return uploadManager;
    }

    /**
     * The SDK uploads to the host of the hdHost setting (scheme, host and port), the host that hands
     * out the upload tokens, instead of asking the zone service for one.
     */
    private static Configuration.Builder configure() {
        // getAuthority keeps any port, so a value with scheme https, host h and port 8443 yields
        // zone host h:8443 with HTTPS on. Any other scheme, including none, leaves HTTPS off.
        Uri host = Uri.parse(WeMeetApplication.hdHost);
        return new Configuration.Builder()
                .zone(new FixedZone(new String[]{host.getAuthority()}))
                .useHttps("https".equals(host.getScheme()));
    }

    public QiniuUploader() {
        // Builds a default Configuration rather than the hdHost one from configure().
        this(new Configuration.Builder().build());
    }

    public QiniuUploader(Recorder recorder, KeyGenerator keyGen) {
        // Once a manager exists, from here or from getUploadManager, the given recorder and key
        // generator are ignored.
        if(uploadManager == null){
            uploadManager = new UploadManager(configure().recorder(recorder, keyGen).build());
        }
    }

    public QiniuUploader(Configuration configuration) {
        this.configuration = configuration;
        client = new Client(configuration.proxy, configuration.connectTimeout,
                configuration.responseTimeout, configuration.urlConverter,
                configuration.dns);
    }
}
