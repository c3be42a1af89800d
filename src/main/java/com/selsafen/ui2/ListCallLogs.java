/*
 * Lists the call log entries recorded for the user saved in preferences, and returns the chosen
 * entry's contact id to the caller. onCreate reads the header text and username, queries
 * contacts_log rows whose loggedHost equals that username (newest _id first), and turns each row
 * into a CallLogEntry with its time and date formatted. The entries are bound to a CallLogAdapter
 * under an inflated header whose clear button deletes them. Tapping a row finishes the activity
 * with RESULT_OK and the contact id under "result". The database opened here is closed again in
 * onDestroy.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.skc.lite.app.R;
import com.selsafen.database.ContactDatabase;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.model.CallLogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListCallLogs extends Activity  {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        listView = (ListView) findViewById(R.id.list_view);
        Button logo = (Button)findViewById(R.id.logo1);

        database = new ContactDatabase(this);
        Cursor c = null;

        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // When no header text is saved, the logo button keeps its layout text.
        host = settingsPref.getString(SettingsActivity.headerTextPreference, null);
        // The default "" matches only rows whose loggedHost is empty.
        String username = settingsPref.getString(SettingsActivity.userHostPreference, "");
        if(SettingsActivity.debugLogging)
            Log.e("HOST", username);
        if(host != null){
            logo.setText(host);
        }
        try {
            database.open();
            // sqlEscapeString quotes the username and escapes its quotes before it is put into the
            // SQL.
            c = database.query("select * from contacts_log where loggedHost="+DatabaseUtils.sqlEscapeString(username)+" ORDER BY _id DESC");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // The try is per row, so a row with a bad column is skipped and the rest
                        // are still listed.
                        try {
                            CallLogEntry entry = new CallLogEntry();
                            entry.contactId = c.getString(c.getColumnIndex("contact_id"));
                            entry.flag  = ""+c.getInt(c.getColumnIndex("flag"));
                            entry.noOfTimes = ""+ c.getInt(c.getColumnIndex("noOfTimes"));
                            entry.contactName = c.getString(c.getColumnIndex("contactName"));
                            entry.totalMin = c.getString(c.getColumnIndex("totalMin"));
                            // Both patterns use the default locale. A time of 14:05 is shown as
                            // "02:05 PM".
                            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
                            SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd, yyyy");
                            // The time column is read as milliseconds since the epoch.
                            Date resultdate = new Date(c.getLong(c.getColumnIndex("time")));
                            String timeString = sdfTime.format(resultdate);
                            String timeDate = sdfDate.format(resultdate);
                            entry.timeText = timeString;
                            entry.dateText = timeDate;
                            Log.e("Log=====>", String.valueOf(entry.totalMin));
                            entriesLogs.add(entry);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } while (c.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        View header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.calllog_header, null);
        LinearLayout listLayout = (LinearLayout)findViewById(R.id.listLayout);
        // The header goes into listLayout itself, not into the ListView, so it does not scroll
        // with the rows.
        listLayout.addView(header);
        final CallLogAdapter callLogAdapter = new CallLogAdapter(this, entriesLogs);
        clearButton = (Button)header.findViewById(R.id.clear);
        
        View.OnClickListener clrListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // entriesLogs is the list behind the adapter, so clearing it and notifying empties
                // the screen. The same rows are deleted from storage.
                entriesLogs.clear();
                database.open();
                // The same username that filtered the query is used, so only this user's rows are
                // removed.
                database.delete("contacts_log", "loggedHost=?", username);
                database.helper.close();
                callLogAdapter.notifyDataSetChanged();
            }
        };
        clearButton.setOnClickListener(clrListener);
        listView.setAdapter(callLogAdapter);
        listView.setCacheColorHint(Color.rgb(36, 33, 32));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The item comes from the adapter, so it is the CallLogEntry built for that row.
                selectedEntry = (CallLogEntry) listView.getItemAtPosition(position);
                String contactName = selectedEntry.contactId;
                Intent intent = new Intent();
                intent.putExtra("result", contactName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the helper opened in onCreate. Clearing the log may already have closed it.
        database.helper.close();
        super.onDestroy();
    }
    protected ArrayAdapter<String> adapter=null;
    private final ArrayList<String> contactValues = new ArrayList<String>();
    private final ArrayList<Integer> contactValuesFlg = new ArrayList<Integer>();
    private final ArrayList<CallLogEntry> entriesLogs = new ArrayList<>();

    String maskText = "****************";
    private final String  userName=  null;
    ListView listView ;
    SharedPreferences settingsPref = null;
    ContactDatabase database;
    CallLogEntry selectedEntry = null;
    Button clearButton = null;
    String host = null;

}
