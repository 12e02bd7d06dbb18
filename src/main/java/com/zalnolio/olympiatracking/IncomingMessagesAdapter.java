/*
 * Feeds a swipeable list of notifications. generateView inflates a row, keeps its child views in a
 * Container stored as the row's tag, and wires the read checkbox and delete label to the public
 * callbacks. fillValues then binds a notification into that Container and styles the row. Binding
 * puts the notification and its position as tags on the checkbox and delete label, which is how
 * the click listeners and setItemStatus find the row's data later. Unit ids in notifications
 * become names and icons through the unit array. Most setters swap data or selection and ask the
 * list to redraw.
 */
package com.zalnolio.olympiatracking;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.List;

public class IncomingMessagesAdapter extends BaseSwipeAdapter {
    private final Context mContext;

    private List<StarcomNotification> mMessages;
    private StarcomUnit[] mUserUnits;    // To translate unit ids into unit names
    public IOnViewClicked onCheckboxClicked;
    public IOnViewClicked onDeleteClicked;
    /**
     * Row to paint in the selected colour; -1, set by the constructor, means no row.
     */
    private int mSelectedIndex;
    /**
     * Passed to Olympia.getUnitName when naming each row's unit; changing it does not redraw the
     * list by itself.
     */
    private boolean mUseUnitNumbers = false;

    public IncomingMessagesAdapter(Context context, List<StarcomNotification> messages, StarcomUnit[] units) {
        this.mContext = context;
        this.mMessages = messages;
        this.mUserUnits = units;
        mSelectedIndex = -1;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Id of the swipe layout inside each row that the swipe base adapter manages.
        return R.id.swipe_wrapper;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        if (mMessages == null) {
            return 0;
        } else {
            return mMessages.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (mMessages == null) {
            return null;
        } else {
            return mMessages.get(position);
        }
    }

    @Override
    public long getItemId(int i) {
        // The notification's own id serves as the row id.
        return mMessages.get(i).id;
    }

    @Override
    public void fillValues(int position, View convertView) {
        // The Container and its listeners already exist from generateView, so only data changes
        // here. The order matters: setMessage must tag the checkbox first, because setItemStatus
        // reads the notification back from that tag.
        StarcomNotification notification = (StarcomNotification) getItem(position);
        Container container = (Container)convertView.getTag();
        container.setMessage(mContext, notification, position, mUseUnitNumbers, mUserUnits);
        setItemStatus(convertView, position, mContext);
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_list_item_view, parent, false);

        Container container = new Container(v);
        // Listeners are attached once per inflated row and read the notification and position from
        // the clicked view's tags at click time, so a reused row reports whatever it was last
        // bound to.
        container.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCheckboxClicked == null) return; // no event registered
                StarcomNotification notification = (StarcomNotification) v.getTag(R.id.itemValue);
                Integer position = (Integer) v.getTag(R.id.itemName);
                onCheckboxClicked.onViewClicked(v, notification, position);
            }
        });
        container.deleteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteClicked == null) return; // no event registered
                StarcomNotification notification = (StarcomNotification) v.getTag(R.id.itemValue);
                Integer position = (Integer) v.getTag(R.id.itemName);
                onDeleteClicked.onViewClicked(v, notification, position);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Relative padding puts 5 dp before the checkbox and 10 dp after it, following the
            // layout direction.
            container.toggle.setPaddingRelative(d2p(5), 0, d2p(10), d2p(0));
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // force left-to-right layout on API 17
        }

        v.setTag(container);
        return v;
    }

    public void setItemStatus(View v, int pos, Context context) {
        Container container = (Container)v.getTag();
        StarcomNotification notification = (StarcomNotification) container.toggle.getTag(R.id.itemValue);
        // Unread notifications are bold and read ones are normal; the checkbox mirrors the same
        // flag.
        int style = notification.isRead?Typeface.NORMAL:Typeface.BOLD;
        int colorId;

        container.unitName.setTypeface(null, style);
        container.transmissionReason.setTypeface(null, style);
        container.transmissionDate.setTypeface(null, style);
        container.toggle.setChecked(notification.isRead);
        // The selected row's colour takes precedence over the read or unread colour.
        if (mSelectedIndex != -1 && pos == mSelectedIndex) {
            colorId = R.color.notification_selected;
            v.setBackgroundColor(context.getResources().getColor(colorId));
        } else {
            if (notification.isRead) {
                colorId = R.color.notification_read;
            } else {
                colorId = R.color.notification_unread;
            }
            v.setBackgroundColor(context.getResources().getColor(colorId));
        }
    }

    public void setUnits(StarcomUnit[] units) {
        this.mUserUnits = units;
        this.notifyDataSetChanged();
    }

    public void setMessages(List<StarcomNotification> messages) {
        this.mMessages = messages;
        this.notifyDataSetChanged();
    }

    /**
     * Unlike the one-argument form, this does not call notifyDataSetChanged.
     */
    public void setMessages(List<StarcomNotification> messages, StarcomUnit[] units) {
        this.mMessages = messages;
        this.mUserUnits = units;
    }

    public void appendMessage(StarcomNotification entry) {
        // Inserting at index 0 keeps the newest message first; the list must be non-null and must
        // allow adding.
        mMessages.add(0, entry);
        this.notifyDataSetChanged();
    }

    public void setUseUnitNumbers(boolean val) {
        mUseUnitNumbers = val;
    }

    public void setSelectedIndex(int idx) {
        mSelectedIndex = idx;
        this.notifyDataSetChanged();
    }

    static public class Container {
        public StarcomNotification notification;
        public final TextView unitName;
        public final TextView transmissionReason;
        public final TextView transmissionDate;
        public final ImageView unitImage;
        public final CheckBox toggle;
        public final TextView deleteLabel;
        public final TextView shareLabel;

        /**
         * Looks up each child once, so binding does not search the view tree again.
         */
        public Container(View convertView) {
            unitName = convertView.findViewById(R.id.unit_name);
            transmissionReason = convertView.findViewById(R.id.transmission_reason);
            transmissionDate = convertView.findViewById(R.id.transmission_date);
            unitImage = convertView.findViewById(R.id.unitlist_icon);
            toggle = convertView.findViewById(R.id.message_read);
            deleteLabel = convertView.findViewById(R.id.delete_notification);
            shareLabel = convertView.findViewById(R.id.share_notification);
        }

        public void setMessage(Context c, StarcomNotification notification, int pos, boolean useUnitNumbers, StarcomUnit[] units) {
            this.notification = notification;
            this.toggle.setTag(R.id.itemValue, notification);
            this.toggle.setTag(R.id.itemName, pos);
            this.toggle.setChecked(notification.isRead);
            this.deleteLabel.setTag(R.id.itemValue, notification);
            this.deleteLabel.setTag(R.id.itemName, pos);

            // A null unit makes the row fall back to the default car icon below, while getUnitName
            // still receives the notification.
            StarcomUnit unit = Globals.findUnit(units, notification);
            String unitName = Olympia.getUnitName(unit,notification,c,useUnitNumbers);

            // The unit name is shown in the transmissionReason view and the notification reason in
            // the unitName view.
            this.transmissionReason.setText(unitName);
            this.unitName.setText(notification.reason);
            this.transmissionDate.setText(Globals.starcomFriendlyDate(c, notification.actualEpoch));
            if (unit != null) {
                this.unitImage.setImageResource(Olympia.UnitsIconMap.get(unit.unitIcon));
            } else {
                this.unitImage.setImageResource(R.drawable.icon_car0);
            }
        }
    } // Container

    /**
     * Callback for the row controls; it receives the clicked view plus the notification and
     * position read from that view's tags.
     */
    public interface IOnViewClicked {
        void onViewClicked(View v, StarcomNotification notification, int pos);
    }

    /**
     * Converts dp to pixels with rounding: at density 1.5, 5 dp gives 7.5 + 0.5 = 8 pixels, and at
     * density 2, 10 dp gives 20.
     */
    int d2p(int pixels) {
        float scale = this.mContext.getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }


}
