/*
 * Runs a three-way merge over the phone, email and postal cursors keyed by contact id, building
 * Contact objects on this thread. It then sorts them with ContactComparator and hands them to
 * source.scheduler inside a PhotosRefreshTask. cancel() may come from another thread at any time.
 * A cancelled run still closes its cursors but posts nothing.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.briroto.android.sync.Contact;
import com.briroto.android.sync.EmailAddress;
import com.briroto.android.sync.ErrorReporter;
import com.briroto.android.sync.PhoneNumber;
import com.briroto.android.sync.PostalAddress;
import com.briroto.android.sync.Session;

import java.util.Collections;

/**
 * Background thread that reads phone, email and postal rows from the contacts provider, merges
 * them into one Contact per contact id, and posts the sorted list to the scheduler unless
 * cancelled.
 */
class ContactsLoader extends Thread
{
    /**
     * Supplies the context whose content resolver is queried and the scheduler that receives the
     * finished list.
     */
    private ContactPhotoLoader source;
    /**
     * Written by cancel() on another thread and read here between steps; volatile makes that write
     * visible without locking.
     */
    private volatile boolean cancelled;
    /**
     * Built only by this thread and handed to the refresh task after loading, so it is never
     * shared while being filled.
     */
    private HalVector entries;

    public ContactsLoader(final ContactPhotoLoader source)
    {
        this.source = source;
        entries     = new HalVector();
        cancelled   = false;
    }

    @Override
    public void run()
    {
        // The whole load runs on this thread, and the check after it drops the result of a load
        // cancelled at any point.
        loadContacts();

        if(!cancelled)
        {
            // Runs the refresh through source.scheduler rather than on this thread, handing over
            // entries only after loading and sorting are done.
            source.scheduler.post(new PhotosRefreshTask(source, entries));
        }
    }

    /**
     * Only sets the flag, so a query already in progress still runs to completion before the
     * loader notices.
     */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * Selectors for getLabel that pick between the phone and email type tables.
     */
    private final int PHONE_TYPE = 0;
    private final int EMAIL_TYPE = 1;

    private void loadContacts()
    {
        // Integer.MAX_VALUE marks a cursor with no current row, so it never wins the smallest-id
        // comparison against a cursor holding a real id.
        int phoneId = Integer.MAX_VALUE;
        int emailId = Integer.MAX_VALUE;
        int addressId = Integer.MAX_VALUE;

        ContentResolver contentResolver = source.context.getContentResolver();

        Cursor cursorPhone = null;
        Cursor cursorEmail = null;
        Cursor cursorAddress = null;

        try
        {
            // Cancellation is checked before each query, so a cancel during one query skips the
            // later ones and leaves their cursors null.
            if(!cancelled)
            {
                cursorPhone   = contentResolver.query(ContactQueries.PHONE_URI, ContactQueries.PHONE_PROJECTION, null, null, ContactQueries.PHONE_SORT_ORDER);
            }
            if(!cancelled)
            {
                cursorEmail   = contentResolver.query(ContactQueries.EMAIL_URI, ContactQueries.EMAIL_PROJECTION, ContactQueries.EMAIL_SELECTION, null, ContactQueries.EMAIL_SORT_ORDER);
            }
            if(!cancelled)
            {
                cursorAddress = contentResolver.query(ContactQueries.ADDRESS_URI, ContactQueries.ADDRESS_PROJECTION, ContactQueries.ADDRESS_SELECTION, null, ContactQueries.ADDRESS_SORT_ORDER);
            }

            boolean hasPhone = false;
            boolean hasEmail = false;
            boolean hasAddress = false;
            int labelType = 0;
            String label = null;
            String value = null;
            // A null sort key means the cursor's current row has not yet been copied into these
            // locals; the loop reads a row only then and resets the key after consuming it.
            String phoneSortKey = null;
            String phoneFirst = null;
            String phoneMiddle = null;
            String emailSortKey = null;
            String emailFirst = null;
            String emailMiddle = null;
            String addressSortKey = null;
            String addressFirst = null;
            String addressMiddle = null;
            Session contact = null;
            // moveToFirst returns false for an empty result, so an empty or missing cursor takes
            // no part in the merge.
            if (null != cursorEmail)
            {
                hasEmail = cursorEmail.moveToFirst();
            }
            if (null != cursorPhone)
            {
                hasPhone = cursorPhone.moveToFirst();
            }
            if (null != cursorAddress)
            {
                hasAddress = cursorAddress.moveToFirst();
            }
            // Each pass consumes exactly one row from one cursor, so the loop ends when all
            // cursors are exhausted or earlier on cancellation.
            while(!cancelled && (hasEmail || hasPhone || hasAddress))
            {
                // Read the current row of each cursor that has been consumed
                if (hasEmail && emailSortKey == null)
                {
                    // Columns are read by position: 0 is the contact id, 1 the sort key, 2 the
                    // first name and 3 the middle name, with 4 to 6 read on consumption, so every
                    // projection must keep this order.
                    emailId = cursorEmail.getInt(0);
                    emailSortKey = StringUtils.safeString(cursorEmail.getString(1));
                    emailFirst = StringUtils.safeString(cursorEmail.getString(2));
                    emailMiddle = StringUtils.safeString(cursorEmail.getString(3));
                }
                if (hasPhone && phoneSortKey == null)
                {
                    phoneId = cursorPhone.getInt(0);
                    phoneSortKey = StringUtils.safeString(cursorPhone.getString(1));
                    phoneFirst = StringUtils.safeString(cursorPhone.getString(2));
                    phoneMiddle = StringUtils.safeString(cursorPhone.getString(3));
                }
                if (hasAddress && addressSortKey == null)
                {
                    addressId = cursorAddress.getInt(0);
                    addressSortKey = StringUtils.safeString(cursorAddress.getString(1));
                    addressFirst = StringUtils.safeString(cursorAddress.getString(2));
                    addressMiddle = StringUtils.safeString(cursorAddress.getString(3));
                }

                // Takes the cursor with the smallest current id, with ties going to phone, then
                // email, then address. For example, phone ids 3 and 5, email 3 and address 7 are
                // consumed as phone 3 (new Contact 3), email 3 (same Contact), phone 5 (new
                // Contact 5), then address 7 (new Contact 7).
                if(hasPhone && phoneId <= emailId && phoneId <= addressId)
                {
                    // Add the contact to our list if necessary
                    if (null == contact || contact.getId() != phoneId)
                    {
                        // The Contact is added as soon as its id is first seen, before the value
                        // is checked. Rows for one id merge only when they arrive consecutively,
                        // because a repeated id after a different one starts a second Contact.
                        contact = new Contact(phoneId, phoneFirst, phoneMiddle, phoneSortKey, null);
                        entries.addElement(contact);
                    }

                    // Add the phone entry
                    labelType = cursorPhone.getInt(4);
                    // An unrecognised phone type code gives a null label.
                    label = getLabel(PHONE_TYPE, labelType);
                    value = cursorPhone.getString(6);
                    // A row whose value is empty adds no entry but still advances its cursor, and
                    // the contact created for it stays in the list.
                    if (!StringUtils.isEmpty(value))
                    {
                        contact.addAddress(new PhoneNumber(label, value));
                    }

                    // Advance this cursor
                    phoneId = Integer.MAX_VALUE;
                    // Resetting the id and sort key makes the next pass read the new row. An
                    // exhausted cursor keeps Integer.MAX_VALUE, so the other cursors keep winning.
                    phoneSortKey = null;
                    hasPhone = cursorPhone.moveToNext();
                }
                else if(hasEmail && emailId <= phoneId && emailId <= addressId)
                {
                    // Add the contact to our list if necessary
                    if (null == contact || contact.getId() != emailId)
                    {
                        contact = new Contact(emailId, emailFirst, emailMiddle, emailSortKey, null);
                        entries.addElement(contact);
                    }

                    // Add the email entry
                    labelType = cursorEmail.getInt(4);
                    label = getLabel(EMAIL_TYPE, labelType);
                    value = cursorEmail.getString(6);
                    if (!StringUtils.isEmpty(value))
                    {
                        contact.addAddress(new EmailAddress(label, value));
                    }

                    // Advance this cursor
                    emailId = Integer.MAX_VALUE;
                    emailSortKey = null;
                    hasEmail = cursorEmail.moveToNext();
                }
                else if(hasAddress && addressId <= phoneId && addressId <= emailId)
                {
                    // Add the contact to our list if necessary
                    if (null == contact || contact.getId() != addressId)
                    {
                        contact = new Contact(addressId, addressFirst, addressMiddle, addressSortKey, null);
                        entries.addElement(contact);
                    }

                    // Add the address entry
                    label = cursorAddress.getString(5);
                    // Postal rows take their label as text from column 5 instead of mapping a type
                    // code through getLabel.
                    value = cursorAddress.getString(6);
                    if (!StringUtils.isEmpty(value))
                    {
                        contact.addAddress(new PostalAddress(label, value));
                    }

                    // Advance this cursor
                    addressId = Integer.MAX_VALUE;
                    addressSortKey = null;
                    hasAddress = cursorAddress.moveToNext();
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure during querying or merging ends the merge. The contacts gathered so far
            // are kept, and closing and sorting still run below.
            ErrorReporter.report(e, false);
        }

        // Closing comes after the catch, so cursors opened before a failure or a cancellation are
        // still released.
        if (cursorPhone != null)
        {
            cursorPhone.close();
        }
        if (cursorEmail != null)
        {
            cursorEmail.close();
        }
        if (cursorAddress != null)
        {
            cursorAddress.close();
        }

        // Lists of zero or one entry are already in order and skip the sort.
        if(entries.length() > 1)
        {
            Collections.sort(entries,new ContactComparator());
        }
    }

    /**
     * Maps a ContactsContract type code to a label from the table chosen by type. A type other
     * than PHONE_TYPE or EMAIL_TYPE, or an unlisted code, yields null.
     */
    private String getLabel(final int type, final int contactType)
    {
        if (type == PHONE_TYPE)
        {
            switch(contactType)
            {
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                return "assistant";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                return "callback";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                return "car";
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                return "company main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return "custom";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "home fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "work fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                return "ISDN";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return "main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                return "MMS";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                return "other";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                return "other fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                return "radio";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                return "telex";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                return "TTY/TDD";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return "work mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                return "work pager";
            default:
                return null;
            }
        }
        else if (type == EMAIL_TYPE)
        {
            switch(contactType)
            {
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                return "custom";
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                return "mobile";
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                return "other";
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                return "work";
            default:
                return null;
            }
        }

        return null;
    }
}
