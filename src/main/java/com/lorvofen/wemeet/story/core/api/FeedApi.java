/*
 * Reads and deletes stories. The caller's own list, another user's list and a single story are
 * fetched with GETs built by buildThirdUrl over a signed query, and deletion is a signed POST
 * through postPlain. Lists are parsed with parseEntityList and single results with parseEntity.
 * Every method returns null when the body is null or empty or when the parsed data is missing, so
 * an empty response and a failed request look the same to callers.
 */
package com.lorvofen.wemeet.story.core.api;

import android.content.Context;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.core.api.HttpClient;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.story.core.entity.story.Feed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedApi extends BaseApi {

    public FeedApi(Context context) {
        super(context);
    }

    /**
     * updatedAt is passed exactly as the caller supplies it, as a string, unlike the comment and
     * view lists, which take a long.
     */
    public List<Feed> listMyFeeds(String updatedAt){
        Map<String, String> params = new HashMap<String, String>();
        params.put("updated_at", updatedAt);
        String url = buildThirdUrl("/v1/story/my_list", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntityList(result, Feed.class);
            if(entity != null && entity.getDatas() != null) {
                return (List<Feed>) entity.getDatas();
            }
        }
        return null;
    }

    /**
     * The user id is converted with String.valueOf, so an id of 42 is sent as uid=42.
     */
    public List<Feed> listUserFeeds(long userId){
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(userId));
        String url = buildThirdUrl("/v1/story/list", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntityList(result, Feed.class);
            if(entity != null && entity.getDatas() != null) {
                return (List<Feed>) entity.getDatas();
            }
        }
        return null;
    }

    /**
     * The full response body is logged before parsing, and on success the code and message from
     * the envelope are copied onto the Feed.
     */
    public Feed getFeed(String storyId){
        Map<String, String> params = new HashMap<String, String>();
        params.put("story_id", storyId);
        String url = buildThirdUrl("/v1/story/info", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        Logger.logInfo("story--result-->>>"+result);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntity(result, Feed.class);
            if(entity != null && entity.getData() != null) {
                ((Feed) entity.getData()).setCode(entity.getCode());
                ((Feed) entity.getData()).setMsg(entity.getMsg());
                return (Feed) entity.getData();
            }
        }
        return null;
    }

    /**
     * The returned Result carries the envelope's code and message, so callers read the outcome
     * from it; null means no usable response arrived.
     */
    public Result deleteFeed(String storyId){
        Map<String, String> params = new HashMap<String, String>();
        params.put("story_id", storyId);
        params = buildSignedParams(params);
        String result = postPlain("/v1/story/delete", params, 20000);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntity(result, Result.class);
            if(entity != null && entity.getData() != null) {
                ((Result) entity.getData()).setCode(entity.getCode());
                ((Result) entity.getData()).setMsg(entity.getMsg());
                return (Result) entity.getData();
            }
        }
        return null;
    }
}
