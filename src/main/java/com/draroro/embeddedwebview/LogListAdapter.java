/*
 * Adapts a list of LogBean records to table rows, newest first: position 0 maps to the last list
 * element. Each new row inflates log_list_item once, sets every column width from the widths
 * array, and caches the column TextViews in a ViewHolder stored as the view tag. Recycled rows
 * then skip both lookup and resizing. The list is kept by reference, so entries its owner adds
 * appear when the adapter is refreshed.
 */
package com.draroro.embeddedwebview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LogListAdapter extends BaseAdapter {

	private List<LogBean> list=null;
	private Context context=null;
	/**
	 * Pixel widths by column index 0 to 5 for time, device, target, msg, state and mark; the delay
	 * column also reads index 5, so at least six entries are required.
	 */
	private int[] widths;

	public LogListAdapter(Context context, int[] widths,
						  List<LogBean> list) {
		this.context = context;
		this.list = list;
		this.widths = widths;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Same reversal as getView: with 5 items, position 0 returns element 4 and position 4
		// returns element 0.
		return list.get(list.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so item ids carry no meaning.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout.LayoutParams lp;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();//新建一个holder实例，
			convertView = LayoutInflater.from(context).inflate(R.layout.log_list_item,//如果convertView为空，则根据布局文件获得View类对象convertView，不为空的时候可以懒得去inflate了。
					null);


			holder.tv_time = convertView.findViewById(//把节点赋给holder对象，辽属性自定义的名字就行，下同。
					R.id.log_time);
			// Widths are applied only when a row is first inflated, so later changes to the widths
			// array affect only newly built rows. The cast assumes each cell sits in a
			// LinearLayout.
			lp = (LinearLayout.LayoutParams) holder.tv_time.getLayoutParams();// 重新设置每列的宽度
			lp.width = widths[0];
			holder.tv_time.setLayoutParams(lp);

			holder.tv_device = convertView.findViewById(R.id.log_device);
			lp = (LinearLayout.LayoutParams) holder.tv_device.getLayoutParams();// 重新设置每列的宽度
			lp.width = widths[1];
			holder.tv_device.setLayoutParams(lp);

			holder.tv_target = convertView.findViewById(R.id.log_target);
			lp = (LinearLayout.LayoutParams) holder.tv_target.getLayoutParams();// 重新设置每列的宽度
			lp.width = widths[2];
			holder.tv_target.setLayoutParams(lp);

			holder.tv_msg = convertView.findViewById(R.id.log_msg);
			lp = (LinearLayout.LayoutParams) holder.tv_msg.getLayoutParams();// 重新设置每列的宽度
			lp.width = widths[3];
			holder.tv_msg.setLayoutParams(lp);

			holder.tv_state = convertView.findViewById(R.id.log_state);
			lp = (LinearLayout.LayoutParams) holder.tv_state.getLayoutParams();// 重新设置每列的宽度
			lp.width = widths[4];
			holder.tv_state.setLayoutParams(lp);

			holder.tv_mark = convertView.findViewById(R.id.log_mark);
			lp = (LinearLayout.LayoutParams) holder.tv_mark.getLayoutParams();// 重新设置每列的宽度
			lp.width = widths[5];
			holder.tv_mark.setLayoutParams(lp);

			holder.tv_delay = convertView.findViewById(R.id.log_delay);
			lp = (LinearLayout.LayoutParams) holder.tv_delay.getLayoutParams();// 重新设置每列的宽度
			lp.width = widths[5];
			holder.tv_delay.setLayoutParams(lp);

			convertView.setTag(holder);//把holder放进辽，
		}else {
			holder=(ViewHolder) convertView.getTag();//可以让前一个holder拿出来，方便使用，而不用不停的新建，优
		}

		// 倒序显示，最新的日志在最上面
		LogBean itemBean = list.get(list.size() - 1 - position);

		holder.tv_time.setText(itemBean.getTime());
		holder.tv_device.setText(itemBean.getDevice());
		holder.tv_mark.setText(itemBean.getMark());

		int color = Color.GREEN;
		// Only a state exactly equal to "失败" turns red, and any other value is green. The color is
		// set on every bind so a recycled row never keeps the previous row's color.
		if (itemBean.getState().equals("失败")) {
			color = Color.RED;
		}

		holder.tv_state.setText(itemBean.getState());
		holder.tv_state.setTextColor(color);


		holder.tv_target.setText(itemBean.getTarget());
		holder.tv_msg.setText(itemBean.getMsg());
		// Appending "" turns the delay into text, so setText never mistakes a number for a string
		// resource id.
		holder.tv_delay.setText(itemBean.getDelay()+"");

		return convertView;
	}

	/**
	 * Holds the seven column views of one row so getView can rebind a recycled row without calling
	 * findViewById again.
	 */
	static final class ViewHolder {
		TextView tv_time;
		TextView tv_device;
		TextView tv_target;
		TextView tv_msg;
		TextView tv_state;
		TextView tv_mark;
		TextView tv_delay;
	}

}
