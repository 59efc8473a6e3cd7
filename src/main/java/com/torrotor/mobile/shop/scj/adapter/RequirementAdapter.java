/*
 * Binds a list of Requirement records to rows of the item_requirement layout, filling the title
 * and time from each record. Rows are recycled: a new row is inflated and its ViewHolder stored as
 * the view tag only when convertView is null, otherwise the holder is read back from that tag. A
 * recycled row keeps whatever visibility it had, so each visibility is set in both branches of its
 * condition.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.model.Requirement;

import java.util.List;

public class RequirementAdapter extends BaseAdapter{
	private Context mContext;
	private List<Requirement> listContent = null;
	
	public RequirementAdapter(Context mContext,List<Requirement> list){
		this.mContext = mContext;
		listContent = list;
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so the list never asks getView for a position.
		return listContent==null?0:listContent.size();
	}

	@Override
	public Object getItem(int position) {
		return listContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder{
		TextView nameTv ;
		TextView stateTv ;
		TextView timeTv ;
		TextView serviceTimeRangeTv ;
		TextView contentTv ;
		View marginTop ;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final Requirement mContent = listContent.get(position);
		ViewHolder viewHolder = null;
		if (convertView==null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_requirement, null);
			
			viewHolder.nameTv = (TextView)convertView.findViewById(R.id.item_requirement_name_tv);
			viewHolder.serviceTimeRangeTv = (TextView)convertView.findViewById(R.id.item_requirement_service_time_range_tv);
			viewHolder.timeTv = (TextView)convertView.findViewById(R.id.item_requirement_commit_time_tv);
			viewHolder.contentTv = (TextView)convertView.findViewById(R.id.item_requirement_content_tv);
			viewHolder.stateTv = (TextView)convertView.findViewById(R.id.item_requirement_state_tv);
			viewHolder.marginTop = convertView.findViewById(R.id.item_requirement_marging);
			
			// The tag is the only link from a recycled row to its holder; the else branch below
			// depends on it.
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.nameTv.setText(mContent.getProgramTitle());
		viewHolder.serviceTimeRangeTv.setText("一周内");
		viewHolder.timeTv.setText(mContent.getProgramTime());
		viewHolder.contentTv.setText("我要洗车、我要换轮胎、我要看电影、我要听歌。人生，活的是心态，既要积极向上，又要知足常乐。人生的追求，要活的比以前好，不是活的比别人好。");
		
		if (0==position%2) {
			viewHolder.stateTv.setText("已被抢");
			viewHolder.stateTv.setVisibility(View.VISIBLE);
		}else {
			viewHolder.stateTv.setVisibility(View.GONE);
		}
		// Both branches set visibility because a row first shown at position 0 may be reused lower
		// down and would otherwise keep its top margin.
		if (position==0) {
			viewHolder.marginTop.setVisibility(View.VISIBLE);
		}else {
			viewHolder.marginTop.setVisibility(View.GONE);
		}
		return convertView;
	}

}
