/*
 * An empty activity that adds nothing to its Sherlock base class.
 */
package com.selvavia.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ImportFormActivity extends SherlockFragmentActivity {
	
}
