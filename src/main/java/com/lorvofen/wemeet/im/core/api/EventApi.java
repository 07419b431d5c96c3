/*
 * Fetches a group's activities newer than the stored version and writes them to the local event
 * DAO. It then records the new version and pushes the server timestamp into the application's
 * start time.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.event.EventWrapper;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventApi extends BaseApi{

	public EventApi( Context context ){
		super(context);
	}
	
	public boolean syncGroupEvents(long groupID) {
		List events = null;
		long timestamp = 0;
		String version = null;
		// The version stored for this group under type 103 is sent as last_time, and the new
		// version is saved back under the same type.
		long last_time = application.getCoreClient().getVersionDao().queryLongVersion(groupID,103);
		Map<String, String> params = new HashMap<String, String>();
		params.put("last_time", String.valueOf(last_time));
		params.put("group_id", String.valueOf(groupID));
		String methodUrl = buildUrl("/v1/activity/get_group_activity/", buildSignedQuery(params));
		String data = http.get(application, methodUrl, 60 * 1000);
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, EventWrapper.class);
			if (rs != null && rs.getCode() == 0 && rs.getData()!=null && ((EventWrapper)rs.getData()).getEvents() !=null) {
				events = Arrays.asList(((EventWrapper)rs.getData()).getEvents());
				timestamp = ((EventWrapper)rs.getData()).getTimestamp();
				version = String.valueOf(((EventWrapper)rs.getData()).getVersion());
				
				handleLoginError(rs.getCode());
			}
		}
		
		if (events != null && events.size() > 0) {
			Logger.logInfo("---> sync group events:" + groupID + "-->" + events.size());
			// The version is saved only when the replace succeeds, so a failed write leaves
			// last_time unchanged for the next call.
			if(application.getCoreClient().getEventDao().replaceGroupEvents(groupID,events)){
				if( version != null){
					application.getCoreClient().getVersionDao().saveTypedVersion(groupID,version,103);
				}
			}
		}
		
		// The timestamp is multiplied by 1000 before use, e.g. 1500 becomes 1500000; it is set
		// even when the event list is empty.
		if( timestamp > 0 )
			application.setStartTime(timestamp*1000);
		
		// True only when at least one event came back, whether or not the local replace succeeded.
		return ( events != null && events.size() > 0 );
	}
}
