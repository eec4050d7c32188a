/*
 * Holds the user's personal assistant settings (presence, expiration, attendant transfer and ring
 * splash) in one shared instance. They are loaded from and saved to the server through the XSI
 * request manager. Edits go to a working copy, a clone is taken after each successful fetch or
 * put, and a failed put restores the working copy from that clone. Most accessors use the working
 * copy without a null check, so they need a successful fetch first; isPersonalAssistantEnabled
 * checks for missing data. Two static helpers convert between Calendar values and text in one
 * fixed timestamp pattern.
 */
package com.belrito.android.common.module;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.belrito.common.application.ClientCommonApplication;

public class PersonalAssistantBusinessLogic
{
    private static final String TAG = PersonalAssistantBusinessLogic.class
            .getSimpleName();

    /**
     * Created on the first getInstance call and held in a static field. Edits made through one
     * caller therefore stay visible to the next, until a fetch replaces them.
     */
    private static PersonalAssistantBusinessLogic instance;

    private PersonalAssistantData personalAssistantData;
    private PersonalAssistantData personalAssistantDataOld;

    // presence values
    public static final String PRESENCE_NONE = "None";
    public static final String PRESENCE_TEMPORARILY_OUT = "Temporarily Out";
    public static final String PRESENCE_UNAVAILABLE = "Unavailable";
    public static final String PRESENCE_OUT_OF_OFFICE = "Out Of Office";
    public static final String PRESENCE_LUNCH = "Lunch";
    public static final String PRESENCE_VACATION = "Vacation";
    public static final String PRESENCE_BUSINESS_TRIP = "Business Trip";
    public static final String PRESENCE_TRAINING = "Training";
    public static final String PRESENCE_GONE_FOR_THE_DAY = "Gone for the Day";
    public static final String PRESENCE_MEETING = "Meeting";

    private PersonalAssistantBusinessLogic()
    {
    }

    public static PersonalAssistantBusinessLogic getInstance()
    {
        if (instance == null)
        {
            instance = new PersonalAssistantBusinessLogic();
        }
        return instance;
    }

    public boolean fetchPersonalAssistantData()
    {
        try
        {
            XsiRequestManager xsiRequestManager = ClientCommonApplication
                    .getInstance().getXsiRequestManager();
            personalAssistantData = xsiRequestManager
                    .getPersonalAssistantServiceRequest();
            saveLastFetchedData();
        }
        catch (XsiException e)
        {
            // Returns false without showing a toast, and the previously loaded data stays in
            // place.
            Log.e(TAG, "", e);
            return false;
        }

        return true;
    }

    public boolean putPersonalAssistantData()
    {
        try
        {
            XsiRequestManager xsiRequestManager = ClientCommonApplication
                    .getInstance().getXsiRequestManager();
            xsiRequestManager
                    .putPersonalAssistantServiceRequest(personalAssistantData);
            saveLastFetchedData();
        }
        catch (XsiException e)
        {
            Log.e(TAG, "", e);
            // Drops every edit made since the last successful fetch or put. For example, a
            // presence changed from "None" to "Lunch" goes back to "None".
            restoreLastFetchedData();
            return false;
        }
        return true;
    }

    private void saveLastFetchedData()
    {
        try
        {
            // If cloning fails, the error is only logged and the earlier snapshot stays as the
            // rollback target.
            personalAssistantDataOld = (PersonalAssistantData) personalAssistantData
                    .clone();
        }
        catch (CloneNotSupportedException e)
        {
            Log.e(TAG, "", e);
        }

    }

    private void restoreLastFetchedData()
    {
        try
        {
            personalAssistantData = (PersonalAssistantData) personalAssistantDataOld
                    .clone();
        }
        catch (CloneNotSupportedException e)
        {
            Log.e(TAG, "", e);
        }
    }

    public String getPresence()
    {
        return personalAssistantData.getPresence();
    }

    public void setPresence(String presence)
    {
        personalAssistantData.setPresence(presence);
    }

    public boolean isExpirationTimeEnabled()
    {
        return personalAssistantData.isExpirationTimeEnabled();
    }

    public void setExpirationTimeEnabled(boolean isExpirationTimeEnabled)
    {
        personalAssistantData.setExpirationTimeEnabled(isExpirationTimeEnabled);
    }

    public void setExpirationTime(String expirationTime)
    {
        personalAssistantData.setExpirationTime(expirationTime);
    }

    public String getExpirationTime()
    {
        return personalAssistantData.getExpirationTime();
    }

    public boolean isTransferToAttendantEnabled()
    {
        return personalAssistantData.isTransferToAttendantEnabled();
    }

    public void setTransferToAttendantEnabled(
            boolean isTransferToAttendantEnabled)
    {
        personalAssistantData
                .setTransferToAttendantEnabled(isTransferToAttendantEnabled);
    }

    public boolean isRingSplashEnabled()
    {
        return personalAssistantData.isRingSplashEnabled();
    }

    public void setRingSplashEnabled(boolean isRingSplashEnabled)
    {
        personalAssistantData.setRingSplashEnabled(isRingSplashEnabled);
    }

    public String getAttendantNumber()
    {
        return personalAssistantData.getAttendantNumber();
    }

    public void setAttendantNumber(String attendantNumber)
    {
        personalAssistantData.setAttendantNumber(attendantNumber);
    }

    public void toggleRingSplash()
    {
        // Flips the stored flag from enabled to disabled or back. The change stays local until
        // putPersonalAssistantData sends it.
        personalAssistantData.setRingSplashEnabled(!personalAssistantData
                .isRingSplashEnabled());
    }

    public boolean isPersonalAssistantEnabled()
    {
        // Any presence other than "None" counts as enabled, so "Lunch" gives true. With no data
        // loaded, the null check returns false before getPresence is called.
        return personalAssistantData != null
                && !PRESENCE_NONE.equals(getPresence());
    }

    public static String formatTimeDate(Calendar cal)
    {
        // yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        // Locale.US keeps digits and separators in ASCII whatever the device locale. SSS writes
        // milliseconds as three digits, so 5 ms becomes "005", and the trailing Z letters add the
        // zone offset. A new formatter is made on each call, so calls share no formatter state.
        return sdf.format(cal.getTime());
    }

    public static Calendar getCalendarFromDateString(String dateString)
            throws ParseException
    {
        // yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        // Text that does not fit the pattern throws ParseException, which goes to the caller.
        Date date = sdf.parse(dateString);
        // The parsed Date is a fixed instant. Putting it in Calendar.getInstance uses the device's
        // default time zone, so fields such as the hour may differ from the digits in the string
        // while the instant stays the same.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
