/*
 * Shows one calendar event in detail and offers actions on it: edit, copy, delete, share, mail
 * replies, an attendance answer, reminders and problem reports. onCreate picks a layout. When
 * started with a data URI it loads the event itself; otherwise it uses the static entry set by the
 * caller. init then fills every section from that entry. Because entry is static, it also carries
 * the event to NewEditEventActivity and to the fresh instance started after an attendance change.
 * Reminder edits live in reminderHandler and are written back in onPause unless doNotSaveReminders
 * is set.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import pelronor.bizcal.CollapsableView.CollapsableViewHandler;
import pelronor.bizcal.Reminder.Edit.ReminderEditHandler;
import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.AdsUtil;
import pelronor.bizcal.util.PermissionUtils;
import pelronor.bizcal.util.Util;

public class AppointmentViewActivity extends ThemeActivity implements ActionButtonListener {

	/**
	 * The text that init puts in entryTime and entryDate is read back later by convertEventToText,
	 * sendSMS and the mail-all button. Changing how init formats them changes the shared and
	 * mailed text too.
	 */
	private TextView entryTime;
	private TextView entryDate;
	private TextView entryDescription;
	/**
	 * Attendee row of the own account, but only when that account attends and is not the
	 * organizer. A non-null value turns on the attendance radio group. init sets it, and so does
	 * convertEventToText.
	 */
	private Attendee selfAttendee = null;
	/**
	 * Static so that a caller, or a relaunched instance of this activity, can hand the event over
	 * without an intent. It is null when nothing was set or loading failed, and init then closes
	 * the activity.
	 */
	public static CalendarEntry entry;
	/**
	 * Contact id and lookup key of the organizer from the Contacts provider. Both are reset to
	 * empty strings before each lookup, so empty means no matching contact or no contacts
	 * permission.
	 */
	private String org_id;
	private String org_key;
	/**
	 * Lookup key and id of the contact named in the description's linked-contact marker. They are
	 * used by the linked-contact click listener to build a lookup URI.
	 */
	private String linked_contact_key;
	private long linked_contact_id;
	ActionbarHandler actionbar;
	/**
	 * True only when onCreate found a data URI in the intent. finishActivity then opens the day
	 * view, and onBackPressed may show an interstitial.
	 */
	private boolean called_external;
	/**
	 * Duration of the tap highlight on contact rows before the background color is restored.
	 */
	private final int FEEDBACK_TIME = 150;//ms
	/**
	 * Set from the theme attributes color_foreground and color_background, but only inside the
	 * linked-contact block of init. Otherwise both keep the field default 0 when the organizer and
	 * attendee rows flash.
	 */
	private int backgroundColor;
	private int hoverColor;
	private Resources.Theme theme;
	/**
	 * Number of configuration changes survived, passed through onRetainNonConfigurationInstance.
	 * It is 0 on a fresh start and is handed to ReminderEditHandler.
	 */
	private Integer orientation_changes_count = 0;
	/**
	 * A reused buffer for theme attribute lookups; each resolveAttribute call overwrites it.
	 */
	private TypedValue styleID = new TypedValue();
	/**
	 * Attendance status requested by the starting intent's "attendeeStatus" extra. -1 means none;
	 * any other value is written to the provider once init finds selfAttendee.
	 */
	private int desiredAttendeeStatus = -1;
    private ReminderEditHandler reminderHandler;
    /**
     * When true, onPause skips saving reminders. It is reset to false on each onResume.
     */
    private boolean doNotSaveReminders;
    /**
     * Default time zone captured in onCreate. onResume closes the view when the zone has changed
     * since then.
     */
    private TimeZone currentTimeZone;
    /**
     * Remembered because init's posted runnable picks the body view id by comparing against the
     * plain layout.
     */
    private int layoutResId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Runs before the base class receives the layout, since window features have to be
        // requested before any content is added to the window.
        GeneralActionbar.prepareWindowFeatures(this);

        // Scroll mode 0 always uses the plain layout, and mode 2 uses it only in portrait. Any
        // other nonzero mode, or mode 2 in landscape, uses the layout that scrolls header and body
        // together. For example, mode 2 on a portrait screen gives appointment_view_activity.
        int scroll_mode = Settings.getInstance(this).getScrollModeEvent();

        if (scroll_mode != 0 && (scroll_mode != 2 || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
            layoutResId = R.layout.appointment_view_activity_scroll_complete;
        }
        else {
            layoutResId = R.layout.appointment_view_activity;
        }

		super.onCreate(savedInstanceState, layoutResId, 2);

        actionbar = new ActionbarHandler(this, 4, false);
        actionbar.setTitle(" ");
        actionbar.showHomeAsUpIndicator();

		// A data URI means the event was opened from outside the app's own screens. The event is
		// then loaded here from the URI's last path segment, instead of being taken from the
		// static entry.
		Intent i = getIntent();
		Uri d = i != null ? i.getData() : null;
		if (d != null && d.getLastPathSegment() != null) {
	        Bundle bundle = i.getExtras();
			// The default instance window runs from ten years before now to ten years after:
			// subtract 10 years, then add 20 to the same calendar.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -10);
			long startDate = cal.getTimeInMillis();
			cal.add(Calendar.YEAR, 20);
			long endDate = cal.getTimeInMillis();
			// The beginTime and endTime extras narrow the window to a specific instance.
			// attendeeStatus can preselect an attendance answer.
			if (bundle != null) {
				startDate = bundle.getLong("beginTime", startDate);
				endDate = bundle.getLong("endTime", endDate);
	            desiredAttendeeStatus = bundle.getInt("attendeeStatus", -1);
			}
			entry = CalendarEntries.loadCompleteEntry(d.getLastPathSegment(), startDate, endDate, this);
	        called_external = true;
		} else {
			called_external = false;
		}
        // Saved so onResume can detect a time zone change while the screen was in the background.
        currentTimeZone = Calendar.getInstance().getTimeZone();
		this.init();
	}

	private void init() {
        // Only used to step the end of a multi-day all-day event back by one day.
        Calendar cal = Calendar.getInstance();

        if(entry != null) {

            final Settings settings = Settings.getInstance(context);

            // An entry from an external start was already loaded complete in onCreate. One handed
            // over through the static field still needs its details loaded here.
            if(!called_external) entry = CalendarEntries.loadEntryDetails(entry, context);

            TextView textViewTitle = (TextView) findViewById(R.id.entryTitle);
            // Font settings are percentages of the layout's text size. For example, 120 on a 40px
            // title gives 40 * 120 / 100 = 48px. The value 100 leaves the size untouched.
            if (settings.getFontEventTitle() != 100) {
                textViewTitle.getPaint().setTextSize(textViewTitle.getPaint().getTextSize() * settings.getFontEventTitle() / 100);
            }
            textViewTitle.setText(entry.getTitle());

            entryTime = (TextView) findViewById(R.id.entryTime);
            if (settings.getFontEventTime() != 100) {
                entryTime.getPaint().setTextSize(entryTime.getPaint().getTextSize() * settings.getFontEventTime() / 100);
            }

            entryDate = (TextView) findViewById(R.id.entryDate);
            if (settings.getFontEventDate() != 100) {
                entryDate.getPaint().setTextSize(entryDate.getPaint().getTextSize() * settings.getFontEventDate() / 100);
            }

            long begin = entry.getBegin();
            long end = entry.getEnd();
            // Same-day events show the date in format 2, plus either the instance's time string or
            // the all-day label.
            if (CalendarUtils.isSameDay(begin, end)) {
                entryDate.setText(CalendarUtils.getDateAsString(begin,
                        2, context));
                if (!entry.getAllDayFlag()) {
                    entryTime.setText(entry.getTimeString(1, begin, Settings.getInstance(context).getTimeFormat()));
                } else {
                    entryTime.setText((context.getString(R.string.allday)));
                }
            } else {
                // All-day events that span days show only dates, because the end is the exclusive
                // midnight after the last day.
                if (entry.getAllDayFlag()) {
                    entryTime.setText(context.getString(R.string.allday));

                    // Anything shorter than 26 hours counts as a single day, which allows for 23-
                    // or 25-hour days around DST changes. For example, Mon 00:00 to Tue 00:00 is
                    // 24h and shows just Monday. Mon 00:00 to Thu 00:00 shows "Mon - Wed", because
                    // the end is moved back one day.
                    long range = end - begin;
                    if (range < 26 * 60 * 60 * 1000) {
                        String st = CalendarUtils.getDateAsString(begin,
                                2, context);
                        entryDate.setText(st);
                    } else {
                        String st = CalendarUtils.getDateAsString(begin,
                                1, context);
                        cal.setTimeInMillis(end);
                        cal.add(Calendar.DAY_OF_YEAR, -1);
                        String et = CalendarUtils.getDateAsString(cal
                                .getTimeInMillis(), 1, context);
                        entryDate.setText(st + " - " + et);
                    }
                } else {
                    // Timed events over several days put start and end times with their dates into
                    // entryTime, and entryDate is hidden.
                    String st = entry.getTimeString(0, begin, Settings.getInstance(context).getTimeFormat()) + " "
                            + CalendarUtils.getDateAsString(begin,
                            1, context);
                    String et = entry.getTimeString(2, end, Settings.getInstance(context).getTimeFormat()) + " "
                            + CalendarUtils.getDateAsString(end,
                            1, context);

                    entryTime.setText(st + " - " + et);
                    entryDate.setVisibility(View.GONE);
                }
            }

            // The repeat rule line is scaled by the date font setting, not by a separate setting.
            TextView rrule = (TextView) findViewById(R.id.repeatRule);
            if (settings.getFontEventDate() != 100) {
                rrule.getPaint().setTextSize(rrule.getPaint().getTextSize() * settings.getFontEventDate() / 100);
            }

            String rule = entry.getRrule();
            // getRuleDescription returns an empty string for unknown frequencies, and the rule
            // line is then hidden like for a non-repeating event.
            String ruleNice = rule != null ? getRuleDescription(rule, context) : "";
            if (ruleNice.length() > 0) {
                rrule.setText(ruleNice);
            } else {
                rrule.setVisibility(View.GONE);
            }

            // Blank or null locations hide the whole location row. Otherwise the map icon opens
            // openMap with the location text.
            if (entry.getLocation() == null
                    || entry.getLocation().trim().length() == 0) {
                findViewById(R.id.entryLocationLayout).setVisibility(View.GONE);
            } else {
                TextView textViewLocation = (TextView) findViewById(R.id.entryLocation);
                if (settings.getFontEventLocation() != 100) {
                    textViewLocation.getPaint().setTextSize(textViewLocation.getPaint().getTextSize() * settings.getFontEventLocation() / 100);
                }
                textViewLocation.setText(entry.getLocation() + " ");
                findViewById(R.id.entryLocationImage).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openMap();
                    }
                });
            }
            entryDescription = (TextView) findViewById(R.id.entryDescription);
            if (settings.getFontEventDescription() != 100) {
                entryDescription.getPaint().setTextSize(entryDescription.getPaint().getTextSize() * settings.getFontEventDescription() / 100);
            }
            // With no description there can be no linked-contact marker, so both views are hidden.
            if (entry.getDescription() == null || entry.getDescription().length() <= 0) {
                entryDescription.setVisibility(View.GONE);
                findViewById(R.id.linkedContactGeneralLayout).setVisibility(View.GONE);
            } else {
                String description = entry.getDescription();
                // The description may contain "<linked_to_message> Name [ID n]". The name and id
                // are cut out, and the visible text is what came before the marker plus what
                // followed the "]". For example, "Notes <marker> Ann [ID 42] later" gives name
                // "Ann", link_id 42 and the text "Notes  later". A missing "[ID" or "]", or a
                // non-numeric id, throws and hides the linked-contact layout.
                int start = description.indexOf(getString(R.string.linked_to_message));
                if (start != -1) {
                    try {
                        description = description.substring(start);
                        start = description.indexOf("[ID");
                        final String name = description.substring(getString(R.string.linked_to_message).length(), start).trim();
                        description = description.substring(start);
                        start = description.indexOf("]");
                        // Skips the three characters "[ID", so "[ID 42]" parses " 42", trimmed to
                        // 42.
                        final int link_id = Integer.parseInt(description.substring(3, start).trim());
                        description = description.substring(start);
                        start = entry.getDescription().indexOf(getString(R.string.linked_to_message));
                        // A marker at index 0 leaves no prefix text.
                        String start_desc = (start > 0) ? entry.getDescription().substring(0, start) : "";
                        // The text still starts with "]", so only a length above 1 has something
                        // after the marker block.
                        description = (description.length() > 1) ? start_desc + description.substring(1) : start_desc;
                        description = description.trim();
                        if (description.length() == 0)
                            entryDescription.setVisibility(View.GONE);
                        final LinearLayout linkedContactLayout = (LinearLayout) findViewById(R.id.linkedContactLayout);
                        TextView linkedContactText = (TextView) findViewById(R.id.linkedContactTextView);
                        if (settings.getFontEventInformation() != 100) {
                            linkedContactText.getPaint().setTextSize(linkedContactText.getPaint().getTextSize() * settings.getFontEventInformation() / 100);
                        }
                        findViewById(R.id.linkedContactGeneralLayout).setVisibility(View.VISIBLE);
                        Uri uriPhone = ContactsContract.Contacts.CONTENT_URI;
                        Uri photoUri = ContentUris.withAppendedId(uriPhone, link_id);

                        // Without contacts permission the cursor stays null, and the id and key
                        // keep their defaults.
                        Cursor cur = PermissionUtils.hasPermission(this, PermissionUtils.CONTACT_PERMISSIONS) ?
                                getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)
                                : null;

                        // Reset so a failed lookup leaves an empty key. The click listener then
                        // does nothing in quick-contact mode and falls back to openContact in the
                        // other mode.
                        linked_contact_key = "";
                        if (cur != null && cur.moveToFirst()) {
                            linked_contact_id = Long.parseLong(cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));
                            linked_contact_key = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        }
                        if (cur != null) {
                            cur.close();
                        }
                        InputStream input = null;
                        Bitmap photo = null;
                        try {
                            photoUri = ContentUris.withAppendedId(uriPhone, link_id);
                            input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), photoUri);

                            photo = input != null ? BitmapFactory.decodeStream(input) : null;
                            if (input != null) input.close();

                        } catch (Exception e) {
                        }
                        QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.linked_contact_badge);
                        badge.assignContactUri(photoUri);
                        badge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
                        if (photo != null)
                            badge.setImageBitmap(photo);
                        theme = getTheme();
                        hoverColor = getResources().getColor(R.color.blue_navi);
                        backgroundColor = 0;
                        if (theme.resolveAttribute(R.attr.color_foreground, styleID, true)) {
                            hoverColor = styleID.data;
                        }
                        if (theme.resolveAttribute(R.attr.color_background, styleID, true)) {
                            backgroundColor = styleID.data;
                        }
                        // Flashes hoverColor on the row for FEEDBACK_TIME ms. Tap mode 0 shows the
                        // quick-contact window from the lookup URI "key/id". Any other mode opens
                        // the contacts app on the id parsed from the description.
                        final OnClickListener linkedContactClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                linkedContactLayout.setBackgroundColor(hoverColor);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        linkedContactLayout.setBackgroundColor(backgroundColor);
                                    }
                                }, FEEDBACK_TIME);
                                if(settings.getTapOnContactName()==0) {
                                    try {
                                        if (linked_contact_key != null && linked_contact_key.length() > 0) {
                                            Uri linked_contact_uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, linked_contact_key + "/" + linked_contact_id);
                                            ContactsContract.QuickContact.showQuickContact(context, linkedContactLayout, linked_contact_uri, ContactsContract.QuickContact.MODE_MEDIUM, null);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                else {
                                    openContact(link_id);
                                }
                            }
                        };
                        linkedContactText.setText(name);
                        // When a lookup key was found, the badge keeps the click handling that
                        // assignContactUri gave it. Only badges without a key get the shared
                        // listener.
                        if (linked_contact_key == null || linked_contact_key.length() == 0) {
                            badge.setOnClickListener(linkedContactClickListener);
                        }
                        linkedContactText.setOnClickListener(linkedContactClickListener);
                        linkedContactLayout.setOnClickListener(linkedContactClickListener);
                    } catch (Exception e) {
                        findViewById(R.id.linkedContactGeneralLayout).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.linkedContactGeneralLayout).setVisibility(View.GONE);
                }
                // The HTML check and link spans come from fromHtmlDescription. LinkMovementMethod
                // is what makes the resulting URL spans react to taps.
                entryDescription.setText(fromHtmlDescription(description.trim(), true));
                entryDescription.setClickable(true);
                entryDescription.setMovementMethod(LinkMovementMethod.getInstance());
            }

		// Posted so it runs after layout, when the description's height is known.
		// isCollapseSensefull returns -1 when the description is not collapsed; any other value is
		// passed on to applyCollapseListener.
		if(entryDescription.getVisibility()== View.VISIBLE) {
			entryDescription.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                    View appointmentViewBody = layoutResId == R.layout.appointment_view_activity ? findViewById(R.id.appointment_view_body) : findViewById(R.id.appointment_view_body_and_header);
                    int mvl = CollapsableViewHandler.isCollapseSensefull(entryDescription, scrollView, appointmentViewBody);
                    if (mvl != -1)
                        CollapsableViewHandler.applyCollapseListener((ViewGroup) findViewById(R.id.entryDescriptionLayout), entryDescription, mvl, (ViewGroup) findViewById(R.id.collapseExpand), settings.getCollapseDescription());
                }
            });
		}

        TextView textViewCalendar = (TextView) findViewById(R.id.entryCalendarName);
        // The calendar's color becomes the background of its name label.
        textViewCalendar.setBackgroundColor(entry.getColor());
        if (settings.getFontEventInformation() != 100) {
            textViewCalendar.getPaint().setTextSize(textViewCalendar.getPaint().getTextSize() * settings.getFontEventInformation() / 100);
        }
        textViewCalendar.setText(entry.getCalendarName());
        // getLastNonConfigurationInstance returns the count retained by
        // onRetainNonConfigurationInstance, or null on a fresh start. For example, after two
        // rotations it reads 1 and becomes 2.
        orientation_changes_count = (Integer)getLastNonConfigurationInstance();
        if(orientation_changes_count == null) orientation_changes_count = 0;
        else orientation_changes_count++;

        // The own calendar is found by id among the loaded calendars. Its sync account type
        // decides whether ReminderEditHandler is told that it is a Google calendar; the loop stops
        // at the first id match.
        boolean google_calendar = false;
        ArrayList<CalendarClass> all_cal = CalendarEntries.loadCalendar(context, true, false, false);
        for (CalendarClass c : all_cal) {
            if (c.getID().equals(entry.getCalendarId())) {
                if (c.getSyncAccountType().equals("com.google")) {
                    google_calendar = true;
                }
                break;
            }
        }
        ViewGroup v_alarms = (ViewGroup)findViewById(R.id.alarmsLayout);
        // The handler gets the read-only flag, the current alarms, the rotation count, the Google
        // flag, and whether the event's calendar id equals birthday.getCalID().
        reminderHandler = new ReminderEditHandler(this, v_alarms, entry.isReadOnly(), entry.getAlarmMinutes(), orientation_changes_count, google_calendar, entry.getCalendarId().equals(String.valueOf(birthday.getCalID())));

        final LinearLayout attendeeLayout = (LinearLayout) findViewById(R.id.attendeeLayout);
        final LinearLayout organizerLayout = (LinearLayout) findViewById(R.id.organizerLayout);
        final LinearLayout selfAttendeeLayout = (LinearLayout) findViewById(R.id.selfAttendeeLayout);
        final LinearLayout mailAttendeesLayout = (LinearLayout) findViewById(R.id.mailAttendeesLayout);

        // All four attendee sections are hidden only when the entry has no attendee data and the
        // list is also empty.
        if (!entry.hasAttendeeData() && entry.getAttendees().size() <= 0) {
            attendeeLayout.setVisibility(View.GONE);
            organizerLayout.setVisibility(View.GONE);
            selfAttendeeLayout.setVisibility(View.GONE);
            mailAttendeesLayout.setVisibility(View.GONE);
            findViewById(R.id.allAttendeesLayout).setVisibility(View.GONE);
        } else {

            // true when the own account attends but is not the organizer
            boolean self_attendee_found = false;
            boolean organizer_found = false;

            // The loop stops at the own account's row, so organizer_found only reflects attendees
            // before that row. Any exception, such as a null email or organizer, skips that
            // attendee.
            for (Attendee a : entry.getAttendees()) {
                try {
                    if(a.getEmail().equals(entry.getOrganizer()))
                        organizer_found = true;
                    if (a.getEmail().equals(entry.getAccountName())) {
                        self_attendee_found = !entry.getOrganizer().equals(a.getEmail());
                        if(self_attendee_found)
                        selfAttendee = a;
                        break;
                    }
                } catch (Exception e) {
                }
            }

            // && binds tighter than ||. The organizer block shows when the own account attends as
            // a non-organizer, or when a non-null organizer other than the own account is missing
            // from the attendee list. For example, organizer x@, own account y@ and attendees only
            // z@ gives a visible block.
            if (self_attendee_found || !organizer_found && entry.getOrganizer() != null && !entry.getOrganizer().equals(entry.getAccountName())) {
                TextView textViewOrganizer = (TextView) findViewById(R.id.entryOrganizer);
                if (settings.getFontEventInformation() != 100) {
                    textViewOrganizer.getPaint().setTextSize(textViewOrganizer.getPaint().getTextSize() * settings.getFontEventInformation() / 100);
                }

                // The contact is looked up by email address. The first matching row supplies the
                // id, display name and lookup key.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(entry.getOrganizer()));

                Cursor cur = PermissionUtils.hasPermission(this, PermissionUtils.CONTACT_PERMISSIONS) ?
                        getContentResolver().query(lookupUri,
                                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY}, null, null, null)
                        : null;

                String organizer_name = "";
                org_id = "";
                org_key = "";
                if (cur != null && cur.moveToFirst()) {
                    org_id = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    organizer_name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    org_key = cur.getString(cur.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                }
                if (cur != null) {
                    cur.close();
                }


                InputStream input = null;
                Bitmap photo = null;
                try {
                    // A photo is only loaded for a matched contact. A stream or decode failure
                    // just leaves the default badge image.
                    if (org_id.length() > 0) {
                        Uri uriPhone = ContactsContract.Contacts.CONTENT_URI;
                        Uri photoUri = ContentUris.withAppendedId(uriPhone, Long.parseLong(org_id));
                        input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), photoUri);

                        photo = input != null ? BitmapFactory.decodeStream(input) : null;
                        if (input != null) input.close();
                    }
                } catch (Exception e) {
                }

                // Falls back to the organizer's raw email when no contact display name was found.
                textViewOrganizer.setText((organizer_name != null
                        && organizer_name.length() > 0 ? getString(R.string.organizer) + ": " + organizer_name
                        : getString(R.string.organizer) + ": "
                        + entry.getOrganizer()));
                QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.org_badge);
                badge.assignContactFromEmail(entry.getOrganizer(), true);
                badge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
                if (photo != null)
                    badge.setImageBitmap(photo);

                // Tap mode 0 shows the quick-contact window when a lookup key exists, and
                // otherwise opens an email chooser to the organizer. Other modes open the contact
                // by id, or the email chooser when no id matched. A non-numeric id throws inside
                // the try and the tap does nothing.
                final OnClickListener organizerClickListener = new OnClickListener() {
                    public void onClick(View v) {
                        organizerLayout.setBackgroundColor(hoverColor);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                organizerLayout.setBackgroundColor(backgroundColor);
                            }
                        }, FEEDBACK_TIME);
                        int option = settings.getTapOnContactName();
                        try{
                            if(option==0) {
                                if(org_key!=null && org_key.length()>0) {
                                    Uri organizer_uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, org_key + "/" + org_id);
                                    ContactsContract.QuickContact.showQuickContact(context, organizerLayout, organizer_uri, ContactsContract.QuickContact.MODE_MEDIUM, null);
                                } else {
                                    attendeeAction(entry.getOrganizer());
                                }
                            }
                            else {
                                if(org_id.length()>0) {
                                    openContact(Integer.parseInt(org_id));
                                }
                                else {
                                    attendeeAction(entry.getOrganizer());
                                }
                            }
                        }
                        catch(Exception e) {
                        }
                    }
                };
                // Like the linked contact, a matched badge keeps its own handling from
                // assignContactFromEmail.
                if(org_id.length()==0) {
                    badge.setOnClickListener(organizerClickListener);
                }
                textViewOrganizer.setOnClickListener(organizerClickListener);
                organizerLayout.setOnClickListener(organizerClickListener);

                // A requested status from the intent is written first, so the radio group below
                // already shows it.
                if (selfAttendee != null) {
                    if (desiredAttendeeStatus != -1) {
                        selfAttendee.setStatus(desiredAttendeeStatus);
                        saveSelfAttendeeStatus();
                    }
                    RadioGroup attendingRadioGroup = (RadioGroup) findViewById(R.id.attendingRadioGroup);

                    // The provider's attendance codes 1, 2 and 4 are accepted, declined and
                    // tentative. 0 or 3 (invited) leave no button checked.
                    switch (selfAttendee.getStatus()) {
                        case (1): {
                            attendingRadioGroup.check(R.id.attending_yes);
                            break;
                        }
                        case (2): {
                            attendingRadioGroup.check(R.id.attending_no);
                            break;
                        }
                        case (4): {
                            attendingRadioGroup.check(R.id.attending_maybe);
                            break;
                        }
                    }
                    // The listener is attached after the initial check, so setting the saved
                    // status does not trigger attendingItemSelected and a relaunch.
                    attendingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            attendingItemSelected(checkedId);
                        }
                    });
                }
            } else {
                organizerLayout.setVisibility(View.GONE);
                selfAttendeeLayout.setVisibility(View.GONE);
            }
            // Rows are built for every attendee except the own account. The own account also gets
            // a row when it attends as a non-organizer.
            int number_of_attendees = 0;
            for (Attendee a : entry.getAttendees()) {
                if (!a.getEmail().equals(entry.getAccountName()) || self_attendee_found) {
                    InputStream input = null;
                    Bitmap photo = null;
                    Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(a.getEmail()));

                    Cursor cur = PermissionUtils.hasPermission(this, PermissionUtils.CONTACT_PERMISSIONS) ? getContentResolver().query(lookupUri,
                            new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY}, null, null, null)
                            : null;

                    String name = "";
                    String contact_id = "";
                    String key = "";
                    if (cur != null && cur.moveToFirst()) {
                        contact_id = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        key = cur.getString(cur.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                        // A null lookup key becomes "" so the content description and the
                        // listener's emptiness checks stay consistent.
                        key = key == null ? "" : key;
                    }
                    if (cur != null) {
                        cur.close();
                    }

                    try {
                        if (contact_id.length() > 0) {
                            Uri uriPhone = ContactsContract.Contacts.CONTENT_URI;
                            Uri photoUri = ContentUris.withAppendedId(uriPhone, Long.parseLong(contact_id));
                            input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), photoUri);

                            photo = input != null ? BitmapFactory.decodeStream(input) : null;
                            if (input != null) input.close();
                        }
                    } catch (Exception e) {
                    }

                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View attendee = vi.inflate(R.layout.attendee_layout, null);
                    final LinearLayout attendeeLine = (LinearLayout)attendee.findViewById(R.id.attendeeLine);
                    TextView attendeeView = (TextView) attendee.findViewById(R.id.entryAttendee);
                    if (settings.getFontEventInformation() != 100) {
                        attendeeView.getPaint().setTextSize(attendeeView.getPaint().getTextSize() * settings.getFontEventInformation() / 100);
                    }
                    // the contact's display name is only used when the attendee has no usable name
                    String attendeeName = a.getName();
                    if (attendeeName != null && attendeeName.length() != 0 && !attendeeName.contains("@") || name == null || name.length() <= 0) {
                        name = attendeeName;
                    }
                    name = name == null || name.length() == 0 ? a.getEmail() : name;
                    if (name != null) {
                        name = name.replace("\"", "");
                    }

                    attendeeView.setText(name);
                    ImageView attendingStatusImage = null;

                    // Codes 3 (invited) and 4 (tentative) share the "perhaps" icon. Any other
                    // status shows no icon.
                    switch (a.getStatus()) {
                        case (1): {
                            attendingStatusImage = (ImageView) attendee.findViewById(R.id.invitationAcceptedImage_yes);
                            break;
                        }
                        case (2): {
                            attendingStatusImage = (ImageView) attendee.findViewById(R.id.invitationAcceptedImage_no);
                            break;
                        }
                        case (3): {
                            attendingStatusImage = (ImageView) attendee.findViewById(R.id.invitationAcceptedImage_perhaps);
                            break;
                        }
                        case (4): {
                            attendingStatusImage = (ImageView) attendee.findViewById(R.id.invitationAcceptedImage_perhaps);
                            break;
                        }
                    }
                    if (attendingStatusImage != null) {
                        attendingStatusImage.setVisibility(View.VISIBLE);
                    }

                    // The email, lookup key and contact id travel to the click listener in the
                    // view's content description. The badge only carries "email, ", so a badge tap
                    // parses an empty key and id and ends in the email chooser.
                    attendeeView.setContentDescription(a.getEmail() + ", " + key + ", " + contact_id);
                    attendeeLine.setContentDescription(a.getEmail() + ", " + key + ", " + contact_id);
                    QuickContactBadge badge = (QuickContactBadge) attendee.findViewById(R.id.badge);

                    badge.assignContactFromEmail(a.getEmail(), true);
                    badge.setContentDescription(a.getEmail() + ", ");
                    badge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
                    if (photo != null) {
                        badge.setImageBitmap(photo);
                    }

                    final OnClickListener attendeeClickListener = new OnClickListener() {
                        public void onClick(View v) {
                            attendeeLine.setBackgroundColor(hoverColor);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    attendeeLine.setBackgroundColor(backgroundColor);
                                }
                            }, FEEDBACK_TIME);
                            // content description is "email, lookup key, contact id"
                            String attendee = (String) v.getContentDescription();
                            String key = attendee.substring(attendee.indexOf(",") + 1).trim();
                            String contact_id = "";
                            if (key.contains(",")) {
                                contact_id = key.substring(key.indexOf(",") + 1).trim();
                                key = key.substring(0, key.indexOf(",")).trim();
                            }
                            int option = settings.getTapOnContactName();
                            try {
                                if(option==0) {
                                    if (key.length() > 0) {
                                        Uri lookupName = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key + "/" + contact_id);
                                        ContactsContract.QuickContact.showQuickContact(context, attendeeLine, lookupName, ContactsContract.QuickContact.MODE_MEDIUM, null);
                                    } else {
                                        String address = attendee.substring(0, attendee.indexOf(",")).trim();
                                        attendeeAction(address);
                                    }
                                }
                                else {
                                    if(contact_id.length()>0) {
                                        openContact(Integer.parseInt(contact_id));
                                    }
                                    else {
                                        String address = attendee.substring(0, attendee.indexOf(",")).trim();
                                        attendeeAction(address);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    };
                    // Badges of matched contacts keep their own quick-contact handling.
                    if(contact_id.length()==0) {
                        badge.setOnClickListener(attendeeClickListener);
                    }
                    attendeeView.setOnClickListener(attendeeClickListener);
                    attendeeLine.setOnClickListener(attendeeClickListener);
                    attendeeLayout.addView(attendee);
                    number_of_attendees++;
                }
            }
            // When every attendee was skipped, for example when only the own account is listed,
            // the attendee, attendance and mail sections are hidden.
            if(number_of_attendees==0) {
                attendeeLayout.setVisibility(View.GONE);
                selfAttendeeLayout.setVisibility(View.GONE);
                mailAttendeesLayout.setVisibility(View.GONE);
                findViewById(R.id.allAttendeesLayout).setVisibility(View.GONE);
            }
            else {
                // In ad mode the mail-all-attendees link is hidden.
                if(Settings.getAdMode()) {
                    mailAttendeesLayout.setVisibility(View.GONE);
                }
                else {
                    SpannableString content = new SpannableString(getString(R.string.mail_all_attendees));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    TextView textView = (TextView)findViewById(R.id.mail_all_attendees_text_view);
                    textView.setText(content);
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the time text already shown on screen, and finish is false so
                            // this view stays open after the mail chooser.
                            writeMailToAllAttendees(AppointmentViewActivity.this, entryTime.getText().toString(), entry, false);
                        }
                    };
                    mailAttendeesLayout.setOnClickListener(listener);
                    textView.setOnClickListener(listener);
                }
            }
        } //<--- End of Attendee-Block
        }
        else {
            // With no entry to show, the activity closes; an external start first opens the day
            // view.
            finishActivity();
        }
	}

    /**
     * Maps the checked radio id to the provider's accepted, declined or tentative code; an unknown
     * id gives 0. After saving, pending reminder edits are merged into entry. The activity is then
     * restarted without data so the new instance redraws from the static entry, with no animation
     * either way.
     */
    private void attendingItemSelected(int id) {
        if (selfAttendee != null) {
            int attending = 0;
            if (id == R.id.attending_yes) {
                attending = Attendees.ATTENDEE_STATUS_ACCEPTED;
            } else if (id == R.id.attending_no) {
                attending = Attendees.ATTENDEE_STATUS_DECLINED;
            } else if (id == R.id.attending_maybe) {
                attending = Attendees.ATTENDEE_STATUS_TENTATIVE;
            }
            selfAttendee.setStatus(attending);
            saveSelfAttendeeStatus();
            addNewRemindersToEntry();
            Intent intent = new Intent(this, AppointmentViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Updates the attendee row addressed by its id. A non-numeric id or a failed update is
     * swallowed, so the on-screen status can differ from the stored one.
     */
    private void saveSelfAttendeeStatus() {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees._ID, selfAttendee.getAttendeeID());
        values.put(CalendarContract.Attendees.EVENT_ID, entry.getEventId());
        values.put(Attendees.ATTENDEE_NAME, selfAttendee.getName());
        values.put(Attendees.ATTENDEE_EMAIL, selfAttendee.getEmail());
        values.put(Attendees.ATTENDEE_STATUS, selfAttendee.getStatus());

        ContentResolver cr = context.getContentResolver();
        try {
            cr.update(ContentUris.withAppendedId(CalendarContract.Attendees.CONTENT_URI, Long.parseLong(selfAttendee.getAttendeeID())), values, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the contacts app's view of the contact with this row id.
     */
    private void openContact(int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri contact = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
        intent.setData(contact);
        startActivity(intent);
    }

    /**
     * Opens an email chooser addressed to a single attendee, with no subject or body.
     */
    private void attendeeAction(String address) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        i.setType("plain/text");
        String source = this.getString(R.string.menu_email);
        startActivity(Intent.createChooser(i, source));
    }


	/**
	 * Turns an RRULE string into readable text. The frequency is found with contains, checked in
	 * the order DAILY, WEEKLY, MONTHLY, YEARLY, and any other rule gets an empty frequency part.
	 * An interval other than 1 is added as a prefix such as "2-", or for DAILY as an ordinal.
	 * UNTIL or COUNT is then appended after a comma.
	 */
	public static String getRuleDescription(String rule, Context context) {
		String interval = getKeyValues(rule, "INTERVAL");

		String every = context.getString(R.string.every);
		String[] ordinalNumber = context.getResources().getStringArray(R.array.ordinal_number);

		String help = "";

		if (rule.contains("DAILY")) {
			// For example, INTERVAL=3 gives "every" + ordinal_number[2] + "day". An interval
			// beyond the array length uses the plain number. A non-numeric or non-positive
			// interval falls back to the daily label.
			if (interval.length() > 0 && !interval.equals("1")) {
				int i = 0;
				try {
					i = Integer.parseInt(interval);
				} catch (NumberFormatException e) {
				}
				if (i > 0) {
					if (i > ordinalNumber.length) {
						help = every + " " + i + " "
								+ context.getString(R.string.day);
					} else {
						help = every + " " + ordinalNumber[i - 1] + " "
								+ context.getString(R.string.day);
					}
				}
			}
			if (help.length() == 0) {
				help = context.getString(R.string.daily);
			}
		} else if (rule.contains("WEEKLY")) {
			help = (interval.length() > 0 && !interval.equals("1")) ? interval
					+ "-" : "";
			help = help + context.getString(R.string.weekly);

			// For example, "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives "2-<weekly> (<Mon>, <Wed>)".
			// The length check keeps the text intact when no day name was appended.
			String byDays = getKeyValues(rule, "BYDAY");
			if (byDays.length() > 0) {
				String[] weekdays = byDays.split(",");

				help = help + " (";
				for (int x = 0; x < weekdays.length; x++) {
					help = help + CalendarUtils.getDayName(weekdays[x]) + ", ";
				}
				help = help.length() > 4 ? help.substring(0, help.length() - 2)
						: help;
				help = help + ")";
			}
		} else if (rule.contains("MONTHLY")) {
			help = (interval.length() > 0 && !interval.equals("1")) ? interval
					+ "-" : "";
			help = help + context.getString(R.string.monthly);
			String weekday = "";
			int position = 0;
			String byDays = getKeyValues(rule, "BYDAY");
			// BYDAY such as "2TU" gives position 2 and the weekday from the rest of the string.
			// "-1FR" gives position 100 for "last". Only the first character is parsed, so
			// positions run from 1 to 9.
			if (byDays.length() > 0) {
				if (byDays.startsWith("-1")) {
					position = 100;
					weekday = byDays.length() > 2 ? CalendarUtils.getDayName(byDays.substring(2)) : "";
				} else {
					try {
						position = Integer.parseInt(byDays.substring(0, 1));
					} catch (NumberFormatException e) {
					}
					weekday = byDays.length() > 1 ? CalendarUtils.getDayName(byDays.substring(1)) : "";
				}

				// An interval of 1 or none reads "every", any other reads "on". A position beyond
				// the ordinal array throws, and the whole text becomes "", which hides the rule
				// line.
				if (position > 0 && weekday.length() > 0) {
					try {
						help = help
								+ " ("
								+ ((interval.equals("1") || interval.length() == 0) ? every
										: context.getString(R.string.on));
						help = (position != 100) ? help
								+ " "
								+ ordinalNumber[position - 1]
								+ " "
								+ weekday
								+ ")"
								: help
										+ " "
										+ context.getString(R.string.last)
										+ " " + weekday + ")";
					} catch (Exception e) {
						help = "";
					}
				}
			}
		} else if (rule.contains("YEARLY")) {
			help = (interval.length() > 0 && !interval.equals("1")) ? interval
					+ "-" : "";
			help = help + context.getString(R.string.yearly);
		}
		// UNTIL is read as yyyyMMdd from its first eight characters and shown in date format 3.
		// COUNT is shown as the raw number with the "recurrences altogether" label.
		if (rule.contains("UNTIL")) {
			String d = getKeyValues(rule, "UNTIL");
			String y = d.substring(0, 4);
			String month = d.substring(4, 6);
			String day = d.substring(6, 8);

			Calendar cal = Calendar.getInstance();
			cal.set(Integer.parseInt(y), Integer.parseInt(month) - 1, Integer
					.parseInt(day));

			help = help
					+ ", "
					+ context.getString(R.string.until_small)
					+ " "
					+ CalendarUtils.getDateAsString(cal.getTimeInMillis(),
							3, context);
		} else if (rule.contains("COUNT")) {
			String ncount = getKeyValues(rule, "COUNT");
			help = help + ", " + ncount + " "
					+ context.getString(R.string.recurrences_altogether);
		}
		return help;
	}

	/**
	 * The search key starts the appointment list filtered by this event's title. It returns false
	 * so no system search UI is opened.
	 */
	@Override
	public boolean onSearchRequested() {
		MenuActions.startAppointmentListActivity(this, -1, entry.getTitle());
		return false;
	}

	/**
	 * A geo URI with 0,0 coordinates and an encoded query lets a map app search for the location
	 * text. Failures such as no map app are swallowed.
	 */
	private void openMap() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(entry.getLocation())));

			startActivity(intent);
		} catch (Exception ex) {
		}

	}

	/**
	 * Returns the value after "KEY=" up to the next ";" or the end. For example,
	 * ("FREQ=DAILY;INTERVAL=2", "INTERVAL") gives "2". It returns "" when key does not occur.
	 */
	public static String getKeyValues(String input, String key) {
		String help = "";
		if (input.contains(key)) {
			help = input.substring(input.indexOf(key + "=") + key.length() + 1);
			int i = help.indexOf(";");
			return i == -1 ? help : help.substring(0, i);
		}
		return help;
	}

	private void deleteEvent() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // The birthday handler gets the first chance; when it handles the entry, no dialog is
        // shown.
        if(birthday.deleteBirthdayEntry(entry, this, true)) return;

		if (entry.isReadOnly()) {

			alert.setMessage(getString(R.string.delete_read_only_message));
			alert.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

		} else if (entry.getRrule() == null) {
			alert.setMessage(getString(R.string.confirm_delete) + ": "
					+ entry.getTitle() + "?");
			alert.setCancelable(true);
			alert.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							CalendarEntries.deleteEvent(entry, context, -1, true);
							finishActivity();
						}
					});

			alert.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		} else {
			alert.setTitle(getString(R.string.delete_repeated_event)
					+ ": " + entry.getTitle() + "?");
			alert.setCancelable(true);

			// A synced event can delete a single instance, so it gets four choices; otherwise
			// three. The index shifts between the two lists, so the listener remaps which.
			CharSequence[] choices = null;
			if (entry.getSyncId() != null) {
				choices = new CharSequence[] {
						getString(R.string.repeat_instance),
						getString(R.string.repeat_all),
						getString(R.string.repeat_future),
						getString(R.string.cancel) };
			} else {
				choices = new CharSequence[] {
						getString(R.string.repeat_all),
						getString(R.string.repeat_future),
						getString(R.string.cancel) };
			}

			alert.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 0 = all, 1 = this instance, 2 = future, -1 = cancel
					int position = 0;
					// With a sync id, which 0..3 maps to 1, 0, 2, -1. Without one, which 0..2 maps
					// to 0, 2, -1. For example, tapping "future" on an unsynced event is which 1,
					// which becomes position 2.
					if (which == 0) {
						if (entry.getSyncId() != null)
							position = 1;
					} else if (which == 1) {
						if (entry.getSyncId() == null)
							position = 2;
					} else if (which == 2 && entry.getSyncId() != null) {
						position = 2;
					} else {
						position = -1;
					}
					if (position != -1) {
						CalendarEntries.deleteEvent(entry, context, position, true);
						finishActivity();
					} else {
						dialog.cancel();
					}
				}
			});

		}
		AlertDialog alertD = alert.create();

		alertD.show();

	}

	private void editEvent() {
		if (entry.isReadOnly()) {
            // A read-only entry is first offered to the birthday editor, and only gets the info
            // dialog when that returns false.
            if (!birthday.editBirthdayEntry(entry, this)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getString(R.string.edit_read_only_message));
                alert.setNeutralButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertD = alert.create();
                alertD.show();
            }
        } else if (entry.getRrule() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.info_edit_repeated_event));
			alert.setCancelable(true);

			// Same list and remapping as for delete, without a cancel entry. With a sync id, 0..2
			// maps to 1, 0, 2; without, 0..1 maps to 0, 2.
			CharSequence[] choices = null;
			if (entry.getSyncId() != null) {
				choices = new CharSequence[] {
						getString(R.string.repeat_instance),
						getString(R.string.repeat_all),
						getString(R.string.repeat_future) };
			} else {
				choices = new CharSequence[] {
						getString(R.string.repeat_all),
						getString(R.string.repeat_future) };
			}

			alert.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 0 = all, 1 = this instance, 2 = future
					int position = 0;
					if (which == 0) {
						if (entry.getSyncId() != null)
							position = 1;
					} else if (which == 1) {
						if (entry.getSyncId() == null)
							position = 2;
						else
							position = 0;
					} else if (which == 2) {
						position = 2;
					}
					startEditEventActivity(position);
				}
			});

			AlertDialog alertD = alert.create();

			alertD.show();

		} else {
			// Non-repeating events open the editor without a repeat mode extra.
			startEditEventActivity(-1);
		}
	}

	/**
	 * When the handler's reminders differ from the entry's alarms, the entry's alarms are rebuilt
	 * from the handler's list and hasAlarm is set to whether any remain. This keeps the static
	 * entry current before it is handed to the editor, the copy action or a relaunch.
	 */
	private void addNewRemindersToEntry() {
		if (!reminderHandler.getAllReminders().equals(entry.getAlarmMinutes())) {
			entry.clearAlarmMinutes();
			ArrayList<ReminderEntry> reminders = reminderHandler.getAllReminders();
			for (ReminderEntry r : reminders) {
				entry.addAlarm(r.getMinutes(), r.getMethod());
			}
			entry.setHasAlarm(reminders.size() > 0);
		}
	}

	/**
	 * Reminders are merged first, because the editor receives the entry through its own static
	 * field, not through the intent.
	 */
	private void startEditEventActivity(int repeat_modus) {
		addNewRemindersToEntry();
        NewEditEventActivity.entry = entry;
		Intent i = new Intent(AppointmentViewActivity.this, NewEditEventActivity.class);
		i.putExtra("editMode", true);
		if(repeat_modus!=-1) {
			i.putExtra("repeatedEventEditMode", repeat_modus);
		}
		startActivity(i);
	}

	/**
	 * When stored email answers exist, a chooser lists them plus a "write own response" item at
	 * the end; choosing that last item sends with an empty body. With no answers, the mail chooser
	 * opens directly. When finish is true, the given activity closes after a choice or on cancel.
	 */
	public static void writeMailToAllAttendees(final Activity activity, final String time, final CalendarEntry entry, final boolean finish) {
		EmailAnswersManager manager = new EmailAnswersManager(activity);
		ArrayList<String> all_answers = manager.getAllEmailAnswers();
		if(all_answers!=null && all_answers.size()>0) {
			all_answers.add(activity.getString(R.string.write_own_response));
			final String[] answers_array = new String[all_answers.size()];
			for (int ii=0; ii < all_answers.size(); ii++) {
				answers_array[ii] = all_answers.get(ii);
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.choose_response);
			builder.setItems(answers_array, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int choice) {
					if(choice == answers_array.length-1) {
						writeMailToAllAttendees("", time, entry, activity);
					}
					else {
						writeMailToAllAttendees(answers_array[choice], time, entry, activity);
					}
					if(finish) {
						activity.finish();
					}
				}
			});
			if(finish) {
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				});
			}
			final AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			writeMailToAllAttendees("", time, entry, activity);
		}
	}

    /**
     * The subject is "Title (date, time)". The date follows the same same-day and 26-hour rules as
     * init. Multi-day timed events leave the date empty, so only the time text appears.
     * Parentheses in time are removed so they do not nest.
     */
    private static void writeMailToAllAttendees(String answer, String time, CalendarEntry entry, Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);

        String subject = entry.getTitle();
        long begin = entry.getBegin();
        long end = entry.getEnd();
        String text = subject + " (";

        String date = "";
		if (CalendarUtils.isSameDay(begin, end)) {
			date = CalendarUtils.getDateAsString(begin,
					0, context);
		} else {
			if (entry.getAllDayFlag()) {
				long range = end - begin;
				if (range < 26 * 60 * 60 * 1000) {
					date = CalendarUtils.getDateAsString(begin,
							0, context);
				} else {
					String st = CalendarUtils.getDateAsString(begin,
							1, context);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(end);
					cal.add(Calendar.DAY_OF_YEAR, -1);
					String et = CalendarUtils.getDateAsString(
							cal.getTimeInMillis(),
							0, context);
					date = st + " - " + et;
				}
			}
		}

        text = text + ((date.length() > 0)   ? date : "");
		text = text + ((date.length() > 0)   ? ", " : "");
		text = text + ((time.length() > 0)   ? time.replace("(", "").replace(")", ""): "");
		text = text + ")";

		// The address array has one slot per attendee, plus a last slot for an organizer other
		// than the own account. The own account's slot becomes "" so the sender does not mail
		// itself.
		ArrayList<Attendee> a = entry.getAttendees();
		int length = a.size();
		boolean has_organizer = false;
		if(entry.getOrganizer()!=null) {
			if(!entry.getOrganizer().equals(entry.getAccountName())) {
				has_organizer = true;
			}
		}
		if(has_organizer) {
			length++;
		}
		String[] addresses = new String[length];
		for (int j = 0; j < a.size(); j++) {
			if(!a.get(j).getEmail().equals(entry.getAccountName())) {
				addresses[j] = a.get(j).getEmail();
			}
			else {
				addresses[j] = "";
			}
		}
		if(has_organizer) {
			addresses[length-1] = entry.getOrganizer();
		}

		i.putExtra(Intent.EXTRA_SUBJECT, text);
		i.putExtra(Intent.EXTRA_EMAIL, addresses);
		// The body is only set for a chosen answer; an empty answer leaves it to the user.
		if(answer.length()>0) {
			i.putExtra(Intent.EXTRA_TEXT, answer);
		}
		i.setType("plain/text");
		String source = context.getString(R.string.menu_email);
		context.startActivity(Intent.createChooser(i, source));
	}

	/**
	 * Outside ad mode the user is asked whether to attach an iCal file. "Yes" exports in the
	 * background and then mails; "no" mails without an attachment. In ad mode, plain mail is sent
	 * directly.
	 */
	private void sendMail() {
		if(!Settings.getAdMode()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getString(R.string.menu_email));
			dialog.setCancelable(true);
			dialog.setMessage(getString(R.string.email_with_ical));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dial, int whichButton) {
							new SdExport().execute();
							dialog.cancel();
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dial, int whichButton) {
							send_Mail(null);
							dialog.cancel();
						}
					});
			dialog.show();
		}
		else {
			send_Mail(null);
		}
	}

	private void shareEvent() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.share_event));
		alert.setCancelable(true);

		CharSequence[] choices = new CharSequence[]{getString(R.string.share_event_as_email),
				getString(R.string.share_event_as_sms),
				getString(R.string.share_event_as_other)};

		// Index 0 is email, 1 is SMS and 2 is other apps; any other index does nothing.
		alert.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case (0): {
						sendMail();
						break;
					}
					case (1): {
						sendSMS();
						break;
					}
					case (2): {
						shareEventAsText();
						break;
					}
				}
			}
		});

		AlertDialog alertD = alert.create();

		alertD.show();
	}

	private void shareEventAsText() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// FLAG_ACTIVITY_NEW_DOCUMENT lets the receiving app open as its own task entry.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		i.putExtra(Intent.EXTRA_SUBJECT, entry.getTitle());
		i.putExtra(Intent.EXTRA_TEXT, convertEventToText());
		startActivity(Intent.createChooser(i, getString(R.string.share_event)));
	}

    /**
     * Written by SdExport's background thread and read in onPostExecute on the main thread.
     */
    private File iCal;
	private class SdExport extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... arg0) {

			// The worker thread gets a looper before IcalExportActivity is constructed and used on
			// it. The result is always true, whether or not a file came back.
			if (Looper.myLooper() == null) Looper.prepare();
			IcalExportActivity iCalExport = new IcalExportActivity();
			iCal = iCalExport.exportEvent(entry, context);
			return true;
		}

		/**
		 * Runs on the main thread after the export and sends the mail with the exported file,
		 * which may be null.
		 */
		protected void onPostExecute(Boolean result) {
			send_Mail(iCal);
		}
	}

	private void send_Mail(File send_iCal) {
		Intent i;
		// ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. The iCal file
		// is attached by file URI when present.
		i = new Intent(Intent.ACTION_SENDTO);
		i.setData(Uri.parse("mailto:"));

		if (send_iCal != null) {
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(send_iCal));
		}
		i.putExtra(Intent.EXTRA_SUBJECT, entry.getTitle());
		i.putExtra(Intent.EXTRA_TEXT, convertEventToText());
		String source = this.getString(R.string.menu_email);
		startActivity(Intent.createChooser(i, source));
	}

	/**
	 * Builds plain text from the texts already shown on screen (date, then time without
	 * parentheses, then title), followed by location, description, organizer and attendees. The
	 * linked-contact marker is removed from the description as in init; if parsing fails, the full
	 * description is used. It also sets selfAttendee as a side effect.
	 */
	private String convertEventToText() {
		String myDate = entryDate.getText().toString();
		String nText = (myDate.length()>0 ? entryDate.getText() + ", " : "") + entryTime.getText().toString().replace("(", "").replace(")", "") + ": " + entry.getTitle() + "\n";
		if (entry.getLocation() != null) {
			nText = nText + getString(R.string.location) + " " + entry.getLocation() + "\n";
		}
		if (entry.getDescription() != null) {
			String description = entry.getDescription();
			int start = description.indexOf(getString(R.string.linked_to_message));
			if (start != -1) {
				try {
					description = description.substring(start);
					start = description.indexOf("[ID");
					description = description.substring(start);
					start = description.indexOf("]");
					description = description.substring(start);
					start = entry.getDescription().indexOf(getString(R.string.linked_to_message));
					String start_desc = (start > 0) ? entry.getDescription().substring(0, start) : "";
					description = (description.length() > 1) ? start_desc + description.substring(1) : start_desc;
					description = description.trim();
				} catch (Exception e) {
					description = entry.getDescription();
				}
			}
			if (description.length() > 0) {
				nText = nText + getString(R.string.description) + " " + description + "\n";
			}
		}
		ArrayList<Attendee> a = entry.getAttendees();
		// true when the own account attends but is not the organizer
		boolean self_attendee_found = false;
		for (Attendee compare : a) {
			try {
				if (compare.getEmail().equals(entry.getAccountName())) {
					self_attendee_found = !entry.getOrganizer().equals(compare.getEmail());
					if(self_attendee_found)
						selfAttendee = compare;
					break;
				}
			} catch (Exception e) {
			}
		}

		// The organizer line is only added when the own account attends as a non-organizer.
		if(self_attendee_found && entry.getOrganizer()!=null) {
			nText = nText + getString(R.string.organizer) + ": " + entry.getOrganizer() + "\n";
		}

		boolean first = true;
		// Attendee names are joined with ", ". The own account is skipped unless it attends as a
		// non-organizer.
		for (Attendee compare : a) {
			if ((compare.getEmail().equals(entry.getAccountName()) && !self_attendee_found)) {
				continue;
			} else {
				if (first) {
					nText = nText + getString(R.string.attendees) + ": " + compare.getName();
					first = false;
				} else {
					nText = nText + ", " + compare.getName();
				}
			}
		}
		return nText;
	}

	/**
	 * The SMS body is short: date, time, title and location, without description or attendees.
	 */
	private void sendSMS() {
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setData(Uri.parse("sms:"));
		String myDate = entryDate.getText().toString();
		String nText = (myDate.length()>0 ? entryDate.getText() + ", " : "") + entryTime.getText().toString().replace("(", "").replace(")", "") + ": " + entry.getTitle() + "\n";
		if (entry.getLocation() != null) {
			nText = nText + getString(R.string.location) + " " + entry.getLocation() + "\n";
		}
        i.putExtra("sms_body", nText);
		String source = this.getString(R.string.menu_sms);
		startActivity(Intent.createChooser(i, source));
	}

	/**
	 * Dumps every column of the event's provider row as "index. name: value" lines, for example
	 * "0. _id: 42", and opens the report screen with the title and that dump.
	 */
	private void reportProblem() {
		String eventData = "";
		Uri.Builder builder = Events.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, Long.parseLong(entry.getEventId()));
		Cursor eventCursor1 = context.getContentResolver().query(builder.build(), null, null, null, null);
		for (; eventCursor1.moveToNext(); ) {
			for (int i = 0; i < eventCursor1.getColumnCount(); i++) {
				eventData += i + ". " + eventCursor1.getColumnName(i) + ": " + eventCursor1.getString(i) + "\n";
			}
		}
		eventCursor1.close();

		Intent intent = new Intent(this, ReportProblemActivity.class);
		intent.putExtra("title", entry.getTitle());
		intent.putExtra("event_data", eventData);
		startActivity(intent);
	}

	/**
	 * After an external start there is no app screen underneath, so the day view is opened on the
	 * event's begin date before this one finishes.
	 */
	private void finishActivity() {
        if(called_external) {
            if(entry!=null) {
                Settings.getInstance(context).setDateToShow(entry.getBegin());
            }
            MenuActions.startDayActivity(this, 0L);
        }
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_appointment_view_activity, menu);
		// filterMenu is applied to the inflated items before the menu is shown.
		actionbar.filterMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return onMenuOptionSelected(id);
	}

	@Override
    public boolean onMenuOptionSelected(int id) {

		if (id == R.id.menu_copy) {
			// The copy gets the reminders as currently edited, not as last stored.
			addNewRemindersToEntry();
            MenuActions.startCopyEventActivity(this, entry, false);
			return true;
		}

		else if (id == R.id.menu_settings) {
			MenuActions.startSettingsActivity(this);
			return true;
		}

		else if (id == R.id.menu_edit) {
			editEvent();
			return true;
		}

		else if (id == R.id.menu_help) {
			showHelp();
			return true;
		}

		else if (id == R.id.menu_delete) {
			deleteEvent();
			return true;
		}

		else if (id == R.id.menu_share) {
			shareEvent();
			return true;
		}

		else if (id == R.id.menu_report) {
			reportProblem();
			return true;
		}
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        else if (id == R.id.menu_upgrade) {
            MenuActions.showUpgradeMessage(this);
            return true;
        }

		else {
			return false;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 7 returns from reminder selection. No data removes the pending unselected
        // reminder. A result of OK with minutes other than -1 adds a reminder under parent_id. -1
        // minutes, or any other result code, removes the reminder under parent_id. A missing
        // "minutes" extra counts as 0.
        if (requestCode == 7) {
            if (data != null) {
                if (resultCode == RESULT_OK) {
                    int reminderMinutes = data.getIntExtra("minutes", 0);
                    if (reminderMinutes != -1) {
                        reminderMinutes = data.getIntExtra("minutes", 0);
                        int parentId = data.getIntExtra("parent_id", -1);
                        reminderHandler.addIndividualReminder(reminderMinutes, parentId);
                    } else {
                        reminderHandler.remove(data.getIntExtra("parent_id", -1));
                    }
                } else {
                    reminderHandler.remove(data.getIntExtra("parent_id", -1));
                }
            } else {
                reminderHandler.removeReminderWithoutValidSelection();
            }
        }
        else if(requestCode == 20){
            finish();
        }
    }

	/**
	 * Writes only when the alarm flag actually changes. The event row is rewritten with its time
	 * fields: recurring events need DURATION with DTEND null, and single events need DTEND with
	 * DURATION null. An empty description is stored as null. Update failures are swallowed.
	 */
	public void updateEvent(boolean has_alarm) {
		if (entry.hasAlarm() != has_alarm) {
			ContentValues event = new ContentValues();
			
			event.put(Events.DTSTART, entry.getDTStart());
			if (entry.getRrule() == null) {
				event.put(Events.DTEND, entry.getDTEnd());
				event.putNull(Events.DURATION);
			} else {
				event.put(Events.DURATION, entry.getDuration());
				event.putNull(Events.DTEND);
			}
			event.put(Events.RRULE, entry.getRrule());

			event.put(Events.HAS_ALARM, has_alarm ? 1 : 0);
			if (entry.getDescription() != null && entry.getDescription().length() != 0) {
				event.put(Events.DESCRIPTION, entry.getDescription());
			} else {
				event.putNull(Events.DESCRIPTION);
			}
			Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(entry.getEventId()));
			try{
				context.getContentResolver().update(uri, event, null, null);
			} catch (Exception e) {}
		}
	}

	/**
	 * Lets other code stop the next onPause from writing reminders.
	 */
	public void setDoNotSaveReminders(boolean yes) {
		doNotSaveReminders = yes;
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Coming back from NewEditEventActivity closes this view without saving reminders in
        // onPause. A changed time zone also closes it. Only otherwise is an interstitial
        // considered.
        doNotSaveReminders = false;
        if((Settings.getInstance(context).getLastActivity()!=null) && Settings.getInstance(context).getLastActivity().equals("NewEditEventActivity")) {
            doNotSaveReminders = true;
            finishActivity();
        }
        else if(currentTimeZone!=null && !currentTimeZone.equals(Calendar.getInstance().getTimeZone())) {
            finishActivity();
        }
        else {
            Util.showInterstitialAd(this, settings);
        }

	}

	@Override
	protected void onPause() {
        // Reminders are stored under the event id and merged into the static entry before the base
        // class pauses.
        if(!doNotSaveReminders) {
            reminderHandler.saveReminder(entry.getEventId());
			addNewRemindersToEntry();
        }
		super.onPause();
        // Flags that an interstitial may be shown on the next resume.
        settings.setShowInterstitialOnResume(true);
	}

	@Override
	public void saveAndFinish() {
		finish();
	}

    @Override
    public String getActivityName() {
        return "AppointmentViewActivity";
    }

    @Override
	public Object onRetainNonConfigurationInstance() {
		// Read back by getLastNonConfigurationInstance in init to count rotations.
		return this.orientation_changes_count;
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
        // The back-press interstitial is only tried when the view was opened from outside.
        if (settings != null) {
            settings.setShowInterstitialOnResume(true);
            if (called_external) {
                AdsUtil.showInterstitialOnBackPress(this);
            }
        }
	}

	/**
	 * Text containing both '<' and '>' is parsed as HTML, with newlines turned into <br /> first
	 * because HTML parsing would collapse them. On API 24 and later the flags add line breaks
	 * after list items. Any other text stays plain and, when requested, gets web, email and phone
	 * links.
	 */
	public static Spanned fromHtmlDescription(String text, boolean make_links_clickable) {
		if(text.contains("<") && text.contains(">")) {
			Spanned fromHtml;
			if(Build.VERSION.SDK_INT>=24) {
				fromHtml = Html.fromHtml(text.replace("\n", "<br />"), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM + Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST);
			}
			else {
				fromHtml = Html.fromHtml(text.replace("\n", "<br />"));
			}
			return make_links_clickable ? linkifyHtml(fromHtml, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS) : fromHtml;
		}
		else {
			Spannable spannable = new SpannableString(text);
			if(make_links_clickable) Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			return spannable;
		}
	}

	/**
	 * Linkify.addLinks removes URLSpans already on the text. The anchors from the HTML are
	 * therefore collected first and put back afterwards at their original positions.
	 */
	public static Spannable linkifyHtml(Spanned source, int linkifyMask) {
		URLSpan[] urls = source.getSpans(0, source.length(), URLSpan.class);
		Spannable sp = new SpannableString(source);
		Linkify.addLinks(sp, linkifyMask);
		for (URLSpan span : urls) {
			final int start = source.getSpanStart(span);
			final int end = source.getSpanEnd(span);
			sp.setSpan(span, start, end, 0);
		}
		return sp;
	}

    @Override
    public int getInitialIconForActionButton(int action_id) {
        if(action_id==R.id.menu_edit)   {
            return R.attr.icon_action_edit;
        }
        else if(action_id==R.id.menu_copy)   {
            return R.attr.icon_action_copy;
        }
        else if(action_id==R.id.menu_share)   {
            return R.attr.icon_action_share;
        }
        else if(action_id==R.id.menu_delete)   {
            return R.attr.icon_action_delete;
        }
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
