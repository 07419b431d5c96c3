/*
 * Shows the photos of one chat as swipeable, zoomable pages and lets the user save or forward the
 * photo on screen. onCreate finds the views, then loadMessages reads the chat's messages into
 * messages and their photo URIs into photoUris at the same indexes, turning the message id passed
 * in the intent into a list position. setupPager then builds one page per URI and jumps to that
 * position. currentIndex is the shared cursor: page changes move it and refresh the header, and
 * the save and forward actions read the message or URI at it. Saving runs off the main thread in
 * PhotoLoadTask, which copies the image into the message folder.
 */
package com.lorvofen.wemeet.controller.im;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadActivity;
import com.lorvofen.wemeet.im.ui.im.GroupAlbumActivity;
import com.lorvofen.wemeet.im.ui.im.MessageForwardRecentActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.FileHelper;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 大图查看器
 *
 */
@SuppressLint("ResourceAsColor")
public class ChatPhotoShowActivity extends AbstractImageLoadActivity {

    private ViewPager viewPager;
    private TextView pageIndexView;
    private int totalCount;

    /**
     * Rebuilt on each long press; the save and forward listeners dismiss it before they act.
     */
    AlertDialog shareDialog;
    private View dialogView;
    private ImageView pictureListIcon;

    private static Handler handler = new Handler();

    /**
     * Static so the static nested adapter and save task can pass it to the image loader;
     * loadMessages builds it before any page is created.
     */
    static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    /**
     * Starts out holding a message id read from the intent, and loadMessages replaces it with that
     * message's position in messages.
     */
    int currentIndex = 0;
    /**
     * Parallel to messages: the URI at index i belongs to the message at index i, so one index
     * serves both lists.
     */
    List photoUris;

    List messages = new ArrayList();
    int chatId = 0;
    String chatType;

    TextView userNameView;
    TextView timeView;

    /**
     * Shared with the page adapter, which displays through it, and with PhotoLoadTask, which reads
     * its disk cache.
     */
    com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    /**
     * The save in progress, if any; cancelled on pause and before a new save starts.
     */
    PhotoLoadTask loadTask;


    /**
     * Fills the page counter from i, but reads sender and time from currentIndex, so callers set
     * currentIndex to i first. Example: i = 2 with totalCount = 5 shows "3 /5".
     */
    final void updateHeader(int i){
        pageIndexView.setText((new StringBuilder(String.valueOf(i + 1))).append(" /").append(totalCount).toString());

        // The "chat" and other branches differ only in how the sender's name is built for
        // direction 0.
        if(chatType.equals("chat")) {
            timeView.setText(DateUtils.formatChatTime(((AbstractMessage)messages.get(currentIndex)).getTimestamp()));

            // Uses the sender's remark name, falling back to the nickname when the remark is null
            // or empty.
            if(((AbstractMessage)messages.get(currentIndex)).getDirection() == 0) {
                if(((AbstractMessage)messages.get(currentIndex)).getFromUser().getRemarkName()==null || ((AbstractMessage)messages.get(currentIndex)).getFromUser().getRemarkName().equals("") ){
                    userNameView.setText(((AbstractMessage)messages.get(currentIndex)).getFromUser().getNickname());

                }else {
                    userNameView.setText(((AbstractMessage) messages.get(currentIndex)).getFromUser().getRemarkName());
                }
            }

            // Direction 1 shows the string resource for the current user instead of a sender name.
            if(((AbstractMessage)messages.get(currentIndex)).getDirection() == 1){
                userNameView.setText(getString(R.string.wowo_group_imgshow_myself));
            }
        }else{
            timeView.setText(DateUtils.formatChatTime(((AbstractMessage)messages.get(currentIndex)).getTimestamp()));

            if(((AbstractMessage)messages.get(currentIndex)).getDirection() == 0) {
                // User.getDisplayName picks the name here, rather than the remark-then-nickname
                // check of the "chat" branch.
                userNameView.setText(User.getDisplayName(((AbstractMessage) messages.get(currentIndex)).getFromUser()));
            }

            if(((AbstractMessage)messages.get(currentIndex)).getDirection() == 1){
                userNameView.setText(getString(R.string.wowo_group_imgshow_myself));
            }
        }
    }

    private void loadMessages() {
        // The same placeholder covers loading, empty URIs and failures. Disk caching matters to
        // PhotoLoadTask, which looks for the downloaded file in the disk cache.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.imgdefault)
                .showImageForEmptyUri(R.drawable.imgdefault)
                .showImageOnFail(R.drawable.imgdefault)
                .cacheInMemory(true)
                .cacheOnDisk(true);

        builder.bitmapConfig(FileHelper.getBitmapConfig(Bitmap.Config.RGB_565));


        displayOptions = builder.build();

        // Without the extra, chatId defaults to 1 and the start id to 0.
        chatId = getIntent().getIntExtra("chatId", 1);
        currentIndex = getIntent().getIntExtra("msgId", 0);

        chatType = getIntent().getStringExtra("chatType");
        // A missing chat type is treated as a one-to-one chat.
        if(chatType==null) chatType = "chat";

        if(chatType.equals("chat")) {

            pictureListIcon.setVisibility(View.GONE);

            // Only photo messages are read here, so every page maps to a photo message.
            messages = application.getCoreClient().getMessageDao().getChatPhotoMessages(application.getLoginUser().getUid(), chatId);

            for(int i=0;i<messages.size();i++){
                AbstractMessage message = (AbstractMessage)messages.get(i);
                photoUris.add(AbstractMessage.getCurrentOriginPhotoUri(message, application));

                // When the message whose id came in the intent is found, its list index becomes
                // the start page.
                if(message.getId() == currentIndex){
                    currentIndex = i;
                }
            }

            // The count is taken after the loop, so the header's total matches the number of
            // pages.
            totalCount = messages.size();

        }else {

            // For other chat types the album icon is shown, and a tap on it opens the group album.
            pictureListIcon.setVisibility(View.VISIBLE);

            // All of the chat's messages are read here, in ascending order, and each gets an entry
            // in photoUris.
            messages = application.getCoreClient().getMessageDao().getChatMessagesAsc(application.getLoginUser().getUid(), chatId);

            for(int i=0;i<messages.size();i++){
                AbstractMessage message = (AbstractMessage)messages.get(i);
                photoUris.add(AbstractMessage.getCurrentOriginPhotoUri(message, application));

                if(message.getId() == currentIndex){
                    currentIndex = i;
                }
            }

            pictureListIcon.setOnClickListener(new PhotoClickListener(this));
            totalCount = messages.size();
        }

        //显示聊天时间
        updateHeader(currentIndex);
    }

    /**
     * Must run after loadMessages: the adapter counts photoUris, and setCurrentItem uses the
     * position computed there.
     */
    private void setupPager(){
        viewPager.setAdapter(new PhotoPagerAdapter(this));
        viewPager.setOnPageChangeListener(new PhotoPageChangeListener(this));
        // Keeps one page on each side of the current one alive, so a neighbouring photo is already
        // loaded when the user swipes.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentIndex, true);
    }

    public void showShareDialog(){
        // A fresh view is inflated for every dialog, so the listeners below are attached to this
        // dialog's own buttons.
        dialogView = LayoutInflater.from(ChatPhotoShowActivity.this).inflate(R.layout.dialog_share_picture, null);

        shareDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        shareDialog.show();
        shareDialog.setCanceledOnTouchOutside(true);

        TextView userName = (TextView) dialogView.findViewById(R.id.wemeet_user_name);
        TextView save = (TextView)dialogView.findViewById(R.id.wemeet_picture_save);
        TextView forwarding = (TextView)dialogView.findViewById(R.id.wemeet_picture_forwarding);

        // The dialog layout also has a user name and a top divider; both are hidden here.
        userName.setVisibility(View.GONE);
        dialogView.findViewById(R.id.wemeet_line_top).setVisibility(View.GONE);

        save.setOnClickListener(new SavePictureClickListener(this));
        forwarding.setOnClickListener(new ForwardPictureClickListener(this));

    }

    protected void onCreate(Bundle savedInstanceState){
        // The layout is set before super.onCreate, and every findViewById below comes after it.
        setContentView(R.layout.activity_bubble_picture_show);
        super.onCreate(savedInstanceState);

        application = (WeMeetApplication) getApplication();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        userNameView = (TextView)findViewById(R.id.group_user_name);
        pageIndexView = (TextView) findViewById(R.id.wemeet_page);
        timeView = (TextView) findViewById(R.id.group_user_time);
        pictureListIcon = (ImageView)findViewById(R.id.group_picture_list);

        // Must exist before loadMessages, which appends to it.
        photoUris = new ArrayList();

        loadMessages();
        setupPager();
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    protected  void onPause(){
        super.onPause();

        // Stops a save still running when the screen leaves the foreground.
        if(loadTask!=null)loadTask.cancel(true);
    }

    /**
     * The album of the group whose photos are shown; this viewer closes.
     */
    private static class PhotoClickListener implements OnClickListener {
        /**
         * Held so the listener can start the album screen from the activity and then close it.
         */
        private final ChatPhotoShowActivity activity;

        PhotoClickListener(ChatPhotoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // chatId is passed as the group id, and this viewer then finishes.
            activity.startActivity(new IntentBuilder(activity, GroupAlbumActivity.class).withGroupId(activity.chatId).build());
            activity.finish();
        }
    }

    /**
     * One zoomable page per photo: a tap closes the viewer, a long press offers save and forward.
     */
    private static class PhotoPagerAdapter extends PagerAdapter {
        private final ChatPhotoShowActivity activity;

        PhotoPagerAdapter(ChatPhotoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // Counted from photoUris, which has one entry per message, so positions line up with
            // messages.
            return activity.photoUris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new PhotoView; its image is loaded asynchronously through the shared
            // loader.
            PhotoView photoView = new PhotoView(activity);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    activity.finish();
                }
            });
            photoView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    activity.showShareDialog();
                    // Returning true consumes the long press, so it does not also count as a tap
                    // that would close the viewer.
                    return true;
                }
            });
            activity.imageLoader.displayImage((String) activity.photoUris.get(position), photoView, displayOptions);
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }

    private static class PhotoPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private final ChatPhotoShowActivity activity;

        PhotoPageChangeListener(ChatPhotoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageSelected(int position) {
            // Updated before updateHeader, which reads the message at currentIndex.
            activity.currentIndex = position;
            activity.updateHeader(position);
        }
    }

    private static class SavePictureClickListener implements OnClickListener {
        private final ChatPhotoShowActivity activity;

        SavePictureClickListener(ChatPhotoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.shareDialog.dismiss();
            if (activity.loadTask != null) {
                // Cancels the earlier save so one save at a time writes a file.
                activity.loadTask.cancel(true);
            }
            activity.loadTask = new PhotoLoadTask(activity);
            // Saves the URI of the page on screen at the moment of the tap.
            activity.loadTask.execute((String) activity.photoUris.get(activity.currentIndex));
        }
    }

    /**
     * Hands the shown photo's message to the forward screen, with the chat type.
     */
    private static class ForwardPictureClickListener implements OnClickListener {
        private final ChatPhotoShowActivity activity;

        ForwardPictureClickListener(ChatPhotoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.shareDialog.dismiss();
            Bundle bundle = new Bundle();
            // The message at the current page is identified by its id, and chatType is passed
            // along as fromType.
            bundle.putInt("msgId", ((AbstractMessage) activity.messages.get(activity.currentIndex)).getId());
            bundle.putString("fromType", activity.chatType);
            activity.startActivity(new Intent(activity, MessageForwardRecentActivity.class).putExtra("photoMessage", bundle));
        }
    }

    /**
     * Loads the photo (a local file, or the original through the image cache) and copies it into
     * the message folder, where the gallery finds it.
     */
    private static class PhotoLoadTask extends AsyncTask<String, Void, File> {
        private final ChatPhotoShowActivity activity;

        PhotoLoadTask(ChatPhotoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        protected File doInBackground(String... params) {
            String uri = params[0];
            File photo;
            if (uri.startsWith("file://")) {
                photo = new File(uri.substring("file://".length()));
            } else {
                photo = activity.imageLoader.getDiskCache().get(uri);
                // If the cache has no file, a synchronous load with the disk-caching options
                // fetches the image, and the cache is read again.
                if (photo == null || !photo.exists()) {
                    activity.imageLoader.loadImageSync(uri, displayOptions);
                    photo = activity.imageLoader.getDiskCache().get(uri);
                }
            }
            // When neither a local file nor a cached file exists, null leads to the failure toast.
            if (photo == null || !photo.exists()) {
                return null;
            }
            // The name is the current time in milliseconds plus ".png", inside the folder from
            // FileUtils.getMsgDir.
            File saved = new File(FileUtils.getMsgDir() + System.currentTimeMillis() + ".png");
            try {
                FileUtils.copyFile(photo, saved);
            } catch (Exception e) {
                // A failed copy is reported like a missing file, through a null result.
                return null;
            }
            // Asks the media scanner to index the new file so gallery apps list it.
            MediaScannerConnection.scanFile(activity, new String[] { saved.getAbsolutePath() }, null, null);
            return saved;
        }

        @Override
        protected void onPostExecute(File saved) {
            // Runs on the main thread; the success message includes the folder the file was saved
            // in.
            if (saved != null) {
                CachedToast.showToastText(activity, activity.getString(R.string.meet_chat_group_imgshow_savesucceed,
                        saved.getParent()), Toast.LENGTH_SHORT).show();
            } else {
                CachedToast.showToastText(activity, activity.getString(R.string.meet_chat_group_imgshow_savefail),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
