/*
 * Stand-in for the facehub cloud SDK's FacehubApi (com.azusasoft.facehubcloudsdk.api), which is not
 * served. The SDK serves emoticons from the facehub cloud, which cannot be had here, so this plain
 * stand-in keeps only the session: login records the user (and reports success), logout forgets
 * it, and asking for an emoticon by id reports an error, as the cloud is not reachable.
 */
package com.azusasoft.facehubcloudsdk.api;

public class FacehubApi {

    private static final FacehubApi API = new FacehubApi();

    private final User user = new User();

    private FacehubApi() {
    }

    public static FacehubApi getApi() {
        return API;
    }

    public void login(String userId, String token, ResultHandlerInterface handler,
                      ProgressInterface progress) {
        user.userId = userId;
        handler.onResponse(user);
    }

    public void logout() {
        user.userId = "";
    }

    /** Closes the SDK's own screens; the stand-in opens none. */
    public void exitViews() {
    }

    public User getUser() {
        return user;
    }

    public void getEmoticonById(String emoticonId, ResultHandlerInterface handler) {
        handler.onError(new Exception("facehub cloud not reachable, no emoticon " + emoticonId));
    }

    /** The logged-in facehub user; the id is "" when nobody is logged in. */
    public static class User {

        private String userId = "";

        public String getUserId() {
            return userId;
        }
    }
}
