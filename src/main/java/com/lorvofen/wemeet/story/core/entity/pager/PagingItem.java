package com.lorvofen.wemeet.story.core.entity.pager;

/**
 * One end (prev or next) of a PagingInfo. Nothing reads its fields: PagingInfo only tests it
 * for null and prints it.
 */
public class PagingItem {
}
