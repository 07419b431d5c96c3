/*
 * Wraps an Entity whose data payload is an Upgrade. It copies the entity's message and code into
 * the inherited fields and prints itself by reflecting over the fields Connect itself declares.
 */
package com.lorvofen.wemeet.core.entity.net;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.core.entity.Entity;

import java.lang.reflect.Field;

public class Connect extends AbstractEntity {

    private Upgrade mUpgrade;

    /**
     * The data payload must be an Upgrade or null; any other type makes the cast throw
     * ClassCastException.
     */
    public Connect(Entity entity) {
        mUpgrade = (Upgrade) entity.getData();
        mMsg = entity.getMsg();
        mCode = entity.getCode();
    }

    public Upgrade getUpgrade() {
        return mUpgrade;
    }

    public void setUpgrade(Upgrade upgrade) {
        mUpgrade = upgrade;
    }

    @Override
    public String toString() {
        // getDeclaredFields skips inherited fields, so mMsg and mCode never appear here; the final
        // substring cuts the trailing ", " left by the loop.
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
