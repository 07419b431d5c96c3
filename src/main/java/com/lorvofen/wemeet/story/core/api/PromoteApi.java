/*
 * Fetches promotion rankings and the promoted stories for a set of users. Both are GETs over a
 * signed query built by buildThirdUrl and parsed as lists, and each returns null when the body is
 * empty or the list data is missing.
 */
package com.lorvofen.wemeet.story.core.api;

import android.content.Context;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.core.api.HttpClient;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.PromoteRank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromoteApi extends BaseApi{
    public PromoteApi(Context context) {
        super(context);
    }

    /**
     * The timestamp string is sent unchanged. An empty list from the server is returned as it is,
     * while a missing list yields null.
     */
    public List<PromoteRank> getPromoteRank(String timestamp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp",timestamp);
        String url = buildThirdUrl("/v1/story/promote_rank", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntityList(result, PromoteRank.class);
            if(entity != null && entity.getDatas() != null) {
                return (List<PromoteRank>) entity.getDatas();
            }
        }
        return null;
    }

    /**
     * users is sent verbatim as a single parameter, so any joining of several ids into that string
     * happens before this call.
     */
    public List<Feed> getPromoteStories(String users,String timestamp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("users",users);
        params.put("timestamp",timestamp);
        String url = buildThirdUrl("/v1/story/promote_story", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntityList(result, Feed.class);
            if(entity != null && entity.getDatas() != null) {
                return (List<Feed>) entity.getDatas();
            }
        }
        return null;
    }
}
