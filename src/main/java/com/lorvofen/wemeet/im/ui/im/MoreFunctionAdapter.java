/*
 * Renders extra chat functions as cells with an icon and a label, taken from two parallel arrays.
 * Position i takes icons[i] as a background drawable and titles[i] as its text, and the count
 * comes from icons alone.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;

public class MoreFunctionAdapter extends BaseAdapter {

    private int[] icons;
    private String[] titles;
    private Context context;
    private LayoutInflater inflater;

    public MoreFunctionAdapter(Context context, String[] functionTitles, int[] functionIcons) {
        this.context = context;
        this.titles = functionTitles;
        this.icons = functionIcons;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // icons must not be null. A titles array shorter than icons throws
        // ArrayIndexOutOfBoundsException at the first position past its end; extra titles are
        // never shown.
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the icon's drawable resource id boxed as an Integer; a caller that needs the
        // label must read titles itself.
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout params on the item layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.meet_chat_layout_more_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.wowo_chat_more_function);
            holder.label = (TextView) convertView.findViewById(R.id.wowo_more_function_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set as the background rather than the image source, so the drawable is stretched to the
        // view's bounds.
        holder.icon.setBackgroundResource(icons[position]);
        holder.label.setText(titles[position]);
        return convertView;
    }

    class ViewHolder {
        private ImageView icon;
        private TextView label;
    }
}
