/*
 * Gathers the app's menu and context-menu actions as static helpers. They launch its screens with
 * the extras those screens take, show help, upgrade and sales popups built on a WebView, request
 * syncs and widget refreshes, and edit, copy or delete calendar entries and tasks. Editing and
 * copying hand the chosen event to NewEditEventActivity through its static entry field before the
 * intent is sent, so that field must be set before startEditEventActivity runs. Deletions sit
 * behind confirmation dialogs and then call refreshData on the calling screen when it is a week,
 * day or appointment-list screen. Several actions set static flags in Settings, and the
 * store-opening actions read Settings.VERSION to choose the store URI.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welmerel.biztasks.plugin.BizTasksUtil;
import com.welmerel.biztasks.plugin.ContentProviderUtil;

import java.util.Calendar;
import java.util.TimeZone;

import pelronor.bizcal.alerts.OngoingNotificationSettings;
import pelronor.bizcal.alerts.OngoingNotificationSettingsActivity;
import pelronor.bizcal.alerts.ReminderSettingsActivity;
import pelronor.bizcal.themes.selection.ThemeSelectionActivity;
import pelronor.bizcal.useractivation.AdvertOrProActivity;
import pelronor.bizcal.useractivation.ContentStoreDialogActivity;

/**
 * Declared abstract and holding only static methods, so callers use every action without an
 * instance.
 */
public abstract class MenuActions
{
    /**
     * Launches calendar selection and passes startedFromWidgetSettings as the firstTime extra.
     * When finishAppCompatActivity is true, the caller is finished right after the start request,
     * so the new screen replaces it on the back stack.
     */
    public static void startCalendarSelectionActivity(Activity appCompatActivity, boolean startedFromWidgetSettings, boolean finishAppCompatActivity)
    {
        Intent intent = new Intent(appCompatActivity, CalendarSelectionActivity.class);
        intent.putExtra("firstTime", startedFromWidgetSettings);
        appCompatActivity.startActivity(intent);
        if (finishAppCompatActivity)
        {
            appCompatActivity.finish();
        }
    }

    /**
     * A null searchValue adds no search extra, and an intentFlags value of -1 keeps the intent's
     * default flags. Any other value goes through setFlags, which replaces the flags on the intent
     * rather than adding to them.
     */
    public static void startAppointmentListActivity(Activity activity, int intentFlags, String searchValue)
    {
        Intent intent = new Intent(activity, AppointmentListActivity.class);
        if (searchValue != null)
        {
            intent.putExtra("searchValue", searchValue);
        }
        if (intentFlags != -1)
        {
            intent.setFlags(intentFlags);
        }
        activity.startActivity(intent);
    }

    public static void startSettingsActivity(Activity activity)
    {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Same -1 sentinel as startAppointmentListActivity: -1 leaves the flags alone, and any other
     * value replaces them.
     */
    public static void startMonthActivity(Activity activity, int intentFlags)
    {
        Intent intent = new Intent(activity, MonthActivity.class);
        if (intentFlags != -1)
        {
            intent.setFlags(intentFlags);
        }
        activity.startActivity(intent);
    }

    /**
     * A dayStartTime of 0 is the sentinel for no day, so the intent then carries no dayStartTime
     * extra at all.
     */
    public static void startDayActivity(Activity activity, long dayStartTime)
    {
        Intent intent = new Intent(activity, DayActivity.class);
        if (dayStartTime != 0)
        {
            intent.putExtra("dayStartTime", dayStartTime);
        }
        activity.startActivity(intent);
    }

    public static void startHelpActivity(Activity activity)
    {
        Intent intent = new Intent(activity, HelpActivity.class);
        // REORDER_TO_FRONT brings an already running help screen in this task forward instead of
        // stacking a second instance on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static void showPrivacyPolicy(Activity activity)
    {
        // Hands the fixed page address to whichever installed app handles ACTION_VIEW, normally a
        // browser.
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://files.calendar-vendor.example/PrivacyPolicyBusinessCalendar.html"));
        activity.startActivity(i);
    }

    /**
     * Uses the same 0 sentinel as startDayActivity, but the value is sent under the startTime key.
     */
    public static void startNewEventActivity(Activity activity, long dayStartTime)
    {
        Intent intent = new Intent(activity, NewEditEventActivity.class);
        if (dayStartTime != 0)
        {
            intent.putExtra("startTime", dayStartTime);
        }
        activity.startActivity(intent);
    }

    public static void startFavoriteBarSetupActivity(Activity activity)
    {
        Intent intent = new Intent(activity, FavoriteBarSetupActivity.class);
        activity.startActivity(intent);
    }

    public static void startCalendarColorActivity(Activity activity)
    {
        Intent intent = new Intent(activity,CalendarColorActivity.class);
        activity.startActivity(intent);
    }

    public static void startFontSizesActivity(Activity activity)
    {
        Intent intent = new Intent(activity,FontSizesActivity.class);
        activity.startActivity(intent);
    }

    public static void startReminderSettingsActivity(Activity activity)
    {
        Intent intent = new Intent(activity, ReminderSettingsActivity.class);
        activity.startActivity(intent);
    }

    public static void startOngoingNotificationSettingsActivity(final Activity activity)
    {
        Intent intent = new Intent(activity, OngoingNotificationSettingsActivity.class);
        activity.startActivity(intent);
    }

    public static void startWidgetsSelectionActivity(Activity activity)
    {
        Intent intent = new Intent(activity, WidgetsSelectionActivity.class);
        activity.startActivity(intent);
    }

    public static void startExport(Activity activity)
    {
        Intent intent = new Intent(activity, IcalExportActivity.class);
        activity.startActivity(intent);
    }

    public static void startImport(Activity activity)
    {
        Intent intent = new Intent(activity, IcalImportActivity.class);
        activity.startActivity(intent);
    }

    public static void startThemeSelectionActivity(Activity activity)
    {
        Intent intent = new Intent(activity, ThemeSelectionActivity.class);
        activity.startActivity(intent);
    }

    public static void startAdvertOrProActivity(Activity activity)
    {
        Intent intent = new Intent(activity, AdvertOrProActivity.class);
        // Replaces the flags with REORDER_TO_FRONT, so an existing AdvertOrProActivity in the task
        // is brought forward rather than duplicated.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static void startTemplatesListActivity(Activity activity, boolean useDefaultNewEventDialogTemplateSet)
    {
        Intent intent = new Intent(activity, TemplatesListActivity.class);

		/* use_default_template_set: Choose, which is the default template set; true: default; false: newEventDialog set
		 */
        intent.putExtra("manage_templates",true);
        intent.putExtra("use_default_template_set",useDefaultNewEventDialogTemplateSet);

        activity.startActivity(intent);
    }

    public static void startColorPickerActivity(Activity activity, int day, int color)
    {
        Intent intent = new Intent(activity, ColorPickerActivity.class);

        intent.putExtra("on.which.day.the.spinner.has.to.be.set.on.start",day);
        intent.putExtra("which.color.did.the.clicked.spinner.have",color);

        // The result is delivered to the caller's onActivityResult under request code 343523, so
        // that handler has to compare against the same constant.
        activity.startActivityForResult(intent,343523);
    }

    public static void startYearColoringModeActivity(Activity activity)
    {
        Intent intent = new Intent(activity, YearColoringModeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Restarts the current screen by finishing it and starting it again with the very Intent that
     * launched it, so its extras and action carry over to the new instance.
     */
    public static void restartActivity(Activity activity)
    {
        Intent intent = activity.getIntent();
        // Passing 0 for both animation resources suppresses the exit transition. Together with
        // FLAG_ACTIVITY_NO_ANIMATION on the reused intent, this makes the restart look like an
        // in-place redraw.
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // finish is called before startActivity, and the second overridePendingTransition call
        // covers the transition requested by finish as well.
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    /**
     * Keeps the shown date at the same wall-clock time when the device time zone changes, by
     * rewriting the stored date-to-show in Settings. Both offsets are taken at the stored instant,
     * so any daylight-saving shift at that moment is included.
     */
    public static void adjustDateToShow(TimeZone oldTimeZone, TimeZone newTimeZone, Context context)
    {
        // calculate current date time in current TimeZone and set date according to new TimeZone
        Settings settings = Settings.getInstance(context);
        long currentDate = settings.getDateToShow();
        // Example: with an old offset of 3,600,000 ms (UTC+1) and a new offset of 10,800,000 ms
        // (UTC+3), the stored value d becomes d − 10,800,000 + 3,600,000 = d − 7,200,000. Read in
        // the new zone, that is d − 7,200,000 + 10,800,000 = d + 3,600,000, which is exactly the
        // wall time d had in the old zone.
        long currentDateAdjusted = currentDate - newTimeZone.getOffset(currentDate) + oldTimeZone.getOffset(currentDate);
        settings.setDateToShow(currentDateAdjusted);
    }
    /**
     * Shows a help popup for a key naming a screen or topic. It fills the WebView from
     * R.layout.help_popup with the matching HTML string and uses a matching title. closeParent
     * finishes the calling activity when the popup is closed. addURLClickListener routes special
     * links in the HTML to in-app actions.
     */
    public static void showHelp(String helpfile, final Activity activity, final boolean closeParent, boolean addURLClickListener)
    {
        LayoutInflater factory = LayoutInflater.from(activity);

        final View view = factory.inflate(R.layout.help_popup, null);
        WebView v = (WebView) view.findViewById(R.id.webview);
        String helptext = "";
        String header = "";
        // Each recognised key picks a help text and a title. An unrecognised key leaves both as
        // empty strings, so the WebView is still loaded but the length check further down shows no
        // dialog.
        if (helpfile.equals("MonthActivity"))
        {
            helptext = activity.getString(R.string.help_month_activity);
            header = activity.getString(R.string.menu_month_view);
        }
        else if (helpfile.equals("WeekActivity"))
        {
            helptext = activity.getString(R.string.help_week_activity);
            header = activity.getString(R.string.menu_week_view);
        }
        else if (helpfile.equals("DayActivity"))
        {
            helptext = activity.getString(R.string.help_day_activity);
            header = activity.getString(R.string.menu_day_view);
        }
        else if (helpfile.equals("AppointmentListActivity"))
        {
            helptext = activity.getString(R.string.help_appointmentlist_activity);
            header = activity.getString(R.string.menu_appointmentList);
        }
        else if (helpfile.equals("AppointmentViewActivity"))
        {
            helptext = activity.getString(R.string.help_appointmentview_activity);
            header = activity.getString(R.string.appointment_details);
        }
        else if (helpfile.equals("CalendarSelectionActivity"))
        {
            helptext = activity.getString(R.string.help_calendar_selection_activity_ics);
            header = activity.getString(R.string.menu_calendar);
        }
        else if (helpfile.equals("NewEditEventActivity"))
        {
            helptext = activity.getString(R.string.help_new_edit_event_activity);
            header = activity.getString(R.string.editEvent);
        }
        else if (helpfile.equals("SettingsActivity"))
        {
            helptext = activity.getString(R.string.help_settings_activity);
            header = activity.getString(R.string.menu_settings);
        }
        else if (helpfile.equals("Update"))
        {
            helptext = activity.getString(R.string.changeLog);
            header = activity.getString(R.string.whatsnew);
        }
        else if (helpfile.equals("CalendarColorActivity"))
        {
            helptext = activity.getString(R.string.help_calendar_color_activity);
            header = activity.getString(R.string.change_calendar_colors);
        }
        else if (helpfile.equals("FontSizesActivity"))
        {
            helptext = activity.getString(R.string.help_font_sizes_activity);
            header = activity.getString(R.string.edit_font_sizes);
        }
        else if (helpfile.equals("ReminderSettingsActivity"))
        {
            helptext = activity.getString(R.string.help_reminder_settings_activity);
            header = activity.getString(R.string.reminder_settings_headline);
        }
        else if (helpfile.equals("ReminderSettingsIndividualRingtoneActivity"))
        {
            helptext = activity.getString(R.string.help_reminder_settings_individual_ringtone_activity);
            header = activity.getString(R.string.individual_ringtones);
        }
        else if (helpfile.equals("CalendarSetupInstructions"))
        {
            helptext = activity.getString(R.string.calendar_setup_instructions_ics);
            header = activity.getString(R.string.adding_different_calendars);
        }
        else if (helpfile.equals("ReportProblemActivity"))
        {
            helptext = activity.getString(R.string.help_report_problem_activity);
            header = activity.getString(R.string.report_problem);
        }
        else if (helpfile.equals("WidgetsSelectionActivity"))
        {
            helptext = activity.getString(R.string.help_widgets_selection_activity);
            header = activity.getString(R.string.available_widgets);
        }
        else if (helpfile.equals("IcalImportActivity"))
        {
            helptext = activity.getString(R.string.help_ical_import_activity);
            header = activity.getString(R.string.ical_import);
        }
        else if (helpfile.equals("IcalExportActivity"))
        {
            helptext = activity.getString(R.string.help_ical_export_activity);
            header = activity.getString(R.string.ical_export);
        } else if (helpfile.equals("FavoriteBarSetupActivity")) {
            helptext = activity.getString(R.string.help_favorite_bar_setup_activity);
            header = activity.getString(R.string.appearance_favorite_bar_button_text);
        } else if (helpfile.equals("DateSelectionActivityStartDate")) {
            helptext = activity.getString(R.string.help_date_selection_activity_start_date);
            header = activity.getString(R.string.select_start_date);
        } else if (helpfile.equals("DateSelectionActivityEndDate")) {
            helptext = activity.getString(R.string.help_date_selection_activity_end_date);
            header = activity.getString(R.string.select_end_date);
        } else if (helpfile.equals("YearColoringModeActivity")) {
            helptext = activity.getString(R.string.help_year_coloring_mode_activity);
            header = activity.getString(R.string.menu_coloring_mode);
        }
        else if (helpfile.equals("YearActivity")) {
            helptext = activity.getString(R.string.help_year_activity);
            header = activity.getString(R.string.menu_year_view);
        }
        else if (helpfile.equals("ThemeSelectionActivity")) {
            helptext = activity.getString(R.string.help_theme_selection_activity);
            header = activity.getString(R.string.theme_selection);
        }
        else if (helpfile.equals("ColorPickerActivity")) {
            helptext = activity.getString(R.string.help_color_picker_activity);
            header = activity.getString(R.string.color_picker_activity);
        }
        else if (helpfile.equals("EmailAnswersActivity"))
        {
            helptext = activity.getString(R.string.help_email_answers_activity);
            header = activity.getString(R.string.quick_responses);
        }
        else if (helpfile.equals("BirthdayAccountSelectionActivity"))
        {
            helptext = activity.getString(R.string.help_birthday_account_selection_activity);
            header = activity.getString(R.string.bday_accounts);
        }

        // The intercepting client is installed only on request; without it the WebView keeps its
        // default link handling.
        if (addURLClickListener)
        {
            v.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Matching is by substring and runs in this order, so the first keyword found
                    // anywhere in the URL decides the action.
                    if (url.contains("OngoingNotificationSettings")) {
                        MenuActions.startOngoingNotificationSettingsActivity(activity);
                        return true;
                    } else if (url.contains("ActivateOngoingNotification")) {
                        // The enabled setting is saved before the custom broadcast goes out
                        // through the application context, so anything reacting to
                        // UPDATE_ONGOING_NOTIFICATION reads the stored value as enabled.
                        OngoingNotificationSettings.getInstance(activity).saveIsEnabled(true);
                        Intent intent = new Intent();
                        intent.setAction("pelronor.bizcal.custom.intent.action.UPDATE_ONGOING_NOTIFICATION");
                        activity.getApplicationContext().sendBroadcast(intent);
                    } else if (url.contains("UpgradeToPro")) {
                        try {
                            // If no installed app can open the store link, the
                            // ActivityNotFoundException is swallowed and the click does nothing
                            // visible.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=mikado.bizcalpro")));
                        } catch (ActivityNotFoundException e) {
                        }
                    } else {
                        //open the link
                        view.loadUrl(url);
                    }
                    // Returning true for every URL means the WebView never navigates on its own.
                    // Each branch above either handled the link or loaded it explicitly into the
                    // same view.
                    return true;
                }
            });
        }
        // The asset base URL lets relative links and images in the help HTML resolve to files
        // bundled under the app's assets folder.
        v.loadDataWithBaseURL("file:///android_asset/", helptext, "text/html", "utf-8", null);
        if (helptext.length() > 0)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setView(view);
            builder.setTitle(header);
            builder.setCancelable(true);
            // OK calls cancel(), which also fires the cancel listener set below, and then finishes
            // the parent when closeParent is true.
            builder.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    if (closeParent) activity.finish();
                }
            });
            if (helpfile.startsWith("UpdateReminder"))
            {
                builder.setPositiveButton(activity.getString(R.string.go_to_reminder_settings), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MenuActions.startReminderSettingsActivity(activity);
                    }
                });
            }
            // Runs whenever the dialog is cancelled, including by the back key since the builder
            // is cancelable, so closeParent also applies when the user leaves without pressing OK.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (dialog != null) dialog.cancel();
                    if (closeParent) activity.finish();
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Starts a manual refresh of the birthday calendar, the calendar provider and, when enabled,
     * the tasks provider, in that order.
     */
    public static void syncNow(Activity activity)
    {
        // All steps share one try block whose catch discards any exception, so a failure in the
        // birthday step also skips both sync requests after it.
        try {
            Birthday birthday = Birthday.getInstance(activity);
            // -2: no birthday calendar
            if (birthday.getCalID() != -2L) {
                // An existing birthday calendar is refreshed by enqueuing background work with an
                // empty intent. When it is not available, it is created instead, with both boolean
                // flags false.
                if (birthday.birthdayCalendarAvailable()) {
                    Intent onDemandIntent = new Intent();
                    BirthdayEntriesRefreshService.enqueueWork(activity, onDemandIntent);
                } else {
                    birthday.createBirthdayCalendar(false, false, activity);
                }
            }
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
            // Requests a sync of the calendar provider's authority without naming an account.
            // SYNC_EXTRAS_MANUAL marks the request as user-initiated.
            ContentResolver.requestSync(null,
                    CalendarContract.Calendars.CONTENT_URI.getAuthority(), settingsBundle);

            Settings settings = Settings.getInstance(activity);
            // The tasks provider is asked to sync only when task support is switched on in
            // Settings.
            if (settings.getTasksSupportEnabled())
            {
                ContentProviderUtil.requestSync(activity);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Broadcasts the custom WIDGET_UPDATE action. A non-null viewName is added as an intent
     * category, so receivers can filter on it; null sends the broadcast with no category.
     */
    private static void sendUpdateWidgetsIntent(Context context, String viewName)
    {
        Intent intent = new Intent();
        if (viewName != null) intent.addCategory(viewName);
        intent.setAction("pelronor.bizcal.custom.intent.action.WIDGET_UPDATE");
        context.sendBroadcast(intent);
    }

    /**
     * Overload that sends the widget update with no view category.
     */
    public static void updateWidgets(final Context context, int delay_millis)
    {
        updateWidgets(context, delay_millis, null);
    }

    /**
     * Sends the widget update broadcast at once when delay_millis is 0, otherwise after the given
     * delay.
     */
    public static void updateWidgets(final Context context, int delay_millis, String viewName)
    {
        final String fViewName = viewName;
        // The static flag is cleared before the broadcast is sent or scheduled, so it is already
        // false while a delayed update is still pending.
        Settings.UPDATE_WIDGETS_ON_PAUSE = false;
        if (delay_millis == 0)
        {
            sendUpdateWidgetsIntent(context, fViewName);
        }
        else
        {
            // new Handler() binds to the calling thread's Looper, so a delayed update must be
            // requested from a thread that has one, normally the main thread. The context is held
            // by the Runnable until the delay has passed.
            new Handler().postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    sendUpdateWidgetsIntent(context, fViewName);
                }
            }, delay_millis);
        }
    }

    /**
     * Opens the editor for a context-menu entry. Calendar entries go through read-only and
     * repeating-event checks before NewEditEventActivity starts. Any other entry is treated as a
     * task and edited through an external intent.
     */
    public static void editEvent(final Activity activity, Entry context_menu_entry)
    {
        if (context_menu_entry instanceof CalendarEntry)
        {
            CalendarEntry calendarEntry = (CalendarEntry) context_menu_entry;
            // The detailed entry is stored in the static NewEditEventActivity.entry before any
            // dialog appears, because startEditEventActivity sends only mode flags, leaving that
            // field as the only carrier of the event.
            NewEditEventActivity.entry = CalendarEntries.loadEntryDetails(calendarEntry, activity.getApplicationContext());

            // Read-only entries are offered to the birthday handler first. The read-only message
            // appears only when editBirthdayEntry returns false.
            if (context_menu_entry.isReadOnly())
            {
                //if it is birthday entry, then ask if it should be transformed to normal edit event
                if (!Birthday.getInstance(activity).editBirthdayEntry(calendarEntry, activity))
                {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.edit_read_only_message));

                    builder.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }
            else if (NewEditEventActivity.entry.getRrule() != null)
            {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.info_edit_repeated_event));
                builder.setCancelable(true);

                CharSequence[] items;
                // Only an entry with a sync id gets the extra this-instance choice, so the list
                // has three items with a sync id and two without.
                boolean recurringEntry = NewEditEventActivity.entry.getSyncId() != null;
                if (recurringEntry)
                {
                    items = new CharSequence[] { activity.getString(R.string.repeat_instance),
                            activity.getString(R.string.repeat_all), activity.getString(R.string.repeat_future) };
                }
                else
                    items = new CharSequence[] { activity.getString(R.string.repeat_all),
                            activity.getString(R.string.repeat_future) };

                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // repeat modes: 0 = all, 1 = only this instance, 2 = future
                        int repeatMode = 0;
                        // The tapped position is mapped to a repeat mode according to which list
                        // was shown. With a sync id, positions 0, 1 and 2 give modes 1, 0 and 2.
                        // Without one, positions 0 and 1 give modes 0 and 2.
                        if (item == 0)
                        {
                            repeatMode = (NewEditEventActivity.entry.getSyncId() != null) ? 1 : 0;
                        }
                        else if (item == 1)
                        {
                            repeatMode = (NewEditEventActivity.entry.getSyncId() != null) ? 0 : 2;
                        }
                        else if (item == 2)
                        {
                            repeatMode = 2;
                        }
                        MenuActions.startEditEventActivity(activity, repeatMode);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
                MenuActions.startEditEventActivity(activity, -1);
        }
        else
        {
            // edit task
            Intent editTaskIntent = BizTasksUtil.getEditTaskIntent(
                    activity, ((TaskEntry) context_menu_entry).getOriginalTasksId());
            // The task editor is another app started from the BizTasksUtil intent, and
            // WAIT_SOME_TIME_BEFORE_RESUME is raised once it is launched.
            activity.startActivity(editTaskIntent);
            Settings.WAIT_SOME_TIME_BEFORE_RESUME = true;
        }
    }

    /**
     * Deletes a context-menu entry after confirmation. Calendar entries take one of three dialog
     * shapes: read-only notice, simple yes/no, or a repeat-scope list. Tasks get their own yes/no
     * dialog. An entry that is neither type gets no dialog.
     */
    public static void deleteEvent(final Activity activity, final Entry context_menu_entry)
    {
        if (context_menu_entry instanceof CalendarEntry)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            CalendarEntry calendarEntry = (CalendarEntry) context_menu_entry;
            Birthday birthday = Birthday.getInstance(activity);
            // The birthday handler gets the first chance. When deleteBirthdayEntry returns true,
            // it has dealt with the entry and no dialog is built here.
            if (birthday.deleteBirthdayEntry(calendarEntry, activity, false))
                return;
            if (context_menu_entry.isReadOnly())
            {
                builder.setMessage(activity.getString(R.string.delete_read_only_message));
                builder.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
            else if (context_menu_entry.getRrule() == null)
            {
                // For a non-repeating event, confirming deletes it with repeat mode -1 and then
                // refreshes the calling screen.
                builder.setMessage(activity.getString(R.string.confirm_delete) + ": "
                        + context_menu_entry.getTitle() + "?");
                builder.setCancelable(true);
                builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        CalendarEntries.deleteEvent((CalendarEntry) context_menu_entry, activity.getApplicationContext(), -1, true);
                        // Screens are recognised by simple class name, so only WeekActivity,
                        // AppointmentListActivity and DayActivity are refreshed; any other caller
                        // gets no refresh from here.
                        if (activity.getClass().getSimpleName().equals("WeekActivity"))
                            ((WeekActivity) activity).refreshData();
                        else if (activity.getClass().getSimpleName().equals("AppointmentListActivity"))
                            ((AppointmentListActivity) activity).refreshData();
                        else if (activity.getClass().getSimpleName().equals("DayActivity"))
                            ((DayActivity) activity).refreshData();
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
            else
            {
                // Repeating events need the full details loaded here, both for the sync id that
                // shapes the list and for the title shown in the dialog heading.
                final CalendarEntry detailsEntry = CalendarEntries.loadEntryDetails(calendarEntry, activity.getApplicationContext());

                builder.setTitle(activity.getString(R.string.delete_repeated_event) + ": "
                        + detailsEntry.getTitle() + "?");
                builder.setCancelable(true);
                CharSequence[] items;
                // A cancel item is appended to each list, giving four items with a sync id and
                // three without.
                boolean recurringEntry = detailsEntry.getSyncId() != null;
                if (recurringEntry)
                {
                    items = new CharSequence[] { activity.getString(R.string.repeat_instance),
                            activity.getString(R.string.repeat_all), activity.getString(R.string.repeat_future), activity.getString(R.string.cancel) };
                }
                else
                    items = new CharSequence[] { activity.getString(R.string.repeat_all),
                            activity.getString(R.string.repeat_future), activity.getString(R.string.cancel) };

                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // repeat modes: 0 = all, 1 = only this instance, 2 = future, -1 = cancel
                        int repeatMode = 0;
                        // Example with a sync id: positions 0, 1, 2 and 3 give modes 1, 0, 2 and
                        // -1. Without one, positions 0, 1 and 2 give 0, 2 and -1. A mode of -1
                        // only closes the dialog and deletes nothing.
                        if (item == 0)
                        {
                            repeatMode = (detailsEntry.getSyncId() != null) ? 1 : 0;
                        }
                        else if (item == 1)
                        {
                            repeatMode = (detailsEntry.getSyncId() != null) ? 0 : 2;
                        }
                        else if (item == 2)
                        {
                            repeatMode = (detailsEntry.getSyncId() != null) ? 2 : -1;
                        }
                        else
                            repeatMode = -1;
                        if (repeatMode != -1)
                        {
                            CalendarEntries.deleteEvent(detailsEntry, activity.getApplicationContext(), repeatMode, true);
                            if (activity.getClass().getSimpleName().equals("WeekActivity"))
                                ((WeekActivity) activity).refreshData();
                            else if (activity.getClass().getSimpleName().equals("AppointmentListActivity"))
                                ((AppointmentListActivity) activity).refreshData();
                            else if (activity.getClass().getSimpleName().equals("DayActivity"))
                                ((DayActivity) activity).refreshData();
                        }
                        else
                            dialog.cancel();
                    }
                });
            }
            // One builder serves all three calendar cases; the read-only case ends up with a
            // message and a single OK button.
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (context_menu_entry instanceof TaskEntry)
        {
            //Task deletion
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            // Task deletion asks for a yes/no confirmation that names the task title.
            builder.setMessage(activity.getString(R.string.confirm_delete_task) + ": "
                    + context_menu_entry.getTitle() + "?");
            builder.setCancelable(true);
            builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Deletes through the tasks content provider by the task's original id, then
                    // refreshes the same three screens as the calendar branches.
                    ContentProviderUtil.deleteTask(
                            activity, ((TaskEntry) context_menu_entry).getOriginalTasksId());
                    if (activity.getClass().getSimpleName().equals("WeekActivity"))
                        ((WeekActivity) activity).refreshData();
                    else if (activity.getClass().getSimpleName().equals("AppointmentListActivity"))
                        ((AppointmentListActivity) activity).refreshData();
                    else if (activity.getClass().getSimpleName().equals("DayActivity"))
                        ((DayActivity) activity).refreshData();
                }
            });
            builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Starts NewEditEventActivity in edit mode for the event already placed in
     * NewEditEventActivity.entry. A repeatedEventEditMode of -1 omits the extra, which is what the
     * non-repeating path in editEvent passes.
     */
    public static void startEditEventActivity(Activity activity, int repeatedEventEditMode)
    {
        Intent intent = new Intent(activity, NewEditEventActivity.class);
        intent.putExtra("editMode", true);
        if (repeatedEventEditMode != -1)
            intent.putExtra("repeatedEventEditMode", repeatedEventEditMode);
        activity.startActivity(intent);
    }

    /**
     * Opens a copy of the entry in the event editor, or in the external task app for tasks. Both
     * editMode and copyMode are set for calendar entries.
     */
    public static void startCopyEventActivity(Activity activity, Entry context_menu_entry, boolean loadDetails)
    {
        if (context_menu_entry instanceof CalendarEntry)
        {
            // With loadDetails false, the passed entry is used as it is, so the caller must supply
            // one whose details are already loaded.
            if (loadDetails)
                NewEditEventActivity.entry = CalendarEntries.loadEntryDetails((CalendarEntry) context_menu_entry, activity.getApplicationContext());
            else
                NewEditEventActivity.entry = (CalendarEntry) context_menu_entry;
            Intent intent = new Intent(activity, NewEditEventActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("copyMode", true);
            activity.startActivity(intent);
        }
        else if (context_menu_entry instanceof TaskEntry)
        {
            Intent editTaskIntent = BizTasksUtil.getCopyTaskIntent(
                    activity, ((TaskEntry) context_menu_entry).getOriginalTasksId());
            activity.startActivity(editTaskIntent);
            // Same resume flag as in editEvent, raised after handing the copy off to the task app.
            Settings.WAIT_SOME_TIME_BEFORE_RESUME = true;
        }
    }
    /**
     * Opens the external task app to create a task, preset to selectedDate when it is positive.
     */
    public static void addTask(Activity activity, long selectedDate)
    {
        Intent intent = null;
        if (selectedDate > 0) {
            long time = selectedDate;
            // Example in a UTC+2 zone: local midnight of the chosen day is 22:00 UTC the day
            // before. Adding 7,200,000 ms gives 00:00 UTC of the chosen day, so its UTC fields
            // show the same calendar date the user picked.
            time += Calendar.getInstance().getTimeZone().getOffset(time); // convert to GMT
            intent = BizTasksUtil.getCreateTaskIntent(time);
        }
        else {
            // A zero or negative date passes Long.MAX_VALUE to getCreateTaskIntent in place of a
            // time.
            intent = BizTasksUtil.getCreateTaskIntent(Long.MAX_VALUE);
        }
        activity.startActivity(intent);
        Settings.WAIT_SOME_TIME_BEFORE_RESUME = true;
    }

    /**
     * True only when Build.MANUFACTURER contains the lowercase manufacturer string and
     * Build.PRODUCT contains N7000. Both checks are case-sensitive substring matches.
     */
    public static boolean is_Galaxy_Note()
    {
        String manufacturer = "samsung";
        if (android.os.Build.MANUFACTURER.contains(manufacturer))
        {
            if (android.os.Build.PRODUCT.contains("N7000")) return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison of Build.MANUFACTURER with the single string shown.
     */
    public static boolean isAmazonDevice()
    {
        return android.os.Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Picks one of three long toasts by Build.MODEL: models starting with KF get the first, the
     * exact model SD4930UR the second, and every other model the generic message.
     */
    public static void showNotAvailableForAmazonMessage(Context context)
    {
        String model = Build.MODEL;
        if (model.startsWith("KF"))
            Toast.makeText(context, context.getString(R.string.not_available_on_kindle_fire),
                    Toast.LENGTH_LONG).show();
        else if (model.equals("SD4930UR"))
            Toast.makeText(context, context.getString(R.string.not_available_on_fire_phone),
                    Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, context.getString(R.string.not_available_on_amazon_device),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Delegates to showUpgradeMessageOld.
     */
    public static void showUpgradeMessage(Activity parent)
    {
        showUpgradeMessageOld(parent);
    }

    /**
     * Shows the upgrade offer in the help popup layout. The positive button opens the pro app's
     * listing in the store chosen by Settings.VERSION, and the negative button just closes the
     * dialog.
     */
    public static void showUpgradeMessageOld(final Activity parent)
    {
        LayoutInflater factory = LayoutInflater.from(parent);

        final View view = factory.inflate(R.layout.help_popup, null);
        WebView v = (WebView) view.findViewById(R.id.webview);
        String upgradeText = parent.getString(R.string.upgrade_text);
        // With a null base URL, relative links in the upgrade text are not resolved against
        // bundled assets, unlike in the help popup.
        v.loadDataWithBaseURL(null, upgradeText, "text/html", "utf-8", null);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(parent);
        builder.setView(view);
        builder.setTitle(parent.getString(R.string.upgrade_headline));
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(parent.getString(R.string.upgrade_now), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                // store versions: 0 = Google, 1 = Amazon, 2 = Samsung
                int version = Settings.VERSION;
                // Values 0, 1 and 2 each pick a store-specific URI. Any other value leaves the
                // intent without data.
                if (version == 0)
                {
                    i.setData(Uri
                            .parse("market://details?id=mikado.bizcalpro&referrer=utm_source%3DBusiness%2520Calendar%26utm_medium%3Dapp%26utm_campaign%3Dupgrade%2520menu%2520item"));
                }
                else if (version == 1)
                {
                    i.setData(Uri
                            .parse("amzn://apps/android?p=mikado.bizcalpro&referrer=utm_source%3DBusiness%2520Calendar%26utm_medium%3Dapp%26utm_campaign%3Dupgrade%2520menu%2520item"));
                }
                else if (version == 2)
                {
                    i.setData(Uri
                            .parse("samsungapps://ProductDetail/mikado.bizcalpro"));
                }

                // Any exception from the launch, such as no app handling the scheme, is ignored,
                // and the dialog is still closed below.
                try
                {
                    parent.startActivity(i);
                }
                catch (Exception e)
                {
                }

                dialog.cancel();
            }
        });
        builder.setNegativeButton(parent.getString(R.string.maybe_later), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showSalesMessage(final Activity parent)
    {
        LayoutInflater factory = LayoutInflater.from(parent);

        final View view = factory.inflate(R.layout.help_popup, null);

        WebView v = (WebView) view.findViewById(R.id.webview);
        String upgradeText = parent.getString(R.string.sale_message);
        v.loadDataWithBaseURL("file:///android_asset/", upgradeText, "text/html", "utf-8", null);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(parent);
        builder.setView(view);
        builder.setTitle(R.string.sale_headline);
        builder.setCancelable(false);
        builder.setPositiveButton(parent.getString(R.string.upgrade_now), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri
                        .parse("market://details?id=mikado.bizcalpro"));

                parent.startActivity(i);

                dialog.cancel();
            }
        });
        builder.setNegativeButton(parent.getString(R.string.maybe_later), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the store page of the com.welmerel.bizcal app, choosing the link form from
     * Settings.VERSION.
     */
    public static void upgradeToBC2(Activity activity)
    {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // VERSION 1 and 2 use store-specific URI schemes. Every other value, 0 included, falls
        // back to an https store page that a browser can also open.
        if (Settings.VERSION == 1)
            i.setData(Uri.parse("amzn://apps/android?p=com.welmerel.bizcal&referrer=utm_source%3Dbc1free_amazon"));
        else if (Settings.VERSION == 2)
            i.setData(Uri.parse("samsungapps://ProductDetail/com.welmerel.bizcal"));
        else
            i.setData(Uri
                    .parse("https://play.google.com/store/apps/details?id=com.welmerel.bizcal&referrer=utm_source%3Dbc1free%26utm_medium%3Dapp%26utm_campaign%3Dupgrade_to_bc2"));
        activity.startActivity(i);
    }

    /**
     * Reports whether the com.welmerel.calendarstore package is installed on the device.
     */
    public static boolean premiumCalendarStoreAlreadyInstalled(Context context) {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves installed false.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo("com.welmerel.calendarstore", PackageManager.GET_META_DATA);
            if(pkgInfo != null) {
                installed = true;
            }
        } catch(PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Starts the installed store app through its package launch intent when present, otherwise the
     * in-app ContentStoreDialogActivity.
     */
    public static void openContentStore(Activity activity) {
        if(premiumCalendarStoreAlreadyInstalled(activity)) {
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage("com.welmerel.calendarstore"));
        } else {
            // open premium dialog
            activity.startActivity(ContentStoreDialogActivity.getIntent(activity));
        }
    }

    /**
     * Opens the store listing of the content store app through ACTION_VIEW on its https address.
     */
    public static void downloadPremiumContentStore(Activity activity) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.welmerel.calendarstore"));
        activity.startActivity(i);
    }
}
