/*
 * Shows a grid of emoji from EmojiManager in a full-screen dialog and hands the chosen emoji's
 * value to a listener. onCreate runs initDialog, which fills the grid with a FaceAdapter through
 * initViews, and then makes the top bar close the dialog. Each cell shows the drawable whose
 * resource id is the item's getLength value. A tap cancels the dialog and passes that same value
 * to FaceSelectedListener.
 */
package com.lorvofen.wemeet.base.scrawl.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.scrawl.model.ItemComparator;
import com.lorvofen.wemeet.base.scrawl.emoji.EmojiManager;

import java.util.List;

public class FaceSelectorDialog extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    Context context;
    private ImageView topBar;
    private GridView faceGrid;
    private FaceAdapter adapter;
    private FaceSelectedListener listener;

    public FaceSelectorDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog(R.layout.scrawl_face_selector, true);
        // topBar is looked up after initDialog because the setContentView inside it is what puts
        // this view in place.
        topBar = (ImageView) findViewById(R.id.faceTopBar);
        topBar.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        faceGrid = (GridView) findViewById(R.id.faceShow);
        List<ItemComparator> faces = EmojiManager.getInstance().getEmojis();
        adapter = new FaceAdapter(getContext(), faces);
        faceGrid.setAdapter(adapter);
        faceGrid.setOnItemClickListener(this);
    }


    /**
     * Adapter over the emoji list; item ids are each item's rank rather than its position.
     */
    class FaceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ItemComparator> faces;
        private Context context;

        public FaceAdapter(Context context, List<ItemComparator> faces) {
            this.context = context;
            this.faces = faces;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return faces.size();
        }

        @Override
        public Object getItem(int position) {
            return getFace(position);
        }

        public ItemComparator getFace(int position) {
            return faces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return faces.get(position).getRank();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their ImageView in a CellHolder tag, so findViewById runs only
            // when a cell is first inflated.
            CellHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.scrawl_face_cell, null);
                holder = new CellHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.faceImg);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }
            holder.image.setImageResource(getFace(position).getLength());
            // The whole list is stored on the cell under tag_selector so that onItemClick can read
            // it back from the tapped view and index it by position.
            convertView.setTag(R.id.tag_selector, faces);
            return convertView;
        }
    }

    public class CellHolder {
        ImageView image;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<ItemComparator> faces = (List<ItemComparator>) view.getTag(R.id.tag_selector);
        // The dialog is cancelled first; with no listener set, a tap only closes it.
        cancel();
        if (listener != null) {
            listener.onFaceSelected(faces.get(position).getLength());
        }
    }

    public interface FaceSelectedListener {
        public void onFaceSelected(int pos);
    }

    public void setListener(FaceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the top bar is registered with this listener, so any other id falls through.
        switch (v.getId()) {
            case R.id.faceTopBar:
                this.dismiss();
                break;

            default:
                break;
        }

    }
}
