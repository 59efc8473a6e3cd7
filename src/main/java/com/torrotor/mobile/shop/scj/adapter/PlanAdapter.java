/*
 * Binds a list of Plan records to rows of the item_requirement layout, showing series name,
 * creation time, requirement name and a status label. The isReq flag is fixed at construction and
 * picks what the right-hand text shows: a distance passed through DataUtils.convertMetre, or the
 * total fee as a price. getView inflates a fresh row on every call, so no visibility set on one
 * row carries over to another.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.model.Plan;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.util.List;

public class PlanAdapter extends BaseAdapter{
	private Context mContext;
	private List<Plan> listContent = null;
	
	/**
	 * True shows the distance text; false shows the price in orange.
	 */
	private boolean isReq = false ;
	
	public PlanAdapter(Context context,List<Plan> list,boolean isReq){
		mContext = context;
		listContent = list;
		this.isReq = isReq ;
	}
	
	@Override
	public int getCount() {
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
		TextView contentTv ;
		TextView disTv ;
		View marginTop ;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final Plan mContent = listContent.get(position);
		ViewHolder viewHolder = new ViewHolder();
		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_requirement, null);
			
		viewHolder.nameTv = (TextView)convertView.findViewById(R.id.item_requirement_name_tv);
		// stateTv writes to the service-time-range view and disTv to the state view, so the status
		// label and the distance or price land in those slots.
		viewHolder.stateTv = (TextView)convertView.findViewById(R.id.item_requirement_service_time_range_tv);
		viewHolder.timeTv = (TextView)convertView.findViewById(R.id.item_requirement_commit_time_tv);
		viewHolder.contentTv = (TextView)convertView.findViewById(R.id.item_requirement_content_tv);
		viewHolder.disTv = (TextView)convertView.findViewById(R.id.item_requirement_state_tv);
		viewHolder.marginTop = convertView.findViewById(R.id.item_requirement_marging);
		
		viewHolder.nameTv.setText(mContent.getSeriesNm());
		viewHolder.timeTv.setText(mContent.getCreated());
		viewHolder.contentTv.setText(mContent.getReqNm());
		
		// Status 3 labels the row as taken and status 2 as selected; any other value clears the
		// label.
		if (mContent.getSelectStatus()==3) {
			viewHolder.stateTv.setText("已被抢");
		}else if (mContent.getSelectStatus()==2) {
			viewHolder.stateTv.setText("被选定");
		}else {
			viewHolder.stateTv.setText("");
		}

		if (isReq) {
			// getDis is integer text: "1500" is passed as 1500 to convertMetre, "0" hides the
			// field, and text that is not an integer makes parseInt throw NumberFormatException.
			if (Integer.parseInt(mContent.getDis())!=0) {
				viewHolder.disTv.setText(""+DataUtils.convertMetre(Integer.parseInt(mContent.getDis())));
			}else {
				viewHolder.disTv.setVisibility(View.GONE);
			}
		}else {
			viewHolder.disTv.setTextColor(mContext.getResources().getColor(R.color.scj_orange));
			viewHolder.disTv.setText("￥"+DataUtils.getFormatPrice(mContent.getTotalFee()));
		}
		
		// The first row alone shows the extra top spacing view; every other row hides it.
		if (position==0) {
			viewHolder.marginTop.setVisibility(View.VISIBLE);
		}else {
			viewHolder.marginTop.setVisibility(View.GONE);
		}
		return convertView;
	}

}
