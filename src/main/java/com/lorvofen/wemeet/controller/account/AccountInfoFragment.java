/*
 * Shows the logged-in user's avatar, display name and username, refreshed in onResume, with the
 * header opening my info and the settings row opening settings. The inflated view is kept in a
 * field so onResume can find its children after onCreateView.
 */
package com.lorvofen.wemeet.controller.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.ui.SettingActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;

/**
 * 我的: my avatar, name and account name, which open my info; and the settings.
 */
public class AccountInfoFragment extends Fragment implements OnClickListener {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_account_info, container, false);
		view.findViewById(R.id.account_info_header).setOnClickListener(this);
		view.findViewById(R.id.account_info_setting).setOnClickListener(this);
		return view;
	}

	/** My info is shown again on every return, so edits made in my info appear. */
	@Override
	public void onResume() {
		super.onResume();
		WeMeetApplication application = (WeMeetApplication) getActivity().getApplication();
		User me = application.getLoginUser();
		// The name below falls back to the telephone number when the nickname is null or empty;
		// the account line shows the username.
		ImageUtils.displayAvatar(getActivity(), me.getAvatarUrl(application), (ImageView) view.findViewById(R.id.account_info_avatar));
		((TextView) view.findViewById(R.id.account_info_name)).setText(
				me.getNickname() == null || me.getNickname().equals("") ? me.getTelephone() : me.getNickname());
		((TextView) view.findViewById(R.id.account_info_account)).setText(me.getUsername());
	}

	@Override
	public void onClick(View v) {
		// Only the header and the settings row get this listener, so any id other than the header
		// means settings.
		if (v.getId() == R.id.account_info_header) {
			startActivity(new Intent(getActivity(), MyInfoActivity.class));
		} else {
			startActivity(new Intent(getActivity(), SettingActivity.class));
		}
	}
}
