/*
 * Turns two lists of chat messages into the rows of a ListView, for a one-to-one chat (mode 0) or
 * a group chat (mode 1 or 2). getView asks getItemViewType which row layout a message needs,
 * inflates that layout once per recycled view and keeps its widgets in a ViewHolder, hides
 * whatever the previous binding left visible, decides whether to show a timestamp, then hands the
 * message to a binder for text, voice, photo, emoticon, location or phone-request content. The
 * binders attach click handlers that play voice through AudioPlayer, open profile and detail
 * screens, resend failed messages through the chat activity, and start the accept, decline and
 * save-photo tasks. The id of the playing voice message, the current player and one running
 * instance of each task are shared by all rows; callers fill the message lists and must then call
 * notifyDataSetChanged themselves.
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

/**
 * Rows come from latestMessages and historyMessages together, read from the end of each list, so
 * position 0 is the last element of latestMessages. The adapter holds the chat activity and calls
 * back into it to resend, forward and pick content, so it lives only as long as that screen.
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * Guards writes to playingMessageId, which happen both on the click handler and inside
     * AudioPlayer callbacks that may run off the main thread.
     */
    private static final Object LOCK = new Object();

    // 0 单聊，1、2 群聊
    private int mode = 0;

    /**
     * Id of the voice message whose playback is running, or 0 when nothing plays; rows compare it
     * with their message id to decide whether the voice animation runs.
     */
    private int playingMessageId = 0;
    /**
     * The player created by the latest voice click; it is stopped before a new one is made, so at
     * most one player started here sounds at a time.
     */
    protected AudioPlayer audioPlayer;

    /**
     * Screen width in pixels, read once in the constructor and used to cap text bubbles at three
     * fifths of the screen.
     */
    private int screenWidth = 0;

    /**
     * Together with historyMode, decides whether the row at position 0 shows its timestamp: it is
     * shown when timeAlwaysShown is true or historyMode is false.
     */
    private boolean timeAlwaysShown = false;
    /**
     * In history mode the first row hides its timestamp unless timeAlwaysShown is set; later rows
     * are not affected.
     */
    private boolean historyMode = false;

    //for message
    private List<AbstractMessage> latestMessages = new ArrayList<>();
    /**
     * historyMessages is replaced by reference through setHistoryMessages, while latestMessages is
     * only cleared or appended to; getMessageAt reads latestMessages first and falls back to
     * historyMessages.
     */
    private List<AbstractMessage> historyMessages = new ArrayList<>();

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Memory-only options for chat photos, which are local files; built in initDisplayOptions from
     * the constructor.
     */
    private DisplayImageOptions photoOptions;
    /**
     * Options for static map snapshots, which are fetched from a URL and therefore also cached on
     * disk.
     */
    private DisplayImageOptions mapOptions;
    private static ImageLoadingListener fadeInListener = new FadeInDisplayListener();

    /**
     * Resend handlers check isConnected on this before offering a resend; when it is null they
     * show the network error toast instead.
     */
    protected ChatServerAdapter selectionListener;

    private AbstractChatActivity chatActivity;
    private WeMeetApplication app;
    /**
     * Filled only in mode 0; system-message text and the phone-accept row read the peer's display
     * name and telephone from it.
     */
    private User remoteUser;
    private long chatId;
    private Group group;

    protected EmoticonCache emoticonHelper;
    protected FaceManager textFormatter;
    /**
     * Main-thread handler used to post UI updates from the voice player callbacks and from the
     * threads that mark a voice message as listened.
     */
    private Handler handler;
    /**
     * Each task field keeps the last started instance so a new click can cancel the previous
     * request of the same kind before starting another.
     */
    private DeclinePhoneTask declinePhoneTask;
    private AcceptPhoneTask acceptPhoneTask;
    private SavePhotoTask savePhotoTask;
    /**
     * Volume stream that was active before voice playback; onStart stores it and onFinish puts it
     * back after switching to STREAM_MUSIC.
     */
    private int savedVolumeStream;

    private View copyDialogView;//复制文本的dialog
    private Dialog copyDialog;
    private AlertDialog sharePictureDialog;//分享图片的dialog
    private View sharePictureView;

    private Dialog callPhoneDialog;//拨打电话的dialog
    private View callPhoneView;

    /**
     * Static limits shared by every adapter instance; the constructor overwrites them from the
     * display width, so the latest constructed adapter decides the emoticon size for all.
     */
    public static int maxMediaWidth = 360;
    public static int maxMediaHeight = 200;

    /**
     * Returns the same message getView binds, using the reversed two-list mapping of getMessageAt.
     */
    @Override
    public Object getItem(int position) {
        return getMessageAt(position);
    }

    /**
     * Stores the collaborators, loads the peer for a one-to-one chat, builds the image options and
     * derives the media size limits from the display width.
     */
    public ChatAdapter(int mode, AbstractChatActivity context, Handler handler, long chatId,
            ChatServerAdapter selectionListener, FaceManager textFormatter, EmoticonCache emoticonHelper,
                       Group group) {
        this.mode = mode;
        this.chatActivity = context;
        this.handler = handler;
        this.chatId = chatId;
        this.textFormatter = textFormatter;
        this.emoticonHelper = emoticonHelper;
        this.selectionListener = selectionListener;
        // The application object supplies the screen width, the login user and the DAO and roster
        // stores used throughout the adapter.
        app = (WeMeetApplication) context.getApplication();
        screenWidth = app.getScreenWidth();
        this.group = group;
        // In a one-to-one chat (mode 0) chatId is the peer, loaded as the chat screen loads it.
        if (mode == 0) {
            remoteUser = app.getCoreClient().getRosterDao().findFriend(app.getLoginUser().getUid(), chatId);
        }
        initDisplayOptions();
        // For a display 1080 pixels wide, maxMediaWidth becomes 360 and maxMediaHeight becomes
        // 270, replacing the static defaults of 360 and 200.
        int displayWidth = DisplayUtil.getDisplayMetrics(chatActivity).widthPixels;
        maxMediaWidth = displayWidth / 3;
        maxMediaHeight = displayWidth / 4;
    }

    public void setSelectionListener(ChatServerAdapter selectionListener) {
        this.selectionListener = selectionListener;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * Builds the two Universal Image Loader option sets once; both decode with power-of-two
     * sampling in RGB_565 to keep bitmaps small.
     */
    private void initDisplayOptions() {
        // Photos use the default image while loading, for an empty URI and on failure, and reset
        // the view first so a recycled row does not show the previous photo.
        photoOptions = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.imgdefault).
                showImageForEmptyUri(R.drawable.imgdefault).
                showImageOnFail(R.drawable.imgdefault).
                cacheInMemory(true).
                imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
                resetViewBeforeLoading(true).
                delayBeforeLoading(0).
                considerExifParams(true).
                bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).
                cacheOnDisk(false).
                build();

        // Map snapshots fall back to the map placeholder drawable and are not reset before
        // loading, unlike photos.
        mapOptions = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.chat_map_default).
                showImageForEmptyUri(R.drawable.chat_map_default).
                showImageOnFail(R.drawable.chat_map_default).
                cacheInMemory(true).
                considerExifParams(true).
                imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
                bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).
                cacheOnDisk(true).
                build();
    }


    /**
     * Replaces the history list by reference; the caller keeps ownership and must call
     * notifyDataSetChanged for the change to appear.
     */
    public void setHistoryMessages(List<AbstractMessage> historyMessages) {
        this.historyMessages = historyMessages;
    }

    public void clearLatestMessages() {
        latestMessages.clear();
    }

    /**
     * Appends the array in order to the end of latestMessages, so the last element added becomes
     * position 0.
     */
    public void addLatestMessages(AbstractMessage[] messages) {
        latestMessages.addAll(Arrays.asList(messages));
    }

    /**
     * Sums both list sizes, counting a null list as empty; with 3 latest and 5 history messages
     * the count is 8.
     */
    @Override
    public int getCount() {
        int size = 0;
        if (historyMessages != null) {
            size += historyMessages.size();
        }
        if (latestMessages != null) {
            size += latestMessages.size();
        }

        return size;
    }

    /**
     * Only the timestamp logic in getView reads this flag, so it takes effect on the next binding.
     */
    public void setHistoryMode(boolean historyMode) {
        this.historyMode = historyMode;
    }

    public void setTimeAlwaysShown(boolean timeAlwaysShown) {
        this.timeAlwaysShown = timeAlwaysShown;
    }

    /**
     * Uses the same index mapping as getMessageAt so the removed element is the one shown at
     * position; with 3 latest and 5 history messages, position 4 removes history element 5 - 4 + 3
     * - 1 = 3.
     */
    private void removeMessageAt(int position) {
        if (latestMessages.size() > 0 && position < latestMessages.size()) {
            latestMessages.remove(latestMessages.size() - position - 1);
        } else {
            historyMessages.remove(historyMessages.size() - position + latestMessages.size() - 1);
        }
    }

    /**
     * Walks latestMessages from its end for the first positions, then historyMessages from its
     * end. With 3 latest and 5 history messages, position 0 gives latest[2], position 2 gives
     * latest[0], position 3 gives history[4] and position 7 gives history[0]. An empty latest list
     * maps position p straight to history[size - p - 1].
     */
    public AbstractMessage getMessageAt(int position) {
        if (latestMessages.size() > 0) {
            if (position < latestMessages.size()) {
                return latestMessages.get(latestMessages.size() - position - 1);
            } else {
                return historyMessages.get(historyMessages.size() - position + latestMessages.size() - 1);
            }
        } else {
            return historyMessages.get(historyMessages.size() - position - 1);
        }
    }

    /**
     * Every row reports id 0, so the ListView cannot tell rows apart by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 2 普通消息，3 地理位置，4 收到的通话请求，5 自己发出的通话请求，6 同意通话，7、8 闪照
     */
    @Override
    public int getItemViewType(int position) {
        // The type picks the layout inflated in getView; it must stay below getViewTypeCount, and
        // a recycled view is only handed back for a row of the same type.
        AbstractMessage message = getMessageAt(position);

        // Location messages get their own layout, type 3, whatever their direction; the location
        // binders then choose the outgoing or incoming half.
        if (message.getMode() == Message.Mode.location.ordinal()) {
            return 3;
        } else if (message.getMode() == Message.Mode.asktel.ordinal()) {
            // For phone requests, category 2 and incoming category 0 share type 4;
            // bindAskPhoneMessage then shows either the accept and decline buttons or the ignore
            // label. An outgoing category 0 is type 5, category 1 is type 6, and any other
            // category falls through to type 2.
            if (message.getCategory() == 2) {
                return 4;
            } else if (message.getCategory() == 0) {
                if (message.getDirection() == 0) {
                    return 4;
                } else {
                    return 5;
                }
            } else if (message.getCategory() == 1) {
                return 6;
            }
        } else if (message.getMode() == Message.Mode.show.ordinal()) {
            // Mode show is split by direction, incoming to 8 and outgoing to 7, though getView
            // inflates the general layout for both.
            if (message.getDirection() == 0) {
                return 8;
            } else {
                return 7;
            }
        }

        // Text, voice, photo, emoticon and system messages all use type 2.
        return 2;
    }

    /**
     * ListView requires each returned type to be smaller than this count; the values returned
     * above range from 2 to 8.
     */
    @Override
    public int getViewTypeCount() {
        return 9;
    }

    /**
     * Binds a photo thumbnail on the side given by direction; the caller has already hidden both
     * photo views, so only the chosen side becomes visible.
     */
    private void bindPhotoMessage(final AbstractMessage message, final ViewHolder holder) {
        // A message body that does not parse into a MediaMessage leaves the photo views hidden.
        MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());

        //photo显示缩略图
        if (photoMessage != null) {
            String path = photoMessage.getLocalUriString();
            if (message.getDirection() == 0) {
                holder.leftPhotoView.setMaskImg(R.drawable.meet_chat_left);
                // The message id is stored as the view tag; the bubble mask drawable differs for
                // incoming and outgoing photos.
                holder.leftPhotoView.setTag(message.getId());
                holder.leftPhotoView.setShowLoading(false);

                Logger.logInfo("---> load chat incoming photo:"+path);
                imageLoader.displayImage(path, holder.leftPhotoView, photoOptions);
                holder.leftPhotoView.setVisibility(View.VISIBLE);
            } else {
                holder.rightPhotoView.setMaskImg(R.drawable.meet_chat_right);
                holder.rightPhotoView.setTag(message.getId());

                // Delivery status 0 shows an upload overlay whose fill comes from processed over
                // total bytes; status 2 hides the overlay, and other statuses show it empty.
                if (message.getDeliveryStatus() == 0) {
                    holder.rightPhotoView.setShowLoading(true);

                    //照片上传进度
                    if (photoMessage.getProcessBytes() >= 0 && photoMessage.getTotalBytes() > 0) {
                        // For 512000 of 1024000 bytes uploaded the percent is 0.5; a total of 0
                        // skips the division and shows 0.
                        holder.rightPhotoView.setPercent(photoMessage.getProcessBytes() / (float) photoMessage.getTotalBytes());
                        holder.rightPhotoView.invalidate();
                    } else {
                        holder.rightPhotoView.setPercent(0f);
                        holder.rightPhotoView.invalidate();
                    }
                } else if (message.getDeliveryStatus() == 2) {
                    holder.rightPhotoView.setShowLoading(false);
                } else {
                    holder.rightPhotoView.setShowLoading(true);
                    holder.rightPhotoView.setPercent(0f);
                    holder.rightPhotoView.invalidate();
                }

                // The local URI is loaded through photoOptions, so the thumbnail is cached in
                // memory only.
                imageLoader.displayImage(path, holder.rightPhotoView, photoOptions);
                holder.rightPhotoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds a voice bubble whose width grows with the recording length and wires a click that
     * toggles playback through a fresh AudioPlayer, keeping playingMessageId and the animation in
     * step with the player callbacks.
     */
    private void bindVoiceMessage(final AbstractMessage message, final ViewHolder holder) {
        final MediaMessage voiceMessage = MediaMessage.getMessage(message.getMessage());

        if (voiceMessage != null) {
            int screenWidth = app.getScreenWidth();
            // Spreads three fifths of the screen minus a 146-pixel base over 60 seconds: on a
            // 1080-pixel screen, (648 - 146) / 60 = 8 pixels per second after truncation.
            final int widthPerSecond = (int) ((screenWidth * 3f / 5f - 146) / 60);

            if (message.getDirection() == 0) {
                holder.voiceAcceptLength.setText(voiceMessage.getRecordLength() + "\"");
                holder.voiceAcceptLength.setVisibility(View.VISIBLE);
                holder.leftVoiceView.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftContent.getLayoutParams();
                // The record length string must parse as an integer or Integer.valueOf throws; a
                // 10-second clip on that screen gets 146 + 10 * 8 = 226 pixels, and 60 seconds
                // reach 626.
                int recordLength = Integer.valueOf(voiceMessage.getRecordLength());
                params.width = 146 + recordLength * widthPerSecond;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.leftContent.setLayoutParams(params);

                // Delivery status 1 marks an incoming voice message that has not been listened to;
                // the click below moves it to status 2.
                if (message.getDeliveryStatus() == 1) {
                    holder.voiceUnlistenIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.voiceUnlistenIcon.setVisibility(View.GONE);//点击以后就消失
                }

                // Restarts the animation only when this row's message is the one playing;
                // otherwise the static speaker icon replaces the animation so a recycled row does
                // not keep animating.
                holder.leftVoiceView.setBackgroundResource(R.drawable.voice_animation_left);
                final AnimationDrawable left = (AnimationDrawable) holder.leftVoiceView.getBackground();

                if (playingMessageId == message.getId()) {
                    left.setVisible(true, true);
                } else {
                    left.setVisible(false, false);
                    holder.leftVoiceView.setBackgroundResource(R.drawable.icon_voice_left_four);
                }

                // The listener captures this holder, so callbacks update whichever message the
                // recycled row shows when playback ends.
                final AudioPlayer.PlaybackListener listener = new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onFinish(long id, long messageId) {
                        // Incoming playback asks for audio focus in onStart and gives it up here,
                        // both with a null listener.
                        AudioManager audioManager = (AudioManager) chatActivity.getSystemService(Context.AUDIO_SERVICE);
                        //放弃音频焦点
                        audioManager.abandonAudioFocus(null);

                        // Volume stream and drawable changes are posted to the handler because
                        // they touch views and the activity from the player callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                chatActivity.setVolumeControlStream(savedVolumeStream);

                                holder.leftVoiceView.setBackgroundResource(R.drawable.voice_animation_left);
                                AnimationDrawable left = (AnimationDrawable) holder.leftVoiceView.getBackground();
                                left.setVisible(false, false);
                                holder.leftVoiceView.setBackgroundResource(R.drawable.icon_voice_left_four);
                            }
                        });

                        // The id is cleared only if it still names the finished message, so a
                        // playback started by a later click keeps its id.
                        synchronized (LOCK) {
                            if (messageId == playingMessageId) {
                                playingMessageId = 0;
                            }
                        }
                    }

                    @Override
                    public void onProgress(long id, long messageId, int duration) {
                    }

                    @Override
                    public void onStart(final long id, final long messageId) {
                        // Saves the current volume stream before switching to STREAM_MUSIC so
                        // onFinish can restore it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                savedVolumeStream = chatActivity.getVolumeControlStream();
                                chatActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);//此句代码的作用是控制手机的扬声器音量而不是铃声音量

                                holder.leftVoiceView.setBackgroundResource(R.drawable.voice_animation_left);
                                holder.leftVoiceView.setVisibility(View.VISIBLE);
                                ((AnimationDrawable) holder.leftVoiceView.getBackground()).setVisible(true, true);
                            }
                        });

                        // Focus is requested with AUDIOFOCUS_GAIN on the music stream, the same
                        // stream the volume keys are switched to.
                        AudioManager audioManager = (AudioManager) chatActivity.getSystemService(Context.AUDIO_SERVICE);
                        // 请求音频焦点
                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }
                };

                // The click first marks the message as listened, then stops any running playback,
                // then starts this message only if it was not the one playing, which turns a
                // second click into stop.
                holder.leftContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Group chats write the listened state to the group message table,
                        // one-to-one chats to the single message table; both update the in-memory
                        // message and the database on a new thread and refresh the list on the
                        // main thread.
                        if (mode == 0) {
                            if (message.getDeliveryStatus() == 1) {
                                //修改message的状态
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        message.setDeliveryStatus(2);
                                        app.getCoreClient().getMessageDao().updateMessageStatusById(message.getId(), 2);

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        } else {
                            if (message.getDeliveryStatus() == 1) {
                                //修改message的状态
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        message.setDeliveryStatus(2);
                                        app.getCoreClient().getMessageDao().updateGroupMessageStatusById(message.getId(), 2);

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

                        // Stopping the previous player first keeps two recordings from sounding
                        // together.
                        if (audioPlayer != null) {
                            audioPlayer.stopPlayback();//停止音频
                        }

                        // When this message is already playing the stop above ends it and nothing
                        // restarts; onFinish then clears playingMessageId.
                        if (playingMessageId != message.getId()) {
                            synchronized (LOCK) {
                                playingMessageId = message.getId();
                            }

                            // A new player is built per playback with this message id and the
                            // row's listener, then run on its own thread; release is called right
                            // after the thread starts.
                            audioPlayer = new AudioPlayer(chatActivity, message.getId(), listener);
                            audioPlayer.playFile(voiceMessage.getLocalPath());

                            new Thread(audioPlayer).start();
                            audioPlayer.release();
                        }
                    }
                });

            } else {
                // Outgoing voice uses the same width rule as incoming voice, applied to the right
                // content bubble.
                holder.voiceSendLength.setText(voiceMessage.getRecordLength() + "\"");
                holder.voiceSendLength.setVisibility(View.VISIBLE);
                holder.rightVoiceView.setVisibility(View.VISIBLE);
                holder.rightVoiceView.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rightContent.getLayoutParams();
                int recordLength = Integer.valueOf(voiceMessage.getRecordLength());
                params.width = 146 + recordLength * widthPerSecond;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.rightContent.setLayoutParams(params);

                holder.rightVoiceView.setBackgroundResource(R.drawable.voice_animation_right);
                holder.rightVoiceView.setVisibility(View.VISIBLE);//显示播放的图片
                final AnimationDrawable right = (AnimationDrawable) holder.rightVoiceView.getBackground();

                if (playingMessageId == message.getId()) {
                    right.setVisible(true, true);
                } else {
                    right.setVisible(false, false);
                    holder.rightVoiceView.setBackgroundResource(R.drawable.icon_voice_right_four);
                }

                // Unlike the incoming listener, this one does not request or abandon audio focus;
                // it only swaps the volume stream and the animation.
                final AudioPlayer.PlaybackListener listener = new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onFinish(long id, long messageId) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                chatActivity.setVolumeControlStream(savedVolumeStream);

                                holder.rightVoiceView.setBackgroundResource(R.drawable.voice_animation_right);
                                AnimationDrawable right = (AnimationDrawable) holder.rightVoiceView.getBackground();
                                right.setVisible(false, false);
                                holder.rightVoiceView.setBackgroundResource(R.drawable.icon_voice_right_four);
                            }
                        });

                        synchronized (LOCK) {
                            if (messageId == playingMessageId) {
                                playingMessageId = 0;
                            }
                        }
                    }

                    @Override
                    public void onProgress(long id, long messageId, int duration) {
                    }

                    @Override
                    public void onStart(long id, long messageId) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                savedVolumeStream = chatActivity.getVolumeControlStream();
                                chatActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

                                holder.rightVoiceView.setBackgroundResource(R.drawable.voice_animation_right);
                                holder.rightVoiceView.setVisibility(View.VISIBLE);
                                ((AnimationDrawable) holder.rightVoiceView.getBackground()).setVisible(true, true);
                            }
                        });
                    }
                };

                // Same click order as incoming voice: mark as listened, stop the current player,
                // then start this message unless it was the one playing.
                holder.rightContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listened state here is written with updateMessageStatusById whatever
                        // the chat mode.
                        if (message.getDeliveryStatus() == 1) {
                            //修改message的状态
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    message.setDeliveryStatus(2);
                                    app.getCoreClient().getMessageDao().updateMessageStatusById(message.getId(), 2);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }

                        if (audioPlayer != null) {
                            audioPlayer.stopPlayback();//所有音频都停止播放
                        }

                        if (playingMessageId != message.getId()) {
                            synchronized (LOCK) {
                                playingMessageId = message.getId();//记录播放的音频消息
                            }

                            audioPlayer = new AudioPlayer(chatActivity, message.getId(), listener);
                            audioPlayer.playFile(voiceMessage.getLocalPath());

                            new Thread(audioPlayer).start();
                            audioPlayer.release();
                        }
                    }
                });
            }
        }
    }

    /**
     * 外发地理位置
     */
    private void bindOutgoingLocation(AbstractMessage message, final ViewHolder holder) {
        // Builds the snapshot URL from longitude then latitude, size 300*200, zoom 18 and scale 2,
        // a marker at the same point and the application signature as key; a message body that
        // does not parse leaves the row unchanged.
        LocationMessage locationMessage = LocationMessage.getMessage(message.getMessage());
        if (locationMessage != null) {
            //我发的地理位置有两个，一个是小头像，网络状态指示图标，一个是地图截图
            if (holder.mineLocationUserImg != null) {
                // The small head next to an outgoing location shows the login user's avatar.
                holder.mineLocationUserImg.setVisibility(View.VISIBLE);
                ImageDisplayHelper.displaySampledUserHead(chatActivity, app.getLoginUser().getAvatarUrl(app), holder.mineLocationUserImg);
            }

            if (holder.mineLocationImg != null) {
                StringBuilder imageURL = new StringBuilder();
                imageURL.append(WeMeetApplication.staticMapUrl).append("?");
                imageURL.append("location=").append(locationMessage.getLon() + "," + locationMessage.getLat()).append("&size=300*200");
                imageURL.append("&zoom=18&scale=2").append("&markers=-1,http://www.mapmarker.example/static/images/map_marker.png,0:" + locationMessage.getLon() + "," + locationMessage.getLat());
                imageURL.append("&key=" + WeMeetApplication.appSignature);

                holder.mineLocationImg.setVisibility(View.VISIBLE);
                Logger.logInfo("--> get map:" + locationMessage.getLon() + "," + locationMessage.getLat());
                // The send progress bar is visible only while the map snapshot loads and hides on
                // both success and failure; the fade-in comes from the FadeInDisplayListener
                // parent.
                imageLoader.displayImage(imageURL.toString(), holder.mineLocationImg, mapOptions, new FadeInDisplayListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.sendProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder.sendProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.sendProgress.setVisibility(View.GONE);
                    }
                });
            }

            // Delivery status 3 shows the fail icon, whose click handler getView attaches to offer
            // a resend.
            if (message.getDeliveryStatus() == 3) {
                //发送失败
                holder.sendFailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.sendFailIcon.setVisibility(View.GONE);
            }

            if (holder.mineLocationSendText != null) {
                holder.mineLocationSendText.setVisibility(View.VISIBLE);
                holder.mineLocationSendText.setText(locationMessage.getAddress());//地理位置地址
            }
            if (holder.mineLocationUserContainer != null) {
                holder.mineLocationUserContainer.setVisibility(View.VISIBLE);
            }

            // The container is reset to wrap its content each time, since recycled rows may carry
            // other sizes.
            if (holder.mineLocationSendText != null) {
                holder.mineLocationSendText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mineLocationUserContainer.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.mineLocationUserContainer.setLayoutParams(params);


                if (holder.mineLocationUserImg != null) {
                    // Tapping your own head opens your personal info screen with the login user
                    // id.
                    holder.mineLocationUserImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new IntentBuilder(chatActivity, PersonalInfoActivity.class)
                                    .withMyInfoId(app.getLoginUser().getUid())
                                    .build();
                            chatActivity.startActivity(intent);
                        }
                    });
                }

                if (holder.mineLocationUserContainer != null) {
                    // Tapping the location bubble opens ChatLocationActivity with latitude,
                    // longitude and address as extras.
                    holder.mineLocationUserContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locationMessage != null) {
                                Intent intent = new Intent(chatActivity, ChatLocationActivity.class);
                                intent.putExtra("geo_lat", locationMessage.getLat());
                                intent.putExtra("geo_lon", locationMessage.getLon());
                                intent.putExtra("geo_address", locationMessage.getAddress());

                                chatActivity.startActivity(intent);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 外来地理位置
     */
    private void bindIncomingLocation(final AbstractMessage message, final ViewHolder holder) {
        // Fills the incoming half of the location layout: sender name in group rows, sender
        // avatar, map snapshot and address, plus handlers for profile, mention and map.
        final LocationMessage locationMessage = LocationMessage.getMessage(message.getMessage());
        holder.mineLocationSendText.setText(locationMessage.getAddress());//图片下面的文字

        // Message type 2 shows the sender's display name above the location; other types hide it.
        if (message.getType() == 2) {
            holder.sendLocationName.setVisibility(View.VISIBLE);
            holder.sendLocationName.setText(User.getDisplayName(message.getFromUser()));//其他人发来的地理位置的名字显示
        } else {
            holder.sendLocationName.setVisibility(View.GONE);
        }

        if (holder.locationUserImg != null) {
            holder.locationUserImg.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displaySampledUserHead(chatActivity, message.getFromUser().getAvatarUrl(app), holder.locationUserImg);//其他人小头像显示
        }

        // The snapshot URL has the same form as for outgoing locations; userProgress shows while
        // it loads.
        if (holder.sendLocationUserImg != null) {
            StringBuilder imageURL = new StringBuilder();
            imageURL.append(WeMeetApplication.staticMapUrl).append("?");
            imageURL.append("location=").append(locationMessage.getLon() + "," + locationMessage.getLat()).append("&size=300*200");
            imageURL.append("&zoom=18&scale=2").append("&markers=-1,http://www.mapmarker.example/static/images/map_marker.png,0:" + locationMessage.getLon() + "," + locationMessage.getLat());
            imageURL.append("&key=" + WeMeetApplication.appSignature);

            holder.sendLocationUserImg.setVisibility(View.VISIBLE);
            imageLoader.displayImage(imageURL.toString(), holder.sendLocationUserImg, mapOptions, new FadeInDisplayListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.userProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.userProgress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.userProgress.setVisibility(View.GONE);
                }
            });
        }

        if (holder.sendLocationText != null) {
            holder.sendLocationText.setVisibility(View.VISIBLE);
            holder.sendLocationText.setText(locationMessage.getAddress());
        }
        if (holder.locationUserContainer != null) {
            holder.locationUserContainer.setVisibility(View.VISIBLE);
        }

        // The incoming container is reset to wrap content, mirroring the outgoing location.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.locationUserContainer.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        holder.locationUserContainer.setLayoutParams(params);

        if (holder.locationUserImg != null) {
            // Tapping the sender's head does nothing for uid 0 or less; otherwise it opens the
            // add-friend screen unless the roster status is both, when it opens the user info
            // screen with chat extra 2.
            holder.locationUserImg.setOnClickListener(new View.OnClickListener() {//点击头像进入相关人信息
                @Override
                public void onClick(View v) {
                    if (message.getFromUser().getUid() > 0) {
                        int rosterStatus = app.getCoreClient().getRosterStore().getRosterStatus(
                                app.getLoginUser().getUid(), message.getFromUser().getUid());
                        if (rosterStatus != RosterPacket.ItemType.both.ordinal()) {
                            //进入添加好友的界面
                            Intent intent = new IntentBuilder(chatActivity, SearchFriendAddActivity.class)
                                    .withFriendInfoId(message.getFromUser().getUid())
                                    .build();
                            chatActivity.startActivity(intent);
                        } else {
                            Intent intent = new IntentBuilder(chatActivity, UserInfoActivity.class)
                                    .withFriendInfoId(message.getFromUser().getUid())
                                    .build();
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            chatActivity.startActivity(intent);
                        }
                    }
                }
            });

            // In group modes a long press on the head calls enableTranscriptMode and then
            // onVoiceSent with the sender's nickname, uid and true.
            if (mode == 1 || mode == 2) {
                holder.locationUserImg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (message.getFromUser() != null) {
                            chatActivity.enableTranscriptMode();

                            chatActivity.onVoiceSent(message.getFromUser().getNickname(), message.getFromUser().getUid(), true);
                        }
                        return true;
                    }
                });
            }
        }

        if (holder.locationUserContainer != null) {
            // Tapping the bubble opens the same map screen with the incoming coordinates and
            // address.
            holder.locationUserContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(chatActivity, ChatLocationActivity.class);
                    intent.putExtra("geo_lat", locationMessage.getLat());
                    intent.putExtra("geo_lon", locationMessage.getLon());
                    intent.putExtra("geo_address", locationMessage.getAddress());

                    chatActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * 请求通话信息
     */
    public void bindAskPhoneMessage(final AbstractMessage message, final ViewHolder holder) {
        // Shows an incoming phone request with the requester's avatar and, depending on category,
        // accept and decline buttons or the ignore label; the buttons start the network tasks.
        if (holder.askTelComing != null) {
            holder.askTelComing.setVisibility(View.VISIBLE);
        }

        if (holder.askUserImg != null) {
            holder.askUserImg.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displaySampledUserHead(chatActivity, message.getFromUser().getAvatarUrl(app), holder.askUserImg);

            // The avatar opens user info for chatId with chat extra 1, so this row targets the
            // one-to-one peer.
            holder.askUserImg.setOnClickListener(new View.OnClickListener() {//点击头像进入他的界面
                @Override
                public void onClick(View v) {
                    Intent intent = new IntentBuilder(chatActivity, UserInfoActivity.class)
                            .withFriendInfoId(chatId)
                            .build();
                    intent.putExtra("com.lorvofen.wemeet.extra.chat", 1);
                    chatActivity.startActivity(intent);
                }
            });
        }

        // Category 0 is a pending request and shows accept and decline; category 2 hides both and
        // shows ignore; any other category leaves the three hidden as getView reset them.
        if (message.getCategory() == 0) {
            if (holder.acceptButton != null) {
                holder.acceptButton.setVisibility(View.VISIBLE);//接受
            }
            if (holder.declineButton != null) {
                holder.declineButton.setVisibility(View.VISIBLE);//拒绝
            }
            if (holder.ignoreButton != null) {
                holder.ignoreButton.setVisibility(View.GONE);
            }
        } else if (message.getCategory() == 2) {
            if (holder.acceptButton != null) {
                holder.acceptButton.setVisibility(View.GONE);//接受
            }
            if (holder.declineButton != null) {
                holder.declineButton.setVisibility(View.GONE);//拒绝
            }
            if (holder.ignoreButton != null) {
                holder.ignoreButton.setVisibility(View.VISIBLE);
            }
        }


        // Without a network nothing happens; otherwise a running decline task is cancelled and a
        // new one sent with the message id and the peer as chat_with.
        holder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(chatActivity)) {
                    if (declinePhoneTask != null) {
                        declinePhoneTask.cancel(true);
                    }

                    declinePhoneTask = new DeclinePhoneTask(chatActivity);
                    declinePhoneTask.execute(new Request().
                            addParam("msgId", message.getId()).
                            addParam("chat_with", chatId));
                }
            }
        });

        // Accept sends the peer id as friendUid; AcceptPhoneTask uses it for the reply call and
        // the local category update.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkAvailable(chatActivity)) {
                    if (acceptPhoneTask != null) {
                        acceptPhoneTask.cancel(true);
                    }

                    acceptPhoneTask = new AcceptPhoneTask(chatActivity);
                    acceptPhoneTask.execute(new Request().addParam("friendUid", chatId).addParam("msgId", message.getId()));
                }
            }
        });
    }

    /**
     * 接收通话信息
     */
    public void bindAskPhoneAcceptMessage(AbstractMessage message, final ViewHolder holder) {
        // Shows an accepted phone exchange: the sender's avatar, the peer's telephone number and a
        // call option that opens the call dialog.
        if (holder.acceptTelComing != null) {
            holder.acceptTelComing.setVisibility(View.VISIBLE);
        }

        if (holder.callTelContainer != null) {
            holder.callTelContainer.setVisibility(View.VISIBLE);
        }

        if (holder.collectToPhoneContainer != null) {
            holder.collectToPhoneContainer.setVisibility(View.GONE);
        }

        if (holder.acceptUserImg != null) {
            holder.acceptUserImg.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displaySampledUserHead(chatActivity, message.getFromUser().getAvatarUrl(app), holder.acceptUserImg);

            // Same roster rule as the location head: uid 0 or less does nothing, a roster status
            // other than both opens the add-friend screen, both opens user info with chat extra 2.
            holder.acceptUserImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.getFromUser().getUid() > 0) {
                        int rosterStatus = app.getCoreClient().getRosterStore().getRosterStatus(
                                app.getLoginUser().getUid(), message.getFromUser().getUid());
                        if (rosterStatus != RosterPacket.ItemType.both.ordinal()) {
                            //进入添加好友的界面
                            Intent intent = new IntentBuilder(chatActivity, SearchFriendAddActivity.class)
                                    .withFriendInfoId(message.getFromUser().getUid())
                                    .build();
                            chatActivity.startActivity(intent);
                        } else {
                            Intent intent = new IntentBuilder(chatActivity, UserInfoActivity.class)
                                    .withFriendInfoId(message.getFromUser().getUid())
                                    .build();
                            intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                            chatActivity.startActivity(intent);
                        }
                    }
                }
            });
        }

        if (holder.askPhoneNumberView != null) {
            holder.askPhoneNumberView.setVisibility(View.VISIBLE);
            // remoteUser is the peer of a one-to-one chat, loaded in the constructor for mode 0.
            holder.askPhoneNumberView.setText(remoteUser.getTelephone());
        }

        // Both containers open the call dialog with the peer's number and the sender's nickname;
        // getView hides the collect container before binding.
        holder.callTelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallPhoneDialog(remoteUser.getTelephone(), message.getFromUser().getNickname());
            }
        });

        holder.collectToPhoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallPhoneDialog(remoteUser.getTelephone(), message.getFromUser().getNickname());
            }
        });

    }

    /**
     * Emoticon 表情
     */
    private void bindEmoticonMessage(AbstractMessage message, final ViewHolder holder) {
        // Sizes an emoticon to fit maxMediaWidth, shows the default image at that size, then
        // fetches the emoticon by id and loads its full-size file with Glide into the view on the
        // message's side.
        EmoticonMessage emoticonMessage = EmoticonMessage.getMessage(message.getMessage());
        if (emoticonMessage != null) {
            final String emoticonId = emoticonMessage.getEmoticonId();
            // computeScaledSize gets the stored width and height truncated to int; a result that
            // is null or not two long leaves the emoticon hidden.
            int[] imageSize = AspectRatioUtil.computeScaledSize(
                    new int[]{(int) emoticonMessage.getWidth(), (int) emoticonMessage.getHeight()}
                    , maxMediaWidth);
            if (imageSize != null && imageSize.length == 2) {
                if (message.getDirection() == 0) {
                    holder.leftEmoticonView.setVisibility(View.VISIBLE);
                    holder.leftContent.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftEmoticonView.getLayoutParams();
                    params.width = imageSize[0];
                    params.height = imageSize[1];
                    holder.leftEmoticonView.setLayoutParams(params);

                    holder.leftEmoticonView.setImageResource(R.drawable.imgdefault);

                    // The lookup is asynchronous; the response loads the FULL-size path with Glide
                    // at the size computed above, and a null emoticon or path leaves the default
                    // image in place.
                    FacehubApi.getApi().getEmoticonById(emoticonId, new ResultHandlerInterface() {
                        @Override
                        public void onResponse(Object object) {
                            Emoticon e = (Emoticon) object;
                            if (e != null) {
                                String url = e.getFilePath(Image.Size.FULL);
                                if (url != null) {
                                    Glide.with(chatActivity)
                                            .load(url)
                                            .placeholder(R.drawable.imgdefault)
                                            .fitCenter()
                                            .override(params.width, params.height).into(holder.leftEmoticonView);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    holder.rightEmoticonView.setVisibility(View.VISIBLE);
                    holder.rightContent.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rightEmoticonView.getLayoutParams();
                    params.width = imageSize[0];
                    params.height = imageSize[1];
                    holder.rightEmoticonView.setLayoutParams(params);

                    holder.rightEmoticonView.setImageResource(R.drawable.imgdefault);

                    FacehubApi.getApi().getEmoticonById(emoticonId, new ResultHandlerInterface() {
                        @Override
                        public void onResponse(Object object) {
                            Emoticon e = (Emoticon) object;
                            if (e != null) {
                                String url = e.getFilePath(Image.Size.FULL);
                                if (url != null) {
                                    Glide.with(chatActivity)
                                            .load(url)
                                            .placeholder(R.drawable.imgdefault)
                                            .fitCenter()
                                            .override(params.width, params.height)
                                            .into(holder.rightEmoticonView);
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
     * Shows a bottom sheet dialog with call, add to contacts, copy and cancel actions for one
     * phone number; each action dismisses the dialog.
     */
    public void showCallPhoneDialog(final String phoneNumber, final String nickname) {
        callPhoneDialog = new AlertDialog.Builder(chatActivity).create();
        // show comes before setContentView because AlertDialog installs its own content the first
        // time it is shown, which would replace a view set earlier.
        callPhoneDialog.show();
        callPhoneView = View.inflate(chatActivity, R.layout.meet_chat_layout_callphone_dialog, null);
        callPhoneDialog.getWindow().setContentView(callPhoneView);

        // The window is stretched to the display width and pinned to the bottom, so the dialog
        // sits as a full-width sheet.
        Display display = chatActivity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = callPhoneDialog.getWindow().getAttributes();
        params.width = display.getWidth();
        params.gravity = Gravity.BOTTOM;
        callPhoneDialog.getWindow().setAttributes(params);

        TextView call = (TextView) callPhoneView.findViewById(R.id.meet_call_phone);
        TextView collect = (TextView) callPhoneView.findViewById(R.id.meet_collect_phone);
        TextView copy = (TextView) callPhoneView.findViewById(R.id.meet_copy_phone);
        TextView cancle = (TextView) callPhoneView.findViewById(R.id.meet_call_cancle);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // ACTION_CALL is used only when the CALL_PHONE permission is granted; ACTION_DIAL
                // needs no permission.
                intent.setAction(chatActivity.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                // Request code 1 is passed to the call activity. The call intent requires the
                // CALL_PHONE permission at runtime; without it the dialer opens instead.
                chatActivity.startActivityIfNeeded(intent, 1);
                callPhoneDialog.dismiss();
            }
        });

        // The nickname and number go to the activity's insertContact with null as third argument.
        collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!chatActivity.isFinishing()) {
                    if (callPhoneDialog != null && callPhoneDialog.isShowing()) {
                        callPhoneDialog.dismiss();
                    }

                }
                chatActivity.insertContact(nickname, phoneNumber, null);
                callPhoneDialog.dismiss();
            }
        });

        // Copies the raw number to the clipboard, then shows the copied toast.
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) chatActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    cmb.setText(phoneNumber);
                }
                CachedToast.showToastResId(chatActivity, R.string.meet_chat_copy_phone_ok, Toast.LENGTH_SHORT).show();
                callPhoneDialog.dismiss();
            }
        });

        // Dismissal is skipped while the activity is finishing.
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chatActivity.isFinishing()) {
                    callPhoneDialog.dismiss();
                }
            }
        });
    }


    /**
     * Creates or reuses the row view for the message's type, resets it, sets the timestamp, then
     * binds content and handlers by type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The message and position are final because the click handlers below capture them for
        // resend and removal.
        final AbstractMessage message = getMessageAt(position);
        final ViewHolder holder;
        int type = getItemViewType(position);

        // Each view type inflates a different layout and fills only the holder fields that exist
        // in it. The other fields stay null, which is why the binders test for null before using a
        // field. Types 7 and 8 use the same general layout as type 2.
        if (convertView == null) {
            // A new holder is filled from the layout inflated for this type; fields belonging to
            // other layouts stay null.
            holder = new ViewHolder();
            if (type == 2 || type == 7 || type == 8) {
                convertView = LayoutInflater.from(chatActivity).inflate(R.layout.meet_chat_activity_chat_item, null);
                holder.timestampView = (TextView) convertView.findViewById(R.id.chat_timestamp);//时间

                //left
                holder.leftMessageView = (TextView) convertView.findViewById(R.id.chat_left_message);//别人发的消息文字
                holder.leftUserHead = (ImageView) convertView.findViewById(R.id.wowo_left_userhead);//别人的头像
                holder.rightUserHead = (ImageView) convertView.findViewById(R.id.wowo_right_userhead);//我的头像

                holder.voiceUnlistenIcon = (ImageView) convertView.findViewById(R.id.wowo_voice_unlisten);//点击语音消息之后消失的未听提示
                holder.voiceAcceptLength = (TextView) convertView.findViewById(R.id.wowo_voice_accept_length);//气泡外面的听的语音时长
                holder.leftVoiceView = (ImageView) convertView.findViewById(R.id.wowo_voice_message_left);//别人发的语音播放
                holder.leftPhotoView = (ChatImageView) convertView.findViewById(R.id.wowo_photo_message_left);//别人发的图片
                holder.leftEmoticonView = (ImageView) convertView.findViewById(R.id.wowo_emoticon_message_left);
                holder.leftContent = (RelativeLayout) convertView.findViewById(R.id.wowo_left_message_content);
                holder.friendNameView = (TextView) convertView.findViewById(R.id.wowo_friend_user_name);//群聊中好友的名字显示

                //right
                holder.rightMessageView = (TextView) convertView.findViewById(R.id.chat_right_message);//我的文字
                holder.leftContainer = (RelativeLayout) convertView.findViewById(R.id.chat_msg_left);
                holder.rightContainer = (RelativeLayout) convertView.findViewById(R.id.chat_msg_right);

                holder.sendFailIcon = (ImageView) convertView.findViewById(R.id.wowo_message_send_fail);
                holder.photoSendFailIcon = (ImageView) convertView.findViewById(R.id.wowo_message_photo_send_fail);
                holder.sendLoading = (ProgressBar) convertView.findViewById(R.id.wowo_send_message_loading);
                holder.voiceSendLength = (TextView) convertView.findViewById(R.id.wowo_voice_send_length);
                holder.rightVoiceView = (ImageView) convertView.findViewById(R.id.wowo_voice_message_right);//我发的语音播放
                holder.rightPhotoView = (ChatImageView) convertView.findViewById(R.id.wowo_photo_message_right);//我发的照片
                holder.rightEmoticonView = (ImageView) convertView.findViewById(R.id.wowo_emoticon_message_right);
                holder.rightContent = (RelativeLayout) convertView.findViewById(R.id.wowo_right_message_content);
                holder.systemMessageView = (TextView) convertView.findViewById(R.id.chat_system_message);

                holder.sendTimeContainer = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.systemContainer = (RelativeLayout) convertView.findViewById(R.id.chat_msg_system);
            } else if (type == 3) {
                convertView = LayoutInflater.from(chatActivity).inflate(R.layout.meet_chat_layout_chat_send_loaction, null);
                holder.mineLocationUserImg = (ImageView) convertView.findViewById(R.id.meet_location_userimg_mine);
                holder.mineLocationImg = (ImageView) convertView.findViewById(R.id.meet_location_img_mine);
                holder.mineLocationSendText = (TextView) convertView.findViewById(R.id.meet_location_img_mine_send);
                holder.mineLocationUserContainer = (RelativeLayout) convertView.findViewById(R.id.meet_location_user_mine);
                holder.sendProgress = (ProgressBar) convertView.findViewById(R.id.progressBarsend);

                holder.locationUserImg = (ImageView) convertView.findViewById(R.id.meet_location_userimg);
                holder.sendLocationUserImg = (ImageView) convertView.findViewById(R.id.meet_send_location_userimg);
                holder.sendLocationText = (TextView) convertView.findViewById(R.id.meet_send_location_text);
                holder.sendLocationName = (TextView) convertView.findViewById(R.id.wemeet_send_location_name);
                holder.locationUserContainer = (RelativeLayout) convertView.findViewById(R.id.meet_location_user);
                holder.userProgress = (ProgressBar) convertView.findViewById(R.id.progressBaruser);

                holder.sendTimeContainer = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampView = (TextView) convertView.findViewById(R.id.chat_timestamp);

                holder.sendFailIcon = (ImageView) convertView.findViewById(R.id.wowo_message_send_fail);
            } else if (type == 4) {
                convertView = LayoutInflater.from(chatActivity).inflate(R.layout.meet_chat_layout_ask_phone, null);
                holder.askTelComing = (RelativeLayout) convertView.findViewById(R.id.meet_ask_tel_coming);
                holder.askUserImg = (ImageView) convertView.findViewById(R.id.meet_chat_userimg);
                holder.declineButton = (TextView) convertView.findViewById(R.id.meet_ask_phone_decline);//已拒绝
                holder.acceptButton = (TextView) convertView.findViewById(R.id.meet_ask_phone_accept);//已接受
                holder.ignoreButton = (TextView) convertView.findViewById(R.id.meet_ask_phone_ignore);//已忽略
                holder.sendTimeContainer = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampView = (TextView) convertView.findViewById(R.id.chat_timestamp);
            } else if (type == 6) {
                convertView = LayoutInflater.from(chatActivity).inflate(R.layout.meet_chat_layout_ask_phone_accept, null);
                holder.acceptTelComing = (RelativeLayout) convertView.findViewById(R.id.meet_ask_tel_coming);
                holder.acceptUserImg = (ImageView) convertView.findViewById(R.id.meet_chat_userimg);
                holder.askPhoneNumberView = (TextView) convertView.findViewById(R.id.meet_chat_aks_phonenumber);
                holder.callTelContainer = (RelativeLayout) convertView.findViewById(R.id.wemeet_msg_call_tel);
                holder.collectToPhoneContainer = (RelativeLayout) convertView.findViewById(R.id.wemeet_msg_collect_to_phone);
                holder.sendTimeContainer = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampView = (TextView) convertView.findViewById(R.id.chat_timestamp);
            } else if (type == 5) {
                convertView = LayoutInflater.from(chatActivity).inflate(R.layout.meet_chat_layout_send_ask_tel, null);
                holder.askTipView = (TextView) convertView.findViewById(R.id.chat_msg_tel_ask_tip);
                holder.sendTimeContainer = (RelativeLayout) convertView.findViewById(R.id.wowo_send_message_time);
                holder.timestampView = (TextView) convertView.findViewById(R.id.chat_timestamp);
            }

            // The holder is stored as the view tag so a recycled view reuses its found widgets.
            convertView.setTag(holder);
        } else {
            // A recycled convertView comes from a row of the same type, so its holder holds the
            // fields of the same layout.
            holder = (ViewHolder) convertView.getTag();
        }

        // Timestamp and its container start hidden and are shown only by the rules below, so a
        // recycled row does not keep an old time.
        if (holder.timestampView != null) {
            holder.timestampView.setVisibility(View.GONE);//根据类型进行显示
        }

        if (holder.sendTimeContainer != null) {
            holder.sendTimeContainer.setVisibility(View.GONE);
        }

        // Shows the time when the row is more than five minutes from the previous position:
        // timestamps 1000000 and 1400000 differ by 400000 and show it, 1000000 and 1200000 do not.
        // Timestamps must be numeric strings for Long.valueOf.
        if (position >= 1) {
            AbstractMessage prevMessage = getMessageAt(position - 1);
            String prevTimestamp = prevMessage.getTimestamp();//与上一条相差超过300000才显示
            long prev = Long.valueOf(prevTimestamp);
            long cur = Long.valueOf(message.getTimestamp());
            //300000 = 1000*60*5 =五分钟
            if (Math.abs(cur - prev) > 300000L) {
                holder.timestampView.setText(TimeFormatter.formatDateWithPeriod(CommonUtils.formatDateTimeFromString(message.getTimestamp())));
                holder.timestampView.setVisibility(View.VISIBLE);
                holder.sendTimeContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // The first row shows its time outside history mode, or in history mode only when
            // timeAlwaysShown is set.
            if (timeAlwaysShown || !historyMode) {
                //显示时间
                holder.timestampView.setText(TimeFormatter.formatDateWithPeriod(CommonUtils.formatDateTimeFromString(message.getTimestamp())));
                holder.timestampView.setVisibility(View.VISIBLE);
                holder.sendTimeContainer.setVisibility(View.VISIBLE);
            }
        }

        // Hides the phone-request and location widgets of whatever layout this holder has, so
        // content from the previous binding of the recycled view does not remain; null fields
        // belong to other layouts.
        if (holder.acceptTelComing != null) {
            holder.acceptTelComing.setVisibility(View.GONE);
        }
        if (holder.acceptUserImg != null) {
            holder.acceptUserImg.setVisibility(View.GONE);
        }
        if (holder.callTelContainer != null) {
            holder.callTelContainer.setVisibility(View.GONE);
        }
        if (holder.collectToPhoneContainer != null) {
            holder.collectToPhoneContainer.setVisibility(View.GONE);
        }
        if (holder.askPhoneNumberView != null) {
            holder.askPhoneNumberView.setVisibility(View.GONE);
        }
        if (holder.askTelComing != null) {
            holder.askTelComing.setVisibility(View.GONE);
        }
        if (holder.askUserImg != null) {
            holder.askUserImg.setVisibility(View.GONE);
        }
        if (holder.acceptButton != null) {
            holder.acceptButton.setVisibility(View.GONE);
        }
        if (holder.declineButton != null) {
            holder.declineButton.setVisibility(View.GONE);
        }
        if (holder.askTipView != null) {
            holder.askTipView.setVisibility(View.GONE);
        }
        if (holder.ignoreButton != null) {
            holder.ignoreButton.setVisibility(View.GONE);
        }
        if (holder.sendLocationText != null) {
            holder.sendLocationText.setVisibility(View.GONE);
        }
        if (holder.sendLocationUserImg != null) {
            holder.sendLocationUserImg.setVisibility(View.GONE);
        }
        if (holder.mineLocationUserImg != null) {
            holder.mineLocationUserImg.setVisibility(View.GONE);
        }
        if (holder.mineLocationImg != null) {
            holder.mineLocationImg.setVisibility(View.GONE);
        }
        if (holder.mineLocationSendText != null) {
            holder.mineLocationSendText.setVisibility(View.GONE);
        }
        if (holder.mineLocationUserContainer != null) {
            holder.mineLocationUserContainer.setVisibility(View.GONE);
        }
        if (holder.locationUserImg != null) {
            holder.locationUserImg.setVisibility(View.GONE);
        }
        if (holder.locationUserContainer != null) {
            holder.locationUserContainer.setVisibility(View.GONE);
        }
        if (holder.sendLocationName != null) {
            holder.sendLocationName.setVisibility(View.GONE);
        }
        if (holder.spareViewG != null) {
            holder.spareViewG.setVisibility(View.GONE);
        }
        if (holder.spareViewJ != null) {
            holder.spareViewJ.setVisibility(View.GONE);
        }
        if (holder.spareViewI != null) {
            holder.spareViewI.setVisibility(View.GONE);
        }
        if (holder.spareViewK != null) {
            holder.spareViewK.setVisibility(View.GONE);
        }
        if (holder.spareViewH != null) {
            holder.spareViewH.setVisibility(View.GONE);
        }

        if (holder.mineLocationSendText != null) {
            holder.mineLocationSendText.setVisibility(View.GONE);
        }
        if (holder.mineLocationImg != null) {
            holder.mineLocationImg.setVisibility(View.GONE);
        }

        if (holder.spareViewS != null) {
            holder.spareViewS.setVisibility(View.GONE);
        }
        if (holder.spareViewT != null) {
            holder.spareViewT.setVisibility(View.GONE);
        }
        if (holder.spareViewU != null) {
            holder.spareViewU.setVisibility(View.GONE);
        }
        if (holder.spareViewV != null) {
            holder.spareViewV.setVisibility(View.GONE);
        }
        if (holder.spareViewW != null) {
            holder.spareViewW.setVisibility(View.GONE);
        }
        if (holder.spareViewX != null) {
            holder.spareViewX.setVisibility(View.GONE);
        }

        if (holder.photoSendFailIcon != null) {
            holder.photoSendFailIcon.setVisibility(View.GONE);
        }

        if (holder.spareViewA != null) {
            holder.spareViewA.setVisibility(View.GONE);
        }

        if (holder.spareViewD != null) {
            holder.spareViewD.setVisibility(View.GONE);
        }
        if (holder.spareViewC != null) {
            holder.spareViewC.setVisibility(View.GONE);
        }
        if (holder.spareViewB != null) {
            holder.spareViewB.setVisibility(View.GONE);
        }
        if (holder.spareViewE != null) {
            holder.spareViewE.setVisibility(View.GONE);
        }
        if (holder.spareViewF != null) {
            holder.spareViewF.setVisibility(View.GONE);
        }
        if (holder.spareViewL != null) {
            holder.spareViewL.setVisibility(View.GONE);
        }
        if (holder.spareViewM != null) {
            holder.spareViewM.setVisibility(View.GONE);
        }
        if (holder.spareViewN != null) {
            holder.spareViewN.setVisibility(View.GONE);
        }

        if (holder.spareViewO != null) {
            holder.spareViewO.setVisibility(View.GONE);
        }
        if (holder.spareViewP != null) {
            holder.spareViewP.setVisibility(View.GONE);
        }
        if (holder.spareViewQ != null) {
            holder.spareViewQ.setVisibility(View.GONE);
        }
        if (holder.spareViewR != null) {
            holder.spareViewR.setVisibility(View.GONE);
        }

        // Location rows choose the binder by direction, 1 for outgoing and anything else for
        // incoming.
        if (type == 3) {
            if (message.getDirection() == 1) {
                bindOutgoingLocation(message, holder);
            } else {
                bindIncomingLocation(message, holder);
            }

            // The fail icon offers a resend when the server adapter is connected, and a network
            // error toast otherwise.
            holder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionListener != null && selectionListener.isConnected()) {
                        AlertDialog dialog = new AlertDialog.Builder(chatActivity)
                                .setTitle(R.string.meet_chat_confirm_resend)
                                .setMessage(R.string.meet_chat_confirm_resend_msg)
                                .setPositiveButton(R.string.meet_tip_dialog_sure,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // A resend deletes the message from the table for
                                                // this mode; only when the delete succeeds is it
                                                // removed from the list and the location picked
                                                // again through onLocationPicked, which creates a
                                                // new message.
                                                if (mode != 1 && mode != 2) {
                                                    if (app.getCoreClient().getMessageDao().deleteMessageById(message.getId())) {
                                                        removeMessageAt(position);

                                                        if (message.getMode() == Message.Mode.location.ordinal()) {
                                                            LocationMessage locationMessage = LocationMessage.getMessage(message.getMessage());
                                                            chatActivity.onLocationPicked(locationMessage.getLat(), locationMessage.getLon(), locationMessage.getAddress(), locationMessage.getMapLocalUri());
                                                        }
                                                    }
                                                } else {
                                                    if (app.getCoreClient().getMessageDao().deleteGroupMessageById(message.getId())) {
                                                        removeMessageAt(position);
                                                        if (message.getMode() == Message.Mode.location.ordinal()) {
                                                            LocationMessage locationMessage = LocationMessage.getMessage(message.getMessage());
                                                            chatActivity.onLocationPicked(locationMessage.getLat(), locationMessage.getLon(), locationMessage.getAddress(), locationMessage.getMapLocalUri());
                                                        }
                                                    }
                                                }
                                                // The list is refreshed and scrolled to the bottom
                                                // even when the delete failed.
                                                notifyDataSetChanged();
                                                chatActivity.enableTranscriptMode();//滚动到最低端
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.meet_reg_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                if (!chatActivity.isFinishing()) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        }).create();

                        if (!chatActivity.isFinishing()) {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    } else {
                        //断网的情况下,直接提示你
                        CachedToast.showToastResId(chatActivity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (type == 4) {
            // Type 4 rows are bound by bindAskPhoneMessage, which also attaches the accept and
            // decline clicks.
            bindAskPhoneMessage(message, holder);
        } else if (type == 5) {
            // An outgoing phone request shows only a fixed tip string.
            if (holder.askTipView != null) {
                holder.askTipView.setVisibility(View.VISIBLE);
                holder.askTipView.setText(chatActivity.getString(R.string.meet_chat_msg_apply_change_tel_mine));
            }
        } else if (type == 6) {
            // Type 6 reads remoteUser, which the constructor loads only in mode 0.
            bindAskPhoneAcceptMessage(message, holder);
        } else {
            // The general layout hides every content widget first, so the branches below only need
            // to show what this message uses.
            holder.sendFailIcon.setVisibility(View.GONE);
            holder.photoSendFailIcon.setVisibility(View.GONE);
            holder.sendLoading.setVisibility(View.GONE);
            holder.systemContainer.setVisibility(View.GONE);
            holder.voiceSendLength.setVisibility(View.GONE);
            holder.voiceAcceptLength.setVisibility(View.GONE);
            holder.rightVoiceView.setVisibility(View.GONE);
            holder.rightPhotoView.setVisibility(View.GONE);
            holder.rightMessageView.setVisibility(View.GONE);
            holder.leftMessageView.setVisibility(View.GONE);
            holder.leftVoiceView.setVisibility(View.GONE);
            holder.rightContainer.setVisibility(View.GONE);
            holder.leftContainer.setVisibility(View.GONE);
            holder.friendNameView.setVisibility(View.GONE);
            holder.leftPhotoView.setVisibility(View.GONE);
            holder.voiceUnlistenIcon.setVisibility(View.GONE);
            holder.leftEmoticonView.setVisibility(View.GONE);
            holder.rightEmoticonView.setVisibility(View.GONE);

            // Voice bubbles set click listeners on the content views; clearing them keeps a
            // recycled text row from playing old audio.
            holder.leftContent.setOnClickListener(null);
            holder.rightContent.setOnClickListener(null);

            // Text bubbles are limited to three fifths of the screen, 648 pixels on a 1080-pixel
            // screen.
            holder.rightMessageView.setMaxWidth(screenWidth * 3 / 5);//设置右边最大的宽
            holder.leftMessageView.setMaxWidth(screenWidth * 3 / 5);//设置左边最大的宽


            // The voice binder gives the content views a fixed width, so they go back to wrap
            // content before binding.
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) holder.leftContent.getLayoutParams();
            l.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            l.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.leftContent.setLayoutParams(l);
            RelativeLayout.LayoutParams r = (RelativeLayout.LayoutParams) holder.rightContent.getLayoutParams();
            r.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            r.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.rightContent.setLayoutParams(r);

            // Message type 1 in a one-to-one chat is a system line: every "TA" in the text is
            // replaced by the peer's display name and links become clickable.
            if (mode == 0
                    && remoteUser != null
                    && message.getType() == 1) {
                String text = message.getMessage();
                if (text != null) {
                    text = text.replace("TA", User.getDisplayName(remoteUser));
                }

                holder.systemContainer.setVisibility(View.VISIBLE);
                holder.systemMessageView.setText(text);
                holder.systemMessageView.setMovementMethod(LinkMovementMethod.getInstance());
            } else if ((mode == 1 || mode == 2)
                    && group != null
                    && message.getType() == 3) {
                // In group chats, type 3 is the system line; "TA" is replaced by the sender's
                // display name, without link handling.
                String text = message.getMessage();//信息文本的内容
                if (text != null) {
                    text = text.replace("TA", User.getDisplayName(message.getFromUser()));
                }
                holder.systemContainer.setVisibility(View.VISIBLE);
                holder.systemMessageView.setText(text);
            } else {
                // Direction 1 is the user's own message, shown on the right with send status
                // icons; other directions are shown on the left with the sender's head.
                if (message.getDirection() == 1) {
                    holder.rightContainer.setVisibility(View.VISIBLE);

                    // Own text passes through the emoticon converter in white and then the face
                    // replacer, and can hold clickable links.
                    if (message.getMode() == Message.Mode.text.ordinal()) {
                        holder.rightContent.setVisibility(View.VISIBLE);
                        holder.rightContent.setBackgroundResource(R.drawable.voice_right_selector);//按压时改变背景样式
                        holder.rightMessageView.setVisibility(View.VISIBLE);
                        holder.rightMessageView.setText(textFormatter.replaceFaces(chatActivity, emoticonHelper.withColor(Color.parseColor("#FFFFFF")).convert(chatActivity, message.getMessage())));
                        holder.rightContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        holder.rightMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                        // Voice bubbles keep the content view visible because bindVoiceMessage
                        // sizes it and uses it as the play button.
                        holder.rightContent.setVisibility(View.VISIBLE);//我发的语音的消息
                        holder.rightContent.setBackgroundResource(R.drawable.voice_right_selector);//按压时改变背景样式
                        holder.rightContent.setGravity(Gravity.RIGHT);
                        bindVoiceMessage(message, holder);
                    } else if (message.getMode() == Message.Mode.photo.ordinal()) {
                        // Photos hide the content bubble because the photo view carries its own
                        // mask.
                        holder.rightContent.setVisibility(View.GONE);
                        bindPhotoMessage(message, holder);
                    } else if (message.getMode() == Message.Mode.location.ordinal()) {
                        holder.mineLocationUserContainer.setBackgroundResource(R.drawable.meet_chat_right);
                        holder.mineLocationUserContainer.setGravity(Gravity.CENTER);
                        bindOutgoingLocation(message, holder);
                    } else if (message.getMode() == Message.Mode.emoticon.ordinal()) {
                        // bindEmoticonMessage hides the right content view and shows the emoticon
                        // at its scaled size.
                        holder.rightEmoticonView.setVisibility(View.VISIBLE);
                        bindEmoticonMessage(message, holder);
                    }

                    // A message still sending (status 0) is marked as failed (status 3) after a
                    // timeout, on the in-memory message only: 91 seconds for non-photos and five
                    // minutes for photos.
                    if (message.getDeliveryStatus() == 0) {
                        //超过1分半就算是发失败
                        if (message.getMode() != Message.Mode.photo.ordinal()) {
                            // App running time minus send time is compared in milliseconds: sent
                            // at 10000 with running time 105000 gives 95000, past 91000, so it
                            // becomes status 3; at 60000 the loading spinner shows instead.
                            long curTime = app.getRunningTime();
                            long sendTime = Long.valueOf(message.getSendTime());
                            if (curTime - sendTime > 91000L) {
                                message.setDeliveryStatus(3);
                                holder.photoSendFailIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.sendLoading.setVisibility(View.VISIBLE);//如果是新消息，进入加载界面
                            }
                        } else {
                            // The five-minute photo limit is 300000 milliseconds, and no spinner
                            // is shown while it runs.
                            long curTime = app.getRunningTime();
                            long sendTime = Long.valueOf(message.getSendTime());
                            if (curTime - sendTime > 5 * 60 * 1000) {
                                message.setDeliveryStatus(3);
                                holder.sendFailIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (message.getDeliveryStatus() == 3) {
                        // Status 3 shows the fail icon matching the kind of message; it also hides
                        // the spinner and the voice length.
                        if (message.getMode() != Message.Mode.photo.ordinal()) {
                            holder.sendFailIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.photoSendFailIcon.setVisibility(View.VISIBLE);
                        }
                        holder.sendLoading.setVisibility(View.GONE);
                        holder.voiceSendLength.setVisibility(View.GONE);
                    } else {
                        // Other statuses count as sent and hide all send indicators.
                        holder.sendFailIcon.setVisibility(View.GONE);
                        holder.sendLoading.setVisibility(View.GONE);
                        holder.photoSendFailIcon.setVisibility(View.GONE);
                    }

                    // The right head shows the login user's avatar.
                    ImageDisplayHelper.displaySampledUserHead(chatActivity, app.getLoginUser().getAvatarUrl(app), holder.rightUserHead);
                } else {
                    // Message type 2 shows the sender's name above the bubble; other types hide
                    // it.
                    if (message.getType() == 2) {
                        holder.friendNameView.setVisibility(View.VISIBLE);
                        holder.friendNameView.setText(User.getDisplayName(message.getFromUser()));//其他人发的消息设置名字
                    } else {
                        holder.friendNameView.setVisibility(View.GONE);
                    }

                    holder.leftContainer.setVisibility(View.VISIBLE);

                    // Incoming text uses a coloured emoticon conversion and the same three-fifths
                    // width limit.
                    if (message.getMode() == Message.Mode.text.ordinal()) {
                        holder.leftContent.setVisibility(View.VISIBLE);
                        holder.leftContent.setBackgroundResource(R.drawable.voice_left_selector);//按压时改变背景样式
                        holder.leftMessageView.setVisibility(View.VISIBLE);
                        holder.leftMessageView.setMaxWidth(screenWidth * 3 / 5);
                        holder.leftMessageView.setText(textFormatter.replaceFaces(chatActivity, emoticonHelper.withColor(Color.parseColor("#14d8a8")).convert(chatActivity, message.getMessage())));
                        holder.leftContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        holder.leftMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                        holder.leftContent.setVisibility(View.VISIBLE);
                        holder.leftContent.setBackgroundResource(R.drawable.voice_left_selector);//按压时改变背景样式
                        holder.leftContent.setGravity(Gravity.LEFT);
                        bindVoiceMessage(message, holder);
                    } else if (message.getMode() == Message.Mode.photo.ordinal()) {
                        holder.leftContent.setVisibility(View.GONE);
                        bindPhotoMessage(message, holder);
                    } else if (message.getMode() == Message.Mode.emoticon.ordinal()) {
                        // The emoticon view is hidden first; bindEmoticonMessage shows it again
                        // once it can compute a size.
                        holder.leftEmoticonView.setVisibility(View.GONE);
                        bindEmoticonMessage(message, holder);
                    }

                    // The left head shows the sender's avatar.
                    ImageDisplayHelper.displaySampledUserHead(chatActivity, message.getFromUser().getAvatarUrl(app), holder.leftUserHead);
                }

                //photo mode 消息失败
                holder.photoSendFailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Photos with category 3 or 4 are resent by id through onMessageSent or
                        // onMessageUpdated without deletion; other messages are deleted from the
                        // table for this mode and, on success, removed from the list and sent
                        // again as new content.
                        if (selectionListener != null && selectionListener.isConnected()) {
                            AlertDialog dialog = new AlertDialog.Builder(
                                    chatActivity)
                                    .setTitle(R.string.meet_chat_confirm_resend)
                                    .setMessage(
                                            R.string.meet_chat_confirm_resend_msg)
                                    .setPositiveButton(
                                            R.string.meet_tip_dialog_sure,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // onMessageSent is used for one-to-one chats with
                                                    // type "chat" and onMessageUpdated for group chats
                                                    // with type "groupchat", both with chatId as a
                                                    // string.
                                                    if (message.getMode() == Message.Mode.photo.ordinal()
                                                            && (message.getCategory() == 3 || message
                                                            .getCategory() == 4)) {
                                                        if (mode != 1 && mode != 2) {
                                                            chatActivity.onMessageSent(String.valueOf(chatId), "chat", message.getId());
                                                        } else {
                                                            chatActivity.onMessageUpdated(String.valueOf(chatId), "groupchat", message.getId());
                                                        }
                                                    } else {
                                                        // After a successful delete the content is picked
                                                        // again by mode: photo through onPhotosChosen, show
                                                        // through onPhotoSelected, audio through
                                                        // onVoiceRecordFinished, and anything else by
                                                        // passing the message body to onFilePathSelected.
                                                        if (mode != 1 && mode != 2) {
                                                            if (app.getCoreClient().getMessageDao().deleteMessageById(message.getId())) {
                                                                removeMessageAt(position);
                                                                if (message.getMode() == Message.Mode.photo.ordinal()) {
                                                                    MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                    chatActivity.onPhotosChosen(new AlbumPhoto[]{new AlbumPhoto(photoMessage.getLocalPath(), photoMessage
                                                                            .getRemotePath())});
                                                                } else if (message.getMode() == Message.Mode.show.ordinal()) {
                                                                    MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                    chatActivity.onPhotoSelected(new AlbumPhoto(photoMessage.getLocalPath()
                                                                            , photoMessage.getRemotePath()));
                                                                } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                                                                    MediaMessage voiceMessage = MediaMessage.getMessage(message.getMessage());
                                                                    chatActivity.onVoiceRecordFinished(voiceMessage
                                                                            .getLocalPath(), voiceMessage
                                                                            .getRecordLength());
                                                                } else {
                                                                    chatActivity.onFilePathSelected(message.getMessage());
                                                                }
                                                            }
                                                        } else {
                                                            if (app.getCoreClient().getMessageDao().deleteGroupMessageById(message.getId())) {
                                                                removeMessageAt(position);
                                                                if (message.getMode() == Message.Mode.photo.ordinal()) {
                                                                    MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                    chatActivity.onPhotosChosen(new AlbumPhoto[]{new AlbumPhoto(photoMessage.getLocalPath(), photoMessage
                                                                            .getRemotePath())});
                                                                } else if (message.getMode() == Message.Mode.show.ordinal()) {
                                                                    MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                    chatActivity.onPhotoSelected(new AlbumPhoto(photoMessage.getLocalPath()
                                                                            , photoMessage.getRemotePath()));
                                                                } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                                                                    MediaMessage voiceMessage = MediaMessage
                                                                            .getMessage(message.getMessage());
                                                                    chatActivity.onVoiceRecordFinished(
                                                                            voiceMessage.getLocalPath(),
                                                                            voiceMessage.getRecordLength());
                                                                } else {
                                                                    chatActivity.onFilePathSelected(message.getMessage());
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // As in the other resend handlers, the list
                                                    // refreshes and scrolls to the bottom whether or not
                                                    // the delete succeeded.
                                                    notifyDataSetChanged();
                                                    chatActivity.enableTranscriptMode();
                                                }
                                            })
                                    .setNegativeButton(
                                            R.string.meet_reg_cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    if (!chatActivity.isFinishing()) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }).create();

                            if (!chatActivity.isFinishing()) {
                                if (!dialog.isShowing()) {
                                    dialog.show();
                                }
                            }
                        } else {
                            CachedToast.showToastResId(chatActivity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                //语音、文字消息失败、自己发送的文件重新发送
                holder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same resend rules as the photo fail icon, plus mode show with category 5
                        // resent through onMessageAction with the file name, and emoticons resent
                        // through onEmoticonMessageReceived.
                        if (selectionListener != null && selectionListener.isConnected()) {
                            AlertDialog dialog = new AlertDialog.Builder(chatActivity)
                                    .setTitle(R.string.meet_chat_confirm_resend)
                                    .setMessage(R.string.meet_chat_confirm_resend_msg)
                                    .setPositiveButton(R.string.meet_tip_dialog_sure,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    if (message.getMode() == Message.Mode.photo.ordinal() &&
                                                            (message.getCategory() == 3 || message.getCategory() == 4)) {
                                                        if (mode == 2 || mode == 1) {
                                                            chatActivity.onMessageUpdated(String.valueOf(chatId), "groupchat", message.getId());
                                                        } else {
                                                            chatActivity.onMessageSent(String.valueOf(chatId), "chat", message.getId());
                                                        }
                                                    } else {
                                                        // This case does not delete the message; it passes
                                                        // the login uid, chatId and the file name to the
                                                        // activity.
                                                        if (message.getMode() == Message.Mode.show.ordinal()
                                                                && message.getCategory() == 5) {
                                                            //闪照
                                                            MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                            chatActivity.onMessageAction(app.getLoginUser().getUid(), chatId, photoMessage.getFileName());
                                                        } else {
                                                            // Group modes delete from the group table,
                                                            // one-to-one chats from the single table; removal
                                                            // from the list and re-picking happen only after a
                                                            // successful delete.
                                                            if (mode == 2 || mode == 1) {
                                                                if (app.getCoreClient().getMessageDao().deleteGroupMessageById(message.getId())) {
                                                                    removeMessageAt(position);

                                                                    if (message.getMode() == Message.Mode.photo.ordinal()) {
                                                                        MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                        chatActivity.onPhotosChosen(new AlbumPhoto[]{new AlbumPhoto(photoMessage.getLocalPath(), photoMessage.getRemotePath())});
                                                                    } else if (message.getMode() == Message.Mode.show.ordinal()) {
                                                                        //闪照支持
                                                                        MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                        chatActivity.onPhotoSelected(new AlbumPhoto(photoMessage.getLocalPath(), photoMessage.getRemotePath()));
                                                                    } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                                                                        MediaMessage voiceMessage = MediaMessage.getMessage(message.getMessage());
                                                                        chatActivity.onVoiceRecordFinished(voiceMessage.getLocalPath(), voiceMessage.getRecordLength());
                                                                    } else if (message.getMode() == Message.Mode.emoticon.ordinal()) {
                                                                        //表情重传
                                                                        EmoticonMessage emoticonMessage = EmoticonMessage.getMessage(message.getMessage());
                                                                        chatActivity.onEmoticonMessageReceived(emoticonMessage);
                                                                    } else {
                                                                        chatActivity.onFilePathSelected(message.getMessage());
                                                                    }
                                                                }
                                                            } else {
                                                                if (app.getCoreClient().getMessageDao().deleteMessageById(message.getId())) {
                                                                    removeMessageAt(position);
                                                                    if (message.getMode() == Message.Mode.photo.ordinal()) {
                                                                        MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                        chatActivity.onPhotosChosen(new AlbumPhoto[]{new AlbumPhoto(photoMessage.getLocalPath(), photoMessage.getRemotePath())});
                                                                    } else if (message.getMode() == Message.Mode.show.ordinal()) {
                                                                        //闪照支持
                                                                        MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                                                                        chatActivity.onPhotoSelected(new AlbumPhoto(photoMessage.getLocalPath(), photoMessage.getRemotePath()));
                                                                    } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                                                                        MediaMessage voiceMessage = MediaMessage.getMessage(message.getMessage());
                                                                        chatActivity.onVoiceRecordFinished(voiceMessage.getLocalPath(), voiceMessage.getRecordLength());
                                                                    } else if (message.getMode() == Message.Mode.emoticon.ordinal()) {
                                                                        //表情重传
                                                                        EmoticonMessage emoticonMessage = EmoticonMessage.getMessage(message.getMessage());
                                                                        chatActivity.onEmoticonMessageReceived(emoticonMessage);
                                                                    } else {
                                                                        chatActivity.onFilePathSelected(message.getMessage());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    notifyDataSetChanged();
                                                    chatActivity.enableTranscriptMode();
                                                }
                                            })
                                    .setNegativeButton(R.string.meet_reg_cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    if (!chatActivity.isFinishing()) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }).create();

                            if (!chatActivity.isFinishing()) {
                                if (!dialog.isShowing()) {
                                    dialog.show();
                                }
                            }
                        } else {
                            CachedToast.showToastResId(chatActivity, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // In a one-to-one chat the left head opens user info for chatId; in groups it
                // follows the roster rule for the sender, as the location head does.
                holder.leftUserHead.setOnClickListener(new View.OnClickListener() {//点击头像进入相关人信息
                    @Override
                    public void onClick(View v) {
                        if (mode != 1 && mode != 2) {
                            Intent intent = new IntentBuilder(chatActivity, UserInfoActivity.class)
                                    .withFriendInfoId(chatId)
                                    .build();
                            chatActivity.startActivity(intent);
                        } else {
                            if (message.getFromUser().getUid() > 0) {
                                int rosterStatus = app.getCoreClient().getRosterStore().getRosterStatus(
                                        app.getLoginUser().getUid(), message.getFromUser().getUid());
                                if (rosterStatus != RosterPacket.ItemType.both.ordinal()) {
                                    //进入添加好友的界面
                                    Intent intent = new IntentBuilder(chatActivity, SearchFriendAddActivity.class)
                                            .withFriendInfoId(message.getFromUser().getUid())
                                            .build();
                                    chatActivity.startActivity(intent);
                                } else {
                                    Intent intent = new IntentBuilder(chatActivity, UserInfoActivity.class)
                                            .withFriendInfoId(message.getFromUser().getUid())
                                            .build();
                                    intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                                    chatActivity.startActivity(intent);
                                }
                            }
                        }
                    }
                });

                // Long-pressing a group sender's head calls enableTranscriptMode and onVoiceSent
                // with their nickname, uid and true.
                if (mode == 1 || mode == 2) {
                    holder.leftUserHead.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (message.getFromUser() != null) {
                                chatActivity.enableTranscriptMode();

                                chatActivity.onVoiceSent(message.getFromUser().getNickname(), message.getFromUser().getUid(), true);
                            }
                            return true;
                        }
                    });
                }

                //别人发的照片长按弹出分享框
                holder.leftPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-pressing an incoming photo opens the share dialog titled with the
                        // sender's name.
                        showPictureShareDialog(false, message);
                        return true;
                    }
                });

                //点击自己的头像进入个人信息
                holder.rightUserHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Your own head opens PersonalInfoActivity without a user id extra, unlike
                        // the location row, which passes one.
                        Intent intent = new Intent(chatActivity, PersonalInfoActivity.class);
                        chatActivity.startActivity(intent);
                    }
                });

                //我发的照片长按弹出分享框
                holder.rightPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showPictureShareDialog(true, message);
                        return true;
                    }
                });

                //别人发的文字消息长按复制效果
                final ViewHolder holderCopy = holder;
                // Long-pressing text tags the view with 1 and opens the copy dialog with the shown
                // text, including faces already replaced.
                holder.leftMessageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.setTag(1);
                        String string = holderCopy.leftMessageView.getText().toString();
                        showCopyDialog(string);
                        // Returning false leaves the long click unconsumed, so the view's other
                        // long-press handling still runs.
                        return false;
                    }
                });

                //我发的文字消息长按复制效果
                holder.rightMessageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.setTag(1);
                        String string = holderCopy.rightMessageView.getText().toString();
                        showCopyDialog(string);
                        return false;
                    }
                });

                // Tapping your own photo opens the detail screen with msgId, chatId and chat type;
                // category 9 instead opens the burn viewer.
                holder.rightPhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Category 9 passes the local URI and the burn length to
                        // ShowBurnPhotoDetailsActivity instead of the message id.
                        if (message.getCategory() == 9) {
                            //阅后即焚
                            MediaMessage photoMessage = MediaMessage.getMessage(message.getMessage());
                            Intent i = new Intent(chatActivity, ShowBurnPhotoDetailsActivity.class);
                            i.putExtra("show_path_details", photoMessage.getLocalUriString());
                            i.putExtra("show_burn_times", photoMessage.getBurnLength());
                            chatActivity.startActivity(i);
                        } else {
                            Intent i = new Intent(chatActivity, ChatPhotoDetailActivity.class);
                            i.putExtra("msgId", message.getId());

                            i.putExtra("chatId", chatId);
                            if (mode == 1 || mode == 2) {
                                i.putExtra("chatType", "groupchat");
                            } else {
                                i.putExtra("chatType", "chat");
                            }
                            chatActivity.startActivity(i);
                        }
                    }
                });

                // Incoming photos open the same detail screen, with chat type "groupchat" in modes
                // 1 and 2 and "chat" otherwise.
                holder.leftPhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(chatActivity, ChatPhotoDetailActivity.class);
                        i.putExtra("msgId", message.getId());

                        i.putExtra("chatId", chatId);
                        if (mode == 1 || mode == 2) {
                            i.putExtra("chatType", "groupchat");
                        } else {
                            i.putExtra("chatType", "chat");
                        }
                        chatActivity.startActivity(i);
                    }
                });

            }
        }

        // The returned view keeps the holder in its tag for the next recycling.
        return convertView;
    }

    /**
     * Shows a small dialog with one copy action that puts the trimmed text on the clipboard and
     * closes the dialog.
     */
    @TargetApi(11)
    public void showCopyDialog(final String text) {
        copyDialogView = LayoutInflater.from(chatActivity).inflate(R.layout.meet_copy_dialog, null);
        // The dialog is shown before its views are looked up, since findViewById on a dialog finds
        // the view only once it is installed.
        copyDialog = new AlertDialog.Builder(chatActivity).setView(copyDialogView).create();
        copyDialog.show();
        copyDialog.setCanceledOnTouchOutside(true);

        TextView userNameText = (TextView) copyDialog.findViewById(R.id.meet_user_name);
        LinearLayout copyText = (LinearLayout) copyDialog.findViewById(R.id.meet_copy);

        userNameText.setText("操作选项");
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clip = (ClipboardManager) chatActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The text is copied only when SDK_INT is above 11; otherwise the dialog just
                // closes.
                if (Build.VERSION.SDK_INT > 11) {
                    clip.setText(text.toString().trim());
                }
                copyDialog.dismiss();
            }
        });
    }

    /**
     * Shows a dialog titled with the photo owner's name and offers save, through SavePhotoTask, or
     * forward, through MessageForwardRecentActivity.
     */
    public void showPictureShareDialog(boolean isMine, final AbstractMessage message) {
        sharePictureView = LayoutInflater.from(chatActivity).inflate(R.layout.meet_dialog_share_picture, null);
        sharePictureDialog = new AlertDialog.Builder(chatActivity).setView(sharePictureView).create();
        sharePictureDialog.show();
        sharePictureDialog.setCanceledOnTouchOutside(true);

        TextView userNameText = (TextView) sharePictureView.findViewById(R.id.wemeet_user_name);
        TextView saveText = (TextView) sharePictureView.findViewById(R.id.wemeet_picture_save);
        TextView forwardingText = (TextView) sharePictureView.findViewById(R.id.wemeet_picture_forwarding);

        // isMine chooses the login user's name; otherwise the sender's name is shown.
        if (isMine) {
            userNameText.setText(User.getDisplayName(app.getLoginUser()));
        } else {
            userNameText.setText(User.getDisplayName(message.getFromUser()));
        }

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chatActivity.isFinishing()) {
                    sharePictureDialog.dismiss();
                }
                // The original photo URI is resolved from the message before the task starts.
                String path = AbstractMessage.getCurrentOriginPhotoUri(message, app);

                // A running save is cancelled so only the latest request completes.
                if (savePhotoTask != null) {
                    savePhotoTask.cancel(true);
                }

                savePhotoTask = new SavePhotoTask(chatActivity);
                // The task gets the path, the direction (0 for incoming) and a repost flag, true
                // for categories 3 and 4, which decide where it looks for the file.
                savePhotoTask.execute(new Request().addParam("path", path).addParam("direction", message.getDirection()).addParam("repost", message.getCategory() == 3 || message.getCategory() == 4));
            }
        });

        forwardingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chatActivity.isFinishing()) {
                    sharePictureDialog.dismiss();
                }
                // The forward screen receives a Bundle under "photoMessage" with the message id
                // and fromType "chat" for mode 0 or "groupchat" otherwise.
                int msgId = message.getId();
                Bundle value = new Bundle();
                value.putInt("msgId", msgId);
                value.putString("fromType", mode == 0 ? "chat" : "groupchat");
                Intent i = new Intent(chatActivity, MessageForwardRecentActivity.class);
                i.putExtra("photoMessage", value);
                chatActivity.startActivity(i);
            }
        });
    }


    /**
     * Fades a loaded image in over 100 milliseconds the first time its URI completes; later loads
     * of the same URI show without animation.
     */
    private static class FadeInDisplayListener extends SimpleImageLoadingListener {

        /**
         * The list is static and synchronized, so the fade state is shared by all adapters and
         * listeners; URIs are added and never removed here, and contains scans the list linearly.
         */
        static final List<String> animatedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A null bitmap skips both the animation and the bookkeeping, so a failed load can
                // fade in once it later succeeds.
                boolean firstDisplay = !animatedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 100);
                    animatedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Holds the widgets of one inflated row; getView fills only the fields present in the layout
     * for the row's type, and the rest stay null.
     */
    public static class ViewHolder {
        private ImageView leftUserHead;
        private ImageView rightUserHead;

        private ImageView voiceUnlistenIcon;
        private ImageView sendFailIcon;
        private ImageView photoSendFailIcon;
        private ProgressBar sendLoading;
        private TextView voiceAcceptLength;
        private TextView voiceSendLength;
        private ImageView rightVoiceView;
        private ImageView leftVoiceView;
        private ChatImageView rightPhotoView;
        private ChatImageView leftPhotoView;

        private ImageView leftEmoticonView;
        private ImageView rightEmoticonView;

        private RelativeLayout leftContent;
        private RelativeLayout rightContent;
        private TextView friendNameView;

        public TextView timestampView;
        public TextView leftMessageView;
        public TextView rightMessageView;
        public TextView systemMessageView;
        public RelativeLayout leftContainer;
        public RelativeLayout rightContainer;
        public RelativeLayout sendTimeContainer;
        public RelativeLayout systemContainer;

        private RelativeLayout askTelComing;
        private ImageView askUserImg;
        private TextView declineButton;
        private TextView acceptButton;
        private TextView ignoreButton;
        private TextView askTipView;

        private RelativeLayout acceptTelComing;
        private RelativeLayout callTelContainer;
        private RelativeLayout collectToPhoneContainer;
        private ImageView acceptUserImg;
        private TextView askPhoneNumberView;

        public TextView sendLocationText;
        public ImageView sendLocationUserImg;
        public RelativeLayout locationUserContainer;

        public ImageView locationUserImg;
        public ProgressBar userProgress;

        public ImageView mineLocationImg;
        public ImageView mineLocationUserImg;
        public TextView mineLocationSendText;
        public RelativeLayout mineLocationUserContainer;
        public ProgressBar sendProgress;
        public TextView sendLocationName;

        //spare View
        public ImageView spareViewA;
        public ImageView spareViewB;
        public TextView spareViewC;
        public TextView spareViewD;
        public RelativeLayout spareViewE;
        public TextView spareViewF;
        public ImageView spareViewG;
        public ImageView spareViewH;
        public TextView spareViewI;
        public TextView spareViewJ;
        public RelativeLayout spareViewK;
        public ImageView spareViewL;
        public ImageView spareViewM;
        public TextView spareViewN;
        public TextView spareViewO;
        public TextView spareViewP;
        public RelativeLayout spareViewQ;
        public TextView spareViewR;
        public ImageView spareViewS;
        public ImageView spareViewT;
        public TextView spareViewU;
        public TextView spareViewV;
        public TextView spareViewW;
        public RelativeLayout spareViewX;
    }

    /**
     * Replies to a phone request with AskTelephoneApi and, on code 0, records the accepted
     * category locally; shows an error toast when the reply fails or returns no user.
     */
    public class AcceptPhoneTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object result) {
            // The result object is cast to Response and passed to onResponse.
            onResponse((Response) result);
        }

        public AcceptPhoneTask(Context ctx) {
            super(ctx);
            // The task's dialog is shown as soon as the request starts.
            setShowOnStart(true);
        }

        /**
         * Reads the peer uid and the message id from the request built in bindAskPhoneMessage.
         */
        @Override
        protected Response sendRequest(Request request) {
            long uid = request.getLongParam("friendUid");
            int msgId = request.getIntParam("msgId");

            // A null user or a code other than 0 counts as failure and skips the local update.
            User user = new AskTelephoneApi(context).replyAskTelephone(uid);
            // On success, updateMessageCategoryAndRoster gets the message id, the peer uid, the
            // login uid and category 1, the category getItemViewType maps to type 6.
            if (user != null && user.getCode() == 0) {
                //更新reply状态在本地
                app.getCoreClient().getMessageDao().updateMessageCategoryAndRoster(msgId, uid, app.getLoginUser().getUid(), 1);
            }
            // The user, possibly null, goes into the response for onResponse to check.
            return new Response.Builder().getResponse().addParam("user", user);
        }

        @Override
        protected void onResponse(Response response) {
            // The parent's response handling runs before the error toast check.
            super.onResponse(response);

            User user = (User) response.getObjectParam("user");
            if (user != null) {
                if (user.getCode() != 0) {
                    CachedToast.showToastResId(context, R.string.meet_network_or_system_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(context, R.string.meet_network_or_system_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks an incoming phone request as declined in the local table before running the parent
     * request.
     */
    public class DeclinePhoneTask extends RequestDialogTask {
        public DeclinePhoneTask(Context ctx) {
            super(ctx);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            int msgId = request.getIntParam("msgId");
            // Message id 0 skips the local update; otherwise category 2 is written for the message
            // and peer.
            if (msgId != 0) {
                app.getCoreClient().getMessageDao().updateMessageCategory(msgId, request.getLongParam("chat_with"), 2);
            }

            // The parent's sendRequest produces the response after the local update.
            return super.sendRequest(request);
        }
    }

    /**
     * Locates the photo file for a message, copies it into the save directory under a timestamped
     * .png name, asks the media scanner to index it and reports success with the directory.
     */
    public class SavePhotoTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public SavePhotoTask(Context ctx) {
            super(ctx);
            setShowOnStart(true);
        }

        /**
         * The file source depends on direction and repost: local paths for own photos, the image
         * loader's disk cache for incoming or reposted ones.
         */
        @Override
        protected Response sendRequest(Request request) {
            String path = request.getStringParam("path");
            File file;
            // Direction 0 is an incoming photo; any other value is treated as sent.
            if (request.getIntParam("direction") == 0) {
                //接收
                if (path.indexOf("file://") != -1) {
                    file = new File(path.substring("file://".length() + 1, path.length()));
                } else {
                    // For remote URIs the disk cache copy is used; when it is missing, a
                    // synchronous load with disk caching on fills the cache and the lookup runs
                    // again.
                    file = imageLoader.getDiskCache().get(path);

                    if (file == null || !file.exists()) {
                        imageLoader.loadImageSync(path, new DisplayImageOptions.Builder().
                                cacheInMemory(false).
                                imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
                                bitmapConfig(Bitmap.Config.RGB_565).
                                cacheOnDisk(true).
                                build());
                        file = imageLoader.getDiskCache().get(path);
                    }
                }
            } else {
                //发送
                if (request.getBooleanParam("repost")) {
                    // Reposted photos (category 3 or 4) are fetched the same way as incoming
                    // remote photos, through the disk cache.
                    file = imageLoader.getDiskCache().get(path);
                    if (file == null || !file.exists()) {
                        imageLoader.loadImageSync(path, new DisplayImageOptions.Builder().
                                cacheInMemory(false).
                                imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
                                bitmapConfig(Bitmap.Config.RGB_565).
                                cacheOnDisk(true).
                                build());
                        file = imageLoader.getDiskCache().get(path);
                    }
                } else {
                    // Your own original photos are read straight from their local path.
                    if (path.indexOf("file://") != -1) {
                        file = new File(path.substring("file://".length() + 1, path.length()));
                    } else {
                        file = new File(path);
                    }
                }
            }

            // The name is the current time in milliseconds plus .png, whatever the source format.
            File f = new File(FileUtils.getSaveDirectory() + System.currentTimeMillis() + ".png");
            boolean result = false;

            // No source file leaves result false; a copy failure is printed and also leaves it
            // false.
            if (file != null) {
                try {
                    FileUtils.copyFile(file, f);
                    // Scanning the new file makes it visible to the media store without waiting
                    // for a rescan.
                    MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()}, null, null);

                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            // The response always carries the directory of the target file, even when the copy
            // failed.
            return new Response.Builder().getResponse().addParam("result", result).addParam("save_path", f.getParent());
        }

        @Override
        protected void onResponse(Response response) {
            // The parent's response handling runs first, then the success or failure toast.
            super.onResponse(response);
            boolean result = response.getBooleanParam("result");
            // On success the toast includes the save directory through a formatted string
            // resource.
            if (result) {
                String path = response.getStringParam("save_path");
                CachedToast.showToastText(context, context.getString(R.string.meet_chat_group_imgshow_savesucceed, path), Toast.LENGTH_SHORT).show();
            } else {
                CachedToast.showToastText(context, context.getString(R.string.meet_chat_group_imgshow_savefail), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
