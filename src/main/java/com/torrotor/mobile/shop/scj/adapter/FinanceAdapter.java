/*
 * Shows a list of money transactions as a day-grouped timeline, with one freshly inflated row per
 * item. getView compares each transaction's day, from DataUtils.getShortDateYMD, with its
 * neighbours' days through getPreDate and getNextDate. That comparison decides the date header,
 * which vertical connector segment is visible and which bottom separator is shown. It relies on
 * the list already being ordered so that items of the same day sit next to each other.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.model.Transaction;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.util.List;

/**
 * 财务的适配类
 */
public class FinanceAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Read by index in every call and never copied, so callers must keep it ordered by time for
	 * the day grouping to hold.
	 */
	private List<Transaction> listContent = null;

	public FinanceAdapter(Context mContext, List<Transaction> listContent) {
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
		// The convertView argument is not reused: every call inflates a new layout and fills a new
		// holder, so no state carries over from a previous row.
		final Transaction mContent = listContent.get(position);
		final ViewHolder viewHolder = new ViewHolder();
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_finance_f, null);
		viewHolder.titleTv = (TextView) view.findViewById(R.id.item_finance_title_tv);
		viewHolder.timeTv = (TextView) view.findViewById(R.id.item_finance_time_tv);
		viewHolder.priveTv = (TextView) view.findViewById(R.id.item_finance_price_tv);
		viewHolder.lineView = view.findViewById(R.id.item_finance_bottom_line);
		viewHolder.dateTv = (TextView) view.findViewById(R.id.item_finance_date_tv);
		viewHolder.dateBottomLine = view.findViewById(R.id.item_finance_date_bottom_line);
		viewHolder.verticalLine1 = view.findViewById(R.id.item_finance_vertical_line1);
		viewHolder.verticalLine2 = view.findViewById(R.id.item_finance_vertical_line2);
		viewHolder.verticalLine3 = view.findViewById(R.id.item_finance_vertical_line3);
		viewHolder.verticalCircle = view.findViewById(R.id.item_finance_vertical_circle);
		viewHolder.containerBottomLine = view.findViewById(R.id.item_finance_container_bottom_line);

		// Picks one connector segment from whether both neighbours, only the previous, only the
		// next, or neither share this day: line2, line3, line1 or none. For example, days A, A, B
		// give line1 at position 0 and line3 at position 1. B at position 2 has no same-day
		// neighbour, so it shows no segment.
		String timeShort = DataUtils.getShortDateYMD(mContent.getCreated());
		if (timeShort.equals(getPreDate(position)) && timeShort.equals(getNextDate(position))) {
			viewHolder.verticalLine2.setVisibility(View.VISIBLE);
			viewHolder.verticalLine1.setVisibility(View.INVISIBLE);
			viewHolder.verticalLine3.setVisibility(View.INVISIBLE);
		} else if (timeShort.equals(getPreDate(position)) && !timeShort.equals(getNextDate(position))) {
			viewHolder.verticalLine1.setVisibility(View.INVISIBLE);
			viewHolder.verticalLine2.setVisibility(View.INVISIBLE);
			viewHolder.verticalLine3.setVisibility(View.VISIBLE);
		} else if (!timeShort.equals(getPreDate(position)) && timeShort.equals(getNextDate(position))) {
			viewHolder.verticalLine1.setVisibility(View.VISIBLE);
			viewHolder.verticalLine2.setVisibility(View.INVISIBLE);
			viewHolder.verticalLine3.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.verticalLine1.setVisibility(View.INVISIBLE);
			viewHolder.verticalLine2.setVisibility(View.INVISIBLE);
			viewHolder.verticalLine3.setVisibility(View.INVISIBLE);
		}

		// The day header appears on the first row and on any row whose day differs from the row
		// above, so each run of same-day items gets exactly one header.
		if (position == 0
				|| !(DataUtils.getShortDateYMD(listContent.get(position - 1).getCreated()).equals(timeShort))) {
			viewHolder.dateTv.setText(timeShort);
			viewHolder.dateTv.setVisibility(View.VISIBLE);
			viewHolder.dateBottomLine.setVisibility(View.VISIBLE);
		} else {
			viewHolder.dateTv.setVisibility(View.GONE);
			viewHolder.dateBottomLine.setVisibility(View.GONE);
		}

		// The full-width container line marks the end of a day's run: a middle row whose next row
		// is another day, the last row, or a first row followed by another day. Any other row gets
		// the thin lineView. With days A, A, B, position 0 gets the thin line and positions 1 and
		// 2 get the container line.
		if (position != 0
				&& (position + 1) < listContent.size()
				&& !(DataUtils.getShortDateYMD(listContent.get(position + 1).getCreated()).equals(timeShort))) {
			viewHolder.lineView.setVisibility(View.GONE);
			viewHolder.containerBottomLine.setVisibility(View.VISIBLE);
		} else if (position == listContent.size() - 1) {
			viewHolder.lineView.setVisibility(View.GONE);
			viewHolder.containerBottomLine.setVisibility(View.VISIBLE);
		}else if(position == 0
				&& !(timeShort.equals(DataUtils.getShortDateYMD(listContent.get(position+1).getCreated())))){
			viewHolder.lineView.setVisibility(View.GONE);
			viewHolder.containerBottomLine.setVisibility(View.VISIBLE);
		} 
		
		else {
			viewHolder.lineView.setVisibility(View.VISIBLE);
			viewHolder.containerBottomLine.setVisibility(View.GONE);
		}

		viewHolder.titleTv.setText(mContent.getContent());
		// Type 1 is shown as a green "+" amount. Types 2 and 3 are shown as an orange "-" amount
		// with a red dot. Any other type keeps the layout's default circle and an empty price.
		if (mContent.getTransType() == 1) {
			viewHolder.verticalCircle.setBackgroundResource(R.drawable.circle_light_green);
			viewHolder.priveTv.setTextColor(mContext.getResources().getColor(R.color.scj_light_green));
			viewHolder.priveTv.setText("+" + DataUtils.getFormatPrice(mContent.getMoney()) + "元");
		} else if (mContent.getTransType() == 2) {
			viewHolder.verticalCircle.setBackgroundResource(R.drawable.circle_red);
			viewHolder.priveTv.setTextColor(mContext.getResources().getColor(R.color.scj_orange));
			viewHolder.priveTv.setText("-" + DataUtils.getFormatPrice(mContent.getMoney()) + "元");
		} else if (mContent.getTransType() == 3) {
			viewHolder.verticalCircle.setBackgroundResource(R.drawable.circle_red);
			viewHolder.priveTv.setTextColor(mContext.getResources().getColor(R.color.scj_orange));
			viewHolder.priveTv.setText("-" + DataUtils.getFormatPrice(mContent.getMoney()) + "元");
		}
		viewHolder.timeTv.setText(DataUtils.getShortDateHM(mContent.getCreated()));

		return view;
	}

	private String getPreDate(int pos) {
		// Returns an empty string for the first position instead of reading index -1.
		return pos == 0 ? "" : DataUtils.getShortDateYMD(listContent.get(pos - 1).getCreated());
	}

	private String getNextDate(int pos) {
		// Returns an empty string for the last position instead of reading past the end of the
		// list.
		return pos == listContent.size() - 1 ? "" : DataUtils.getShortDateYMD(listContent.get(pos + 1)
				.getCreated());
	}

	class ViewHolder {
		TextView titleTv;
		TextView priveTv;
		TextView timeTv;
		View lineView;
		TextView dateTv;
		View dateBottomLine;
		View verticalLine1;
		View verticalLine2;
		View verticalLine3;
		View verticalCircle;
		View containerBottomLine;
	}
}
