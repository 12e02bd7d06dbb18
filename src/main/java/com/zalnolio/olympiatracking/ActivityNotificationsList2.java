/*
 * Shows the locally stored notification messages in a swipe-refreshable list, next to a map
 * fragment that plots the selected message. A MessageDataSource supplies a cursor that
 * NotificationsAdapter displays. Each action that changes messages (read toggle, single delete,
 * mark all read, delete all, new-message broadcast) reopens the source, swaps in a fresh cursor,
 * reads the unread and total counts, and hands them to updateTitle. onResume loads the cached user
 * and units, attaches or reuses the map fragment tagged "themap", and registers the two receivers
 * that onPause unregisters. Clicking a row marks it read, remembers it for the share menu and
 * shows it on the map.
 */
package com.zalnolio.olympiatracking;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.io.IOException;

import org.json.JSONException;

/**
 * Takes map callbacks from TransmissionFragment and share, delete and read-toggle events from
 * NotificationsAdapter. The history, unit-title, unit and map-click callbacks do nothing here.
 */
public class ActivityNotificationsList2 extends AppCompatActivity implements TransmissionFragment.TransmissionCallback,
		NotificationsAdapter.NotificationsEvents
{
	private static final String TAG = "NOTIFICATIONS";

	private TransmissionFragment mMapFragment;
	private SharedPreferences mPreferences;
	private boolean mShowSatellite;
	/**
	 * Opened before each database step and usually closed right after, so every handler reopens it
	 * rather than relying on earlier state.
	 */
	private MessageDataSource mDataSource;
	/**
	 * The cursor currently bound to the adapter. Each replacement closes the previous one first,
	 * so only one query stays open.
	 */
	private Cursor mCursor;
	private NotificationsAdapter mAdapter;
	private ListView mListView;
	private SwipeRefreshLayout mRefreshLayout;
	private StarcomDataCache mCache;
	/**
	 * Null until a row is clicked. While it is null, onCreateOptionsMenu sets no share intent.
	 */
	private StarcomNotification mCurrentMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notifications_list2);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPreferences = Globals.getPreferences(this);

		mDataSource = new MessageDataSource(this);
		mDataSource.open();
		if (mCursor != null)
			mCursor.close();

		mCursor = mDataSource.getAllCursor();
		mAdapter = new NotificationsAdapter(this, mCursor, true);
		// Routes the adapter's share, delete and read-status events to the NotificationsEvents
		// methods below.
		mAdapter.mEvents = this;

		mListView = findViewById(R.id.notifications_list_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Refresh the options menu so the share action follows the selected message
				invalidateOptionsMenu();
				mListView.setSelection(position);
				onNotificationClicked(view);
			}
		});

		// The list shows this view whenever the adapter has no rows.
		mListView.setEmptyView(findViewById(android.R.id.empty));

		mRefreshLayout = findViewById(R.id.notifications_refresh_layout);
		mRefreshLayout.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color1, R.color.refresh_color2);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The spinner is stopped at once, without waiting for the pull. The list itself
				// changes only when mUpdateMessagesBroadcast refreshes it while registered.
				pullMessagesInBackground();
				mRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Firebase Analytics
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Notifications");
		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

		mCache = ((Olympia) getApplication()).cache;
		try
		{
			// A JSONException from the user load skips the units load as well, because both calls
			// share this try block.
			mCache.loadUserFromDisk();
			mCache.loadUnitsFromDisk();
		}
		catch (JSONException e)
		{
			// Nope, no user
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Gives -1 when the launching intent carries no message id. That value still becomes the
		// adapter's current message id.
		long messageId = getIntent().getLongExtra(NotificationsBackend.BROADCAST_MESSAGE_ID, -1);
		Log.d(TAG, "Requested to show #" + messageId);

		// Read the preference to display unit numbers in the list or not
		boolean showUnitNumber = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("displayUnitNumber", false);
		mAdapter.setUseUnitNumbers(showUnitNumber);

		// We might receive the ID of a new message to highlight, so we remember that as the current message id.
		mAdapter.mCurrentMessageID = messageId;

		FragmentManager manager = getSupportFragmentManager();

		// Lookup the fragment by tag
		mMapFragment = (TransmissionFragment) manager.findFragmentByTag("themap");
		if (mMapFragment == null)
		{
			// Not found, create a new one
			mMapFragment = OlympiaTransmissionFragment.instance(mCache.userinfo, false, this, false);
		}
		mMapFragment.setTransmissionCallback(this);
		mMapFragment.setRetainInstance(true);
		mMapFragment.mAllUnits = mCache.units;
		// The fragment's unit list is set before the transaction, so it is present when the
		// fragment is attached. commitAllowingStateLoss lets the commit go through even if state
		// was already saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, mMapFragment, "themap").commitAllowingStateLoss();
		// Run the fragment transaction immediately
		getSupportFragmentManager().executePendingTransactions();

		// The source is left open after this query so the two counts below can be read. onDestroy
		// closes it, and other handlers reopen it before use.
		mDataSource.open();
		if (mCursor != null)
		{
			mCursor.close();
			mCursor = mDataSource.getAllCursor();
		}
		mAdapter.changeCursor(mCursor);
		// Seeds the toggle state that toggleMapSat flips.
		mShowSatellite = mPreferences.getBoolean(Globals.SHOW_SATELLITE, false);

		int unreadCount = mDataSource.getUnreadCount();
		int msgCount = mDataSource.getMessageCount();
		mAdapter.notifyDataSetChanged();
		updateTitle(unreadCount, msgCount);

		// Remove the notification from the status bar
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancel(NotificationsBackend.NOTIFICATION_ID);

		// Registering here and unregistering in onPause means new-message and logout broadcasts
		// reach this screen only while it is in the foreground.
		registerReceiver(mLogoutBroadcast, new IntentFilter(NotificationsBackend.BROADCAST_FORCE_LOGOUT));
		registerReceiver(mUpdateMessagesBroadcast, new IntentFilter(NotificationsBackend.BROADCAST_NEW_MESSAGE));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Drops any StarcomRequest work queued under this screen's TAG, so callbacks do not arrive
		// after the screen leaves the foreground.
		StarcomRequest.cancelAll(TAG);

		try
		{
			unregisterReceiver(mUpdateMessagesBroadcast);
			unregisterReceiver(mLogoutBroadcast);
		}
		catch (IllegalArgumentException ignored)
		{
			// Receivers were not registered
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The list's cursor and the database that onResume left open go with the screen.
		if (mCursor != null)
			mCursor.close();
		mDataSource.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.notification_list, menu);

		// Use ShareActionProvider.
		if (mCurrentMessage != null)
		{
			StarcomUnit unit = mCache.findUnit(mCurrentMessage);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, Olympia.getMessageString(this, unit, mCurrentMessage));
			shareIntent.setType("text/plain");

			ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
			shareActionProvider.setShareIntent(shareIntent);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (NavUtils.shouldUpRecreateTask(this, upIntent))
				{
					// This activity is NOT part of this app's task, so create a new task
					// when navigating up, with a synthesized back stack.
					TaskStackBuilder.create(this)
							// Add all of this activity's parents to the back stack
							.addNextIntentWithParentStack(upIntent)
							// Navigate up to the closest parent
							.startActivities();
				}
				else
				{
					// This activity is part of this app's task, so simply
					// navigate up to the logical parent activity.
					NavUtils.navigateUpTo(this, upIntent);
				}
				return true;
			}

			case R.id.action_mark_all_Read:
				markAllMessagesRead();
				return true;

			case R.id.action_delete_all_messages:
				deleteAllMessages();
				return true;

			case R.id.action_toggle_map_sat:
				toggleMapSat();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onShareNotification(StarcomNotification notification)
	{
		// Closes any swiped-open rows before the chooser opens.
		mAdapter.closeAllItems();

		String msgText = Olympia.getMessageString(this, mCache.findUnit(notification), notification);
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
		sendIntent.setType("text/plain");

		startActivity(Intent.createChooser(sendIntent, getString(R.string.notifications_share_message)));
	}

	/**
	 * The message leaves the database and the title updates immediately. The cursor is swapped
	 * only after a 700 ms fade of the row, so the row stays visible while it fades out.
	 */
	@Override
	public void onDeleteNotification(StarcomNotification notification, View row)
	{
		mAdapter.closeAllItems();
		mDataSource.open();
		mDataSource.clearMessage(notification);
		int unreadCount = mDataSource.getUnreadCount();
		int msgCount = mDataSource.getMessageCount();
		// The source is closed here, so onAnimationEnd has to open it again before querying.
		mDataSource.close();
		updateTitle(unreadCount, msgCount);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		anim.setDuration(700);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				mAdapter.closeAllItems();
				mDataSource.open();
				if (mCursor != null)
					mCursor.close();
				mCursor = mDataSource.getAllCursor();
				int unreadCount = mDataSource.getUnreadCount();
				int msgCount = mDataSource.getMessageCount();
				mAdapter.changeCursor(mCursor);
				mDataSource.close();

				updateTitle(unreadCount, msgCount);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		// The fade runs on the parent of the view the adapter passed in, not on that view itself.
		View itemRow = (View) row.getParent();
		itemRow.startAnimation(anim);
	}

	@Override
	public void onMessageStatusModified(StarcomNotification notification, boolean isRead)
	{
		changeNotificationStatus(notification, isRead);
	}

	@Override
	public boolean onHistoryClicked(StarcomUnitHistory history)
	{
		return false;
	}

	private void pullMessagesInBackground()
	{
		Olympia app = (Olympia) getApplication();
		// A new NotificationsBackend is built for each pull.
		NotificationsBackend backend = new NotificationsBackend(app);
		backend.notifyPull();
	}

	private void toggleMapSat()
	{
		// Firebase Analytics
		FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_MAP_SAT, null);

		// Flips the flag, applies it to the map, persists it under SHOW_SATELLITE and rebuilds the
		// menu.
		mShowSatellite = !mShowSatellite;
		mMapFragment.showSatelliteView(mShowSatellite);

		mPreferences.edit().putBoolean(Globals.SHOW_SATELLITE, mShowSatellite).apply();
		supportInvalidateOptionsMenu();
	}

	/**
	 * Updates the in-memory object first so the caller's copy matches, then persists the change,
	 * requeries the list and updates the title with the fresh counts.
	 */
	private void changeNotificationStatus(StarcomNotification notification, boolean newStatus)
	{
		notification.isRead = newStatus;

		mDataSource.open();
		mDataSource.markMessageRead(notification, newStatus);
		if (mCursor != null)
			mCursor.close();
		mCursor = mDataSource.getAllCursor();
		mAdapter.changeCursor(mCursor);

		int count = mDataSource.getUnreadCount();
		int msgCount = mDataSource.getMessageCount();
		mDataSource.close();
		updateTitle(count, msgCount);
	}

	private void onNotificationClicked(View view)
	{
		// The clicked row's tag holds its Container with the message, the read toggle and the
		// delete label.
		IncomingMessagesAdapter.Container container = (IncomingMessagesAdapter.Container) view.getTag();

		mCurrentMessage = container.notification;
		mAdapter.mCurrentMessageID = container.notification.id;

		// Mark it as read right away
		container.toggle.setChecked(true);
		// The position stored on the delete label is used only in the log line below.
		Integer pos = (Integer) container.deleteLabel.getTag(R.id.itemName);

		changeNotificationStatus(mCurrentMessage, true);
		displayNotification(mCurrentMessage);
		Log.d(TAG, mCurrentMessage.message + " " + Globals.starcomFriendlyDate(this, mCurrentMessage.actualEpoch) + " POS=" + pos);
	}

	private void displayNotification(StarcomNotification notification)
	{
		// Finds the message's unit among the cached units and hands both to the map, which
		// animates to the location.
		StarcomUnit unit = Globals.findUnit(mCache.units, notification);
		mMapFragment.setIncomingMessage(notification, unit);
		mMapFragment.displayTransmissions(TransmissionFragment.ZoomAnimation.AnimateToLocation);
	}

	@Override
	public void onUnitTitleClicked(StarcomUnit unit)
	{
	}

	@Override
	public boolean onUnitClicked(StarcomUnit unit)
	{
		return false;
	}

	@Override
	public void onMapClick(Double latitude, Double longitude)
	{
	}

	/**
	 * The unread count is stored and pushed to the app hook before the title is chosen. A zero
	 * total is checked first: with 0 messages the title is no_messages_text whatever the unread
	 * count, 5 messages with 0 unread give notifications_all_read, and 5 with 2 unread format
	 * notifications_unread with 2.
	 */
	private void updateTitle(int unreadCount, int msgCount)
	{
		Globals.getPreferences(this).edit().putInt(NotificationsBackend.UNREAD_NOTIFICATIONS, unreadCount).apply();

		// Use the hook in Olympia to show/update the number of unread notification.
		Olympia.showUnreadNotifications(this, unreadCount);

		if (msgCount == 0)
			setTitle(R.string.no_messages_text);
		else if (unreadCount == 0)
			setTitle(getString(R.string.notifications_all_read));
		else
			setTitle(String.format(getString(R.string.notifications_unread), unreadCount));
	}

	@Override
	public void onMapReady()
	{
		// Reads the stored preference directly rather than mShowSatellite. The map is then
		// centered without animation and with a null argument.
		boolean showSatellite = Globals.getPreferences(this).getBoolean(Globals.SHOW_SATELLITE, false);
		mMapFragment.showSatelliteView(showSatellite);

		mMapFragment.centerMap(null, TransmissionFragment.ZoomAnimation.NoAnimation);
	}

	@Override
	public void onTransmissionAttached(TransmissionFragment fragment)
	{
	}

	/**
	 * The counts are read after the bulk update and before the list is requeried, so the title
	 * reflects the new read state.
	 */
	private void markAllMessagesRead()
	{
		mDataSource.open();
		mDataSource.markAllMessagesRead();

		int unreadCount = mDataSource.getUnreadCount();
		int msgCount = mDataSource.getMessageCount();

		if (mCursor != null)
			mCursor.close();
		mCursor = mDataSource.getAllCursor();
		mAdapter.changeCursor(mCursor);

		mDataSource.close();
		updateTitle(unreadCount, msgCount);
	}

	/**
	 * Nothing changes unless OK is pressed. Cancel has no listener and just closes the dialog.
	 */
	private void deleteAllMessages()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mDataSource.open();
				mDataSource.clearAllMessages();
				int unreadCount = mDataSource.getUnreadCount();
				int msgCount = mDataSource.getMessageCount();
				if (mCursor != null)
					mCursor.close();
				mCursor = mDataSource.getAllCursor();
				mAdapter.changeCursor(mCursor);
				mDataSource.close();

				updateTitle(unreadCount, msgCount);
			}
		});

		builder.setMessage(getString(R.string.notifications_delete_all));

		builder.create().show();
	}

	/**
	 * Requeries the list when new messages are reported and clears the status-bar notification,
	 * since the list is already on screen.
	 */
	private final BroadcastReceiver mUpdateMessagesBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "New messages arrived.");

			mDataSource.open();
			if (mCursor != null)
				mCursor.close();
			mCursor = mDataSource.getAllCursor();
			int unreadCount = mDataSource.getUnreadCount();
			int msgCount = mDataSource.getMessageCount();
			mAdapter.changeCursor(mCursor);
			mDataSource.close();

			// Make sure to remove the notification from the status bar
			NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (mgr != null)
				mgr.cancel(NotificationsBackend.NOTIFICATION_ID);

			updateTitle(unreadCount, msgCount);
		}
	};

	private final BroadcastReceiver mLogoutBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "Server logged us out fcm");
			// Starts the login screen from this activity.
			Olympia.startLoginActivity(ActivityNotificationsList2.this, null);
		}
	};
}
