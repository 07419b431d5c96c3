/*
 * Adds, deletes and lists comments on a story. The two writes sign their parameters with
 * buildSignedParams, POST them with postPlain, copy the response code and message onto the
 * returned object and pass the code to handleLoginError. The list call is a GET built from a
 * signed query. Null is returned whenever the body is empty or the parsed data is missing.
 */
package com.lorvofen.wemeet.story.core.api;

import android.content.Context;
import android.text.TextUtils;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.core.api.HttpClient;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.story.core.entity.story.Comment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentApi extends BaseApi {

    public CommentApi(Context context) {
        super(context);
    }

    /**
     * replyUid is optional: a null or empty value leaves reply_uid out of the request entirely, so
     * the comment is sent without a reply target.
     */
    public Comment addComment(String content, String storyId, String replyUid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("story_id", storyId);
        if(!TextUtils.isEmpty(replyUid)) {
            params.put("reply_uid", replyUid);
        }
        // The map returned by signing replaces params, and any later put goes into that returned
        // map.
        params = buildSignedParams(params);
        // content is added after signing, so it is not part of the signature
        params.put("content", content);
        String result = postPlain("/v1/story/comment", params, 20000);
        if (result != null && !"".equals(result)) {
            Entity entity = EntityParser.parseEntity(result, Comment.class);
            if (entity != null && entity.getData() != null) {
                ((Comment) entity.getData()).setCode(entity.getCode());
                ((Comment) entity.getData()).setMsg(entity.getMsg());
                // handleLoginError runs only when data was parsed; an empty body or missing data
                // returns null without calling it.
                handleLoginError(entity.getCode());
                return (Comment) entity.getData();
            }
        }
        return null;
    }

    public Result deleteComment(String commentId){
        Map<String, String> params = new HashMap<String, String>();
        params.put("comment_id", commentId);
        params = buildSignedParams(params);
        String result = postPlain("/v1/story/comment/delete", params, 20000);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntity(result, Result.class);
            if(entity != null && entity.getData() != null) {
                ((Result) entity.getData()).setCode(entity.getCode());
                ((Result) entity.getData()).setMsg(entity.getMsg());
                handleLoginError(entity.getCode());
                return (Result) entity.getData();
            }
        }
        return null;
    }

    /**
     * The long timestamp is sent as a decimal string under updated_at, so 1500000000 becomes
     * "1500000000".
     */
    public List<Comment> listComments(String storyId, long timestamp){
        Map<String, String> params = new HashMap<String, String>();
        params.put("story_id",storyId);
        params.put("updated_at", String.valueOf(timestamp));
        String url = buildThirdUrl("/v1/story/comment_list", buildSignedQuery(params));
        String result = HttpClient.execute(application, url, 20000);
        if(result != null && !result.equals("")){
            Entity entity = EntityParser.parseEntityList(result, Comment.class);
            if(entity != null && entity.getDatas() != null) {
                return (List<Comment>) entity.getDatas();
            }
        }
        return null;
    }

}
