/*
 * Entry screen with two buttons: register starts RegisterTelephoneAvtivity and login starts
 * UserLoginActivity.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorvofen.wemeet.R;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class FirstInstallActivity extends AbstractActivity {

	private Button registerButton;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meet_activity_choose_login_reg);
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		registerButton = (Button) findViewById(R.id.meet_user_reg);
		loginButton = (Button) findViewById(R.id.meet_user_login);
		setupButtons();

	}

	/**
	 * Neither click finishes this activity, so pressing back from the register or login screen
	 * returns here.
	 */
	private void setupButtons() {
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FirstInstallActivity.this,
						RegisterTelephoneAvtivity.class);
				startActivity(intent);

			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FirstInstallActivity.this,
						UserLoginActivity.class);
				startActivity(intent);

			}
		});

	}
}
