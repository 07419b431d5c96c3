/*
 * Binds chat messages to rows of a list: text, voice, photo, emoticon, location, phone-number
 * requests, burn-after-reading items and screenshot notices. Rows come from two lists, the live
 * messages and the loaded history. Both are read back to front, so position 0 is the last live
 * message and the history follows. getItemViewType picks a layout for each message. getView
 * inflates that layout once, keeps its views in a ViewHolder, hides every optional view, then
 * shows and wires only what the message needs. Taps play voice through one shared AudioPlayer,
 * open screens through the hosting activity, or run background tasks that save a picture or answer
 * a phone-number request. Resend dialogs delete the failed message, drop its row and hand its
 * content back to the activity to send again.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.FacehubApi;
import com.azusasoft.facehubcloudsdk.api.ResultHandlerInterface;
import com.azusasoft.facehubcloudsdk.api.models.Emoticon;
import com.azusasoft.facehubcloudsdk.api.models.Image;
import com.bumptech.glide.Glide;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.api.AskTelephoneApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.proto.EmoticonMessage;
import com.lorvofen.wemeet.im.proto.LocationMessage;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.proto.audio.AudioPlayer;
import com.lorvofen.wemeet.im.ui.im.ChatPhotoDetailActivity;
import com.lorvofen.wemeet.im.ui.im.MessageForwardRecentActivity;
import com.lorvofen.wemeet.im.ui.im.burn.ChatBurnVideoShowActivity;
import com.lorvofen.wemeet.im.ui.im.burn.ShowBurnPhotoDetailsActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.AspectRatioUtil;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.im.widget.ChatImageView;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;
import com.lorvofen.wemeet.utils.DisplayUtil;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.lorvofen.wemeet.widget.emoji.EmoticonCache;
import com.lorvofen.wemeet.widget.emoji.FaceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares it. Each constructor replaces it with a third of
     * the window width, so 360 only holds until the first adapter is built. bindEmoticonMessage
     * scales emoticons against this limit.
     */
    public static int maxImageWidth = 360;//最大图片宽度
    /**
     * Also static and reset by every constructor, to a quarter of the window width. On a
     * 1080-pixel-wide window that is 270.
     */
    public static int minImageWidth = 200;//最小图片宽度

    /**
     * Returns what getMessageAt finds, so item order follows its back-to-front indexing over the
     * live list and then the history list.
     */
    @Override
    public Object getItem(int position) {
        return getMessageAt(position);
    }

    /**
     * Background task run by the decline button of an incoming phone-number request. Before the
     * base request handling runs, it moves the stored request message to category 2.
     * bindAskPhoneMessage shows category 2 with only the ignore label, so after a redraw the row
     * loses its accept and decline buttons.
     */
    public class MarkReadTask extends RequestDialogTask {

        public MarkReadTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // A msgId of 0 counts as absent and skips the database write. The chat partner id is
            // passed too because the DAO update takes both the message id and the chat id.
            int id = request.getIntParam("msgId");
            if (id != 0) {
                application.getCoreClient().getMessageDao()
                        .updateMessageCategory(id, request.getLongParam("chat_with"), 2);
            }
            // The base request handling still runs after the category update, and its response is
            // what the task returns.
            return super.sendRequest(request);
        }
    }

    /**
     * Background task behind the save button of the photo popup. It finds a local file for the
     * photo, copies it into the message directory under a new time-based .png name, asks the media
     * scanner to index the copy, and reports the result in a toast.
     */
    public class SavePictureTask extends RequestDialogTask {

        /**
         * Passes the finished result straight to onResponse, which shows the success or failure
         * toast. The cast assumes sendRequest produced a Response.
         */
        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public SavePictureTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // The path is the one showSharePictureDialog takes from
            // AbstractMessage.getCurrentOriginPhotoUri. Direction 0 marks an incoming photo and 1
            // a photo this user sent. The repost flag is true for categories 3 and 4.
            String path = request.getStringParam("path");
            File picFile;
            int direction = request.getIntParam("direction");
            if (direction == 0) {
                if (path.indexOf("file://") != -1) {
                    path = path.substring("file://".length() + 1, path.length());
                    picFile = new File(path);
                } else {
                    // If the cache has no entry, or its file has been deleted, the photo is loaded
                    // synchronously with disk caching on, and the same cache lookup is tried
                    // again. If that also finds nothing, picFile stays null and no copy is made,
                    // so the failure toast appears.
                    picFile = imageLoader.getDiskCache().get(path);
                    if (picFile == null || !picFile.exists()) {
                        // Only the disk copy is needed here. Memory caching is off, and
                        // power-of-two sampling with RGB_565 (two bytes per pixel) keeps the
                        // bitmap decoded during the load small.
                        imageLoader.loadImageSync(path, new DisplayImageOptions.Builder().cacheInMemory(false)
                                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build());
                        picFile = imageLoader.getDiskCache().get(path);
                    }
                }
            } else {
                // Outgoing photos with the repost flag are found through the disk cache, the same
                // way as incoming remote photos, including the synchronous load on a miss.
                if (request.getBooleanParam("repost")) {
                    picFile = imageLoader.getDiskCache().get(path);
                    if (picFile == null || !picFile.exists()) {
                        imageLoader.loadImageSync(path, new DisplayImageOptions.Builder().cacheInMemory(false)
                                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build());
                        picFile = imageLoader.getDiskCache().get(path);
                    }
                } else {
                    if (path.indexOf("file://") != -1) {
                        path = path.substring("file://".length() + 1, path.length());
                        picFile = new File(path);
                    } else {
                        picFile = new File(path);
                    }
                }
            }
            // The target name is the current time in milliseconds plus .png, whatever format the
            // source has. The File object is built even when there is no source, so that its
            // parent directory can be reported in the response.
            File newFile = new File(FileUtils.getMsgDir() + System.currentTimeMillis() + ".png");
            boolean result = false;
            // A null source skips both the copy and the scan, and result stays false.
            if (picFile != null) {
                try {
                    FileUtils.copyFile(picFile, newFile);
                    // Scanning the new file lets gallery apps list it without waiting for a
                    // general media rescan. The nulls mean no MIME types are given and no
                    // completion callback is wanted.
                    MediaScannerConnection.scanFile(context, new String[]{newFile.getAbsolutePath()}, null, null);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // save_path holds the directory, not the file name. It is added even on failure, but
            // onResponse reads it only when result is true.
            return new Response.Builder().getResponse().addParam("result", result).addParam("save_path", newFile.getParent());

        }

        /**
         * Runs the base response handling first, then shows exactly one short toast: the success
         * text formatted with the save directory, or the failure text.
         */
        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            boolean result = response.getBooleanParam("result");
            if (result) {
                String path = response.getStringParam("save_path");
                CachedToast.showToastText(context, context.getString(R.string.meet_chat_group_imgshow_savesucceed, path), Toast.LENGTH_SHORT).show();
            } else {
                CachedToast.showToastText(context, context.getString(R.string.meet_chat_group_imgshow_savefail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Background task run by the accept button of an incoming phone-number request. It sends the
     * reply through AskTelephoneApi, updates the stored request on success, and returns the User
     * from the reply.
     */
    public class AskPhoneTask extends RequestDialogTask {

        /**
         * Passes the result straight to onResponse, in the same way as SavePictureTask.
         */
        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public AskPhoneTask(Context activity) {
            super(activity);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // friendUid is the chat partner id and msgId the request message being answered. Both
            // are set by the accept button in bindAskPhoneMessage.
            long friendId = request.getLongParam("friendUid");
            int msgId = request.getIntParam("msgId");
            // The reply call runs inside sendRequest, in the task's request step, not in a click
            // handler.
            User user = new AskTelephoneApi(context).replyAskTelephone(friendId);
            // Only a non-null user with code 0 counts as success. The stored request then moves to
            // category 1, together with the login user's id. getItemViewType maps category 1 to
            // the accepted-request layout (type 6), so the next redraw shows the number row.
            if (user != null && user.getCode() == 0) {
                // update request status
                application.getCoreClient().getMessageDao()
                        .updateMessageCategoryAndRoster(msgId, friendId, application.getLoginUser().getUid(), 1);
            }
            // The user is returned whatever happened, null included, so onResponse can treat a
            // missing reply and an error code alike.
            return new Response.Builder().getResponse().addParam("user", user);
        }

        /**
         * A null user and a non-zero code both show the same network-or-system error toast.
         * Success shows no toast here; the change appears only when the list redraws.
         */
        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User user = (User) response.getObjectParam("user");
            if (user == null) {
                CachedToast.showToastResId(context, R.string.meet_network_or_system_error, Toast.LENGTH_SHORT).show();
            } else if (user.getCode() != 0) {
                CachedToast.showToastResId(context, R.string.meet_network_or_system_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static, so it is shared by every adapter instance. It guards the writes to playingMessageId
     * made by tap handlers and by playback finish callbacks, which run outside the handler's
     * posted work.
     */
    private static final Object voiceLock = new Object();

    /**
     * Popup used to copy message text, with its inflated view. Both are replaced on every
     * showCopyDialog call.
     */
    private Dialog copyDialog;
    private View copyDialogView;
    /**
     * Popup for saving or forwarding a photo, with its inflated view. Both are replaced on every
     * long press of a photo.
     */
    private AlertDialog shareDialog;
    private View sharePictureView;

    /**
     * The most recent task of each kind. Each new click cancels the earlier task before starting a
     * fresh one, so only the latest is kept here.
     */
    private MarkReadTask markReadTask;
    private AskPhoneTask askPhoneTask;
    private SavePictureTask savePictureTask;

    /**
     * Every group check in this class tests 1 and 2 together. No branch treats the two group
     * values differently.
     */
    private int chatType = 0;   //（0：单聊，1、2:群聊   ）
    /**
     * Id of the voice message now playing, 0 when none. The bind methods compare it with each
     * message id to decide whether a redrawn row keeps its voice animation running. The finish
     * callbacks reset it to 0.
     */
    private int playingMessageId = 0;
    private int screenWidth = 0;
    /**
     * Read only for the row at position 0, together with hasNewerMessages, to decide whether that
     * row shows its time.
     */
    private boolean historyLoaded = false;
    private boolean hasNewerMessages = false;
    /**
     * faceManager turns face codes in text into images. emoticonCache formats text with a colour.
     * Both are used for every text bubble.
     */
    protected FaceManager faceManager;
    protected EmoticonCache emoticonCache;
    /**
     * Live messages, added by addMessages and drawn first, back to front. historyMessages holds
     * older rows drawn after them, also back to front. Both start empty, not null.
     */
    private List<AbstractMessage> messages = new ArrayList<AbstractMessage>();
    private List<AbstractMessage> historyMessages = new ArrayList<AbstractMessage>();

    /**
     * Hosting chat activity. It serves as the Context for views and dialogs, and its own methods
     * send, resend and record, and control transcript mode and the screenshot observer.
     */
    private AbstractBurnChatActivity activity;
    /**
     * Chat partner given to the constructor. Its telephone number appears on accepted phone
     * requests, and its display name fills system lines in single chat.
     */
    private User user;
    /**
     * Id of the chat partner or group. It goes to detail screens, resend calls, phone requests and
     * the system-account avatar lookup.
     */
    private long chatWithId;
    private Group group;
    private WeMeetApplication application;
    /**
     * Handler that brings work from background threads and playback callbacks back to its own
     * thread before views are touched.
     */
    private Handler handler;
    /**
     * photoOptions keep photos in memory only. mapOptions also cache static map images on disk, so
     * a map already fetched is not requested again.
     */
    private DisplayImageOptions photoOptions;
    private DisplayImageOptions mapOptions;
    /**
     * Call dialog and its view, replaced each time showCallPhoneDialog runs.
     */
    private Dialog callDialog;
    private View callDialogView;

    /**
     * Chat connection used for read receipts on burn items and for the connection check before any
     * resend dialog opens.
     */
    protected ChatServerAdapter chatService;
    /**
     * Player created by the last voice tap. Each tap stops it and may replace it, so at most one
     * clip plays through this field at a time.
     */
    protected AudioPlayer audioPlayer;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Volume stream the activity used before a clip started. onFinish restores it.
     */
    private int previousVolumeStream;

    /**
     * Stores the collaborators, builds the image options, and resets the shared bubble width
     * limits from the current window width.
     */
    public ChatMessageAdapter(int chatType, AbstractBurnChatActivity activity, Handler handler, long chatUserId,
                              ChatServerAdapter chatService, FaceManager faceManager, EmoticonCache emoticonCache, User user) {
        this.chatType = chatType;
        this.activity = activity;
        this.handler = handler;
        this.chatWithId = chatUserId;
        this.faceManager = faceManager;
        this.emoticonCache = emoticonCache;
        this.chatService = chatService;
        this.application = (WeMeetApplication) activity.getApplication();
        // Screen width taken once here. Text bubbles are capped at three fifths of it, for example
        // 648 pixels on a 1080-pixel screen.
        this.screenWidth = application.getScreenWidth();
        this.user = user;

        // Image options must exist before any row is bound, since the photo and map bind paths
        // pass them to the image loader.
        initDisplayOptions();

        // Window width in pixels from the display metrics. 1080 gives maxImageWidth 360 and
        // minImageWidth 270. Because both fields are static, the adapter built last sets them for
        // all.
        int windowWidth = DisplayUtil.getDisplayMetrics(this.activity).widthPixels;
        maxImageWidth = windowWidth / 3;
        minImageWidth = windowWidth / 4; //最大最小气泡宽度
    }

    /**
     * Replaces the chat service used for read receipts, connection checks and resend.
     */
    public void setMessageSender(ChatServerAdapter sender) {
        this.chatService = sender;
    }

    /**
     * Returns the player created by the last voice tap, or null before any tap.
     */
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * Fades an image in the first time its URI finishes loading in this process, and shows it
     * directly on later loads, so scrolling back to a row does not replay the fade.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized because loader callbacks for different rows add to it. Entries
         * are only added, never removed, so it grows by one for each new URI seen.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        /**
         * A null bitmap neither fades nor records the URI, so a later successful load of the same
         * URI still fades in.
         */
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // contains is a linear scan over every URI recorded so far.
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    // FadeInBitmapDisplayer.animate takes the fade duration in milliseconds, here
                    // 100.
                    FadeInBitmapDisplayer.animate(imageView, 100);
                    loadedUris.add(imageUri);
                }
            }
        }
    }

    private static ImageLoadingListener imageListener = new FadeInImageListener();

    /**
     * Builds the two image option sets used by the photo and map bind paths.
     */
    private void initDisplayOptions() {
        int defaultChatImage = R.drawable.imgdefault;
        // One placeholder covers loading, an empty URI and failure. resetViewBeforeLoading clears
        // a recycled row before the new photo arrives, so it never shows the previous message's
        // picture. EXIF orientation is honoured, and RGB_565 (two bytes per pixel, half of
        // ARGB_8888) goes through ImageUtils.toSafeConfig.
        photoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultChatImage).showImageForEmptyUri(defaultChatImage)
                .showImageOnFail(defaultChatImage).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).resetViewBeforeLoading(true)
                .delayBeforeLoading(0).considerExifParams(true).bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(false).build();
        // The map options use a map placeholder for all three states and cache on disk as well as
        // in memory.
        mapOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.chat_map_default).showImageForEmptyUri(R.drawable.chat_map_default)
                .showImageOnFail(R.drawable.chat_map_default).cacheInMemory(true)
                .considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(true).build();
    }

    /**
     * Keeps the caller's list itself, not a copy. Later changes the caller makes to it show up on
     * the next redraw.
     */
    public void setHistoryMessages(List<AbstractMessage> historyMessages) {
        this.historyMessages = historyMessages;
    }

    /**
     * Empties only the live list. History rows stay.
     */
    public void clearMessages() {
        messages.clear();
    }

    /**
     * Appends the array, in order, to the end of the live list. Because positions run backwards
     * over that list, the last array element becomes position 0.
     */
    public void addMessages(AbstractMessage[] messages) {
        this.messages.addAll(Arrays.asList(messages));
    }

    //getCount 记录总条数
    @Override
    public int getCount() {
        // Total rows are the two list sizes added together. A null list counts as zero here.
        int size = 0;
        if (historyMessages != null)
            size += historyMessages.size();
        if (messages != null)
            size += messages.size();
        return size;
    }

    /**
     * Together with historyLoaded, decides whether position 0 shows its time. The time is shown
     * when history is loaded or when no newer messages exist.
     */
    public void setHasNewerMessages(boolean hasNewerMessages) {
        this.hasNewerMessages = hasNewerMessages;
    }

    /**
     * Set by the caller once older messages have been loaded. It only affects the timestamp of
     * position 0.
     */
    public void setHistoryLoaded(boolean historyLoaded) {
        this.historyLoaded = historyLoaded;
    }


    /**
     * Removes the row at a list position using the same back-to-front mapping as getMessageAt.
     * With 3 live and 5 history messages, position 1 removes live index 1 (3 - 1 - 1), and
     * position 4 removes history index 3 (5 - 4 + 3 - 1).
     */
    private void removeMessageAt(int position) {
        if (messages.size() > 0) {
            // Positions below the live count fall in the live list. The rest index the history
            // list after subtracting the live count.
            if (position < messages.size()) {
                messages.remove(messages.size() - position - 1);
            } else {
                historyMessages.remove(historyMessages.size() - position + messages.size() - 1);
            }
        } else {
            // With no live messages the formula is history size - position - 1.
            historyMessages.remove(historyMessages.size() - position + messages.size() - 1);
        }
    }

    /**
     * Maps a row position to a message. Positions below the live count read the live list from its
     * end, and later positions read the history list from its end. With 2 live and 3 history
     * messages, positions 0 to 4 give live[1], live[0], history[2], history[1], history[0].
     */
    public AbstractMessage getMessageAt(int position) {
        if (messages.size() > 0) {
            if (position < messages.size()) {
                return messages.get(messages.size() - position - 1);
            }
            // Position 2 in the example above gives 3 - 2 + 2 - 1 = 2, the last history element.
            // Each further position steps one element toward the start of the history list.
            return historyMessages.get(historyMessages.size() - position + messages.size() - 1);
        }
        // The same formula with no live messages: 3 history messages give history[2], history[1],
        // history[0] for positions 0 to 2.
        return historyMessages.get(historyMessages.size() - position - 1);
    }

    /**
     * Every row reports id 0, so rows carry no stable identity for the list.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    // 2: chat, 3: location, 4: incoming phone request, 5: own phone request,
    // 6: phone request accepted, 9: burn-after-reading, 10: screenshot notice
    @Override
    public int getItemViewType(int position) {
        // Category 9 decides first: such a message is a burn row (9) or, in screenshot mode, a
        // screenshot notice (10). Location mode is type 3 whatever the category.
        AbstractMessage msg = getMessageAt(position);
        // A burn message in location or phone-request mode still gets type 9, because this check
        // comes before the mode checks.
        if (msg.getCategory() == 9) {
            if (msg.getMode() == Message.Mode.screenshot.ordinal()) {
                return 10;
            }
            return 9;
        }
        // Location rows get their own layout for both directions. bindLocationSendMessage or
        // bindLocationReceiveMessage is chosen later by direction.
        if (msg.getMode() == Message.Mode.location.ordinal()) {
            return 3;
        }
        // Phone requests: category 2 is type 4. Category 0 is type 4 when incoming and type 5 when
        // outgoing. Category 1 is type 6. Any other category drops through to the general chat
        // type 2.
        if (msg.getMode() == Message.Mode.asktel.ordinal()) {
            if (msg.getCategory() == 2) {
                return 4;
            }
            if (msg.getCategory() == 0) {
                if (msg.getDirection() == 0) {
                    return 4;
                }
                return 5;
            }

            if (msg.getCategory() == 1) {
                return 6;
            }
        }
        return 2;
    }

    /**
     * ListView needs every returned type to be below this count. The largest type used is 10, so
     * 11 slots are reserved, even though 0, 1, 7 and 8 are never returned.
     */
    @Override
    public int getViewTypeCount() {
        return 11;
    }

    //图片发送
    private void bindPhotoMessage(AbstractMessage msg, final ViewHolder holder) {
        // Shows the photo in the left view for incoming messages and in the right view for
        // outgoing ones. If the message text does not parse as a media message, both photo views
        // stay hidden as getView left them.
        final MediaMessage m = MediaMessage.getMessage(msg.getMessage());
        if (m != null) {
            String filePath = m.getLocalUriString();
            if (msg.getDirection() == 0) {
                holder.leftPhotoView.setMaskImg(R.drawable.meet_chat_left);
                holder.leftPhotoView.setTag(msg.getId());
                // Incoming photos never show the progress overlay.
                holder.leftPhotoView.setShowLoading(false);
                Logger.logInfo("---> load chat incoming photo:" + filePath);
                // The path comes from getLocalUriString. photoOptions reset the view before
                // loading, so the placeholder covers any earlier photo until this one arrives.
                imageLoader.displayImage(filePath, holder.leftPhotoView, photoOptions);
                holder.leftPhotoView.setVisibility(View.VISIBLE);
            } else {
                holder.rightPhotoView.setMaskImg(R.drawable.meet_chat_right);
                holder.rightPhotoView.setTag(msg.getId());
                // Outgoing status 0 means still sending, and the overlay shows progress. Status 2
                // hides the overlay. Any other status, including failed, shows the overlay at 0%.
                if (msg.getDeliveryStatus() == 0) {
                    holder.rightPhotoView.setShowLoading(true);
                    if (m.getProcessBytes() >= 0 && m.getTotalBytes() > 0) {
                        // Progress is processed bytes over total bytes, for example 512 of 2048
                        // gives 0.25. A negative processed count or a total of 0 or less shows 0
                        // instead.
                        float percentage = (float) m.getProcessBytes() / (float) m.getTotalBytes();
                        holder.rightPhotoView.setPercent(percentage);
                        holder.rightPhotoView.invalidate();
                    } else {
                        holder.rightPhotoView.setPercent(0.0f);
                        holder.rightPhotoView.invalidate();
                    }
                } else if (msg.getDeliveryStatus() == 2) {
                    // Status 2 hides the overlay. invalidate is not needed because no percentage
                    // changes.
                    holder.rightPhotoView.setShowLoading(false);
                } else {
                    holder.rightPhotoView.setShowLoading(true);
                    holder.rightPhotoView.setPercent(0.0f);
                    holder.rightPhotoView.invalidate();
                }
                imageLoader.displayImage(filePath, holder.rightPhotoView, photoOptions);
                holder.rightPhotoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sizes the emoticon view from the width and height stored in the message, scaled against
     * maxImageWidth. It then asks the emoticon SDK for the emoticon by id and loads its full-size
     * file with Glide.
     */
    private void bindEmoticonMessage(AbstractMessage msg, final ViewHolder holder) {
        EmoticonMessage emoMsg = EmoticonMessage.getMessage(msg.getMessage());
        if (emoMsg != null) {
            final String emoId = emoMsg.getEmoticonId();
            final int[] size = new int[2];
            // Stored dimensions are cast to int, dropping any fraction.
            size[0] = (int) emoMsg.getWidth();
            size[1] = (int) emoMsg.getHeight();
            // The scaled size comes from AspectRatioUtil with maxImageWidth as the limit, so it
            // follows whatever value the last constructor set.
            int[] newSize = AspectRatioUtil.computeScaledSize(size, maxImageWidth);
            // Only a two-element result, width then height, is used. Anything else leaves the
            // emoticon view hidden as getView set it.
            if (newSize != null && newSize.length == 2) {
                if (msg.getDirection() == 0) {
                    holder.leftEmoticonView.setVisibility(View.VISIBLE);
                    // The size is applied before the asynchronous lookup, so the row already has
                    // its final height while the placeholder shows.
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftEmoticonView.getLayoutParams();
                    params.width = newSize[0];
                    params.height = newSize[1];
                    holder.leftEmoticonView.setLayoutParams(params);
                    // The placeholder is set at once so a recycled view never shows the previous
                    // emoticon while the lookup runs.
                    holder.leftEmoticonView.setImageResource(R.drawable.imgdefault);
                    // The SDK answers through a callback. A null emoticon or a null full-size path
                    // leaves the placeholder in place.
                    FacehubApi.getApi().getEmoticonById(emoId, new ResultHandlerInterface() {
                        @Override
                        public void onResponse(Object o) {
                            Emoticon emoticon = (Emoticon) o;
                            if (emoticon != null) {
                                String fullPath = emoticon.getFilePath(Image.Size.FULL);
                                if (fullPath != null && holder != null && holder.leftEmoticonView != null) {
                                    // override makes Glide decode to the bubble size computed
                                    // above, and fitCenter keeps the aspect ratio inside it.
                                    Glide.with(activity).load(fullPath).placeholder(R.drawable.imgdefault).fitCenter()
                                            .override(params.width, params.height).into(holder.leftEmoticonView);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // On a lookup error the left view is set back to the placeholder and
                            // the error is logged. The right view's error handler only prints the
                            // trace.
                            e.printStackTrace();
                            Logger.logInfo("error  get emoticon");
                            holder.leftEmoticonView.setImageResource(R.drawable.imgdefault);
                        }

                    });
                } else {
                    // The outgoing side repeats the sizing and lookup on the right emoticon view.
                    holder.rightEmoticonView.setVisibility(View.VISIBLE);
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rightEmoticonView.getLayoutParams();
                    params.width = newSize[0];
                    params.height = newSize[1];
                    holder.rightEmoticonView.setLayoutParams(params);
                    holder.rightEmoticonView.setImageResource(R.drawable.imgdefault);
                    FacehubApi.getApi().getEmoticonById(emoId, new ResultHandlerInterface() {
                        @Override
                        public void onResponse(Object o) {
                            Emoticon emoticon = (Emoticon) o;
                            if (emoticon != null) {
                                String fullPath = emoticon.getFilePath(Image.Size.FULL);
                                // The right side checks only the path for null before loading.
                                if (fullPath != null) {
                                    Glide.with(activity).load(fullPath).placeholder(R.drawable.imgdefault).fitCenter()
                                            .override(params.width, params.height).into(holder.rightEmoticonView);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                        }

                    });
                }
            }
        }
    }

    /**
     * 绑定语音
     *
     * @param msg
     * @param holder
     */
    private void bindVoiceMessage(final AbstractMessage msg, final ViewHolder holder) {
        // Sizes a voice bubble by clip length, shows the unheard mark on incoming clips at status
        // 1, keeps the animation running if this row is the one playing, and sets a tap that marks
        // the clip heard and plays it.
        final MediaMessage m = MediaMessage.getMessage(msg.getMessage());
        if (m != null) {
            // Width per second of audio: three fifths of the screen minus the fixed 146-pixel
            // part, spread over 60 seconds. A 1080-pixel screen gives (648 - 146) / 60 = 8 after
            // truncation, so a 10-second clip is 146 + 80 = 226 pixels wide and a 60-second clip
            // is 626.
            int eachLengthWidth = (int) ((application.getScreenWidth() * 3.0f / 5.0f - 146) / 60); //每秒钟播放的宽度
            if (msg.getDirection() == 0) {
                // The label is the recorded length followed by a double quote as the seconds mark.
                holder.voiceAcceptLength.setText(m.getRecordLength() + "\"");
                holder.voiceAcceptLength.setVisibility(View.VISIBLE);
                holder.leftVoiceIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftMessageContent.getLayoutParams();
                // Integer.valueOf parses the stored length, so a non-numeric length throws
                // NumberFormatException while the row is bound.
                params.width = 146 + (eachLengthWidth * Integer.valueOf(m.getRecordLength()));
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.leftMessageContent.setLayoutParams(params);
                // Incoming status 1 is unheard and shows the mark. Any other status hides it.
                if (msg.getDeliveryStatus() == 1) {
                    holder.voiceUnlistenIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.voiceUnlistenIcon.setVisibility(View.GONE);
                }
                //播放动画
                holder.leftVoiceIcon.setBackgroundResource(R.drawable.voice_animation_left);
                // The animation background must be set before it can be read as an
                // AnimationDrawable. If this row is not playing, the static icon replaces it.
                final AnimationDrawable animation = (AnimationDrawable) holder.leftVoiceIcon.getBackground();
                // Rows are rebuilt on every redraw, so the running animation comes back only for
                // the message whose id is in playingMessageId.
                if (playingMessageId == msg.getId()) {
                    // setVisible(true, true) restarts the animation from its first frame.
                    animation.setVisible(true, true);
                } else {
                    animation.setVisible(false, false);
                    holder.leftVoiceIcon.setBackgroundResource(R.drawable.icon_voice_left_three);
                }

                // Playback callbacks may come from the player's thread, so view and volume changes
                // are posted to the handler.
                AudioPlayer.PlaybackListener playbackListener = new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onStart(long sessionId, long requestCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The activity's current stream is saved so onFinish can put it
                                // back. STREAM_MUSIC makes the hardware volume keys control the
                                // clip while it plays.
                                previousVolumeStream = activity.getVolumeControlStream();
                                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                                holder.leftVoiceIcon.setBackgroundResource(R.drawable.voice_animation_left);
                                holder.leftVoiceIcon.setVisibility(View.VISIBLE);
                                AnimationDrawable animation = (AnimationDrawable) holder.leftVoiceIcon.getBackground();
                                animation.setVisible(true, true);
                            }
                        });

                        // Audio focus is requested with no listener, so focus changes from other
                        // apps reach no handler here. onFinish abandons it.
                        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    }

                    @Override
                    public void onProgress(long sessionId, long requestCode, int progress) {
                    }

                    @Override
                    public void onFinish(long sessionId, long requestCode) {
                        // Focus is given up before the view update is posted.
                        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.abandonAudioFocus(null);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Restores the stream saved in onStart and swaps the animation
                                // back to the static icon.
                                activity.setVolumeControlStream(previousVolumeStream);
                                holder.leftVoiceIcon.setBackgroundResource(R.drawable.voice_animation_left);
                                AnimationDrawable animation = (AnimationDrawable) holder.leftVoiceIcon.getBackground();
                                animation.setVisible(false, false);
                                holder.leftVoiceIcon.setBackgroundResource(R.drawable.icon_voice_left_three);
                            }
                        });
                        // playingMessageId is cleared only if it still names the clip that ended.
                        // A finish that arrives after another clip has started therefore keeps the
                        // newer id.
                        synchronized (voiceLock) {
                            if (requestCode == playingMessageId) {
                                playingMessageId = 0;
                            }
                        }
                    }
                };
                // The tap handler is set again on every bind, replacing the one from the message
                // this row showed before.
                holder.leftMessageContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Single chat writes status 2 through updateMessageStatusById, and group
                        // chat through updateGroupMessageStatusById. Only unheard clips (status 1)
                        // are written.
                        if (chatType == 0) {
                            if (msg.getDeliveryStatus() == 1) {
                                // The database write runs on a new thread. The redraw is posted
                                // back afterwards, so the unheard mark disappears once the write
                                // is done.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The message object is updated as well as the stored row,
                                        // so the posted redraw sees status 2 without reloading.
                                        msg.setDeliveryStatus(2);
                                        application.getCoreClient().getMessageDao().updateMessageStatusById(msg.getId(), 2);
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // notifyDataSetChanged makes the list bind its
                                                // visible rows again, which is how the unheard mark
                                                // goes away.
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        } else {
                            if (msg.getDeliveryStatus() == 1) {
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        msg.setDeliveryStatus(2);
                                        // Group messages use the group DAO call. The status value
                                        // 2 is the same in both cases.
                                        application.getCoreClient().getMessageDao().updateGroupMessageStatusById(msg.getId(), 2);
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                        // stop all other possible playing audios
                        if (audioPlayer != null) {
                            // Any player from an earlier tap is stopped first. That includes this
                            // same clip if it is the one playing.
                            audioPlayer.stopPlayback();
                        }
                        // A tap on the clip already playing therefore only stops it. Any other
                        // clip becomes the playing one and gets a new player.
                        if (playingMessageId != msg.getId()) {
                            synchronized (voiceLock) {
                                // The id is written under voiceLock, like the resets in onFinish.
                                playingMessageId = msg.getId();
                            }
                            // The message id goes to the player, and onFinish compares its
                            // requestCode with playingMessageId.
                            audioPlayer = new AudioPlayer(activity, msg.getId(), playbackListener);
                            audioPlayer.playFile(m.getLocalPath());
                            // The player is a Runnable and plays on its own new thread, so the tap
                            // returns at once.
                            new Thread(audioPlayer).start();
                            audioPlayer.release();
                        }
                    }
                });
            } else {
                // Outgoing voice rows size and animate the same way but never show the unheard
                // mark, and their listener does not request or abandon audio focus.
                holder.voiceSendLength.setText(m.getRecordLength() + "\"");
                holder.voiceSendLength.setVisibility(View.VISIBLE);
                holder.rightVoiceIcon.setVisibility(View.VISIBLE);
                holder.rightVoiceIcon.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rightMessageContent.getLayoutParams();
                params.width = 146 + (eachLengthWidth * Integer.valueOf(m.getRecordLength()));
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.rightMessageContent.setLayoutParams(params);
                holder.rightVoiceIcon.setBackgroundResource(R.drawable.voice_animation_right);
                holder.rightVoiceIcon.setVisibility(View.VISIBLE);
                // Same rule as the incoming side: animation only for the playing id, otherwise the
                // static right-hand icon.
                final AnimationDrawable animation = (AnimationDrawable) holder.rightVoiceIcon.getBackground();
                if (playingMessageId == msg.getId()) {
                    animation.setVisible(true, true);
                } else {
                    animation.setVisible(false, false);
                    holder.rightVoiceIcon.setBackgroundResource(R.drawable.icon_voice_right_three);
                }
                // The listener mirrors the incoming one: it saves and restores the volume stream,
                // switches the animation, and clears playingMessageId on finish.
                AudioPlayer.PlaybackListener playbackListener = new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onStart(long sessionId, long requestCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previousVolumeStream = activity.getVolumeControlStream();
                                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                                holder.rightVoiceIcon.setBackgroundResource(R.drawable.voice_animation_right);
                                holder.rightVoiceIcon.setVisibility(View.VISIBLE);
                                AnimationDrawable animation = (AnimationDrawable) holder.rightVoiceIcon.getBackground();
                                animation.setVisible(true, true);
                            }
                        });
                    }

                    @Override
                    public void onProgress(long sessionId, long requestCode, int progress) {
                    }

                    // Restores the stream saved in onStart and resets playingMessageId only for
                    // the clip that ended.
                    @Override
                    public void onFinish(long sessionId, long requestCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setVolumeControlStream(previousVolumeStream);
                                holder.rightVoiceIcon.setBackgroundResource(R.drawable.voice_animation_right);
                                AnimationDrawable animation = (AnimationDrawable) holder.rightVoiceIcon.getBackground();
                                animation.setVisible(false, false);
                                holder.rightVoiceIcon.setBackgroundResource(R.drawable.icon_voice_right_three);
                            }
                        });
                        synchronized (voiceLock) {
                            if (requestCode == playingMessageId) {
                                playingMessageId = 0;
                            }
                        }
                    }
                };

                holder.rightMessageContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Outgoing clips at status 1 are written as status 2 through the
                        // single-chat DAO call, whatever the chat type.
                        if (msg.getDeliveryStatus() == 1) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    msg.setDeliveryStatus(2);
                                    // The message object and the stored row are both set to 2
                                    // before the redraw is posted.
                                    application.getCoreClient().getMessageDao().updateMessageStatusById(msg.getId(), 2);
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }
                        // stop all other possible playing audios
                        if (audioPlayer != null) {
                            audioPlayer.stopPlayback();
                        }
                        if (playingMessageId != msg.getId()) {
                            synchronized (voiceLock) {
                                playingMessageId = msg.getId();
                            }
                            audioPlayer = new AudioPlayer(activity, msg.getId(), playbackListener);
                            audioPlayer.playFile(m.getLocalPath());
                            new Thread(audioPlayer).start();
                            audioPlayer.release();
                        }
                    }
                });
            }
        }
    }

    /**
     * 阅后即焚 绑定语音
     *
     * @param msg
     * @param holder
     */
    private void bindBurnVoiceMessage(final AbstractMessage msg, final ViewHolder holder) {
        // Same layout and playback as bindVoiceMessage, drawn on the burn-after-reading views. The
        // difference is in the statuses written and the read receipt sent when a clip is tapped.
        final MediaMessage m = MediaMessage.getMessage(msg.getMessage());
        if (m != null) {
            // Same width rule as ordinary voice bubbles: 146 pixels plus the per-second width
            // times the clip length.
            int eachLengthWidth = (int) ((application.getScreenWidth() * 3.0f / 5.0f - 146) / 60); //每秒钟播放的宽度
            if (msg.getDirection() == 0) {
                holder.burnVoiceAcceptLength.setText(m.getRecordLength() + "\"");
                holder.burnVoiceAcceptLength.setVisibility(View.VISIBLE);
                holder.burnLeftVoice.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.burnLeftContent.getLayoutParams();
                // A non-numeric stored length throws here as well.
                params.width = 146 + (eachLengthWidth * Integer.valueOf(m.getRecordLength()));
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.burnLeftContent.setLayoutParams(params);
                // Status 1 shows the unheard mark on an incoming burn clip.
                if (msg.getDeliveryStatus() == 1) {
                    holder.burnVoiceUnlisten.setVisibility(View.VISIBLE);
                } else {
                    holder.burnVoiceUnlisten.setVisibility(View.GONE);
                }
                //播放动画
                holder.burnLeftVoice.setBackgroundResource(R.drawable.voice_animation_left);
                final AnimationDrawable animation = (AnimationDrawable) holder.burnLeftVoice.getBackground();
                if (playingMessageId == msg.getId()) {
                    animation.setVisible(true, true);
                } else {
                    animation.setVisible(false, false);
                    holder.burnLeftVoice.setBackgroundResource(R.drawable.icon_voice_left_three);
                }
                // The incoming burn listener requests audio focus on start and abandons it on
                // finish, like the ordinary incoming one.
                AudioPlayer.PlaybackListener playbackListener = new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onStart(long sessionId, long requestCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previousVolumeStream = activity.getVolumeControlStream();
                                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                                holder.burnLeftVoice.setBackgroundResource(R.drawable.voice_animation_left);
                                holder.burnLeftVoice.setVisibility(View.VISIBLE);
                                AnimationDrawable animation = (AnimationDrawable) holder.burnLeftVoice.getBackground();
                                animation.setVisible(true, true);
                            }
                        });

                        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    }

                    @Override
                    public void onProgress(long sessionId, long requestCode, int progress) {
                    }

                    @Override
                    public void onFinish(long sessionId, long requestCode) {
                        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.abandonAudioFocus(null);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setVolumeControlStream(previousVolumeStream);
                                holder.burnLeftVoice.setBackgroundResource(R.drawable.voice_animation_left);
                                AnimationDrawable animation = (AnimationDrawable) holder.burnLeftVoice.getBackground();
                                animation.setVisible(false, false);
                                holder.burnLeftVoice.setBackgroundResource(R.drawable.icon_voice_left_three);
                            }
                        });
                        synchronized (voiceLock) {
                            if (requestCode == playingMessageId) {
                                playingMessageId = 0;
                            }
                        }
                    }
                };


                // Each bind replaces the tap handler on the burn content view.
                holder.burnLeftContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Logged on each tap of an incoming burn clip.
                        Logger.logInfo("---> onclick audio left");
                        // An unheard incoming burn clip moves to status 4 on a background thread.
                        // A read receipt goes out through chatService straight away on the tap
                        // thread, without waiting for that write.
                        if (msg.getDeliveryStatus() == 1) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Status 4 is written to both the message object and the
                                    // database before the redraw is posted.
                                    msg.setDeliveryStatus(4);
                                    application.getCoreClient().getMessageDao().updateMessageStatusById(msg.getId(), 4);

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                            // 发送已读
                            chatService.sendMsgRead(msg.getId());
                        }
                        // stop all other possible playing audios
                        if (audioPlayer != null) {
                            audioPlayer.stopPlayback();
                        }
                        if (playingMessageId != msg.getId()) {
                            synchronized (voiceLock) {
                                playingMessageId = msg.getId();
                            }
                            // Playback follows the same toggle as bindVoiceMessage: stop any
                            // current player, then start a new one unless this clip was the one
                            // playing.
                            audioPlayer = new AudioPlayer(activity, msg.getId(), playbackListener);
                            audioPlayer.playFile(m.getLocalPath());
                            new Thread(audioPlayer).start();
                            audioPlayer.release();
                        }

                    }
                });
            } else {
                // Outgoing burn clips show the length label and the right voice icon. They never
                // show the unheard mark.
                holder.burnVoiceSendLength.setText(m.getRecordLength() + "\"");
                holder.burnVoiceSendLength.setVisibility(View.VISIBLE);
                holder.burnRightVoice.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.burnRightContent.getLayoutParams();
                params.width = 146 + (eachLengthWidth * Integer.valueOf(m.getRecordLength()));
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.burnRightContent.setLayoutParams(params);
                holder.burnRightVoice.setBackgroundResource(R.drawable.voice_animation_right);
                holder.burnRightVoice.setVisibility(View.VISIBLE);
                final AnimationDrawable animation = (AnimationDrawable) holder.burnRightVoice.getBackground();
                if (playingMessageId == msg.getId()) {
                    animation.setVisible(true, true);
                } else {
                    animation.setVisible(false, false);
                    holder.burnRightVoice.setBackgroundResource(R.drawable.icon_voice_right_three);
                }
                AudioPlayer.PlaybackListener playbackListener = new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onStart(long sessionId, long requestCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previousVolumeStream = activity.getVolumeControlStream();
                                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                                holder.burnRightVoice.setBackgroundResource(R.drawable.voice_animation_right);
                                holder.burnRightVoice.setVisibility(View.VISIBLE);
                                AnimationDrawable animation = (AnimationDrawable) holder.burnRightVoice.getBackground();
                                animation.setVisible(true, true);
                            }
                        });
                    }

                    @Override
                    public void onProgress(long sessionId, long requestCode, int progress) {
                    }

                    @Override
                    public void onFinish(long sessionId, long requestCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setVolumeControlStream(previousVolumeStream);
                                holder.burnRightVoice.setBackgroundResource(R.drawable.voice_animation_right);
                                AnimationDrawable animation = (AnimationDrawable) holder.burnRightVoice.getBackground();
                                animation.setVisible(false, false);
                                holder.burnRightVoice.setBackgroundResource(R.drawable.icon_voice_right_three);
                            }
                        });
                        synchronized (voiceLock) {
                            if (requestCode == playingMessageId) {
                                playingMessageId = 0;
                            }
                        }
                    }
                };

                // Outgoing burn taps log, stop any current player and start or toggle playback the
                // same way.
                holder.burnRightContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.logInfo("---> onclick audio right");
                        // The database write here runs only when the status already equals 4, and
                        // it writes 4 again.
                        if (msg.getDeliveryStatus() == 4) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    msg.setDeliveryStatus(4);
                                    application.getCoreClient().getMessageDao().updateMessageStatusById(msg.getId(), 4);
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }
                        // stop all other possible playing audios
                        if (audioPlayer != null) {
                            audioPlayer.stopPlayback();
                        }
                        if (playingMessageId != msg.getId()) {
                            synchronized (voiceLock) {
                                playingMessageId = msg.getId();
                            }
                            audioPlayer = new AudioPlayer(activity, msg.getId(), playbackListener);
                            audioPlayer.playFile(m.getLocalPath());
                            new Thread(audioPlayer).start();
                            audioPlayer.release();
                        }
                    }
                });
            }

        }

    }

    /**
     * 绑定LocationSend
     *
     * @param msg
     * @param holder
     */
    private void bindLocationSendMessage(final AbstractMessage msg, final ViewHolder holder) {
        // Draws this user's own location message: own avatar, a static map of the point, the
        // address, and a failure icon for status 3. Taps open the own profile or the location
        // screen.
        final LocationMessage location = LocationMessage.getMessage(msg.getMessage());
        // A message that does not parse as a location leaves the row as getView hid it, failure
        // icon included.
        if (location == null) {
            return;
        }
        // Views are touched only if the inflated layout has them. The location layout holds both
        // the own and the other side's set.
        if (holder.mineAvatar != null) {
            holder.mineAvatar.setVisibility(View.VISIBLE);
            // The avatar is always the login user's, whatever the message says about its sender.
            ImageDisplayHelper.displaySampledUserHead(activity, application.getLoginUser().getAvatarUrl(application), holder.mineAvatar);
        }

        // The map view exists only in the location layout.
        if (holder.mineMapImage != null) {
            // The map request gives longitude before latitude, asks for a 300*200 image at zoom 18
            // and scale 2, places one marker on the same point, and adds the application's key
            // parameter.
            StringBuilder mapImgUrl = new StringBuilder();
            mapImgUrl.append(WeMeetApplication.staticMapUrl).append("?location=")
                    .append(location.getLon() + "," + location.getLat())
                    .append("&size=300*200")
                    .append("&zoom=18&scale=2")
                    .append("&markers=-1,http://www.mapmarker.example/static/images/location_marker.png,0:" + location.getLon() + "," + location.getLat())
                    .append("&key=" + WeMeetApplication.appSignature);
            // The map view is shown before loading starts, so the placeholder from mapOptions
            // fills it during the load.
            holder.mineMapImage.setVisibility(View.VISIBLE);

            Logger.logInfo("--> get map:" + location.getLon() + "," + location.getLat());
            // This listener replaces onLoadingComplete, so the progress bar is hidden on success
            // or failure, but map images skip the first-load fade of FadeInImageListener.
            imageLoader.displayImage(mapImgUrl.toString(), holder.mineMapImage, mapOptions, new FadeInImageListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.mineProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.mineProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.mineProgressBar.setVisibility(View.GONE);
                }
            });
        }
        // Status 3 is the failed state. getView attaches the resend dialog to this icon for
        // location rows.
        if (msg.getDeliveryStatus() == 3) {
            holder.sendFailIcon.setVisibility(View.VISIBLE);
        } else {
            holder.sendFailIcon.setVisibility(View.GONE);
        }
        if (holder.locationAddressText != null) {
            holder.locationAddressText.setVisibility(View.VISIBLE);

            holder.locationAddressText.setText(location.getAddress());

        }
        if (holder.mineLocationLayout != null) {
            holder.mineLocationLayout.setVisibility(View.VISIBLE);
        }
        if (holder.locationAddressText != null) {
            holder.locationAddressText.setVisibility(View.VISIBLE);

            // Wrap-content sizing is set on every bind, so a recycled row does not keep an earlier
            // size.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mineLocationLayout.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.mineLocationLayout.setLayoutParams(params);
            if (holder.mineAvatar != null) {
                // Own-avatar taps go to the personal info screen with the login user's id.
                holder.mineAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the profile intent with the login user's uid as the shown user.
                        Intent intent = new IntentBuilder(activity, PersonalInfoActivity.class)
                                .withMyInfoId(application.getLoginUser().getUid())
                                .build();
                        activity.startActivity(intent);
                    }
                });
            }
            if (holder.mineLocationLayout != null) {
                // Tapping the bubble opens the location screen. The null check repeats the one at
                // the top of the method.
                holder.mineLocationLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (location != null) {
                            // The extras geo_lat, geo_lon and geo_address carry the point and its
                            // text to the location screen.
                            Intent intent = new Intent(activity, ChatLocationActivity.class);
                            intent.putExtra("geo_lat", location.getLat());
                            intent.putExtra("geo_lon", location.getLon());
                            intent.putExtra("geo_address", location.getAddress());
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Draws the other side's location message: sender name for type 2, sender avatar, map, address
     * and tap targets.
     */
    private void bindLocationReceiveMessage(final AbstractMessage msg, final ViewHolder holder) {
        final LocationMessage location = LocationMessage.getMessage(msg.getMessage());
        // The parsed location is used at once, with no null check on this path.
        holder.locationAddressText.setText(location.getAddress());
        // Type 2 marks a message from a group member, whose display name is shown above the map.
        if (msg.getType() == 2) {
            holder.locationFriendName.setVisibility(View.VISIBLE);
            holder.locationFriendName.setText(User.getDisplayName(msg.getFromUser()));
        } else {
            holder.locationFriendName.setVisibility(View.GONE);
        }
        // The avatar comes from the message's sender, not from the chat partner field.
        if (holder.friendAvatar != null) {
            holder.friendAvatar.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displaySampledUserHead(activity, msg.getFromUser().getAvatarUrl(application), holder.friendAvatar);
        }
        // Same map request as the sending side, with the same point for the marker.
        if (holder.friendMapImage != null) {
            StringBuilder mapImgUrl = new StringBuilder();
            mapImgUrl.append(WeMeetApplication.staticMapUrl).append("?location=").append(location.getLon() + "," + location.getLat())
                    .append("&size=300*200")
                    .append("&zoom=18&scale=2")
                    .append("&markers=-1,http://www.mapmarker.example/static/images/location_marker.png,0:" + location.getLon() + "," + location.getLat())
                    .append("&key=" + WeMeetApplication.appSignature);
            holder.friendMapImage.setVisibility(View.VISIBLE);
            // As on the sending side, the overrides only toggle the other side's progress bar.
            imageLoader.displayImage(mapImgUrl.toString(), holder.friendMapImage, mapOptions, new FadeInImageListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.friendProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.friendProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.friendProgressBar.setVisibility(View.GONE);
                }
            });
        }
        // The address is set both on locationAddressText and on the other side's address view.
        if (holder.friendAddressText != null) {
            holder.friendAddressText.setVisibility(View.VISIBLE);
            holder.friendAddressText.setText(location.getAddress());
        }
        if (holder.friendLocationLayout != null) {
            holder.friendLocationLayout.setVisibility(View.VISIBLE);
        }
        // Unlike the other views, the location layout view is read here without a null check. The
        // location layout always has it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.friendLocationLayout.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        holder.friendLocationLayout.setLayoutParams(params);
        // Avatar taps and long presses are set only when the avatar view exists.
        if (holder.friendAvatar != null) {
            holder.friendAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only senders with a positive uid open a screen. Anyone without a two-way
                    // roster relation with the login user goes to the add-friend search screen.
                    if (msg.getFromUser().getUid() > 0) {
                        // The roster status is compared with the ordinal of
                        // RosterPacket.ItemType.both.
                        if (application.getCoreClient().getRosterStore()
                                .getRosterStatus(application.getLoginUser().getUid(), msg.getFromUser().getUid()) != RosterPacket.ItemType.both.ordinal()) {
                            Intent intent = new IntentBuilder(activity, SearchFriendAddActivity.class)
                                    .withFriendInfoId(msg.getFromUser().getUid())
                                    .build();
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new IntentBuilder(activity, UserInfoActivity.class).withFriendInfoId(msg.getFromUser().getUid()).build();
                            // Roster friends open the user profile with chat extra 2.
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            activity.startActivity(intent);
                        }
                    }
                }
            });
            // In group chats a long press on a member's avatar resets the list's transcript mode
            // and calls onVoiceRecordStarted with that member's nickname, uid and true. It returns
            // true, so the press counts as handled.
            if (chatType == 1 || chatType == 2) {
                holder.friendAvatar.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (msg.getFromUser() != null) {
                            // The transcript mode reset comes before the activity call.
                            activity.resetTranscriptMode();
                            activity.onVoiceRecordStarted(msg.getFromUser().getNickname(), msg.getFromUser().getUid(), true);
                        }
                        return true;
                    }
                });
            }
        }

        // Tapping the map opens the location screen with the same three extras as on the sending
        // side.
        if (holder.friendLocationLayout != null) {
            holder.friendLocationLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ChatLocationActivity.class);
                    intent.putExtra("geo_lat", location.getLat());
                    intent.putExtra("geo_lon", location.getLon());
                    intent.putExtra("geo_address", location.getAddress());
                    activity.startActivity(intent);
                }
            });
        }

    }

    /**
     * Shows an incoming phone-number request with the sender's avatar. Category 0 offers accept
     * and decline, category 2 shows only the ignore label, and any other category shows none of
     * the three, since getView hid them.
     */
    public void bindAskPhoneMessage(final AbstractMessage message, final ViewHolder holder) {
        if (holder.askPhoneComingLayout != null) {
            holder.askPhoneComingLayout.setVisibility(View.VISIBLE);
        }
        if (holder.askPhoneUserImage != null) {
            holder.askPhoneUserImage.setVisibility(View.VISIBLE);
            // The avatar image is the message sender's.
            ImageDisplayHelper.displaySampledUserHead(activity, message.getFromUser().getAvatarUrl(application), holder.askPhoneUserImage);
            holder.askPhoneUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the avatar opens the profile of the chat partner (chatWithId) with
                    // chat extra 1, not the profile of the message sender.
                    Intent intent = new IntentBuilder(activity, UserInfoActivity.class).withFriendInfoId(chatWithId).build();
                    intent.putExtra("com.lorvofen.wemeet.extra.chat", 1);
                    activity.startActivity(intent);
                }
            });
        }
        // Category 0 is an unanswered request.
        if (message.getCategory() == 0) {
            if (holder.askPhoneAcceptText != null) {
                holder.askPhoneAcceptText.setVisibility(View.VISIBLE);
            }
            if (holder.askPhoneDeclineText != null) {
                holder.askPhoneDeclineText.setVisibility(View.VISIBLE);
            }
            if (holder.askPhoneIgnoreText != null) {
                holder.askPhoneIgnoreText.setVisibility(View.GONE);
            }
        } else if (message.getCategory() == 2) {
            // Category 2 is the state MarkReadTask writes after a decline.
            if (holder.askPhoneAcceptText != null) {
                holder.askPhoneAcceptText.setVisibility(View.GONE);
            }
            if (holder.askPhoneDeclineText != null) {
                holder.askPhoneDeclineText.setVisibility(View.GONE);
            }
            if (holder.askPhoneIgnoreText != null) {
                holder.askPhoneIgnoreText.setVisibility(View.VISIBLE);
            }
        }
        // Both button handlers are set whatever the category, even when the buttons are hidden.
        holder.askPhoneDeclineText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network the tap does nothing and shows no message.
                if (NetUtils.isNetworkAvailable(activity)) {
                    // An earlier decline task is cancelled before a new one starts.
                    if (markReadTask != null) {
                        markReadTask.cancel(true);
                    }
                    markReadTask = new MarkReadTask(activity);
                    // The request carries the message id and the chat partner id, which
                    // MarkReadTask needs for its category update.
                    markReadTask.execute(new Request().addParam("msgId", message.getId()).addParam("chat_with", chatWithId));
                }
            }
        });
        // The accept button follows the same pattern with AskPhoneTask.
        holder.askPhoneAcceptText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(activity)) {
                    if (askPhoneTask != null) {
                        askPhoneTask.cancel(true);
                    }
                    // The task is built on the activity, which serves as the task's context.
                    askPhoneTask = new AskPhoneTask(activity);
                    // On success the request becomes category 1 and, after a redraw, shows the
                    // accepted layout with the number.
                    askPhoneTask.execute(new Request().addParam("friendUid", chatWithId).addParam("msgId", message.getId()));
                }
            }
        });
    }

    /**
     * Shows an accepted phone request: the sender's avatar, the chat partner's telephone number
     * from the user field, and a call row that opens the call dialog.
     */
    public void bindAskPhoneAcceptMessage(final AbstractMessage message, final ViewHolder holder) {
        if (holder.acceptPhoneLayout != null) {
            holder.acceptPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (holder.callPhoneLayout != null) {
            // The call row is made visible. The collect row below is hidden but still gets the
            // same click action.
            holder.callPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (holder.collectPhoneLayout != null) {
            // The collect row stays hidden on every bind.
            holder.collectPhoneLayout.setVisibility(View.GONE);
        }
        if (holder.acceptPhoneUserImage != null) {
            holder.acceptPhoneUserImage.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displaySampledUserHead(activity, message.getFromUser().getAvatarUrl(application), holder.acceptPhoneUserImage);
            holder.acceptPhoneUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Avatar taps follow the roster rule used for location rows: add-friend search
                    // without a two-way relation, profile with chat extra 2 with one.
                    if (message.getFromUser().getUid() > 0) {
                        if (application.getCoreClient().getRosterStore()
                                .getRosterStatus(application.getLoginUser().getUid(), message.getFromUser().getUid()) != RosterPacket.ItemType.both.ordinal()) {
                            Intent intent = new IntentBuilder(activity, SearchFriendAddActivity.class)
                                    .withFriendInfoId(message.getFromUser().getUid())
                                    .build();
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new IntentBuilder(activity, UserInfoActivity.class).withFriendInfoId(message.getFromUser().getUid()).build();
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            activity.startActivity(intent);
                        }
                    }
                }
            });
        }
        if (holder.acceptPhoneNumberText != null) {
            holder.acceptPhoneNumberText.setVisibility(View.VISIBLE);
            // The number comes from the user given to the constructor, not from the message. A
            // null user would throw here.
            holder.acceptPhoneNumberText.setText(user.getTelephone());
        }
        // Both rows pass the number and the sender's nickname to showCallPhoneDialog.
        holder.callPhoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCallPhoneDialog(user.getTelephone(), message.getFromUser().getNickname());
            }
        });
        // The collect row's action is the same as the call row's.
        holder.collectPhoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCallPhoneDialog(user.getTelephone(), message.getFromUser().getNickname());
            }
        });
    }

    /**
     * 打电话到联系人
     *
     * @param phonenumber 电话号码
     * @param userName    用户名字
     */
    public void showCallPhoneDialog(final String phonenumber, final String userName) {
        // Shows a full-width dialog at the bottom of the screen that offers to call the number,
        // add it to contacts or copy it.
        callDialog = new AlertDialog.Builder(activity).create();
        // show() comes before setContentView, so the custom layout replaces the dialog's default
        // content in a window that already exists.
        callDialog.show();
        callDialogView = View.inflate(activity, R.layout.meet_chat_layout_callphone_dialog, null);
        // Inflating with a null parent leaves the root layout parameters to the window.
        callDialog.getWindow().setContentView(callDialogView);
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = callDialog.getWindow().getAttributes();
        // Full display width and bottom gravity place the dialog along the bottom edge of the
        // screen.
        lp.width = display.getWidth();
        lp.gravity = Gravity.BOTTOM;
        callDialog.getWindow().setAttributes(lp);
        // The four actions are found in the inflated call layout.
        TextView call = (TextView) callDialogView.findViewById(R.id.meet_call_phone);
        TextView collect = (TextView) callDialogView.findViewById(R.id.meet_collect_phone);
        TextView copy = (TextView) callDialogView.findViewById(R.id.meet_copy_phone);
        TextView dismissView = (TextView) callDialogView.findViewById(R.id.meet_call_cancle);
        //拨打电话
        call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // CALL_PHONE is checked each time the call button is pressed, not once when the
                // dialog opens.
                intent.setAction(activity.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phonenumber));
                // The direct call needs the call permission; without it the dialer opens instead.
                // startActivityIfNeeded with request code 1 returns the result to the activity.
                activity.startActivityIfNeeded(intent, 1);
                callDialog.dismiss();
            }
        });
        //收藏电话
        collect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving to contacts dismisses the dialog, checking first whether the activity is
                // finishing.
                if (!activity.isFinishing()) {
                    if ((callDialog != null) && (callDialog.isShowing())) {
                        callDialog.dismiss();
                    }
                }
                // addToContacts gets the user name, the number and null for its third argument.
                activity.addToContacts(userName, phonenumber, null);
                callDialog.dismiss();
            }
        });
        //复制电话
        copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the number as plain text to the system clipboard.
                ClipboardManager clipboard = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard is written only if the service exists, but the success toast is
                // shown either way.
                if (clipboard != null) {
                    clipboard.setText(phonenumber);
                }
                // The dialog closes after the toast is shown.
                CachedToast.showToastResId(activity, R.string.meet_chat_copy_phone_ok, Toast.LENGTH_SHORT).show();
                callDialog.dismiss();
            }
        });
        //取消
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses only while the activity is not finishing.
                if (!activity.isFinishing()) {
                    callDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds or reuses a row. A new row inflates the layout for its view type and stores its views
     * in a ViewHolder tag; a recycled row, which ListView hands back only for the same type,
     * reuses that tag. Every optional view is then hidden, the timestamp is decided, and the
     * branch for the view type fills and wires the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AbstractMessage msg = getMessageAt(position);
        ViewHolder holder = null;
        // The type is computed from the same message that is bound below, so the layout and the
        // bind branch always match.
        int itemViewType = getItemViewType(position);
        // The findViewById calls run once per row view, when it is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            // Type 2 shows text, voice, photo, emoticon and system messages in one layout with
            // left, right and system parts.
            if (itemViewType == 2) {
                // Inflating with a null parent leaves layout parameters to the list.
                convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_activity_chat_item, null);
                holder.timestampText = (TextView) convertView.findViewById(R.id.chat_timestamp);
                holder.leftMessageText = (TextView) convertView.findViewById(R.id.chat_left_message);
                holder.leftUserHead = (ImageView) convertView.findViewById(R.id.wowo_left_userhead);
                holder.rightUserHead = (ImageView) convertView.findViewById(R.id.wowo_right_userhead);
                holder.voiceUnlistenIcon = (ImageView) convertView.findViewById(R.id.wowo_voice_unlisten);
                holder.voiceAcceptLength = (TextView) convertView.findViewById(R.id.wowo_voice_accept_length);
                holder.leftVoiceIcon = (ImageView) convertView.findViewById(R.id.wowo_voice_message_left);
                holder.leftPhotoView = (ChatImageView) convertView.findViewById(R.id.wowo_photo_message_left);
                holder.leftEmoticonView = (ImageView) convertView.findViewById(R.id.wowo_emoticon_message_left);
                holder.leftMessageContent = (RelativeLayout) convertView.findViewById(R.id.wowo_left_message_content);
                holder.friendNameText = (TextView) convertView.findViewById(R.id.wowo_friend_user_name);
                holder.rightMessageText = (TextView) convertView.findViewById(R.id.chat_right_message);
                holder.leftMessageLayout = (RelativeLayout) convertView.findViewById(R.id.chat_msg_left);
                holder.rightMessageLayout = (RelativeLayout) convertView.findViewById(R.id.chat_msg_right);
                holder.sendFailIcon = (ImageView) convertView.findViewById(R.id.wowo_message_send_fail);
                holder.photoSendFailIcon = (ImageView) convertView.findViewById(R.id.wowo_message_photo_send_fail);
                holder.sendLoadingBar = (ProgressBar) convertView.findViewById(R.id.wowo_send_message_loading);
                holder.voiceSendLength = (TextView) convertView.findViewById(R.id.wowo_voice_send_length);
                holder.rightVoiceIcon = (ImageView) convertView.findViewById(R.id.wowo_voice_message_right);
                holder.rightPhotoView = (ChatImageView) convertView.findViewById(R.id.wowo_photo_message_right);
                holder.rightEmoticonView = (ImageView) convertView.findViewById(R.id.wowo_emoticon_message_right);
                holder.rightMessageContent = (RelativeLayout) convertView.findViewById(R.id.wowo_right_message_content);
                holder.receiveStatusText = (TextView) convertView.findViewById(R.id.wowo_recive_message_status);
                holder.sendStatusText = (TextView) convertView.findViewById(R.id.wowo_send_message_status);
                holder.systemMessageText = (TextView) convertView.findViewById(R.id.chat_system_message);
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.systemMessageLayout = (RelativeLayout) convertView.findViewById(R.id.chat_msg_system);
            } else if (itemViewType == 3) {
                // The location layout holds both the own and the other side's views. The bind
                // methods show one set.
                convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_layout_chat_send_loaction, null);
                holder.mineAvatar = (ImageView) convertView.findViewById(R.id.meet_location_userimg_mine);
                holder.mineMapImage = (ImageView) convertView.findViewById(R.id.meet_location_img_mine);
                holder.locationAddressText = (TextView) convertView.findViewById(R.id.meet_location_img_mine_send);
                holder.mineLocationLayout = (RelativeLayout) convertView.findViewById(R.id.meet_location_user_mine);
                holder.mineProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBarsend);
                holder.friendAvatar = (ImageView) convertView.findViewById(R.id.meet_location_userimg);
                holder.friendMapImage = (ImageView) convertView.findViewById(R.id.meet_send_location_userimg);
                holder.friendAddressText = (TextView) convertView.findViewById(R.id.meet_send_location_text);
                holder.locationFriendName = (TextView) convertView.findViewById(R.id.wemeet_send_location_name);
                holder.friendLocationLayout = (RelativeLayout) convertView.findViewById(R.id.meet_location_user);
                holder.friendProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBaruser);
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampText = (TextView) convertView.findViewById(R.id.chat_timestamp);
                holder.sendFailIcon = (ImageView) convertView.findViewById(R.id.wowo_message_send_fail);
            } else if (itemViewType == 4) {
                // Incoming phone requests, category 0 incoming or category 2.
                convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_layout_ask_phone, null);
                holder.askPhoneComingLayout = (RelativeLayout) convertView.findViewById(R.id.meet_ask_tel_coming);
                holder.askPhoneUserImage = (ImageView) convertView.findViewById(R.id.meet_chat_userimg);
                holder.askPhoneDeclineText = (TextView) convertView.findViewById(R.id.meet_ask_phone_decline);
                holder.askPhoneAcceptText = (TextView) convertView.findViewById(R.id.meet_ask_phone_accept);
                holder.askPhoneIgnoreText = (TextView) convertView.findViewById(R.id.meet_ask_phone_ignore);
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampText = (TextView) convertView.findViewById(R.id.chat_timestamp);
            } else if (itemViewType == 6) {
                // Accepted phone requests, category 1.
                convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_layout_ask_phone_accept, null);
                holder.acceptPhoneLayout = (RelativeLayout) convertView.findViewById(R.id.meet_ask_tel_coming);
                holder.acceptPhoneUserImage = (ImageView) convertView.findViewById(R.id.meet_chat_userimg);
                holder.acceptPhoneNumberText = (TextView) convertView.findViewById(R.id.meet_chat_aks_phonenumber);
                holder.callPhoneLayout = (RelativeLayout) convertView.findViewById(R.id.wemeet_msg_call_tel);
                holder.collectPhoneLayout = (RelativeLayout) convertView.findViewById(R.id.wemeet_msg_collect_to_phone);
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampText = (TextView) convertView.findViewById(R.id.chat_timestamp);
            } else if (itemViewType == 5) {
                // Outgoing unanswered phone requests only show a tip text.
                convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_layout_send_ask_tel, null);
                holder.askTelTipText = (TextView) convertView.findViewById(R.id.chat_msg_tel_ask_tip);
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampText = (TextView) convertView.findViewById(R.id.chat_timestamp);
            } else if (itemViewType == 9) {
                // Burn rows reuse many ids from the chat layout, the emoticon views included, but
                // store them in burn fields. Only the emoticon views share fields with type 2, so
                // bindEmoticonMessage works for both.
                convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_activity_burn_item, null);
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampText = (TextView) convertView.findViewById(R.id.chat_timestamp);
                holder.burnLeftUserHead = (ImageView) convertView.findViewById(R.id.wowo_left_userhead);
                holder.burnRightUserHead = (ImageView) convertView.findViewById(R.id.wowo_right_userhead);
                holder.leftBurnHot = (ImageView) convertView.findViewById(R.id.wowo_chat_left_burn_hot);
                holder.rightBurnHot = (ImageView) convertView.findViewById(R.id.wowo_chat_right_burn_hot);
                holder.burnRightContent = (RelativeLayout) convertView.findViewById(R.id.wowo_right_message_content);
                holder.burnLeftContent = (RelativeLayout) convertView.findViewById(R.id.wowo_left_message_content);
                holder.burnVoiceUnlisten = (ImageView) convertView.findViewById(R.id.wowo_voice_unlisten);
                holder.burnSendFail = (ImageView) convertView.findViewById(R.id.wowo_message_send_fail);
                holder.burnPhotoSendFail = (ImageView) convertView.findViewById(R.id.wowo_message_photo_send_fail);
                holder.burnLeftText = (TextView) convertView.findViewById(R.id.chat_left_message);
                holder.burnRightText = (TextView) convertView.findViewById(R.id.chat_right_message);
                holder.burnSendStatus = (TextView) convertView.findViewById(R.id.wowo_send_message_status);
                holder.burnReceiveStatus = (TextView) convertView.findViewById(R.id.wowo_recive_message_status);
                holder.burnVoiceAcceptLength = (TextView) convertView.findViewById(R.id.wowo_voice_accept_length);
                holder.burnVoiceSendLength = (TextView) convertView.findViewById(R.id.wowo_voice_send_length);
                holder.burnRightLayout = (RelativeLayout) convertView.findViewById(R.id.chat_msg_right);
                holder.burnLeftLayout = (RelativeLayout) convertView.findViewById(R.id.chat_msg_left);
                holder.burnLeftVoice = (ImageView) convertView.findViewById(R.id.wowo_voice_message_left);
                holder.burnRightVoice = (ImageView) convertView.findViewById(R.id.wowo_voice_message_right);
                holder.burnFriendName = (TextView) convertView.findViewById(R.id.wowo_friend_user_name);
                holder.burnSystemLayout = (RelativeLayout) convertView.findViewById(R.id.chat_msg_system);
                holder.burnSystemText = (TextView) convertView.findViewById(R.id.chat_system_message);
                holder.burnSendLoading = (ProgressBar) convertView.findViewById(R.id.wowo_send_message_loading);
                // The emoticon views are the only type-2 holder fields this layout also fills.
                holder.leftEmoticonView = (ImageView) convertView.findViewById(R.id.wowo_emoticon_message_left);
                holder.rightEmoticonView = (ImageView) convertView.findViewById(R.id.wowo_emoticon_message_right);
            } else if (itemViewType == 10) {
                // Screenshot notices only hold a tip text and the time views.
                convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_layout_groupshow_img_receive, null);
                holder.screenshotTipText = (TextView) convertView.findViewById(R.id.chat_msg_show_tip);
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampText = (TextView) convertView.findViewById(R.id.chat_timestamp);
            }
            // The holder rides on the row view, so the next reuse of this view skips inflation.
            convertView.setTag(holder);
        } else {
            // A recycled row still shows the previous message until the steps below reset it.
            holder = (ViewHolder) convertView.getTag();
        }
        //群组阅后即焚初始化
        if (holder.burnSendLoading != null) {
            // Recycled rows keep the visibility the last message left, so every optional view is
            // hidden before binding. Each null check skips views the current layout does not have.
            holder.burnSendLoading.setVisibility(View.GONE);
        }
        if (holder.burnLeftUserHead != null) {
            holder.burnLeftUserHead.setVisibility(View.GONE);
        }
        if (holder.burnRightUserHead != null) {
            holder.burnRightUserHead.setVisibility(View.GONE);
        }
        if (holder.leftBurnHot != null) {
            holder.leftBurnHot.setVisibility(View.GONE);
        }
        if (holder.rightBurnHot != null) {
            holder.rightBurnHot.setVisibility(View.GONE);
        }
        if (holder.burnRightContent != null) {
            holder.burnRightContent.setVisibility(View.GONE);
        }
        if (holder.burnLeftContent != null) {
            holder.burnLeftContent.setVisibility(View.GONE);
        }
        if (holder.burnVoiceUnlisten != null) {
            holder.burnVoiceUnlisten.setVisibility(View.GONE);
        }
        if (holder.burnSendFail != null) {
            holder.burnSendFail.setVisibility(View.GONE);
        }
        if (holder.burnPhotoSendFail != null) {
            holder.burnPhotoSendFail.setVisibility(View.GONE);
        }
        if (holder.burnLeftText != null) {
            holder.burnLeftText.setVisibility(View.GONE);
        }
        if (holder.burnRightText != null) {
            holder.burnRightText.setVisibility(View.GONE);
        }
        if (holder.burnSendStatus != null) {
            holder.burnSendStatus.setVisibility(View.GONE);
        }
        if (holder.burnVoiceAcceptLength != null) {
            holder.burnVoiceAcceptLength.setVisibility(View.GONE);
        }
        if (holder.burnVoiceSendLength != null) {
            holder.burnVoiceSendLength.setVisibility(View.GONE);
        }
        if (holder.burnLeftLayout != null) {
            holder.burnLeftLayout.setVisibility(View.GONE);
        }
        if (holder.burnRightLayout != null) {
            holder.burnRightLayout.setVisibility(View.GONE);
        }
        if (holder.burnLeftVoice != null) {
            holder.burnLeftVoice.setVisibility(View.GONE);
        }
        if (holder.burnRightVoice != null) {
            holder.burnRightVoice.setVisibility(View.GONE);
        }
        if (holder.burnFriendName != null) {
            holder.burnFriendName.setVisibility(View.GONE);
        }
        if (holder.burnSystemLayout != null) {
            holder.burnSystemLayout.setVisibility(View.GONE);
        }
        if (holder.burnSystemText != null) {
            holder.burnSystemText.setVisibility(View.GONE);
        }
        // Phone request, location and emoticon views are hidden the same way as the burn views
        // above.
        if (holder.screenshotTipText != null) {
            holder.screenshotTipText.setVisibility(View.GONE);
        }
        if (holder.acceptPhoneLayout != null) {
            holder.acceptPhoneLayout.setVisibility(View.GONE);
        }
        if (holder.acceptPhoneUserImage != null) {
            holder.acceptPhoneUserImage.setVisibility(View.GONE);
        }
        if (holder.callPhoneLayout != null) {
            holder.callPhoneLayout.setVisibility(View.GONE);
        }
        if (holder.collectPhoneLayout != null) {
            holder.collectPhoneLayout.setVisibility(View.GONE);
        }
        if (holder.acceptPhoneNumberText != null) {
            holder.acceptPhoneNumberText.setVisibility(View.GONE);
        }
        if (holder.askPhoneComingLayout != null) {
            holder.askPhoneComingLayout.setVisibility(View.GONE);
        }
        if (holder.askPhoneUserImage != null) {
            holder.askPhoneUserImage.setVisibility(View.GONE);
        }
        if (holder.askPhoneAcceptText != null) {
            holder.askPhoneAcceptText.setVisibility(View.GONE);
        }
        if (holder.askPhoneDeclineText != null) {
            holder.askPhoneDeclineText.setVisibility(View.GONE);
        }
        if (holder.askTelTipText != null) {
            holder.askTelTipText.setVisibility(View.GONE);
        }

        if (holder.askPhoneIgnoreText != null) {
            holder.askPhoneIgnoreText.setVisibility(View.GONE);
        }
        //地址名字
        if (holder.locationFriendName != null) {
            holder.locationFriendName.setVisibility(View.GONE);
        }
        //表情
        if (holder.rightEmoticonView != null) {
            holder.rightEmoticonView.setVisibility(View.GONE);
        }
        if (holder.leftEmoticonView != null) {
            holder.leftEmoticonView.setVisibility(View.GONE);
        }
        //位置 发送(自己的)
        if (holder.mineAvatar != null) {
            holder.mineAvatar.setVisibility(View.GONE);
        }
        if (holder.mineMapImage != null) {
            holder.mineMapImage.setVisibility(View.GONE);
        }
        if (holder.locationAddressText != null) {
            holder.locationAddressText.setVisibility(View.GONE);
        }
        if (holder.mineLocationLayout != null) {
            holder.mineLocationLayout.setVisibility(View.GONE);
        }
        //位置 接受(别人的)
        if (holder.friendAvatar != null) {
            holder.friendAvatar.setVisibility(View.GONE);
        }
        if (holder.friendMapImage != null) {
            holder.friendMapImage.setVisibility(View.GONE);
        }
        if (holder.friendLocationLayout != null) {
            holder.friendLocationLayout.setVisibility(View.GONE);
        }
        if (holder.friendAddressText != null) {
            holder.friendAddressText.setVisibility(View.GONE);
        }
        // These checks test holder fields that getView never assigns, so they are always null here
        // and the checks do nothing.
        if (holder.spareG != null) {
            holder.spareG.setVisibility(View.GONE);
        }
        if (holder.spareJ != null) {
            holder.spareJ.setVisibility(View.GONE);
        }
        if (holder.spareI != null) {
            holder.spareI.setVisibility(View.GONE);
        }
        if (holder.spareK != null) {
            holder.spareK.setVisibility(View.GONE);
        }
        if (holder.spareH != null) {
            holder.spareH.setVisibility(View.GONE);
        }
        // The address text and own map are hidden a second time.
        if (holder.locationAddressText != null) {
            holder.locationAddressText.setVisibility(View.GONE);
        }
        if (holder.mineMapImage != null) {
            holder.mineMapImage.setVisibility(View.GONE);
        }
        if (holder.spareS != null) {
            holder.spareS.setVisibility(View.GONE);
        }
        if (holder.spareT != null) {
            holder.spareT.setVisibility(View.GONE);
        }
        if (holder.spareU != null) {
            holder.spareU.setVisibility(View.GONE);
        }
        if (holder.spareV != null) {
            holder.spareV.setVisibility(View.GONE);
        }
        if (holder.spareW != null) {
            holder.spareW.setVisibility(View.GONE);
        }
        if (holder.spareX != null) {
            holder.spareX.setVisibility(View.GONE);
        }
        if (holder.photoSendFailIcon != null) {
            holder.photoSendFailIcon.setVisibility(View.GONE);
        }

        if (holder.spareA != null) {
            holder.spareA.setVisibility(View.GONE);
        }
        if (holder.spareD != null) {
            holder.spareD.setVisibility(View.GONE);
        }
        if (holder.spareC != null) {
            holder.spareC.setVisibility(View.GONE);
        }
        if (holder.spareB != null) {
            holder.spareB.setVisibility(View.GONE);
        }
        if (holder.spareE != null) {
            holder.spareE.setVisibility(View.GONE);
        }
        if (holder.spareF != null) {
            holder.spareF.setVisibility(View.GONE);
        }
        if (holder.spareL != null) {
            holder.spareL.setVisibility(View.GONE);
        }
        if (holder.spareM != null) {
            holder.spareM.setVisibility(View.GONE);
        }
        if (holder.spareN != null) {
            holder.spareN.setVisibility(View.GONE);
        }
        if (holder.spareO != null) {
            holder.spareO.setVisibility(View.GONE);
        }
        if (holder.spareP != null) {
            holder.spareP.setVisibility(View.GONE);
        }
        if (holder.spareQ != null) {
            holder.spareQ.setVisibility(View.GONE);
        }
        if (holder.spareR != null) {
            holder.spareR.setVisibility(View.GONE);
        }

        // The time is hidden by default and shown only when the rule below picks it.
        if (holder.timestampText != null) {
            holder.timestampText.setVisibility(View.GONE);
        }
        // The time views exist in every layout, since each type finds chat_timestamp and
        // wowo_send_message_time.
        if (holder.timeLayout != null) {
            holder.timeLayout.setVisibility(View.GONE);
        }
        // A row shows its time when it is more than five minutes (300000 ms) away from the row at
        // the position before it. Stamps 1000000 and 1400000 differ by 400000 and show the time;
        // 1000000 and 1200000 differ by 200000 and do not.
        if (position >= 1) {
            // The neighbour comes through getMessageAt, so the comparison can cross from the live
            // list into history.
            AbstractMessage msgPre = getMessageAt(position - 1);
            String preTimestamp = msgPre.getTimestamp();
            // Timestamps are stored as strings. Long.valueOf throws NumberFormatException if one
            // is not a whole number.
            if (Math.abs(Long.valueOf(msg.getTimestamp()) - Long.valueOf(preTimestamp)) > 5 * 60 * 1000) {
                holder.timestampText.setText(TimeFormatter.formatDateWithPeriod(CommonUtils.formatDateTimeFromString(msg.getTimestamp())));
                holder.timestampText.setVisibility(View.VISIBLE);
                holder.timeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Position 0 has no neighbour. Its time shows once history is loaded or when no newer
            // messages exist.
            if (historyLoaded || !hasNewerMessages) {
                holder.timestampText.setText(TimeFormatter.formatDateWithPeriod(CommonUtils.formatDateTimeFromString(msg.getTimestamp())));
                holder.timestampText.setVisibility(View.VISIBLE);
                holder.timeLayout.setVisibility(View.VISIBLE);
            }
        }
        // Burn-after-reading rows.
        if (itemViewType == 9) {
            // Text in both burn bubbles is capped at three fifths of the screen width.
            holder.burnLeftText.setMaxWidth(screenWidth * 3 / 5);
            holder.burnRightText.setMaxWidth(screenWidth * 3 / 5);
            //内容宽高重置
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) holder.burnLeftContent.getLayoutParams();
            // Sizes go back to wrap content because bindBurnVoiceMessage gives a recycled content
            // view a fixed width based on clip length.
            leftParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            leftParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.burnLeftContent.setLayoutParams(leftParams);
            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) holder.burnRightContent.getLayoutParams();
            rightParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            rightParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.burnRightContent.setLayoutParams(rightParams);
            // Direction 1 is an outgoing message, drawn on the right with the burn mark and the
            // own avatar.
            if (msg.getDirection() == 1) {
                holder.rightBurnHot.setVisibility(View.VISIBLE);
                holder.burnRightLayout.setVisibility(View.VISIBLE);
                holder.burnRightUserHead.setVisibility(View.VISIBLE);
                //内容为文本消息
                if (msg.getMode() == Message.Mode.text.ordinal()) {
                    // Text mode shows the text inside the right content view with its bubble
                    // background.
                    holder.burnRightContent.setVisibility(View.VISIBLE);
                    holder.burnRightContent.setBackgroundResource(R.drawable.voice_right_selector);
                    holder.burnRightText.setVisibility(View.VISIBLE);
                    holder.burnRightText.setBackground(null);
                    // The emoticon cache formats the text with the given colour, then faceManager
                    // swaps face codes for images. LinkMovementMethod makes links in it tappable.
                    holder.burnRightText.setText(faceManager.replaceFaces(activity, emoticonCache.textColor(Color.parseColor("#FFFFFF")).format(activity, msg.getMessage())));
                    holder.burnRightContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    holder.burnRightText.setMovementMethod(LinkMovementMethod.getInstance());
                } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                    // Audio mode leaves layout and playback to bindBurnVoiceMessage,
                    // right-aligned.
                    holder.burnRightContent.setVisibility(View.VISIBLE);
                    holder.burnRightContent.setBackgroundResource(R.drawable.voice_right_selector);
                    holder.burnRightContent.setGravity(Gravity.RIGHT);
                    bindBurnVoiceMessage(msg, holder);
                } else if (msg.getMode() == Message.Mode.video.ordinal()) {
                    // Video and photo burn messages show only a content background, with no text,
                    // voice icon or burn mark.
                    holder.burnRightContent.setVisibility(View.VISIBLE);
                    holder.burnRightContent.setBackgroundResource(R.drawable.burn_video_right_selector);
                    holder.burnRightVoice.setVisibility(View.GONE);
                    holder.burnRightText.setVisibility(View.GONE);
                    holder.rightBurnHot.setVisibility(View.GONE);
                    holder.burnRightText.setText("");
                } else if (msg.getMode() == Message.Mode.photo.ordinal()) {
                    holder.burnRightContent.setVisibility(View.VISIBLE);
                    holder.burnRightContent.setBackgroundResource(R.drawable.burn_photo_right_selector);
                    holder.burnRightVoice.setVisibility(View.GONE);
                    holder.burnRightText.setVisibility(View.GONE);
                    holder.rightBurnHot.setVisibility(View.GONE);
                    holder.burnRightText.setText("");
                } else if (msg.getMode() == Message.Mode.emoticon.ordinal()) {
                    // Emoticons hide the content bubble entirely and draw in the emoticon view.
                    holder.burnRightContent.setVisibility(View.GONE);
                    holder.burnRightVoice.setVisibility(View.GONE);
                    holder.burnRightText.setVisibility(View.GONE);
                    holder.rightBurnHot.setVisibility(View.GONE);
                    holder.burnRightText.setText("");
                    // bindEmoticonMessage shows the right emoticon view for direction 1.
                    bindEmoticonMessage(msg, holder);
                }
                //发送状态
                if (msg.getDeliveryStatus() == 0) {
                    //图片和视频超过5分钟视为失败
                    if (msg.getMode() == Message.Mode.photo.ordinal() || msg.getMode() == Message.Mode.video.ordinal()) {
                        // Status 0 is still sending. A photo or video more than five minutes
                        // (300000 ms of running time) past its sendTime counts as failed and shows
                        // the failure text with the general failure icon; otherwise it shows the
                        // loading text.
                        if (application.getRunningTime() - Long.valueOf(msg.getSendTime()) > 5 * 60 * 1000) {
                            // The failed state is set only on the message object. No DAO call is
                            // made here, so the stored status stays as it was.
                            msg.setDeliveryStatus(3);
                            holder.burnSendStatus.setVisibility(View.VISIBLE);
                            holder.burnSendFail.setVisibility(View.VISIBLE);
                            holder.burnSendStatus.setText(activity.getString(R.string.meet_photo_faild));
                        } else {
                            holder.burnSendStatus.setVisibility(View.VISIBLE);
                            holder.burnSendStatus.setText(activity.getString(R.string.meet_photo_loading));
                        }
                    } else {
                        // Other modes time out after 91000 ms. Sent at running time 100000, the
                        // message counts as failed from 191001 on and shows the photo failure
                        // icon; before that the spinner shows.
                        holder.burnSendStatus.setVisibility(View.GONE);
                        // getRunningTime and sendTime are compared in the same units as the 91000
                        // limit.
                        if (application.getRunningTime() - Long.valueOf(msg.getSendTime()) > 91000L) {
                            msg.setDeliveryStatus(3);
                            holder.burnSendStatus.setVisibility(View.VISIBLE);
                            holder.burnPhotoSendFail.setVisibility(View.VISIBLE);
                        } else {
                            // The spinner shows only while the message is within its time limit.
                            holder.burnSendLoading.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (msg.getDeliveryStatus() == 3) {
                    // Status 3 is failed. Photo and video show the failure text with the photo
                    // failure icon; other modes show the general failure icon with the status text
                    // hidden.
                    if (msg.getMode() == Message.Mode.photo.ordinal() || msg.getMode() == Message.Mode.video.ordinal()) {
                        holder.burnSendStatus.setVisibility(View.VISIBLE);
                        holder.burnPhotoSendFail.setVisibility(View.VISIBLE);
                        holder.burnSendStatus.setText(activity.getString(R.string.meet_photo_faild));
                    } else {
                        holder.burnSendStatus.setVisibility(View.GONE);
                        holder.burnSendFail.setVisibility(View.VISIBLE);
                        holder.burnSendStatus.setText(activity.getString(R.string.meet_photo_faild));
                    }
                    // Status 3 also hides the spinner and the voice length.
                    holder.burnSendLoading.setVisibility(View.GONE);
                    holder.burnVoiceSendLength.setVisibility(View.GONE);
                } else {
                    // Any other status counts as sent. All failure marks are hidden, and photos
                    // and videos show the sent text.
                    holder.burnSendLoading.setVisibility(View.GONE);
                    holder.burnSendFail.setVisibility(View.GONE);
                    holder.burnPhotoSendFail.setVisibility(View.GONE);
                    //添加已发送文体
                    if (msg.getMode() == Message.Mode.photo.ordinal()) {
                        // Photos and videos get the same sent text. Text, audio and emoticons show
                        // no status line.
                        holder.burnSendStatus.setVisibility(View.VISIBLE);
                        holder.burnSendStatus.setText(activity.getString(R.string.meet_photo_send_finish));
                    } else if (msg.getMode() == Message.Mode.video.ordinal()) {
                        holder.burnSendStatus.setVisibility(View.VISIBLE);
                        holder.burnSendStatus.setText(activity.getString(R.string.meet_photo_send_finish));
                    }
                }
                // The own avatar is drawn for every outgoing burn row.
                ImageDisplayHelper.displaySampledUserHead(activity, application.getLoginUser().getAvatarUrl(application), holder.burnRightUserHead);
            } else {
                // Incoming burn messages are drawn on the left. The sender's name stays hidden in
                // this branch, even in groups.
                holder.burnLeftUserHead.setVisibility(View.VISIBLE);
                holder.burnFriendName.setVisibility(View.GONE);
                holder.burnLeftLayout.setVisibility(View.VISIBLE);
                holder.leftBurnHot.setVisibility(View.VISIBLE);
                //内容类型确认
                if (msg.getMode() == Message.Mode.text.ordinal()) {
                    // Text mode hides the unheard mark and the receive status.
                    holder.burnVoiceUnlisten.setVisibility(View.GONE);
                    holder.burnReceiveStatus.setVisibility(View.GONE);
                    holder.burnLeftContent.setVisibility(View.VISIBLE);
                    holder.burnLeftContent.setBackgroundResource(R.drawable.voice_left_selector);
                    holder.burnLeftText.setVisibility(View.VISIBLE);
                    holder.burnLeftText.setBackground(null);
                    // The cap is set again on the left text inside this branch.
                    holder.burnLeftText.setMaxWidth(screenWidth * 3 / 5);
                    // Incoming text uses a different colour from outgoing text.
                    holder.burnLeftText.setText(faceManager.replaceFaces(activity, emoticonCache.textColor(Color.parseColor("#14d8a8")).format(activity, msg.getMessage())));
                    holder.burnLeftContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    holder.burnLeftText.setMovementMethod(LinkMovementMethod.getInstance());
                } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                    holder.burnReceiveStatus.setVisibility(View.GONE);
                    // Audio mode: bindBurnVoiceMessage handles layout, the unheard mark and
                    // playback, left-aligned.
                    holder.burnLeftContent.setVisibility(View.VISIBLE);
                    holder.burnLeftContent.setBackgroundResource(R.drawable.voice_left_selector);
                    holder.burnLeftContent.setGravity(Gravity.LEFT);
                    bindBurnVoiceMessage(msg, holder);
                } else if (msg.getMode() == Message.Mode.video.ordinal()) {
                    // Video mode shows only the content background and a status line.
                    holder.burnVoiceUnlisten.setVisibility(View.GONE);
                    holder.burnLeftContent.setVisibility(View.VISIBLE);
                    holder.burnLeftVoice.setVisibility(View.GONE);
                    holder.leftBurnHot.setVisibility(View.GONE);
                    holder.burnLeftText.setVisibility(View.GONE);
                    holder.burnLeftText.setText("");
                    //状态
                    holder.burnReceiveStatus.setVisibility(View.VISIBLE);
                    // Status 1 means not yet opened, and the item takes taps. Once opened, the
                    // background and text change and the view is disabled, so taps no longer reach
                    // the listener below.
                    if (msg.getDeliveryStatus() == 1) {
                        holder.burnLeftContent.setBackgroundResource(R.drawable.burn_video_left_selector);
                        holder.burnReceiveStatus.setText(activity.getString(R.string.meet_burn_recive_photo_status));
                        // Enabled state has to be set in both branches, because a recycled view
                        // may have been disabled by an opened item.
                        holder.burnLeftContent.setEnabled(true);
                    } else {
                        holder.burnLeftContent.setBackgroundResource(R.drawable.burn_video_left_read);
                        holder.burnReceiveStatus.setText(activity.getString(R.string.meet_burn_video_read));
                        holder.burnLeftContent.setEnabled(false);
                    }
                    //点击事件
                    holder.burnLeftContent.setOnClickListener(new View.OnClickListener() {

                        // Opening a video: start the viewer, then mark the message opened and send
                        // the receipt.
                        @Override
                        public void onClick(View v) {
                            // The viewer gets the local video path parsed again from the message
                            // text.
                            Intent intent = new IntentBuilder(activity, ChatBurnVideoShowActivity.class)
                                    .withBurnVideoPath(MediaMessage.getMessage(msg.getMessage()).getLocalPath())
                                    .build();
                            activity.startActivity(intent);
                            // Status 4 is written on a new thread and a redraw is posted
                            // afterwards. The read receipt is sent straight away on the tap
                            // thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The message object is updated too, so the redraw shows the
                                    // opened state without reloading.
                                    msg.setDeliveryStatus(4);
                                    application.getCoreClient().getMessageDao().updateMessageStatusById(msg.getId(), 4);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                            // 发送已读
                            chatService.sendMsgRead(msg.getId());
                        }
                    });
                } else if (msg.getMode() == Message.Mode.photo.ordinal()) {
                    // Photo mode mirrors video mode with photo backgrounds and texts.
                    holder.burnVoiceUnlisten.setVisibility(View.GONE);
                    holder.burnLeftContent.setVisibility(View.VISIBLE);
                    holder.burnLeftVoice.setVisibility(View.GONE);
                    holder.leftBurnHot.setVisibility(View.GONE);
                    holder.burnLeftText.setVisibility(View.GONE);
                    holder.burnLeftText.setText("");
                    //状态
                    holder.burnReceiveStatus.setVisibility(View.VISIBLE);
                    // Status 1 again means not yet opened.
                    if (msg.getDeliveryStatus() == 1) {
                        holder.burnLeftContent.setBackgroundResource(R.drawable.burn_photo_left_selector);
                        holder.burnReceiveStatus.setText(activity.getString(R.string.meet_burn_recive_photo_status));
                        holder.burnLeftContent.setEnabled(true);
                    } else {
                        holder.burnLeftContent.setBackgroundResource(R.drawable.burn_photo_left_read_selector);
                        holder.burnReceiveStatus.setText(activity.getString(R.string.meet_burn_photo_read));
                        holder.burnLeftContent.setEnabled(false);
                    }
                    //点击事件
                    holder.burnLeftContent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The viewer gets the local photo URI and the burn length, parsed as
                            // an Integer from the media message.
                            Intent intent = new IntentBuilder(activity, ShowBurnPhotoDetailsActivity.class)
                                    .withBurnPhoto(MediaMessage.getMessage(msg.getMessage()).getLocalUriString(),
                                            Integer.valueOf(MediaMessage.getMessage(msg.getMessage()).getBurnLength()))
                                    .build();
                            // The photo viewer starts before the status write.
                            activity.startActivity(intent);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The same status 4 write, redraw and receipt as for video.
                                    msg.setDeliveryStatus(4);
                                    application.getCoreClient().getMessageDao().updateMessageStatusById(msg.getId(), 4);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                            // 发送已读
                            chatService.sendMsgRead(msg.getId());
                        }
                    });
                } else if (msg.getMode() == Message.Mode.emoticon.ordinal()) {
                    // Emoticons hide the bubble but keep the receive status visible.
                    holder.burnVoiceUnlisten.setVisibility(View.GONE);
                    holder.burnLeftContent.setVisibility(View.GONE);
                    holder.burnLeftVoice.setVisibility(View.GONE);
                    holder.leftBurnHot.setVisibility(View.GONE);
                    holder.burnLeftText.setVisibility(View.GONE);
                    holder.burnLeftText.setText("");
                    //状态
                    holder.burnReceiveStatus.setVisibility(View.VISIBLE);
                    // bindEmoticonMessage shows the left emoticon view for incoming messages.
                    bindEmoticonMessage(msg, holder);
                }
                // Looks up the chat partner as a system account.
                SystemAccount sys = application.getCoreClient().getRosterDao().findSystemAccount(chatWithId);
                String thumbnailUrl;
                // For a positive chat id that is a known system account, its thumbnail replaces
                // the sender's own avatar.
                if (chatWithId > 0 && sys != null) {
                    thumbnailUrl = SystemAccount.getThumbPhotoUrl(sys.getAvatar1(), application);
                    ImageDisplayHelper.displaySampledUserHead(activity, thumbnailUrl, holder.burnLeftUserHead);
                } else {
                    ImageDisplayHelper.displaySampledUserHead(activity, msg.getFromUser().getAvatarUrl(application), holder.burnLeftUserHead);
                }
            }
            // Tapping the own avatar opens the personal info screen and stops the activity's
            // screenshot observer.
            holder.burnRightUserHead.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PersonalInfoActivity.class);
                    activity.startActivity(intent);
                    // The observer is stopped after the screen is started.
                    activity.unregisterScreenshotObserver();
                }
            });
            // Asks the system account DAO whether the sender's uid is a system account.
            boolean isBlocked = application.getCoreClient().getSystemAccountDao().hasSystemAccount(msg.getFromUser().getUid());
            if (msg.getFromUser().getUid() > 0 && isBlocked) {
                // Senders with a positive uid that are system accounts get no profile listener
                // from this bind and are made unfocusable.
                holder.burnLeftUserHead.setFocusable(false);
            } else {
                holder.burnLeftUserHead.setFocusable(true);
                // Everyone else opens the user profile with chat extra 2 and stops the screenshot
                // observer.
                holder.burnLeftUserHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new IntentBuilder(activity, UserInfoActivity.class).withFriendInfoId(msg.getFromUser().getUid()).build();
                        intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                        activity.startActivity(intent);
                        activity.unregisterScreenshotObserver();
                    }
                });
            }
            // Resend opens only while the chat service is connected. Otherwise a network error
            // toast shows.
            holder.burnPhotoSendFail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatService != null && chatService.isConnected()) {
                        // The confirm dialog uses the shared resend title and message strings.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.meet_chat_confirm_resend)
                                .setMessage(R.string.meet_chat_confirm_resend_msg)
                                .setPositiveButton(R.string.meet_tip_dialog_sure, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The failed message is deleted from the database first.
                                        // Only if that succeeds is its row removed and the content
                                        // sent again, chosen by mode.
                                        if (application.getCoreClient().getMessageDao().deleteMessageById(msg.getId())) {
                                            // position is the one this row was bound with.
                                            removeMessageAt(position);
                                            if (msg.getMode() == Message.Mode.photo.ordinal()) {
                                                MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                // Photos are resent as a custom message whose file
                                                // info is the local and remote path joined by a
                                                // colon, together with burn length, forward and
                                                // sfkey.
                                                String fileInfo = mediaMsg.getLocalPath() + ":" + mediaMsg.getRemotePath();
                                                activity.sendCustomMessage(msg.getId(), fileInfo, mediaMsg.getBurnLength(), mediaMsg.getForward(), mediaMsg.getSfkey());
                                            } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                                                MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                // Audio goes out as a new burn voice message with
                                                // the same file and length.
                                                activity.sendBurnVoiceMessage(mediaMsg.getLocalPath(), mediaMsg.getRecordLength());
                                            } else if (msg.getMode() == Message.Mode.video.ordinal()) {
                                                MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                // Video goes out through sendCardMessage with its
                                                // burn settings.
                                                activity.sendCardMessage(mediaMsg.getLocalPath(), mediaMsg.getBurnLength(), mediaMsg.getForward(), mediaMsg.getSfkey());
                                            } else {
                                                // Any other mode is handed to onTextDraftChanged
                                                // with the stored text.
                                                activity.onTextDraftChanged(msg.getMessage());
                                            }

                                        }
                                        // The list is refreshed and transcript mode reset whether
                                        // or not the delete worked.
                                        notifyDataSetChanged();
                                        activity.resetTranscriptMode();
                                    }
                                })
                                .setNegativeButton(R.string.meet_reg_cancel, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel dismisses only while the activity is alive.
                                        if (!activity.isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .create();
                        // The dialog is shown only if the activity is not finishing.
                        if (!activity.isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                        }
                    } else {
                        // This toast is shown when the service is missing or not connected.
                        CachedToast.showToastResId(activity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Same resend flow on the general failure icon, with one more mode: emoticons.
            holder.burnSendFail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same connection check as the photo failure icon.
                    if (chatService != null && chatService.isConnected()) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.meet_chat_confirm_resend)
                                .setMessage(R.string.meet_chat_confirm_resend_msg)
                                .setPositiveButton(R.string.meet_tip_dialog_sure, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // On this path, too, nothing is resent unless the database
                                        // delete succeeds.
                                        if (application.getCoreClient().getMessageDao().deleteMessageById(msg.getId())) {
                                            removeMessageAt(position);
                                            if (msg.getMode() == Message.Mode.photo.ordinal()) {
                                                MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                String fileInfo = mediaMsg.getLocalPath() + ":" + mediaMsg.getRemotePath();
                                                activity.sendCustomMessage(msg.getId(), fileInfo, mediaMsg.getBurnLength(), mediaMsg.getForward(), mediaMsg.getSfkey());
                                            } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                                                MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                activity.sendBurnVoiceMessage(mediaMsg.getLocalPath(), mediaMsg.getRecordLength());
                                            } else if (msg.getMode() == Message.Mode.video.ordinal()) {
                                                MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                activity.sendCardMessage(mediaMsg.getLocalPath(), mediaMsg.getBurnLength(), mediaMsg.getForward(), mediaMsg.getSfkey());
                                            } else if (msg.getMode() == Message.Mode.emoticon.ordinal()) {
                                                EmoticonMessage emoticonMessage = EmoticonMessage.getMessage(msg.getMessage());
                                                // An emoticon is parsed again from the stored text
                                                // and passed to onEmoticonMessageReceived with true.
                                                activity.onEmoticonMessageReceived(emoticonMessage, true);
                                            } else {
                                                activity.onTextDraftChanged(msg.getMessage());
                                            }

                                        }
                                        notifyDataSetChanged();
                                        activity.resetTranscriptMode();
                                    }
                                })
                                .setNegativeButton(R.string.meet_reg_cancel, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!activity.isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .create();
                        if (!activity.isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                        }
                    } else {
                        CachedToast.showToastResId(activity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (itemViewType == 10) {
            // Screenshot notices name the other side when incoming and use the self text when
            // outgoing.
            holder.screenshotTipText.setVisibility(View.VISIBLE);
            // Direction 0 marks the other side taking the screenshot.
            if (msg.getDirection() == 0) {
                holder.screenshotTipText.setText(activity.getString(R.string.meet_burn_screen_shot_friend, User.getDisplayName(msg.getFromUser())));
            } else {
                holder.screenshotTipText.setText(activity.getString(R.string.meet_burn_screen_shot_self));
            }
        } else if (itemViewType == 3) {
            // Location rows choose the own or the other side's set of views by direction.
            if (msg.getDirection() == 1) {
                bindLocationSendMessage(msg, holder);
            } else {
                bindLocationReceiveMessage(msg, holder);
            }
            // The resend dialog is attached to the failure icon for both directions, but only the
            // sending side makes it visible.
            holder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatService != null && chatService.isConnected()) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.meet_chat_confirm_resend)
                                .setMessage(R.string.meet_chat_confirm_resend_msg)
                                .setPositiveButton(R.string.meet_tip_dialog_sure, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Group messages are deleted through the group DAO call
                                        // and single-chat messages through the other one.
                                        if ((chatType == 1 || chatType == 2)
                                                ? application.getCoreClient().getMessageDao().deleteGroupMessageById(msg.getId())
                                                : application.getCoreClient().getMessageDao().deleteMessageById(msg.getId())) {
                                            // The row is removed by its bound position before the
                                            // new message is sent.
                                            removeMessageAt(position);
                                            if (Message.Mode.location.ordinal() == msg.getMode()) {
                                                LocationMessage locationMsg = LocationMessage.getMessage(msg.getMessage());
                                                // The same coordinates, address and local map URI
                                                // are sent again as a new location message.
                                                activity.sendLocationMessage(locationMsg.getLat(), locationMsg.getLon(), locationMsg.getAddress(), locationMsg.getMapLocalUri());
                                            }
                                        }
                                        // Refresh and transcript reset run even when the delete
                                        // fails.
                                        notifyDataSetChanged();
                                        activity.resetTranscriptMode();
                                    }
                                })
                                .setNegativeButton(R.string.meet_reg_cancel, new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!activity.isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .create();
                        if (!activity.isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                        }
                    } else {
                        CachedToast.showToastResId(activity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (itemViewType == 4) {
            // Incoming phone requests are fully handled in bindAskPhoneMessage.
            bindAskPhoneMessage(msg, holder);
        } else if (itemViewType == 5) {
            // Own unanswered requests show a fixed tip string. No data from the message is used.
            if (holder.askTelTipText != null) {
                holder.askTelTipText.setVisibility(View.VISIBLE);
                holder.askTelTipText.setText(activity.getString(R.string.meet_chat_msg_apply_change_tel_mine));
            }
        } else if (itemViewType == 6) {
            // Accepted requests are fully handled in bindAskPhoneAcceptMessage.
            bindAskPhoneAcceptMessage(msg, holder);
        } else {
            //重发和发送成功已经失败等状态隐藏掉
            holder.receiveStatusText.setVisibility(View.GONE);
            // General chat rows: status marks, system layout, voice, photo and text parts are
            // hidden before the message picks what to show.
            holder.sendStatusText.setVisibility(View.GONE);
            holder.sendFailIcon.setVisibility(View.GONE);
            holder.photoSendFailIcon.setVisibility(View.GONE);
            holder.sendLoadingBar.setVisibility(View.GONE);
            //系统消息
            holder.systemMessageLayout.setVisibility(View.GONE);
            // 语音
            holder.voiceSendLength.setVisibility(View.GONE);
            holder.voiceAcceptLength.setVisibility(View.GONE);
            holder.rightVoiceIcon.setVisibility(View.GONE);
            holder.rightPhotoView.setVisibility(View.GONE);
            holder.rightMessageText.setVisibility(View.GONE);
            holder.leftMessageText.setVisibility(View.GONE);
            holder.leftVoiceIcon.setVisibility(View.GONE);
            holder.rightMessageLayout.setVisibility(View.GONE);
            holder.leftMessageLayout.setVisibility(View.GONE);
            holder.friendNameText.setVisibility(View.GONE);
            holder.leftPhotoView.setVisibility(View.GONE);
            //未听标识
            holder.voiceUnlistenIcon.setVisibility(View.GONE);
            //消息事件
            holder.leftMessageContent.setOnClickListener(null);
            // Old bubble tap handlers are cleared, so a recycled row does not keep the voice tap
            // of the message it showed before.
            holder.rightMessageContent.setOnClickListener(null);
            //内容宽高
            holder.rightMessageText.setMaxWidth(screenWidth * 3 / 5);
            // Both text views are capped at three fifths of the screen width.
            holder.leftMessageText.setMaxWidth(screenWidth * 3 / 5);
            // Bubble sizes go back to wrap content because bindVoiceMessage sets a fixed width on
            // these views.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftMessageContent.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.leftMessageContent.setLayoutParams(params);
            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) holder.rightMessageContent.getLayoutParams();
            rightParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            rightParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.rightMessageContent.setLayoutParams(rightParams);
            //单聊模式系统消息显示
            if ((chatType == 0) && (user != null) && (msg.getType() == 1)) {
                // In single chat with a known partner, type 1 is a system line.
                String content = msg.getMessage();
                // Each literal TA in it is replaced by the partner's display name, unless the
                // re-apply string ends with the content.
                if ((content != null) && !activity.getString(R.string.meet_chat_reapply_friend_msg).endsWith(content)) {
                    content = content.replace("TA", User.getDisplayName(user));
                }
                holder.systemMessageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageText.setText(content);
                // The system line may contain links, which LinkMovementMethod makes tappable.
                holder.systemMessageText.setMovementMethod(LinkMovementMethod.getInstance());
            } else if ((chatType == 0) && (user != null) && (msg.getType() == 5)) {
                // Type 5 always shows the re-apply string from resources.
                String content = activity.getString(R.string.meet_chat_reapply_friend_msg);
                // A string always ends with itself, so the replace step is skipped and the text
                // shows exactly as stored.
                if ((content != null) && !activity.getString(R.string.meet_chat_reapply_friend_msg).endsWith(content)) {
                    content = content.replace("TA", User.getDisplayName(user));
                }
                holder.systemMessageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageText.setText(content);

            } else if ((chatType == 1 || chatType == 2)
                    && msg.getType() == 3) {
                // In groups, type 3 is a system line. Each literal TA becomes the sender's display
                // name.
                String content = msg.getMessage();
                if (content != null) {
                    // A null content skips the replacement and sets null text.
                    content = content.replace("TA", User.getDisplayName(msg.getFromUser()));
                }
                holder.systemMessageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageText.setText(content);
            } else {
                // Anything else is a normal bubble: direction 1 on the right with the own avatar,
                // otherwise on the left.
                if (msg.getDirection() == 1) {
                    // The right layout is shown first, and the mode then decides which parts
                    // inside it appear.
                    holder.rightMessageLayout.setVisibility(View.VISIBLE);
                    holder.sendStatusText.setVisibility(View.GONE);
                    //内容为文本消息
                    if (msg.getMode() == Message.Mode.text.ordinal()) {
                        // Text mode shows the right bubble with its background.
                        holder.rightMessageContent.setVisibility(View.VISIBLE);
                        holder.rightMessageContent.setBackgroundResource(R.drawable.voice_right_selector);
                        holder.rightMessageText.setVisibility(View.VISIBLE);
                        // Outgoing text uses the light colour, then face codes become images.
                        holder.rightMessageText.setText(faceManager.replaceFaces(activity, emoticonCache.textColor(Color.parseColor("#FFFFFF")).format(activity, msg.getMessage())));
                        holder.rightMessageContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        holder.rightMessageText.setMovementMethod(LinkMovementMethod.getInstance());
                    } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                        // Audio mode leaves sizing and playback to bindVoiceMessage.
                        holder.rightMessageContent.setVisibility(View.VISIBLE);
                        holder.rightMessageContent.setBackgroundResource(R.drawable.voice_right_selector);
                        holder.rightMessageContent.setGravity(Gravity.RIGHT);
                        bindVoiceMessage(msg, holder);
                    } else if (msg.getMode() == Message.Mode.photo.ordinal()) {
                        // Photos draw in the photo view instead of the text bubble.
                        holder.rightMessageContent.setVisibility(View.GONE);

                        // The receive status is turned on for outgoing photos.
                        holder.receiveStatusText.setVisibility(View.VISIBLE);
                        bindPhotoMessage(msg, holder);
                    } else if (msg.getMode() == Message.Mode.location.ordinal()) {
                        // Location mode normally gets view type 3. In this layout the location
                        // views are not found, so the holder field used here is null.
                        holder.mineLocationLayout.setBackgroundResource(R.drawable.meet_chat_right);
                        holder.mineLocationLayout.setGravity(Gravity.CENTER);
                        bindLocationSendMessage(msg, holder);
                    } else if (msg.getMode() == Message.Mode.emoticon.ordinal()) {
                        // Emoticons hide the text bubble and show the right emoticon view.
                        holder.rightMessageContent.setVisibility(View.GONE);
                        holder.rightMessageText.setVisibility(View.GONE);
                        holder.rightEmoticonView.setVisibility(View.VISIBLE);
                        bindEmoticonMessage(msg, holder);
                    }
                    //发送状态
                    if (msg.getDeliveryStatus() == 0) {
                        // Status 0 is sending, and the status text stays hidden.
                        holder.sendStatusText.setVisibility(View.GONE);
                        if (msg.getMode() == Message.Mode.photo.ordinal()) {
                            // A photo more than five minutes (300000 ms) past its sendTime counts
                            // as failed on the message object and shows the general failure icon;
                            // younger photos rely on the overlay from bindPhotoMessage.
                            if (application.getRunningTime() - Long.valueOf(msg.getSendTime()) > 5 * 60 * 1000) {
                                msg.setDeliveryStatus(3);
                                holder.sendFailIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Other modes count as failed after 91000 ms and show the photo
                            // failure icon. Sent at 100000, a text fails from 191001 on.
                            if (application.getRunningTime() - Long.valueOf(msg.getSendTime()) > 91000L) {
                                msg.setDeliveryStatus(3);
                                holder.photoSendFailIcon.setVisibility(View.VISIBLE);
                            } else {
                                // The spinner shows while a non-photo message is within its 91000
                                // ms limit.
                                holder.sendLoadingBar.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (msg.getDeliveryStatus() == 3) {
                        // Status 3 is failed. Non-photo messages use the general icon and photos
                        // the photo icon.
                        if (msg.getMode() != Message.Mode.photo.ordinal()) {
                            holder.sendFailIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.photoSendFailIcon.setVisibility(View.VISIBLE);
                        }
                        // Status 3 also hides the spinner and the voice length.
                        holder.sendLoadingBar.setVisibility(View.GONE);
                        holder.voiceSendLength.setVisibility(View.GONE);
                    } else {
                        // Any other status counts as delivered, and every failure mark is hidden.
                        holder.sendFailIcon.setVisibility(View.GONE);
                        holder.sendLoadingBar.setVisibility(View.GONE);
                        holder.photoSendFailIcon.setVisibility(View.GONE);
                    }
                    // The own avatar is loaded on every bind of an outgoing bubble.
                    ImageDisplayHelper.displaySampledUserHead(activity, application.getLoginUser().getAvatarUrl(application), holder.rightUserHead);
                } else {
                    //group头像名字显示
                    if (msg.getType() == 2) {
                        // Type 2 marks a group member's message, so the name shows above the
                        // bubble.
                        holder.friendNameText.setVisibility(View.VISIBLE);
                        holder.friendNameText.setText(User.getDisplayName(msg.getFromUser()));
                    } else {
                        holder.friendNameText.setVisibility(View.GONE);
                    }
                    // The left layout always shows for incoming bubbles.
                    holder.leftMessageLayout.setVisibility(View.VISIBLE);
                    //内容为文本消息
                    if (msg.getMode() == Message.Mode.text.ordinal()) {
                        // Text mode shows the left bubble with its background.
                        holder.leftMessageContent.setVisibility(View.VISIBLE);
                        holder.leftMessageContent.setBackgroundResource(R.drawable.voice_left_selector);
                        holder.leftMessageText.setVisibility(View.VISIBLE);
                        // The left text cap is set again inside this branch.
                        holder.leftMessageText.setMaxWidth(screenWidth * 3 / 5);
                        // Incoming text uses a different colour from outgoing text.
                        holder.leftMessageText.setText(faceManager.replaceFaces(activity, emoticonCache.textColor(Color.parseColor("#14d8a8")).format(activity, msg.getMessage())));
                        holder.leftMessageContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        holder.leftMessageText.setMovementMethod(LinkMovementMethod.getInstance());
                    } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                        // Audio mode: bindVoiceMessage sizes the bubble and sets playback.
                        holder.leftMessageContent.setVisibility(View.VISIBLE);
                        holder.leftMessageContent.setBackgroundResource(R.drawable.voice_left_selector);
                        holder.leftMessageContent.setGravity(Gravity.LEFT);
                        bindVoiceMessage(msg, holder);
                    } else if (msg.getMode() == Message.Mode.photo.ordinal()) {
                        // Photos draw in the left photo view.
                        holder.leftMessageContent.setVisibility(View.GONE);
                        bindPhotoMessage(msg, holder);
                    } else if (msg.getMode() == Message.Mode.emoticon.ordinal()) {
                        // Emoticons draw in the left emoticon view.
                        holder.leftMessageContent.setVisibility(View.GONE);
                        holder.leftEmoticonView.setVisibility(View.VISIBLE);
                        bindEmoticonMessage(msg, holder);
                    }
                    // The sender's avatar is loaded on every bind of an incoming bubble.
                    ImageDisplayHelper.displaySampledUserHead(activity, msg.getFromUser().getAvatarUrl(application), holder.leftUserHead);
                }
                // Resend from the photo failure icon. It also runs the general icon's flow, except
                // for show mode with category 5.
                holder.photoSendFailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The resend dialog opens only while the chat service is connected.
                        if (chatService != null && chatService.isConnected()) {
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.meet_chat_confirm_resend)
                                    .setMessage(R.string.meet_chat_confirm_resend_msg)
                                    .setPositiveButton(R.string.meet_tip_dialog_sure, new Dialog.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Photos of category 3 or 4 are resent as file
                                            // messages by id, and nothing is deleted first.
                                            if ((Message.Mode.photo.ordinal() == msg.getMode())
                                                    && (msg.getCategory() == 3 || msg.getCategory() == 4)) {
                                                // Groups use the burn file call with groupchat.
                                                // Single chat uses the file call with chat.
                                                if ((chatType == 1 || chatType == 2)) {
                                                    activity.sendBurnFileMessage(String.valueOf(chatWithId), "groupchat", msg.getId());
                                                } else {
                                                    activity.sendFileMessage(String.valueOf(chatWithId), "chat", msg.getId());
                                                }
                                            } else {
                                                // Every other message is deleted through the DAO for
                                                // its chat type, and only a successful delete leads
                                                // to a resend.
                                                if ((chatType == 1 || chatType == 2)
                                                        ? application.getCoreClient().getMessageDao().deleteGroupMessageById(msg.getId())
                                                        : application.getCoreClient().getMessageDao().deleteMessageById(msg.getId())) {
                                                    // The row is removed using the position this row was
                                                    // bound with.
                                                    removeMessageAt(position);
                                                    if (Message.Mode.photo.ordinal() == msg.getMode()) {
                                                        MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                        // Photos go out as a one-element batch, show mode as
                                                        // a single photo, and audio as a new voice message.
                                                        activity.sendPhotos(new AlbumPhoto[]{new AlbumPhoto(mediaMsg.getLocalPath(), mediaMsg.getRemotePath())});
                                                    } else if (Message.Mode.show.ordinal() == msg.getMode()) {
                                                        MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                        activity.sendPhoto(new AlbumPhoto(mediaMsg.getLocalPath(), mediaMsg.getRemotePath()));
                                                    } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                                                        MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                        // Voice messages reuse the stored local path and
                                                        // length.
                                                        activity.sendVoiceMessage(mediaMsg.getLocalPath(), mediaMsg.getRecordLength());
                                                    } else {
                                                        // Any other mode goes back out as text.
                                                        activity.onTextMessageSent(msg.getMessage());
                                                    }
                                                }
                                            }
                                            // Refresh and transcript reset run whatever the
                                            // outcome.
                                            notifyDataSetChanged();
                                            activity.resetTranscriptMode();
                                        }
                                    })
                                    .setNegativeButton(R.string.meet_reg_cancel, new Dialog.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!activity.isFinishing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                                    .create();
                            // The dialog is shown only while the activity is alive and the dialog
                            // is not already showing.
                            if (!activity.isFinishing() && !dialog.isShowing()) {
                                dialog.show();
                            }
                        } else {
                            CachedToast.showToastResId(activity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Resend from the general failure icon.
                holder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chatService != null && chatService.isConnected()) {
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.meet_chat_confirm_resend)
                                    .setMessage(R.string.meet_chat_confirm_resend_msg)
                                    .setPositiveButton(R.string.meet_tip_dialog_sure, new Dialog.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Photos of category 3 or 4 are resent as file
                                            // messages, as on the photo icon.
                                            if ((Message.Mode.photo.ordinal() == msg.getMode())
                                                    && (msg.getCategory() == 3 || msg.getCategory() == 4)) {
                                                if ((chatType == 1 || chatType == 2)) {
                                                    activity.sendBurnFileMessage(String.valueOf(chatWithId), "groupchat", msg.getId());
                                                } else {
                                                    activity.sendFileMessage(String.valueOf(chatWithId), "chat", msg.getId());
                                                }
                                            } else if (Message.Mode.show.ordinal() == msg.getMode() && msg.getCategory() == 5) {
                                                // Show-mode messages of category 5 are not deleted.
                                                MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                // The activity is told through onTimedMessageAcked
                                                // with the login uid, the chat partner and the file
                                                // name.
                                                activity.onTimedMessageAcked(application.getLoginUser().getUid(), chatWithId, mediaMsg.getFileName());
                                            } else {
                                                // Everything else is deleted and resent by mode.
                                                if ((chatType == 1 || chatType == 2)
                                                        ? application.getCoreClient().getMessageDao().deleteGroupMessageById(msg.getId())
                                                        : application.getCoreClient().getMessageDao().deleteMessageById(msg.getId())) {
                                                    removeMessageAt(position);
                                                    if (Message.Mode.photo.ordinal() == msg.getMode()) {
                                                        MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                        activity.sendPhotos(new AlbumPhoto[]{new AlbumPhoto(mediaMsg.getLocalPath(), mediaMsg.getRemotePath())});
                                                    } else if (Message.Mode.show.ordinal() == msg.getMode()) {
                                                        MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                        activity.sendPhoto(new AlbumPhoto(mediaMsg.getLocalPath(), mediaMsg.getRemotePath()));
                                                    } else if (msg.getMode() == Message.Mode.audio.ordinal()) {
                                                        MediaMessage mediaMsg = MediaMessage.getMessage(msg.getMessage());
                                                        activity.sendVoiceMessage(mediaMsg.getLocalPath(), mediaMsg.getRecordLength());
                                                    } else if (msg.getMode() == Message.Mode.emoticon.ordinal()) {
                                                        EmoticonMessage emoticonMessage = EmoticonMessage.getMessage(msg.getMessage());
                                                        // Emoticons are parsed again and passed on with
                                                        // false, where the burn row passes true.
                                                        activity.onEmoticonMessageReceived(emoticonMessage, false);
                                                    } else {
                                                        activity.onTextMessageSent(msg.getMessage());
                                                    }
                                                }
                                            }
                                            // Refresh and reset run whatever the outcome.
                                            notifyDataSetChanged();
                                            activity.resetTranscriptMode();
                                        }
                                    })
                                    .setNegativeButton(R.string.meet_reg_cancel, new Dialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!activity.isFinishing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                                    .create();
                            if (!activity.isFinishing() && !dialog.isShowing()) {
                                dialog.show();
                            }
                        } else {
                            CachedToast.showToastResId(activity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                //左侧头像点击事件
                holder.leftUserHead.setOnClickListener(new View.OnClickListener() {

                    // Left avatar taps.
                    @Override
                    public void onClick(View v) {
                        // In group chat only senders with a positive uid open a screen. The roster
                        // decides between add-friend search and profile, and the screenshot
                        // observer is stopped.
                        if ((chatType == 1 || chatType == 2)) {
                            // Senders with a uid of 0 or less get no action from this tap.
                            if (msg.getFromUser().getUid() > 0) {
                                if (application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), msg.getFromUser().getUid())
                                        != RosterPacket.ItemType.both.ordinal()) {
                                    Intent intent = new IntentBuilder(activity, SearchFriendAddActivity.class)
                                            .withFriendInfoId(msg.getFromUser().getUid())
                                            .build();
                                    activity.startActivity(intent);
                                    activity.unregisterScreenshotObserver();
                                } else {
                                    Intent intent = new IntentBuilder(activity, UserInfoActivity.class).withFriendInfoId(msg.getFromUser().getUid()).build();
                                    intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                                    activity.startActivity(intent);
                                    activity.unregisterScreenshotObserver();
                                }
                            }
                        } else {
                            // In single chat the left avatar always opens the partner's profile,
                            // without a chat extra.
                            Intent intent = new IntentBuilder(activity, UserInfoActivity.class).withFriendInfoId(chatWithId).build();
                            activity.startActivity(intent);
                        }
                    }
                });
                // 群聊左侧用户头像
                if (chatType == 1 || chatType == 2) {
                    // In groups a long press on a member's avatar resets transcript mode and calls
                    // onVoiceRecordStarted with that member's nickname and uid.
                    holder.leftUserHead.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            if (msg.getFromUser() != null) {
                                activity.resetTranscriptMode();
                                activity.onVoiceRecordStarted(msg.getFromUser().getNickname(), msg.getFromUser().getUid(), true);
                            }
                            return true;
                        }

                    });
                }
                // 左侧文件
                holder.leftPhotoView.setOnLongClickListener(new View.OnLongClickListener() {

                    // Long press on an incoming photo opens the save/forward popup titled with the
                    // sender's name.
                    @Override
                    public boolean onLongClick(View v) {
                        showSharePictureDialog(false, msg);
                        return true;
                    }
                });
                // Tapping the own avatar opens the personal info screen and stops the screenshot
                // observer.
                holder.rightUserHead.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PersonalInfoActivity.class);
                        activity.startActivity(intent);
                        // The observer is stopped after the screen starts.
                        activity.unregisterScreenshotObserver();
                    }
                });
                // 右侧文件
                holder.rightPhotoView.setOnLongClickListener(new View.OnLongClickListener() {

                    // Long press on an outgoing photo opens the same popup titled with the login
                    // user's name.
                    @Override
                    public boolean onLongClick(View v) {
                        showSharePictureDialog(true, msg);
                        return true;
                    }
                });
                // 左侧文本
                final ViewHolder finalHolder = holder;
                // The long-press handlers read the text through finalHolder, a final copy of this
                // row's holder that anonymous classes can capture.
                holder.leftMessageText.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Tags the long-pressed text view with the value 1.
                        v.setTag(1);
                        String text = finalHolder.leftMessageText.getText().toString();
                        showCopyDialog(text);
                        // Returning false reports the long press as not consumed, so the view's
                        // own long-press handling can still run after the popup opens.
                        return false;
                    }
                });

                // The same copy popup for outgoing text.
                holder.rightMessageText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.setTag(1);
                        String text = finalHolder.rightMessageText.getText().toString();
                        showCopyDialog(text);
                        // Not consumed, as on the left side.
                        return false;
                    }
                });
                // Tapping a photo opens the detail screen with the message id, the chat id, and
                // chat or groupchat as its chat type.
                holder.rightPhotoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The detail screen gets ids only, not the image path.
                        Intent intent = new Intent(activity, ChatPhotoDetailActivity.class);
                        intent.putExtra("msgId", msg.getId());
                        intent.putExtra("chatId", chatWithId);
                        // Both group values map to groupchat.
                        if (chatType == 1 || chatType == 2) {
                            intent.putExtra("chatType", "groupchat");
                        } else {
                            intent.putExtra("chatType", "chat");
                        }
                        activity.startActivity(intent);

                    }
                });
                // Incoming photos open the same detail screen.
                holder.leftPhotoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ChatPhotoDetailActivity.class);
                        intent.putExtra("msgId", msg.getId());
                        intent.putExtra("chatId", chatWithId);

                        if (chatType == 1 || chatType == 2) {
                            intent.putExtra("chatType", "groupchat");
                        } else {
                            intent.putExtra("chatType", "chat");
                        }
                        activity.startActivity(intent);
                    }
                });
            }
        }

        // The returned view carries its holder tag for the next reuse.
        return convertView;

    }

    /**
     * Shows a small popup with a copy action for the given text. Tapping outside closes it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showCopyDialog(final String text) {
        // The layout is inflated with no parent and set as the dialog's view.
        copyDialogView = LayoutInflater.from(activity).inflate(R.layout.meet_copy_dialog, null);
        // Each call builds a new dialog and replaces the stored one.
        copyDialog = new AlertDialog.Builder(activity).setView(copyDialogView).create();
        // show() runs before findViewById, since the dialog's content is in place only once it is
        // shown.
        copyDialog.show();
        // Touches outside the popup cancel it.
        copyDialog.setCanceledOnTouchOutside(true);

        // The title and copy row are found in the shown dialog.
        TextView name = (TextView) copyDialog.findViewById(R.id.meet_user_name);
        LinearLayout copy = (LinearLayout) copyDialog.findViewById(R.id.meet_copy);
        // The title is fixed text, not a string resource.
        name.setText("操作选项");

        // Tapping copy writes the trimmed text and closes the popup.
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies through the system clipboard service.
                ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The text is copied only on versions above Honeycomb. The popup closes either
                // way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                    clip.setText(text.toString().trim());
                // Dismissal does not depend on the version check.
                copyDialog.dismiss();
            }

        });
    }

    /**
     * 保存或转发图片
     *
     * @param isSelf
     */
    public void showSharePictureDialog(boolean isSelf, final AbstractMessage msg) {
        // Shows a popup that saves the photo through SavePictureTask or forwards it through the
        // forward screen. isSelf picks whose name is the title.
        sharePictureView = LayoutInflater.from(activity).inflate(R.layout.meet_dialog_share_picture, null);
        // Each call builds a new dialog and replaces the stored one.
        shareDialog = new AlertDialog.Builder(activity).setView(sharePictureView).create();
        shareDialog.show();
        // Touches outside cancel the popup.
        shareDialog.setCanceledOnTouchOutside(true);
        TextView name = (TextView) sharePictureView.findViewById(R.id.wemeet_user_name);
        TextView save = (TextView) sharePictureView.findViewById(R.id.wemeet_picture_save);
        TextView forwarding = (TextView) sharePictureView.findViewById(R.id.wemeet_picture_forwarding);
        // Own photos show the login user's display name, and other photos show the sender's.
        if (isSelf) {
            name.setText(User.getDisplayName(application.getLoginUser()));
        } else {
            name.setText(User.getDisplayName(msg.getFromUser()));
        }
        // Saving closes the popup first, then starts a fresh SavePictureTask.
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissal is skipped while the activity is finishing.
                if (!activity.isFinishing()) {
                    shareDialog.dismiss();
                }
                // The save starts from the photo's origin URI as AbstractMessage reports it for
                // this message.
                String thumbUri = AbstractMessage.getCurrentOriginPhotoUri(msg, application);
                // An earlier save still running is cancelled.
                if (savePictureTask != null) {
                    savePictureTask.cancel(true);
                }
                // The task is built on the activity.
                savePictureTask = new SavePictureTask(activity);
                // Category 3 or 4 sets repost, which makes SavePictureTask look outgoing photos up
                // in the disk cache instead of opening the path.
                savePictureTask.execute(new Request().addParam("path", thumbUri).addParam("direction", msg.getDirection())
                        .addParam("repost", msg.getCategory() == 4 || msg.getCategory() == 3));
            }
        });
        // Forwarding closes the popup and opens the recent-chats forward screen.
        forwarding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!activity.isFinishing()) {
                    shareDialog.dismiss();
                }
                // Only the message id and the source chat kind are passed, in a bundle.
                int msgId = msg.getId();
                Bundle bundle = new Bundle();
                bundle.putInt("msgId", msgId);
                // chatType 0 is chat. Both group values are groupchat.
                bundle.putString("fromType", (chatType == 0 ? "chat" : "groupchat"));
                // The bundle travels under the photoMessage extra.
                Intent intent = new Intent(activity, MessageForwardRecentActivity.class);
                intent.putExtra("photoMessage", bundle);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * One holder type serves every layout. getView fills only the fields of the layout it
     * inflated; the rest stay null, which is why the hiding code checks each field for null.
     */
    public static class ViewHolder {
        /**
         * Location fields are filled only for view type 3.
         */
        public TextView locationFriendName;
        public ImageView friendMapImage;
        public RelativeLayout friendLocationLayout;
        public ProgressBar friendProgressBar;
        public ImageView mineAvatar;
        public ImageView mineMapImage;
        public TextView locationAddressText;
        public RelativeLayout mineLocationLayout;
        public ProgressBar mineProgressBar;
        public TextView timestampText;
        public TextView leftMessageText;
        public TextView rightMessageText;
        public TextView systemMessageText;
        public RelativeLayout timeLayout;
        public RelativeLayout rightMessageLayout;
        public RelativeLayout leftMessageLayout;
        public RelativeLayout systemMessageLayout;
        /**
         * These fields are private, but the adapter can still use them because the holder is
         * nested in it.
         */
        private ImageView leftUserHead;
        private ImageView rightUserHead;
        private ImageView voiceUnlistenIcon;
        private ImageView sendFailIcon;
        private ImageView photoSendFailIcon;
        private ProgressBar sendLoadingBar;
        private TextView receiveStatusText;
        private TextView sendStatusText;
        private TextView voiceAcceptLength;
        private TextView burnRightText;
        private TextView burnSendStatus;
        private TextView burnReceiveStatus;
        private TextView burnSystemText;
        private TextView burnFriendName;
        private TextView burnVoiceAcceptLength;
        private TextView burnVoiceSendLength;
        private TextView screenshotTipText;
        private RelativeLayout askPhoneComingLayout;
        private ImageView askPhoneUserImage;
        private TextView askPhoneDeclineText;
        private TextView askPhoneAcceptText;
        private TextView askPhoneIgnoreText;
        private TextView askTelTipText;
        private RelativeLayout acceptPhoneLayout;
        private RelativeLayout callPhoneLayout;
        private RelativeLayout collectPhoneLayout;
        private ImageView acceptPhoneUserImage;
        private TextView acceptPhoneNumberText;
        private TextView voiceSendLength;
        private ChatImageView rightPhotoView;
        private ChatImageView leftPhotoView;
        private ImageView rightEmoticonView;
        private ImageView leftEmoticonView;
        private ImageView rightVoiceIcon;
        private ImageView leftVoiceIcon;
        private RelativeLayout leftMessageContent;
        private RelativeLayout rightMessageContent;
        private TextView friendNameText;
        /**
         * Burn fields are filled only for view type 9.
         */
        private ImageView burnRightUserHead;
        private ImageView rightBurnHot;
        private ImageView leftBurnHot;
        private ImageView burnLeftUserHead;
        private ImageView burnLeftVoice;
        private ImageView burnRightVoice;
        private ImageView burnVoiceUnlisten;
        private ImageView burnSendFail;
        private ImageView burnPhotoSendFail;
        private ProgressBar burnSendLoading;
        private RelativeLayout burnLeftContent;
        private RelativeLayout burnRightContent;
        private RelativeLayout burnLeftLayout;
        private RelativeLayout burnRightLayout;
        private RelativeLayout burnSystemLayout;
        private TextView burnLeftText;

        // spare slots: never bound by this adapter, only hidden in getView
        public ImageView spareA;
        /**
         * Like spareA, these are never assigned, so they stay null.
         */
        public ImageView spareB;
        public TextView spareC;
        public TextView spareD;
        public RelativeLayout spareE;
        public TextView spareF;
        public ImageView spareG;
        public ImageView spareH;
        public TextView spareI;
        public TextView spareJ;
        public RelativeLayout spareK;
        public ImageView spareL;
        public ImageView spareM;
        public TextView spareN;
        public TextView spareO;
        public TextView spareP;
        public RelativeLayout spareQ;
        public TextView spareR;
        public ImageView spareS;
        public ImageView spareT;
        public TextView spareU;
        public TextView spareV;
        public TextView spareW;
        public RelativeLayout spareX;

        public ImageView friendAvatar;//对方头像
        public TextView friendAddressText;//对方位置
    }
}
