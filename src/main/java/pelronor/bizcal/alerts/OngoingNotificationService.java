/*
 * Builds and refreshes a single ongoing, low-priority notification that shows one calendar or task
 * entry from a time window around now, and reschedules itself every minute. Each run of
 * updateOngoingNotification reads OngoingNotificationSettings, loads the entries in the window,
 * picks one to show, fills a RemoteViews layout with its title, relative time, location, attendee
 * photos and action buttons, and posts it under notification id 42. A selected event id can travel
 * from the "previous" button, through the rebuilt notification, into the next alarm, so the same
 * entry stays shown across refreshes. When the feature is disabled, the notification is cancelled
 * and no further alarm is set, which ends the refresh cycle.
 */
package pelronor.bizcal.alerts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welmerel.biztasks.plugin.BizTasksUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.AppointmentViewActivity;
import pelronor.bizcal.Attendee;
import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarEntry;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.DayActivity;
import pelronor.bizcal.Entry;
import pelronor.bizcal.NewEditEventActivity;
import pelronor.bizcal.R;
import pelronor.bizcal.TaskEntry;
import pelronor.bizcal.WidgetProvider;
import pelronor.bizcal.util.Util;

/**
 * Runs the refresh on an IntentService worker thread when started directly or through the
 * PendingIntents built below; the static methods can also be called from elsewhere with any
 * Context.
 */
public class OngoingNotificationService extends IntentService {

    public OngoingNotificationService() {
        // IntentService uses this name for its worker thread.
        super(OngoingNotificationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each queued intent is handled in turn, so two refreshes never build the notification at
        // once inside this service.
        updateOngoingNotification(this, intent);
    }

    /**
     * Entry point for every refresh; the intent only supplies the optional "selected_event_id"
     * extra, which is passed on to both the rebuild and the next alarm so the selection survives
     * the one-minute cycle.
     */
    public static void updateOngoingNotification(Context context, Intent intent) {
        OngoingNotificationSettings ongoingNotificationSettings = OngoingNotificationSettings.getInstance(context);
        if (ongoingNotificationSettings.isEnabled()) {
            String eventId = intent.getStringExtra("selected_event_id");
            updateNotification(context, ongoingNotificationSettings, eventId);
            // Scheduling happens after the rebuild, even if the rebuild failed or hid the
            // notification, so the cycle keeps running while the feature is enabled.
            scheduleNextUpdate(context, eventId);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Id 42 matches the id used when posting, so this removes the ongoing
                // notification; no alarm is scheduled on this path.
                notificationManager.cancel(42);
            }
        }
    }

    /**
     * Loads entries, chooses one, and renders it; any exception is caught at the end, so a failure
     * leaves the previously posted notification untouched.
     */
    private static void updateNotification(Context context, OngoingNotificationSettings ongoingNotificationSettings, String eventIdOfSelectedEntry) {
        try {
            Calendar cal = Calendar.getInstance();
            // The window runs from now minus goBack minutes to now plus goForward minutes; with
            // goBack 30 and goForward 120 it spans from 30 minutes ago to 2 hours ahead.
            cal.add(Calendar.MINUTE, -ongoingNotificationSettings.getGoBackMinutes());
            long startTime = cal.getTimeInMillis();
            // Adds both amounts because cal already sits at the window start.
            cal.add(Calendar.MINUTE, ongoingNotificationSettings.getGoBackMinutes() + ongoingNotificationSettings.getGoForwardMinutes());
            long endTime = cal.getTimeInMillis();

            ArrayList<Entry> entriesList;
            entriesList = new ArrayList<>();
            boolean emuiRom;
            // on EMUI below Android N the icons are drawn white
            emuiRom = Util.deviceHasEmuiRom() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;

            ArrayList<String> selectedCalendars = null;
            ArrayList<String> selectedTaskLists = null;

            // With app calendars off, the calendar and task list selection of the widget is used
            // instead; otherwise both lists stay null.
            if (!ongoingNotificationSettings.useAppCalendars()) {
                selectedCalendars = WidgetProvider.loadWidgetCalendar(context.getApplicationContext(), 0, 1);
                selectedTaskLists = WidgetProvider.loadWidgetTaskLists(context.getApplicationContext(), 0, 1);
            }

            CalendarEntries ce = new CalendarEntries(startTime, endTime, 2, ongoingNotificationSettings.ignoreAllDayEvents() ? 1 : 0 /* 1 when allday events should be ignored */, context.getApplicationContext(), ongoingNotificationSettings.useAppCalendars(), selectedCalendars, selectedTaskLists);
            for (Entry entry : ce.getAllEntries()) {
                // All-day entries are dropped here when the setting asks for it, so entriesList
                // holds only entries that may be shown.
                if (ongoingNotificationSettings.ignoreAllDayEvents()) {
                    if (!entry.getAllDayFlag()) {
                        entriesList.add(entry);
                    }
                } else {
                    entriesList.add(entry);
                }
            }

            Entry entry = null;
            // id is the index of the chosen entry in entriesList and is later used to find the
            // previous entry for the back button.
            int id = 0;
            if (entriesList.size() > 0) {
                // if the user tapped on the previous event button, we want to load the selected event
                if (eventIdOfSelectedEntry != null) {
                    for (int i = 0; i < entriesList.size(); i++) {
                        // Matches by event id only; if the selected entry has left the time
                        // window, the fallback below picks index 0.
                        if (entriesList.get(i).getEventId().equals(eventIdOfSelectedEntry)) {
                            entry = entriesList.get(i);
                            id = i;
                            break;
                        }
                    }
                    // selected event not found, show the first entry
                    if (entry == null) {
                        entry = entriesList.get(0);
                        id = 0;
                    }
                }
                // show the first entry beginning after now minus 10 minutes, or the last entry if there is none
                else {
                    cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, -10); // entries that began within the last 10 minutes are still shown
                    boolean found = false;
                    for (int i = 0; i < entriesList.size(); i++) {
                        // Picks the first entry whose begin is later than ten minutes ago; if none
                        // qualifies, the last entry in the list is shown.
                        if (entriesList.get(i).getBegin() > cal.getTimeInMillis()) {
                            entry = entriesList.get(i);
                            id = i;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        entry = entriesList.get(entriesList.size() - 1);
                        id = entriesList.size() - 1;
                    }
                }
            }

            // With no entry and hideIfEmpty set, the notification is removed instead of showing
            // the "no entry" text; the alarm is still rescheduled by the caller.
            if (entry == null && ongoingNotificationSettings.hideIfEmpty()) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(42);
                }
                return;
            }

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.ongoing_notification);
            // The attendee rows are emptied first because addAttendeePhotos only appends child
            // views.
            rv.removeAllViews(R.id.attendees_layout_row_1);
            rv.removeAllViews(R.id.attendees_layout_row_2);

            int horizontalPaddingInDp = 24;
            // Before API 31 the layout gets its own side padding: 24dp at the start and two thirds
            // of that at the end, e.g. 48px and 32px at density 2.0.
            if (Build.VERSION.SDK_INT < 31) {
                int start = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, horizontalPaddingInDp,
                        context.getResources().getDisplayMetrics()));
                int end = start * 2 / 3;
                rv.setViewPadding(R.id.ongoing_notification_main_layout, start, 0, end, 0);
            }

            String titleString = entry == null ? context.getString(R.string.no_entry) : entry.getTitle();
            String eventTimeString = "";
            // notificationText becomes the collapsed title; with no entry it equals the "no entry"
            // string, otherwise it is built from the title and relative time below.
            String notificationText = entry == null ? titleString : null;

            if (entry == null) {
                // With no entry, the time slot shows the length of the look-ahead window: 120
                // minutes gives "2h", 90 gives "90m".
                if (ongoingNotificationSettings.getGoForwardMinutes() % 60 == 0) {
                    eventTimeString = (ongoingNotificationSettings.getGoForwardMinutes()) / 60 + "h";
                } else {
                    eventTimeString = ongoingNotificationSettings.getGoForwardMinutes() + "m";
                }
            }

            // showBigView is set only when attendees were found, and it controls whether the
            // extended layout is shown.
            boolean showBigView = false;
            if (entry != null) {
                // A null list means the provider returned no attendee rows or failed, and then no
                // attendee section or action button is set up.
                ArrayList<Attendee> attendeeList = getAttendees(context.getApplicationContext(), entry.getEventId());

                // Splits into two cases: the entry has not begun or has already ended, versus the
                // entry is in progress now.
                if (System.currentTimeMillis() < entry.getBegin() || System.currentTimeMillis() > entry.getEnd()) {
                    int diffInMin = 0;
                    String timeToEventString = null;
                    // event in past
                    if (System.currentTimeMillis() > entry.getEnd()) {
                        // Minutes since the end are rounded down; an entry that ended 150 seconds
                        // ago gives 2.
                        diffInMin = (int) Math.floor((System.currentTimeMillis() - entry.getEnd()) / 60000.0f);
                        timeToEventString = String.format(context.getString(R.string.x_min_ago), diffInMin);
                        if (attendeeList != null) {
                            addAttendeePhotos(context, attendeeList, rv);
                            showBigView = true;
                            // prepare follow up button
                            if (Build.VERSION.SDK_INT >= 21) {
                                Drawable icon = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.action_copy_white);
                                Bitmap iconBitmap = Util.colorizeDrawable(icon, emuiRom ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.icon_color), 0, 0);
                                rv.setImageViewBitmap(R.id.follow_up_icon, iconBitmap);
                            }
                            // For a past entry the follow-up button opens a copy of the event in
                            // the editor.
                            rv.setOnClickPendingIntent(R.id.create_follow_up_layout, getActionIntent(context.getApplicationContext(), COPY_EVENT_ACTION, entry.getEventId(), entry.getBegin(), entry.getEnd(), true));
                            rv.setViewVisibility(R.id.create_follow_up_layout, View.VISIBLE);
                            // Only one of the two action buttons is visible at a time.
                            rv.setViewVisibility(R.id.email_guests_layout, View.GONE);
                        }
                    }
                        // event in future
                    else {
                        // Minutes until the start are rounded up; an entry starting in 150 seconds
                        // gives 3. timeToEventString stays null here, so no prefix or postfix is
                        // shown for future entries.
                        diffInMin = (int) Math.ceil((entry.getBegin() - System.currentTimeMillis()) / 60000.0f);
                        if (attendeeList != null) {
                            addAttendeePhotos(context, attendeeList, rv);
                            showBigView = true;
                            // prepare email guests button
                            if (Build.VERSION.SDK_INT >= 21) {
                                Drawable icon = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_action_content_new_email);
                                Bitmap iconBitmap = Util.colorizeDrawable(icon, emuiRom ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.icon_color), 0, 0);
                                rv.setImageViewBitmap(R.id.new_email_icon, iconBitmap);
                            }
                            // For a future entry the button opens an email to the guests, built by
                            // ReminderReceiver.
                            rv.setOnClickPendingIntent(R.id.email_guests_layout, ReminderReceiver.getEmailIntent(context.getApplicationContext(), entry.getEventId(), entry.getBegin(), entry.getEnd()));
                            rv.setViewVisibility(R.id.email_guests_layout, View.VISIBLE);
                            rv.setViewVisibility(R.id.create_follow_up_layout, View.GONE);
                        }
                    }
                    // Formats the minute count: over 480 gives whole hours after "> ", e.g. 500
                    // gives "> 8h"; 91 to 480 gives hours and minutes, e.g. 135 gives "2h15m" and
                    // 120 gives "2h"; 90 or less gives minutes, e.g. 45 gives "45m".
                    if (diffInMin > 480) { // 8 hours
                        eventTimeString = "> " + (diffInMin / 60) + "h";
                    } else if (diffInMin > 90) {
                        // Remainder of the minutes after whole hours, same as diffInMin % 60.
                        int minutes = diffInMin - diffInMin / 60 * 60;
                        if (minutes != 0) {
                            eventTimeString = (diffInMin / 60 + "h") + minutes + "m";
                        } else {
                            eventTimeString = diffInMin / 60 + "h";
                        }
                    } else {
                        eventTimeString = diffInMin + "m";
                    }

                    // Splits the localized "x min ago" text around the number so the layout can
                    // show its own formatted time between the two parts.
                    String[] preAndPostfix = getPreAndPostFix(timeToEventString, String.valueOf(diffInMin));
                    if (preAndPostfix[0] != null) {
                        rv.setTextViewText(R.id.time_prefix, preAndPostfix[0]);
                        rv.setViewVisibility(R.id.time_prefix, View.VISIBLE);
                        // add event time string after prefix text
                        notificationText = titleString + " " + preAndPostfix[0] + eventTimeString;
                    }

                    else {
                        rv.setViewVisibility(R.id.time_prefix, View.GONE);
                    }

                    if (preAndPostfix[1] != null) {
                        rv.setTextViewText(R.id.time_postfix, preAndPostfix[1]);
                        rv.setViewVisibility(R.id.time_postfix, View.VISIBLE);
                        // add event time string before postfix text
                        notificationText = titleString + " " + eventTimeString + preAndPostfix[1];
                    } else {
                        rv.setViewVisibility(R.id.time_postfix, View.GONE);
                    }

                    // Reached when neither part exists, e.g. for a future entry where the split
                    // input is null.
                    if (notificationText == null) {
                        notificationText = titleString + " " + eventTimeString;
                    }
                }

                // handle ongoing entry
                else {
                    // For an entry in progress the time counts down to its end, rounded up.
                    int diffInMin = (int) Math.ceil((entry.getEnd() - System.currentTimeMillis()) / 60000.0f);
                    String timeToEventString = String.format(context.getString(R.string.x_min_to_go), diffInMin);
                    if (attendeeList != null) {
                        addAttendeePhotos(context, attendeeList, rv);
                        showBigView = true;
                        // prepare follow up button
                        if (Build.VERSION.SDK_INT >= 21) {
                            Drawable icon = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.action_copy_white);
                            Bitmap iconBitmap = Util.colorizeDrawable(icon, emuiRom ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.icon_color), 0, 0);
                            rv.setImageViewBitmap(R.id.follow_up_icon, iconBitmap);
                        }
                        // An entry in progress also gets the follow-up (copy) button rather than
                        // the email button.
                        rv.setOnClickPendingIntent(R.id.create_follow_up_layout, getActionIntent(context.getApplicationContext(), COPY_EVENT_ACTION, entry.getEventId(), entry.getBegin(), entry.getEnd(), true));
                        rv.setViewVisibility(R.id.create_follow_up_layout, View.VISIBLE);
                        rv.setViewVisibility(R.id.email_guests_layout, View.GONE);
                    }

                    // Same minute formatting as for past and future entries above.
                    if (diffInMin > 480) { // more than 8 hours
                        eventTimeString = "> " + (diffInMin / 60) + "h";
                    } else if (diffInMin > 90) {
                        int minutes = diffInMin - diffInMin / 60 * 60;
                        if (minutes != 0) {
                            eventTimeString = (diffInMin / 60 + "h") + minutes + "m";
                        } else {
                            eventTimeString = diffInMin / 60 + "h";
                        }
                    } else {
                        eventTimeString = diffInMin + "m";
                    }

                    // Splits the localized "x min to go" text around the number, as for past
                    // entries.
                    String[] preAndPostfix = getPreAndPostFix(timeToEventString, String.valueOf(diffInMin));
                    if (preAndPostfix[0] != null) {
                        rv.setTextViewText(R.id.time_prefix, preAndPostfix[0]);
                        rv.setViewVisibility(R.id.time_prefix, View.VISIBLE);
                        // add event time string after prefix text
                        notificationText = titleString + " " + preAndPostfix[0] + eventTimeString;
                    }

                    else {
                        rv.setViewVisibility(R.id.time_prefix, View.GONE);
                    }

                    if (preAndPostfix[1] != null) {
                        rv.setTextViewText(R.id.time_postfix, preAndPostfix[1]);
                        rv.setViewVisibility(R.id.time_postfix, View.VISIBLE);
                        // add event time string before postfix text
                        notificationText = titleString + " " + eventTimeString + preAndPostfix[1];
                    } else {
                        rv.setViewVisibility(R.id.time_postfix, View.GONE);
                    }

                    if (notificationText == null) {
                        notificationText = titleString + " " + eventTimeString;
                    }
                }
            }

            rv.setTextViewText(R.id.event_title, titleString);
            rv.setTextViewText(R.id.time_to_event, eventTimeString);

            // Until the first setup is completed, the location slot is used for an underlined hint
            // instead of the entry location.
            if (ongoingNotificationSettings.getSetupCompleted()) {
                if (entry != null && entry.getLocation() != null) {
                    rv.setTextViewText(R.id.event_location, entry.getLocation());
                    rv.setViewVisibility(R.id.event_location, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.event_location, View.GONE);
                }
            } else {
                SpannableString setupHint = new SpannableString(context.getString(R.string.hint_first_setup));
                setupHint.setSpan(new UnderlineSpan(), 0, setupHint.length(), 0);
                rv.setTextViewText(R.id.event_location, setupHint);
                rv.setViewVisibility(R.id.event_location, View.VISIBLE);
            }

            // The back button only appears when there is more than one entry to step through.
            if (entriesList.size() > 1) {
                Intent intent1 = new Intent(context, OngoingNotificationService.class);
                // Passes the id of the previous entry, wrapping around: with 3 entries and id 0 it
                // selects index 2.
                intent1.putExtra("selected_event_id", entriesList.get(id - 1 < 0 ? entriesList.size() - 1 : id - 1).getEventId());
                if (Build.VERSION.SDK_INT >= 21) {
                    Drawable icon = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_action_navigation_collapse);
                    Bitmap iconBitmap = Util.colorizeDrawable(icon, emuiRom ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.icon_color), 0, 0);
                    rv.setImageViewBitmap(R.id.prev_event_button, iconBitmap);
                }
                // Starting the service directly makes a tap rebuild the notification with the new
                // selection at once. FLAG_UPDATE_CURRENT replaces the extra on the
                // request-code-444 PendingIntent on each refresh.
                rv.setOnClickPendingIntent(R.id.prev_event_button, PendingIntent.getService(context, 444, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                rv.setViewVisibility(R.id.prev_event_button, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.prev_event_button, View.GONE);
            }

            // add new event button
            if (Build.VERSION.SDK_INT >= 21) {
                Drawable icon = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.action_addevent_white);
                Bitmap iconBitmap = Util.colorizeDrawable(icon, emuiRom ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.icon_color), 0, 0);
                rv.setImageViewBitmap(R.id.add_event_button, iconBitmap);
            }
            // The add button opens the event editor for a new event.
            rv.setOnClickPendingIntent(R.id.add_event_button, getActionIntent(context.getApplicationContext(), CREATE_EVENT_ACTION, null, 0, 0, true));

            Intent intent;
            PendingIntent pendingIntent;
            if (ongoingNotificationSettings.getSetupCompleted()) {
                // open the shown entry when tapping the notification, or today, if no entries in the selected time period
                if (entry != null) {
                    // Tasks are opened by their original tasks id and calendar entries by event
                    // id; the instanceof check also sets isAppointment.
                    String id1 = entry instanceof CalendarEntry ? entry.getEventId() : ((TaskEntry) entry).getOriginalTasksId();
                    pendingIntent = getActionIntent(context.getApplicationContext(), VIEW_EVENT_ACTION, id1, entry.getBegin(), entry.getEnd(), entry instanceof CalendarEntry);
                } else {
                    // With no entry, tapping the notification opens today's view.
                    intent = WidgetProvider.UpdateService.getViewIntent(CalendarUtils.getStartOfToday(), context.getApplicationContext(), 4, false,
                            null, true);
                    pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
            } else {
                // if the setup isn't completed yet, open the settings
                pendingIntent = getActionIntent(context.getApplicationContext(), FIRST_SETUP_ACTION, null, 0, 0, true);
            }

            // The same RemoteViews is used for both the normal and the expanded content.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_ongoing_reminders");
            builder.setContent(rv);
            builder.setContentIntent(pendingIntent);
            builder.setCustomBigContentView(rv);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setSmallIcon(R.drawable.calendar_today);
            // Ongoing, silent and without a timestamp, as the notification is replaced every
            // minute.
            builder.setOngoing(true);
            builder.setSound(null);
            builder.setShowWhen(false);
            // The content title carries the text form of the entry and its relative time.
            builder.setContentTitle(notificationText);

            Notification newNotification = builder.build();
            // The extended layout holds the attendee rows and the action buttons, so it is hidden
            // when no attendees were found.
            if (showBigView) {
                rv.setViewVisibility(R.id.extended_layout, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.extended_layout, View.GONE);
            }
            // Posting through ReminderService with the fixed id 42 replaces the earlier
            // notification instead of adding a new one.
            ReminderService.notify(context, 42, newNotification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the attendees of one event from the calendar provider, or null when there are none
     * or the query fails; callers treat null as "no attendee section".
     */
    public static ArrayList<Attendee> getAttendees(Context context, String eventId) {
        ArrayList<Attendee> result = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor c1 = resolver.query(Attendees.CONTENT_URI, new String[]{Attendees._ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS}, Attendees.EVENT_ID + "=?", new String[]{eventId}, null);

            // An empty cursor leaves result null rather than an empty list.
            if (c1 != null && c1.getCount() != 0) {
                result = new ArrayList<>();
                while ((c1.moveToNext())) {
                    Attendee attendee = new Attendee(context, c1.getString(c1.getColumnIndex(Attendees._ID)), c1.getString(c1.getColumnIndex(Attendees.ATTENDEE_NAME)), c1.getString(c1.getColumnIndex(Attendees.ATTENDEE_EMAIL)), c1.getInt(c1.getColumnIndex(Attendees.ATTENDEE_STATUS)));
                    result.add(attendee);
                }
            }
            if (c1 != null) {
                c1.close();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Fills up to two rows of 40dp attendee tiles, ordered by status, with contact photos where
     * available and a placeholder icon otherwise, each with a colored status line, and ends with a
     * "+N" tile when not all attendees fit.
     */
    private static void addAttendeePhotos(Context context, ArrayList<Attendee> attendees, RemoteViews rv) {
        String photoId = "";
        // Starts with the accepted status; the value 1 is CalendarContract's
        // ATTENDEE_STATUS_ACCEPTED.
        int currentStatus = 1;
        // Once set, all remaining loops stop and only the "+N" tile is added.
        boolean all = false;

        Paint statusPaint = new Paint();
        statusPaint.setAntiAlias(true);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int heightLine = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2,
                metrics));
        int photoWidth = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40,
                metrics));
        // Tiles per row is the screen width divided by the tile width; at 1080px width and density
        // 2.625 a tile is 105px, giving 10 per row and 20 slots.
        int maxPhotos = (int) Math.floor((width / photoWidth));
        // i counts tiles placed so far and is raised before each placement, so the first tile has
        // i equal to 1.
        int i = 0;

        // loop phase 1: add photos of attendees with status "accepted"
        // loop phase 2: add photos of attendees with status "invited", "tentative" or none
        // loop phase 3: add photos of attendees with status "declined"
        for (int phase = 0; phase <= 2; phase++) {
            if (all) {
                break;
            }
            if (phase == 1) {
                currentStatus = Attendees.ATTENDEE_STATUS_INVITED;
            } else if (phase == 2) {
                currentStatus = Attendees.ATTENDEE_STATUS_DECLINED;
            }
            // Attendees of the current status without a photo are collected here and added as
            // placeholders after all photo tiles of that status.
            ArrayList<Integer> statusCache = new ArrayList<>();
            for (Attendee attendee : attendees) {
                if (all) {
                    break;
                }
                // In the invited phase the test also takes higher statuses, such as tentative, and
                // the "none" status, so phase 1 covers every status except accepted and declined.
                if (attendee.getStatus() == currentStatus || (currentStatus == Attendees.ATTENDEE_STATUS_INVITED && (attendee.getStatus() >= currentStatus || attendee.getStatus() == Attendees.ATTENDEE_STATUS_NONE))) {
                    // The contact is looked up by the attendee's email address.
                    Uri uri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(attendee.getEmail()));
                    Cursor photo = null;
                    try {
                        // A failing query is ignored and treated like a missing contact.
                        photo = context.getContentResolver().query(uri, new String[]{Data.CONTACT_ID}, null, null, null);
                    } catch (Exception e) {
                    }

                    if (photo != null && photo.moveToFirst()) {
                        photoId = photo.getString(photo.getColumnIndex(Data.CONTACT_ID));
                    } else {
                        photoId = "";
                    }
                    if (photo != null) {
                        photo.close();
                    }
                    InputStream input = null;
                    // An empty photoId means no matching contact, so no photo stream is opened.
                    if (photoId.length() > 0) {
                        try {
                            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(photoId));
                            input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Bitmap photoBitmap = null;
                    if (input != null) {
                        photoBitmap = BitmapFactory.decodeStream(input);
                        try {
                            input.close();
                        } catch (Exception e) {
                        }
                    }
                    if (photoBitmap != null) {
                        i++;
                        // The last slot is kept for the "+N" tile only when there are more
                        // attendees than slots; with 20 slots and 25 attendees, tile 20 is not
                        // placed and the loops end.
                        if (i == maxPhotos * 2 && attendees.size() > maxPhotos * 2) {
                            all = true;
                            break;
                        } else {
                            RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.ongoing_attendee_layout);
                            rv1.setImageViewBitmap(R.id.attendee_photo, photoBitmap);
                            setViewVisibilites(View.VISIBLE, View.GONE, View.GONE, rv1);

                            addStatusLine(photoWidth, heightLine, attendee.getStatus(), statusPaint, rv1);

                            // Tiles with i up to maxPhotos go to the first row, the rest to the
                            // second.
                            int rowLayout = getRowLayout(i, maxPhotos);
                            rv.addView(rowLayout, rv1);
                        }
                    }
                    // no photo available
                    else {
                        // Only the status is kept, as the placeholder needs nothing else.
                        statusCache.add(attendee.getStatus());
                    }
                }
            }

            if (statusCache.size() > 0 && !all) {
                for (int status : statusCache) {
                    if (all) {
                        break;
                    }
                    i++;
                    // Same slot limit as for photo tiles.
                    if (i == maxPhotos * 2 && attendees.size() > maxPhotos * 2) {
                        all = true;
                        break;
                    } else {
                        RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.ongoing_attendee_layout);
                        setViewVisibilites(View.GONE, View.VISIBLE, View.GONE, rv1);
                        if (Build.VERSION.SDK_INT >= 21) {
                            Drawable icon = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.photo_default_light);
                            // On EMUI below Android N the placeholder is drawn white, matching the
                            // other icons.
                            boolean emuiRom = Util.deviceHasEmuiRom() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
                            Bitmap iconBitmap = Util.colorizeDrawable(icon, (emuiRom) ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.icon_color), 0, 0);
                            rv1.setImageViewBitmap(R.id.no_attendee_photo, iconBitmap);
                        }

                        addStatusLine(photoWidth, heightLine, status, statusPaint, rv1);

                        int rowLayout = getRowLayout(i, maxPhotos);
                        rv.addView(rowLayout, rv1);
                    }
                }
            }

            // if both rows of photos are full, show the number of remaining attendees after the last photo
            if (all) {
                RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.ongoing_attendee_layout);
                // Shows how many attendees have no tile; with 20 slots and 25 attendees, 19 tiles
                // are shown and this gives "+6", so 19 plus 6 equals 25.
                rv1.setTextViewText(R.id.more_attendees, "+" + String.valueOf(attendees.size() - i + 1));
                setViewVisibilites(View.GONE, View.GONE, View.VISIBLE, rv1);
                // i is at least 2 * maxPhotos here, so the counter lands in the second row.
                int rowLayout = getRowLayout(i, maxPhotos);
                rv.addView(rowLayout, rv1);
            }

        }
    }

    /**
     * Each attendee tile shows exactly one of three views: the photo, the placeholder icon, or the
     * "+N" counter, in that argument order.
     */
    private static void setViewVisibilites(int v1, int v2, int v3, RemoteViews rv) {
        rv.setViewVisibility(R.id.attendee_photo, v1);
        rv.setViewVisibility(R.id.no_attendee_photo, v2);
        rv.setViewVisibility(R.id.more_attendees, v3);
    }

    /**
     * Maps a 1-based tile count to a row: with 10 tiles per row, tiles 1 to 10 go to row 1 and 11
     * onward to row 2.
     */
    private static int getRowLayout(int i, int maxPhotos) {
        return i <= maxPhotos ? R.id.attendees_layout_row_1 : R.id.attendees_layout_row_2;
    }

    /**
     * Draws a bar as wide as a tile and 2dp high, filled green for accepted, red for declined and
     * gray for any other status.
     */
    private static void addStatusLine(int photoWidth, int heightLine, int status, Paint statusPaint,  RemoteViews rv1) {
        Bitmap line = Bitmap.createBitmap(photoWidth, heightLine, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(line);

        if (status == Attendees.ATTENDEE_STATUS_ACCEPTED) {
            statusPaint.setColor(Color.GREEN);
        } else if (status == Attendees.ATTENDEE_STATUS_DECLINED) {
            statusPaint.setColor(Color.RED);
        } else {
            statusPaint.setColor(Color.GRAY);
        }
        canvas.drawPaint(statusPaint);
        rv1.setImageViewBitmap(R.id.attending_line, line);
    }

    /**
     * Returns the substrings before and after a given substring.
     *
     * Used for adding a time string like "in X min" in the ongoing notification. Given a string
     * "Start in 10 min" and "10", this function will return a String[] with "Start in " at the first
     * position and " min" at the second position.
     *
     * @param time String that should get split or null
     * @param duration needle to be used for splitting the time string
     * @return a String[] containing the pre- and postfix
     */
    private static String[] getPreAndPostFix(String time, String duration) {
        // Both positions stay null when there is no time string, which makes the caller hide both
        // prefix and postfix.
        String[] result = new String[2];
        if (time == null) {
            return result;
        }
        // The duration is the number as text, so the search finds its first occurrence in the
        // formatted string.
        int indexOfDuration = time.indexOf(String.valueOf(duration));

        // special case: time starts with duration (prefix)
        if (indexOfDuration == 0) {
            result[0] = null;
            result[1] = time.substring(duration.length());
        }

        // special case: time ends with duration (postfix)
        else if (indexOfDuration == time.length() - duration.length()) {
            result[0] = time.substring(0, indexOfDuration);
            result[1] = null;
        }

        // duration in the middle of time string
        else {
            result[0] = time.substring(0, indexOfDuration);
            result[1] = time.substring(indexOfDuration + duration.length());
        }

        return result;
    }

    /**
     * Sets an alarm one minute ahead that reruns the refresh, passing the selected event id along
     * when there is one.
     */
    private static void scheduleNextUpdate(Context context, String eventId) {
        // From Android O the alarm goes through OngoingNotificationReceiver as a broadcast;
        // earlier versions start this service directly.
        Intent intent = new Intent(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? OngoingNotificationReceiver.class : OngoingNotificationService.class);
        if (eventId != null) {
            intent.putExtra("selected_event_id", eventId);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each
            // time, so each call replaces the pending alarm instead of adding another.
            PendingIntent pendingIntent = getPendingIntent(context, 555, intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Exact alarms are used only when ReminderService reports they are allowed;
                // otherwise an inexact alarm is set.
                boolean canScheduleExactAlarms = ReminderService.canScheduleExactAlarms(alarmManager);
                try {
                    if (canScheduleExactAlarms) {
                        // RTC alarms do not wake the device; the refresh runs when the device is
                        // next awake.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + 60000, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, pendingIntent);
                    }
                } catch (SecurityException | IllegalStateException e) {
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 60000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, pendingIntent);
            }
        }
    }

    /**
     * Chooses a broadcast PendingIntent from Android O and a service PendingIntent before it, to
     * match the target class picked in scheduleNextUpdate.
     */
    private static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * These strings are set as the intent action, which keeps the request-code-0 PendingIntents
     * below apart; intents with the same action share one PendingIntent whose extras are replaced.
     */
    private static final String COPY_EVENT_ACTION = "custom.intent.action.COPY_EVENT";
    private static final String CREATE_EVENT_ACTION = "custom.intent.action.NEW_EVENT";
    private static final String VIEW_EVENT_ACTION = "custom.intent.action.OPEN_EVENT";
    private static final String FIRST_SETUP_ACTION = "custom.intent.action.OPEN_SETUP";

    /**
     * Builds the activity PendingIntent for one notification action, or returns null for an
     * unknown action or a copy without an entry id.
     */
    private static PendingIntent getActionIntent(Context context, String action, String entryId, long start, long end, boolean isAppointment) {
        Intent intent = null;
        if (action != null && action.equals(COPY_EVENT_ACTION)) {
            if (entryId != null) {
                // The full entry is loaded into NewEditEventActivity's static field when the
                // notification is built, not when the button is tapped, and is overwritten by each
                // refresh.
                NewEditEventActivity.entry = CalendarEntries.loadCompleteEntry(entryId, start, end, context);
                intent = new Intent(context, NewEditEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("editMode", true);
                intent.putExtra("copyMode", true);
            }
        }

        else if (action != null && action.equals(CREATE_EVENT_ACTION)) {
            intent = new Intent(context, NewEditEventActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("pelronor.bizcal.start_from_widget", true);
        }

        else if (action != null && action.equals(VIEW_EVENT_ACTION)) {
            if (entryId != null) {
                if (!isAppointment) {
                    // Tasks are opened through the BizTasks plugin using the original tasks id.
                    intent = BizTasksUtil.getViewTaskIntent(context, entryId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(context, AppointmentViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("pelronor.bizcal.start_from_widget", true);
                    intent.setData(Uri.parse("content://"
                            + "mikado.bizcalpro" + "/" + Long.parseLong(entryId)));
                    intent.putExtra("beginTime", start);
                    intent.putExtra("endTime", end);
                }
            } else {
                // Without an entry id, the day view opens at the start of the day that contains
                // start.
                intent = new Intent(context, DayActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("pelronor.bizcal.start_from_widget", true);
                intent.putExtra("dayStartTime", CalendarUtils.getStartOfDay(start));
            }
        }

        else if (action != null && action.equals(FIRST_SETUP_ACTION)) {
            intent = new Intent(context, OngoingNotificationSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("first_setup", true);
        }

        // Every built intent carries the same entry extras, whatever the action.
        if (intent != null) {
            intent.putExtra("event_id", entryId);
            intent.putExtra("begin_time", start);
            intent.putExtra("end_time", end);
            intent.putExtra("is_calendar_entry", isAppointment);
            intent.setAction(action);
            // FLAG_UPDATE_CURRENT makes a rebuilt notification carry the newest extras for each
            // action.
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return null;
    }

}
