/*
 * Activity that only shows the aboutcomp layout; it holds no state and handles no input.
 */
package com.mivivio.mivivio_mobile;

import android.app.Activity;
import android.os.Bundle;

public class AboutCompActivity extends Activity
{        
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutcomp);
    }
}
