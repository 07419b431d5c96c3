/*
 * Uploads and shares media through URLs built by buildFifthUrl, with the signature parameters
 * placed in the query string. sharePhoto posts a form, and the other methods upload a local file
 * by path under the field name message or avatar. Every method parses the reply the same way. An
 * empty reply or a missing data body gives null; otherwise the entity is returned with the
 * envelope's code and message copied on and the code passed to handleLoginError.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.net.MeetFile;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.HttpUtils.UploadProgressListener;

import java.util.HashMap;
import java.util.Map;

public class MediaApi extends BaseApi {
    public MediaApi(Context application) {
        super(application);
    }

    /**
     * 分享照片
     */
    public Result sharePhoto(String aid, String group, String type, String fileUrl) {
        Map<String, String> sendParams = new HashMap<String, String>();
        sendParams.put("to", group);
        // type must be non-null. Only the exact value "chat" maps to type 1, and any other value,
        // including "Chat", maps to type 2.
        if (type.equals("chat")) {
            sendParams.put("type", "1");
        } else {
            sendParams.put("type", "2");
        }
        sendParams.put("packetid", aid);
        sendParams.put("fkey", fileUrl);
        Logger.logInfo("-->" + group);
        String opt = "/v1/share_media/photo";
        // The same map is signed into the query and sent again as the form body, so both carry to,
        // type, packetid and fkey.
        String query = buildSignedQuery(sendParams);
        String url = buildFifthUrl(opt, query);
        String res = http.postForm(application, url, sendParams, 20000);
        if (!"".equals(res)) {
            Entity<Result> rs = EntityParser.parseEntity(res, Result.class);
            if (rs == null || rs.getData() == null)
                return null;
            rs.getData().setCode(rs.getCode());
            rs.getData().setMsg(rs.getMsg());
            handleLoginError(rs.getCode());
            return rs.getData();
        }
        return null;
    }

    public Result sendMedia(String filePath, String type, Map<String, String> extParams) {
        // type is appended to the path as given, e.g. "image" posts to /v1/send_media/image.
        // extParams only feed the signed query here, since null is passed as the extra form
        // fields.
        String api = "/v1/send_media/" + type;
        String query = buildSignedQuery(extParams);
        String url = buildFifthUrl(api, query);
        String result = http.uploadFile(application, url, filePath, null, "message", 90 * 1000);
        if (!"".equals(result)) {
            Entity<Result> entity = EntityParser.parseEntity(result, Result.class);
            if (entity == null || entity.getData() == null) {
                return null;
            }
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            handleLoginError(entity.getCode());
            return entity.getData();
        }
        return null;
    }

    public Result sendMediaWithProgress(String filePath, String type, Map<String, String> extParams, UploadProgressListener listener) {
        String api = "/v1/send_media/" + type;
        String query = buildSignedQuery(extParams);
        String url = buildFifthUrl(api, query);
        // Unlike sendMedia, extParams are also passed as form fields, and the timeout is 180
        // seconds instead of 90.
        String result = http.uploadFileWithProgress(application, url, filePath, extParams, "message", listener, 180 * 1000);
        if (!"".equals(result)) {
            Entity<Result> entity = EntityParser.parseEntity(result, Result.class);
            if (entity == null || entity.getData() == null) {
                return null;
            }
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            handleLoginError(entity.getCode());
            return entity.getData();
        }
        return null;
    }

    /**
     * Uploads the file under the avatar field to /v1/change_avatar and parses the reply as
     * MeetFile rather than Result.
     */
    public MeetFile changeAvatar(String filePath, Map<String, String> extParams) {
        String api = "/v1/change_avatar";
        String query = buildSignedQuery(extParams);
        String url = buildFifthUrl(api, query);
        Logger.logInfo("-->" + filePath + "-->" + extParams);
        String result = http.uploadFile(application, url, filePath, null, "avatar", 90 * 1000);
        if (!"".equals(result)) {
            Entity<MeetFile> entity = EntityParser.parseEntity(result, MeetFile.class);
            if (entity == null || entity.getData() == null) {
                return null;
            }
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            handleLoginError(entity.getCode());
            return entity.getData();
        }

        return null;
    }
}
