/*
 * Include/exclude dialog built on AbstractConfigDialog: both constructors hand the include
 * statuses, the callback and, optionally, rescale settings straight to it, and the class adds only
 * its title.
 */
package com.selvavia.dialog;

import com.selvavia.R;
import com.selvavia.view.report.chart.IncludeStatus;
import com.selvavia.view.report.chart.RescaleSettings;

import java.util.Map;

public class IncludeExcludeDialog extends AbstractConfigDialog {

    public IncludeExcludeDialog(Map<String, IncludeStatus> includeStatus, Runnable callback) {
        super(includeStatus, callback);
    }

    public IncludeExcludeDialog(Map<String, IncludeStatus> includeStatus, RescaleSettings rescaleSettings, Runnable callback) {
        super(includeStatus, rescaleSettings, callback);
    }

    @Override
    protected String getTitleLabel() {
        return getString(R.string.include_exclude_title);
    }

}
