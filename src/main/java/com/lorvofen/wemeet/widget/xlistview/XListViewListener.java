package com.lorvofen.wemeet.widget.xlistview;

/**
 * Both list callbacks in one, for screens that handle refresh and load-more together.
 */
public interface XListViewListener extends PullDownListener, PullUpListener {
}
