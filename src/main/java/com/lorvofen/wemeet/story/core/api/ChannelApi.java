/*
 * Fetches the system account list and the hot channel list for a timestamp, and forwards media to
 * create a Feed. Each call builds a parameter map, sends it, and parses the body with
 * EntityParser. Every method returns null when the body is null or empty, the parse fails or the
 * parsed data is missing, so callers must check for null. The two list calls are GETs on
 * buildThirdUrl, while forwardMedia goes through buildUrl and executeWithParams.
 */
package com.lorvofen.wemeet.story.core.api;

import android.content.Context;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.core.api.HttpClient;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.HotChannal;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelApi extends BaseApi {

    public ChannelApi(Context context) {
        super(context);
    }

    /**
     * The time string is passed through unchanged as the timestamp parameter, and both the URL and
     * the raw response are written to the info log.
     */
    public List<SystemAccount> getSystemAccounts(String time){
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp",time);
        String url = buildThirdUrl("/v1/user/get_system_user_list", buildSignedQuery(params));
        Logger.logInfo("url---SystemAccounts--->>>>"+url);
        String result = HttpClient.execute(application, url, 20000);
        Logger.logInfo("result---SystemAccounts--->>>>"+result);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntityList(result, SystemAccount.class);
            if(entity != null && entity.getDatas() != null) {
                return (List<SystemAccount>) entity.getDatas();
            }
        }
        return null;
    }

    /**
     * Follows the same flow as getSystemAccounts against the channel path, but only the URL is
     * logged, after the request has returned.
     */
    public List<HotChannal> getHotChannels(String time){
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp",time);
        String url = buildThirdUrl("/v1/story/channel", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        Logger.logInfo("url---AAABBBCCC--->>>"+url);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntityList(result, HotChannal.class);
            if(entity != null && entity.getDatas() != null) {
                return (List<HotChannal>) entity.getDatas();
            }
        }
        return null;
    }

    /**
     * The forward value appears both in the signed query of the URL and in the map handed to
     * executeWithParams, which gets 60000 as its last argument instead of the 20000 used by the
     * GET calls here.
     */
    public Feed forwardMedia(MediaItem media, String forward){
        Map<String, String> params = new HashMap<String, String>();
        params.put("forward", forward);
        String url = buildUrl("/v1/story/qiniu_forward", buildSignedQuery(params));
        String result = HttpClient.executeWithParams(application, url, params,60000);
        Logger.logInfo("result--ACAC-->>>"+result);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntity(result, Feed.class);
            // The response code and message are copied onto the Feed, so a caller holding only the
            // Feed can still read the server status.
            if(entity != null && entity.getData() != null) {
                ((Feed) entity.getData()).setCode(entity.getCode());
                ((Feed) entity.getData()).setMsg(entity.getMsg());
                return (Feed) entity.getData();
            }
        }
        return null;
    }
}
