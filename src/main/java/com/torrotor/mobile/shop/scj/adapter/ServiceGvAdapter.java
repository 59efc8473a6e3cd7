/*
 * Shows service categories in a grid with a checkbox per cell and keeps the chosen category ids in
 * a TreeSet. Checkbox changes add or remove ids. Each getView restores the checked state from the
 * set, so selections survive rows being rebuilt. Callers can preselect ids with
 * addSelectServiceCDs and read the set back with getSelectServiceCDs.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.model.ServiceBigCategory;

import java.util.List;
import java.util.TreeSet;

/**
 * 服务种类的适配类
 */
public class ServiceGvAdapter extends BaseAdapter {

	private Context mContext;
	private List<ServiceBigCategory> listContent = null; // 列表数据
	/**
	 * Holds ids of checked categories. Being a set, adding an id twice keeps one copy, and
	 * iteration is in sorted string order.
	 */
	private TreeSet<String> mSelectServiceCDs;

	public ServiceGvAdapter(Context mContext, List<ServiceBigCategory> listContent) {
		this.mContext = mContext;
		this.listContent = listContent;
		mSelectServiceCDs = new TreeSet<String>();
	}

	@Override
	public int getCount() {
		return listContent == null ? 0 : listContent.size();
	}

	@Override
	public Object getItem(int position) {
		return listContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder = new ViewHolder();
		final ServiceBigCategory mContent = listContent.get(position);

		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_service_gv, null);
		viewHolder.nameTv = (TextView) convertView.findViewById(R.id.item_service_gv_name_tv);
		viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.item_service_gv_cb);
		viewHolder.container = (LinearLayout) convertView.findViewById(R.id.item_service_gv_conrainer);

		// Clicking anywhere in the cell calls performClick on the checkbox, which toggles it and
		// so fires the change listener below.
		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHolder.checkbox.performClick();
			}
		});
		// Attached before the restore loop, so setChecked(true) there also calls add for an id
		// already in the set, which leaves the set unchanged.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSelectServiceCDs.add(mContent.getId());
				} else {
					mSelectServiceCDs.remove(mContent.getId());
				}
			}
		});

		// Only ever checks the box. A newly inflated checkbox starts in the layout's default
		// state, so unselected ids need no handling here.
		for (String categoryCD : mSelectServiceCDs) {
			if (categoryCD.equals(mContent.getId())) {
				viewHolder.checkbox.setChecked(true);
			}
		}

		viewHolder.nameTv.setText(mContent.getName());

		return convertView;
	}

	class ViewHolder {
		TextView nameTv;
		CheckBox checkbox;
		LinearLayout container;
	}

	/**
	 * Returns the adapter's own set, not a copy, so changes made through it affect what getView
	 * shows.
	 */
	public TreeSet<String> getSelectServiceCDs() {
		return mSelectServiceCDs;
	}

	public void addSelectServiceCDs(String categoryCD) {
		// Adds the id only when a category in the current list has it, so ids not in the list are
		// ignored. Calling this before the grid draws makes those cells appear checked.
		for (ServiceBigCategory mContent : listContent) {
			if (mContent.getId().equals(categoryCD)) {
				mSelectServiceCDs.add(categoryCD);
			}
		}
	}
}
