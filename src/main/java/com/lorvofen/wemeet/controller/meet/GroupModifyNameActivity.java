/*
 * Lets the user rename a family or organization group. onCreate reads the group id and type from
 * the launching intent, loads the group from the local DAO and fills the edit box with its current
 * name. The confirm button's listener is given this activity, and validateName, nameEditText and
 * modifyTask are package-visible. onPause cancels a rename still in progress. Group type 0 selects
 * family wording for the hint and error toasts; every other value selects organization wording.
 */
package com.lorvofen.wemeet.controller.meet;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.widget.ToastUtils;

public class GroupModifyNameActivity extends AbstractGroupActivity {
  EditText nameEditText;
  private TextView confirmButton;
  private Group group;
  int groupType;
  ModifyGroupNameTask modifyTask;

  // The name must be 1 to 16 characters after trimming; otherwise a toast is shown
  final boolean validateName() {
    // Starts false, so each failing branch focuses the field, shows a toast and returns false. For
    // example, "   " trims to empty and takes the first branch, while a 17-character name takes
    // the second.
    boolean bool1 = false;
    if ("".equals(nameEditText.getText().toString().trim())) {
      nameEditText.requestFocus();
      if (this.groupType == 0)
        ToastUtils.makeText(this, getString(R.string.wowo_create_family_error_name_empty), 0).show();
      else
        ToastUtils.makeText(this, getString(R.string.wowo_create_organize_error_name_empty), 0).show();
    } else {
      if ((nameEditText.getText().toString().trim().length() < 1) || (nameEditText.getText().toString().trim().length() > 16)) {
        nameEditText.requestFocus();
        if (this.groupType == 0)
          ToastUtils.makeText(this, getString(R.string.wowo_create_family_error_name_format), 0).show();
        else
          ToastUtils.makeText(this, getString(R.string.wowo_create_organize_error_name_format), 0).show();
      } else {
        bool1 = true;
      }
    }
    return bool1;
  }

  @Override
  protected void onCreate(Bundle paramBundle) {
    setContentView(R.layout.activity_change_group_name);
    super.onCreate(paramBundle);
    // A missing extra defaults to 0, which for the type means family wording.
    groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
    groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
    nameEditText = ((EditText)findViewById(R.id.change_group_name));
    confirmButton = ((TextView)findViewById(R.id.change_name_sure));
    if (groupType == 0) {
      nameEditText.setHint(R.string.wowo_create_family_tip);
      setTitleText(getString(R.string.group_modify_name));
    } else {
      nameEditText.setHint(R.string.wowo_create_organize_tip);
      setTitleText(getString(R.string.group_modify_name));
    }
    // A group missing from the local store closes the screen.
    group = application.getDataManager().getGroupDao().getGroup(groupId);
    if (group == null) {
      finish();
      return;
    }
    nameEditText.setText(group.getName());
    // Puts the cursor after the last character of the prefilled name, so editing starts at its
    // end.
    nameEditText.setSelection(nameEditText.getText().length());
    confirmButton.setOnClickListener(new ModifyGroupNameClickListener(this));
  }

  @Override
  protected void onPause() {
    super.onPause();
      // A rename still running when the screen is paused is cancelled and not restarted, so the
      // user has to confirm again.
      if (this.modifyTask != null)
        this.modifyTask.cancel(true);
  }
}
