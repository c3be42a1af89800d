/*
 * Fills contacts_log directly through ContactDatabase. It then checks that ListCallLogs lists only
 * rows for the signed-in host, closes every contact lookup cursor it opens, returns the tapped
 * number to MainActivity and clears all rows.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selsafen.database.ContactDatabase;
import com.skc.lite.app.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.ContactsStandIn;
import standin.Host;

public class CallHistoryTest extends HostedTest {

    @Test
    public void historyShowsThisHostsCallsAndReturnsThePickedNumber() throws Exception {
        MainActivity main = signIn();
        ContactDatabase db = new ContactDatabase(main);
        db.addCallLog("5550001", "1", "3", "Alice", "127.0.0.1", "00.00");
        db.addCallLog("5550002", "1", "1", "Bob", "other.example", "00.00");
        main.onCallHistoryClick(null);
        ShadowActivity.IntentForResult request = startedForResult(main, ListCallLogs.class);
        // MainActivity starts the history for result with request code 4.
        assertEquals(4, request.requestCode);
        ListCallLogs history = Host.launch(ListCallLogs.class, request.intent);
        ListView list = history.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The lookup count is taken before binding, so that only cursors opened by getView are
        // checked.
        int lookups = ContactsStandIn.CURSORS.size();
        View row = list.getAdapter().getView(0, null, list);
        // The name is shown with the call count from noOfTimes in parentheses.
        assertEquals("Alice(3)", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("5550001", ((TextView) row.findViewById(R.id.number)).getText().toString());
        List<Cursor> bound = ContactsStandIn.CURSORS.subList(lookups, ContactsStandIn.CURSORS.size());
        // At least one lookup happened, and every cursor it opened is already closed.
        assertTrue(!bound.isEmpty() && bound.stream().allMatch(Cursor::isClosed));

        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // Delivers the history's result intent to MainActivity by hand.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        assertEquals("5550001", main.numberInput.getText().toString());
    }

    @Test
    public void clearEmptiesTheHistory() throws Exception {
        MainActivity main = signIn();
        new ContactDatabase(main).addCallLog("5550001", "1", "1", "Alice", "127.0.0.1", "00.00");
        ListCallLogs history = Host.launch(ListCallLogs.class, new android.content.Intent());
        ListView list = history.findViewById(R.id.list_view);
        history.findViewById(R.id.clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // -1 means no contacts_log row remains for that contact, flag and host.
        assertEquals(-1, new ContactDatabase(main).getCallCount("5550001", "1", "127.0.0.1"));
    }
}
