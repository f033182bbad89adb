/*
 * Lists Report entries by name, one TextView per row inflated from item_report. A tap on a row is
 * reported to the IDollarOnItemClick listener with the row's position rather than the Report
 * itself. updateData replaces the list and redraws.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.Report;

import java.util.List;

public class ReportAdapter extends BaseAdapter {

	private Context mContext;
	private List<Report> mListReport;
	private IDollarOnItemClick listener;

	/**
	 * The click handler calls listener without a null check, so a non-null listener is required
	 * before any row is tapped.
	 */
	public ReportAdapter(Context context, IDollarOnItemClick listener, List<Report> listReport) {
		mContext = context;
		mListReport = listReport;
		this.listener = listener;
	}

	@Override
	public int getCount() {

		// A null list gives zero rows, so getView is never asked for a position in that case.
		return mListReport != null ? mListReport.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return mListReport != null ? mListReport.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {

		final ViewHolder viewHolder;
		if (contentView == null) {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.item_report, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_name_report = contentView.findViewById(R.id.tv_name_report);

			contentView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) contentView.getTag();
		}
		// Reads the list directly; getCount keeps position below its size.
		Report report = mListReport.get(position);
		if (report != null) {
			viewHolder.tv_name_report.setText(report.name);
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only the position is passed on, so the receiver has to look it up in a list
					// that matches the one set here.
					listener.onItemClick(view, position);
				}
			});
		}
		return contentView;
	}

	/**
	 * Accepts null, which shows no rows.
	 */
	public void updateData(List<Report> listReport) {
		mListReport = listReport;
		notifyDataSetChanged();
	}

	public class ViewHolder {
		TextView tv_name_report;
	}
}
