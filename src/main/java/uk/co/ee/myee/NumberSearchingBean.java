/*
 * Looks up phone numbers in the device contacts through the PhoneLookup provider and returns
 * either the first matching display name or the matching contact's URI. Each answer, including a
 * miss stored as null, is kept in one per-instance map keyed by the number as given, so a repeated
 * number queries the provider once. Both lookups read and write that same map, so an instance
 * should serve only one kind of lookup; ContactsPlugin makes a separate one per request and uses
 * it from a single worker thread.
 */
package uk.co.ee.myee;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;

public class NumberSearchingBean {
   
   // Data Members...
   HashMap<String, String> searchCache = null;
   Context iContext = null;
   
   // constructor
   public NumberSearchingBean(Context aContext) {
       iContext = aContext;
       searchCache = new HashMap<String, String>();
   }

   /**
    * Description : checkNumberForContact : looks up the contact name for the phone number, caching the result
    * @return name : the matching contact name, or null
    */
   public String checkNumberForContact(String aPhoneNumber) {
       // containsKey rather than get, so a cached miss (null) is returned without querying again.
       if(searchCache.containsKey(aPhoneNumber)) {
           return searchCache.get(aPhoneNumber);
       }
       
       // Uri.encode keeps characters such as '+' or '#' from breaking the filter URI path.
       Cursor curName = iContext.getContentResolver().query(  
               Uri.withAppendedPath(  
                   PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)),  
                   new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.TYPE } , null, null, null);  
      
       // A null cursor caches nothing, so the final get returns null and the next call queries
       // again.
       if(curName != null) {
           if(curName.moveToFirst()) {
        	   // When several contacts match, only the first row's name is used.
        	   String nameFound = curName.getString(curName.getColumnIndex(PhoneLookup.DISPLAY_NAME));
               searchCache.put(aPhoneNumber, nameFound);
           } else {
               searchCache.put(aPhoneNumber, null);
           }
           curName.close();
       }
       return searchCache.get(aPhoneNumber);
   }

   
   /**
    * Description : checkNumberForContactPic : looks up the contact URI for the phone number, caching the result
    * @return pictureUrlAddress : the matching contact URI, or null
    */
   public String checkNumberForContactPic(String aPhoneNumber) {

       if(searchCache.containsKey(aPhoneNumber)) {
           return searchCache.get(aPhoneNumber);
       }
       
       Cursor curName = iContext.getContentResolver().query(    
               Uri.withAppendedPath(  
                   PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)),  
                   new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.TYPE } , null, null, null);  
       
       String pictureUrlAddress = "";
       if(curName != null) {
           if(curName.moveToFirst()) {
        	   String contactId = curName.getString(curName.getColumnIndex(PhoneLookup._ID));
               Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));
               pictureUrlAddress = contactUri.toString();
               searchCache.put(aPhoneNumber, pictureUrlAddress);
           } else {
               searchCache.put(aPhoneNumber, null);
           }
           curName.close();
       }
       return searchCache.get(aPhoneNumber);
   }   
      
}
