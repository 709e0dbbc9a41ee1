/*
 * Fills a list widget with rows that each show an icon and a title taken from a DataHolder. Rows
 * are inflated once and reused: a ViewHolder stored in the row's tag keeps the child views, so
 * later binds skip the lookups.
 */
package com.garmeren.android.view.timeline.livebot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.List;

public class ItemAdapter extends BaseAdapter {
	LayoutInflater inflater;
	public List<DataHolder> list;
	public static class DataHolder {
		public String title;
		public int imgId;

		public DataHolder(String title, int imgId) {
			this.title = title;
			this.imgId = imgId;
		}
	}

	public class ViewHolder {
		public ImageView icon;
		public TextView title;
	}

	public ItemAdapter(Context context, List<DataHolder> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public DataHolder getItem(int position) {
		// This returns null when the position equals the count or the list is null, and any other
		// position goes straight to list.get.
		return position == getCount() || list == null ? null : list.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are only stable while the list order stays
		// unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row is inflated and its children looked up once; a recycled row gets them back
		// from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.tem_layout, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.imageview);
			holder.title = (TextView) convertView.findViewById(R.id.textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.icon.setImageResource(getItem(position).imgId);
		holder.title.setText(getItem(position).title);
		return convertView;
	}

}
