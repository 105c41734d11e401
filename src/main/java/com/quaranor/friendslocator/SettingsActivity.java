/*
 * Has no layout of its own: it shows the ads consent dialog on creation and finishes when that
 * dialog is dismissed. Either button dismisses it, and the dialog cannot be cancelled.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Settings: asks the ads consent choice again, then goes back.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuaranorClass.DoConsentProcess(this, this).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
}
