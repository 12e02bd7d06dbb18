/*
 * Shows the stored notification messages in a list next to a map fragment and keeps the list, the
 * screen title and the launcher badge in step with the message store. Every change (selecting a
 * row, marking read, deleting, new messages arriving) follows the same sequence: open the store,
 * change it, close the old cursor, query a new one, swap it into the adapter, read the counts,
 * close the store, then call updateTitle. onResume loads the application's message cache, attaches
 * the map and registers the new-message and force-logout receivers, and onPause unregisters them.
 * The map fragment and the list adapter call back into this activity through the two listener
 * interfaces it implements.
 */
package com.zalnolio.olympiatracking

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import core.MapEvent
import core.MapUnit
import core.MessageCache
import core.NotificationMessage
import core.Tracker
import core.Utils
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import java.io.IOException
import messages.MessageStore
import messages.MessageViewHolder

/**
 * Acts as both the map's listener and the adapter's listener, so row actions (share, dismiss, read
 * toggle) and map events are handled here.
 */
class ActivityNotificationsList : AppCompatActivity(), MapFragment.MapListener, IncomingMessagesAdapter.AdapterListener {
    /**
     * Set only by selectMessage, which is why onCreateOptionsMenu checks isInitialized before
     * building a share intent from it.
     */
    private lateinit var currentMessage: NotificationMessage
    private lateinit var listView: ListView
    /**
     * Assigned in onResume from the application object; focusOnMessage, shareNotification and the
     * share menu depend on onResume having run first.
     */
    private lateinit var messageCache: MessageCache
    private lateinit var messageStore: MessageStore
    private lateinit var messagesAdapter: IncomingMessagesAdapter
    private lateinit var preferences: SharedPreferences
    private lateinit var refreshLayout: SwipeRefreshLayout
    /**
     * The adapter's current data, replaced on every refresh; the previous cursor is closed before
     * the replacement is queried so it does not stay open.
     */
    private var cursor: Cursor? = null
    /**
     * Looked up by the "themap" tag or created in onResume; later uses dereference it with !!, so
     * they assume onResume has already run.
     */
    private var mapFragment: MapFragment? = null
    private var showSatellite = false
    /**
     * Listens for the force-logout action registered in onResume and hands this activity to
     * Olympia.logout.
     */
    private val forceLogoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Olympia.log("NOTIFICATIONS", "Server logged us out fcm")
            Olympia.logout(this@ActivityNotificationsList, null)
        }
    }
    /**
     * Refreshes the list and counts when the new-message broadcast arrives, and cancels
     * notification id 1, the same id onResume cancels.
     */
    private val newMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Olympia.log("NOTIFICATIONS", "New messages arrived.")
            messageStore.open()
            if (cursor != null) cursor!!.close()
            cursor = messageStore.query()
            val i = messageStore.unreadCount()
            val j = messageStore.totalCount()
            messagesAdapter.swapCursor(cursor)
            messageStore.close()
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(1)
            updateTitle(i, j)
        }
    }

    /**
     * Writes the flag to both the message object and the store, then re-queries so the row redraws
     * with the new state. selectMessage calls it with true, and the adapter calls it through
     * onReadChanged.
     */
    private fun setMessageRead(notification: NotificationMessage, read: Boolean) {
        notification.read = read
        messageStore.open()
        messageStore.setRead(notification, read)
        if (cursor != null) cursor!!.close()
        cursor = messageStore.query()
        messagesAdapter.swapCursor(cursor)
        val unreadCount = messageStore.unreadCount()
        val totalCount = messageStore.totalCount()
        messageStore.close()
        updateTitle(unreadCount, totalCount)
    }

    /**
     * The cancel button has no listener, so it only dismisses the dialog. Only OK deletes,
     * re-queries and updates the title; with zero messages left, updateTitle shows
     * no_messages_text.
     */
    private fun showDeleteAllDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.setPositiveButton(android.R.string.ok, { dialog: DialogInterface?, which: Int ->
            messageStore.open()
            messageStore.deleteAll()
            val unreadCount = messageStore.unreadCount()
            val totalCount = messageStore.totalCount()
            if (cursor != null) cursor!!.close()
            cursor = messageStore.query()
            messagesAdapter.swapCursor(cursor)
            messageStore.close()
            updateTitle(unreadCount, totalCount)
        })
        builder.setMessage(getString(R.string.notifications_delete_all))
        builder.create().show()
    }

    /**
     * Resolves the message's unit from the cached units, hands both to the map, then animates the
     * camera to the message location.
     */
    private fun focusOnMessage(notification: NotificationMessage) {
        val unit = Utils.findUnit(messageCache.units, notification)
        mapFragment!!.showMessage(notification, unit)
        mapFragment!!.moveCamera(MapFragment.MapAnimation.AnimateToLocation)
    }

    /**
     * Applies the store-wide read flag, then runs the standard refresh sequence so the title
     * changes to notifications_all_read when the unread count is zero.
     */
    private fun markAllRead() {
        messageStore.open()
        messageStore.markAllRead()
        val unreadCount = messageStore.unreadCount()
        val totalCount = messageStore.totalCount()
        if (cursor != null) cursor!!.close()
        cursor = messageStore.query()
        messagesAdapter.swapCursor(cursor)
        messageStore.close()
        updateTitle(unreadCount, totalCount)
    }

    /**
     * The row view's tag must be a MessageViewHolder and the row's R.id.itemName tag must be an
     * Int, otherwise these casts throw. The position is used only in the log line. Steps run in
     * this order: selection is recorded, the read state is saved, then the map is focused.
     */
    private fun selectMessage(view: View) {
        val holder = view.tag as MessageViewHolder
        currentMessage = holder.message
        messagesAdapter.selectedId = holder.message.id
        holder.CheckBox.setChecked(true)
        val i = holder.RowView.getTag(R.id.itemName) as Int
        setMessageRead(currentMessage, true)
        focusOnMessage(currentMessage)
        Olympia.log("NOTIFICATIONS", currentMessage.text + " " + Utils.formatTime(this, currentMessage.timestamp) + " POS=" + i)
    }

    /**
     * Starts a MessageSync on the application object; the pull-to-refresh listener clears the
     * spinner right after this call rather than when the sync ends.
     */
    private fun syncMessages() {
        MessageSync(getApplication() as Olympia).start()
    }

    /**
     * Flips the flag, applies it to the map, persists it under "showSatellite" and invalidates the
     * menu so it is rebuilt.
     */
    private fun toggleSatellite() {
        FirebaseAnalytics.getInstance(this).logEvent("MapSap", null)
        showSatellite = !showSatellite
        mapFragment!!.setSatellite(showSatellite)
        preferences.edit().putBoolean("showSatellite", showSatellite).apply()
        invalidateOptionsMenu()
    }

    /**
     * Stores the unread count in preferences and on the badge before choosing the title. Examples:
     * total 0 gives no_messages_text whatever the unread count; unread 0 of 5 gives
     * notifications_all_read; unread 3 of 5 formats 3 into notifications_unread.
     */
    private fun updateTitle(unreadCount: Int, totalCount: Int) {
        Utils.preferences(this).edit().putInt("unread_notification_count", unreadCount).apply()
        Olympia.updateBadgeCount(this, unreadCount)
        if (totalCount == 0) {
            setTitle(R.string.no_messages_text)
            return
        }
        var str: String
        if (unreadCount == 0) {
            str = getString(R.string.notifications_all_read)
        } else {
            // The notifications_unread resource has to contain a format placeholder for the
            // integer spread in here.
            str = String.format(getString(R.string.notifications_unread), *arrayOf<Any>(Integer.valueOf(unreadCount)))
        }
        setTitle(str)
    }

    /**
     * Clears the row selection, then offers the message's share text as plain text through a
     * system chooser.
     */
    override fun shareNotification(message: NotificationMessage) {
        messagesAdapter.clearSelection()
        val text = Olympia.buildShareText(this, messageCache.unitFor(message), message)
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        startActivity(Intent.createChooser(intent, getString(R.string.notifications_share_message)))
    }

    /**
     * Reads the satellite setting from preferences rather than the field, because onResume's
     * reload of the field happens later than the fragment may become ready.
     */
    override fun onMapReady() {
        val showSatellite = Utils.preferences(this).getBoolean("showSatellite", false)
        mapFragment!!.setSatellite(showSatellite)
        mapFragment!!.centerOn(null, MapFragment.MapAnimation.NoAnimation)
    }

    override fun onUnitSelected(unit: MapUnit): Boolean {
        return false
    }

    override fun onMapAttached(fragment: MapFragment) {
    }

    /**
     * Builds the adapter from an initial query, wires row clicks, the empty view and
     * pull-to-refresh; the adapter is created once here and later refreshes only swap its cursor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_list)
        supportActionBar
        val ab = supportActionBar!!
        ab.s(true)
        preferences = Utils.preferences(this)
        messageStore = MessageStore(this)
        messageStore.open()
        if (cursor != null) cursor!!.close()
        cursor = messageStore.query()
        messagesAdapter = IncomingMessagesAdapter(this, cursor, true)
        messagesAdapter.listener = this
        listView = findViewById<ListView>(R.id.notifications_list_view)
        listView.setAdapter(messagesAdapter)
        // Invalidating the menu lets onCreateOptionsMenu rebuild the share intent for the message
        // that selectMessage sets on this click.
        listView.setOnItemClickListener(OnItemClickListener { parent: AdapterView<*>?, view: View, position: Int, id: Long ->
            invalidateOptionsMenu()
            listView.setSelection(position)
            selectMessage(view)
        })
        listView.setEmptyView(findViewById<View>(android.R.id.empty))
        refreshLayout = findViewById<SwipeRefreshLayout>(R.id.notifications_refresh_layout)
        refreshLayout.setColorSchemeResources(
            R.color.refresh_color1,
            R.color.refresh_color2,
            R.color.refresh_color1,
            R.color.refresh_color2
        )
        // Starts a sync and stops the refresh spinner at once.
        refreshLayout.setOnRefreshListener(OnRefreshListener {
            syncMessages()
            refreshLayout.setRefreshing(false)
        })
    }

    /**
     * The share item gets an intent only after a message has been selected. The provider is
     * null-checked in case the item has no ShareActionProvider.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.notification_list, menu)
        if (this::currentMessage.isInitialized) {
            val unit = messageCache.unitFor(currentMessage)
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, Olympia.buildShareText(this@ActivityNotificationsList, unit, currentMessage))
                type = "text/plain"
            }
            val item = menu.findItem(R.id.menu_item_share)
            val provider = MenuItemCompat.getActionProvider(item) as ShareActionProvider?
            if (provider != null) {
                provider.setShareIntent(intent)
            }
        }
        return true
    }

    /**
     * Up either rebuilds a task stack from the parent intent when one is needed, or navigates up
     * to that parent. Each handled item returns true; anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = NavUtils.getParentActivityIntent(this)
                if (intent != null && NavUtils.shouldUpRecreateTask(this, intent)) {
                    TaskStackBuilder.q(this).e(intent).t()
                } else {
                    NavUtils.navigateUpTo(this, intent!!)
                }
                return true
            }

            R.id.action_mark_all_Read -> {
                markAllRead()
                return true
            }

            R.id.action_delete_all_messages -> {
                showDeleteAllDialog()
                return true
            }

            R.id.action_toggle_map_sat -> {
                toggleSatellite()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The last queried cursor goes with the screen.
        cursor?.close()
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and the catch keeps that from crashing the pause.
     */
    override fun onPause() {
        super.onPause()
        Tracker.pause("NOTIFICATIONS")
        try {
            unregisterReceiver(newMessageReceiver)
            unregisterReceiver(forceLogoutReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Order matters here. The cache is loaded first because the map's config and units come from
     * it, then the adapter settings and the map are set up, then the list and title are refreshed,
     * and the receivers are registered last.
     */
    override fun onResume() {
        super.onResume()
        var bundle = Bundle()
        bundle.putString("item_name", "Notifications")
        FirebaseAnalytics.getInstance(this).logEvent("view_item", bundle)
        messageCache = (application as Olympia).cache
        // Loads and then fetches. A JSONException is ignored, an IOException is printed, and the
        // screen continues with whatever the cache holds.
        try {
            messageCache.load()
            messageCache.fetch()
        } catch (e: JSONException) {
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Defaults to -1 when the screen is opened without a new_message_id extra; that value
        // becomes the adapter's selected id.
        var longExtra = getIntent().getLongExtra("new_message_id", -1)
        Olympia.log("NOTIFICATIONS", "Requested to show #$longExtra")
        var displayUnit = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("displayUnitNumber", false)
        messagesAdapter.setShowUnitNumber(displayUnit)
        messagesAdapter.selectedId = longExtra
        // Reuse the map fragment if it is already attached
        mapFragment = supportFragmentManager.findFragmentByTag("themap") as MapFragment?
        if (mapFragment == null) {
            // Created from the cache's map config only when no fragment with the tag is attached,
            // so an existing map is reused.
            mapFragment = MapFactory.create(messageCache.mapConfig, false, this, false)
        }
        mapFragment!!.setMapListener(this)
        mapFragment!!.units = messageCache.units
        val transaction = supportFragmentManager.l()
        transaction.n(R.id.container, mapFragment!!, "themap").g()
        supportFragmentManager.d0()
        messageStore.open()
        // The cursor is replaced only when one already exists; the adapter then receives whichever
        // cursor is current.
        if (cursor != null) {
            cursor!!.close()
            cursor = messageStore.query()
        }
        messagesAdapter.swapCursor(cursor)
        // Reloads the field from preferences so the next toggle starts from the saved state.
        showSatellite = preferences.getBoolean("showSatellite", false)
        val unreadMessages = messageStore.unreadCount()
        val totalMessages = messageStore.totalCount()
        messagesAdapter.notifyDataSetChanged()
        updateTitle(unreadMessages, totalMessages)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(1)

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            this,
            forceLogoutReceiver,
            IntentFilter("com.zalnolio.trackingsystem.forcelogout"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        ContextCompat.registerReceiver(
            this,
            newMessageReceiver,
            IntentFilter("com.zalnolio.trackingsystem.newmessage"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )


    }

    /**
     * Deletes from the store and updates the title immediately, but the list keeps the old cursor
     * during the 700 ms fade of the row's parent view. The row therefore stays visible until the
     * animation ends.
     */
    override fun dismissNotification(message: NotificationMessage, row: View) {
        messagesAdapter.clearSelection()
        messageStore.open()
        messageStore.delete(message)
        val unreadCount = messageStore.unreadCount()
        val totalCount = messageStore.totalCount()
        messageStore.close()
        updateTitle(unreadCount, totalCount)
        val animation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out)
        animation.setDuration(700)
        animation.setAnimationListener(object : AnimationListener {
            // Re-queries only after the fade, so the deleted row vanishes from the list once it
            // has faded out.
            override fun onAnimationEnd(animation: Animation) {
                messagesAdapter.clearSelection()
                messageStore.open()
                if (cursor != null) cursor!!.close()
                cursor = messageStore.query()
                val unreadCount = messageStore.unreadCount()
                val totalCount = messageStore.totalCount()
                messagesAdapter.swapCursor(cursor)
                messageStore.close()
                updateTitle(unreadCount, totalCount)
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
        (row.getParent() as View).startAnimation(animation)
    }

    override fun onMapEvent(h: MapEvent): Boolean {
        return false
    }

    override fun onUnitTapped(unit: MapUnit) {
    }
    
    fun onMapMoved(lat: Double, lon: Double) {
    }

    /**
     * Both coordinates are forced non-null with !! before being passed to onMapMoved, which does
     * nothing with them.
     */
    override fun onCameraChanged(latitude: Double?, longitude: Double?) {
        onMapMoved(latitude!!, longitude!!)
    }

    /**
     * The adapter's read toggle goes through the same store-update and refresh path as selecting a
     * row.
     */
    override fun onReadChanged(message: NotificationMessage, isRead: Boolean) {
        setMessageRead(message, isRead)
    }

    companion object {
    }
}
