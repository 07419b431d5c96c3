/*
 * Holds the media host settings: a base domain, URL suffix templates for picture thumbnails,
 * picture watermarks and video thumbnails, and a version string. The domain is normalised to end
 * in a slash, so a file key can be appended directly. The two sized getters fill the templates'
 * (W) and (H) placeholders with pixel sizes. toString renders all five values as a JSON-like
 * object under a data key, using the same snake_case names as the underscore setters.
 */
package com.lorvofen.wemeet.story.core.entity.qiniu;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.io.Serializable;

public class Config extends AbstractEntity implements Serializable{

    private static final long serialVersionUID = 2234535342233L;
    protected String domain;
    protected String picThumbnail;
    protected String picWatermark;
    protected String videoThumbnail;
    protected String version;

    /**
     * A null domain throws NullPointerException from endsWith; "files" becomes "files/" while
     * "files/" is kept as is.
     */
    public void setDomain(String domain){
        this.domain = domain.endsWith("/")? domain:domain.concat("/");
    }

    public void setPic_thumbnail (String thumbnail){
        this.picThumbnail = thumbnail;
    }
    public void setPic_watermark (String watermark){
        this.picWatermark = watermark;
    }
    public void setVideo_thumbnail (String thumbnail){
        this.videoThumbnail = thumbnail;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    public String getDomain(){
        return domain;
    }
    public String getPicThumbnail(){
        return picThumbnail;
    }

    /**
     * Replaces every (W) and (H) in the template: a template "?w=(W)&h=(H)" with 320 and 480 gives
     * "?w=320&h=480". A null template returns null.
     */
    public String getPicThumbnail(int width , int height){
        return picThumbnail == null? null: picThumbnail.replace("(W)", String.valueOf(width))
                .replace("(H)", String.valueOf(height));
    }

    public String getPicWaterMark(){
        return picWatermark;
    }

    public String getVideoThumbnail(){
        return videoThumbnail;
    }

    public String getVideoThumbnail(int width ,int height){
        return videoThumbnail == null? null:videoThumbnail.replace("(W)", String.valueOf(width))
                .replace("(H)", String.valueOf(height));
    }

    /**
     * Returns the version value; there is no separate stamp field.
     */
    public String getStamp(){
        return version;
    }

    @Override
    public String toString() {
        // Values are inserted with %s, so a null field appears as the text null inside its quotes.
        String con = "{\"data\":{\"domain\":\"%s\",\"pic_thumbnail\":\"%s\",\"pic_watermark\":\"%s\",\"video_thumbnail\":\"%s\",\"version\":\"%s\"}}";
        return String.format(con, domain, picThumbnail, picWatermark,
                videoThumbnail, version);
    }
}
