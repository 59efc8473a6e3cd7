/*
 * Shows orders with a thumbnail, title, price, creation time and a status label. Thumbnails come
 * from an ImageFetcher created once per adapter, and images are only requested when a base url was
 * given. updateListView swaps the backing list and refreshes the list view. getView inflates a new
 * row on every call, without using convertView.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.model.Order;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Order> listContent = null;
	private String url;
	/**
	 * Sized to 80 multiplied by SCJShopApplication.appDensity in both dimensions, so a density of
	 * 2 gives 160 by 160 pixels.
	 */
	private ImageFetcher mImageFetcher;
	
	
	public OrderListAdapter(Context mContext, List<Order> listContent,String url) {
		this.mContext = mContext;
		this.listContent = listContent;
		this.url=url;
		mImageFetcher=new ImageFetcher(mContext, (int) (80 * SCJShopApplication.appDensity),(int) (80 * SCJShopApplication.appDensity));
	}
	/**
	 * Replaces the list reference rather than copying it, then notifyDataSetChanged makes the list
	 * view call getCount and getView again.
	 */
	public void updateListView(List<Order> listContent){
		this.listContent=listContent;
		this.notifyDataSetChanged();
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
		final Order mContent = listContent.get(position);
		final ViewHolder viewHolder = new ViewHolder();
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_order_list, null);
		viewHolder.photoIv = (ImageView) view.findViewById(R.id.item_order_list_photo_iv);
		viewHolder.titleTv = (TextView) view.findViewById(R.id.item_order_list_name_tv);
		viewHolder.priceTv = (TextView) view.findViewById(R.id.item_order_list_price_tv);
		viewHolder.dateTimeTv = (TextView) view.findViewById(R.id.item_order_list_date_time_tv);
		viewHolder.statusTv = (TextView) view.findViewById(R.id.item_order_list_status_tv);
		// With an empty or null url no image is requested and the photo view keeps whatever the
		// layout defines.
		if (!TextUtils.isEmpty(url)) {
			String UrlHead = url + mContent.getImg();
			String UrlBottom = mContent.getImg() + "_shopsm";
			// The request url is the base url plus the order's image name with the query
			// "?imageView2/0/w/180/h/120" appended. The image name with "_shopsm" added is passed
			// to loadImage as its second argument.
			String UrlCompress=UrlHead+"?imageView2/0/w/180/h/120";
			mImageFetcher.loadImage(UrlCompress,UrlBottom,viewHolder.photoIv);
		}
		viewHolder.titleTv.setText(mContent.getTilte());
		viewHolder.priceTv.setText("￥"+DataUtils.getFormatPrice(mContent.getP2()));
		viewHolder.dateTimeTv.setText(mContent.getCreated());
		// Statuses 1 to 6 map to fixed labels. Only status 4 also turns the text orange; the
		// others keep the layout's colour, which is reliable here because each row is freshly
		// inflated. Other status values leave the label as the layout sets it.
		switch (mContent.getStatus()) {
		case 1:
			viewHolder.statusTv.setText("生成订单");
			break;
		case 2:
			viewHolder.statusTv.setText("等待支付");
			break;
		case 3:
			viewHolder.statusTv.setText("已取消");
			break;
		case 4:
			viewHolder.statusTv.setTextColor(mContext.getResources().getColor(R.color.scj_orange));
			viewHolder.statusTv.setText("待服务");
			break;
		case 5:
			viewHolder.statusTv.setText("已服务");
			break;
		case 6:
			viewHolder.statusTv.setText("交易失败");
			break;
		default:
			break;
		}

		return view;
	}

	static final class ViewHolder {
		ImageView photoIv;
		TextView titleTv;
		TextView priceTv;
		TextView dateTimeTv;
		TextView statusTv;
	}
}
