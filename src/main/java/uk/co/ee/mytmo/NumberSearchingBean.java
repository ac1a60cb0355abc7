/*
 * Finds the contact for a phone number through the contacts PhoneLookup provider and returns
 * either the display name or the contact URI. Each answer is cached per instance, including a null
 * answer for a number with no match, so a repeated number is not queried again. Both methods read
 * and write the same cache, so an instance should serve only one kind of lookup; ContactsPlugin
 * creates a fresh one for each request.
 */
package uk.co.ee.mytmo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;

public class NumberSearchingBean 
{
	Context iContext = null;
	/**
	 * A null value means that a number was looked up and had no contact; containsKey tells this
	 * apart from a number never looked up.
	 */
	HashMap<String,String> searchCache = null;

	public NumberSearchingBean(Context context)
	{
		iContext = context;
		searchCache = new HashMap<String, String>();
	}

	public String checkNumberForContact(String aPhoneNumber) {
		if (searchCache.containsKey(aPhoneNumber)) {
			return searchCache.get(aPhoneNumber);
		} else {
			String[] projection = new String[] { PhoneLookup.DISPLAY_NAME,
					PhoneLookup._ID, PhoneLookup.TYPE };

			// PhoneLookup.CONTENT_FILTER_URI matches the number across formatting differences;
			// Uri.encode escapes characters such as '+' and spaces in the path.
			Cursor curName = iContext.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(aPhoneNumber)), projection, null, null,
							null);

			// For a null cursor nothing is cached, so null is returned and the next call queries
			// again.
			if (null != curName) 
			{
				// When several contacts share the number, only the first row is used.
				if (curName.moveToFirst()) 
				{
					String nameFound = curName.getString(curName
							.getColumnIndex(PhoneLookup.DISPLAY_NAME));

					searchCache.put(aPhoneNumber, nameFound);
				} 
				else 
				{
					searchCache.put(aPhoneNumber, null);
				}
				curName.close();
			}
		}
		return searchCache.get(aPhoneNumber);
	}

	public String checkNumberForContactPic(String aPhoneNumber) {

		if (searchCache.containsKey(aPhoneNumber)){
			return searchCache.get(aPhoneNumber);
		} 
		else 
		{

			String[] projection = new String[] { PhoneLookup.DISPLAY_NAME,
					PhoneLookup._ID, PhoneLookup.TYPE };

			Cursor curName = iContext.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(aPhoneNumber)), projection, null, null,
							null);

			if (null != curName)
			{
				if (curName.moveToFirst()) 
				{
					String contactId = curName.getString(curName
							.getColumnIndex(PhoneLookup._ID));
					// Builds a contact URI from the row id: an id of 42 gives the Contacts
					// CONTENT_URI followed by "/42".
					Uri contactUri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI,
							Long.parseLong(contactId));
					searchCache.put(aPhoneNumber, contactUri.toString());

				} 
				else 
				{
					searchCache.put(aPhoneNumber, null);
				}
				curName.close();
			}
		}
		return searchCache.get(aPhoneNumber);
	}
}
