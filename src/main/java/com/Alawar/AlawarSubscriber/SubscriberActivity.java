/*
 * Builds a screen in code that asks for an e-mail address and sends it, with the game name, as a
 * URL-encoded form POST. The static subscribe call starts the screen and passes the game name as
 * an intent extra. A click on the button checks the address, then posts it on a new thread and
 * returns to the UI thread to show the outcome. On success the screen closes; on any exception it
 * stays open and shows the error message in a toast.
 */
package com.Alawar.AlawarSubscriber;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The newsletter screen: asks for an e-mail address and subscribes it to the game's news.
 */
public class SubscriberActivity extends Activity
{
	/**
	 * Intent extra key written by subscribe and read back in send; both sides must use this same
	 * key, or the game name arrives as null.
	 */
	private static final String EXTRA_GAME_NAME = "gameName";
	
	private EditText emailView;
	
	public static void subscribe(Activity activity, String gameName)
	{
		activity.startActivity(new Intent(activity, SubscriberActivity.class).putExtra(EXTRA_GAME_NAME, gameName));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		emailView = new EditText(this);
		emailView.setHint("E-mail");
		emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(emailView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Button button = new Button(this);
		button.setText("Subscribe");
		button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { send(); } });
		layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		setContentView(layout);
	}
	
	private void send()
	{
		// Trimmed so that spaces around a pasted address do not fail the pattern check below.
		final String email = emailView.getText().toString().trim();
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			emailView.setError("Enter a valid e-mail address");
			return;
		}
		final String gameName = getIntent().getStringExtra(EXTRA_GAME_NAME);
		// The network call runs off the UI thread, because Android does not allow blocking network
		// I/O there; the final locals let the anonymous classes capture the two values.
		new Thread(new Runnable() { public void run() {
			try
			{
				post(email, gameName);
				runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(SubscriberActivity.this, "subscribed", Toast.LENGTH_SHORT).show();
					finish();
				}});
			}
			catch (final Exception e)
			{
				// Every failure in post ends here, including an answer other than 200; the screen
				// stays open so the user can try again.
				runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(SubscriberActivity.this, "Subscription failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}});
			}
		}}).start();
	}
	
	private void post(String email, String gameName) throws Exception
	{
		// the newsletter address comes from AndroidManifest.xml
		String link = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("NEWSLETTER_URL");
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&game=" + URLEncoder.encode(gameName, "UTF-8")).getBytes("UTF-8"));
			out.close();
			// getResponseCode completes the request and waits for the answer; any code other than
			// 200 becomes an IOException, so send reports it.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("server answered " + code + " " + connection.getResponseMessage());
		}
		finally
		{
			connection.disconnect();
		}
	}
}
