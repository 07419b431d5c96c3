/*
 * Runs a vertical two-page pager that starts on a camera page (index 1) and slides up to a profile
 * page (index 0), and carries a captured still from the camera into a drawing surface.
 * MeetCameraController reports captures: a bitmap replaces the pager with ScrawlView and
 * BottomView, and BottomView's send, save and publish callbacks turn the drawn canvas into a file,
 * a burn-to-friends screen or a locally inserted feed. Four cursor loaders started in onCreateView
 * feed the message, moment and new-friend badges through onCursorLoaded, which keeps one cursor
 * per loader id. A guide animation chain on the camera page plays until a stored flag turns it
 * off. onCreateView must run before the lifecycle callbacks and listeners, since they use the
 * views it looks up.
 */
package com.lorvofen.wemeet.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.camera.view.MeetCameraController;
import com.lorvofen.wemeet.base.scrawl.BottomView;
import com.lorvofen.wemeet.base.scrawl.ScrawlVideoActivity;
import com.lorvofen.wemeet.base.scrawl.ScrawlView;
import com.lorvofen.wemeet.base.ui.account.FriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.FriendsNewActivity;
import com.lorvofen.wemeet.base.ui.account.MyQRCardActivity;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.widget.VerticalSlideViewPager;
import com.lorvofen.wemeet.base.widget.VerticalViewPager;
import com.lorvofen.wemeet.base.widget.WidgetPagerAdapter;
import com.lorvofen.wemeet.im.core.api.FansApi;
import com.lorvofen.wemeet.im.core.store.NotifyStore;
import com.lorvofen.wemeet.story.core.entity.message.Notify;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Fans;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AboutUsActivity;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.ui.SettingActivity;
import com.lorvofen.wemeet.im.ui.im.ContactsActivity;
import com.lorvofen.wemeet.im.ui.im.MyFansActivity;
import com.lorvofen.wemeet.im.ui.im.MyFollowContactsActivity;
import com.lorvofen.wemeet.im.ui.im.burn.BurnToWeMeetFrendsActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.CircularImage;
import com.lorvofen.wemeet.richbag.core.share.RedPacketShareApi;
import com.lorvofen.wemeet.richbag.ui.PacketActivity;
import com.lorvofen.wemeet.story.core.comment.RecentMessageStore;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.utils.FileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 照相页面
 */
public class MainCameraF extends AbstractFragment implements LoaderManager.LoaderCallbacks, OnTouchListener,
        BottomView.BottomListener {

    private View rootView;
    /**
     * Page views in pager order: index 0 is the profile page and index 1 the camera page;
     * MainPagerAdapter reads them by position.
     */
    private List<View> pageViews = new ArrayList<View>();
    private VerticalSlideViewPager viewPager;
    private MainPagerAdapter pagerAdapter;

    private View minePage;
    private View cameraPage;
    /**
     * Drives the camera page; it is paused and resumed from setUserVisibleHint, onResume and
     * onPause, and reports captures to the listeners set in setupListeners.
     */
    private MeetCameraController cameraController;

    private CircularImage avatarCircle;
    private ImageView avatarPoint;
    private TextView msgText;
    private TextView operText;
    private RelativeLayout momentLayout;
    /**
     * Created in onCreateView and used only to delay the guide animation start by 1000 ms.
     */
    private Handler handler;
    private ImageView closeButton;

    private ImageView wemeetButton;
    /**
     * Told false when the profile page shows or a capture starts, and true when the camera page
     * shows, the scrawl view closes or the message text is tapped.
     */
    private OverlayListener overlayListener;
    private MomentListener momentListener;
    /**
     * Shared by the click handlers that open screens; each overwrites it just before starting its
     * activity.
     */
    private Intent intent;

    /**
     * Each of these four cursors belongs to one loader id and is replaced and closed only in
     * onCursorLoaded.
     */
    private Cursor messageCursor;
    private Cursor momentCursor;
    private Cursor friendCursor;
    private Cursor inboxCursor;

    public ScrawlView scrawlView;
    public BottomView bottomView;
    /**
     * Feed id taken from the hosting activity's intent; null when that extra is absent, and passed
     * on as is to the burn-to-friends screen.
     */
    public String feedId;
    /**
     * File name for saving the drawn canvas: set to a temp_camera name when a bitmap arrives,
     * replaced with a story name by saveBitmapToFile, and read by both background tasks.
     */
    public String photoName;
    /**
     * Follower count as text, cached in prefs under "fanscounts" and shown until FansCountTask
     * returns a fresh value.
     */
    String fansCount;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * At most one of each task is kept; a new send, publish or fans request cancels the one held
     * before starting its own.
     */
    public SaveCanvasTask canvasTask;
    private PublishStoryTask publishTask;
    private FansCountTask fansTask;
    /**
     * Time value from the last onSend or onPublish; SaveCanvasTask passes it on as the "burn_time"
     * string extra.
     */
    private int burnTime;
    /**
     * Read once in onCreateView; it decides whether the delayed guide starts and whether onResume
     * hides the guide views.
     */
    private boolean guideEnabled;

    /**
     * Starts at 0 and goes up by one each time enterSet ends; 1, 2 and 3 pick the left, right and
     * down slide, and exitSet's listener uses it to pick which reset follows.
     */
    private int momentStep;
    private ObjectAnimator circleScaleXIn;
    private ObjectAnimator circleScaleYIn;
    private ObjectAnimator circleFadeIn;
    private ObjectAnimator ringFadeIn;
    private ObjectAnimator ringScaleXIn;
    private ObjectAnimator ringScaleYIn;
    private ObjectAnimator circleScaleXOut;
    private ObjectAnimator circleScaleYOut;
    private ObjectAnimator circleFadeOut;
    private ObjectAnimator ringFadeOut;
    private ObjectAnimator ringScaleXOut;
    private ObjectAnimator ringScaleYOut;
    private ObjectAnimator layoutSlideLeft;
    private ObjectAnimator layoutSlideRight;
    private ObjectAnimator layoutSlideDown;

    private ObjectAnimator layoutFadeOut;
    private ObjectAnimator layoutResetX;
    private ObjectAnimator layoutResetY;
    private AnimatorSet enterSet;
    private AnimatorSet exitSet;

    private RelativeLayout guideLayout;
    private ImageView guideTip;
    private ImageView guideOneView;

    private ImageView circleView;
    private ImageView ringView;

    private TextView newText;
    private TextView newPlusText;

    // my page
    private ImageView helpIcon;
    private ImageView moneyIcon;
    private ImageView settingIcon;
    private ImageView redPointView;

    private CircularImage userIcon;
    private TextView userName;
    private TextView userSign;

    private TextView fansText;
    private TextView concernText;
    private TextView friendsText;
    private TextView newFriendsText;
    private TextView contactsText;
    private TextView qrCardText;
    private ImageView arrowView;

    private static DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set true by onSend just before SaveCanvasTask starts; SaveCanvasTask forwards it through
     * withEdited.
     */
    public boolean pendingBurn = false;
    /**
     * Number of mutual friends from the roster store, shown on the profile page and recounted on
     * every resume.
     */
    private int concernCount;

    /**
     * Bound to the looper of the thread that builds the fragment; its one handled code runs
     * saveScreenshot, which onSave posts with a 500 ms delay.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SYS_MSG_CAMERA_TAKE_PHOTO:
                    saveScreenshot();
                    break;
            }
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader made in onCreateLoader yields a Cursor, so the raw callback casts its data
        // and passes it to the typed handler.
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("------>>", "mManager Createrd");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view becomes the fragment's content, and every
        // later lookup goes through it or the two page views.
        rootView = inflater.inflate(R.layout.activity_main_camera, null);
        // prefs must exist before the next lines read the cached fans count and before
        // FansCountTask writes through prefsEditor.
        prefs = getActivity().getSharedPreferences("group_member_empty_nav", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Falls back to "0" when no count has been cached yet.
        fansCount = prefs.getString("fanscounts", "0");
        handler = new Handler();
        // Needs a logged-in user here, as getUid is called on the login user without a check.
        concernCount = application.getCoreClient().getRosterStore().countMutualFriends(application.getLoginUser().getUid());
        viewPager = (VerticalSlideViewPager) rootView.findViewById(R.id.main_camera_viewpager);

        // two pages
        minePage = inflater.inflate(R.layout.base_meet_mine, null);
        cameraPage = inflater.inflate(R.layout.activity_main_camera_take_photo, null);
        // Order matters: the profile page goes in first so it is index 0, and the camera page
        // second so it is index 1.
        pageViews.add(minePage);
        pageViews.add(cameraPage);
        // The controller gets both the root view and the camera page, since the capture controls
        // live on the page while the preview may span the root.
        cameraController = new MeetCameraController(this, rootView, cameraPage);

        pagerAdapter = new MainPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Opens on the camera page with no scroll animation.
        viewPager.setCurrentItem(1, false);

        // scrawl
        scrawlView = (ScrawlView) rootView.findViewById(R.id.scrawl_view);
        feedId = getActivity().getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
        bottomView = (BottomView) rootView.findViewById(R.id.bottomView);
        bottomView.setListener(this);

        guideLayout = (RelativeLayout) cameraPage.findViewById(R.id.layout);
        circleView = (ImageView) cameraPage.findViewById(R.id.circle);
        ringView = (ImageView) cameraPage.findViewById(R.id.ring);
        closeButton = (ImageView) cameraPage.findViewById(R.id.meet_camera_close);
        guideTip = (ImageView) cameraPage.findViewById(R.id.guide_anim_tip);
        wemeetButton = (ImageView) cameraPage.findViewById(R.id.base_camera_wemeet);
        guideOneView = (ImageView) cameraPage.findViewById(R.id.camera_guide_one);

        msgText = (TextView) cameraPage.findViewById(R.id.meet_camera_msg);
        operText = (TextView) cameraPage.findViewById(R.id.base_camera_oper);
        avatarCircle = (CircularImage) cameraPage.findViewById(R.id.base_camera_avatar);
        avatarPoint = (ImageView) cameraPage.findViewById(R.id.base_camera_avatar_point);
        momentLayout = (RelativeLayout) cameraPage.findViewById(R.id.base_camera_moment);

        // Defaults to true, so the guide is shown until one of the dismiss paths stores false
        // under "guide_anim".
        guideEnabled = (Boolean) PreferenceUtils.loadBurnTimeValue(getActivity(), "guide_anim", Boolean.valueOf(true));

        // my page
        fansText = (TextView) minePage.findViewById(R.id.meet_fans_count);
        concernText = (TextView) minePage.findViewById(R.id.meet_concern_count);
        helpIcon = (ImageView) minePage.findViewById(R.id.base_mine_help);
        moneyIcon = (ImageView) minePage.findViewById(R.id.base_mine_money);
        settingIcon = (ImageView) minePage.findViewById(R.id.base_mine_setting);
        redPointView = (ImageView) minePage.findViewById(R.id.base_mine_red_point);
        userIcon = (CircularImage) minePage.findViewById(R.id.meet_user_icon);
        userName = (TextView) minePage.findViewById(R.id.meet_user_name);
        userSign = (TextView) minePage.findViewById(R.id.meet_user_sign);
        friendsText = (TextView) minePage.findViewById(R.id.base_mine_friends);
        newFriendsText = (TextView) minePage.findViewById(R.id.base_mine_newfrirends);
        contactsText = (TextView) minePage.findViewById(R.id.base_mine_contacts);
        qrCardText = (TextView) minePage.findViewById(R.id.base_mine_qrcard);

        newText = (TextView) minePage.findViewById(R.id.base_mine_new);
        newPlusText = (TextView) minePage.findViewById(R.id.base_mine_new_plus);
        arrowView = (ImageView) minePage.findViewById(R.id.base_mine_arrow);

        // Each id here must match a branch in onCreateLoader and onCursorLoaded; restartLoader
        // throws away any earlier loader with that id so the badges start from a fresh query.
        getActivity().getSupportLoaderManager().restartLoader(2117940, null, this);
        getActivity().getSupportLoaderManager().restartLoader(2115112, null, this);
        getActivity().getSupportLoaderManager().restartLoader(2109780, null, this);
        getActivity().getSupportLoaderManager().restartLoader(2110804, null, this);
        initImageOptions();
        // Must come after every findViewById above, since the listeners and the initial texts use
        // those fields.
        setupListeners();
        return rootView;
    }

    /**
     * Builds and starts the guide chain: enterSet fades and scales the circle and ring in, its end
     * steps momentStep and starts a slide, each slide's end runs exitSet, and exitSet's end runs a
     * reset. After a horizontal reset enterSet runs again, so the order is enter, left, exit,
     * reset, enter, right, exit, reset, enter, down, exit, vertical reset, which hides the guide
     * and stores the flag as false.
     */
    private void startGuideAnimation() {
        circleFadeIn = ObjectAnimator.ofFloat(circleView, "Alpha", 0, 1.0f);
        circleScaleXIn = ObjectAnimator.ofFloat(circleView, "ScaleX", 0.8f, 1.0f);
        circleScaleYIn = ObjectAnimator.ofFloat(circleView, "ScaleY", 0.8f, 1.0f);
        circleFadeOut = ObjectAnimator.ofFloat(circleView, "Alpha", 1.0f, 0f);

        ringFadeIn = ObjectAnimator.ofFloat(ringView, "Alpha", 0, 1.0f);
        ringScaleXIn = ObjectAnimator.ofFloat(ringView, "ScaleX", 0.8f, 1.0f);
        ringScaleYIn = ObjectAnimator.ofFloat(ringView, "ScaleY", 0.8f, 1.0f);
        circleScaleXOut = ObjectAnimator.ofFloat(circleView, "ScaleX", 1.0f, 0.8f);
        circleScaleYOut = ObjectAnimator.ofFloat(circleView, "ScaleY", 1.0f, 0.8f);

        ringFadeOut = ObjectAnimator.ofFloat(ringView, "Alpha", 1.0f, 0);
        ringScaleXOut = ObjectAnimator.ofFloat(ringView, "ScaleX", 1.0f, 0.8f);
        ringScaleYOut = ObjectAnimator.ofFloat(ringView, "ScaleY", 1.0f, 0.8f);

        // Negative translationX moves the guide left by a third of the screen width; with a 1080
        // px wide screen each side slide is 360 px.
        layoutSlideLeft = ObjectAnimator.ofFloat(guideLayout, "translationX", -application.getScreenWidth() / 3);
        layoutResetX = ObjectAnimator.ofFloat(guideLayout, "translationX", 0);
        // The downward slide also uses a third of the screen width, not of the height.
        layoutSlideDown = ObjectAnimator.ofFloat(guideLayout, "translationY", application.getScreenWidth() / 3);
        layoutResetY = ObjectAnimator.ofFloat(guideLayout, "translationY", 0);
        layoutSlideRight = ObjectAnimator.ofFloat(guideLayout, "translationX", application.getScreenWidth() / 3);

        // The two reset animators get no duration here, so they run at the ObjectAnimator default
        // of 300 ms.
        layoutSlideLeft.setDuration(600);
        layoutSlideRight.setDuration(600);
        layoutSlideDown.setDuration(600);
        enterSet = new AnimatorSet();
        // A duration set on an AnimatorSet overrides its children's, so all six in-animations run
        // for 600 ms together.
        enterSet.setDuration(600);
        enterSet.playTogether(circleFadeIn, ringFadeIn, ringScaleXIn, ringScaleYIn, circleScaleXIn, circleScaleYIn);
        // enterSet starts before its end listener is added further down; the listener still fires,
        // since the set ends 600 ms later.
        enterSet.start();

        exitSet = new AnimatorSet();
        exitSet.setDuration(600);
        exitSet.playTogether(circleFadeOut, circleScaleXOut, circleScaleYOut, ringFadeOut, ringScaleXOut,
                ringScaleYOut);
        // Re-entering after the guide returns to centre is what drives the chain from step 1 to
        // step 2 and from step 2 to step 3.
        layoutResetX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                enterSet.start();
            }
        });

        // Last link of the chain: it runs only after the downward slide, then hides the guide for
        // good.
        layoutResetY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                guideLayout.setVisibility(View.GONE);
                guideTip.setVisibility(View.GONE);
                // 引导动画播放完毕，不再显示
                try {
                    PreferenceUtils.saveBurnTimeValue(getActivity(), "guide_anim", Boolean.valueOf(false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        exitSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Values other than 1, 2 or 3 start no reset, which leaves the chain stopped.
                if (momentStep == 1 || momentStep == 2) {
                    layoutResetX.start();
                } else if (momentStep == 3) {
                    layoutResetY.start();
                }
            }
        });

        layoutSlideLeft.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                exitSet.start();
            }
        });
        layoutSlideRight.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                exitSet.start();
            }
        });
        layoutSlideDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                exitSet.start();
            }
        });

        enterSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                momentStep++;
                // Above 3 no slide starts, so enterSet ending a fourth time would end the chain
                // there.
                switch (momentStep) {
                    case 1:
                        layoutSlideLeft.start();
                        break;

                    case 2:
                        layoutSlideRight.start();
                        break;

                    case 3:
                        layoutSlideDown.start();
                        break;
                }
            }
        });
    }

    /**
     * The null checks cover calls that arrive before onCreateView has set the views. Leaving the
     * page both pauses the camera and dismisses the guide for good by saving the flag as false.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (cameraController != null) {
                cameraController.onResume();
            }
        } else {
            if (null != guideLayout && guideLayout.getVisibility() == View.VISIBLE) {
                guideLayout.clearAnimation();
                guideLayout.setVisibility(View.GONE);
                guideTip.setVisibility(View.GONE);
                PreferenceUtils.saveBurnTimeValue(getActivity(), "guide_anim", Boolean.valueOf(false));
            }
            if (cameraController != null) {
                cameraController.onPause();
            }
        }
    }

    /**
     * Does nothing without a login user. A sex value of 1 or 2 picks the icon beside the name, and
     * any other value leaves the previous drawable in place; an empty or null status message also
     * keeps the earlier signature text.
     */
    private void refreshUserInfo() {
        if (application.getLoginUser() != null) {
            ImageDisplayHelper.displaySampledMineAvatar(getActivity(),
                    application.getLoginUser().getAvatarUrl(application), userIcon);
            if (application.getLoginUser().getSex() == 1) {
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_group_creator_man, 0);
            } else if (application.getLoginUser().getSex() == 2) {
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_group_creator_women, 0);
            }
            userName.setText(User.getDisplayName(application.getLoginUser()));
            if (application.getLoginUser().getStatusMessage() != null
                    && !application.getLoginUser().getStatusMessage().equals("")) {
                userSign.setText(application.getLoginUser().getStatusMessage());
            }
            // Both branches hide the red point: GONE also gives up its layout space, while
            // INVISIBLE keeps it.
            if (application.getLoginUser().getUsernameDisplay() == null
                    || application.getLoginUser().getUsernameDisplay().equals("")) {
                redPointView.setVisibility(View.GONE);
            } else {
                redPointView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts the fan-count request, schedules the guide and wires every click, page, capture and
     * scrawl callback; it must run after onCreateView has found all the views.
     */
    private void setupListeners() {
        if (fansTask != null) {
            fansTask.cancel(true);
        }
        fansTask = new FansCountTask(this.getActivity());
        fansTask.execute(new Request());
        // guideEnabled is read when the runnable fires, one second later, not when it is posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guideEnabled) {
                    guideLayout.setVisibility(View.VISIBLE);
                    guideTip.setVisibility(View.VISIBLE);
                    startGuideAnimation();
                }
            }
        }, 1000);

        // Hides the close button and reports the overlay state; because the button is hidden
        // first, the visibility check below reads GONE and reports true.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutFadeOut != null) {
                    layoutFadeOut.reverse();
                }
                closeButton.setVisibility(View.GONE);

                if (closeButton.getVisibility() == View.VISIBLE) {
                    // 关闭按钮可见，就停止滑动
                    if (overlayListener != null) {
                        overlayListener.onOverlayToggled(false);
                    }
                } else {
                    if (overlayListener != null) {
                        overlayListener.onOverlayToggled(true);
                    }
                }
            }
        });

        // Any scroll movement dismisses the guide for good, and the overlay state follows
        // whichever page the pager now reports as current.
        viewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (guideLayout.getVisibility() == View.VISIBLE) {
                    guideLayout.clearAnimation();
                    guideLayout.setVisibility(View.GONE);
                    guideTip.setVisibility(View.GONE);
                    PreferenceUtils.saveBurnTimeValue(getActivity(), "guide_anim", Boolean.valueOf(false));
                }
                // onPageScrolled fires many times during one drag, so the overlay listener may be
                // told the same state repeatedly.
                updatePagerState();
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        // Acts only when a moment listener is set; the overlay is then reported open as the
        // message screen takes over.
        msgText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (momentListener != null) {
                    momentListener.onMessageClick();

                    closeButton.setVisibility(View.GONE);
                    if (layoutFadeOut != null) {
                        layoutFadeOut.reverse();
                    }

                    if (overlayListener != null) {
                        overlayListener.onOverlayToggled(true);
                    }
                }
            }
        });

        momentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (momentListener != null) {
                    momentListener.onMomentClick();
                }
            }
        });

        // Scrolls, with animation, to the profile page at index 0.
        wemeetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, true);
            }
        });

        // Shows the cached count at once; FansCountTask overwrites it when its response comes
        // back.
        fansText.setText(fansCount);
        fansText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), MyFansActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Concatenating with an empty string turns the int count into text, so 0 shows as "0".
        concernText.setText("" + concernCount);
        concernText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), MyFollowContactsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        moneyIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The red-packet page URL comes from RedPacketShareApi and is handed to
                // PacketActivity as the intent data.
                RedPacketShareApi api = new RedPacketShareApi(getActivity());
                Intent intent = new Intent(getActivity(), PacketActivity.class);
                intent.setData(Uri.parse(api.getPacketUrl()));
                startActivity(intent);
            }
        });

        helpIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), AboutUsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        settingIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(intent);
            }
        });

        userIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), PersonalInfoActivity.class);
                getActivity().startActivity(intent);
            }
        });

        friendsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), FriendsNewActivity.class);
                getActivity().startActivity(intent);
            }
        });
        newFriendsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), FriendAddActivity.class);
                getActivity().startActivity(intent);
            }
        });

        contactsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), ContactsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        qrCardText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), MyQRCardActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Scrolls back, with animation, to the camera page at index 1.
        arrowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, true);
            }
        });

        // onCaptureDown hides the guide and camera-page buttons only for the shutter view, but for
        // any view it locks pager scrolling and reports the overlay closed. onCaptureUp restores
        // the two buttons but not scrolling, which resetScrawlView turns back on.
        cameraController.setPhotoListener(new MeetCameraController.ControlListener() {

            @Override
            public void onCaptureDown(View view) {
                if (view.getId() == R.id.meet_camera_take_photo) {
                    guideOneView.setVisibility(View.GONE);
                    wemeetButton.setVisibility(View.GONE);
                    msgText.setVisibility(View.GONE);

                    guideLayout.clearAnimation();
                    guideLayout.setVisibility(View.GONE);
                    guideTip.setVisibility(View.GONE);
                }

                if (overlayListener != null) {
                    overlayListener.onOverlayToggled(false);
                }
                viewPager.setCanScroll(false);
            }

            @Override
            public void onCaptureUp(View view) {
                if (view.getId() == R.id.meet_camera_take_photo) {
                    wemeetButton.setVisibility(View.VISIBLE);
                    msgText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAlbumClicked() {
                // Fullscreen is cleared before the album chooser opens, so that screen is shown
                // with the status bar.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Intent intent = new Intent(application, BurnAlbumChooseOneActivity.class);
                startActivity(intent);
            }
        });

        // A still bitmap goes into the in-place scrawl editor, while a finished video path opens
        // the video scrawl screen instead.
        cameraController.setResultListener(new MeetCameraController.ResultListener() {
            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                // View changes must run on the UI thread; runOnUiThread runs the block at once
                // when already on it, or posts it otherwise.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is looked up again when it is null, so a reset reference
                        // cannot crash the editor load.
                        if (scrawlView == null) {
                            scrawlView = (ScrawlView) rootView.findViewById(R.id.scrawl_view);
                        }
                        scrawlView.setSourceBitmap(bitmap);
                        scrawlView.loadBackground();
                        // Default name for saved captures; saveBitmapToFile may replace it later.
                        photoName = "temp_camera_" + System.currentTimeMillis() + ".jpg";
                        // Swapping the pager out for the scrawl view and bottom bar is undone by
                        // resetScrawlView when the editor closes.
                        viewPager.setVisibility(View.GONE);
                        scrawlView.setVisibility(View.VISIBLE);
                        bottomView.setVisibility(View.VISIBLE);

                        // The camera preview is stopped while the still is being edited.
                        cameraController.setPreviewActive(false);
                    }
                });
            }

            @Override
            public void onPathReady(String videoPath) {
                Intent intent = new IntentHelper.IntentBuilder(application, ScrawlVideoActivity.class)
                        .withBurnVideoPath(videoPath).build();
                // Opens the video screen without a transition animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // scrawl callback
        scrawlView.setListener(new ScrawlView.ScrawlListener() {
            @Override
            public void onSlide(int slideDistance, int slidingOrientation) {
            }

            @Override
            public void onIndexChanged(int index) {
            }

            @Override
            public void onFlip(boolean isSilent, int mediaType) {
            }

            @Override
            public void onClose() {
                resetScrawlView();
            }

            @Override
            public void onTouchStart() {
            }
        });
    }

    /**
     * Undoes what onBitmapReady set up: clears the drawing, hides the editor and bottom bar, shows
     * the pager and unlocks its scrolling. Each view is checked for null, so it can run before the
     * views exist.
     */
    public void resetScrawlView() {
        if (scrawlView != null) {
            scrawlView.resetAll();
            scrawlView.setVisibility(View.GONE);
        }
        if (bottomView != null) {
            bottomView.setVisibility(View.GONE);
        }
        if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setCanScroll(true);
        }
        if (overlayListener != null) {
            overlayListener.onOverlayToggled(true);
        }
    }

    /**
     * Returning true makes any view this is attached to consume every touch event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Runs from messageHandler after onSave's 500 ms delay, so the capture includes the text that
     * onSave committed.
     */
    private void saveScreenshot() {
        Bitmap bitmap = scrawlView.captureWithWatermark();
        saveBitmapToFile(bitmap);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to the public images folder under story_ plus the
     * current milliseconds, shows a toast for success or failure, then asks the media scanner to
     * index the file. Any exception, such as failing to open the file, is only logged and shows no
     * toast.
     */
    private void saveBitmapToFile(Bitmap bitmap) {

        // Replacing photoName here means a later send or publish saves its canvas under this story
        // name instead of the temp_camera name.
        photoName = "story_" + System.currentTimeMillis() + ".jpg";
        File file = new File(FileUtils.getPublicImagesDir(), photoName);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                Toast.makeText(application, "图片已成功保存到本地", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(application, "保存图片失败", Toast.LENGTH_LONG).show();
            }
            fileOutputStream.close();
            // The scan broadcast goes out whether or not compress succeeded, as long as no
            // exception was thrown.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
            intent.setData(uri);
            application.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the camera and commits typed text before deciding the path. With drawn content,
     * SaveCanvasTask saves the canvas first and opens the burn-to-friends screen with the saved
     * path; with none, that screen opens at once with the controller's captured photo path and
     * media type 0.
     */
    @Override
    public void onSend(boolean isSilent, int time) {
        this.burnTime = time;
        application.releaseCamera();
        scrawlView.commitPendingText();

        if (scrawlView.hasContent()) {
            if (canvasTask != null) {
                canvasTask.cancel(true);
            }
            this.pendingBurn = true;
            canvasTask = new SaveCanvasTask(this.getActivity());
            // The task gets an empty request array; it reads scrawlView, photoName, feedId,
            // burnTime and pendingBurn from the fragment instead.
            canvasTask.execute(new Request[0]);
        } else {
            Intent intent = new IntentHelper.IntentBuilder(this.getActivity(), BurnToWeMeetFrendsActivity.class)
                    .withTakePhotosPath(cameraController.getCapturedPhotoPath()).withForward(false).withFeedId(feedId)
                    .withMediaType(0).build();
            // The burn time goes out as a string extra, so 10 becomes "10".
            intent.putExtra("burn_time", "" + time);
            startActivity(intent);
        }
    }

    /**
     * Commits pending text and then posts the save code to messageHandler, which runs
     * saveScreenshot 500 ms later.
     */
    @Override
    public void onSave() {
        scrawlView.commitPendingText();

        Message msg = new Message();
        msg.what = MainCameraF.SYS_MSG_CAMERA_TAKE_PHOTO;
        messageHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * Releases the camera and commits typed text, cancels any running publish, and passes the
     * login user and time as request params that PublishStoryTask.sendRequest reads back as
     * "login_user" and "story_ttl".
     */
    @Override
    public void onPublish(int time) {
        this.burnTime = time;
        application.releaseCamera();
        scrawlView.commitPendingText();

        if (publishTask != null) {
            publishTask.cancel(true);
        }
        publishTask = new PublishStoryTask(this.getActivity());
        publishTask.execute(new Request().addParam("login_user", application.getLoginUser()).addParam("story_ttl", time));
    }

    /**
     * Page 0, the profile page, reports the overlay closed; every other index reports it open.
     * Nothing happens without an overlay listener.
     */
    private void updatePagerState() {
        if (viewPager.getCurrentItem() == 0) {
            if (overlayListener != null) {
                overlayListener.onOverlayToggled(false);
            }
        } else {
            if (overlayListener != null) {
                overlayListener.onOverlayToggled(true);
            }
        }
    }

    /**
     * Re-reads what may have changed while away: the cached fans count that FansCountTask may have
     * updated, the mutual-friend count and the user header. The camera resumes only when the host,
     * which must be a MainActivity, reports page 1 as current.
     */
    @Override
    public void onResume() {
        System.out.println("the last time is : " + System.currentTimeMillis());
        super.onResume();
        fansCount = prefs.getString("fanscounts", "0");
        fansText.setText(fansCount);

        concernCount = application.getCoreClient().getRosterStore().countMutualFriends(application.getLoginUser().getUid());
        concernText.setText("" + concernCount);

        refreshUserInfo();
        updatePagerState();
        if (((MainActivity) getActivity()).getCurrentPage() == 1) {
            cameraController.onResume();
        }

        // A guide already turned off stays hidden even if its views were left visible.
        if (!guideEnabled) {
            guideLayout.setVisibility(View.GONE);
            guideTip.setVisibility(View.GONE);
        }
    }

    /**
     * The camera is paused before super.onPause. A guide still showing is dismissed for good, and
     * both canvas tasks are cancelled so they cannot open screens after the fragment has left the
     * foreground.
     */
    @Override
    public void onPause() {
        cameraController.onPause();
        super.onPause();
        if (guideLayout.getVisibility() == View.VISIBLE) {
            guideLayout.setVisibility(View.GONE);
            guideTip.setVisibility(View.GONE);
            PreferenceUtils.saveBurnTimeValue(getActivity(), "guide_anim", Boolean.valueOf(false));
        }
        if (canvasTask != null) {
            canvasTask.cancel(true);
        }
        if (publishTask != null) {
            publishTask.cancel(true);
        }
    }

    /**
     * Frees the scrawl bitmaps and the camera before the base class tears down.
     */
    @Override
    public void onDestroy() {
        scrawlView.recycleAll();
        cameraController.onDestroy();
        super.onDestroy();
    }

    /**
     * Hands out the two prebuilt page views by position instead of creating views, so each page
     * keeps its state when the pager removes and re-adds it.
     */
    class MainPagerAdapter extends WidgetPagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateView returns the page view itself as the key, so an identity check is
            // enough to match them.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateView added for that position.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateView(View container, int position) {
            ((ViewGroup) container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }
    }

    public void setOverlayListener(OverlayListener overlayListener) {
        this.overlayListener = overlayListener;
    }

    public void setMomentListener(MomentListener momentListener) {
        this.momentListener = momentListener;
    }

    /**
     * Implemented by the host to react to taps on the message text and on the moment bar.
     */
    public interface MomentListener {
        public void onMessageClick();

        public void onMomentClick();
    }

    /**
     * Implemented by the host; open is true when the camera page is active and false while the
     * profile page shows or a capture is in progress.
     */
    public interface OverlayListener {
        public void onOverlayToggled(boolean open);
    }

    /**
     * Each loader gets its own id, which its getId returns, so onCursorLoaded can route by id; an
     * unknown id returns null and no loader is made.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 2117940) {
            return new NotifyCursorLoader(2117940, getActivity());
        } else if (id == 2109780) {
            return new NewFriendCursorLoader(2109780, getActivity());
        } else if (id == 2115112) {
            return new ConcernCursorLoader(2115112, getActivity());
        } else if (id == 2110804) {
            return new InboxCursorLoader(2110804, getActivity());
        }
        return null;
    }

    /**
     * A null cursor, delivered when no user is logged in, is ignored and the previous cursor and
     * badges stay. The inbox id only stores its cursor and updates no view.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            if (loader.getId() == 2117940) {
                // Swap in the new cursor before closing the old one, so the field never points at
                // a closed cursor. When the loader hands back the same instance, old equals cursor
                // and is neither replaced nor closed.
                Cursor old = messageCursor;
                if (old != cursor) {
                    messageCursor = cursor;
                }
                if (old != null && old != cursor && !old.isClosed()) {
                    old.close();
                }
                // Runs after the swap, so the badge reads from the cursor just delivered.
                updateMessageBadge();
            } else if (loader.getId() == 2115112) {
                Cursor old = momentCursor;
                if (old != cursor) {
                    momentCursor = cursor;
                }
                if (old != null && old != cursor && !old.isClosed()) {
                    old.close();
                }
                updateMomentBadge();
            } else if (loader.getId() == 2109780) {
                Cursor old = friendCursor;
                if (old != cursor) {
                    friendCursor = cursor;
                }
                if (old != null && old != cursor && !old.isClosed()) {
                    old.close();
                }
                // Both updates walk the same friend cursor from its first row, so their order does
                // not matter.
                updateNewFriendIcon();
                updateNewFriendCount();
            } else if (loader.getId() == 2110804) {
                Cursor old = inboxCursor;
                if (old != cursor) {
                    inboxCursor = cursor;
                }
                if (old != null && old != cursor && !old.isClosed()) {
                    old.close();
                }
            }
        }
    }

    /**
     * Nothing is released on reset; the four cursor fields keep their last values until a new
     * cursor replaces and closes them.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Reads only the first row. For a count above 0 it sets the has-message background and shows
     * the number, capping it at "99+": 42 shows "42" and 150 shows "99+". A count of 0 or less
     * restores the plain background with empty text, and an empty cursor changes nothing.
     */
    private void updateMessageBadge() {
        if (messageCursor != null && !messageCursor.isClosed() && messageCursor.moveToFirst()) {
            Notify notify = NotifyStore.fromCursor(messageCursor);
            if (notify.getNum() > 0) {
                msgText.setBackgroundResource(R.drawable.meet_camera_has_mag);
                if (notify.getNum() < 100) {
                    msgText.setText("" + notify.getNum());
                } else {
                    msgText.setText("99+");
                }
            } else {
                msgText.setBackgroundResource(R.drawable.meet_camera_msg);
                msgText.setText("");
            }
        }
    }

    /**
     * Hides the bar first and then walks every row, so it stays hidden unless a row with category
     * 2 or 1 has a positive count. Category 2 shows the number and category 1 shows the sender's
     * avatar; when both appear, the later row decides which of the two views is visible.
     */
    private void updateMomentBadge() {
        hideMomentBar();
        if (momentCursor != null && !momentCursor.isClosed() && momentCursor.moveToFirst()) {
            do {
                com.lorvofen.wemeet.story.core.entity.message.Notify notify = RecentMessageStore.buildNotify(application
                        .getLoginUser().getUid(), momentCursor);
                if (notify.getCategory() == 2) {
                    showMomentCount(notify.getNum());
                } else if (notify.getCategory() == 1) {
                    showMomentAvatar(notify);
                }
            } while (momentCursor.moveToNext());
        }
    }

    /**
     * Walks every row and only rows of type 5 change the button: a positive count sets the
     * new-friends background, otherwise the no-friends one. With several type-5 rows the last one
     * decides.
     */
    private void updateNewFriendIcon() {
        if (friendCursor != null && friendCursor != null && !friendCursor.isClosed() && friendCursor.moveToFirst()) {
            do {
                Notify notify = NotifyStore.fromCursor(friendCursor);
                if (notify.getType() == 5) {
                    if (notify.getNum() > 0) {
                        wemeetButton.setBackgroundResource(R.drawable.base_camera_new_friends);
                    } else {
                        wemeetButton.setBackgroundResource(R.drawable.base_camera_nofriends);
                    }
                }
            } while (friendCursor.moveToNext());
        }
    }

    /**
     * Type-5 rows drive the new-friend label: counts 1 to 98 show the number, 99 and above show
     * "99+", so 98 shows "98" and 99 shows "99+". A count of 0 or less hides both labels.
     */
    private void updateNewFriendCount() {
        if (friendCursor != null && !friendCursor.isClosed() && friendCursor.moveToFirst()) {
            do {
                Notify notify = NotifyStore.fromCursor(friendCursor);
                if (notify.getType() == 5) {
                    if (notify.getNum() > 0) {
                        if (notify.getNum() < 99) {
                            newPlusText.setVisibility(View.GONE);
                            newText.setVisibility(View.VISIBLE);
                            newText.setText("" + notify.getNum());
                        } else {
                            newText.setVisibility(View.GONE);
                            newPlusText.setVisibility(View.VISIBLE);
                            newPlusText.setText("99+");
                        }
                    } else {
                        newText.setVisibility(View.GONE);
                        newPlusText.setVisibility(View.GONE);
                    }
                }
            } while (friendCursor.moveToNext());
        }
    }

    /**
     * Called before every moment badge update, so a stale badge does not stay after the counts
     * drop to zero.
     */
    public void hideMomentBar() {
        momentLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the number in place of the avatar; counts of 0 or less leave the bar as it was. Counts
     * of 100 or more show "99" with no plus sign, so 250 shows "99".
     */
    private void showMomentCount(int count) {

        if (count > 0) {
            momentLayout.setVisibility(View.VISIBLE);
            avatarCircle.setVisibility(View.GONE);
            avatarPoint.setVisibility(View.GONE);
            operText.setVisibility(View.VISIBLE);
            operText.setBackgroundResource(R.drawable.base_camera_moment_num);
            if (count < 100) {
                operText.setText(String.valueOf(count));
            } else {
                operText.setText("99");
            }
        }
    }

    /**
     * Shows the sender's avatar in place of the number; a count of 0 or less changes nothing, and
     * the notify's sender must be present for the avatar URL.
     */
    private void showMomentAvatar(com.lorvofen.wemeet.story.core.entity.message.Notify notify) {
        if (notify.getNum() > 0) {
            momentLayout.setVisibility(View.VISIBLE);
            operText.setVisibility(View.GONE);
            avatarCircle.setVisibility(View.VISIBLE);
            avatarPoint.setVisibility(View.VISIBLE);

            ImageDisplayHelper.displayCameraAvatar(getActivity(), notify.getFromUser().getAvatarUrl(application),
                    avatarCircle);
        }
    }

    /**
     * Saves the drawn canvas as an image and inserts a feed for it into the local story store,
     * then restarts the main activity.
     */
    public class PublishStoryTask extends RequestDialogTask {
        public PublishStoryTask(Context context) {
            super(context);
            setMessage(getString(R.string.meet_chat_sendstory_ing));
            // The progress dialog is only shown at start when the host window is active.
            setShowOnStart(getActivity().getWindow().isActive());
        }

        @Override
        protected Response sendRequest(Request request) {
            // The canvas is saved under photoName; if saving throws, imagePath stays null and the
            // feed is still inserted with a null local URI.
            Bitmap rawBit = scrawlView.captureLayout();
            String imagePath;
            try {
                imagePath = ImageUtils.saveToSdcard(rawBit, photoName);
            } catch (Exception e) {
                e.printStackTrace();
                imagePath = null;
            }

            // These two params are the ones onPublish put on the request.
            int time = request.getIntParam("story_ttl");
            User user = (User) request.getObjectParam("login_user");

            Feed feed = new Feed();
            // The created time, updated time and feed id each come from a separate getRunningTime
            // call, so they can differ by the time between the calls.
            feed.setCreated_at(application.getRunningTime());
            feed.setUpdated_at(application.getRunningTime());

            MediaItem mediaItem = new MediaItem();

            feed.setFeedId(String.valueOf(application.getRunningTime()));
            // Direction and status are set to the fixed values 2 and 0 for every feed made here.
            feed.setDirection(2);
            feed.setAuthor(StoryUser.copy(user));
            feed.setStatus(0);

            mediaItem.setOriginLocalUri(imagePath);
            mediaItem.setTimeLength(time);

            feed.setMedia(mediaItem);

            // Stored under the current login user's uid; the boolean result goes back in the
            // response as "result".
            boolean result = application.getStoryCore().getSyncDao().insertFeedSync(application.getLoginUser().getUid(),
                    feed);

            return new Response.Builder().getResponse().addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // restartMainActivity runs whatever the insert result was.
            response.getBooleanParam("result");
            restartMainActivity();
        }

        /**
         * Routes the background result to onResponse on the UI thread.
         */
        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }
    }

    /**
     * Saves the drawn canvas under photoName and, when a path comes back, opens the
     * burn-to-friends screen with it, the feed id, the edited flag and the burn time.
     */
    public class SaveCanvasTask extends RequestDialogTask {
        public SaveCanvasTask(Context context) {
            super(context);
            setMessage(getString(R.string.meet_chat_canvas_ing));
            setShowOnStart(getActivity().getWindow().isActive());
        }

        @Override
        protected Response createEmptyResponse() {
            // The save happens in createEmptyResponse, and a failed save leaves the path param
            // null.
            Bitmap rawBit = scrawlView.captureLayout();
            String imagePath = null;
            try {
                imagePath = ImageUtils.saveToSdcard(rawBit, photoName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new Response.Builder().getResponse().addParam("path", imagePath);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            String path = response.getStringParam("path");
            // A null or empty path ends the flow here: no screen opens and no message is shown.
            if (null != path && !path.equals("")) {
                Intent intent = new IntentHelper.IntentBuilder(getActivity(), BurnToWeMeetFrendsActivity.class)
                        .withTakePhotosPath(path).withForward(false).withFeedId(feedId).withEdited(pendingBurn).build();
                intent.putExtra("burn_time", "" + burnTime);
                startActivity(intent);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }
    }

    /**
     * Reopens MainActivity with page 2 selected and the CLEAR_TOP flag, after asking the activity
     * stack to finish all with this fragment's class as the argument. The scrawl background is
     * released only after the new start has been requested.
     */
    private void restartMainActivity() {
        Intent intent = new IntentHelper.IntentBuilder(getActivity(), MainActivity.class).withSelectedMainPage(2)
                .build();
        application.getActivityStack().finishAll((Class<?>[]) new Class[]{MainCameraF.class});
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);

        scrawlView.releaseBackground();
    }

    /**
     * Fetches the follower count from the server. A non-null result is saved under "fanscounts"
     * and shown; a null one leaves the cached text in place.
     */
    public class FansCountTask extends RequestDialogTask {
        public FansCountTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            FansApi fansApi = new FansApi(getActivity());
            Fans fansNumber = fansApi.getFollowersNumber();
            return new Response.Builder().getResponse().addParam("counts", fansNumber);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Fans fNumber = (Fans) response.getObjectParam("counts");
            if (null != fNumber) {
                prefsEditor.putString("fanscounts", fNumber.getNumber());
                // commit writes synchronously, so onResume's read of "fanscounts" sees the new
                // value.
                prefsEditor.commit();
                fansText.setText(fNumber.getNumber());
            } else {
                fansText.setText(fansCount);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }
    }

    /**
     * Loads the unread message count for the login user, feeding messageCursor and the message
     * badge; it returns null when nobody is logged in.
     */
    private static class NotifyCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private final ForceLoadContentObserver observer;

        public NotifyCursorLoader(int loaderId, Context context) {
            super(context);
            this.loaderId = loaderId;
            observer = new ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            if (app.getLoginUser() != null) {
                cursor = app.getCoreClient().getMessageDao().queryUnreadCount(app.getLoginUser().getUid());
                if (cursor != null) {
                    // getCount forces the query to run inside the background load, so the cursor
                    // is filled before it is delivered.
                    cursor.getCount();
                    // The observer forces a reload when the cursor's data changes, which delivers
                    // a new cursor to onCursorLoaded and refreshes the badge.
                    cursor.registerContentObserver(observer);
                }
            }
            return cursor;
        }
    }

    /**
     * Loads the notify rows for the login user, feeding friendCursor and both new-friend displays;
     * it returns null without a login user.
     */
    public static class NewFriendCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private final ForceLoadContentObserver observer;

        public NewFriendCursorLoader(int loaderId, Context context) {
            super(context);
            this.loaderId = loaderId;
            observer = new ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            if (app.getLoginUser() != null) {
                cursor = app.getCoreClient().getNotifyStore().queryNotifies(app.getLoginUser().getUid());

                if (cursor != null) {
                    // Counting here fills the cursor during the background load, and the observer
                    // triggers a reload on change.
                    cursor.getCount();
                    cursor.registerContentObserver(observer);
                }
            }
            return cursor;
        }
    }

    /**
     * Loads unread counts grouped by category from the recent message store, feeding momentCursor
     * and the moment bar.
     */
    private static class ConcernCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private final ForceLoadContentObserver observer;

        public ConcernCursorLoader(int loaderId, Context context) {
            super(context);
            this.loaderId = loaderId;
            observer = new ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            if (app.getLoginUser() != null) {
                cursor = app.getStoryCore().getRecentMessageStore().queryUnreadCategoryCounts(app.getLoginUser().getUid());
                if (cursor != null) {
                    // Filled during the background load, and reloaded through the observer when
                    // the data changes.
                    cursor.getCount();
                    cursor.registerContentObserver(observer);
                }
            }
            return cursor;
        }
    }

    /**
     * Loads an unread count for a category from the recent message store into inboxCursor, which
     * no badge reads.
     */
    private static class InboxCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private final ForceLoadContentObserver observer;

        public InboxCursorLoader(int loaderId, Context context) {
            super(context);
            this.loaderId = loaderId;
            observer = new ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            if (app.getLoginUser() != null) {
                cursor = app.getStoryCore().getRecentMessageStore().queryUnreadCountForCategory(app.getLoginUser().getUid());
                System.out.println("---cursor-->>>" + cursor);

                if (cursor != null) {
                    // Filled in the background and reloaded through the observer, like the other
                    // three loaders.
                    cursor.getCount();
                    cursor.registerContentObserver(observer);
                }
            }
            return cursor;
        }
    }

    /**
     * Builds static image loader options: one placeholder drawable for loading, empty and failed
     * images, memory and disk caching, power-of-two downsampling and the RGB_565 bitmap config
     * passed through ImageUtils.toSafeConfig.
     */
    private void initImageOptions() {
        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.meet_story_info_loading).showImageForEmptyUri(R.drawable.meet_story_info_loading)
                .showImageOnFail(R.drawable.meet_story_info_loading).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(true).build();
    }

    /**
     * Message code that messageHandler maps to saveScreenshot; onSave is the only sender.
     */
    private static final int SYS_MSG_CAMERA_TAKE_PHOTO = 214565;

}
