/*
 * Binds rows of the messages cursor to swipeable list items. Each bind turns the current row into
 * a StarcomNotification with MessageDataSource.messageFromCursor, fills an
 * IncomingMessagesAdapter.Container with it and stores that container as the row view's tag. The
 * read checkbox and the delete and share labels find that tag again on click and pass its
 * notification to mEvents, which must be set before any item is clicked. mCurrentMessageID and the
 * unit-number flag are read on each bind, so changes to them show on the next redraw.
 */
package com.zalnolio.olympiatracking;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomNotification;

public class NotificationsAdapter extends CursorSwipeAdapter {
    /**
     * Callbacks through which the hosting screen acts on a row; the adapter itself never writes to
     * the database.
     */
    interface NotificationsEvents {

        void onMessageStatusModified(StarcomNotification notification, boolean read);

        void onDeleteNotification(StarcomNotification notification, View v);

        void onShareNotification(StarcomNotification notification);
    }

    private boolean mUseUnitNumbers = false;
    /**
     * Id of the row to paint with the selected color; -1 is the value used elsewhere for no id, so
     * by default no row is highlighted.
     */
    public long mCurrentMessageID = -1;
    public NotificationsEvents mEvents;

    private final Activity mActivity;

    /**
     * Keeps the activity for its theme attributes and for reaching the application's cache.
     */
    NotificationsAdapter(Activity activity, Cursor cursor, boolean autoRequery) {
        super(activity, cursor, autoRequery);
        mActivity = activity;
    }

    public void setUseUnitNumbers(boolean useUnitNumbers) {
        mUseUnitNumbers = useUnitNumbers;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.notification_list_item_view, viewGroup, false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View read = v.findViewById(R.id.message_read);
            read.setPaddingRelative(Globals.d2p(context, 5.0F), 0, Globals.d2p(context, 10.0F), Globals.d2p(context, 0.0F));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Reads selectableItemBackground from the activity theme; the TypedArray is recycled
            // as soon as the drawable has been taken.
            TypedArray a = mActivity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            Drawable backgroundFromTheme = a.getDrawable(0);
            a.recycle();

            // now use that drawable

            v.findViewById(R.id.message_container_layout).setBackground(backgroundFromTheme);
        }

        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Force a left-to-right layout direction
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        StarcomDataCache cache  = ((Olympia)mActivity.getApplication()).cache;

        StarcomNotification notification = MessageDataSource.messageFromCursor(cursor);

        IncomingMessagesAdapter.Container container = new IncomingMessagesAdapter.Container(v);
        container.setMessage(context, notification, cursor.getPosition(), mUseUnitNumbers, cache.units);

        v.setTag(container);


        container.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox sits three levels below the view that holds the container tag, so
                // this walk depends on the nesting in notification_list_item_view.
                IncomingMessagesAdapter.Container container = (IncomingMessagesAdapter.Container) ((View)((View)((View)v.getParent()).getParent()).getParent()).getTag();
                StarcomNotification notification = container.notification;
                boolean read = ((CheckBox)v).isChecked();
                mEvents.onMessageStatusModified(notification, read);
            }
        });

        container.deleteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The delete and share labels sit two levels below the tagged view.
                IncomingMessagesAdapter.Container container = (IncomingMessagesAdapter.Container) ((View)v.getParent().getParent()).getTag();
                StarcomNotification notification = container.notification;
                mEvents.onDeleteNotification(notification, v);
            }
        });

        container.shareLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncomingMessagesAdapter.Container container = (IncomingMessagesAdapter.Container) ((View)v.getParent().getParent()).getTag();
                StarcomNotification notification = container.notification;
                mEvents.onShareNotification(notification);
            }
        });



        // Color the current message
        if(mCurrentMessageID == container.notification.id){
            // Selection takes priority over read state: the current message gets the selected
            // color whatever its read flag.
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_selected));
        } else {
            // Highlight unread messages
            if (container.notification.isRead) {
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_read));
            } else {
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_unread));
            }
        }

    }

    @Override
    public void closeAllItems() {
        for(Integer position: getOpenItems()){
            closeItem(position);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_wrapper;
    }
}
