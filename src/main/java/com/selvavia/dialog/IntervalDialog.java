/*
 * Lets the user edit the date and/or time interval stored in SessionStorage for one view. init
 * chooses the view and which parts apply, and setCallback the action run after a change; both are
 * needed before showing. OK saves each supported part's interval and runs the callback, Reset
 * clears both stored definitions for the view and runs it, and Cancel changes nothing.
 */
package com.selvavia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.selvavia.R;
import com.selvavia.intervals.view.DateIntervalView;
import com.selvavia.intervals.view.TimeIntervalView;
import com.selvavia.session.SessionStorage;

public class IntervalDialog extends DialogFragment {

    /**
     * Only the parts flagged here are looked up and initialised; the other interval view field
     * stays null.
     */
    private boolean dateSupported;
    private boolean timeSupported;
    private String viewId;
    private DateIntervalView dateIntervalView;
    private TimeIntervalView timeIntervalView;

    private Runnable callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system without its caller's view and callback:
        // it closes instead of crashing.
        if (callback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.interval_dialog, null);

        if (dateSupported) {
            dateIntervalView = (DateIntervalView) view.findViewById(R.id.interval_date_view);
            // Seeds the view with what SessionStorage returns for this viewId and gives it the
            // fragment manager.
            dateIntervalView.init(SessionStorage.getDateIntervalForViewOrDefault(viewId), getFragmentManager());
        }

        if (timeSupported) {
            timeIntervalView = (TimeIntervalView) view.findViewById(R.id.interval_time_view);
            timeIntervalView.init(SessionStorage.getTimeIntervalForViewOrDefault(viewId), getFragmentManager());
        }

        // The separator appears only when both parts are shown.
        if (dateSupported && timeSupported) {
            view.findViewById(R.id.interval_date_time_separator).setVisibility(View.VISIBLE);
        }

        // Cancel has a null listener: the dialog closes with storage untouched and no callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.interval_title).setPositiveButton(getString(R.string.ok),

        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Each save is guarded by the same flag as its view's setup, so an uninitialised
                // view is never read.
                if (dateSupported) {
                    SessionStorage.setDateInterval(viewId, dateIntervalView.getInterval());
                }
                if (timeSupported) {
                    SessionStorage.setTimeInterval(viewId, timeIntervalView.getInterval());
                }
                callback.run();
            }
        }).setNeutralButton(getString(R.string.reset), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Reset clears both kinds regardless of the flags, then runs the callback as OK
                // does.
                SessionStorage.cleanDateIntervalDefinitionForViewReport(viewId);
                SessionStorage.cleanTimeIntervalDefinitionForViewReport(viewId);
                callback.run();
            }
        }).setNegativeButton(getString(R.string.cancel), null);

        return builder.setInverseBackgroundForced(true).setView(view).create();
    }

    /**
     * Must be called before the dialog is shown; viewId keys every SessionStorage read and write
     * here.
     */
    public void init(String viewId, boolean dateSupported, boolean timeSupported) {
        this.viewId = viewId;
        this.dateSupported = dateSupported;
        this.timeSupported = timeSupported;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
