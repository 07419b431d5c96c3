/*
 * Lists incoming friend requests through a cursor loader. Each onResume binds the message service
 * and calls setupList, which sets a fresh FriendsNewAdapter with no cursor on the list and starts
 * loader 0, backed by FriendsCursorLoader. When data arrives, updateCursor hands it to the adapter
 * and enables the clear button only if there are rows; a loader reset detaches the adapter's
 * cursor. showClearDialog builds the confirmation for clearing the list. onPause unbinds and
 * cancels loadTask when set.
 */
package com.lorvofen.wemeet.controller.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.controller.im.MessageCallback;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.im.util.Logger;

/**
 * The raw LoaderCallbacks type makes the callbacks take plain Loader and Object, which
 * onLoadFinished casts.
 */
public class FriendsNewActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

    /** 申请列表*/
    private ListView listView;
    /** 清空申请列表*/
    private TextView clearButton;
    /** 列表适配器*/
    private FriendsNewAdapter adapter;
    /** 当前数据游标*/
    private Cursor cursor;

    MessageCallback receiver;
    /** 服务*/
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    ForwardHelper messageBinder;
    /** 加载好友任务*/
    LoadFriendsTask loadTask;
    /** 延迟调用*/
    private Handler handler = new Handler();
    /** 同步锁*/
    Object lock = new Object();

    //初始化服务
    private void initService() {
        serviceIntent = new Intent(this, WeMeetMsgService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
        serviceConnection = new FriendsNewServiceConnection(this);
    }

    //IM广播
    private void initReceiver() {
        // The receiver is created once and kept in a package-visible field.
        receiver = new FriendsNewReceiver(this);
    }

    //解绑
    private void unbindMsgService() {
        try{
            unbindService(serviceConnection);
        }catch (IllegalArgumentException e){
            // Logged when unbinding a connection that was never bound.
            Logger.warn("WeMeet.account.newFriendsActivity",
                    "Service wasn't bound!");
        }
    }

    //绑定
    private void bindMsgService() {
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    //监听好友请求
    private void setupList() {
        // A new adapter is built on every resume. initLoader with id 0 reuses the existing loader,
        // which delivers its last data again to the new adapter.
        adapter = new FriendsNewAdapter(this, this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new FriendsNewItemClickListener(this));
        getSupportLoaderManager().initLoader(0, null, this);
    }

    //显示清空申请对话框
    final void showClearDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.wowo_affrim));
        dialog.setPositiveButton(getString(R.string.wowo_dialog_sure), new FriendsNewPositiveClickListener(this));
        dialog.setNegativeButton(getString(R.string.wowo_cancel), new FriendsNewNegativeClickListener(this));
        dialog.setIcon(R.drawable.sb_message);
        dialog.setMessage(getString(R.string.wowo_clear_recode));
        dialog.show();
    }

    //更新列表数据，没有记录时禁用清空按钮
    public void updateCursor(Loader<Cursor> loader,Cursor newCursor){
        // A null cursor is ignored, so the adapter keeps the previous data.
        if(newCursor!=null){
            cursor = newCursor;
            adapter.changeCursor(newCursor);
            // Zero rows disable the clear button, so an empty request list cannot be cleared; one
            // or more rows enable it.
            if(cursor.getCount()<=0){
                clearButton.setEnabled(false);
            }else {
                clearButton.setEnabled(true);
            }
        }
    }
    //清空申请信息
    public void setClearListener(){
        // Set once in onCreate, so the button keeps the same listener across resumes.
        clearButton.setOnClickListener(new FriendsNewClearClickListener(this));
    }

    //屏幕旋转
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //加载布局
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_newfriends);
        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.wowo_listViewnewfrieds);
        clearButton = (TextView) findViewById(R.id.wowo_delete);
        initReceiver();
        initService();
        setClearListener();
    }

    //加载loader对象
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; this activity starts only loader 0.
        return new FriendsCursorLoader(this);
    }

    /* NOTE: Called by loader framework when the data set is loaded.
     * @param loader The cursor loader
     * @param data The loaded cursor
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor((Loader<Cursor>) loader, (Cursor) data);
    }

    // NOTE: Called by loader framework to reset data.
    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            // The adapter is null if the loader resets before setupList has run.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindMsgService();
        // Only cancelled when a task has been stored.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindMsgService();
        setupList();
    }

}
