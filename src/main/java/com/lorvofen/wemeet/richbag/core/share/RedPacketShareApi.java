package com.lorvofen.wemeet.richbag.core.share;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.api.BaseApi;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.richbag.core.entity.RedPacketShare;

/**
 * Red-packet ("rich bag") calls: the share check-in on the packet API host and the address of
 * the red-packet page on the packet host.
 */
public class RedPacketShareApi extends BaseApi {

	public RedPacketShareApi(Context context) {
		super(context);
	}

	/**
	 * Checks in the login user; returns null on an empty reply or missing data, else the share
	 * with the envelope code and msg copied onto it.
	 */
	public RedPacketShare checkIn() {
		String url = buildAltUrl("/v1/share/check_in/", buildDefaultQuery());
		String data = http.get(application, url, 20000);

		if (!"".equals(data)) {
			Entity<RedPacketShare> entity = EntityParser.parseEntity(data, RedPacketShare.class);
			if (entity != null && entity.getData() != null) {
				// Code and msg arrive on the envelope, not in data; they are copied over so
				// callers need only the returned object.
				entity.getData().setCode(entity.getCode());
				entity.getData().setMsg(entity.getMsg());
				return entity.getData();
			}
		}
		return null;
	}

	/** The signed address of the red-packet page. */
	public String getPacketUrl() {
		// Builds the address only; no request is sent.
		return buildSecondUrl("/v1/packet/", buildDefaultQuery());
	}
}
