/*
 * Shows a list of chat members for choosing a conversation. One loader with id 9437200 builds a
 * ChatMemberLoader, and its cursor is swapped into the adapter; a reset empties the adapter. The
 * title depends on the group_type extra. A value of 1 gives the organize-chat title, and any other
 * value, including the default 0 when the extra is missing, gives the choose-members title.
 */
package com.lorvofen.wemeet.controller;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.meet.ChatMemberLoader;
import com.lorvofen.wemeet.im.util.Logger;

public class OrganizeListChatActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks{

	private OrganizeChatAdapter memberAdapter;
    private ListView memberList;
    int groupType = 0;
    
    private void setupItemClick(){
    	memberList.setOnItemClickListener(new MemberItemClickListener(this));
    }
    
    /**
     * The adapter is set before initLoader because a loader that already holds data can report
     * back at once, and onLoaderResult then needs memberAdapter.
     */
    private void setupAdapter(){
    	memberAdapter = new OrganizeChatAdapter(this, this, null);
        memberList.setAdapter(memberAdapter);
        getSupportLoaderManager().initLoader(9437200, null, this);
    }
    
    /**
     * Only a non-null cursor from loader 9437200 replaces the adapter's cursor. A null result
     * keeps the current rows.
     */
    public void onLoaderResult(Loader loader, Cursor cursor) {
    	// Logs the row count, or "null" when the loader delivered no cursor.
    	Logger.debug("load id:" + loader.getId()+ " result:"+ (cursor == null ? "null" : String.valueOf(cursor.getCount())));
        if ((loader.getId() == 9437200) && (cursor != null))
          this.memberAdapter.changeCursor(cursor);
      }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_organizelist_chat);
		super.onCreate(savedInstanceState);	 
		groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		if(groupType == 1){
			setTitleText(R.string.group_organize_chat);
		}else{
			setTitleText(getString(R.string.meet_choose_more_talk_member));
		}
		this.memberList = ((ListView)findViewById(R.id.meet_organizelist_chat_list));
		setupItemClick();
        setupAdapter();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Every id gets a ChatMemberLoader with that id and a fixed 1, and args are not used.
		ChatMemberLoader localContactsLoader = new ChatMemberLoader(this, id, 1);
		return localContactsLoader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onLoaderResult(loader, (Cursor)data);
		
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (this.memberAdapter != null)
		      this.memberAdapter.changeCursor(null); 
	}

	@Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
