/*
 * Lists the accounts that hold contacts with birthdays and lets the user tick which of them feed
 * the birthday calendar entries. The adapter first shows a single waiting row and starts
 * GetAccountDataTask, which builds the account list off the main thread and hands it to the
 * adapter in onPostExecute. Ticking a checkbox flips the item's selected flag directly. Leaving by
 * back or home calls saveAndFinish, which passes the whole list to BirthdayAccountRefreshService
 * only if some account's selection changed.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class BirthdayAccountSelectionActivity extends ThemeActivity {

    private AccountsAdapter adapter;
    private ActionbarHandler actionbarHandler;
    /**
     * Set to true when refresh work is enqueued and set back to false by
     * BirthdayAccountRefreshService once its update is done; static, so it outlives this activity.
     */
    public static boolean isUpdating = false;
    /**
     * An account whose account_type equals one of these strings gets isPhoneAccount set, and the
     * list shows it under a generic phone label instead of its account name.
     */
    private final static String[] phone = {"com.htc.android.pcsc", "vnd.sec.contact.phone","com.sonyericsson.localcontacts","asus.local.phone","Local Phone Account","com.android.huawei.phone"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GeneralActionbar.prepareWindowFeatures(this);
        super.onCreate(savedInstanceState, R.layout.birthday_account_selection_activity, 1);
        actionbarHandler = new ActionbarHandler(this, 6, false);
        actionbarHandler.setTitle(R.string.select_birthday_accounts);
        ListView lv = findViewById(R.id.calendar_tasklists_listview);
        adapter = new AccountsAdapter();
        lv.setAdapter(adapter);
        lv.setScrollbarFadingEnabled(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping a row shows how many birthday contacts the account holds, as a
                // plural-aware toast.
                int contactNumber = adapter.getItem(position).birthdayContactCount;
                Toast.makeText(BirthdayAccountSelectionActivity.this, getResources().getQuantityString(R.plurals.birthday_acc_entry_count, contactNumber, contactNumber), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Finishes without any work when no account's selectionChanged() is true; otherwise the full
     * list, selected and unselected alike, goes to the service, which turns the unselected entries
     * into the new hidden list.
     */
    public void saveAndFinish() {
        boolean hasChanged = false;
        for (BirthdayAccount a : (ArrayList<BirthdayAccount>) adapter.accountList) {
            if (a.selectionChanged()) hasChanged = true;
        }
        if(!hasChanged) {
            finish();
        } else {
            // Raised before enqueueing so the flag is already up while the service runs.
            isUpdating = true;
            Intent i = new Intent(this, BirthdayAccountRefreshService.class);
            // The key "accountList" must match the extra that BirthdayAccountRefreshService reads
            // in onHandleWork.
            i.putParcelableArrayListExtra("accountList", adapter.accountList);
            BirthdayAccountRefreshService.enqueueWork(this, i);
            finish();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_birthday_account_selection_activity, menu);
        actionbarHandler.filterMenu(menu);
        return true;
    }

    @Override
    public boolean onMenuOptionSelected(int menuOption) {
        // The home arrow saves the same way the back key does.
        if (menuOption == android.R.id.home) {
            saveAndFinish();
            return true;
        } else if (menuOption == R.id.menu_help) {
            MenuActions.showHelp(BirthdayAccountSelectionActivity.this.getActivityName(), BirthdayAccountSelectionActivity.this, false, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuOptionSelected(item.getItemId());
    }

    @Override
    public String getActivityName() {
        return "BirthdayAccountSelectionActivity";
    }

    @Override
    public int getInitialIconForActionButton(int itemId) {
        if(itemId == R.id.menu_help) {
            return R.attr.icon_action_help;
        }
        // -1 means the item has no initial icon.
        return -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking the repeat count makes a held back key save only once; other keys go to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
            saveAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /*
    ****************************
    ******* Private classes
    ***************************
     */
    private static class GetAccountDataTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Filled in doInBackground and handed to the adapter as a whole in onPostExecute.
         */
        private ArrayList list = new ArrayList();
        /**
         * Held weakly so the task does not keep the activity alive; if get() returns null, the
         * resulting exception is caught in doInBackground and the list stays as far as it was
         * built.
         */
        private WeakReference<Context> context;
        private Settings settings;
        private Birthday birthday;
        private AccountsAdapter adapter;

        GetAccountDataTask (Context context, Settings settings, Birthday birthday, AccountsAdapter adapter) {
            this.context = new WeakReference<>(context);
            this.settings = settings;
            this.birthday = birthday;
            this.adapter = adapter;
        }

        /**
         * Two queries: first the contact ids of Data rows whose mimetype is contact_event and
         * whose data2 (Event.TYPE) is 3, the birthday type; then the raw contacts of those ids,
         * grouped by account name. The returned 1 is ignored by onPostExecute.
         */
        protected Integer doInBackground(Void... names) {
            Cursor cur = null;
            List namesGoogleApp;
            try {
                namesGoogleApp = getGoogleAccounts();
                String[] hiddenAccounts = settings.getHiddenBdayAccounts();

                List hiddenAccList = new ArrayList();
                Collections.addAll(hiddenAccList, hiddenAccounts);

                cur = context.get().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"},
                        "mimetype=? AND data2=3", new String[]{"vnd.android.cursor.item/contact_event"}, null);

                // With no birthday rows, the list ends up holding only the names from
                // getGoogleAccounts, all unticked.
                if (cur.getCount() != 0) {
                    // The ids are written into the selection text itself; for three rows 4, 7, 9
                    // the loop gives "contact_id IN (4,7,9)", because only the last row (i equal
                    // to the count) closes the bracket.
                    String selection = "contact_id IN (";
                    int i = 1;
                    while (cur.moveToNext()) {
                        selection = selection + cur.getString(0);
                        if (cur.getCount() != i) {
                            selection = selection + ",";
                        } else {
                            selection = selection + ")";
                        }
                        i++;
                    }
                    cur.close();
                    // Sorting by account_name keeps each account's rows adjacent, which the
                    // grouping loop below relies on.
                    cur = context.get().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"account_name", "_id", "account_type"}, selection, new String[0],"account_name DESC");
                    int idColumn = cur.getColumnIndex("_id");
                    int accountColumn = cur.getColumnIndex("account_name");
                    int typeColumn = cur.getColumnIndex("account_type");
                    String currentAccount = "", currentType="";
                    List accountList = null;
                    // Groups rows by account: raw contact ids go into accountList until the name
                    // changes, then the finished group is counted and, if nonzero, added. For rows
                    // A, A, B, the third row closes A and opens B.
                    while (cur.moveToNext()) {
                        // An empty currentAccount marks that no group is open yet, so the first
                        // row only opens one.
                        if("".equals(currentAccount)) {
                            currentAccount = cur.getString(accountColumn);
                            currentType = cur.getString(typeColumn);
                            accountList = new ArrayList();
                        } else if (!TextUtils.equals(currentAccount, cur.getString(accountColumn))) {
                            int birthdayCount = birthday.getCountOfBirthdayContacts((List<String>) accountList);
                            if(birthdayCount != 0) {
                                // An account starts ticked unless its name is in the hidden list
                                // saved in Settings.
                                BirthdayAccount bda = new BirthdayAccount(currentAccount, !hiddenAccList.contains(currentAccount));
                                for(String aPhone:phone) {
                                    if(aPhone.equals(currentType)) {
                                        bda.isPhoneAccount = true;
                                        break;
                                    }
                                }
                                bda.birthdayContactCount = birthdayCount;
                                list.add(bda);
                            }
                            currentAccount = cur.getString(accountColumn);
                            currentType = cur.getString(typeColumn);
                            accountList = new ArrayList();
                        }
                        accountList.add(cur.getString(idColumn));
                    }
                    // The last group is never closed inside the loop, so it is handled here;
                    // currentAccount still being "" means the cursor had no rows.
                    int birthdayCount = birthday.getCountOfBirthdayContacts((List<String>) accountList);
                    if(!"".equals(currentAccount)&& birthdayCount!= 0) {
                        BirthdayAccount bda = new BirthdayAccount(currentAccount, !hiddenAccList.contains(currentAccount));
                        for(String aPhone:phone) {
                            if(aPhone.equals(currentType)) {
                                bda.isPhoneAccount = true;
                                break;
                            }
                        }
                        bda.birthdayContactCount = birthday.getCountOfBirthdayContacts(accountList);
                        list.add(bda);
                    }
                    cur.close();
                }
                // Account names must be distinct
                List distinctNames = new ArrayList();
                for(String n:(List<String>)namesGoogleApp) {
                    boolean isIn= false;
                    for(BirthdayAccount b:(ArrayList<BirthdayAccount>)list) {
                        if(n.equals(b.name)) {
                            isIn= true;
                            break;
                        }
                    }
                    if(!isIn) {
                        distinctNames.add(n);
                    }
                }
                for (Object distinctName : distinctNames) {
                    list.add(new BirthdayAccount((String) distinctName, false));
                }
            } catch (Exception ignored) {
                // On any failure the cursor is closed if still open, and whatever the list holds
                // is still returned.
                if (cur != null && !cur.isClosed()) cur.close();
            }
            return 1;
        }

        /**
         * Runs on the main thread: replaces the waiting row with the fetched list and sets
         * accountDataFetched so getView shows the checkboxes.
         */
        protected void onPostExecute(Integer p) {
            adapter.accountDataFetched = true;
            adapter.accountList = list;
            adapter.notifyDataSetChanged();
        }

        /**
         * Collects account_name for every raw contact of the single account type in types, so a
         * name repeats once per contact; the HashSet pass removes repeats and leaves the order
         * unspecified. A failed query yields an empty list.
         */
        private List getGoogleAccounts() {
            String[] projection = new String[] {"account_name"};
            String selection = "account_type=?";
            String[] types = new String[1];
            types[0] = "com.google";
            Cursor c = null;
            List namesGoogleApp = new ArrayList();
            try {
                c= context.get().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, types, null);
                while(c.moveToNext()) {
                    namesGoogleApp.add(c.getString(0));
                }
            } catch (Exception ignored) {
            }
            HashSet names = new HashSet();
            names.addAll(namesGoogleApp);
            namesGoogleApp.clear();
            namesGoogleApp.addAll(names);
            if(c!=null) c.close();
            return namesGoogleApp;
        }
    }

    private static class ViewHolder {
        TextView bdayAccountName;
        CheckBox accountSelected;
    }

    private class AccountsAdapter extends BaseAdapter {
        /**
         * Holds only the waiting row until onPostExecute replaces it; it is put into the intent as
         * a parcelable list, so its items must be BirthdayAccount.
         */
        private ArrayList accountList;
        boolean accountDataFetched = false;

        AccountsAdapter() {
            accountList = new ArrayList();
            accountList.add(new BirthdayAccount(getString(R.string.wait), false));
            // Started from the constructor, so fetching begins as soon as onCreate builds the
            // adapter.
            new GetAccountDataTask(context, settings, birthday,  this).execute();
        }

        public int getCount() {
            return accountList.size();
        }

        public BirthdayAccount getItem(int position) {
            return (BirthdayAccount)accountList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, final View cView, ViewGroup cParent) {
            ViewHolder holder;
            View convertView = cView;
            final BirthdayAccount listItem = (BirthdayAccount) accountList.get(position);

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A view without a ViewHolder tag is inflated afresh rather than reused.
            if (convertView == null || (convertView.getTag()==null))  {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.birthday_account_list_item, cParent, false);
                holder.bdayAccountName = convertView.findViewById(R.id.accName);
                holder.accountSelected = convertView.findViewById(R.id.bdayAccSelectedCheckbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Hiding the checkbox until data arrives keeps the waiting row from being ticked.
            if(!accountDataFetched) {
                holder.accountSelected.setVisibility(View.INVISIBLE);
            } else {
                holder.accountSelected.setVisibility(View.VISIBLE);
                holder.accountSelected.setChecked(listItem.selected);
            }
            if(!((BirthdayAccount)accountList.get(position)).isPhoneAccount) {
                holder.bdayAccountName.setText(listItem.name);
            } else {
                holder.bdayAccountName.setText(getString(R.string.contact_account_type_phone));
            }

            // The listener is set on every bind, so a recycled view toggles the item it currently
            // shows; saveAndFinish later detects the change through selectionChanged().
            holder.accountSelected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listItem.selected = !listItem.selected;
                }
            });
            return convertView;
        }
    }
}
