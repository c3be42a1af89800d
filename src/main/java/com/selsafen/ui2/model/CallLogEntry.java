package com.selsafen.ui2.model;

/**
 * One contacts_log row as ListCallLogs reads it and CallLogAdapter shows it.
 */
public final class CallLogEntry {
    public String contactId;
    public String flag;
    public String noOfTimes;
    public String contactName;
    public String totalMin;
    public String timeText;
    public String dateText;
}
