/*
 * Base for response entities: it holds a numeric status code and message, and builds a log string
 * by reflecting over the runtime class's own fields.
 */
package com.lorvofen.wemeet.core.entity;

import java.lang.reflect.Field;

public abstract class AbstractEntity {
	/**
	 * These status codes are shared by all entities: SUCCESS is 0 and the failures are negative.
	 */
	public static final int ERROR_PARAMS = -10001;
	public static final int ERROR_TIMEOUT = -9999;
	public static final int SUCCESS = 0;

	protected int mCode;
	protected String mMsg;

	public int getCode() {
		return this.mCode;
	}

	public String getMsg() {
		return this.mMsg;
	}
	
	
	/**
	 * 以字段列表形式输出.
	 * 
	 * 方便于log输出调试
	 */
	public String getString() {
		// getDeclaredFields returns only the fields declared by the runtime subclass, so the
		// inherited mCode and mMsg are not listed.
		Field[] fields = this.getClass().getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		for (Field field : fields) {
			try {
				sb.append(field.getName());
				sb.append("->");
				sb.append(field.get(this));
				sb.append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Strips the trailing ", "; e.g. fields a=1 and b=x give {Cls:[a->1, b->x]}, while a class
		// with no declared fields gives just {Cls}.
		if (sb.length() > 2) {
			sb = sb.replace(sb.length() - 2, sb.length(), "");
			return "{" + this.getClass().getSimpleName() + ":[" + sb + "]}";
		} else {
			return "{" + this.getClass().getSimpleName() + "}";
		}
	}

	public void setCode(int code) {
		this.mCode = code;
	}

	public void setMsg(String msg) {
		this.mMsg = msg;
	}
}
