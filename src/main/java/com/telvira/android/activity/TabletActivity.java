/*
 * Empty activity type that takes all its behaviour from ExtendedActivity.
 */
package com.telvira.android.activity;

import com.telvira.android.base.ExtendedActivity;

public class TabletActivity extends ExtendedActivity
{
}
