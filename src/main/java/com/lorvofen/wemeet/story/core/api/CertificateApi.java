/*
 * Asks the server for an upload document for a given type and user id and returns it parsed as a
 * Certificate, or null when nothing usable comes back; the GET URL is built by buildFourthUrl over
 * the signed query.
 */
package com.lorvofen.wemeet.story.core.api;

import android.content.Context;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.core.api.HttpClient;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.story.core.entity.qiniu.Certificate;

import java.util.HashMap;
import java.util.Map;

public class CertificateApi extends BaseApi {
    public CertificateApi(Context context) {
        super(context);
    }

    /**
     * Both ints are sent as decimal strings, so type 2 and uid 1001 become "2" and "1001". Only
     * the parsed entity is checked for null, so an entity with no data also comes back as null.
     */
    public Certificate uploadCertificate(int type,long uid) {
        Map<String,String> params = new HashMap<String, String>();
        params.put("type",String.valueOf(type));
        params.put("uid",String.valueOf(uid));
        String url = buildFourthUrl("/qiniu/upload_document",buildSignedQuery(params));
        String result = HttpClient.execute(application,url,20000);
        if(result != null && !result.equals("")){
                Entity entity = EntityParser.parseEntity(result, Certificate.class);
                if (entity != null) {
                    return (Certificate) entity.getData();
                }
        }
        return null;
    }
}
