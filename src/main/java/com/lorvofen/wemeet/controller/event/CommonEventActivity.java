/*
 * Builds the form for creating an event in a category: title, description, start and end time,
 * location and maximum members, with a banner of category covers above it. onCreate reads the
 * function page, which sets the title and category id and starts a CategoryTask. The covers it
 * returns go to displayCovers, which builds the pages and dots and starts a thread that posts a
 * page index to UiHandler every 3 s. The publish button checks the input into a new Event and, if
 * it passes, opens a dialog that hands the event to one of two publish screens. The static
 * listener classes hold the activity and read or write its package-visible fields.
 */
package com.lorvofen.wemeet.controller.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.utils.NumberFormatter;
import com.lorvofen.wemeet.widget.ToastUtils;
import com.lorvofen.wemeet.widget.datetimepicker.DateTimePickerDialog;
import com.lorvofen.wemeet.widget.datetimepicker.DateTimePickerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonEventActivity extends AbstractMyActivity {

    private CoverPagerAdapter pagerAdapter;

    /**
     * Set to the newest screen in onCreate.
     */
    public static CommonEventActivity instance = null;

    private EditText titleEdit;
    private TextView publishButton;
    private EditText contentEdit;
    EditText maxMembersEdit;
    TextView startTimeText;
    TextView endTimeText;
    TextView locationText;
    private ViewGroup pointContainer;
    Dialog publishDialog;

    Event event;
    private View publishDialogView;

    private RelativeLayout coverLayout;
    private RelativeLayout locationLayout;
    private RelativeLayout messageLayout;

    private double latitude;
    private double longitude;
    /**
     * Chooses the title in loadCategory; the default 1 applies when the intent has no extra.
     */
    private int functionPage = 1;

    private ImageView currentPoint = null;

    ViewPager viewPager = null;
    /**
     * Atomic because the rotation thread increments it while BannerPageListener sets it on the
     * main thread.
     */
    AtomicInteger pageIndex = new AtomicInteger(0);
    /**
     * Written by BannerTouchListener on the main thread and read by the rotation thread.
     */
    boolean autoScroll = true;
    /**
     * One dot per cover, in page order. The array is null until displayCovers runs, and both
     * advanceBanner and BannerPageListener read its length.
     */
    ImageView[] points = null;

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Text in "yyyy-MM-dd HH:mm" form, as delivered by the pickers. Each value stays null until
     * chosen, and validateEvent rejects the event while either is null.
     */
    String startTime;
    String endTime;
    private String currentDateTime;

    /**
     * 发布活动的校验
     */
    boolean titleValid = false;
    boolean locationValid = false;
    boolean personsValid = false;

    private int categoryId = 0;

    private CategoryTask categoryTask;

    /**
     * Makes one ImageView page and one dot per cover; the first dot is focused. It then starts the
     * rotation thread and finally gives the pages to the adapter. The thread's first message is
     * page 0.
     */
    private void displayCovers(List covers) {

        List pageViews = new ArrayList();

        for (Iterator it = covers.iterator(); it.hasNext(); ) {
            ImageView imageView = new ImageView(this);
            Cover cover = (Cover) it.next();
            ImageLoader.loadImage(Event.getDisplayEventCover(application, cover), imageView);
            pageViews.add(imageView);
        }

        points = new ImageView[pageViews.size()];

        for (int i = 0; i < pageViews.size(); i++) {
            currentPoint = new ImageView(CommonEventActivity.this);
            currentPoint.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
            currentPoint.setPadding(5, 5, 5, 5);
            points[i] = currentPoint;

            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParam.leftMargin = 10;

            if (i == 0) {//默认选中第一张图片
                points[i].setBackgroundResource(R.drawable.meet_main_point_facus);
            } else {
                points[i].setBackgroundResource(R.drawable.meet_main_point_normal);
            }
            points[i].setLayoutParams(layoutParam);
            pointContainer.addView(points[i]);
        }

        // The thread runs until the activity is finishing or destroyed, so each call starts a
        // further thread.
        final Thread thread = new Thread(new BannerRunnable(this));
        thread.start();

        pagerAdapter.setViews(pageViews);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 功能页面广告图片功能，添加roatte条幅代替
     */
    private void initBanner() {
        pagerAdapter = new CoverPagerAdapter(CommonEventActivity.this);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new BannerPageListener(this));

        viewPager.setOnTouchListener(new BannerTouchListener(this));
    }

    /**
     * Called only from the rotation thread, which is why the 3 s sleep does not block the UI. The
     * index wraps past the last dot: with 3 covers, 2 becomes 3, which exceeds 2, so 3 is reduced
     * to 0. An interrupt only cuts the sleep short.
     */
    final void advanceBanner() {
        pageIndex.incrementAndGet();
        if (pageIndex.get() > (points.length - 1)) {
            pageIndex.getAndAdd(-points.length);
        }
        try {
            Thread.sleep(1000 * 3);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Bound to the main looper, so setCurrentItem runs on the UI thread. msg.what carries the page
     * index.
     */
    final Handler handler = new UiHandler(this);

    /**
     * 检查事件是否合法，不合法则提示
     */
    final boolean validateEvent() {

        // A new Event on every call means no field survives from a failed attempt. The checks run
        // in order: title, start time, end time, location, then member count. The first one that
        // fails shows its toast, and only a full pass returns true.
        event = new Event();
        event.setCategory(categoryId);
        boolean valid = false;

        if (titleEdit.getText().toString().trim() != null
                && titleEdit.getText().toString().trim().length() > 0) {
            // The title is stored untrimmed. The content is trimmed, both in the event and in the
            // field.
            event.setTitle(titleEdit.getText().toString());
            titleValid = true;

            if (contentEdit.getText().toString().trim() != null
                    && contentEdit.getText().toString().trim().length() > 0) {
                event.setContent(contentEdit.getText().toString().trim());
                contentEdit.setText(contentEdit.getText().toString().trim());
            } else {
                event.setContent("");
            }

            if (startTime == null) {
                ToastUtils.makeText(this, getString(R.string.meet_event_start_time_empty), Toast.LENGTH_SHORT).show();
            } else if (endTime == null) {
                ToastUtils.makeText(this, getString(R.string.meet_event_end_time_empty), Toast.LENGTH_SHORT).show();
            } else {

                // Milliseconds divided by 1000 give seconds; for example, 90000 ms becomes 90.
                event.setBegin_time(DateUtils.parseMillis(startTime, "yyyy-MM-dd HH:mm") / 1000);
                event.setEnd_time(DateUtils.parseMillis(endTime, "yyyy-MM-dd HH:mm") / 1000);

                if (!locationText.getText().toString().equals("")) {
                    // The coordinates come from the fields that onActivityResult resets to 0.0, so
                    // after choosing an address both are sent as "0.0".
                    event.setLat(String.valueOf(latitude));
                    event.setLon(String.valueOf(longitude));
                    event.setAddress(locationText.getText().toString());
                    locationValid = true;

                    // An empty field or exactly "0" falls to the else branch. Otherwise, more than
                    // 300 is rejected and cleared, "00" or "000" is rejected as zero, and any
                    // other value is accepted. For example, "25" is stored as 25, and the
                    // logged-in user is set as the creator.
                    if (maxMembersEdit.getText().toString().trim() != null
                            && (maxMembersEdit.getText().toString().trim()).length() > 0
                            && !"0".equals(maxMembersEdit.getText().toString())) {
                        // "301" parses to 301, which is over 300, so the toast shows, the field is
                        // emptied and the method returns false.
                        if (Integer.valueOf(maxMembersEdit.getText().toString()) > 300) {
                            personsValid = false;
                            ToastUtils.makeText(CommonEventActivity.this, getString(R.string.meet_event_person_max),
                                    0).show();
                            maxMembersEdit.setText("");
                        } else if ("00".equals(maxMembersEdit.getText().toString()) || "000".equals(maxMembersEdit.getText().toString())) {
                            personsValid = false;
                            ToastUtils.makeText(CommonEventActivity.this, getString(R.string.meet_event_person_zero),
                                    0).show();
                        } else {
                            event.setMax_members(Integer.valueOf(maxMembersEdit.getText().toString()));
                            personsValid = true;
                            User user = application.getLoginUser();
                            event.setCreateUser(user);
                            valid = true;
                        }
                    } else {
                        // Only an exact "0" gets the zero message; a blank field gets the empty
                        // message.
                        if ("0".equals(maxMembersEdit.getText().toString())) {
                            personsValid = false;
                            ToastUtils.makeText(CommonEventActivity.this, getString(R.string.meet_event_person_zero),
                                    0).show();
                        } else {
                            personsValid = false;
                            ToastUtils.makeText(CommonEventActivity.this, getString(R.string.meet_event_person_empty),
                                    0).show();
                        }
                    }
                } else {
                    ToastUtils.makeText(CommonEventActivity.this, getString(R.string.meet_event_location_empty),
                            0).show();
                    locationValid = false;
                }
            }
        } else {
            ToastUtils.makeText(CommonEventActivity.this, getString(R.string.meet_event_title_empty),
                    0).show();
            titleValid = false;
        }

        return valid;

    }

    /**
     * 初始化界面主题
     */
    public void loadCategory() {
        // Each of pages 1 to 4 sets its own title and reads the same category extra, which
        // defaults to 0. Any other page leaves the title unchanged and categoryId at its current
        // value. A running CategoryTask is then cancelled before a new one starts.
        switch (functionPage) {
            case 1:
                setTitleText(getString(R.string.meet_event_metting));
                categoryId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_category_id", 0);
                break;
            case 2:
                setTitleText(getString(R.string.meet_event_sport));
                categoryId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_category_id", 0);
                break;
            case 3:
                setTitleText(getString(R.string.meet_event_party));
                categoryId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_category_id", 0);
                break;
            case 4:
                setTitleText(getString(R.string.meet_event_travel));
                categoryId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_category_id", 0);
                break;
        }

        if (categoryTask != null) {
            categoryTask.cancel(true);
        }
        categoryTask = new CategoryTask(CommonEventActivity.this, this);
        categoryTask.execute(new Request().addParam("category", categoryId));
    }

    /**
     * 绑定发布活动时用户输入相关的Listener
     */
    public void bindInputListeners() {
        locationLayout.setOnClickListener(new LocationClickListener(this));
        maxMembersEdit.addTextChangedListener(new MaxMembersWatcher(this));
    }

    /**
     * 绑定发布活动事件
     */
    public void bindPublishListener() {
        publishButton.setOnClickListener(new PublishClickListener(this));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Confirm and Enter are consumed here before any view sees them. For example, Enter in the
        // title field adds no line break and triggers no click.
        switch (event.getKeyCode()) {
            // 屏蔽确认键和回车键
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                handled = true;
                break;
            default:
                handled = super.dispatchKeyEvent(event);
                break;
        }
        return handled;
    }

    /**
     * 绑定活动开始和结束相关Listener
     */
    public void bindTimeListeners() {
        startTimeText.setOnClickListener(new StartTimeClickListener(this));
        endTimeText.setOnClickListener(new EndTimeClickListener(this));
    }

    public void showStartTimePicker() {
        final DateTimePickerDialog dateDialog =
                DateTimePickerFactory.create(R.string.meet_event_start_time, this);

        // Opens at the chosen start time. If none is chosen, it opens one hour ahead of now, so at
        // 9:30 the hour reads 10 and the minute 30.
        if (startTime != null) {
            dateDialog.setTime(startTime);
        } else {
            // 设置默认时间，当前+1h
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so 1 is added. Month and day are not zero-padded,
            // while hour and minute pass through NumberFormatter.
            currentDateTime = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1)
                    + "-" + calendar.get(Calendar.DATE) + " " + NumberFormatter.format(calendar.get(Calendar.HOUR_OF_DAY) + 1) + ":" + NumberFormatter.format(calendar.get(Calendar.MINUTE));
            dateDialog.setTime(currentDateTime);
        }

        // A chosen end time caps the start picker, so the start cannot be set after the end.
        if (endTime != null) {
            dateDialog.setMaxTime(endTime);
        }

        dateDialog.show();

        dateDialog.setOnDateTimeSetListener(new StartTimeSetListener(this));
    }

    public void showEndTimePicker() {
        final DateTimePickerDialog dateDialog =
                DateTimePickerFactory.create(R.string.meet_event_end_time, this);

        // Opens at the chosen end time, otherwise at the start time. A chosen start time is the
        // minimum, so the end cannot precede it.
        if (endTime != null) {
            dateDialog.setTime(endTime);
        } else {
            dateDialog.setTime(startTime);
        }

        if (startTime != null) {
            dateDialog.setMinTime(startTime);
        }

        dateDialog.show();

        dateDialog.setOnDateTimeSetListener(new EndTimeSetListener(this));
    }

    /**
     * 弹出发布对话框
     */
    public void showPublishDialog() {
        publishDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its content is set, for the same AlertDialog reason as other
        // custom dialogs. The width is then stretched to the display width.
        publishDialog.show();
        publishDialogView = View.inflate(getApplicationContext(), R.layout.layout_publish_dialog, null);
        publishDialog.getWindow().setContentView(publishDialogView);

        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = publishDialog.getWindow().getAttributes();
        p.width = d.getWidth();
        publishDialog.getWindow().setAttributes(p);

        // Runs after the layout is inflated, because it looks up the buttons in publishDialogView.
        bindPublishDialogListeners();
    }

    /**
     * 绑定好友，群组，取消值对话框中间的Listener
     */
    public void bindPublishDialogListeners() {
        TextView publishFriends = (TextView) publishDialogView.findViewById(R.id.event_publish_friends);
        TextView publishGroup = (TextView) publishDialogView.findViewById(R.id.event_publish_group);
        TextView publishCancel = (TextView) publishDialogView.findViewById(R.id.iv_userinfo_cancle);
        publishFriends.setOnClickListener(new PublishFriendsListener(this));

        publishGroup.setOnClickListener(new PublishGroupListener(this));
        publishCancel.setOnClickListener(new PublishCancelListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 选择地址后返回
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            String address = data.getStringExtra("address");
            if (address != null) {
                latitude = 0.0;
                longitude = 0.0;
                locationText.setText(address);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's setup finds it in place.
        setContentView(R.layout.activity_common_event);
        super.onCreate(savedInstanceState);
        instance = this;

        functionPage = getIntent().getIntExtra("com.lorvofen.wemeet.extra.functionPage", 1);
        // Safe before the views below are found: the task's onPostExecute is posted to the main
        // thread, so it runs only after onCreate returns.
        loadCategory();

        coverLayout = (RelativeLayout) findViewById(R.id.event_cover);
        startTimeText = (TextView) findViewById(R.id.meet_event_start_time);
        endTimeText = (TextView) findViewById(R.id.meet_event_end_time);
        publishButton = (TextView) findViewById(R.id.meet_publish_event);
        locationLayout = (RelativeLayout) findViewById(R.id.wemeet_location_rela);
        locationText = (TextView) findViewById(R.id.wemeet_location);
        titleEdit = (EditText) findViewById(R.id.meet_event_title);
        messageLayout = (RelativeLayout) findViewById(R.id.wemeet_event_meesge);
        contentEdit = (EditText) findViewById(R.id.meet_event_info);
        maxMembersEdit = (EditText) findViewById(R.id.meet_event_numbers);
        deleteButton = (ImageView) findViewById(R.id.wemeet_event_number_delete);

        viewPager = (ViewPager) findViewById(R.id.adv_pager);
        pointContainer = (ViewGroup) findViewById(R.id.viewGroup);

        // Runs after deleteButton is found, because MaxMembersWatcher's constructor sets that
        // button's listener and visibility.
        bindInputListeners();
        bindTimeListeners();
        bindPublishListener();
        initBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so covers arriving after a pause are not
        // displayed.
        if (categoryTask != null) {
            categoryTask.cancel(true);
        }
    }

    /**
     * The clear button beside the member count.
     */
    ImageView deleteButton;

    /** Turns the cover pager to the page the rotation thread asks for. */
    static class UiHandler extends Handler {
        private final CommonEventActivity activity;

        UiHandler(CommonEventActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what is the page index posted by BannerRunnable.
            activity.viewPager.setCurrentItem(msg.what);
        }
    }

    /** Rotates the covers every 3 s while the screen lives, pausing while a finger is on them. */
    static class BannerRunnable implements Runnable {
        private final CommonEventActivity activity;

        BannerRunnable(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Each pass posts the current index only while autoScroll is on, but advanceBanner
            // runs on every pass. A held finger therefore does not stop the index from moving, and
            // after release the banner jumps to wherever it has reached.
            while (!activity.isFinishing() && !activity.isDestroyed()) {
                if (activity.autoScroll) {
                    activity.handler.sendEmptyMessage(activity.pageIndex.get());
                }
                activity.advanceBanner();
            }
        }
    }

    /** The cover pages, one ImageView each. */
    static class CoverPagerAdapter extends PagerAdapter {
        private final CommonEventActivity activity;
        private List views = new ArrayList();

        CoverPagerAdapter(CommonEventActivity activity) {
            this.activity = activity;
        }

        void setViews(List views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The views come from setViews, so position must stay below the size of that list.
            View view = (View) views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /** The shown page becomes the rotation's position and gets the focused dot. */
    static class BannerPageListener extends ViewPager.SimpleOnPageChangeListener {
        private final CommonEventActivity activity;

        BannerPageListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageSelected(int position) {
            // Storing the shown page lets rotation continue from a manual swipe. For example,
            // after a swipe to page 2 of 4, the next step is page 3.
            activity.pageIndex.set(position);
            for (int i = 0; i < activity.points.length; i++) {
                activity.points[i].setBackgroundResource(i == position ? R.drawable.meet_main_point_facus
                        : R.drawable.meet_main_point_normal);
            }
        }
    }

    /** A finger on the covers holds the rotation until it lifts. */
    static class BannerTouchListener implements View.OnTouchListener {
        private final CommonEventActivity activity;

        BannerTouchListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                activity.autoScroll = false;
                break;
            default:
                activity.autoScroll = true;
                break;
            }
            // Returning false lets the pager still receive the touch and swipe. An up, cancel or
            // any other action turns rotation back on.
            return false;
        }
    }

    /**
     * The covers of the event category ("category"), read from the event store: the app's API has
     * no cover list call.
     */
    static class CategoryTask extends AsyncTask<Request, Void, List<Cover>> {
        private final Context context;
        private final CommonEventActivity activity;

        CategoryTask(Context context, CommonEventActivity activity) {
            // Keeps the application context for the background query rather than the activity.
            this.context = context.getApplicationContext();
            this.activity = activity;
        }

        @Override
        protected List<Cover> doInBackground(Request... params) {
            return EventNotificationCoverStoreActivity.queryCovers(context, params[0].getIntParam("category"));
        }

        @Override
        protected void onPostExecute(List<Cover> covers) {
            // No covers are shown once the screen is finishing.
            if (!activity.isFinishing()) {
                activity.displayCovers(covers);
            }
        }
    }

    /** Opens the saved-location chooser with the current address; its result comes back as request 1. */
    static class LocationClickListener implements View.OnClickListener {
        private final CommonEventActivity activity;

        LocationClickListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The current address is passed along; onActivityResult takes the chooser's answer.
            activity.startActivityForResult(new Intent(activity, EventLocationChooserActivity.class)
                    .putExtra("address", activity.locationText.getText().toString()), 1);
        }
    }

    /** Shows the clear button beside the member count while it holds text; the button empties it. */
    static class MaxMembersWatcher implements TextWatcher, View.OnClickListener {
        private final CommonEventActivity activity;

        MaxMembersWatcher(CommonEventActivity activity) {
            this.activity = activity;
            // Takes over the clear button and hides it until the field holds text.
            activity.deleteButton.setOnClickListener(this);
            activity.deleteButton.setVisibility(View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            activity.deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            activity.maxMembersEdit.setText("");
        }
    }

    /** Publishing asks where to: only a fully valid event opens the choice. */
    static class PublishClickListener implements View.OnClickListener {
        private final CommonEventActivity activity;

        PublishClickListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // validateEvent shows its own toast on failure, so only a valid event reaches the
            // dialog.
            if (activity.validateEvent()) {
                activity.showPublishDialog();
            }
        }
    }

    static class StartTimeClickListener implements View.OnClickListener {
        private final CommonEventActivity activity;

        StartTimeClickListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showStartTimePicker();
        }
    }

    static class EndTimeClickListener implements View.OnClickListener {
        private final CommonEventActivity activity;

        EndTimeClickListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showEndTimePicker();
        }
    }

    static class StartTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
        private final CommonEventActivity activity;

        StartTimeSetListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDateTimeSet(String dateTime) {
            // The stored string becomes the end picker's minimum and is what validateEvent parses.
            activity.startTime = dateTime;
            activity.startTimeText.setText(dateTime);
        }
    }

    static class EndTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
        private final CommonEventActivity activity;

        EndTimeSetListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDateTimeSet(String dateTime) {
            // The stored string becomes the start picker's maximum and is what validateEvent
            // parses.
            activity.endTime = dateTime;
            activity.endTimeText.setText(dateTime);
        }
    }

    /** Hands the checked event to the WeMeet friends publish screen. */
    static class PublishFriendsListener implements View.OnClickListener {
        private final CommonEventActivity activity;

        PublishFriendsListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The event sent is the one built by the last successful validateEvent.
            activity.publishDialog.dismiss();
            activity.startActivity(new Intent(activity, PublishToWeMeetFriendsActivity.class)
                    .putExtra("com.lorvofen.wemeet.extra.event", activity.event));
        }
    }

    /** Hands the checked event to the phone contacts publish screen (an SMS invite). */
    static class PublishGroupListener implements View.OnClickListener {
        private final CommonEventActivity activity;

        PublishGroupListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.publishDialog.dismiss();
            activity.startActivity(new Intent(activity, PublishToPhoneContacts.class)
                    .putExtra("com.lorvofen.wemeet.extra.event", activity.event));
        }
    }

    static class PublishCancelListener implements View.OnClickListener {
        private final CommonEventActivity activity;

        PublishCancelListener(CommonEventActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Only closes the dialog; the checked event stays in the field for a later publish.
            activity.publishDialog.dismiss();
        }
    }
}
