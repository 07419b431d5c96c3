/*
 * Lets the user pick a district from a two-level list read from the district DAO, and hands the
 * choice back to the caller. onCreate wires the list and the back control, then loadDistricts
 * fills the list for the current districtId and level. The item and back listeners drive the
 * navigation. The hardware back key returns from level 2 to the top level, or closes the screen
 * from level 1.
 */
package com.lorvofen.wemeet.controller.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;

import java.util.List;

public class DistrictChooserActivity extends AbstractMyActivity {
    List districts = null;
    int districtId = 0;
    int level = 1;
    String province = "";
    String city = "";
    private TextView backButton;
    private ListView districtList;
    /**
     * Returns province, city and district_id in a RESULT_OK intent and closes the screen, so these
     * fields must be filled before it is called.
     */
    final void returnResult() {
        Intent result = new Intent();
        result.putExtra("province", province);
        result.putExtra("city", city);
        result.putExtra("district_id", districtId);
        setResult(RESULT_OK, result);
        finish();
    }
    /**
     * Queries again with the current districtId and level and attaches a new adapter each time, so
     * navigating means changing those two fields and then calling this.
     */
    final void loadDistricts() {
        districts = application.getInstance().getDistrictDao().getDistricts(districtId, level);
        districtList.setAdapter(new DistrictAdapter(DistrictChooserActivity.this, this, R.layout.layout_district_item, R.id.district_name, districts));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_district_list);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.wowo_title_district_list));
        backButton = (TextView) findViewById(R.id.wowo_about_back);
        districtList = (ListView) findViewById(R.id.district_list);
        backButton.setOnClickListener(new BackClickListener(this));
        districtList.setOnItemClickListener(new DistrictItemClickListener(this));
        loadDistricts();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // The method returns true for every key, not only back, so all key presses are reported as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // From level 2 it resets to the root query (districtId 0, level 1) and reloads,
            // instead of leaving.
            if (level == 2) {
                districtId = 0;
                level = 1;
                loadDistricts();
            } else {
                finish();
            }
        }
        return true;
    }
}
