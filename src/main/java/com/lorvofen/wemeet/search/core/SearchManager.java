/*
 * Binds a context to the shared SearchDatabase and creates SearchIndexer objects over it. The
 * constructor blocks inside getInstance until the database lock is free. It also requires the
 * application context to be a WeMeetApplication, or the cast throws.
 */
package com.lorvofen.wemeet.search.core;

import android.content.Context;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.index.SearchIndexer;

public class SearchManager {

    protected Context context;
    private WeMeetApplication app;

    protected SearchDatabase database;

    public SearchManager(Context context) {
        this.context = context;
        this.database = SearchDatabase.getInstance(context);
        this.app = (WeMeetApplication) context.getApplicationContext();
    }

    public SearchIndexer newIndexer() {
        // Each call returns a new indexer, and all of them share the same database instance.
        return new SearchIndexer(database);
    }
}
