/*
 * Gets the game's resource file ready before handing control to the parent activity's Init. It
 * extracts game.xml from the APK's assets and reads its settings element, which selects a Full,
 * Lite or Billing mode and supplies the download URLs. Then it either copies game.pack out of the
 * APK on a worker thread, or downloads resources.pack and a version file and checks the pack's MD5
 * against that file. Both paths end in unpackComplete, which starts the game on the UI thread. The
 * back key sets the shared stopUnpacking flag, which the copy and hash loops poll. Marker files in
 * the external files directory record finished work, so later launches can skip it.
 */
package com.telvinix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Alawar.AlawarSubscriber.SubscriberActivity;
import com.telvinix.billing.InAppBilling;
import com.telvinix.flurry.FlurryAgent;
import com.telvinix.network.FileDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends com.telvinix.sf.MainActivity
{
	/**
	 * Asset names and file names in the external files directory. game.pack is the installed
	 * resource file whichever way it arrives, and .crc holds the CRC of the last game.pack copied
	 * from the APK.
	 */
	protected final String	GAME_XML = "game.xml";
	protected final String	GAME_PACK = "game.pack";
	protected final String	RESOURCES_PACK = "resources.pack";
	protected final String	CRC_FILE = ".crc";
	
	/**
	 * Defaults to Full; parseGameXml switches to Billing when use_billing is "true", otherwise to
	 * Lite when demo is "true".
	 */
	enum AppVersion { Lite, Billing, Full };
	private AppVersion	appVersion = AppVersion.Full;
	/**
	 * Base URLs; a slash and a file name are appended to them. downloadLinkLite overwrites
	 * downloadLink when the lite resources are checked.
	 */
	private String		downloadLink;
	private String		downloadLinkLite;
	private String		purchaseId = "";
	private boolean		otherMarketsVersion;
	
	private	LinearLayout layout;
	private	TextView	percentsView;
	private ProgressBar	progressBar;
	private Thread		thread;
	/**
	 * Marker file holding a version number and an MD5 hex value. Its name also picks the APK asset
	 * that isDownloadVersion looks for and the remote file fetched after the pack.
	 */
	private File		versionFlag;

	/**
	 * Set by the back key while holding the lock on this; unpackFile and OnFinishDownload poll it
	 * to abort.
	 */
	private boolean	stopUnpacking;
	/**
	 * Tells downloadComplete whether the file that just finished was the pack (false) or the
	 * version file (true).
	 */
	private boolean	packDownloaded;
	private FileDownload fileDownloader;

	@Override
	protected void Init()
	{
		versionFlag = new File(getExternalFilesDir(), "version.txt");
		// If a .loadmain file exists, all resource checks are skipped and the game starts at once.
		if (!new File(getExternalFilesDir(), ".loadmain").exists())
		{
			// game.xml is extracted first because parseGameXml reads it from the external
			// directory, not from the APK.
			unpackAssetsFile(GAME_XML);
    		parseGameXml();
    		if (appVersion == AppVersion.Billing)
    			InAppBilling.self().onStart();
			
    		switch (appVersion)
    		{
    		case Lite:
    			// Without a version asset the resources ship inside the APK. The stale marker is
    			// removed and game.pack is copied on a thread; the method returns because
    			// unpackComplete starts the game later.
    			if (!isDownloadVersion())
    			{
    				versionFlag.delete();
    				checkGamePack();
    				return;
    			}
    			
    			// Lite compares against version-lite.txt. Passing true keeps downloadLink, so the
    			// lite files are fetched from the download_link base.
    			versionFlag = new File(getExternalFilesDir(), "version-lite.txt");
        		if (!checkDownloadVersionResources(true))
    				return;
    			break;

    		case Full:
    			if (!isDownloadVersion())
    			{
    				versionFlag.delete();
    				checkGamePack();
    				return;
    			}

    			// False means a download has started or an error is shown; the game then starts
    			// only from unpackComplete.
    			if (!checkDownloadVersionResources(true))
    				return;
    			break;
    			
    		case Billing:
    			// When the item is purchased and the full marker is current, control still falls
    			// through to the lite check below, so both markers must match before the game
    			// starts.
    			if (InAppBilling.isItemPurchased(getFilesDir().getPath(), purchaseId))
    			{
	    			if (!checkDownloadVersionResources(true))
	    				return;
    			}
    			else if (downloadLinkLite == null)
    			{
	    			checkGamePack();
	    			return;
    			}

        		versionFlag = new File(getExternalFilesDir(), "version-lite.txt");
	    		if (!checkDownloadVersionResources(false))
	    			return;
    			break;
    		}
		}

		// Reached when .loadmain exists or the marker already matches the APK's version.txt.
		startGame(); 
	}
	
	@Override
	protected void onStart()
	{
		// The analytics session is skipped when other_markets is "true"; onStop applies the same
		// test, so the sessions stay paired.
		if (!otherMarketsVersion)
			FlurryAgent.onStartSession(this);
		super.onStart();
	}
	    
	@Override
	protected void onStop()
	{
		if (!otherMarketsVersion)
			FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// The billing service is stopped only in Billing mode, the same condition under which Init
		// started it.
		if (appVersion == AppVersion.Billing)
			InAppBilling.self().onStop();
		
		super.onDestroy();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout exists before super.onCreate so that createProgressBar, setProgressText and
        // onError have a view to add to and post through.
        layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back key during extraction or download: raise the stop flag, cancel the download, wait
		// for the worker to leave its loop, then finish. The key is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && (thread != null || fileDownloader != null))
		{
			synchronized (this)
			{
				stopUnpacking = true;
			}

			if (fileDownloader != null)
				fileDownloader.cancel();

			if (thread != null)
			{
				// Blocks the UI thread until unpackFile sees the flag and throws; an interrupt is
				// ignored.
				try { thread.join(); } catch (InterruptedException e) {}
			}
			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    public static void subscribe(final String gameName)
    {
    	// Runs SubscriberActivity.subscribe through the parent's post, passing the parent's self()
    	// instance.
    	post(new Runnable()
    		{
    			public void run()
    			{
    				SubscriberActivity.subscribe(self(), gameName);
    			}
    		});
	}

	/*
	 * Check resources and download if need. 
	 */
	protected final boolean checkDownloadVersionResources(boolean isFull)
	{
		// Passing false swaps in the lite URL for this download and for any retry after a hash
		// mismatch.
		if (!isFull)
			downloadLink = downloadLinkLite;
		// True when the marker matches the APK's version.txt; false when a download has started or
		// an error is shown.
		return checkDownloadVersionResources(versionFlag.getName());
	}

	protected final boolean isDownloadVersion()
	{
		// Checks for an asset named like the marker, for example assets/version-lite.txt.
		return isAssetsFileExists(versionFlag.getName());
	}
	
	protected final void checkGamePack()
	{
		createProgressBar();
		// Runs off the UI thread; unpackComplete is called only when the copy succeeds, and
		// failures go to onError.
		thread = new Thread(new Runnable() { public void run() { if (unpackAssetsFile(GAME_PACK)) unpackComplete(); } });
		thread.start();
	}
	
    protected final boolean unpackAssetsFile(String name)
    {    	
    	try
    	{
			@SuppressWarnings("resource") //ZipFile is closed on method finishing, but editor doesn't know about it.
			ZipFile apk = new ZipFile(getPackageResourcePath());
			try
			{
				ZipEntry entry = apk.getEntry("assets/" + name);
				if (entry != null)
				{
					File destFile = new File(getExternalFilesDir(), name);
					// For game.pack the copy is skipped when the file exists and .crc holds the
					// same number as the zip entry's CRC.
					if (name == GAME_PACK)
					{
						if (destFile.exists() && checkGamePackCrc(entry.getCrc()))
							return true;
					}

					InputStream in = apk.getInputStream(entry);
					try
					{
						unpackFile(in, destFile, 0, entry.getSize());
					}
					finally
					{
						in.close();
					}
					
					// The CRC is written only after a full copy. A cancelled copy deletes the
					// file, so the next launch copies it again.
					if (name == GAME_PACK)
						updateGamePackCrc(entry.getCrc());
					return true;
				}
				else
				{
					onError("apk not contains file '"+ name +"'");
				}
			}
			finally
			{
				apk.close();
			}
		}
    	catch (Exception e)
    	{
    		onError(e.getMessage());
		}
    	return false;
    }
    
    protected final void setProgressText(final String text)
    {
    	// Text is dropped before createProgressBar has run and after unpackComplete has cleared
    	// the view.
    	if (percentsView == null)
    		return;
    	
		// Posted because callers run on the unpack or download threads.
		layout.post(new Runnable()
		{	
			public void run()
			{
				percentsView.setText(text);
			}
		});
    }
    
    /**
	 * Callback function. Is be called when resources downloading in progress.
	 * @param percents from 0 to 100
	 */
    protected void downloadProgress(int percents)
    {
    	setProgressText(percents + " %");
    }
    
    /**
	 * Callback function. Is be called when resources unpacking in progress.
	 * @param percents from 0 to 100
	 */
    protected void unpackProgress(int percents)
    {
    	setProgressText(percents + " %");
    }
    
    /**
	 * Callback function. Is be called when an error occurred.
	 * @param message error message
	 */
    protected void onError(final String message)
    {
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		}
		
    	// The dialog is built on the UI thread; cancelling it finishes the activity.
    	layout.post(new Runnable() { public void run() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(message)
			   .setTitle("Error")
			   .setCancelable(true)
			   .setOnCancelListener(new DialogInterface.OnCancelListener()
			   {
					public void onCancel(DialogInterface dialog) { finish(); }
			   }
			   );
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    	}
    	});
    }
    
	protected void startGame()
	{
		// The parent's Init is reached only once resources are in place.
		super.Init();
	}
	
	private void createProgressBar()
	{
		// Views are created once, so a repeated call (such as a new download after a hash
		// mismatch) reuses them.
		if (progressBar == null)
		{
			progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
			layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			percentsView = new TextView(this, null, android.R.attr.textAppearanceLarge);
			layout.addView(percentsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	private void unpackComplete()
	{
		// Clears the loader references on the UI thread, so the back key no longer cancels and
		// progress text is dropped, then starts the game.
		layout.post(new Runnable() { public void run() {
			thread = null;
			fileDownloader = null;
			layout = null;
			percentsView = null;
			startGame();
    	}});
	}

    private boolean checkDownloadVersionResources(String versionFileName)
    {
		boolean res = true;
		// The reference number always comes from the APK's version.txt, even when the marker is
		// version-lite.txt.
		long version = getAssetsFileValue("version.txt"); 
		if (version == -1)
		{
			onError("File version.txt is empty does not exists in assets");
			res = false;
		}
		else  if (!checkFileValue(versionFileName, version))
		{
			versionFlag.delete();
			downloadResources();
			res = false;
		}
		
		return res;
    }
    
	private boolean isAssetsFileExists(String name)
	{
		boolean ret = false;
		ZipFile apk;
		try
		{
			// Any IOException while opening the APK reports false.
			apk = new ZipFile(getPackageResourcePath());
			ZipEntry entry = apk.getEntry("assets/" + name);
			if (entry != null)
				ret = true;
			else
				ret = false;
			apk.close();
		}
		catch (IOException e)
		{
		}
		return ret;
	}
	
    private void downloadResources()
    {
		try
		{
			createProgressBar();
			// Null when game.xml lacked the needed download_link attribute, or download_link_lite
			// after the swap.
			if (downloadLink == null)
				onError("download link is absent");
			else
			{
				// Reset so the first completion is treated as the pack.
				packDownloaded = false;
				fileDownloader = FileDownload.startDownload(downloadLink + "/" + RESOURCES_PACK, getExternalFilesDir(), downloadState);
			}
		}
		catch (IOException e)
		{
			onError(e.getMessage());
		}
	}
    
	FileDownload.DownloadState downloadState = new FileDownload.DownloadState()
	{
		public void downloadProgress(long download, long total)
		{
			// Example: 5000 of 20000 bytes gives 100*5000/20000 = 25, computed in long before the
			// cast.
			MainActivity.this.downloadProgress((int)(100 * download / total));
		}
		
		public void downloadError(String message)
		{
			MainActivity.this.onError(message);
		}
		
		public void downloadComplete()
		{
			try
			{
				// After the pack arrives, the file named like the marker is fetched; the second
				// completion leads to verification.
				if (!packDownloaded)
				{
					packDownloaded = true;
					fileDownloader = FileDownload.startDownload(downloadLink + "/" + versionFlag.getName(), getExternalFilesDir(), downloadState);
				}
				else
					OnFinishDownload();
			}
			catch (Exception e)
			{
				// Errors raised after a user cancel are not shown.
				if(!stopUnpacking)
				{
					onError(e.getMessage());
				}
			}
		}
	};
	
	@SuppressWarnings("resource") //FileInputStream is closed on method finishing, but editor doesn't know about it.
	public void OnFinishDownload() throws Exception
	{
		File gamepackFile = new File(getExternalFilesDir(), RESOURCES_PACK);
		FileInputStream in = new FileInputStream(gamepackFile);
		try
		{
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[8192];
			int byteCount;
			long read = 0;
			// Hashes the whole downloaded pack and reports it as unpack progress, checking the
			// cancel flag after each 8192-byte chunk.
			while ((byteCount = in.read(bytes)) > 0)
			{
				digester.update(bytes, 0, byteCount);
				read += byteCount;
				unpackProgress((int)(100 * read / gamepackFile.length()));
				if (stopUnpacking)
					throw new Exception("user canceled");
			}
			
			byte[] digest = digester.digest();
			// Signum 1 makes the digest a positive number, so it compares equal to the hex value
			// parsed from the marker.
			BigInteger bi = new BigInteger(1, digest);
			
			Scanner scanner = new Scanner(new FileInputStream(versionFlag));
			try
			{
				// the first value is the version, the second one is the MD5 hash
				scanner.nextLong();
				// The version number is skipped here; checkFileValue compares it on later
				// launches.
				BigInteger hash = scanner.nextBigInteger(16);
				if (!hash.equals(bi))
				{
					// On a mismatch both files are deleted and the download repeats with the same
					// link.
					gamepackFile.delete();
					versionFlag.delete();
					downloadResources();
				}
				else
				{
					// The verified pack becomes game.pack; the marker stays and records the
					// install as complete.
					gamepackFile.renameTo(new File(getExternalFilesDir(), GAME_PACK));
					unpackComplete();
				}
			}
			finally
			{
				scanner.close();
			}
			
		}
		catch (Exception e)
		{
			// Any failure removes the marker and game.pack so the next launch downloads again; the
			// exception goes back to downloadComplete.
			versionFlag.delete();
			new File(getExternalFilesDir(), GAME_PACK).delete();
			throw e;
		}
		finally
		{
			in.close();
		}
	}
	
	@SuppressWarnings("resource") // dest stream is closed always
	private long unpackFile(InputStream src, File destFile, long read, long size) throws IOException
	{
		OutputStream dest = new FileOutputStream(destFile, false);
		
		byte[] b = new byte[4096];
		int n;
		
		try
		{
			while ((n = src.read(b)) != -1)
			{
				// Checked under the same lock the back key uses to set the flag.
				synchronized (this)
				{
					if (stopUnpacking)
						throw new IOException("user canceled");
				}
				
				dest.write(b, 0, n);
				read += n;
				// Example: read reaching 2048 of a 8192-byte size reports 25; the read argument
				// lets a caller start from an offset.
				unpackProgress((int)(100 * read / size));
			}		
			dest.close();
		}
		catch (IOException e)
		{
			// The partial file is deleted so that a later CRC or existence check cannot accept it.
			dest.close();
			destFile.delete();
			throw e;
		}
		
		return read;
	}

	private boolean checkGamePackCrc(long crc)
	{
		return checkFileValue(CRC_FILE, crc);
	}
	
	@SuppressWarnings("resource") // FileWriter and out streams are closed always
	private void updateGamePackCrc(long crc) throws IOException
	{
		// Overwrites .crc with the CRC as decimal text.
		FileWriter outFile = new FileWriter(new File(getExternalFilesDir(), CRC_FILE));
		PrintWriter out = new PrintWriter(outFile);
		out.print(crc);
		out.close();
	}
	
	private boolean checkFileValue(String fileName, long value)
	{
		boolean res = false;
		File file = new File(getExternalFilesDir(), fileName);

		if (file.exists())
		{
			try 
			{
				FileInputStream fin = new FileInputStream(file);
				try
				{
					Scanner scanner =  new Scanner(fin);
					// Compares only the first whitespace-separated long. Example: "12 ab34" with
					// value 12 gives true; an absent, empty or non-numeric file gives false.
					if (scanner.hasNextLong())
					{
						if (value == scanner.nextLong())
							res = true;
						else 
							res = false;
					}
					scanner.close();
				}
				finally
				{
					fin.close();
				}
			} catch (IOException e) {}
		}
		
		return res;
	}
	
	private long getAssetsFileValue(String fileName)
	{		
		// Stays -1 when the entry is missing, empty or not a number, because every exception is
		// swallowed.
		long value = -1;
		try
		{
			ZipFile apk = new ZipFile(getPackageResourcePath());
			try
			{
				ZipEntry entry = apk.getEntry("assets/" + fileName);
			
				StringWriter writer = new StringWriter();
			
				int len;
				char[] buf = new char[256];
				
				Reader reader = new BufferedReader(new InputStreamReader(apk.getInputStream(entry), "UTF-8" ));
				while ((len = reader.read(buf, 0, 256)) > 0)
				{
					writer.write(buf, 0, len);
				}
			
				String s = writer.toString();
				// Trimmed so a trailing newline in the asset does not break parsing.
				if(s.length() > 0)
					value = Long.parseLong(s.trim());
			}
			finally
			{
				apk.close();
			}
			
		} catch (Exception e) {}
		
		return value;
	}
	
	private void parseGameXml()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try
        {
        	DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(getExternalFilesDir(), GAME_XML));

	        NodeList rootNodes = doc.getChildNodes();
	        for (int i = 0; i < rootNodes.getLength(); ++i)
	        {
	        	Node rootNode = rootNodes.item(i);
	        	// Only a top-level settings element is read, and the scan stops at the first one;
	        	// missing attributes keep their current values.
	        	if (rootNode.getNodeName().equals("settings"))
	        	{
	        		NamedNodeMap attrs = rootNode.getAttributes();
	        		Node attr;
		            attr = attrs.getNamedItem("download_link"); 
		            if (attr != null)
		            	downloadLink = attr.getNodeValue();
		            attr = attrs.getNamedItem("download_link_lite"); 
		            if (attr != null)
		            	downloadLinkLite = attr.getNodeValue();
		            attr = attrs.getNamedItem("purchase_game_id"); 
		            if (attr != null)
		            	purchaseId = attr.getNodeValue();
		            attr = attrs.getNamedItem("other_markets");
		            otherMarketsVersion = (attr != null) && attr.getNodeValue().equals("true");
		            attr = attrs.getNamedItem("demo"); 
		            boolean demo = attr != null && attr.getNodeValue().equals("true"); 
		            attr = attrs.getNamedItem("use_billing"); 
		            boolean billing = attr != null && attr.getNodeValue().equals("true");
		            // use_billing takes priority over demo when both are "true".
		            if (billing)
		            	appVersion = AppVersion.Billing;
		            else if (demo)
		            	appVersion = AppVersion.Lite;
	        		return;
	        	}
	        }
		}
        catch (Exception e) {}
	}
}
