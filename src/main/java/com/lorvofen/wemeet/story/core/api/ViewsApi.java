/*
 * Records a visit to a story and lists the story's visitors. recordVisit POSTs signed parameters
 * through postPlain and copies the envelope code and message onto the returned Views, while
 * listViews is a GET built from a signed query. Both return null when the body is empty or the
 * data is missing.
 */
package com.lorvofen.wemeet.story.core.api;

import android.content.Context;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.core.api.HttpClient;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.story.core.entity.story.Views;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewsApi extends BaseApi {
    public ViewsApi(Context context) {
        super(context);
    }

    /**
     * Each call POSTs a new visit request, and nothing on this side checks whether the same story
     * was already recorded.
     */
    public Views recordVisit(String storyId) {
        Map<String, String> params = new HashMap<>();
        params.put("story_id", storyId);
        params = buildSignedParams(params);
        String result = postPlain("/v1/story/visit", params, 20000);
        if (result != null && !result.equals("")) {
            Entity entity = EntityParser.parseEntity(result, Views.class);
            if (entity != null && entity.getData() != null) {
                ((Views) entity.getData()).setCode(entity.getCode());
                ((Views) entity.getData()).setMsg(entity.getMsg());
                return (Views) entity.getData();
            }
        }
        return null;
    }

    /**
     * updatedAt is sent as a decimal string, so 0 becomes updated_at=0.
     */
    public List<Views> listViews(String storyId,long updatedAt) {
        Map<String, String> params = new HashMap<>();
        params.put("story_id",storyId);
        params.put("updated_at",String.valueOf(updatedAt));
        String url = buildThirdUrl("/v1/story/visit_list", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        if (result != null && !result.equals("")) {
            Entity entity = EntityParser.parseEntityList(result, Views.class);
            if (entity != null && entity.getDatas() != null) {
                return entity.getDatas();
            }
        }
        return null;
    }
}
