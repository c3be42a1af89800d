/*
 * Drives the dialler keypad after signing in: digit, hash and star keys append to the number
 * field, and delete and its long press trim it. The call button on an empty field recalls the most
 * recently logged number instead of dialling.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;

import com.selsafen.database.ContactDatabase;
import com.skc.lite.app.R;

import org.junit.Test;

public class DiallerTest extends HostedTest {

    @Test
    public void keysDeleteAndLongPresses() throws Exception {
        MainActivity main = signIn();
        for (int id : new int[]{R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_hash, R.id.num_star}) {
            main.findViewById(id).performClick();
        }
        assertEquals("123#*", main.numberInput.getText().toString());
        main.findViewById(R.id.backDelete).performClick();
        assertEquals("123#", main.numberInput.getText().toString());
        // Long-pressing zero types a plus sign instead of a zero.
        main.findViewById(R.id.num_zero).performLongClick();
        assertEquals("123#+", main.numberInput.getText().toString());
        // With characters 1 to 3 selected, delete removes the whole selection, "23", rather than
        // one character, leaving "1#+".
        main.numberInput.setSelection(1, 3);
        main.findViewById(R.id.backDelete).performClick();
        assertEquals("1#+", main.numberInput.getText().toString());
        main.findViewById(R.id.backDelete).performLongClick();
        assertEquals("", main.numberInput.getText().toString());
    }

    @Test
    public void callButtonOnAnEmptyFieldFillsTheLastLoggedNumber() throws Exception {
        MainActivity main = signIn();
        ContactDatabase db = new ContactDatabase(main);
        db.addCallLog("5550001", "1", "1", "Unknown", "127.0.0.1", "00.00");
        db.addCallLog("5550002", "1", "1", "Unknown", "127.0.0.1", "00.00");
        // Of the two log entries added, the later one, 5550002, is filled in, and no call starts.
        main.findViewById(R.id.phone_dial).performClick();
        assertEquals("5550002", main.numberInput.getText().toString());
        assertEquals(false, main.inCall);
    }
}
