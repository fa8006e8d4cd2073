/*
 * Refreshes the downloadable menu files. onCreate starts an UpdateWeb thread that fetches a
 * listing page and collects every href ending in .xml or .png. The thread then deletes the app's
 * private files apart from three reserved ones and downloads each listed file into private
 * storage. The worker touches no views itself; progress updates and the closing dialog are posted
 * through mHandler to the main thread. Both the success and the failure dialog lead to
 * finish_update, while back interrupts the worker and closes the screen at once.
 */
package com.mivivio.mivivio_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

public class SterUpdateWeb extends Activity {
    private ProgressBar mProgress;  
    private TextView mText;  
    /**
     * Created along with the activity on the main thread, so runnables posted from the worker run
     * there.
     */
    private Handler mHandler = new Handler();  
    /**
     * Names collected from the listing page; only the worker thread fills and reads this list.
     */
    final ArrayList<String> fileList = new ArrayList<String>();
	private UpdateWeb uw = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.ster_update);

		mProgress = (ProgressBar) findViewById(R.id.progress_bar);  
		mText = (TextView) findViewById(R.id.update_text);  
		uw = new UpdateWeb(this);
        uw.start();
    }
    
	public void finish_update() {
	    FileOutputStream vfile;
	    try {
	    	// Writes "1" to the private file "v", replacing any earlier content. The update loop
	    	// deletes "v" together with the other files, so this call recreates it. Write errors
	    	// are ignored and the screen closes either way.
	    	vfile = openFileOutput("v", Context.MODE_PRIVATE);
	    	vfile.write("1".getBytes());
	    	vfile.close();
	    } catch (Exception e1) {}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The worker checks the interrupt flag only at the start of each download, so it stops
		// before the next file rather than in the middle of one.
		if(uw != null)
			uw.interrupt();
		
    	finish();
	}  
	
    private class UpdateWeb extends Thread {
    	private SterUpdateWeb ctx = null;
		/**
		 * Milliseconds, applied separately to connecting and to reading on every request.
		 */
		static final int timeout = 5000;
    	
		public UpdateWeb(SterUpdateWeb _ctx) {
    		ctx = _ctx;
    	}
    	
		@Override
	    public void run() {
	    	try {
		        URL url = new URL("https://updates.vendor.example/XML4MobileApk/");  
		        URLConnection ucon = url.openConnection();
		        ucon.setConnectTimeout(timeout);  
		        ucon.setReadTimeout(timeout);
		        InputStream is = ucon.getInputStream();
		        
		        mHandler.post(new Runnable() {  
		            @Override
					public void run() {
		            	// Progress milestones: 9 once the listing stream is open, 15 after
		            	// parsing, 20 plus the download share during the loop, and 100 in the
		            	// success dialog.
		            	mProgress.setProgress(9);
		            }  
		        });

		        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		        StringBuilder sb = new StringBuilder();
		        String line;
		        try {
		            while ((line = br.readLine()) != null) {
		                // readLine drops line endings, so "\n" is added back. Because .*? does not
		                // match a newline, an href is only found when it sits on a single line.
		                sb.append(line + "\n");
		            }
		        } finally {
		            br.close();
		            is.close();
		        }
		        String content = sb.toString();
		        // Lazily captures each href target ending in .xml, so href="menu.xml" gives group
		        // 1 "menu", stored again as "menu.xml". All .xml names are listed before any .png
		        // name, and a name that appears twice is downloaded twice.
		        Pattern p1 = Pattern.compile("href=\"(.*?).xml\"");
		        Matcher m1 = p1.matcher(content);
		        while (m1.find()) {
		            fileList.add(m1.group(1) + ".xml");
		        }
		        p1 = Pattern.compile("href=\"(.*?).png\"");
		        m1 = p1.matcher(content);
		        while (m1.find()) {
		            fileList.add(m1.group(1) + ".png");
		        }
		        
		        mHandler.post(new Runnable() {  
		            @Override
					public void run() {
		            	mProgress.setProgress(15);
		            }  
		        });
		        
		        String[] mFiles;
                // Clears private storage before any download, sparing only _disabled.xml,
                // _ster.xml and _sel.xml. Everything else is removed, including .png files and the
                // "v" marker. A failure later in the loop therefore leaves only the files fetched
                // up to that point.
                mFiles = ctx.fileList();

                for (String s : mFiles) {
    				if (s.equals("_disabled.xml") || s.equals("_ster.xml") || s.equals("_sel.xml"))
    					continue;
    				ctx.deleteFile(s);
                }
                
                final int fn_cnt = fileList.size();
		        // Splits 80 percent across the files. With 4 files the step is 20, and file index
		        // 3 reports 20 + 60 = 80. With no files the float division gives infinity, but the
		        // loop then does not run and the dialog reports 0 files.
		        final float step = 80.f/fn_cnt;
		        for (int i=0; i<fn_cnt; i++) {
		            // Back interrupts the thread: the downloads stop and no dialog follows.
		            if (isInterrupted()) return;
		            url = new URL("https://updates.vendor.example/XML4MobileApk/" + fileList.get(i));  
		            ucon = url.openConnection();
			        ucon.setConnectTimeout(timeout);  
			        ucon.setReadTimeout(timeout);
			        is = ucon.getInputStream();
		            BufferedInputStream bis = new BufferedInputStream(is);
		            // Collects the body one byte at a time into a growable buffer that starts at
		            // 50 bytes. The BufferedInputStream keeps these single-byte reads from hitting
		            // the connection each time.
		            ByteArrayBuffer baf = new ByteArrayBuffer(50);
		            int current = 0;  
		            try {
		                while ((current = bis.read()) != -1){
		                    baf.append((byte) current);
		                }
		            } finally {
		                is.close();
		                bis.close();
		            }
		            // Saved under the same name it has in the listing, overwriting any file of
		            // that name.
		            FileOutputStream fos = ctx.openFileOutput(fileList.get(i), Context.MODE_PRIVATE);
		            try {
		                fos.write(baf.toByteArray());
		            } finally {
		                fos.close();
		            }

		            final int prog = (int)(i*step);
		            mHandler.post(new Runnable() {  
		                @Override
						public void run() {
		                	mProgress.setProgress(20 + prog);
		                }  
		            });
		        }

		        mHandler.post(new Runnable() {  
		            @Override
					public void run() {
		            	// After back the screen is gone, and so is the place for a dialog.
		            	if (ctx.isFinishing()) return;
		            	mProgress.setProgress(100);
		    			final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		    			alert.setTitle("Aktualizacja");
		    			alert.setMessage("Aktualizacja zakończona powodzeniem. Zaktualizowanych plików: " + fn_cnt);
		    			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int whichButton)
		    				{
		    			        dialog.dismiss();
		    			        ctx.finish_update();
		    				}
		    			});		    			
		    			// A non-cancelable dialog can only be closed with OK, which runs
		    			// finish_update; the failure dialog below is set up the same way.
		    			alert.setCancelable(false);
		    			alert.create().show();
		            }  
		        });
	    	}
	    	catch(Exception ex) {
	    		// Any failure, including a timeout, shows this dialog, which also ends in
	    		// finish_update, unless back has already closed the screen.
	    		mHandler.post(new Runnable() {  
		            @Override
					public void run() {
		            	if (ctx.isFinishing()) return;
		    			final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		    			alert.setTitle("Aktualizacja");
		    			alert.setMessage(R.string.title_update_ko);
		    			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int whichButton)
		    				{
		    			        dialog.dismiss();
		    			        ctx.finish_update();
		    				}
		    			});
		    			alert.setCancelable(false);
		    			alert.create().show();
		            }  
		        });
	    	}
    	}
    }
}
