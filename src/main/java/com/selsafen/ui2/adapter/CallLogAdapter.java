/*
 * Renders the call-log list, with one row per CallLogEntry. getView inflates a new row for each
 * position and fills in the name with its repeat count, the number, and time and date text drawn
 * small, grey and opposite-aligned. It then sets an avatar from getContactPhoto. That method first
 * looks for the contact's photo through a phone lookup. If there is none, or it cannot be loaded,
 * it draws a letter tile coloured by the number, or uses the launcher icon when the name is empty.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.skc.lite.app.R;
import com.selsafen.ui2.LetterTileHelper;
import com.selsafen.ui2.model.CallLogEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CallLogAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<CallLogEntry> callLogs;

	/**
	 * The raw list is passed to the superclass as its items and also kept as callLogs. getView
	 * casts its entries to CallLogEntry by position.
	 */
	public CallLogAdapter(Context context,ArrayList callLogs) {
		super(context, R.layout.activity_callloglist, callLogs);
		this.context  = context ;
		this.callLogs  =  callLogs;
	}

	private Bitmap getContactPhoto(String number, String displayName) {
			ContentResolver cr = getContext().getApplicationContext().getContentResolver();
			// The number is URI-encoded so that characters such as '+' or '#' stay in the lookup
			// path.
			Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cur = cr.query(personUri, new String[] {ContactsContract.PhoneLookup.PHOTO_URI},  null, null, null);

			
			// The cursor is closed on both branches before any photo is decoded or returned.
			if(cur.moveToFirst()) {
				String photo_uri = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
				cur.close();
				// A null or empty photo URI, or any exception from getBitmap, drops through to the
				// generated fallback below.
				if (photo_uri  != null) {
					try {
						if (!photo_uri.equals("")) {
							return MediaStore.Images.Media.getBitmap(cr, Uri.parse(photo_uri));
						}
					} catch (FileNotFoundException e) {
						// photo not loadable: fall back to the letter tile or launcher icon
					} catch (IOException e) {
					} catch (Exception e) {
					}
				}
			} else {
				cur.close();
			}
			
			Bitmap bitmap;
			// A non-empty display name gets a letter tile; otherwise the launcher icon is used.
			if(!displayName.equalsIgnoreCase("")) {
			 LetterTileHelper letterTileHelper  = new LetterTileHelper(context);
		      // The colour key is the number, so the same contact keeps its tile colour.
		        final int tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
		        Bitmap letterBitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);

		        // Safe to index here because the name was just checked to be non-empty.
		        char displayLetter = displayName.charAt(0);
	           final Canvas mCanvas = letterTileHelper.canvas;
		       
		        mCanvas.setBitmap(letterBitmap);
		        // The colour is chosen from the number, so the same contact keeps its tile colour
		        // on every row.
		        mCanvas.drawColor(letterTileHelper.getTileColor(number));

		        // Only ASCII letters and digits are drawn as text. Example: "bob" shows "B", while
		        // "émile" gets the default icon.
		        boolean isEnglishLetterOrDigit = ('A' <= displayLetter && displayLetter <= 'Z' || 'a' <= displayLetter && displayLetter <= 'z'|| '0' <= displayLetter && displayLetter <= '9');
		        
		        if (isEnglishLetterOrDigit) {
		        	letterTileHelper.charBuffer[0] = Character.toUpperCase(displayLetter);
		        	letterTileHelper.paint.setTextSize(letterTileHelper.letterFontSize);
		        	letterTileHelper.paint.getTextBounds(letterTileHelper.charBuffer, 0, 1, letterTileHelper.textBounds);
		            
		            // The x value is the tile centre, and the baseline sits half the glyph height
		            // below the centre. Example: with tileSize 96 and a bounds height of 40, y is
		            // 48 + 20 = 68.
		            mCanvas.drawText(letterTileHelper.charBuffer, 0, 1, 0 + tileSize / 2, 0+ tileSize / 2 + (letterTileHelper.textBounds.bottom - letterTileHelper.textBounds.top) / 2, letterTileHelper.paint);
		        } else {
		            // Draw the default image
		        	mCanvas.drawBitmap(letterTileHelper.defaultIcon, 0, 0, null);
		        }
		        bitmap =  letterBitmap;
			}
			else {
				// Used when the display name is empty.
				bitmap = BitmapFactory.decodeResource(getContext().getResources(),
				         R.drawable.ic_launcher);
			}
				
		return bitmap;
	}

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
    // The recycled view argument is ignored, so every call inflates and binds a new row.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.activity_callloglist, parent, false);
     TextView Name= (TextView) rowView.findViewById(R.id.name);
     TextView callNumber = (TextView) rowView.findViewById(R.id.number);
     TextView callMode =(TextView) rowView.findViewById(R.id.call_Time);
     ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
     TextView callDate = (TextView) rowView.findViewById(R.id.call_date);
     CallLogEntry logEntry  =  callLogs.get(pos);
     // noOfTimes is compared as a string. Example: "3" displays "Alice(3)", while "1" shows only
     // the name.
     if(!logEntry.noOfTimes.equals("1")){
      Name.setText(logEntry.contactName+  "(" +  logEntry.noOfTimes  +   ")" );
     }else
     Name.setText(logEntry.contactName);
    // Each text span gets the same three styles: opposite alignment, 0.7 relative size and dark
    // grey.
    SpannableString spanCallType =  new  SpannableString(logEntry.timeText);
    spanCallType.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, spanCallType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spanCallType.setSpan(new RelativeSizeSpan(0.7f), 0, spanCallType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spanCallType.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spanCallType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    SpannableString spanDuration =  new  SpannableString(logEntry.totalMin);
    spanDuration.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, spanDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spanDuration.setSpan(new RelativeSizeSpan(0.7f), 0, spanDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spanDuration.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spanDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
     // The number field shows contactId, and the same value is used as the phone number for the
     // photo lookup below.
     callNumber.setText(TextUtils.concat(logEntry.contactId));
     callMode.setText(spanCallType);
     SpannableString spanCallDate =  new  SpannableString(logEntry.dateText);
     spanCallDate.setSpan(new  AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, spanCallDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
     spanCallDate.setSpan(new RelativeSizeSpan(0.7f), 0, spanCallDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
     spanCallDate.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spanCallDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
     callDate.setText(spanCallDate);
      // The contacts query runs, and any tile is drawn, on every getView call with no caching.
      logo.setImageBitmap(getContactPhoto(logEntry.contactId,logEntry.contactName));
        return rowView;
    }

}
