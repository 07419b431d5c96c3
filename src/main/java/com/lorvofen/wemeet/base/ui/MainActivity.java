/*
 * Hosts four page fragments in a swipeable pager and moves between them on fragment callbacks, on
 * the Back key and on a page index passed in the launch intent. The currentPage field is updated
 * by scroll events, intents and Back, and onResume applies it to the pager. On create it seeds a
 * default out_side_mode preference when the login user has none, schedules the story queue
 * service, and runs FacehubLoginTask when no Facehub auth is cached. Each resume schedules a
 * contact sync and starts a new red packet check-in task. Each pause schedules a notify update.
 */
package com.lorvofen.wemeet.base.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.FacehubApi;
import com.azusasoft.facehubcloudsdk.api.ProgressInterface;
import com.azusasoft.facehubcloudsdk.api.ResultHandlerInterface;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.auth.FacehubAuthProvider;
import com.lorvofen.wemeet.im.core.entity.facehub.FacehubAuth;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.widget.SlideViewPager;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.richbag.core.entity.RedPacketShare;
import com.lorvofen.wemeet.richbag.core.share.RedPacketShareApi;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is the main activity of We meet
 *
 */
public class MainActivity extends AbstractMyMainFragmentActivity{

    /**
     * Created while the activity is constructed on the main thread, so every postDelayed runnable
     * here runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Loaded in onCreate only to see whether the user has any type 0 preferences; startStoryQueue
     * reads its own local copy.
     */
    private Map<String, String> sideModeSettings;

    /**
     * No shown code changes this value, so the check in saveSideMode passes on every pause.
     */
    private int mode = 1;

    /**
     * List order is the pager position: 0 MessageFragment, 1 MainCameraF, 2 MainStoryFragment, 3
     * MeetMainFragment; the hard-coded indexes in the listeners and in onKeyDown depend on this
     * order.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private SlideViewPager viewPager;
    private MessageFragment messageFragment;
    private MainCameraF cameraFragment;
    private MainStoryFragment storyFragment;
    private MeetMainFragment meetFragment;
    private int defaultPage = 1;
    /**
     * Index of the page to show; written by scroll callbacks, the page extra and Back handling,
     * and applied by selectStartPage on each resume.
     */
    private int currentPage = defaultPage;
    private boolean loginStarted = false;
    private MainPagerAdapter pagerAdapter;
    /**
     * Holds the latest check-in task so the next resume can cancel it before starting another.
     */
    private RedPacketShareTask shareTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Logger.logInfo("MANUFACTURER----->>>" + WeMeetApplication.getManufacturer() + "  ---mode---" + WeMeetApplication.getDeviceModel());

        viewPager = (SlideViewPager)findViewById(R.id.meet_main_viewpager);

        messageFragment=new MessageFragment();
        cameraFragment=new MainCameraF();
        storyFragment=new MainStoryFragment();
        meetFragment = new MeetMainFragment();

        fragments.add(messageFragment);
        fragments.add(cameraFragment);
        fragments.add(storyFragment);
        fragments.add(meetFragment);

        sideModeSettings = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
        // An empty map means no type 0 preferences exist yet, so out_side_mode is seeded with "1";
        // startStoryQueue later parses this value as an integer.
        if(sideModeSettings.size() == 0) {
            app.getCoreClient().getNotifyStore().saveGlobalPref(app.getLoginUser().getUid(), "out_side_mode", "1", 0);
        }
        startStoryQueue();
        resetDefaultPage();
        // The extra overrides the default; for example, an extra of 2 makes the next onResume
        // scroll to the story fragment, and without the extra page 1 is used.
        currentPage = getIntent().getIntExtra("com.lorvofen.wemeet.extra.selectedMainPage", defaultPage);
        Logger.logInfo("mCurrentStandPage--->>>" + currentPage);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 4 keeps every fragment attached while another page is shown,
        // so none is torn down when swiped away.
        viewPager.setOffscreenPageLimit(4);
        cameraFragment.setOverlayListener(new MainCameraF.OverlayListener() {
            @Override
            public void onOverlayToggled(boolean bShown) {
                // The pager only allows swiping while the camera overlay is shown; otherwise pages
                // change only through the listener callbacks below.
                viewPager.setCanScroll(bShown);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The position reported during a scroll is the leftmost visible page, so
                // currentPage follows the drag itself rather than waiting for a page to settle.
                currentPage = position;
                // The scrawl view is reset only when the position is the camera page and its
                // bottom view is visible; every other case returns early.
                if(!(currentPage == 1 && cameraFragment.bottomView.isShown())) {
                    return;
                }
                cameraFragment.resetScrawlView();
            }
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        cameraFragment.setMomentListener(new MainCameraF.MomentListener() {
            @Override
            public void onMessageClick() {// switch to message page
                viewPager.setCurrentItem(0, true);
            }

            @Override
            public void onMomentClick() {// switch to story page
                viewPager.setCurrentItem(2, true);
            }
        });
        messageFragment.setListener(new MessageFragment.PreviousListener() {
            @Override
            public void onPrevious() {
                viewPager.setCurrentItem(1, true);
                // Coming back to the camera closes an open scrawl bottom view, the same as the
                // story fragment's camera click.
                if(cameraFragment.bottomView.isShown()) {
                    cameraFragment.resetScrawlView();
                }
            }
        });
        storyFragment.setActionListener(new MainStoryFragment.StoryActionListener() {
            @Override
            public void onCameraClick() {// click camera, switch to camera page
                viewPager.setCurrentItem(1,true);
                if(cameraFragment.bottomView.isShown()) {
                    cameraFragment.resetScrawlView();
                }
            }

            @Override
            public void onJuweimiClick() {// click juweimi, switch to juweimi page
                viewPager.setCurrentItem(3, true);
            }
        });
        meetFragment.setCallback(new MeetMainFragment.MeetCallback() {

        });

        FacehubAuth auth = FacehubAuthProvider.getCachedAuth(app, app.getLoginUser().getUid());
        // The login task runs only when no auth is cached for this user; on a successful login the
        // task saves the Facehub uid and token for that user.
        if (auth == null) {
            final FacehubLoginTask task = new FacehubLoginTask(this);
            // A single blank Request is passed as the task argument.
            task.execute(new Request[]{new Request()});
        }
    }

    private void startStoryQueue() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> sideModeSettings = app.getCoreClient().getNotifyStore().loadPref(app.getLoginUser().getUid(), "out_side_mode", 0);
                NetUtils.NetworkType networkType = NetUtils.getNetworkType(app);
                boolean outSideMode = false;
                boolean etNetworkType = false;

                if(sideModeSettings != null) {
                    String outSideModeStr = sideModeSettings.get("out_side_mode");
                    // The stored string is parsed, so the seeded value "1" turns outside mode on.
                    if(Integer.valueOf(outSideModeStr) == 1) {
                        outSideMode = true;
                    }
                }
                if(networkType == NetUtils.NetworkType.NETWORK_MOBILE) {
                    etNetworkType = true;
                }
                // Delete syncs are cleared only when outside mode is on and the network is mobile;
                // in all other cases the queue service starts with its data unchanged.
                if(outSideMode && etNetworkType) {
                    //update queue when outside mode and mobile
                    app.getStoryCore().getSyncDao().clearDeleteSyncs(app.getLoginUser().getUid());
                }
                // The queue service is started after the check whatever its result, 500 ms after
                // onCreate.
                Intent intent=new Intent(MainActivity.this, StoryQueueService.class);
                intent.setAction("com.lorvofen.wemeet.story.action.queue.start");
                startService(intent);
            }
        },500);
    }

    private void startContactSync() {
        // Posted from every onResume, so each return to this screen starts a contact sync three
        // seconds later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, WeMeetSyncService.class);
                intent.setAction("com.lorvofen.wemeet.service.sync.sync.contact");
                MainActivity.this.startService(intent);
            }
        },3000);

    }

    private void resetDefaultPage() {
        // Restores page 1 as the fallback before the page extra is read.
        defaultPage = 1;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resetDefaultPage();
        // Only the field changes here; the pager moves when onResume runs selectStartPage, which
        // Android calls after onNewIntent when the activity comes back to the front.
        currentPage = intent.getIntExtra("com.lorvofen.wemeet.extra.selectedMainPage", defaultPage);

    }

    private void selectStartPage() {
        // The badge count is the page index plus one; for example, page 2 gives a count of 3.
        app.setBadgeCount(currentPage+1);
        viewPager.setCurrentItem(currentPage, true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pager's visible position under the key "page".
        outState.putInt("page", viewPager.getCurrentItem());
    }


    @Override
    protected void onDestroy() {
        // The fragments' onDestroy methods are called directly, then the camera held by the
        // application is released, all before the activity's own teardown.
        messageFragment.onDestroy();
        cameraFragment.onDestroy();
        storyFragment.onDestroy();
        meetFragment.onDestroy();
        app.releaseCamera();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        selectStartPage();
        // start ContactSync while entering the main ui
        startContactSync();

        if (shareTask != null) {
            // Requests cancellation of the previous task, interrupting it if it is running, before
            // a new check-in starts.
            shareTask.cancel(true);
        }
        shareTask = new RedPacketShareTask(this);
        shareTask.execute(new Request[0]);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving is delayed 100 ms after pause and runs on handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveSideMode();
            }
        }, 100);
    }

    private void saveSideMode() {
        // When mode is 1, a notify entry of type 2 is updated to true for the login user.
        if (mode == 1) {
            app.getCoreClient().getNotifyStore().updateNotify(app.getLoginUser().getUid(), 2, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Back maps page 0 to 1, page 2 to 1 and page 3 to 2. On page 1 it first closes an
            // open scrawl view, and only then leaves the app.
            if(currentPage==0){
                currentPage=1;
                viewPager.setCurrentItem(currentPage, true);
            }else if(currentPage==2){
                currentPage=1;
                viewPager.setCurrentItem(currentPage, true);
            }else if(currentPage==3){
                currentPage=2;
                viewPager.setCurrentItem(currentPage, true);
            }else{
                if(cameraFragment.bottomView.isShown()) {
                    cameraFragment.resetScrawlView();
                }else {
                    // The home intent sends the user to the launcher, and finishAll then closes
                    // the activities in the app's stack.
                    Intent i= new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    app.getActivityStack().finishAll();
                }
            }

        }
        // Back is consumed here; every other key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the last recorded index, which can differ from the pager's item while a scroll is in
     * progress.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Positions map directly onto the shared fragment list; getItemPosition and destroyItem only
     * delegate to the base adapter.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public MainPagerAdapter(FragmentManager fm,List<Fragment>fragments) {
            super(fm);
            this.fragments=fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    public class FacehubLoginTask extends RequestDialogTask{
        FacehubLoginTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Routes the finished task's result into onResponse.
            onResponse((Response) o);
        }

        @Override
        protected Response sendRequest(Request request) {
            FacehubAuthProvider provider = new FacehubAuthProvider(app);
            // Fetches auth using the login user's uid and token, and wraps the result in the
            // response under "facehubAuth", which may be null.
            FacehubAuth auth = provider.fetchAuth(app.getLoginUser().getUid(), app.getLoginUser().getToken());
            return new Response.Builder().getResponse().addParam("facehubAuth",auth);
        }

        @Override
        protected void onResponse(Response response) {
            final FacehubAuth auth = (FacehubAuth) response.getObjectParam("facehubAuth");
            // Without auth the base response handling runs and no SDK login is attempted.
            if (auth == null){
                super.onResponse(response);
                return;
            }

            FacehubApi facehubApi = FacehubApi.getApi();
            // The login result arrives in callbacks: on success the dialog is dismissed and the
            // uid and token are stored under the login user's uid.
            facehubApi.login(auth.getFacehubUid(), auth.getFacehubToken(), new ResultHandlerInterface() {
                @Override
                public void onResponse(Object o) {
                    dismissDialog();
                    app.saveFacehubUid(auth.getFacehubUid(), app.getLoginUser().getUid());
                    app.saveFacehubToken(auth.getFacehubToken(), app.getLoginUser().getUid());
                }
                @Override
                public void onError(Exception e) {
                    // On error the dialog is dismissed and a toast is shown.
                    dismissDialog();
                    CachedToast.showToastText(MainActivity.this, getString(R.string.main_facehub_login_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }, new ProgressInterface() {
                @Override
                public void onProgress(double progress) {

                }
            });
        }
    }

    private class RedPacketShareTask extends RequestDialogTask {
        public RedPacketShareTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected Response createEmptyResponse() {
            // Performs the check-in and stores its result under "share", which may be null.
            RedPacketShareApi shareApi = new RedPacketShareApi(MainActivity.this);
            RedPacketShare share = shareApi.checkIn();
            return new Response.Builder().getResponse().addParam("share",share);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            RedPacketShare share = (RedPacketShare) response.getObjectParam("share");
            // A share counts as valid only when it is present, its code is 0 and its type is 1.
            if (share == null || share.getCode() != 0 || share.getType() != 1){
                return ;
            }
        }
    }

}
