package com.belrito.android.common.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the application's activities.
 */
public abstract class SafeAppCompatActivity extends AppCompatActivity {
}
