/*
 * Feeds a ListView with units: a logo header row while no filter is set, then one row per unit
 * with name, icon, optional speed and, unless hidden, a notification status icon. setUnits stores
 * the full array and rebuilds mFilteredUnits, and setUnitFilter narrows that list by name, unit
 * number or near-matching word. getItem, getUnitAt and getView shift positions by one while no
 * filter is set to leave room for the header. refreshStatus and updateTransmissions load the
 * notification states and latest transmissions that row binding reads, and status icon taps go to
 * the IOnCheckboxClicked listener with the row's unit.
 */
package com.zalnolio.olympiatracking;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.zalnolio.olympiatracking.Reports.ActivityReportShow;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomNotificationDefinition;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UnitListAdapter extends BaseAdapter {
    /**
     * Units currently shown, in mUnits order; rebuilt in place by updateFilteredUnits and read by
     * every row lookup.
     */
    private final List<StarcomUnit> mFilteredUnits;
    public boolean mDisplayUnitNumber = false;
    public boolean mHideStatus = false;
    public IOnCheckboxClicked onCheckboxClicked;
    /**
     * Raw map from unit number to a Boolean enabled flag, null until refreshStatus runs.
     */
    protected LongSparseArray mEnabledUnits;
    private StarcomUnit[] mUnits;
    private StarcomUnit mCurrentUnit = null;
    private Bitmap mLogo;
    private List<StarcomTransmission> mTransmissions;
    /**
     * Null or empty means no filter, which also turns the header row on.
     */
    private String mUnitFilter;
    private List<StarcomNotificationDefinition> mCustomNotifications;
    private final ActivityReportShow.UnitLocale mUnitLocale;
    private final Activity mActivity;

    public UnitListAdapter(Activity activity, IOnCheckboxClicked onCheckboxClicked,
                           Bitmap logo, ActivityReportShow.UnitLocale unitLocale) {
        super();
        mActivity = activity;
        this.onCheckboxClicked = onCheckboxClicked;
        mLogo = logo;
        mFilteredUnits = new ArrayList<>();
        mUnitLocale = unitLocale;
    }

    /**
     * Example: 5 units with no filter give 6 rows; a filter matching 2 units gives 2 rows and no
     * header.
     */
    @Override
    public int getCount() {
        // add 1 for the logo as the top item
        return mFilteredUnits.size() + ((mUnitFilter == null || mUnitFilter.isEmpty()) ? 1 : 0);
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position until setUnits has supplied an array.
        if (mUnits == null) return null;
        // Undo the header shift: with no filter, position 3 reads mFilteredUnits index 2, and the
        // header at position 0 has no unit.
        int nAdjust = ((mUnitFilter == null || mUnitFilter.isEmpty()) ? 1 : 0);
        if (i < nAdjust) return null;
        return mFilteredUnits.get(i - nAdjust);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the row position, so ids are not stable across filtering.
        return i;
    }

    private boolean isFiltering() {
        return (mUnitFilter != null && !mUnitFilter.isEmpty());
    }

    /**
     * Get a unit at the specified index in the unit list.
     * If this position contains the logo, then null is returned.
     */
    StarcomUnit getUnitAt(int index) {
        // Same header shift as getItem, but any index outside the filtered list yields null
        // instead of throwing.
        if (!isFiltering()) {
            if (index == 0) return null;
            index -= 1;
        }

        if (index < 0) return null;

        // Handle array busted
        try {
            if (mFilteredUnits.size() == 0) return null;
            if (index >= mFilteredUnits.size()) return null;

            return mFilteredUnits.get(index);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Position 0 is the header only while unfiltered; with a filter it is the first unit, and
        // later positions drop by one only in the unfiltered case.
        if (i == 0) {
            if (!isFiltering()) {
                // first item is the logo
                return getViewForHeader(viewGroup);
            } else {
                // if filtering - move to the unit view
                return getViewForUnit(0, view, viewGroup);
            }
        } else {
            return getViewForUnit((!isFiltering() ? i - 1 : i), view, viewGroup);
        }
    }

    public void setUnitFilter(String unitFilter) {
        mUnitFilter = unitFilter;

        updateFilteredUnits(unitFilter);

        notifyDataSetInvalidated();
    }

    private void updateFilteredUnits(String unitFilter) {

        mFilteredUnits.clear();

        if (mUnits == null) return;

        // If no filter active, show all units, and short circuit.
        if (!isFiltering()) {
            mFilteredUnits.addAll(Arrays.asList(mUnits));
            return;
        }

        // Filter active. Determine best units to show and filter list on that.
        String filter = unitFilter.toLowerCase();
        // A filter that parses to a positive number also matches by unit number; if "12" yields
        // 12, unit 12 is included as well as names containing "12", and the word-distance check is
        // skipped.
        long number = Globals.parseInt(filter, 0);

        for (StarcomUnit unit : mUnits) {
            String name = unit.name.toLowerCase();

            boolean matches = name.contains(filter);
            if (number > 0) {
                if (number == unit.unitNumber) matches = true;
            } else if (!filter.contains(" ")) {
                String[] nameParts = name.split(" ");
                for (String part : nameParts) {
                    if (Globals.computeLevenshteinDistance(part, filter) < 3)
                        matches = true;
                }
            }
            if (matches)
                mFilteredUnits.add(unit);
        }
    }

    private View getViewForHeader(ViewGroup parent) {
        // A new header view is inflated on each call; it never reuses a convertView.
        View view = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.unitslist_header, parent, false);

        ImageView logo = view.findViewById(R.id.imageView);
        // The logo row stays in the list even without a bitmap; only the image is hidden.
        if (mLogo != null) {
            logo.setImageBitmap(mLogo);
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Helper method to extract the color the theme uses for textColorPrimary.  This is tedious.
     */
    private static int getColorPrimary(Context context) {
        int textColorPrimaryResId = android.R.attr.textColorPrimary;
        // Resolves the attribute against the AppCompat DayNight style, and recycle returns the
        // TypedArray to the framework's pool; 0xFFFF0000 is used only if the attribute has no
        // color.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                R.style.Theme_AppCompat_DayNight,
                new int[]{textColorPrimaryResId});
        int textColorPrimary = a.getColor(0, 0xFFFF0000);
        a.recycle();
        return textColorPrimary;
    }

    // Holds the references to the views of a unit row
    private static class MyContainer {
        /**
         * Looked up once per inflated row and kept as the view's tag, so recycled rows skip
         * findViewById.
         */
        final TextView unitName;
        final TextView unitVelocity;
        final ImageView status;
        final ImageView unitIcon;

        MyContainer(final View view) {
            this.unitName = view.findViewById(R.id.unitlist_name);
            this.unitVelocity = view.findViewById(R.id.velocity_value);
            this.unitIcon = view.findViewById(R.id.unitlist_icon);
            this.status = view.findViewById(R.id.unit_notifications_image);
        }
    }

    /**
     * Binds the unit at filtered index position into a recycled or new row view.
     */
    private View getViewForUnit(int position, View convertView, ViewGroup parent) {
        // If we are resurrecting a view tag to use, make sure it is
        // one of our "MyContainer" and not something else.
        if (convertView != null) {
            // The adapter reports a single view type, so a recycled header view, which carries no
            // MyContainer tag, can arrive here and must be discarded rather than reused as a unit
            // row.
            final boolean isValid = convertView.getTag() instanceof MyContainer;
            if (!isValid) convertView = null;
        }

        final MyContainer holder;
        if (convertView == null) {
            // Need a new view
            final LayoutInflater inflater = mActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.unitslist_item_view, parent, false);
            holder = new MyContainer(convertView);
            convertView.setTag(holder);

            // Force left-to-right layout on API 17
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                convertView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } else {
            // Huzzah! Recycling!
            holder = (MyContainer) convertView.getTag();
        }

        // An out-of-range position returns the row without rebinding, so a recycled view keeps the
        // previous unit's contents.
        if (position < 0 || position >= mFilteredUnits.size()) {
            Log.d("UnitListAdapter", String.format(Locale.ENGLISH, "Requested unit %d/%d", position, mFilteredUnits.size()));
            return convertView;
        }

        final StarcomUnit unit = mFilteredUnits.get(position);

        if (!mDisplayUnitNumber)
            holder.unitName.setText(unit.name);
        else
            holder.unitName.setText(formatUnitDisplay(unit.unitNumber, unit.name));

        // Both branches set a color because a recycled row may still carry the highlight from
        // another unit.
        if (mCurrentUnit != null && mCurrentUnit.equals(unit))
            holder.unitName.setTextColor(ContextCompat.getColor(mActivity, R.color.selected_unit));
        else
            holder.unitName.setTextColor(getColorPrimary(mActivity));

        // set up status block for unit
        if (mHideStatus) {
            holder.status.setVisibility(View.INVISIBLE);// hide the status...
        } else {
            holder.status.setVisibility(View.VISIBLE);
            // The click handler reads its unit from this tag, so it passes whichever unit the row
            // currently shows.
            holder.status.setTag(unit);
            holder.status.setOnClickListener(view -> {
                if (onCheckboxClicked == null) return; // null check
                StarcomUnit ourUnit = (StarcomUnit) view.getTag();
                onCheckboxClicked.onCheckboxClicked(view, ourUnit, UnitListAdapter.this);
            });

            // assign the correct status image
            setStatusForUnit(holder.status, unit);
        }

        // Add in icon
        final Bitmap bitmap = CarIconsFactory.getInstance().getIcon(mActivity, unit, mTransmissions);
        holder.unitIcon.setImageBitmap(bitmap);

        // Speed needs a transmission for the unit with a non-NaN velocity above 5; otherwise the
        // label is hidden so a recycled row drops a stale value.
        final StarcomTransmission transmission = Globals.findTransmission(mTransmissions, unit);
        if (transmission != null && !Double.isNaN(transmission.velocity) && transmission.velocity > 5.0) { // only show if vel > 5
            final String velocity;
            if (mUnitLocale == ActivityReportShow.UnitLocale.Metric) {
                // Velocity is treated as km/h and truncated to an int, so 12.9 shows as 12 in
                // metric; in other locales the miles conversion is truncated the same way.
                velocity = mActivity.getString(R.string.velocity_kmh, (int) transmission.velocity);
            } else {
                velocity = mActivity.getString(R.string.velocity_mph, (int) ActivityReportShow.UnitLocale.convertKmToMiles(transmission.velocity));
            }
            holder.unitVelocity.setText(velocity);
            holder.unitVelocity.setVisibility(View.VISIBLE);
        } else {// velocity not available
            holder.unitVelocity.setVisibility(View.GONE);
        }

        return convertView;
    }

    void setStatusForUnit(ImageView statusImage, StarcomUnit unit) {

        // Determine if this unit has a custom notification: if so, set the appropriate icon
        if (Globals.doesUnitHaveCustomNotification(unit, mCustomNotifications)) {
            statusImage.setImageResource(R.drawable.ic_custom_notification);
        } else {
            boolean isEnabled = false;
            if (mEnabledUnits != null) {
                // Units missing from the map, and every unit before refreshStatus has run, show
                // the off icon.
                isEnabled = ((Boolean) mEnabledUnits.get(unit.unitNumber, false));
            }

            final int iconRes = isEnabled ? R.drawable.ic_notifications_on : R.drawable.ic_notifications_off_bar;
            statusImage.setImageResource(iconRes);
        }
    }

    /**
     * Example: unit 42 named Truck gives "(42) Truck".
     */
    static String formatUnitDisplay(long unitNumber, String name) {
        return String.format(Locale.ENGLISH, "(%d) %s", unitNumber, name);
    }

    /**
     * Must run before any unit row can show, since getItem returns null and the filtered list
     * stays empty while mUnits is null.
     */
    public void setUnits(StarcomUnit[] units, List<StarcomNotificationDefinition> customNotifications) {
        mUnits = units;
        mCustomNotifications = customNotifications;
        updateFilteredUnits("");
        notifyDataSetChanged();
    }

    /**
     * Only stores the unit; the highlight changes on the next bind, as no change notification is
     * sent.
     */
    public void setCurrentUnit(StarcomUnit unit) {
        mCurrentUnit = unit;
    }

    public void setLogo(Bitmap bitmap) {
        mLogo = bitmap;
        notifyDataSetChanged();
    }

    public StarcomUnit getCurrentUnit() {
        return mCurrentUnit;
    }

    public void refreshStatus() {
        // Reloads the enabled-notification map through Globals and redraws, so status icons
        // reflect it.
        mEnabledUnits = Globals.getUnitsWithNotifications(mActivity);
        notifyDataSetChanged();
    }

    public void updateTransmissions(List<StarcomTransmission> transmissions) {
        mTransmissions = transmissions;
        notifyDataSetChanged();
    }

    /**
     * Receives the tapped status icon, its unit and this adapter, so the handler can call
     * refreshStatus after changing a setting.
     */
    public interface IOnCheckboxClicked {
        void onCheckboxClicked(View view, StarcomUnit unit, UnitListAdapter unitListAdapter);
    }
}
