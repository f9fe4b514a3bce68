package host.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar, CalendarContract),
 * with the tables, columns and operations the app uses: calendars, events, instances/when/<begin>/
 * <end>, reminders, attendees, colors and calendar_alerts. Events and alerts are read joined with
 * their calendar's columns. Instances are expanded at each query from the events' DTSTART, DTEND
 * or DURATION, RRULE, RDATE, EXRULE and EXDATE (rules by org.dmfs lib-recur; all-day events in
 * UTC, others in their eventTimezone) for calendars with sync_events set; an exception event
 * (original_id or original_sync_id with originalInstanceTime) replaces its instance of the series
 * and a cancelled one only removes it. As the platform's provider does: sync-adapter URIs
 * (caller_is_syncadapter with account_name and account_type) alone may write _sync_id and dirty,
 * and restrict calendars, events and colors to that account; other event writes set dirty, an
 * insert needs calendar_id, eventTimezone, dtstart and one of dtend and duration; deleting an
 * event that has a _sync_id, other than as sync adapter, only marks it deleted; an eventColor_index
 * takes its color from the account's colors; an attendee row with the calendar owner's address
 * sets the event's selfAttendeeStatus; inserting a reminder row sets the event's hasAlarm and
 * deleting its last one clears it. As the platform's alarm scheduling does, each write to events or
 * reminders recomputes calendar_alerts: instances with a reminder of method alert or default whose
 * alarm time (begin - minutes) lies from two hours ago to a day ahead get a scheduled alert (one per
 * event_id, begin and alarmTime), scheduled alerts whose instance or reminder is gone (a deleted or
 * moved event) are dropped, and each new alarm time gets an AlarmManager alarm that broadcasts
 * EVENT_REMINDER with data content://com.android.calendar/<alarmTime> to whichever app receives it.
 */
public class CalendarProviderStandIn extends SqliteProviderStandIn {

    private static final String CALENDAR_COLUMNS = "account_name, account_type, calendar_displayName, calendar_color, calendar_access_level, visible,"
            + " sync_events, calendar_timezone, ownerAccount";
    private static final String EVENT_COLUMNS = "calendar_id, _sync_id, dirty, deleted, title, eventLocation, description, eventStatus,"
            + " selfAttendeeStatus, dtstart, dtend, eventTimezone, duration, allDay, accessLevel, availability, hasAlarm, hasExtendedProperties, rrule,"
            + " rdate, exrule, exdate, original_id, original_sync_id, originalInstanceTime, originalAllDay, lastDate, hasAttendeeData, guestsCanModify,"
            + " guestsCanInviteOthers, guestsCanSeeGuests, organizer, eventColor, eventColor_index";
    private static final String SELF_ATTENDEE = " ON attendees WHEN NEW.attendeeEmail = (SELECT ownerAccount FROM events_view WHERE _id = NEW.event_id)"
            + " BEGIN UPDATE events SET selfAttendeeStatus = NEW.attendeeStatus WHERE _id = NEW.event_id; END";

    @Override
    protected List<String> tables() {
        return Arrays.asList("calendars", "events", "instances", "reminders", "attendees", "colors", "calendar_alerts");
    }

    /** The columns of a comma-separated list, each taken from the given table. */
    private static String of(String table, String columns) {
        return columns.replaceAll("(\\w+)", table + ".$1");
    }

    @Override
    protected String[] schema() {
        return new String[]{
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, _sync_id TEXT, name TEXT,"
                + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1,"
                + " sync_events INTEGER NOT NULL DEFAULT 0, calendar_timezone TEXT, ownerAccount TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, _sync_id TEXT, dirty INTEGER,"
                + " deleted INTEGER NOT NULL DEFAULT 0, title TEXT, eventLocation TEXT, description TEXT, eventStatus INTEGER,"
                + " selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, duration TEXT,"
                + " allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0,"
                + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT,"
                + " exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
                + " hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0,"
                + " guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, organizer TEXT,"
                + " eventColor INTEGER, eventColor_index TEXT)",
            "CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, attendeeName TEXT, attendeeEmail TEXT,"
                + " attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER)",
            "CREATE TABLE colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, color_type INTEGER, color_index TEXT, color INTEGER)",
            "CREATE TABLE calendar_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, begin INTEGER, end INTEGER, alarmTime INTEGER,"
                + " creationTime INTEGER, receivedTime INTEGER, notifyTime INTEGER, state INTEGER, minutes INTEGER)",
            "CREATE VIEW events_view AS SELECT events._id AS _id, " + of("events", EVENT_COLUMNS) + ", " + of("calendars", CALENDAR_COLUMNS)
                + " FROM events JOIN calendars ON events.calendar_id = calendars._id",
            "CREATE VIEW instances_view AS SELECT instances._id AS _id, instances.event_id, instances.begin, instances.end, "
                + of("e", EVENT_COLUMNS + ", " + CALENDAR_COLUMNS) + " FROM instances JOIN events_view e ON instances.event_id = e._id",
            "CREATE VIEW calendar_alerts_view AS SELECT a._id AS _id, a.event_id, a.begin, a.end, a.alarmTime, a.creationTime, a.receivedTime,"
                + " a.notifyTime, a.state, a.minutes, " + of("e", EVENT_COLUMNS + ", " + CALENDAR_COLUMNS)
                + " FROM calendar_alerts a JOIN events_view e ON a.event_id = e._id",
            "CREATE TRIGGER calendar_cleanup DELETE ON calendars BEGIN DELETE FROM events WHERE calendar_id = OLD._id; END",
            "CREATE TRIGGER event_cleanup DELETE ON events BEGIN DELETE FROM reminders WHERE event_id = OLD._id;"
                + " DELETE FROM attendees WHERE event_id = OLD._id; DELETE FROM calendar_alerts WHERE event_id = OLD._id; END",
            "CREATE TRIGGER self_attendee_insert AFTER INSERT" + SELF_ATTENDEE,
            "CREATE TRIGGER self_attendee_update AFTER UPDATE" + SELF_ATTENDEE,
            "CREATE TRIGGER has_alarm_set AFTER INSERT ON reminders BEGIN UPDATE events SET hasAlarm = 1 WHERE _id = NEW.event_id; END",
            "CREATE TRIGGER has_alarm_clear AFTER DELETE ON reminders WHEN NOT EXISTS (SELECT 1 FROM reminders WHERE event_id = OLD.event_id)"
                + " BEGIN UPDATE events SET hasAlarm = 0 WHERE _id = OLD.event_id; END",
        };
    }

    /** True for a sync-adapter URI, which must name its account. */
    private static boolean syncAdapter(Uri uri) {
        if (!uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)) return false;
        if (TextUtils.isEmpty(uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME))
                || TextUtils.isEmpty(uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE))) {
            throw new IllegalArgumentException("Sync adapters must specify an account and account type: " + uri);
        }
        return true;
    }

    /** The selection of a URI, restricted to the account its parameters name, if it names one. */
    private static Where accountWhere(Uri uri, String table, String selection, String[] selectionArgs) {
        Where w = where(uri, selection, selectionArgs);
        String name = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME);
        String type = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE);
        boolean hasAccount = table.equals("calendars") || table.equals("events") || table.equals("colors");
        return hasAccount && name != null && type != null ? w.and("account_name=? AND account_type=?", name, type) : w;
    }

    /** The values of a write; one that is not a sync adapter's is checked and marked as the platform does. */
    private static ContentValues checked(ContentValues values, boolean sync, boolean event) {
        ContentValues v = new ContentValues(values);
        if (sync) return v;
        for (String column : new String[]{"_sync_id", "dirty"}) {
            if (v.containsKey(column)) throw new IllegalArgumentException("Only the provider may write to " + column);
        }
        if (event) v.put("dirty", 1);
        return v;
    }

    /** Sets eventColor from the eventColor_index of an event in the given calendar. */
    private void colorFromKey(ContentValues v, String calendarId) {
        String key = v.getAsString("eventColor_index");
        if (TextUtils.isEmpty(key)) return;
        try (Cursor c = db.rawQuery("SELECT color FROM colors JOIN calendars USING (account_name, account_type)"
                + " WHERE calendars._id = ? AND color_type = ? AND color_index = ?",
                new String[]{calendarId, String.valueOf(CalendarContract.Colors.TYPE_EVENT), key})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("No event color " + key + " for the account of calendar " + calendarId);
            v.put("eventColor", c.getInt(0));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (!table.equals("instances")) {
            String source = table.equals("events") || table.equals("calendar_alerts") ? table + "_view" : table;
            return select(uri, source, projection, accountWhere(uri, table, selection, selectionArgs), sortOrder);
        }
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 4 || !seg.get(1).equals("when")) throw new IllegalArgumentException("Unknown URI " + uri);
        synchronized (this) {
            expand(Long.parseLong(seg.get(2)), Long.parseLong(seg.get(3)));
            Cursor c = select(uri, "instances_view", projection, new Where(selection, selectionArgs), sortOrder);
            c.getCount();
            return c;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("instances") || uri.getPathSegments().size() > 1) throw new IllegalArgumentException("Cannot insert into " + uri);
        boolean sync = syncAdapter(uri);
        ContentValues v = checked(values, sync, table.equals("events"));
        if (table.equals("events")) {
            if (!sync) {
                for (String column : new String[]{"calendar_id", "eventTimezone", "dtstart"}) {
                    if (TextUtils.isEmpty(v.getAsString(column))) throw new IllegalArgumentException("Event values must include " + column);
                }
                if ((v.getAsLong("dtend") == null) == TextUtils.isEmpty(v.getAsString("duration"))) {
                    throw new IllegalArgumentException("An event needs one of dtend and duration");
                }
            }
            colorFromKey(v, v.getAsString("calendar_id"));
        }
        return inserted(uri, db.insertOrThrow(table, null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table.equals("instances")) throw new IllegalArgumentException("Cannot update " + uri);
        ContentValues v = checked(values, syncAdapter(uri), table.equals("events"));
        Where w = accountWhere(uri, table, selection, selectionArgs);
        if (!table.equals("events")) return changed(uri, db.update(table, v, w.sql, w.args));
        int rows = 0;
        for (String id : ids("events_view", w)) {
            String calendarId = v.containsKey("calendar_id") ? v.getAsString("calendar_id")
                    : DatabaseUtils.stringForQuery(db, "SELECT calendar_id FROM events WHERE _id = ?", new String[]{id});
            colorFromKey(v, calendarId);
            rows += db.update("events", v, "_id=?", new String[]{id});
        }
        return changed(uri, rows);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table.equals("instances")) throw new IllegalArgumentException("Cannot delete from " + uri);
        boolean sync = syncAdapter(uri);
        Where w = accountWhere(uri, table, selection, selectionArgs);
        if (!table.equals("events")) return changed(uri, db.delete(table, w.sql, w.args));
        List<String> ids = ids("events_view", w);
        for (String id : ids) {
            String[] arg = {id};
            try (Cursor c = db.rawQuery("SELECT _sync_id, rrule, rdate FROM events WHERE _id = ?", arg)) {
                if (!c.moveToFirst()) continue;
                boolean local = TextUtils.isEmpty(c.getString(0));
                if (sync || local) {
                    db.delete("events", "_id=?", arg);
                    // a series never synced takes its exceptions with it
                    if (local && !(TextUtils.isEmpty(c.getString(1)) && TextUtils.isEmpty(c.getString(2)))) db.delete("events", "original_id=?", arg);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("deleted", 1);
                    v.put("dirty", 1);
                    db.update("events", v, "_id=?", arg);
                    db.delete("events", "original_id=? AND (_sync_id IS NULL OR _sync_id = '')", arg);
                }
            }
        }
        return changed(uri, ids.size());
    }

    /** A change of events or reminders recomputes the alerts, as the platform's provider does. */
    @Override
    protected int changed(Uri uri, int rows) {
        String table = table(uri);
        if (rows > 0 && (table.equals("events") || table.equals("reminders"))) scheduleAlarms();
        return super.changed(uri, rows);
    }

    private static final String ALARM_TIME = "i.begin - r.minutes * 60000";
    private static final String REMINDED = " FROM instances_view i JOIN reminders r ON r.event_id = i.event_id WHERE r.method IN (0, 1) AND i.visible = 1";

    /** Recomputes the scheduled alerts of the coming day and sets an alarm for each new alarm time. */
    private synchronized void scheduleAlarms() {
        long now = System.currentTimeMillis();
        long start = now - 2 * 3600000L;
        long end = now + 24 * 3600000L;
        long last = end + 60000 * DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(minutes), 0) FROM reminders", null);
        expand(start, last);
        // scheduled alerts (not snoozed ones, which have 0 minutes) of the expanded range whose instance or reminder is gone
        db.delete("calendar_alerts", "state = 0 AND minutes != 0 AND calendar_alerts.end >= ? AND calendar_alerts.begin <= ?"
                + " AND NOT EXISTS (SELECT 1" + REMINDED + " AND i.event_id = calendar_alerts.event_id AND i.begin = calendar_alerts.begin"
                + " AND r.minutes = calendar_alerts.minutes)",
                new String[]{String.valueOf(start), String.valueOf(last)});
        long known = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM calendar_alerts", null);
        db.execSQL("INSERT INTO calendar_alerts (event_id, begin, end, alarmTime, creationTime, receivedTime, notifyTime, state, minutes)"
                + " SELECT i.event_id, i.begin, i.end, " + ALARM_TIME + ", ?, 0, 0, 0, r.minutes" + REMINDED + " AND i.end >= ? AND " + ALARM_TIME
                + " BETWEEN ? AND ? AND NOT EXISTS (SELECT 1 FROM calendar_alerts a WHERE a.event_id = i.event_id AND a.begin = i.begin"
                + " AND a.alarmTime = " + ALARM_TIME + ")", new Object[]{now, now, start, end});
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        try (Cursor c = db.rawQuery("SELECT DISTINCT alarmTime FROM calendar_alerts WHERE _id > ?", new String[]{String.valueOf(known)})) {
            while (c.moveToNext()) {
                Intent reminder = new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + c.getLong(0)));
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getLong(0), PendingIntent.getBroadcast(getContext(), 0, reminder, PendingIntent.FLAG_IMMUTABLE));
            }
        }
    }

    /** Fills the instances table with the instances of all events that overlap begin..end. */
    private void expand(long begin, long end) {
        db.beginTransaction();
        try {
            db.delete("instances", null, null);
            SQLiteStatement add = db.compileStatement("INSERT INTO instances (event_id, begin, end) VALUES (?, ?, ?)");
            // start times that exceptions take out of their series, by series id and by "calendar/sync id"
            Map<String, Set<Long>> replaced = new HashMap<>();
            // exceptions (with an original_id or original_sync_id) come first, so their series find them
            try (Cursor c = db.rawQuery("SELECT _id, _sync_id, calendar_id, original_id, original_sync_id, originalInstanceTime, eventStatus,"
                    + " dtstart, dtend, duration, eventTimezone, allDay, rrule, rdate, exrule, exdate FROM events_view"
                    + " WHERE deleted = 0 AND sync_events != 0 AND dtstart IS NOT NULL ORDER BY original_id IS NULL AND IFNULL(original_sync_id, '') = ''", null)) {
                while (c.moveToNext()) {
                    if (!c.isNull(5)) {
                        if (!c.isNull(3)) replaced.computeIfAbsent(c.getString(3), k -> new HashSet<>()).add(c.getLong(5));
                        if (!TextUtils.isEmpty(c.getString(4))) replaced.computeIfAbsent(c.getString(2) + "/" + c.getString(4), k -> new HashSet<>()).add(c.getLong(5));
                        if (c.getInt(6) == CalendarContract.Events.STATUS_CANCELED) continue;
                    }
                    TimeZone tz = TimeZone.getTimeZone(c.getInt(11) != 0 ? "UTC" : c.isNull(10) ? TimeZone.getDefault().getID() : c.getString(10));
                    long start = c.getLong(7);
                    long length;
                    TreeSet<Long> starts = new TreeSet<>();
                    try {
                        length = !TextUtils.isEmpty(c.getString(9)) ? duration(c.getString(9)) : c.isNull(8) ? 0 : c.getLong(8) - start;
                        if (TextUtils.isEmpty(c.getString(12)) && TextUtils.isEmpty(c.getString(13))) {
                            starts.add(start);
                        } else {
                            Set<Long> excluded = new HashSet<>();
                            rule(starts, c.getString(12), start, tz, end);
                            dates(starts, c.getString(13), tz);
                            rule(excluded, c.getString(14), start, tz, end);
                            dates(excluded, c.getString(15), tz);
                            for (String series : new String[]{c.getString(0), TextUtils.isEmpty(c.getString(1)) ? null : c.getString(2) + "/" + c.getString(1)}) {
                                if (series != null && replaced.containsKey(series)) excluded.addAll(replaced.get(series));
                            }
                            starts.removeAll(excluded);
                        }
                    } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
                        continue; // an event whose duration or recurrence cannot be read has no instances
                    }
                    for (long s : starts) {
                        if (s > end || s + length < begin) continue;
                        add.bindLong(1, c.getLong(0));
                        add.bindLong(2, s);
                        add.bindLong(3, s + length);
                        add.executeInsert();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Adds the start times of the rules (one per line) up to the end of the range. */
    private static void rule(Set<Long> out, String rules, long start, TimeZone tz, long end) throws InvalidRecurrenceRuleException {
        if (TextUtils.isEmpty(rules)) return;
        for (String rule : rules.split("\n")) {
            RecurrenceRuleIterator it = new RecurrenceRule(rule.trim(), RecurrenceRule.RfcMode.RFC2445_LAX).iterator(start, tz);
            while (it.hasNext()) {
                long t = it.nextMillis();
                if (t > end) break;
                out.add(t);
            }
        }
    }

    /** Adds the times of an RDATE or EXDATE value: lines of "[zone;]time,time,...". */
    private static void dates(Set<Long> out, String value, TimeZone tz) {
        if (TextUtils.isEmpty(value)) return;
        for (String line : value.split("\n")) {
            int zone = line.indexOf(';');
            TimeZone z = zone < 0 ? tz : TimeZone.getTimeZone(line.substring(0, zone));
            for (String time : line.substring(zone + 1).split(",")) {
                if (!time.trim().isEmpty()) out.add(DateTime.parse(z, time.trim()).getTimestamp());
            }
        }
    }

    private static final Pattern DURATION = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /** Milliseconds of an RFC 2445 duration such as P1D, PT1H30M or P5400S. */
    private static long duration(String value) {
        Matcher m = DURATION.matcher(value.trim());
        if (!m.matches()) throw new IllegalArgumentException("Bad duration " + value);
        long seconds = 0;
        long[] unit = {604800, 86400, 3600, 60, 1};
        for (int i = 0; i < unit.length; i++) {
            if (m.group(i + 2) != null) seconds += unit[i] * Long.parseLong(m.group(i + 2));
        }
        return ("-".equals(m.group(1)) ? -seconds : seconds) * 1000;
    }
}
