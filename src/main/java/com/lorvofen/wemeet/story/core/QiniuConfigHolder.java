/*
 * Holds the media configuration for the Qiniu storage service, coming either from
 * SharedPreferences or from the server, with a built-in JSON fallback. One shared instance comes
 * from getInstance. loadConfig fills config from the stored string, and refreshConfig asks
 * QiniuConfigApi for a newer one and stores any result. getConfig returns config, or the parsed
 * default while config is still null. Only getInstance is synchronized, so the config fields are
 * read and written without locking.
 */
package com.lorvofen.wemeet.story.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.api.QiniuConfigApi;
import com.lorvofen.wemeet.story.core.entity.qiniu.Config;

public class QiniuConfigHolder {

    private static QiniuConfigHolder instance = null;

    private String configPrefKey = "qiniu_config_key";

    private Config config = null;

    private Config defaultConfig = null;

    /**
     * Fallback used by getConfig before any config is loaded; it is parsed on first need and the
     * result is kept in defaultConfig.
     */
    private static String defaultConfigJson = "{\"data\":{\"domain\":\"http://media.story-cdn.example/\",\"pic_thumbnail\":\"?imageView2/2/w/(W)/h/(H)/interlace/1/q/100\",\"pic_watermark\":\"?watermark/1/image/aHR0cDovLzd4dDR3cC5jb20xLnowLmdsYi5jbG91ZGRuLmNvbS9tYXJrLnBuZz92MjAxNjA4MDU=/dissolve/100/gravity/SouthEast/dx/10/dy/10\",\"video_thumbnail\":\"?vframe/jpg/offset/1/w/(W)/h/(H)\",\"version\":\"0\"}}";

    private QiniuConfigHolder(){

    }

    public synchronized static QiniuConfigHolder getInstance()
    {
        if(instance == null)
        {
            instance = new QiniuConfigHolder();
        }

        return instance;
    }

    /**
     * Does nothing once config is set. The context is cast to WeMeetApplication, so it must be the
     * application object. An empty stored value, or a parse yielding no data, leaves config null.
     */
    public void loadConfig(Context context)
    {
        if(config == null)
        {
            String configStr = WeMeetApplication.getPreferences((WeMeetApplication) context).getSharedPreferences().getString(configPrefKey, "");
            if (configStr != null && configStr.length() > 0) {
                Entity<Config> data = EntityParser.parseEntity(configStr, Config.class);
                if (data != null && data.getData() != null) {
                    config = data.getData();
                }
            }
        }
    }


    /**
     * The version sent is the stamp of the current config, or of the stored one when none is
     * loaded; null is sent when neither exists.
     */
    public void refreshConfig(Context context) {

        String version = null;

        Config oldConfig = null;

        WeMeetApplication application = (WeMeetApplication) context;

        if(config == null)
        {
            String configStr = WeMeetApplication.getPreferences(application).getSharedPreferences().getString(configPrefKey, "");
            if (configStr != null && configStr.length() > 0) {
                Entity<Config> data = EntityParser.parseEntity(configStr, Config.class);
                if (data != null && data.getData() != null) {
                    oldConfig = data.getData();
                    version = oldConfig.getStamp();
                }
            }
        }
        else
        {
            version = config.getStamp();
        }

        Config updatedConfig = new QiniuConfigApi(context).getQiniuConfig(version);
        if (updatedConfig != null) {
            SharedPreferences.Editor editor = WeMeetApplication.getPreferences(application).getSharedPreferences().edit();
            // Saved as Config.toString(), the same string that loadConfig and this method later
            // read back through EntityParser.parseEntity.
            editor.putString(configPrefKey, updatedConfig.toString());
            editor.commit();
            config = updatedConfig;
        }
        else if(oldConfig != null)
        {
            // When the server returns nothing, a stored config read above still becomes current;
            // if config was already set, it stays as it was.
            config = oldConfig;
        }
    }


    public Config getConfig()
    {
        if(config == null)
        {
            if(defaultConfig == null)
            {
                Entity<Config> data = EntityParser.parseEntity(defaultConfigJson, Config.class);
                if (data != null && data.getData() != null) {
                    defaultConfig = data.getData();
                }

            }

            // Can be null if the built-in JSON yields no data, since defaultConfig then stays null
            // and parsing is retried on the next call.
            return defaultConfig;
        }
        else
            return config;
    }
}
