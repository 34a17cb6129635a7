/*
 * Returns the email addresses stored for a contact: the contact URI is queried through the
 * activity, the first row's _ID selects rows of the email data table, and each row's DATA value is
 * collected.
 */
package com.jalralia.view.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactUtil {
	public static String[] getEmailAddress(Uri contactData, Activity activity){    
		List<String> emails = new ArrayList<String>();
		 try {
			 Cursor cur = activity.managedQuery(contactData, null, null, null, null);

			 ContentResolver contect_resolver = activity.getContentResolver();

			 if (cur.moveToFirst()) {
				 String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				 Cursor emailCur = contect_resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						 ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {id}, null);
				 while (emailCur.moveToNext()) {
					 String email = emailCur.getString(
							 emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					 emails.add(email);
				 }
				 emailCur.close();
			 }
		    }
		    catch(Exception e){
		    }
		   
		
		// Any exception is swallowed, so the caller gets whatever was collected before it; a URI
		// with no rows yields an empty array.
		return emails.toArray(new String[]{});
	}
	         
}
