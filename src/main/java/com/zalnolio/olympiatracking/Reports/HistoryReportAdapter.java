/*
 * Renders a unit's history records as list rows, with a layout chosen by the unit's type. Callers
 * fill the public mHistory and mCurrentUnit fields directly. getView reads mCurrentUnit.unitType
 * for every row, so the unit must be set before the list draws, while a null mHistory just yields
 * an empty list. Every row goes through the general filler for date, reason text, selection
 * background and the colour strip from int_lights. The type-specific methods then reuse or replace
 * the speed and engine-status slots, and setSelectedIndex picks which row gets the highlighted
 * background.
 */
package com.zalnolio.olympiatracking.Reports;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnolio.olympiatracking.R;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.util.List;

class HistoryReportAdapter extends BaseAdapter {
	public List<StarcomUnitHistory> mHistory;
	public StarcomUnit mCurrentUnit;
	private final Context mContext;
	private int mSelectedIndex;
	/**
	 * Key icon decoded once in the constructor and tinted opaque yellow, shared by every Helios
	 * row that shows the ignition as on.
	 */
	private final BitmapDrawable mGlowingKey;

	public HistoryReportAdapter(Context context) {
		mContext = context;
		// -1 matches no row, so nothing is highlighted until setSelectedIndex is called.
		mSelectedIndex = -1;

		Resources resources = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.key);
    bitmap = Globals.highlightImage(bitmap, 0xffffff00, 0, context);
		mGlowingKey = new BitmapDrawable(context.getResources(), bitmap);
	}

	@Override
	public int getCount() {
		if (mHistory == null)
			return 0;
		return mHistory.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// Get the data record for this row
		StarcomUnitHistory history = mHistory.get(i);

		// Now which subview method do we delegate to based on unit type?
		switch (mCurrentUnit.unitType) {
			case 5:
				return getViewHelios(i, view, viewGroup, history);

			case 16:
				return getViewZeppos(i, view, viewGroup, history);

			case 7:
				return getViewTetis(i, view, viewGroup, history);

			case 9:
				return getViewWatchlock(i, view, viewGroup, history);

			default:
				return getViewGeneral(i, view, viewGroup, history);
		}
	}

	public View getViewGeneral(int i, View view, ViewGroup viewGroup, StarcomUnitHistory history) {
		boolean isHighlighted = false;
		// A recycled row is reused as is; a new one is inflated from the general layout without
		// attaching it to the parent, as the list attaches rows itself.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.report_item_view, viewGroup, false);
		}
		if (i == mSelectedIndex)
			isHighlighted = true;
		getViewGeneral(isHighlighted, view, history);
		return view;
	}

	/**
	 * Fills an existing row without inflating, so it works on any row that has these ids, whether
	 * inflated by the general method or by a per-type method.
	 */
	public void getViewGeneral(boolean isHighlighted, View view, StarcomUnitHistory history) {
		TextView textView1 = view.findViewById(android.R.id.text1);
		TextView textView2 = view.findViewById(android.R.id.text2);
		View v = view.findViewById(R.id.report_item_color);

		if (isHighlighted)
			view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notification_read));
		else
			view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notification_unread));

		// Records without an actual date show a blank date instead of failing.
		if (history.datetime_actual != null) {
			long dt = history.datetime_actual.getTimeInMillis();
			textView2.setText(Globals.starcomFriendlyDate(mContext, dt));
		} else {
			textView2.setText("");
		}

		textView1.setText(history.reasonStr);
		v.setBackgroundColor(history.int_lights);

		// Both slots are looked up with null checks and hidden; per-type methods make them visible
		// again when they use them, and INVISIBLE keeps their space so row heights stay the same.
		View subView = view.findViewById(R.id.unit_speed);
		if (subView != null)
			subView.setVisibility(View.INVISIBLE);

		subView = view.findViewById(R.id.engine_status);
		if (subView != null)
			subView.setVisibility(View.INVISIBLE);
	}

	//
	//
	// ACTIVITY: HELIOS REPORT
	//
	//

	private View getViewHelios(int i, View view, ViewGroup viewGroup, StarcomUnitHistory history) {
		view = getViewGeneral(i, view, viewGroup, history);

		TextView speed = view.findViewById(R.id.unit_speed);
		TextView ignitionStatus = view.findViewById(R.id.engine_status);

		if (mCurrentUnit == null) {
			ignitionStatus.setVisibility(View.INVISIBLE);
			speed.setVisibility(View.INVISIBLE);
		} else {
			if (mCurrentUnit.unitType == 5) {
				// Engine status
				ignitionStatus.setVisibility(history.ignition == 1? View.VISIBLE : View.INVISIBLE);
        // The glowing key replaces the view's background and its text is cleared so only the icon
        // shows.
        ignitionStatus.setBackground(mGlowingKey);
        ignitionStatus.setText("");

        speed.setVisibility(View.VISIBLE);
				speed.setText(history.velocityStr);
			} else {
				ignitionStatus.setVisibility(View.INVISIBLE);
				speed.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	//
	//
	// ACTIVITY: TETIS REPORT
	//
	//

	private View getViewTetis(int i, View view, ViewGroup viewGroup, StarcomUnitHistory history) {
		// Inflating the Tetis layout first means the general method receives a non-null row and so
		// fills this layout rather than inflating the general one.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.report_tetis_item_view, viewGroup, false);
		}
		getViewGeneral(i, view, viewGroup, history);

		// Temperature
		TextView temperature = view.findViewById(R.id.internal_temperature);
		// Internal temperature wins, external temperature is the fallback, and the label is blank
		// when neither has text.
		if (!TextUtils.isEmpty(history.internalTemperatureStr))
			temperature.setText(history.internalTemperatureStr);
		else if (!TextUtils.isEmpty(history.externalTemperatureStr))
			temperature.setText(history.externalTemperatureStr);
		else
			temperature.setText("");

		// Battery
		TextView battery = view.findViewById(R.id.battery);
		battery.setText(history.internalBattery);

		// Humidity
		TextView humidity = view.findViewById(R.id.humidity);
		humidity.setText(history.humidityStr);

		View humid = view.findViewById(R.id.humidityIcon);
		// GONE, unlike INVISIBLE, frees the icon's space when there is no humidity reading.
		if (history.humidityStr == null || history.humidityStr.isEmpty())
			humid.setVisibility(View.GONE);
		else
			humid.setVisibility(View.VISIBLE);
		return view;
	}

	//
	//
	// ACTIVITY: WATCHLOCK REPORT
	//
	//

	private View getViewWatchlock(int i, View view, ViewGroup viewGroup, StarcomUnitHistory history) {
		view = getViewGeneral(i, view, viewGroup, history);

		// Battery
		TextView battery = view.findViewById(R.id.unit_speed);
		battery.setText(history.internalBattery);
		battery.setVisibility(View.VISIBLE);

		// Temperature
		TextView temperature = view.findViewById(R.id.engine_status);
		// setBackground only exists from API 16, so older versions use the deprecated setter;
		// either way any background on this slot, such as the key drawable Helios rows set, is
		// removed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			temperature.setBackgroundDrawable(null);
		} else {
			temperature.setBackground(null);
		}
		temperature.setText(history.internalTemperatureStr);
		// getViewGeneral hid this view, so it is shown again for the temperature.
		temperature.setVisibility(View.VISIBLE);
		return view;
	}

	//
	//
	// ACTIVITY: ZEPPOS REPORT
	//
	//

	private View getViewZeppos(int i, View view, ViewGroup viewGroup, StarcomUnitHistory history) {
		view = getViewGeneral(i, view, viewGroup, history);

		// Battery
		TextView battery = view.findViewById(R.id.unit_speed);
		battery.setText(history.internalBattery);
		battery.setVisibility(View.VISIBLE);

		return view;
	}

	public void setSelectedIndex(int index) {
		// Refreshes the list even when the index is unchanged; -1 clears the highlight.
		mSelectedIndex = index;
		notifyDataSetChanged();
	}
}
