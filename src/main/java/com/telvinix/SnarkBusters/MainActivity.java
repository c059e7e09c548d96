/*
 * Prefixes download percentages with a localized loader string, and ends the whole process when
 * the activity is destroyed.
 */
package com.telvinix.SnarkBusters;

public class MainActivity extends com.telvinix.app.MainActivity
{
	@Override
	protected void onDestroy()
	{
		System.exit(0);
	}
	   
	@Override
	protected void downloadProgress(int percents)
	{
		setProgressText(getString(R.string.loader_downloading_progress) + " " + percents + " %");
	}
}
