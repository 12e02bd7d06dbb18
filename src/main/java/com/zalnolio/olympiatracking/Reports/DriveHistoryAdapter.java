/*
 * Turns a unit's history records into a list of drives and shows one row per drive. setHistory
 * must run before the list is shown, because getCount reads the drive list it builds. setHistory
 * also writes a colour into each record's int_lights, the value HistoryReportAdapter paints in its
 * colour strip. A drive starts at each record where ignition switches to 1 after an earlier
 * ignition value was seen. A drive's position in the list is the index that setSelectedIndex and
 * getCurrentDrive work with.
 */
package com.zalnolio.olympiatracking.Reports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnolio.olympiatracking.R;
import com.zalnolio.olympiatracking.TransmissionFragment;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.util.ArrayList;
import java.util.List;

public class DriveHistoryAdapter extends BaseAdapter {
	private List<DriveInformation> mDrives;
	private final Context mContext;
	/**
	 * Position of the highlighted drive row; it starts at 0, so the first drive is highlighted
	 * until setSelectedIndex changes it.
	 */
	private long mCurrentIndex;

	class DriveInformation {
		StarcomUnitHistory history;
		int color;
		/**
		 * Index of the drive's starting record within the list passed to setHistory;
		 * getCurrentDrive compares history positions against it.
		 */
		int historyIndex;
	}

	DriveHistoryAdapter(Context context) {
		mContext = context;
		mCurrentIndex = 0;
	}
	public int getCount() {
		return mDrives.size();
	}

	public Object getItem(int i) {
		return mDrives.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		DriveInformation history = (DriveInformation)getItem(i);

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.report_item_view, viewGroup, false);
		}
		TextView textView1 = view.findViewById(android.R.id.text1);
		TextView textView2 = view.findViewById(android.R.id.text2);
		View v = view.findViewById(R.id.report_item_color);

		v.setBackgroundColor(history.color);

		// The row's date is that of the record where ignition came on, that is, the drive's start.
		long dt = history.history.datetime_actual.getTimeInMillis();
		textView1.setText(Globals.starcomFriendlyDate(mContext, dt));
		textView2.setText("");

		boolean isSelected = (i == mCurrentIndex);
		if (isSelected)
			view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notification_read));
		else
			view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notification_unread));

		// Drive rows carry no speed or engine state, so both slots stay hidden but keep their
		// space.
		view.findViewById(R.id.unit_speed).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.engine_status).setVisibility(View.INVISIBLE);

		return view;
	}

	public void setHistory(List<StarcomUnitHistory> history) {
		mDrives = new ArrayList<DriveInformation>();

		// rd_col_index counts the drives found so far and selects the colour; last_ign starts at
		// -1 so the first ignition value seen is only recorded, never counted as a drive start.
		int rd_col_index = 0;
		int col = 0;
		int last_ign = -1;
		double last_lat = 0;
		double last_lng = 0;
		long last_coloring_dt = 0;

		for (int i = 0; i < history.size(); i++) {
			StarcomUnitHistory r = history.get(i);

			col = TransmissionFragment.getColor(rd_col_index);
			boolean far_enough = Globals.isFarEnough(last_lat, last_lng, r.latitude, r.longitude);
			// A record qualifies for recolouring when it is far enough from the previous record or
			// more than 30 000 ms after the last colouring time; the first record is measured from
			// 0,0 and time 0.
			boolean too_long = (r.datetime_actual.getTimeInMillis() - last_coloring_dt) > 30 * 1000;
			if (far_enough || too_long) {
				// Look ahead for a later record while the position check holds
				StarcomUnitHistory future = null;
				for (int j = i + 1; j < history.size(); j++) {
					future = history.get(j);
					if (Globals.isFarEnough(last_lat, last_lng, future.latitude, future.longitude)) {
						break;
					}
					future = null;
				}
				// Only when a later record also lies far enough from the previous position does
				// the 30 s window restart from this record's time.
				if (future != null) {
					col = TransmissionFragment.getColor(rd_col_index);
					last_coloring_dt = r.datetime_actual.getTimeInMillis();
				}
			}

			// The colour is taken before any drive increment below, so the record that starts a
			// drive keeps the previous drive's colour and the new colour begins with the next
			// record.
			r.int_lights = col;

			if (r.ignition >= 0) {
				if (r.ignition != last_ign) {
					// Example: ignition 1,1,0,1 starts one drive, at index 3, because the first 1
					// only sets last_ign; records with negative ignition leave last_ign untouched.
					if (r.ignition == 1 && last_ign != -1) {
						rd_col_index++;
						// ORing with 0xff000000 forces full alpha, so the row's colour strip is
						// opaque whatever alpha getColor returns.
						int alphaColor = TransmissionFragment.getColor(rd_col_index) | 0xff000000;
						DriveInformation info = new DriveInformation();
						info.history = r;
						info.historyIndex = i;
						info.color = alphaColor;
						mDrives.add(info);
					}

					last_ign = r.ignition;
				}
			}

			last_lat = r.latitude;
			last_lng = r.longitude;
		}
	}

	public void setSelectedIndex(int index) {
		// Returns early when the index is unchanged, so the list is not redrawn.
		if (mCurrentIndex == index)
			return;
		mCurrentIndex = index;
		notifyDataSetChanged();
	}

	/**
	 * Returns the position of the drive that history entry index lies in, the first drive for an
	 * index before any drive starts. Returns -1 when there are no drives or setHistory has not run.
	 */
	public int getCurrentDrive(int index) {
		if (mDrives == null)
			return -1;
		int cnt = 0;
		for (DriveInformation driveHistory : mDrives) {
			// Example: drives starting at history 3 and 8 give 0 for index 5, 0 for index 1 and 1
			// for index 9.
			if (driveHistory.historyIndex > index) {
				return Math.max(0, cnt - 1);
			}
			cnt++;
		}
		return cnt - 1;
	}

	public DriveInformation getDriveInformation(int index) {
		return mDrives.get(index);
	}
}
