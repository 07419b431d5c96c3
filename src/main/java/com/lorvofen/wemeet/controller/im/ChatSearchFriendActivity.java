/*
 * Shows one user's profile, taken from the local user DAO by the id passed in the intent, and
 * offers a button to add them as a friend. onCreate finds the views, wires the button and fills
 * them once; each onResume cancels any earlier FriendInfoTask and starts a new one with the id
 * sent as "muid"; onPause cancels the running task.
 */
package com.lorvofen.wemeet.controller.im;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.utils.ImageLoader;

public class ChatSearchFriendActivity extends AbstractMyActivity {
    /**
     * Passed to each FriendInfoTask created in onResume.
     */
    private Handler handler18 = new Handler();

    private ImageView avatarView;
    private ImageView sexIcon;
    private TextView nameView;
    private TextView phoneView;
    private TextView areaView;
    private TextView signView;
    private Button addButton;

    private FriendInfoTask loadTask;
    private User friend;
    /**
     * Read from the intent in onCreate; 0 when the extra is missing.
     */
    int friendId = 0;

    final void loadFriend() {
        // When no user is stored under friendId, the views keep their layout defaults.
        friend = application.getDataManager().getUserDao().findUser(friendId);
        if(friend != null){

            String iconUrl = friend.getAvatarUrl(application);
            // The avatar is only requested for a non-empty URL, so the layout's default image
            // stays otherwise.
            if(iconUrl != null && !iconUrl.equals("")){
               ImageLoader.displayImage(this, iconUrl, avatarView);
            }

            // Only sex 1 selects the male icon; any other value gets the female one.
            if(friend.getSex() == 1){
                sexIcon.setBackgroundResource(R.drawable.meet_group_creator_man);
            }else {
                sexIcon.setBackgroundResource(R.drawable.meet_group_creator_women);
            }

            nameView.setText(friend.getNickname());
            phoneView.setText(friend.getTelephone());

            // A null or empty status message is replaced by the "not set" string.
            if(friend.getStatusMessage()!=null && !friend.getStatusMessage().equals("")){
                signView.setText(friend.getStatusMessage());
            }else{
                signView.setText(getString(R.string.wowo_user_not_set_sign));
            }

            // Built as province, then a space and the city. With both set the result is "Province
            // City"; with only a city it is " City"; with neither, the "not set" string is shown.
            String address = "";

            if(friend.getProvince()!=null && !friend.getProvince().equals("")){
                address += friend.getProvince();
            }

            if(friend.getCity()!=null && !friend.getCity().equals("")){
                address += " "+ friend.getCity();
            }

            if(address.equals("")){
                areaView.setText(R.string.wowo_user_not_set_area);
            }else{
                areaView.setText(address);
            }
        }
    }

    protected void onCreate(Bundle bundle){
        this.setContentView(R.layout.activity_search_friend_add);
        super.onCreate(bundle);

        setTitleText(this.getString(R.string.wowo_friend_info));
        // Defaults to 0 when the extra is missing.
        friendId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);

        avatarView = (ImageView)this.findViewById(R.id.wowo_friend_icon);
        sexIcon = (ImageView)this.findViewById(R.id.wowo_not_friend_sex);
        nameView = (TextView)this.findViewById(R.id.wowo_search_name);
        phoneView = (TextView)this.findViewById(R.id.wowo_search_home_code);
        areaView = (TextView)this.findViewById(R.id.wowo_search_address_detail);
        signView = (TextView)this.findViewById(R.id.wowo_search_status_message);
        addButton = (Button)this.findViewById(R.id.wowo_add_friend_list);

        addButton.setOnClickListener(new AddFriendClickListener(this));

        // Runs after every view is found, since loadFriend writes to all of them.
        loadFriend();
    }

    protected  void onPause(){
        super.onPause();

        if (loadTask != null)
            loadTask.cancel(true);
    }

    protected  void onResume(){
        super.onResume();

        // Cancels any task left from an earlier resume, so only one runs.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new FriendInfoTask(this, this, handler18);
        // The user id is sent as the "muid" request parameter.
        loadTask.execute(new Request().addParam("muid", String.valueOf(friendId)));
    }
}
