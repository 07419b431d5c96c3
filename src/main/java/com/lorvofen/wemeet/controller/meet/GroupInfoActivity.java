/*
 * Shows a group's avatar, name, type, id and creation time, and lets the creator change the name
 * and avatar. The avatar flow starts in showAvatarDialog with taking a photo (request 2) or
 * picking one (request 1); both end up in tempFile. onActivityResult then opens the cropper on
 * that file (request 3), and a successful crop starts UploadAvatarTask with the file path, group
 * id and group type. onStart loads the group and the current user's membership, which onResume
 * renders through updateViews.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.ImageLoader2;
import com.lorvofen.wemeet.utils.StorageUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GroupInfoActivity extends AbstractGroupActivity {
	Dialog avatarDialog;
	private View dialogView;
	Group group;
	private Member member;
	private UploadAvatarTask uploadTask;
	private ImageView avatarView;
	private TextView nameText;
	private TextView typeText;
	private TextView idText;
	private TextView createTimeText;

	private RelativeLayout avatarRow;
	private RelativeLayout nameRow;
	private File tempFile;
	public static String avatarFileName;
	private ImageView avatarArrow;
	private ImageView nameArrow;
	private TextView nameLabel;
	private TextView headLabel;
	private TextView idLabel;
	
	/**
	 * Labels, title and type text use the family strings for type 0 and the organize strings for
	 * any other type.
	 */
	final void updateViews() {
		if (this.group != null) {
			if (group.getType() == 0) {
				ImageLoader2.loadFamilyAvatar(this, group.getAvatarUrl(application), this.avatarView);
			} else {
				ImageLoader2.loadOrganizeAvatar(this, group.getAvatarUrl(application), this.avatarView);
			}
			this.idText.setText(String.valueOf(this.group.getGid()));
			this.nameText.setText(this.group.getName());
			this.createTimeText.setText(DateUtils.formatDate(group
					.getAddTime()));
			this.typeText
					.setText(this.group.getType() == 0 ? R.string.wowo_group_type_family
							: R.string.wowo_group_type_organize);
			setTitleText(this.group.getType() == 0 ? R.string.wowo_group_family_info
					: R.string.wowo_group_organize_info);
			this.headLabel.setText(this.group.getType() == 0 ? R.string.wowo_family_avater
					: R.string.wowo_organize_avater);
			this.nameLabel.setText(this.group.getType() == 0 ? R.string.wowo_family_name
					: R.string.wowo_organize_name);
			this.idLabel.setText(this.group.getType() == 0 ? R.string.wowo_family_id
					: R.string.wowo_organize_id);
			// Only the creator gets visible arrows and click handlers on the name and avatar rows.
			// For other members the arrows are INVISIBLE, which keeps their space, and no handlers
			// are set here.
			if (member.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
				this.avatarArrow.setVisibility(View.VISIBLE);
				this.nameArrow.setVisibility(View.VISIBLE);
				this.nameRow.setOnClickListener(new NicknameEditListener(this));
				this.avatarRow.setOnClickListener(new AvatarEditListener(this));
			} else {
				this.avatarArrow.setVisibility(View.INVISIBLE);
				this.nameArrow.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Asks a camera app to write its picture to tempFile when external storage is mounted, and to
	 * the app's content provider URI otherwise. The result comes back as request 2.
	 */
	final void takePhoto() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			Uri tempUri = Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState()) ? Uri
					.fromFile(this.tempFile) : Uri.parse("content://"
					+ "com.lorvofen.wemeet.core.provider" + "/");
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
			takePictureIntent.putExtra("return-data", true);
			// startActivityForResult throws ActivityNotFoundException when no camera app handles
			// the intent; the empty catch makes the tap do nothing.
			startActivityForResult(takePictureIntent, 2);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Opens an image picker. The URI of the chosen image returns as request 1.
	 */
	final void pickImage() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("image/*");
		startActivityForResult(pickIntent, 1);
	}

	/**
	 * Opens the cropper on tempFile with scaling and a 1:1 aspect, so the avatar comes out square.
	 * The result returns as request 3.
	 */
	private void cropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", this.tempFile.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK (-1), such as a cancelled camera or picker, ends here
		// without touching tempFile.
		if (resultCode != -1)
			return;
		InputStream in;
		FileOutputStream out;
		switch (requestCode) {
		case 1:
			// For a picked image, the content is copied into tempFile so the cropper, which takes
			// a file path, can read it. A failed copy is only logged, and cropping is skipped.
			if ((data == null) || (data.getData() == null)) {
				return;
			}
			try {
				in = getContentResolver()
						.openInputStream(data.getData());

				out = new FileOutputStream(this.tempFile);
				copyStream(in, out);
				out.close();
				in.close();

				cropImage();
			} catch (Exception ex) {
				Log.e(getClass().getSimpleName(),
						"Error while creating temp file", ex);
			}
			break;
		case 2:
			// The camera has already written to tempFile, so cropping starts right away.
			cropImage();
			break;
		case 3:
			// After a crop, any earlier upload is cancelled before the new one starts, so only the
			// latest avatar is sent.
			if (this.uploadTask != null) {
				this.uploadTask.cancel(true);
			}
			this.uploadTask = new UploadAvatarTask(this, this);
			this.uploadTask.execute(new Request().addParam("avatar",
					this.tempFile.getPath()).addParam(
					"group_id",
					this.group.getGid()).addParam(
					"group_type", this.group.getType()));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte image is written
	 * as 1024, 1024 and 452 bytes. Neither stream is closed here; the caller closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_group_info);
		super.onCreate(savedInstanceState);
		this.headLabel = (TextView)findViewById(R.id.family_organize_head_text);
		this.nameLabel = (TextView)findViewById(R.id.family_organize_name);
		this.idLabel = (TextView)findViewById(R.id.wowo_group_id_tip);
		this.avatarView = (ImageView) findViewById(R.id.wowo_group_headimg);
		this.nameText = (TextView) findViewById(R.id.wowo_group_name);
		this.typeText = (TextView) findViewById(R.id.wowo_group_type);
		this.idText = (TextView) findViewById(R.id.wowo_group_id);
		this.createTimeText = (TextView) findViewById(R.id.wowo_group_create_time);
		this.avatarRow = (RelativeLayout) findViewById(R.id.wowo_set_group_avatar);
		this.nameRow = (RelativeLayout) findViewById(R.id.wowo_set_group_nickname);
		this.avatarArrow = (ImageView) findViewById(R.id.wowo_arrow_avatar);
		this.nameArrow = (ImageView) findViewById(R.id.wowo_arrow_name);
		this.groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
		// An id of 0 (the default when the extra is missing) or any negative id closes the screen.
		if (this.groupId <= 0)
			finish();
		// Either branch yields temp_group_avater followed by the user id and .png. For user 42
		// that is temp_group_avater42.png, so each user reuses one temp file.
		if ((savedInstanceState != null)
				&& (savedInstanceState.getString("tmp_photo_path") != null)) {
			avatarFileName = "temp_group_avater"
					+ this.application.getCurrentUser().getUid() + ".png";
		} else {
			avatarFileName = "temp_group_avater"
					+ this.application.getCurrentUser().getUid() + ".png";
		}
		// The temp file lives in the user's directory on external storage when it is mounted, and
		// in the app's private files directory otherwise, matching the choice made in takePhoto.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			this.tempFile = new File(StorageUtils.getUserDir((long) this.application
					.getCurrentUser().getUid()), avatarFileName);
		} else {
			this.tempFile = new File(getFilesDir(), avatarFileName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing cancels an upload still in progress.
		if (this.uploadTask != null)
			this.uploadTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the temp file name under the group_avatar key.
		outState.putString("group_avatar", avatarFileName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onResume, so group and member are loaded before updateViews reads
		// them. A missing group or membership closes the screen.
		this.group = this.application.getDaoManager().getGroupDao()
				.getGroup(this.groupId);
		if (this.group == null) {
			finish();
		}
		this.member = this.application.getDaoManager().getGroupDao()
				.getMember(this.application.getCurrentUser().getUid(), this.groupId);
		if (this.member == null) {
			finish();
		}
	}

	/**
	 * Shows the full-width photo source dialog. The content view is set after show() because an
	 * AlertDialog builds its own layout when first shown.
	 */
	public void showAvatarDialog() {
		avatarDialog = new AlertDialog.Builder(this).create();
		avatarDialog.show();
		dialogView = View.inflate(this.getApplicationContext(),
				R.layout.layout_headimg_dialog, null);
		avatarDialog.getWindow().setContentView(dialogView);

		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = avatarDialog
				.getWindow().getAttributes();
		lp.width = (int) (display.getWidth());
		avatarDialog.getWindow().setAttributes(lp);
		bindDialogClicks();
	}

	/**
	 * Connects the take, choose and cancel entries of the dialog to their listeners. dialogView
	 * must already have been inflated by showAvatarDialog.
	 */
	public void bindDialogClicks() {
		TextView takePictureView = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_takepic);
		TextView pickPictureView = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_choosepic);
		TextView cancelDialogView = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_cancle);
		takePictureView.setOnClickListener(new TakePhotoListener(this));
		pickPictureView.setOnClickListener(new ChoosePhotoListener(this));
		cancelDialogView.setOnClickListener(new CancelPhotoListener(this));
	}
}
