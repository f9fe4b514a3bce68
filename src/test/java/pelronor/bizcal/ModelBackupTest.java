package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ModelBackupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Rows of a history table as "content|timestamp|count", most used first. */
    private static List<String> rows(HistoryManager man, String table) {
        List<String> out = new ArrayList<>();
        Cursor c = man.getAllHistoryItems(table, 1, null);
        while (c.moveToNext()) out.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
        c.close();
        return out;
    }

    /** The backup section as SettingsImportExport.exportHistory builds it. */
    private static List<List<Map>> export(HistoryManager man) {
        SettingsExportData exportData = new SettingsExportData();
        List<List<Map>> list = new ArrayList<>();
        for (String table : new String[] {"history_title", "history_location"}) {
            List<Map> items = new ArrayList<>();
            Cursor c = man.getAllHistoryItems(table, 1, null);
            while (c.moveToNext())
                items.add(exportData.newHistoryItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3)).getExportHistoryItem());
            c.close();
            list.add(items);
        }
        return list;
    }

    @Test
    public void historyBackupRestoresBothTables() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new OpenDBHelper(context).getWritableDatabase();
        db.execSQL("insert into history_title (content, timestamp, count) values ('Meeting', 1000, 4), ('Lunch', 2000, 1)");
        db.execSQL("insert into history_location (content, timestamp, count) values ('Office', 3000, 2)");
        db.close();

        HistoryManager man = new HistoryManager(context);
        man.initDB();
        List<String> titles = rows(man, "history_title");
        List<String> locations = rows(man, "history_location");
        List<List<Map>> backup = export(man);
        // An item the database refuses (no content) is skipped; the others still land.
        Map broken = new HashMap();
        broken.put("timestamp", "5");
        broken.put("count", "1");
        backup.get(0).add(0, broken);

        man.clearAll("history_title");
        man.clearAll("history_location");
        assertEquals(0, rows(man, "history_title").size());
        man.insertBackup(new SettingsExportData().getHistoryItems(backup));

        assertEquals(titles, rows(man, "history_title"));
        assertEquals(locations, rows(man, "history_location"));
        assertEquals("[Meeting|1000|4, Lunch|2000|1]", titles.toString());
        man.closeDB();
    }

    @Test
    public void importClearsTemplatesAndQuickResponses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TemplatesManager templates = new TemplatesManager(activity);
        templates.initDB();
        templates.insertTemplate(-1, "Weekly", "", "Jour fixe", 540, 600, 0, 0, "Room 1", "", "", "", 0, 0, "", false);
        assertEquals(1, count(templates.getAllTemplateItems(-1)));
        templates.clearAll();
        assertEquals(0, count(templates.getAllTemplateItems(-1)));
        templates.closeDB();

        EmailAnswersManager answers = new EmailAnswersManager(activity);
        answers.initDB();
        answers.addOrEditAnswer("Running late", -1);
        answers.initDB();
        answers.deleteAllAnswers();
        assertEquals(0, count(answers.getAllEmailAnswersCursor()));
        // The import then writes the backup's answers into the emptied table.
        answers.addOrEditAnswer("On my way", -1);
        assertEquals("[On my way]", answers.getAllEmailAnswers().toString());
        answers.closeDB();
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void importPickerOpensTheFileOfTheTappedRow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File first = folder.newFile("a.bcs");
        File second = folder.newFile("b.bcs");
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("history", new ArrayList<>());
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(second));
        out.writeObject(settings);
        out.close();

        FileBaseAdapter adapter = new FileBaseAdapter(activity, -1, true);
        adapter.addItem(first);
        adapter.addItem(second);
        assertEquals(2, adapter.getCount());
        assertEquals(settings, SettingsImportFilePicker.loadFromFile(adapter.getFilePath(1)));
        assertEquals(null, SettingsImportFilePicker.loadFromFile(adapter.getFilePath(0)));
    }
}
