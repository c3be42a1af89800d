/*
 * Follows presence for a phone-book buddy: the server subscribes, the app answers and notifies its
 * presence, and server notifications flip the buddy's stored status between online and offline.
 * Confirming exit after a back press then sends an offline notify, unregisters with expires 0 and
 * kills the process.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;

import com.selsafen.database.ContactDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class PresenceTest extends HostedTest {

    /**
     * Reads the status of the first phone_book row for the number, or null when no row matches,
     * closing the cursor either way.
     */
    private static String statusOf(ContactDatabase db, String number) {
        Cursor c = db.open().query("select status from phone_book where phno=" + number);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void subscribeNotifyAndOfflineOnExit() throws Exception {
        MainActivity main = signIn();
        ContactDatabase db = new ContactDatabase(main);
        ContentValues buddy = new ContentValues();
        buddy.put("fname", "Bob");
        buddy.put("phno", "2002");
        buddy.put("status", "offline");
        // The buddy starts offline, so the first notify must change it.
        db.open().insert("phone_book", buddy);

        server.subscribeClient("2002");
        assertTrue(server.awaitRequest("NOTIFY", 5000));
        await("subscription answered", () -> server.lastResponse(200) != null);
        assertTrue(server.lastRequest("NOTIFY").contains("presence"));

        server.notifyClient("2002", "presence");
        await("online", () -> "online".equals(statusOf(db, "2002")));
        server.notifyClient("2002", "offline");
        await("offline", () -> "offline".equals(statusOf(db, "2002")));

        server.notifyClient("2002", "presence");
        await("online again", () -> "online".equals(statusOf(db, "2002")));
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("offline notify", () -> server.lastRequest("NOTIFY").contains("offline"));
        // (?s) lets the pattern span the multi-line request, the optional colon or equals sign
        // accepts Expires as header or parameter, and the word boundary rejects values such as 05.
        await("unregistered", () -> server.lastRequest("REGISTER").toLowerCase().matches("(?s).*expires[:=] ?0\\b.*"));
        await("shut down", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
