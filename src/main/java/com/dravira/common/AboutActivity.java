/*
 * Shows an About screen whose layout the caller supplies and fills its android.R.id.text1 view
 * with the app's version name. The startActivity helper puts the layout id and a valid flag into
 * the Intent. onCreate inflates the layout only when the flag is set and the id is positive;
 * otherwise the screen stays empty.
 */
package com.dravira.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * Generic About page.
 */
public class AboutActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.action_about);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean isValid = intent.getBooleanExtra("valid", false);

        // An Intent built without the helper lacks "valid", so nothing is inflated.
        if (isValid) {
            int resId = intent.getIntExtra("res_id", 0);

            if (resId > 0) {
                setContentView(resId);

                // The supplied layout must contain a TextView with android.R.id.text1, or textView
                // is null and setText throws.
                TextView textView = (TextView) findViewById(android.R.id.text1);

                try {
                    textView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets both extras that onCreate requires before it will show resId.
     */
    public static final void startActivity(Context context, int resId) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtra("res_id", resId);
        intent.putExtra("valid", true);
        context.startActivity(intent);
    }
}
