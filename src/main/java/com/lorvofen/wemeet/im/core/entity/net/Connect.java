/*
 * Turns a generic Entity whose payload is an Upgrade into a typed result, keeping the entity's
 * message and code alongside the upgrade data. toString lists the fields declared here by
 * reflection.
 */
package com.lorvofen.wemeet.im.core.entity.net;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.core.entity.Entity;

import java.lang.reflect.Field;

public class Connect extends AbstractEntity {
	
	private Upgrade mUpgrade;

	/**
	 * Data, message and code are read once at construction, so later changes to the entity are not
	 * reflected here.
	 */
	public Connect(Entity<Upgrade> entity) {
		mUpgrade = entity.getData();
		mMsg = entity.getMsg();
		mCode = entity.getCode();
	}
	
	public Upgrade getUpgrade() {
		return mUpgrade;
	}

	public void setUpgrade(Upgrade data) {
		this.mUpgrade = data;
	}
	
	@Override
	public String toString() {
		Field[] fields = getClass().getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			try {
				sb.append(f.getName()).append("->")
					.append(f.get(this)).append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Cutting the last two characters removes the separator after the final field.
		return "{" + getClass().getSimpleName() 
				+ ":["+ sb.substring(0, sb.length() - 2) + "]}";
	}

}
