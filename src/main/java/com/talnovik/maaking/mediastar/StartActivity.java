package com.talnovik.maaking.mediastar;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher. Its layout holds ActivationFragment, which checks the code and moves on to
 * MainActivity.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }
}
