/*
 * Backs the dialog's expandable list with group headers and name/value rows parsed from the
 * server's JSON array. Each array element is an object whose first key is either "data", holding
 * location and health returned to the caller, or a group title mapped to an array of single-key
 * row objects. It starts with one loading header, setErrorMessage swaps in one message header, and
 * a successful parse swaps in freshly built lists. getStatusAsText renders the same groups and
 * rows as plain text for sharing.
 */
package com.zalnolio.olympiatracking;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UnitDetailsAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * Parallel to mDetails: the rows at index i belong to the header at index i; loading and error
     * states have a header with no row list.
     */
    private List<String> mGroups;
    private List<List<SingleItem>> mDetails;

    UnitDetailsAdapter(Context ctx) {
        mContext = ctx;
        mGroups = new ArrayList<>();
        mDetails = new ArrayList<>();
        // Placeholder header shown before the first load; it has no rows, so getChildrenCount
        // returns 0 for it.
        mGroups.add(mContext.getString(R.string.unified_unit_activity_loading));
    }

    /**
     * For [{"data":{...}},{"GPS":[{"Speed":"40"},{"Heading":"N"}]}] this builds one group "GPS"
     * with two rows and returns the coordinates and health from "data". Missing latitude or
     * longitude throws JSONException; health defaults to -1 and its message to "". Without a
     * "data" element the returned transmission keeps its default field values.
     */
    StarcomTransmission loadFromJson(JSONArray json) throws JSONException {
        StarcomTransmission ret = new StarcomTransmission();

        mGroups.clear();
        mDetails.clear();

        List<String> newGroups = new ArrayList<>();
        List<List<SingleItem>> newDetails = new ArrayList<>();

        for (int i=0 ; i<json.length(); ++i) {

            JSONObject sub = json.getJSONObject(i);

            Iterator<String> iterator = sub.keys();
            // Only the first key of each element is read; any other keys are ignored.
            String keyname=iterator.next();
            // Case-insensitive, so "Data" or "DATA" also marks the location block.
            if ((keyname.compareToIgnoreCase("data")) == 0) {

                // store as specially data..
                JSONObject dataObj = sub.getJSONObject(keyname);
                ret.longitude = dataObj.getDouble("longitude");
                ret.latitude = dataObj.getDouble("latitude");
                ret.health = dataObj.optInt("health", -1);
                ret.healthMessage = dataObj.optString("healthmsg", "");

            } else {

                // add details
                newGroups.add(keyname);

                List<SingleItem> newItems = new ArrayList<>();
                JSONArray jsonItems = sub.getJSONArray(keyname);
                for (int j=0; j<jsonItems.length(); ++j) {

                    JSONObject aItem = jsonItems.getJSONObject(j);
                    SingleItem newItem = new SingleItem();
                    Iterator<String> itemKeysIter = aItem.keys();
                    // Each row object holds one pair: its first key is the label and that key's
                    // string is the value.
                    newItem.name = itemKeysIter.next();
                    newItem.value = aItem.getString(newItem.name);
                    newItems.add(newItem);
                }
                newDetails.add(newItems);
            }
        }

        // The new lists are assigned together once fully built. Because the fields were cleared
        // above, a JSONException thrown mid-parse leaves both empty, and the dialog then calls
        // setErrorMessage.
        synchronized (this) {

            // has data, atomically update
            mGroups = newGroups;
            mDetails = newDetails;
        }

        return ret;
    }

    /**
     * Leaves the message as the only header with no rows, which also makes getStatusAsText return
     * null.
     */
    void setErrorMessage(String msg) {
        // Something went wrong, report the error message instead.
        mDetails.clear();
        mGroups.clear();
        mGroups.add(msg);
    }

    /**
     * Converts dp to pixels, rounding to nearest: 48 at density 2.0 gives 96.5, stored as 96; at
     * 1.5 it gives 72.
     */
    private int dp(int value) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try {
            return mDetails.get(groupPosition).get(childPosition);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, matching hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {


        SingleItem item = (SingleItem) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.unit_details_item,
                    null);
        }

        if (item == null) {
            item = new SingleItem();
            item.name = "";
            item.value = "";
        }

        TextView leftHandSide = convertView.findViewById(R.id.itemName);
        leftHandSide.setText(item.name);

        TextView rightHandSide = convertView.findViewById(R.id.itemValue);
        // Values may carry HTML; it is rendered to plain text so markup tags are not shown.
        rightHandSide.setText(Html.fromHtml(item.value).toString());

        // On this specific release and manufacturer with a Hebrew locale, the value is aligned to
        // the start side.
        if (Build.VERSION.RELEASE.equals("4.1.2")
                && Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            String locale = mContext.getResources().getConfiguration().locale
                    .toString().toLowerCase();
            if (locale.equals("he_il") || locale.equals("iw_il")) {
                rightHandSide.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
        }

        // API 17 gets each row forced left-to-right.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Force left-to-right layout on API 17.
            convertView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups without a row list, such as the loading or error header, report zero rows.
        try {
            return mDetails.get(groupPosition).size();
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getGroup(int groupPosition) {
        try {
            return mGroups.get(groupPosition);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Null only for an out-of-range position, in which case a recycled view keeps its old
        // text.
        String headerTitle = (String) getGroup(groupPosition);
        TextView headerView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.unit_details_group,
                    null);
            headerView = convertView.findViewById(R.id.groupName);
            // The 48dp start indent is applied only when a view is first inflated; recycled views
            // already carry it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                headerView.setPaddingRelative(dp(48), dp(0), dp(0), dp(0));
            }
        } else {
            headerView = convertView.findViewById(R.id.groupName);
        }
        if (headerTitle != null) {
            headerView.setText(headerTitle);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Produces "Truck 1\n\nGPS\n   - Speed: 40\n" style text using raw values, HTML not stripped.
     * Returns null when no row lists exist, as before the first load or after an error.
     */
    String getStatusAsText(StarcomUnit unit) {

        if (mDetails.isEmpty()) {
            return null;
        }

        StringBuilder bld = new StringBuilder();
        bld.append(unit.name);
        bld.append("\n\n");

        int groupId = 0;
        for (String header: mGroups) {
            List<SingleItem> details = mDetails.get(groupId);

            bld.append(header);
            bld.append("\n");

            for (SingleItem item: details) {

                bld.append("   - ");
                bld.append(item.name);
                bld.append(": ");
                bld.append(item.value);
                bld.append("\n");
            }

            ++groupId;
        }

        return bld.toString();
    }

    /**
     * One displayed row: its label and its raw string value.
     */
    private class SingleItem {
        public String name;
        public String value;
    }
}
