/*
 * Gives callers one place to get the story data stores, all built on the shared StoryDatabase
 * instance. The constructor obtains that instance, which may block while another thread holds the
 * database lock. Each getter builds a new store object around the same database on every call.
 */
package com.lorvofen.wemeet.story.core;

import android.content.Context;

import com.lorvofen.wemeet.story.core.comment.CommentDao;
import com.lorvofen.wemeet.story.core.comment.StoryFeedStore;
import com.lorvofen.wemeet.story.core.comment.SyncDao;
import com.lorvofen.wemeet.story.core.comment.SystemAccountDao;
import com.lorvofen.wemeet.story.core.comment.RelationshipStore;
import com.lorvofen.wemeet.story.core.comment.ViewStore;
import com.lorvofen.wemeet.story.core.comment.RecentMessageStore;
import com.lorvofen.wemeet.story.core.comment.PromoteRankStore;
import com.lorvofen.wemeet.story.core.comment.SpecialEffectDao;

public class StoryRepositories {

    protected StoryDatabase database;

    protected Context context;

    /**
     * Constructing this class opens the database, so first use triggers table creation or pending
     * upgrades.
     */
    public StoryRepositories(Context context)
    {
        this.context = context;
        database = StoryDatabase.getInstance(context);
    }



    /**
     * Each getter is named after the store type it returns.
     */
    public RelationshipStore getRelationshipStore()
    {
        return new RelationshipStore(database);
    }

    public StoryFeedStore getStoryFeedStore()
    {
        return new StoryFeedStore(database);
    }

    public SyncDao getSyncDao()
    {
        return new SyncDao(database);
    }

    public ViewStore getViewStore()
    {
        return new ViewStore(database);
    }


    public CommentDao getCommentDao()
    {
        return new CommentDao(database);
    }


    public RecentMessageStore getRecentMessageStore() {
        return new RecentMessageStore(database);
    }

    public SystemAccountDao getSystemAccountDao()
    {
        return new SystemAccountDao(database);
    }


    public PromoteRankStore getPromoteRankStore()
    {
        return new PromoteRankStore(database);
    }

    public SpecialEffectDao getSpecialEffectDao()
    {
        return new SpecialEffectDao(database);
    }



}
