/*
 * Edits the current user's address. The field is filled in onResume rather than onCreate, so it is
 * rewritten from the stored address each time the screen comes back. A submit listener given this
 * activity handles the button, and a running address task is cancelled on pause.
 */
package com.lorvofen.wemeet.controller.account;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;

/**
 * 修改地址
 */
public class ModifyUserAddressActivity extends AbstractMyActivity {
	EditText addressInput;
	AddressUpdateTask addressTask;

	private Button submitButton;

	/**
	 * The field is left as it is when the stored address is null or empty.
	 */
	private void loadAddress() {
		if (!(AppSession.getCurrentUser().getAddress() == null 
				|| AppSession.getCurrentUser().getAddress().equals("")))
		{
			addressInput.setText(AppSession.getCurrentUser().getAddress());
			// The cursor goes after the last character, so typing appends to the address.
			addressInput.setSelection(AppSession.getCurrentUser().getAddress().length());
		} 
	}

	@Override
	protected void onCreate(Bundle bundle) {
		setContentView(R.layout.activity_change_user_address);
		super.onCreate(bundle);
		setTitleText(getString(R.string.change_useraddress));
		addressInput = (EditText) findViewById(R.id.wowo_changeuseraddress);
		submitButton = (Button) findViewById(R.id.wowo_change_submit);
		submitButton.setOnClickListener(new AddressSubmitListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (addressTask != null)
			addressTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadAddress();
	}

}
