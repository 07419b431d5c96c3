/*
 * Holds one queued upload: the recipients, the packet id shared with the stored message, a local
 * path or server file key, and burn, ttl and key options. toParams turns these into upload request
 * parameters, and buildPhotoUrl builds a media download address from a file key.
 */
package com.lorvofen.wemeet.im.proto.upload;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.HashMap;
import java.util.Map;

public class UploadTask {
    public String recipient;
    public String chatType;
    public String packetId;
    public String localPath;
    public String fileKey;

    public String forwardKey;
    public String secureFileKey;

    /**
     * Defaults to photo; only the video queue paths change it.
     */
    public int mode=Message.Mode.photo.ordinal();
    public int state=1;//任务状态，仅处理为 1 的任务
    public int ttl=0;
    public boolean burn=false;
    public boolean batch=false;

    public UploadTask() {

    }

    public int getMode() {
        return mode;
    }

    /**
     * Example: recipient "11", chatType "chat", burn true and ttl 30 give to=11, type=chat,
     * packetid, flag=burn and ttl=30. fkey appears only when fileKey is set, and forward and sfkey
     * only when both keys are set.
     */
    public Map<String, String> toParams() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("to", recipient);
        params.put("type", chatType);
        params.put("packetid", packetId);

        if (burn) {
            params.put("flag", "burn");
            params.put("ttl", String.valueOf(ttl));
        }

        if (fileKey!=null) {
            params.put("fkey", fileKey);
        }

        if (forwardKey!=null && secureFileKey!=null) {
            params.put("forward", forwardKey);
            params.put("sfkey", secureFileKey);
        }

        return params;
    }


    /**
     * Returns an empty string when no user is logged in; otherwise token, app uuid and fkey are
     * appended as given, without encoding.
     */
    public static String buildPhotoUrl(String fkey,WeMeetApplication application){
        StringBuilder url = new StringBuilder();
        if(application.getLoginUser()!=null) {
            url.append(WeMeetApplication.cdnHost).append("/v1/get_media/photo?")
                    .append("token=").append(application.getLoginUser().getToken()).append("&app_uuid=")
                    .append(application.getUuid())
                    .append("&fkey=").append(fkey);
        }
        return url.toString();
    }

}
