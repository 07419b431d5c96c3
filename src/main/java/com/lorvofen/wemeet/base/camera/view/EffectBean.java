/*
 * Serializable holder of media for an effect: video and sound file paths, a list of bitmaps with
 * their total count, a backing File, a quite flag, a times count and the ids of users to send to.
 * It only stores and returns values through plain getters and setters, with no checks or copying
 * between them.
 */
package com.lorvofen.wemeet.base.camera.view;

import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class EffectBean implements Serializable {
    private String video; //视频文件的路径
    private String sound; //音频文件的路径
    private List<Bitmap> bitmaps; //图片Bitmap
    /**
     * Kept alongside the video and sound paths; no setter ties it to either of them.
     */
    private File file; /*真实的文件对象*/
    private boolean quite;
    private int totalCount;  //图片总数
    private int times;
    /**
     * Null until setSendUsers is called, so readers must handle a null list.
     */
    private List<Long> sendUsers=null;

    public List<Long> getSendUsers() {
        return sendUsers;
    }

    public void setSendUsers(List<Long> sendUsers) {
        this.sendUsers = sendUsers;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isQuite() {
        return quite;
    }

    public void setQuite(boolean quite) {
        this.quite = quite;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    /**
     * Set separately from bitmaps, so it is not kept in step with that list's size.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
