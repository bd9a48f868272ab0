package com.drarero.xcien.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarero.xcienportal.R;

import java.util.List;

/**
 * Adapter for the drawer rows built by each activity's setUpItems. Icon 0 is the untitled header
 * row and icon 1 the untitled footer row; every other row shows its icon, title and number.
 */
public class MenuArrayAdapter extends ArrayAdapter<MenuItem> {

	Context context;
	int layoutResourceId;
	List<MenuItem> data = null;

	public MenuArrayAdapter(Context context, int layoutResourceId, List<MenuItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		MenuItem item = data.get(position);
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();

		if (item.icon == 0) {
			row = inflater.inflate(R.layout.menu_item_header_row, parent, false);
		} else if (item.icon == 1) {
			row = inflater.inflate(R.layout.menu_item_footer_row, parent, false);
		} else {
			row = inflater.inflate(layoutResourceId, parent, false);
			((ImageView)row.findViewById(R.id.imgIcon)).setImageResource(item.icon);
			((TextView)row.findViewById(R.id.txtTitle)).setText(item.title);
			TextView txtNumber = (TextView)row.findViewById(R.id.txtNumber);
			// Only a count shows: the rows without one carry "0", and an unsaved count is "".
			if (!"".equals(item.number) && !"0".equals(item.number))
				txtNumber.setText(item.number);
			else
				txtNumber.setVisibility(View.GONE);
		}
		return row;
	}
}
