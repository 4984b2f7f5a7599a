/*
 * Shows the about screen: onCreate only inflates activity_about, whose about text HomeTest expects
 * to appear exactly once.
 */
package com.evtetra.shibareal.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evtetra.shibareal.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
