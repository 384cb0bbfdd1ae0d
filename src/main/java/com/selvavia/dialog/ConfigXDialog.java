/*
 * Variant of AbstractConfigDialog titled with the config_x_title string; both constructors pass
 * the include-status map, the optional RescaleSettings and the callback straight to the
 * superclass.
 */
package com.selvavia.dialog;

import com.selvavia.R;
import com.selvavia.view.report.chart.IncludeStatus;
import com.selvavia.view.report.chart.RescaleSettings;

import java.util.Map;

public class ConfigXDialog extends AbstractConfigDialog {

    public ConfigXDialog(Map<String, IncludeStatus> includeStatus, Runnable callback) {
	super(includeStatus, callback);
    }
    
    public ConfigXDialog(Map<String, IncludeStatus> includeStatus, RescaleSettings rescaleSettings, Runnable callback) {
	super(includeStatus, rescaleSettings, callback);
    }
    
    @Override
    protected String getTitleLabel() {
	return getString(R.string.config_x_title);
    }

}
