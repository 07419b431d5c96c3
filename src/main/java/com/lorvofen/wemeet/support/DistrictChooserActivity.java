/*
 * Lets the user pick a province and then a city from a two-level list, and returns both names and
 * the chosen district id to the caller. The level and selectedId fields drive the whole flow:
 * loadDistricts queries the district DAO with them and replaces the adapter. Item clicks move down
 * a level or finish, and the back button or back key moves up from level 2 or closes the screen.
 */
package com.lorvofen.wemeet.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.District;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.List;

public class DistrictChooserActivity extends AbstractMyActivity {

    private TextView backButton;
    private ListView districtList;
    /**
     * Id of the district chosen at the current step; it is 0 at level 1, and the top level is
     * queried with that value.
     */
    private int selectedId = 0;
    private int level = 1;
    private String provinceName = "", cityName = "";
    private List<District> districts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout is in place when the base
        // class initializes the title and swipe-back views.
        setContentView(R.layout.meet_support_activity_district_list);
        super.onCreate(savedInstanceState);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        setTitleText(getString(R.string.meet_title_district_list));
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);
        backButton = (TextView) findViewById(R.id.wowo_about_back);
        districtList = (ListView) findViewById(R.id.district_list);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From the city list, back returns to the province list instead of closing the
                // screen.
                if (level == 2) {
                    selectedId = 0;
                    level = 1;
                    loadDistricts();
                } else {
                    finish();
                }
            }
        });
        districtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id is the district id, supplied by DistrictAdapter.getItemId.
                selectedId = (int) id;
                if (level == 2) {
                    cityName = districts.get(position).getName();
                    finishWithResult();
                } else if (level == 1) {
                    // Picking a province stores its name and reloads the list with that province's
                    // id as selectedId.
                    level++;
                    provinceName = districts.get(position).getName();
                    loadDistricts();
                }
            }
        });
        loadDistricts();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key mirrors the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (level == 2) {
                selectedId = 0;
                level = 1;
                loadDistricts();
            } else {
                finish();
            }
        }
        return true;
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("province", provinceName);
        data.putExtra("city", cityName);
        // At this point selectedId holds the id of the chosen city.
        data.putExtra("district_id", selectedId);
        setResult(RESULT_OK, data);
        finish();
    }

    private void loadDistricts() {
        // A new adapter is built on each load, so the list always shows the current level.
        districts = application.getCoreClient().getDistrictDao().getDistricts(selectedId, level);
        districtList.setAdapter(new DistrictAdapter(this, R.layout.meet_support_layout_district_item,
                R.id.district_name, districts));
    }

    private static class DistrictViewHolder {
        TextView nameView;
    }

    /**
     * ArrayAdapter over District objects whose row ids come from the District ids, so item clicks
     * can report the chosen id.
     */
    private class DistrictAdapter extends ArrayAdapter {

        private Context context;

        @Override
        public Object getItem(int i) {
            return getDistrict(i);
        }

        public DistrictAdapter(Context context, int resource, int textViewResourceId, List<District> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
        }

        public District getDistrict(int i) {
            return (District) super.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            District d = getDistrict(i);
            // A missing district gives id 0.
            return d != null ? d.getId() : 0l;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DistrictViewHolder holder;
            if (view == null) {
                holder = new DistrictViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.meet_support_layout_district_item, null);
                holder.nameView = (TextView) view.findViewById(R.id.district_name);
                view.setTag(holder);
            } else {
                holder = (DistrictViewHolder) view.getTag();
            }
            District e = getDistrict(i);
            // A row with no district leaves the name text as it was.
            if (e != null) {
                holder.nameView.setText(e.getName());
            }
            return view;
        }

    }

}
