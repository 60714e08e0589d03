package com.bravetro.android.activities;

import android.app.Activity;

/**
 * Common base of the plain (framework, non-AppCompat) screens.
 */
public class BaseActivity extends Activity {
}
