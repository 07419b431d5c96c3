/*
 * Screen for adding a friend. It wires the address-book and scan rows to listeners and attaches a
 * text watcher to the search box, each receiving this activity. checkSearchInput is the gate for a
 * search: it shows a toast and returns false when the box is empty or equals the user's own
 * username or telephone, and returns true otherwise. searchTask holds any running search so
 * onPause can cancel it.
 */
package com.lorvofen.wemeet.controller.account;

import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.widget.ToastUtils;

/** 添加好友*/
public class FriendAddActivity extends AbstractMyActivity {

    /** 搜索框*/
    EditText searchEdit;
    /** 搜索按钮*/
    ImageView searchButton;
    /** 从通讯录添加好友*/
    private RelativeLayout fromBookListLayout;
    /** 从扫一扫添加好友*/
    private RelativeLayout fromSweepLayout;
    /** 延迟调用*/
    Handler handler = new Handler();
    /** 搜索用户任务*/
    SearchTask searchTask;

    /** 检查搜索用户名是否为空 */
    final boolean checkSearchInput() {
        // Only the exact empty string counts as empty, so spaces alone pass this check. The + ""
        // concatenations below turn a null username or telephone into the text "null", so those
        // comparisons never throw.
        if (searchEdit.getText().toString().equals("")) {
            ToastUtils.makeText(this, getString(R.string.wowo_search_homeland_empty), Toast.LENGTH_SHORT).show();
        } else if (searchEdit.getText().toString().equals(application.getAccount().getUsername() + "")
                || searchEdit.getText().toString().equals(application.getAccount().getTelephone() + "")) {
            //本人ID
            ToastUtils.makeText(this, getString(R.string.wowo_not_add_self), Toast.LENGTH_SHORT).show();
        } else {
            // Reached only when the input is non-empty and matches neither of the user's own
            // identifiers.
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_addfriend);
        super.onCreate(savedInstanceState);
        super.setTitleText(getString(R.string.add_friend));

        //关联文件
        // 搜索
        searchEdit = (EditText) findViewById(R.id.search_keyword);
        // 搜索按钮
        searchButton = (ImageView) findViewById(R.id.search_button);
        // 从通讯录添加好友
        fromBookListLayout = (RelativeLayout) findViewById(R.id.wemeet_addfriend_frombooklist);
        // 从扫一扫添加好友
        fromSweepLayout = (RelativeLayout) findViewById(R.id.wemeet_addfriend_fromsweep);

        //点击布局后，跳转新界面
        fromBookListLayout.setOnClickListener(new FromBookListClickListener(this));
        fromSweepLayout.setOnClickListener(new FromSweepClickListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A search that was never started is skipped; a running one is cancelled with interruption
        // allowed so its work stops once the screen leaves the foreground.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }
}
