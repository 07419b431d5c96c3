/*
 * Calls the server's check_version endpoint and parses the reply as an Upgrade entity, offering
 * two views of it. checkVersion also syncs the app start time from the server timestamp and wraps
 * the entity in a Connect; fetchUpgrade passes 20000 instead of 10000 to http.get and returns the
 * Upgrade data with the response code and message copied in.
 */
package com.lorvofen.wemeet.base.version;

import android.content.Context;

import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.net.Connect;
import com.lorvofen.wemeet.im.core.entity.net.Upgrade;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;

public class VersionChecker extends BaseApi {

    public VersionChecker(Context context) {
        super(context);
    }

    public Connect checkVersion() {
        String url = buildUrl("/v1/check_version/", buildDefaultQuery());
        String responseString = http.get(application, url, 10000);

        // An empty body, and a parse that gives no entity or no data, all return null.
        if (!"".equals(responseString)) {
            Entity<Upgrade> entity = EntityParser.parseEntity(responseString, Upgrade.class);

            if (entity != null && entity.getData() != null) {
                long timestamp = entity.getData().getTimestamp();
                if (timestamp > 0) {
                    Logger.logInfo("----> sync server timestamp:" + timestamp);
                    // The timestamp is scaled by 1000 before storing, so 5 becomes 5000; zero or
                    // negative values leave the start time untouched.
                    application.setStartTime(1000 * timestamp);
                }

                return new Connect(entity);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Upgrade fetchUpgrade() {
        String url = buildUrl("/v1/check_version/", buildDefaultQuery());
        String responseString = http.get(application, url, 20000);

        if (!"".equals(responseString)) {
            Entity<Upgrade> entity = EntityParser.parseEntity(responseString, Upgrade.class);

            if (entity != null && entity.getData() != null) {
                entity.getData().setCode(entity.getCode());
                entity.getData().setMsg(entity.getMsg());
                return entity.getData();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
