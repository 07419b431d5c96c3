/*
 * Shared base for story entities: a string id, a type, three long timestamps and an author
 * StoryUser. setUid, setAvatar, setNickname and setTelephone create the StoryUser on first use and
 * then update it in place, so they can arrive in any order. setAuthorUID and setAuthor instead
 * replace the whole author object. setTimestamp and setCreated_at both write createdAt, so the
 * last call wins.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.io.Serializable;

public class Base extends AbstractEntity implements Serializable {


    private static final long serialVersionUID = -8357052186753393089L;
    public long createdAt;
    public StoryUser author;
    public long takenAt;
    public String type;
    public long updatedAt;
    public String id;

    public long getTakenAt() {
        return takenAt;
    }
    public long getUpdateAt() {
        return updatedAt;
    }
    public long getCreatedAt() {
        return createdAt;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setAuthor(StoryUser author) {
        this.author = author;
    }

    /**
     * Replaces the author with a new StoryUser holding only the uid, so a nickname, avatar or
     * telephone set earlier is dropped. setUid keeps them.
     */
    public void setAuthorUID(long uid) {
        StoryUser u = new StoryUser();
        u.setUid(uid);
        this.author = u;
    }
    public void setUid(long uid) {
        if (this.author == null) {
            author = new StoryUser();
        }
        this.author.setUid(uid);
    }

    public void setAvatar(String avatar) {
        if (this.author == null) {
            author = new StoryUser();
        }
        this.author.setAvatar(avatar);
    }

    public void setNickname(String nickname) {
        if (this.author == null) {
            author = new StoryUser();
        }

        this.author.setNickname(nickname);
    }

    public void setTelephone(String telephone) {
        if (this.author == null) {
            author = new StoryUser();
        }

        this.author.setTelephone(telephone);
    }

    public StoryUser getAuthor() {
        return author;
    }

    public void setCreated_at(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Alias of setCreated_at; both write createdAt.
     */
    public void setTimestamp(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdated_at(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTaken_at(long taken_at) {
        this.takenAt = taken_at;
    }

}
