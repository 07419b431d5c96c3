/*
 * Base fragment that caches the application object in onCreate, offers helpers to hide or show the
 * soft keyboard for an attached view, and forwards resume and pause to the analytics library using
 * the application context.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Fragment的基类
 */
public class AbstractFragment extends Fragment {

    protected WeMeetApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached by the time onCreate runs, so getActivity is non-null here.
        application = (WeMeetApplication) getActivity().getApplication();
    }

    protected boolean hideKeyboard(View v){
        if(v!=null && v.getWindowToken()!=null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false ;
    }
    
    /**
     * Asks for the keyboard only when the view is attached to a window. It returns false in every
     * case, whatever the input method does.
     */
    protected boolean showKeyboard(View v){
        if(v!=null && v.getWindowToken()!=null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
        return false ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application context is passed instead of the activity.
        MobclickAgent.onResume(application);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(application);
    }

}
