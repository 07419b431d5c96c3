/*
 * Loads the upload configuration for a given version and returns it only when it is complete.
 */
package com.lorvofen.wemeet.story.core.api;

import android.content.Context;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.core.api.HttpClient;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.story.core.entity.qiniu.Config;

import java.util.HashMap;
import java.util.Map;

public class QiniuConfigApi extends BaseApi {

    public QiniuConfigApi(Context context) {
        super(context);
    }

    public Config getQiniuConfig(String version) {
        Map<String, String> params = new HashMap<>();
        // A null version is sent as "0", so the version parameter is never absent from the signed
        // query.
        version = version == null ? "0" : version;
        params.put("version", version);
        String url = buildUrl("/v1/story/config/", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        if (result != null && !result.equals("")) {
            Entity entity = EntityParser.parseEntity(result, Config.class);
            // A Config missing any of domain, picThumbnail or videoThumbnail is treated as a
            // failure and null is returned, so callers never receive a partly filled config.
            if (entity != null && entity.getData() != null && ((Config) entity.getData()).getDomain() != null
                    && ((Config) entity.getData()).getPicThumbnail() != null
                    && ((Config) entity.getData()).getVideoThumbnail() != null) {
                return (Config) entity.getData();
            }
        }
        return null;
    }
}
