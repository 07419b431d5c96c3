/*
 * Shows a three-page introduction in a ViewPager when the screen is created, with page-indicator
 * dots from the activity layout and a button on the last page. The page views are inflated
 * separately, collected into a list and handed to the adapter. A page-change listener and the
 * button's click listener both receive this activity. Analytics sessions start in onResume and end
 * in onPause.
 */
package com.lorvofen.wemeet.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity
  extends Activity
{
  private List pages;
  private View firstPage;
  private View secondPage;
  private View thirdPage;
  private ViewPager viewPager;
  private LauncherPagerAdapter adapter;
  private TextView experienceButton;
  ImageView pointOne;
  ImageView pointTwo;
  RelativeLayout pointContainer;
  
  public void initViews()
  {
    setContentView(R.layout.activity_launcher);
    this.viewPager = ((ViewPager)findViewById(R.id.wowo_launcher_pager));
    getLayoutInflater();
    LayoutInflater localLayoutInflater = LayoutInflater.from(this);
    // Inflated with no parent, so these views stay detached until the adapter adds them to the
    // pager.
    this.firstPage = localLayoutInflater.inflate(R.layout.layout_launcher_one, null);
    this.secondPage = localLayoutInflater.inflate(R.layout.layout_launcher_two, null);
    this.thirdPage = localLayoutInflater.inflate(R.layout.layout_launcher_three, null);
    // Looked up on thirdPage instead of the activity, because that page is not yet part of the
    // activity's view tree.
    this.experienceButton = ((TextView)this.thirdPage.findViewById(R.id.wemeet_launcher_experience));
    // The indicator dots belong to activity_launcher, so they are found on the activity itself.
    this.pointOne = ((ImageView)findViewById(R.id.meet_welcome_point_one));
    this.pointTwo = ((ImageView)findViewById(R.id.meet_welcome_point_two));
    this.pointContainer = ((RelativeLayout)findViewById(R.id.wemeet_point));
    this.pages = new ArrayList();
    this.pages.add(this.firstPage);
    this.pages.add(this.secondPage);
    this.pages.add(this.thirdPage);
    this.adapter = new LauncherPagerAdapter(this);
    this.viewPager.setAdapter(this.adapter);
    // The pages are supplied after setAdapter, so notifyDataSetChanged is what makes the pager
    // pick up all three.
    this.adapter.setPages(this.pages);
    this.adapter.notifyDataSetChanged();
    this.experienceButton.setOnClickListener(new ExperienceClickListener(this));
    // setOnPageChangeListener keeps a single listener, and any later call replaces this one.
    this.viewPager.setOnPageChangeListener(new LauncherPageChangeListener(this));
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    initViews();
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Pairs with MobclickAgent.onResume below so the analytics library can measure the time spent
    // on this screen.
    MobclickAgent.onPause(this);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    MobclickAgent.onResume(this);
  }
}
