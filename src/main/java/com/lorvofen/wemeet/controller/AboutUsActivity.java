/*
 * Shows the about screen, with a version label, a new-version marker and four rows that open the
 * agreement, privacy policy or feedback screens or start an upgrade check. onCreate sets the
 * layout before the base onCreate, then runs initViews before bindClickListeners, since the
 * listeners go on views that initViews looks up. The check-update row posts message 3 to
 * upgradeHandler when the application already holds an upgrade of level 1 or more. Otherwise it
 * runs an UpgradeCheckTask when the network is available, or posts message 2 when it is not.
 * onPause cancels any running task.
 */
package com.lorvofen.wemeet.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.net.Upgrade;
import com.lorvofen.wemeet.utils.NetUtils;

public class AboutUsActivity extends AbstractMyActivity implements
		View.OnClickListener {

	private TextView versionCodeText;
	private TextView newVersionText;
	private LinearLayout serviceAgreementLayout;
	private LinearLayout privacyPolicyLayout;
	private LinearLayout feedbackLayout;
	private LinearLayout checkUpdateLayout;
	private UpgradeCheckTask upgradeTask;
	private TextView versionTypeText;

	Dialog upgradeDialog = null;

	private Handler upgradeHandler = new AboutUsHandler(this);

	private void initViews() {
		this.setTitleText(getString(R.string.wowo_about_us));
		versionCodeText = (TextView) findViewById(R.id.about_version_code);
		serviceAgreementLayout = (LinearLayout) findViewById(R.id.wowo_about_service_agreement);
		privacyPolicyLayout = (LinearLayout) findViewById(R.id.wowo_about_idea_privacypolicy);
		feedbackLayout = (LinearLayout) findViewById(R.id.wowo_about_idea_feedback);
		checkUpdateLayout = (LinearLayout) findViewById(R.id.wowo_about_check_update);
		versionTypeText = (TextView) findViewById(R.id.meet_version_type);
		newVersionText = (TextView) findViewById(R.id.wowo_new_version);

		// The version label is fixed text here and is not read from the installed package.
		versionCodeText.setText("V 0.3.0");
		// The new-version marker shows only when the application already holds an Upgrade whose
		// level is above zero; a null Upgrade or level 0 hides it.
		if (application.getUpgrade() != null
				&& application.getUpgrade().getUpgradeLevel() > 0) {
			newVersionText.setVisibility(View.VISIBLE);
		} else {
			newVersionText.setVisibility(View.GONE);
		}
		versionTypeText.setText(getString(R.string.about_version_code, ""));
	}

	public void bindClickListeners() {
		serviceAgreementLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		checkUpdateLayout.setOnClickListener(this);
		privacyPolicyLayout.setOnClickListener(this);
	}

	public void setTitleDividerColor(Dialog dialog, int color) {
		View divider = dialog.findViewById(dialog.getContext()
				.getResources()
				.getIdentifier("android:id/titleDivider", null, null));
		divider.setBackgroundColor(color);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.wowo_about_service_agreement:
			intent = new Intent(this, AgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.wowo_about_idea_privacypolicy:
			intent = new Intent(this, PrivacyPolicyActivity.class);
			startActivity(intent);
			break;
		case R.id.wowo_about_idea_feedback:
			intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.wowo_about_check_update:

			Upgrade upgrade = application.getUpgrade();
			if (upgrade != null && upgrade.getUpgradeLevel() >= 1) {
				upgradeHandler.sendEmptyMessage(3);
			} else {
				if (NetUtils.isNetworkAvailable(this)) {
					// A task started by an earlier tap is cancelled before it is replaced, so
					// repeated taps leave only the newest check running.
					if (upgradeTask != null) {
						upgradeTask.cancel(true);
					}
					upgradeTask = new UpgradeCheckTask(this, this, upgradeHandler);
					upgradeTask.execute();
				} else {
					upgradeHandler.sendEmptyMessage(2);
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the base onCreate, because the base class looks up the
		// back title view in it there.
		super.setContentView(R.layout.activity_about_us);
		super.onCreate(savedInstanceState);

		initViews();
		bindClickListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (upgradeTask != null) {
			upgradeTask.cancel(true);
		}
	}
}
