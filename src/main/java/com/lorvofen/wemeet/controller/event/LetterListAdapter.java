package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of the event invite screens' letter-indexed lists: a letter header for each {"group": letter}
 * map, and a person row (name, a mark when chosen) for each user.
 */
abstract class LetterListAdapter extends BaseAdapter {

	final Context context;
	/**
	 * Holds header maps and User objects mixed; anything that is not a User is read as a Map with
	 * a "group" key.
	 */
	private List items = new ArrayList();

	LetterListAdapter(Context context) {
		this.context = context;
	}

	/** The screen refills its own list on every load, so a copy is kept. */
	final void setData(List items) {
		this.items = new ArrayList(items);
	}

	abstract boolean isChosen(User user);

	/** Shows the person's picture; people without one keep the placeholder. */
	void showAvatar(User user, ImageView avatarView) {
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two row types, 0 for letter headers and 1 for users, so a recycled view is only reused
		// for a row of its own kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position) instanceof User ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be tapped; only user rows are enabled.
		return items.get(position) instanceof User;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
		if (!(item instanceof User)) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			((TextView) convertView).setText((CharSequence) ((Map) item).get("group"));
			return convertView;
		}
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.meet_chat_layout_publish_to_wemeet_item, parent, false);
		}
		User user = (User) item;
		// The remark name wins when it is non-empty; otherwise the nickname is shown.
		String name = user.getRemarkName() != null && user.getRemarkName().length() > 0 ? user.getRemarkName() : user.getNickname();
		((TextView) convertView.findViewById(R.id.wowo_wemeet_nickname)).setText(name);
		showAvatar(user, (ImageView) convertView.findViewById(R.id.set_friend_headimg));
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not the person is
		// chosen.
		convertView.findViewById(R.id.set_friend_background).setVisibility(isChosen(user) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
