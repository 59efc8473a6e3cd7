/*
 * Binds a list of Comment objects to review rows, reusing recycled row views through a ViewHolder
 * stored as each view's tag. Each row shows the title, nick and a short date, hides the content
 * text and the reply block when their strings are empty, and fills five star images from the
 * score. updateListView swaps the backing list and redraws.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.model.Comment;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.util.List;

/**
 * 店铺评论列表展示
 */

public class EvaluateAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * May be null, in which case getCount reports no rows and getView is not asked for any.
	 */
	private List<Comment> listContent = null;

	public EvaluateAdapter(Context mContext, List<Comment> list) {
		this.mContext = mContext;
		listContent = list;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to it show after the next
	 * redraw.
	 */
	public void updateListView(List<Comment> list) {
		listContent = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return listContent == null ? 0 : listContent.size();
	}

	public Object getItem(int position) {
		return listContent.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Comment mContent = listContent.get(position);
		
		ViewHolder viewHolder;
		// Views are reused through the holder, so each field below is set on every bind, including
		// both visibility states; otherwise a reused row would keep the previous comment's values.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_evaluate_detail_list, null);
			viewHolder.nameTv = (TextView) convertView.findViewById(R.id.item_evaluate_detail_list_name_tv);
			viewHolder.contentTv = (TextView) convertView.findViewById(R.id.item_evaluate_detail_list_content_tv);
			viewHolder.customerTv = (TextView) convertView.findViewById(R.id.item_evaluate_detail_list_customer_tv);
			viewHolder.dateTv = (TextView) convertView.findViewById(R.id.item_evaluate_detail_list_date_tv);
			viewHolder.star1Iv = (ImageView) convertView.findViewById(R.id.star1_iv);
			viewHolder.star2Iv = (ImageView) convertView.findViewById(R.id.star2_iv);
			viewHolder.star3Iv = (ImageView) convertView.findViewById(R.id.star3_iv);
			viewHolder.star4Iv = (ImageView) convertView.findViewById(R.id.star4_iv);
			viewHolder.star5Iv = (ImageView) convertView.findViewById(R.id.star5_iv);
			viewHolder.line = convertView.findViewById(R.id.line);
			viewHolder.evaluateLl = (LinearLayout) convertView.findViewById(R.id.item_evaluate_shop_reply_ll);
			viewHolder.replyContentTv = (TextView) convertView.findViewById(R.id.item_evaluate_shop_reply_content_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//店家回复不为空,那么展示商店回复,否则隐藏
		if(TextUtils.isEmpty(mContent.getReply())){
			viewHolder.evaluateLl.setVisibility(View.GONE);//隐藏回复
		}else{
			viewHolder.evaluateLl.setVisibility(View.VISIBLE);
			viewHolder.replyContentTv.setText(mContent.getReply());
		}
		viewHolder.line.setVisibility(View.VISIBLE);// 分割线默认显示
		
		viewHolder.nameTv.setText(mContent.getTitle());
		// Content is hidden, not left blank, when the comment has no text, so the row closes up.
		if(TextUtils.isEmpty(mContent.getContent())){
			viewHolder.contentTv.setVisibility(View.GONE);
		}else{
			viewHolder.contentTv.setVisibility(View.VISIBLE);
			viewHolder.contentTv.setText(mContent.getContent());
		}
		viewHolder.customerTv.setText(mContent.getNick());
		// The created value is formatted by DataUtils as a short date.
		viewHolder.dateTv.setText(DataUtils.getShortDateYMDDot(mContent.getCreated()));

		// Score n fills the first n stars and empties the rest, e.g. 3 gives star, star, star,
		// star_empty, star_empty, all set as background resources. Scores outside 0 to 5 fall to
		// default, and a reused row keeps the stars it last had.
		int star = mContent.getScore();
		switch (star) {
		case 0:
			viewHolder.star1Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
			break;
		case 1:
			viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
			break;
		case 2:
			viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
			break;
		case 3:
			viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
			viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
			break;
		case 4:
			viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star4Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
			break;
		case 5:
			viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star4Iv.setBackgroundResource(R.drawable.star);
			viewHolder.star5Iv.setBackgroundResource(R.drawable.star);
			break;
		default:
			break;
		}
		
		return convertView;
	}

	/**
	 * Caches the row's views, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		TextView nameTv,contentTv,customerTv,dateTv,replyContentTv;
		ImageView star1Iv,star2Iv,star3Iv,star4Iv,star5Iv;
		View line;
		LinearLayout evaluateLl;//商家回复的LL
	}
}
