/*
 * Holds the user's mobility service settings as two objects, a working copy and a snapshot, and
 * reads and writes them on the server through the application's XSI request manager.
 * fetchMobilityData loads the working copy and snapshots it. The setters then change only the
 * working copy until putMobilityData sends it. Each successful fetch or put refreshes the
 * snapshot, and a failed put rolls the working copy back to it, dropping unsaved edits. Every
 * getter and setter reads mobilityData directly, so they need a successful fetch first;
 * isDataFetched reports whether data is loaded.
 */
package com.belrito.android.common.module;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;

import org.belrito.common.application.ClientCommonApplication;

public class MobilityBusinessLogic
{
    private static final String TAG = MobilityBusinessLogic.class
            .getSimpleName();

    private BroadWorksMobilityData mobilityData;
    /**
     * Clone of the last state known to match the server. restoreFetchedData copies from it, so it
     * needs an earlier successful fetch.
     */
    private BroadWorksMobilityData mobilityDataOld;

    public boolean fetchMobilityData(Context ctx)
    {
        try
        {
            XsiRequestManager xsiRequestManager = ClientCommonApplication
                    .getInstance().getXsiRequestManager();
            mobilityData = xsiRequestManager.getBroadWorksMobilityServicesRequest(
                    CallSettings.getInstance().isBroadWorksVersionAbove20());
            saveFetchedData();
        }
        catch (XsiException e)
        {
            // The error is shown as a toast and false is returned. The assignment above never
            // happened, so the working copy and the snapshot stay as they were.
            XsiErrorToastUtil.showToast(ctx, e);
            Log.e(TAG, "", e);
            return false;
        }
        return true;
    }

    public boolean putMobilityData(Context ctx)
    {
        try
        {
            XsiRequestManager xsiRequestManager = ClientCommonApplication
                    .getInstance().getXsiRequestManager();
            xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData,
                    CallSettings.getInstance().isBroadWorksVersionAbove20());
            // Snapshots the data the server just accepted, so a later failed put rolls back to
            // this state rather than to the original fetch.
            saveFetchedData();
        }
        catch (XsiException e)
        {
            XsiErrorToastUtil.showToast(ctx, e);
            Log.e(TAG, "", e);
            // For example, fetch with active false, call setActive(true), then a failing put:
            // isActive returns false again.
            restoreFetchedData();
            return false;
        }
        return true;
    }

    private void saveFetchedData()
    {
        try
        {
            // The snapshot is a clone rather than the same object, so setters called on
            // mobilityData later do not write into it. If cloning fails, the error is only logged
            // and the previous snapshot stays.
            mobilityDataOld = (BroadWorksMobilityData) mobilityData.clone();
        }
        catch (CloneNotSupportedException e)
        {
            Log.e(TAG, "", e);
        }
    }

    private void restoreFetchedData()
    {
        try
        {
            // Restoring also makes a clone, so the snapshot itself stays unchanged for any further
            // failed put.
            mobilityData = (BroadWorksMobilityData) mobilityDataOld.clone();
        }
        catch (CloneNotSupportedException e)
        {
            Log.e(TAG, "", e);
        }
    }

    public String getMobilePhoneNumber()
    {
        return mobilityData.getMobilePhoneNumber();
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber)
    {
        mobilityData.setMobilePhoneNumber(mobilePhoneNumber);
    }

    public String getPhonesToRing()
    {
        return mobilityData.getPhonesToRing();
    }

    public void setPhonesToRing(String phonesToRing)
    {
        mobilityData.setPhonesToRing(phonesToRing);
    }

    public boolean isActive()
    {
        return mobilityData.isActive();
    }

    public void setActive(boolean isActive)
    {
        mobilityData.setActive(isActive);
    }

    public boolean toAlertClickToDialCalls()
    {
        return mobilityData.toAlertClickToDialCalls();
    }

    public void setToAlertClickToDialCalls(boolean toAlertClickToDialCalls)
    {
        mobilityData.setToAlertClickToDialCalls(toAlertClickToDialCalls);
    }

    public boolean toAlertGroupPagingCalls()
    {
        return mobilityData.toAlertGroupPagingCalls();
    }

    public void setToAlertGroupPagingCalls(boolean toAlertGroupPagingCalls)
    {
        mobilityData.setToAlertGroupPagingCalls(toAlertGroupPagingCalls);
    }

    public boolean hasCallControl()
    {
        return mobilityData.hasCallControl();
    }

    public void setHasCallControl(boolean hasCallControl)
    {
        mobilityData.setHasCallControl(hasCallControl);
    }

    public boolean toUseDiversionInhibitor()
    {
        return mobilityData.toUseDiversionInhibitor();
    }

    public void setToUseDiversionInhibitor(boolean toUseDiversionInhibitor)
    {
        mobilityData.setToUseDiversionInhibitor(toUseDiversionInhibitor);
    }

    public boolean hasAnswerConfirmation()
    {
        return mobilityData.hasAnswerConfirmation();
    }

    public void setHasAnswerConfirmation(boolean hasAnswerConfirmation)
    {
        mobilityData.setHasAnswerConfirmation(hasAnswerConfirmation);
    }

    public boolean isDataFetched()
    {
        return mobilityData != null;
    }
}
