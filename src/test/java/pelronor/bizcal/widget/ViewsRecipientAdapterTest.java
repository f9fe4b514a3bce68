/*
 * Tests that ChipsRecipientAdapter, attached to a RecipientEditTextView, suggests the e-mail
 * addresses of contacts whose names match the typed text. addContact stores a contact with one
 * e-mail row, and suggestions runs the adapter's filter, pumps the main looper and collects the
 * addresses of person entries. The test registers a contacts provider, adds two contacts and
 * checks that a fragment of either a first name or a surname finds only that contact.
 */
package pelronor.bizcal.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.util.Rfc822Tokenizer;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.provider.ContactsProviderStandIn;
import pelronor.bizcal.TestHost;

/** Guests of a new event: the typed text suggests the e-mail addresses of matching contacts. */
@RunWith(RobolectricTestRunner.class)
public class ViewsRecipientAdapterTest {

    private static void addContact(String name, String email) {
        // Each contact gets a single e-mail data row under TestHost.ME.
        TestHost.addContact(TestHost.ME, name, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
    }

    private static List<String> suggestions(ChipsRecipientAdapter adapter, String typed) throws InterruptedException {
        adapter.getFilter().filter(typed);
        // the filter runs on its own thread and hands its results to the main thread
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            TestHost.idle();
        }
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RecipientEntry entry = adapter.getItem(i);
            // Only person entries are kept, so any other entry type the adapter lists is left out.
            if (entry.getEntryType() == RecipientEntry.ENTRY_TYPE_PERSON) {
                found.add(entry.getDestination());
            }
        }
        return found;
    }

    @Test
    public void typedTextSuggestsMatchingAddresses() throws Exception {
        // Registered under ContactsContract.AUTHORITY so the contacts added below are the rows the
        // adapter's queries see.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        addContact("Alice Smith", "alice@example.org");
        addContact("Bob Jones", "bob@example.org");

        // the guests field of NewEditEventActivity, set up as the activity does
        RecipientEditTextView guests = new RecipientEditTextView(context, null);
        guests.setTokenizer(new Rfc822Tokenizer());
        ChipsRecipientAdapter adapter = new ChipsRecipientAdapter(context);
        guests.setAdapter(adapter);
        assertEquals(java.util.Arrays.asList("alice@example.org"), suggestions(adapter, "ali"));
        // "jon" matches the surname Jones, so matching is not limited to the start of the full
        // name.
        assertEquals(java.util.Arrays.asList("bob@example.org"), suggestions(adapter, "jon"));
    }
}
