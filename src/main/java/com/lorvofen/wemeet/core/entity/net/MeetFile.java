/*
 * Adds a file key to Result, along with string codes for the kind of owner an avatar belongs to,
 * and prints its own declared fields by reflection.
 */
package com.lorvofen.wemeet.core.entity.net;

import com.lorvofen.wemeet.core.entity.Result;

import java.lang.reflect.Field;

public class MeetFile extends Result {

    public static final String AVATAR_TYPE_USER = "1";
    public static final String AVATAR_TYPE_FAMILY = "2";
    public static final String AVATAR_TYPE_ORG = "3";
    public static final String AVATAR_TYPE_CHILD = "4";

    private String mFileKey;

    public String getFileKey() {
        return mFileKey;
    }

    /**
     * This is named setFkey while the getter is getFileKey, so JavaBeans-style tools see a write
     * property "fkey" but a read property "fileKey".
     */
    public void setFkey(String fkey) {
        mFileKey = fkey;
    }

    @Override
    public String toString() {
        // Declared fields include the four static AVATAR_TYPE constants, so the output lists them
        // alongside mFileKey; field.get ignores the instance for static fields.
        Field[] fields = this.getClass().getDeclaredFields();
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            try {
                sb.append(field.getName()).append("->").append(field.get(this)).append(", ");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return "{" + this.getClass().getSimpleName() + ":[" + sb.substring(0, sb.length() - 2).toString() + "]}";
    }
}
