/*
 * Loads the native engine library. On creation it starts a thread named "game" and posts the
 * engine's start to it, passing the external files path. The static self field is set in onCreate,
 * so self and post need an instance to have been created first.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;

/**
 * The activity that starts the game: the native engine runs on the game thread with the data
 * folder that the loader fills.
 */
public class MainActivity extends Activity
{
	static
	{
		// Runs once, when the class loads, before any nativeStart call can be made.
		System.loadLibrary("engine");
	}

	private static MainActivity self;
	
	/**
	 * The thread on which the native game code runs
	 */
	public static Handler gameThread;
	
	private static native void nativeStart(String dataPath);
	
	public static MainActivity self()
	{
		return self;
	}
	
	/**
	 * Runs the task on the UI thread
	 */
	public static void post(Runnable task)
	{
		self.runOnUiThread(task);
	}
	
	/**
	 * The folder that holds the game's data
	 */
	public File getExternalFilesDir()
	{
		return getExternalFilesDir(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		self = this;
		Init();
	}
	
	/**
	 * Starts the game thread and the engine on it
	 */
	protected void Init()
	{
		HandlerThread thread = new HandlerThread("game");
		thread.start();
		// gameThread is assigned before the start is posted, so callers can post to the game
		// thread as soon as Init returns.
		gameThread = new Handler(thread.getLooper());
		final String dataPath = getExternalFilesDir().getPath();
		gameThread.post(new Runnable() { public void run() { nativeStart(dataPath); } });
	}
}
