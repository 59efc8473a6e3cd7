/*
 * Binds a list of orders to rows showing series name, request name, creation time, total fee and a
 * cancelled mark. Unlike the sibling adapters, rows are recycled: a new layout and ViewHolder are
 * created only when convertView is null. The holder is stored as the view's tag and fetched again
 * on later calls.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.model.OrderInfo;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.util.List;

/**
 * 订单的适配类
 */
public class OrderAdapter extends BaseAdapter {

	private Context mContext;
	private List<OrderInfo> listContent = null; // 列表数据

	public OrderAdapter(Context mContext, List<OrderInfo> listContent) {
		this.mContext = mContext;
		this.listContent = listContent;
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
		final OrderInfo mContent = listContent.get(position);
		ViewHolder viewHolder;
		// When a row is reused, every field below must be set on each call, or text and visibility
		// from the order previously shown in that view would remain.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_order, null);
			viewHolder.contentTv = (TextView) convertView.findViewById(R.id.item_order_content_tv);
			viewHolder.marginTop = convertView.findViewById(R.id.item_order_marging);
			viewHolder.nameTv = (TextView) convertView.findViewById(R.id.item_order_name_tv);
			viewHolder.serviceTimeRangeTv = (TextView) convertView.findViewById(R.id.item_order_service_time_range_tv);
			viewHolder.timeTv = (TextView) convertView.findViewById(R.id.item_order_commit_time_tv);
			viewHolder.stateTv = (TextView) convertView.findViewById(R.id.item_order_state_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.nameTv.setText(mContent.getSeriesNm());
		viewHolder.contentTv.setText(mContent.getReqNm());
		viewHolder.timeTv.setText(mContent.getCreated());
		// The fee goes into the field named stateTv, prefixed with a yen sign and formatted by
		// DataUtils.getFormatPrice.
		viewHolder.stateTv.setText("￥" + DataUtils.getFormatPrice(mContent.getTotalFee()));
		// Status 3 shows the cancelled label. The else branch clears the text so a recycled row
		// does not keep a label from an earlier order.
		if (mContent.getOrderStatus()==3) {
			viewHolder.serviceTimeRangeTv.setText("已取消");
		} else {
			viewHolder.serviceTimeRangeTv.setText("");
		}
		// Only the first row shows the top margin view. The explicit GONE is needed because a
		// recycled view may have been position 0 before.
		if (position == 0) {
			viewHolder.marginTop.setVisibility(View.VISIBLE);
		} else {
			viewHolder.marginTop.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView contentTv;
		View marginTop;
		TextView timeTv;
		TextView nameTv;
		TextView stateTv;
		TextView serviceTimeRangeTv;
	}
}
