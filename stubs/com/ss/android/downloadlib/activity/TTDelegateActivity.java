// Stand-in for the download library's TTDelegateActivity, the activity its dialogs are shown on.
package com.ss.android.downloadlib.activity;

import android.app.Activity;

public class TTDelegateActivity extends Activity {
}
