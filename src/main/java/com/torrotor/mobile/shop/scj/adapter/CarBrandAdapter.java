/*
 * Backs a sectioned brand list with a checkbox on each row, keeping the codes of the chosen brands
 * in a TreeSet that callers can share, fill, clear or read. Each row shows its section text only
 * on the first row whose brand key starts with that letter, loads its logo from assets by brand
 * code, and hides its divider before a section change or at the list's end. Ticking a box adds the
 * code and sends message 123 to the given Handler; unticking removes it and sends 124 once the set
 * becomes empty. A section is the character code of the key's upper-cased first character.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.model.CarBrand;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.TreeSet;

public class CarBrandAdapter extends BaseAdapter implements SectionIndexer {

	private List<CarBrand> list = null;

	private Context mContext;

	/**
	 * Brand codes of the ticked rows; a TreeSet holds each code once, so adding a code that is
	 * already selected changes nothing.
	 */
	private TreeSet<String> mSelectBrandCDs;//保存选择的品牌

	private Handler mHandler;
	
	public CarBrandAdapter(Context mContext, List<CarBrand> list,Handler handler) {
		this.mContext = mContext;
		this.list = list;
		this.mSelectBrandCDs = new TreeSet<String>();
		this.mHandler = handler;
	}
	/**
	 * Keeps the caller's set itself, so selections made here show up in that set and carry over to
	 * any adapter built with it.
	 */
	public CarBrandAdapter(Context mContext, List<CarBrand> list,Handler handler,TreeSet<String> selectBrandCDs) {
		this.mContext = mContext;
		this.list = list;
		this.mSelectBrandCDs = selectBrandCDs;
		this.mHandler = handler;
	}

	/**
	 * Replaces the shown brands but not the selection, so codes of brands no longer listed stay in
	 * the set.
	 */
	public void updateListView(List<CarBrand> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list == null ? 0 : this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		final ViewHolder viewHolder = new ViewHolder();
		final CarBrand mContent = list.get(position);
		
		// A new row is inflated on every call and the recycled view is ignored, so each row's
		// listeners capture only this position's brand.
		view = LayoutInflater.from(mContext).inflate(R.layout.item_vehicle_brand, null);
		viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
		viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
		viewHolder.brandIv = (ImageView) view.findViewById(R.id.item_brand_iv);
		viewHolder.brandCb = (CheckBox) view.findViewById(R.id.item_brand_cb);
		viewHolder.container = (LinearLayout) view.findViewById(R.id.item_brand_container_ll);
		viewHolder.line = view.findViewById(R.id.item_line);
		view.setTag(viewHolder);

		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// performClick toggles the box, which runs the checked-change listener below just
				// as a direct tap would.
				viewHolder.brandCb.performClick();
			}
		});
		
		// This listener is attached before the checked state is restored below, so binding a
		// selected row runs it as well: the code is re-added without change and message 123 is
		// sent.
		viewHolder.brandCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSelectBrandCDs.add(mContent.getBrandCD());//添加到集合
					mHandler.sendEmptyMessage(123);//传递消息更新
				} else {
					mSelectBrandCDs.remove(mContent.getBrandCD());
					// Message 124 is sent only when the last selection is removed, not on every
					// untick.
					if(mSelectBrandCDs.size()==0){
						//全部取消时候
						mHandler.sendEmptyMessage(124);
					}
				}
			}
		});

		
		//根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);
		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			// Example: keys A, A, B give sections 65, 65 and 66. Position 2 is the first with 66,
			// so it shows B, while position 1 hides its text.
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getBrandKey());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		viewHolder.tvTitle.setText(this.list.get(position).getBrandName());
		try {
			// The logo asset is named by brand code plus .png; a missing file throws IOException,
			// which is logged and leaves the image view as inflated.
			InputStream in = mContext.getResources().getAssets().open(this.list.get(position).getBrandCD()+".png");
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			viewHolder.brandIv.setImageBitmap(bm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//判断用户是否选择
		if(mSelectBrandCDs.contains(mContent.getBrandCD())){
			viewHolder.brandCb.setChecked(true);
		}else{
			viewHolder.brandCb.setChecked(false);
		}

		if(this.list.size() -1 == position){
			viewHolder.line.setVisibility(View.GONE);
		}else{
			viewHolder.line.setVisibility(View.VISIBLE);
		}
		
		// For every row except the last, this overrides the step above: the divider shows only
		// when the next row is in the same section, e.g. keys A, A, B hide it under position 1.
		if(position < list.size() -1){
			//下一个不等于当前，线去掉
			if(getSectionForPosition(position+1) != getSectionForPosition(position)){
				viewHolder.line.setVisibility(View.GONE);
			}else{
				viewHolder.line.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	final static class ViewHolder {
		TextView tvLetter, tvTitle;
		ImageView brandIv;
		CheckBox brandCb;
		LinearLayout container;
		View line;
	}

	// SectionIndexer的方法实现
	@Override
	public int getSectionForPosition(int position) {
		// The section is the character code of the key's upper-cased first character, as
		// getPositionForSection compares it; that returns -1 when none match.
		return list.get(position).getBrandKey().toUpperCase().charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		// A linear scan that returns the first match, so each row bind can cost up to one pass
		// over the list.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getBrandKey();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied; only the two mappings between positions and sections
		// are implemented.
		return null;
	}
	
	/**
	 * 获取选择品牌的数量
	 */
	public int getSelectBrandCount(){
		return mSelectBrandCDs.size();
	}
	
	/**
	 * 刷新adapter
	 */
	public void refreshAdapter(){
		notifyDataSetChanged();
	}
	
	
	/**
	 * Selects every listed brand without sending a message or redrawing; call refreshAdapter to
	 * update the checkboxes.
	 */
	public void addAllBrand(){
		for(CarBrand cb:list){
			mSelectBrandCDs.add(cb.getBrandCD());
		}
	}
	
	/**
	 * 清空选择
	 */
	public void clearSelect(){
		mSelectBrandCDs.clear();
	}
	
	/**
	 * Returns the live set, so changes the caller makes also change this adapter's selection.
	 */
	public TreeSet<String> getmSelectBrandCDs() {
		return mSelectBrandCDs;
	}
}
