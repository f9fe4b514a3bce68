/*
 * Deletes, moves or copies a list of selected calendar and task entries, with a horizontal
 * progress dialog on the parent activity and a toast of the result count at the end. The public
 * methods first show any confirmation or choice dialog, then start an AsyncTask. Its background
 * step walks the list, and its completion calls taskFinished, which reports results and notifies
 * the parent. The fields progress, error_count and error_str are shared by every step and reset
 * when a task starts, so one operation should end before the next begins. When deletion asks per
 * event, recurrent entries are handled after the background pass, through a chain of dialogs shown
 * one at a time.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class BatchOperationManager {
    
    private ArrayList events;
    private Activity parent;
    private ProgressDialog dialog;
    /**
     * Changed only through setParentIsStillRunning. It decides in taskFinished whether error
     * details go to an AlertDialog on the parent or out as toasts.
     */
    private boolean parent_is_still_running = true;
    /**
     * Set by moveAllEventsByTime and moveAllEventsToDay before a task starts, because
     * moveWithoutAsking reads it from this field and not from a parameter.
     */
    private int move_time_in_minutes = 0;
    /**
     * Shared by the move-to-day and copy-to-day paths, which read it inside the background loop.
     */
    private long destination_day = 0;
    /**
     * Entries handled in the current task. Move and delete paths also count entries that failed,
     * and taskFinished subtracts error_count so the toast shows only the successes.
     */
    private int progress;
    private int error_count;
    private String error_str;
    /**
     * Counted per list entry, so two selected instances of the same recurring event count as two.
     */
    private int recurrent_events_count;
    /**
     * Set when a move or copy touches a TaskEntry and passed only to AppointmentListActivity at
     * the end. Nothing resets it, so once true it stays true for later operations on this manager.
     */
    private boolean taskEntriesProcessed = false;
    private ArrayList processedEventIds; //this way events are not processed twice if selection contains instances of same event
    
    
    public BatchOperationManager(ArrayList events, Activity parent) {
        this.events = events;
        this.parent = parent;
        processedEventIds = new ArrayList();
        
        recurrent_events_count = 0;
        // An entry counts as recurrent exactly when getRrule() is non-null, the same test the
        // delete paths use.
        for (Iterator iterator = events.iterator(); iterator.hasNext();) {
            Entry entry = (Entry) iterator.next();
            if (entry.getRrule() != null)
                recurrent_events_count++;
        }
    }
    
    public void deleteAllEvents() {
        // With two or more recurrent entries, this opens the choice dialog with request code 22
        // and returns at once; nothing is deleted until startDeleteTask is called. With zero or
        // one, deletion starts in mode -1, which asks about the recurrent entry separately.
        if (recurrent_events_count > 1) {
            Intent intent = new Intent(parent, BatchOperationReccurentEventsDialog.class);
            intent.putExtra("recurrent_events_count", recurrent_events_count);
            intent.putExtra("mode", 0);
            parent.startActivityForResult(intent, 22);
        }
        else
            startDeleteTask(-1);
        
    }
    
    public void moveAllEventsByTime(int move_time_in_minutes) {
        this.move_time_in_minutes = move_time_in_minutes;
        
        // A confirmation is asked only for more than 9 entries when the parent's simple class name
        // is AppointmentListActivity. For example, 10 entries from that list ask first, while 10
        // entries from DayActivity are moved at once.
        if (events.size() > 9 && parent.getClass().getSimpleName().equals("AppointmentListActivity"))
            askBeforeMoving(MoveOrCopyTask.MOVE_BY_TIME);
        else
            startMoveTask(MoveOrCopyTask.MOVE_BY_TIME);
    }
    
    public void moveAllEventsToDay(long destination_day) {
        this.destination_day = destination_day;
        
        if (events.size() > 9 && parent.getClass().getSimpleName().equals("AppointmentListActivity"))
            askBeforeMoving(MoveOrCopyTask.MOVE_TO_DAY);
        else
            startMoveTask(MoveOrCopyTask.MOVE_TO_DAY);
    }
    
    private void askBeforeMoving(final int move_mode) {
        String message = "";
        if (move_mode == MoveOrCopyTask.MOVE_TO_DAY)
            message = String.format(parent.getString(R.string.move_to_day_confirm_panic), events.size());
        else if (move_mode == MoveOrCopyTask.MOVE_BY_TIME)
            message = String.format(parent.getString(R.string.move_by_time_confirm_panic), events.size());
        
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setMessage(message);
        // Yes starts the move with the mode captured when the dialog was built. No only closes the
        // dialog.
        builder.setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMoveTask(move_mode);
            }
        });
        builder.setNegativeButton(parent.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public void copyAllEventsToDay(long destination_day) {
        this.destination_day = destination_day;
        // Copying never asks for confirmation, whatever the list size or parent.
        new MoveOrCopyTask(MoveOrCopyTask.COPY_TO_DAY).execute();
    }
    
    
    public void startMoveTask(int move_mode) {
        new MoveOrCopyTask(move_mode).execute();
    }
    
    
    public void startDeleteTask(int recurrent_event_mode) {
        new DeleteTask(recurrent_event_mode).execute();
    }
    
    private class MoveOrCopyTask extends AsyncTask<Integer, Integer, Boolean> {
        
        /**
         * Delete has no constant here. taskFinished treats mode 0 as delete, which is why these
         * start at 1.
         */
        public static final int MOVE_BY_TIME = 1;
        public static final int MOVE_TO_DAY = 2;
        public static final int COPY_TO_DAY = 3;
        
        int move_copy_mode; //MOVE_BY_TIME, MOVE_TO_DAY, COPY_TO_DAY, ...
        Context context;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (move_copy_mode == COPY_TO_DAY)   
                init_progress_dialog(parent.getString(R.string.copying_events));
            else
                init_progress_dialog(parent.getString(R.string.moving_events));
        }
        
        public MoveOrCopyTask(int mode) {
            move_copy_mode = mode;
            // The application context is kept so that onPostExecute can still load strings and
            // show toasts.
            context = parent.getApplicationContext();
        }
        
        protected Boolean doInBackground(Integer... params) {
            if (move_copy_mode == COPY_TO_DAY)
                copyWithoutAsking();
            else
                moveWithoutAsking(move_copy_mode);
            
            return null;
        }
        
        protected void onPostExecute(Boolean result) {
            taskFinished(context, move_copy_mode);
        }
    }
    
    private class DeleteTask extends AsyncTask<Integer, Integer, Boolean> {
        
        int recurrent_event_mode;
        Context context;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            init_progress_dialog(parent.getString(R.string.deleting_events));
        }
        
        public DeleteTask(int recurrent_mode) {
            recurrent_event_mode = recurrent_mode;
            context = parent.getApplicationContext();
        }
        
        protected Boolean doInBackground(Integer... params) {
            deleteWithoutAsking(recurrent_event_mode);
            return true;
        }
        
        protected void onPostExecute(Boolean result) {
            // In ask mode the background pass skipped recurrent entries, so the dialog chain takes
            // over. It calls taskFinished itself after the last entry, and the progress dialog
            // stays open until then.
            if (recurrent_event_mode == -1)
                askAndDeleteOrEditRecurrentEvents(0, 0);
            else
                taskFinished(context, 0);
            
        }
    }
    
    private void init_progress_dialog(String message) {
        // Counters are reset here and not in the constructor, so each task on the same manager
        // starts from zero. The maximum is the full list size even when some entries are left to
        // the dialog chain.
        progress = 0;
        error_count = 0;
        error_str = "";
        dialog = new ProgressDialog(parent, R.style.ProgressDialogTheme);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(progress);
        dialog.setMax(events.size());
        dialog.setMessage(message);
        dialog.show();
    }
    
    private void taskFinished(Context context, int mode) {
        dialog.dismiss();
        
        // Example: 10 entries moved with 2 failures leave progress at 10, and the toast reports 8
        // moved.
        if (error_count > 0)
            progress -= error_count;
        String info = "";
        if (mode == 0)
            info = String.format(context.getString(R.string.events_deleted), progress);
        else if (mode == MoveOrCopyTask.MOVE_TO_DAY || mode == MoveOrCopyTask.MOVE_BY_TIME)
            info = String.format(context.getString(R.string.events_moved), progress);
        else if (mode == MoveOrCopyTask.COPY_TO_DAY)
            info = String.format(context.getString(R.string.events_copied), progress);
        
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
        
        if (error_count > 0) {
            info = String.format(parent.getString(R.string.event_instances_could_not_be_deleted_or_edited), error_count) + "\n" + error_str;
            // When the parent reported it is no longer running, no dialog is built on it. The same
            // message goes out as three long toasts on the application context instead.
            if (parent_is_still_running) {
                AlertDialog dialog = new AlertDialog.Builder(parent).create();
                dialog.setMessage(info);
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, parent.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else {
                for (int i=0; i<3; i++)
                    Toast.makeText(context, info, Toast.LENGTH_LONG).show();
            }
        }
        
        batchOperationFinished();
    }
    
    private void askAndDeleteOrEditRecurrentEvents(final int index, final int mode) {
        // Walks the list by recursion on index, starting from 0. Non-recurrent entries were
        // already deleted in the background pass, so they are only skipped here.
        Entry entry = (Entry) events.get(index);
        if (entry.getRrule() == null) {
            if (index + 1 < events.size())
                askAndDeleteOrEditRecurrentEvents(index + 1, mode);
            else
                taskFinished(parent.getApplicationContext(), mode);
        }
        else {
            // An event already deleted in full or from this instance on is skipped, so further
            // selected instances of it raise no second dialog.
            if (!eventAlreadyProcessed(Integer.parseInt(entry.getEventId()))) {
                CalendarEntry calendar_entry = (CalendarEntry) entry;
                final CalendarEntry complete_entry = CalendarEntries.loadEntryDetails(calendar_entry, parent.getApplicationContext());
                
                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                String title = "";
                if (mode == 0)
                    title = parent.getString(R.string.delete_repeated_event) + ": " + entry.getTitle();
                builder.setTitle(title);
                builder.setCancelable(false);
                
                CharSequence[] options = null;
                // "This instance" is offered only when the loaded entry has a sync id. That gives
                // four options with one, and three without.
                if (complete_entry.getSyncId() != null)
                    options = new CharSequence[] {parent.getString(R.string.repeat_instance), parent.getString(R.string.repeat_all), parent.getString(R.string.repeat_future), parent.getString(R.string.cancel)};
                else
                    options = new CharSequence[] {parent.getString(R.string.repeat_all), parent.getString(R.string.repeat_future), parent.getString(R.string.cancel)};
                
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // 0 = all, 1 = this instance, 2 = this and future, -1 = cancel
                        int action = -1;
                        
                        // The position picked is mapped back to an action code that depends on
                        // which list was shown. For example, position 1 means all (0) with a sync
                        // id but this and future (2) without one, and the last position maps to -1
                        // (cancel).
                        if (which == 0 && complete_entry.getSyncId() != null)
                            action = 1;
                        else if (which == 0)
                            action = 0;
                        else if (which == 1 && complete_entry.getSyncId() != null)
                            action = 0;
                        else if (which == 1)
                            action = 2;
                        else if (which == 2 && complete_entry.getSyncId() != null)
                            action = 2;
                        
                        if (action != -1) {
                            if (mode == 0)
                                CalendarEntries.deleteEvent(complete_entry, parent.getApplicationContext(), action, false);
                            progress++;
                            // Only all and this-and-future remove the whole series or its
                            // remaining instances, so only those record the event id for later
                            // skips.
                            if (action == 0 || action == 2)
                                processedEventIds.add(Integer.parseInt(complete_entry.getEventId()));
                        }
                        else
                            dialog.cancel();
                        
                        
                        // The next entry is asked only from inside this click handler, so dialogs
                        // appear one after another and not all at once.
                        if (index + 1 < events.size())
                            askAndDeleteOrEditRecurrentEvents(index + 1, mode);
                        else
                            taskFinished(parent.getApplicationContext(), mode);
                        
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                if (index + 1 < events.size())
                    askAndDeleteOrEditRecurrentEvents(index + 1, mode);
                else
                    taskFinished(parent.getApplicationContext(), mode);
            }
            
            // Runs when the dialog has just been shown, not when it is answered, so the bar shows
            // progress from earlier answers.
            dialog.setProgress(progress);
        }
    }
    
    private void deleteWithoutAsking(int recurrent_event_mode) {
        for (Iterator iterator = events.iterator(); iterator.hasNext();) {
            Entry entry = (Entry) iterator.next();
            if (entry.getRrule() == null) {
                // Non-recurrent entries are deleted with mode -1 whatever mode the batch chose.
                CalendarEntries.deleteEvent(entry, parent.getApplicationContext(), -1, false);
                progress++;
            }
            else if (recurrent_event_mode == -1) {}     //is taken care of in askAndDeleteOrEditRecurrentEvents
            else if (!eventAlreadyProcessed(Integer.parseInt(entry.getEventId()))) {
                // Deleting the whole series works from the list entry as it is. Instance and
                // future modes first load full details, since they need the sync id and other
                // fields.
                if (recurrent_event_mode == 0)
                    CalendarEntries.deleteEvent((CalendarEntry) entry, parent.getApplicationContext(), recurrent_event_mode, false);
                else {
                    CalendarEntry complete_entry = CalendarEntries.loadEntryDetails((CalendarEntry) entry, parent.getApplicationContext());
                    // Deleting a single instance needs a sync id. Without one the entry is
                    // recorded as an error with its title, numbered from 1, and nothing is
                    // deleted.
                    if (recurrent_event_mode == 1 && complete_entry.getSyncId() == null) {
                        error_count++;
                        error_str += "\n" + error_count + ". " + entry.getTitle();
                    }
                    else
                        CalendarEntries.deleteEvent(complete_entry, parent.getApplicationContext(), recurrent_event_mode, false);
                }
                if (recurrent_event_mode == 0 || recurrent_event_mode == 2)
                    processedEventIds.add(Integer.parseInt(entry.getEventId()));
                
                // Counted even on the error branch; taskFinished takes errors back off.
                progress++;
            }
            
            dialog.setProgress(progress);
        }
    }
    
    private void moveWithoutAsking(int move_mode) {
        Entry entry = null;
        for (Iterator iterator = events.iterator(); iterator.hasNext();) {
            Entry current_entry = (Entry) iterator.next();
            // Calendar entries are reloaded with full details, while task entries are used as
            // given.
            if (current_entry instanceof CalendarEntry) {
                entry = CalendarEntries.loadEntryDetails((CalendarEntry) current_entry, parent.getApplicationContext());
            }
            else if (current_entry instanceof TaskEntry) {
                taskEntriesProcessed = true;
                entry = current_entry;
            }
            
            // An entry is moved only when it does not repeat or has a sync id. A repeating entry
            // without a sync id is listed as an error.
            if (entry != null && (entry.getRrule() == null || ((CalendarEntry) entry).getSyncId() != null)) {
                if (move_mode == MoveOrCopyTask.MOVE_BY_TIME)
                    CalendarEntries.moveEventByTime(entry, move_time_in_minutes, parent.getApplicationContext());
                else if (move_mode == MoveOrCopyTask.MOVE_TO_DAY)
                    CalendarEntries.moveEventToDay(entry, destination_day, parent.getApplicationContext());
            }
            else {
                error_count++;
                error_str += "\n" + error_count + ". " + current_entry.getTitle();
            }
            
            // Every entry is counted, failed or not, so the bar reaches its maximum. The success
            // count is worked out later in taskFinished.
            progress++;
            dialog.setProgress(progress);
        }
    }
    
    private void copyWithoutAsking() {
        for (Iterator iterator = events.iterator(); iterator.hasNext();) {
            Entry entry = (Entry) iterator.next();
            // Copying records no errors, so every entry counts toward the copied total.
            if (entry instanceof CalendarEntry) {
                CalendarEntry complete_entry = CalendarEntries.loadEntryDetails((CalendarEntry) entry, parent.getApplicationContext());
                CalendarEntries.copyEventToDay(complete_entry, destination_day, parent.getApplicationContext());
            }
            else if (entry instanceof TaskEntry) {
                taskEntriesProcessed = true;
                CalendarEntries.copyEventToDay(entry, destination_day, parent.getApplicationContext());
            }
            progress++;
            dialog.setProgress(progress);
        }
    }
    
    private void batchOperationFinished() {
        MenuActions.updateWidgets(parent, 0);
        
        // The parent is told by its simple class name. Only AppointmentListActivity learns whether
        // task entries were processed, and any other parent gets only the widget update.
        if (parent.getClass().getSimpleName().equals("AppointmentListActivity"))
            ((AppointmentListActivity) parent).batchOperationFinished(taskEntriesProcessed);
        else if (parent.getClass().getSimpleName().equals("DayActivity"))
            ((DayActivity) parent).batchOperationFinished();
    }
    
    private boolean eventAlreadyProcessed(int event_id) {
        // A linear scan over the recorded ids, with each Integer unboxed for the comparison, so
        // the cost grows with the number of processed events.
        for (Iterator iterator = processedEventIds.iterator(); iterator.hasNext();) {
            int id = (Integer) iterator.next();
            if (event_id == id)
                return true;
        }
        return false;
    }
    
    
    /**
     * Lets the owner report that the parent activity has stopped, so taskFinished avoids building
     * a dialog on it.
     */
    public void setParentIsStillRunning(boolean val) {
        parent_is_still_running = val;
    }
    
    
}
