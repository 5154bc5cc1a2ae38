/*
 * Runs one server request in the background and hands the parsed JSON to an IJSONReceiver on the
 * UI thread. execute takes one string: a full URL if it starts with "http", otherwise an action
 * added to the API URL with the device id and the app's APPID meta-data. By default a blocking
 * progress dialog is shown, and the receiver is called as soon as it closes. After setPost, a
 * transparent overlay shows a spinner, then a done image for one second, and the receiver is
 * called when the overlay is dismissed. Any failure delivers null.
 */
package com.evrevia.limodemand;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLoaderTask extends AsyncTask<String, Void, JSONObject>  {
	
	IJSONReceiver receiver;
	Context context;
    public ProgressDialog progressDialog;
	
	protected Dialog postDialog;	
	boolean isPost = false;
	protected ProgressBar progressBar;
    protected ImageView imageViewDone;
	
	/**
	 * The context itself must implement IJSONReceiver, or the cast throws.
	 */
	public DataLoaderTask(Context context) {
		super();
		this.receiver = (IJSONReceiver) context;
		this.context = context;			
		progressDialog = new ProgressDialog(context);
	}
	
	public DataLoaderTask(Context context, IJSONReceiver receiver) {
		super();
		this.receiver = receiver;
		this.context = context;			
		progressDialog = new ProgressDialog(context);
	} 
	
    @Override  
    protected void onPreExecute() {
    	
    	// isPost is set only by setPost, which also creates postDialog.
    	if (isPost) {
		    LinearLayout ll = new LinearLayout(context);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    
			progressBar = new ProgressBar(context);
		    ll.addView(progressBar, params);
		    
		    imageViewDone = new ImageView(context);
            imageViewDone.setImageResource(R.drawable.done);
            imageViewDone.setVisibility(View.GONE);
            ll.addView(imageViewDone, params);		    

            // An empty, clickable text view a third of the screen tall is added below the spinner
            // and the image, which makes the overlay content taller.
            TextView transp = new TextView(context);
            transp.setText("");
            ll.addView(transp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            transp.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
				}
			});
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            transp.setHeight(dm.heightPixels / 3);            
            
		    postDialog.addContentView(ll, params);
		    // The overlay can't be cancelled while the request runs; onPostExecute makes it
		    // cancellable.
		    postDialog.setCancelable(false);
		    postDialog.show();	    		
		}
        else if (progressDialog != null) {
			progressDialog.setMessage(null);
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			try {
				// A failed show is only logged. The custom layout goes in after show, because
				// showing installs the dialog's default layout.
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog.setContentView(R.layout.progressdialog);
		}
    	
    	super.onPreExecute();
    }  

    @Override  
    protected JSONObject doInBackground(String... param) {  
    	// Only param[0] is used. A null response, from an HTTP error or an exception, yields null
    	// without any parsing.
    	String response = sendRequest(param[0]);
        if (response == null) return null;

        return processResponse(response);
    }  
    
    private String sendRequest(String action) {  
    	BufferedReader input = null;
    	HttpURLConnection httpCon = null;
        String apiUrl = null;
        StringBuilder response = new StringBuilder();
        
        // For example, the action "save_address&name=Home" becomes
        // "?UUID=<id>&APPID=<appid>&action=save_address&name=Home" on the base URL. The base URL
        // can be replaced through the "booking.api" system property.
        if (action.startsWith("http")) apiUrl = action;
        else {
        	try {
            	ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            	Object APPIDobj = ai.metaData.get("APPID");
            	String APPID = APPIDobj.toString();
                String UUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                apiUrl = System.getProperty("booking.api", "https://www.ride-service.example/api/do") + "?UUID=" + UUID + "&APPID=" + APPID + "&action=" + action;
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
        }
        System.out.println("Loading " + apiUrl);
        try {  
            // Define the URL we want to load data from.
            URL url = new URL(apiUrl);

            // Open a connection to that URL.
            httpCon = (HttpURLConnection) url.openConnection();

            // Check the request was okay
            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	return null;
            } 

            input = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                // Every line is stored with a trailing "\n", so the text handed to the parser
                // keeps its line breaks.
                response.append(line + "\n");
            }  
        } catch (Exception e) { 
            e.printStackTrace();
            return null;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The finally block also runs on the early return after a status other than 200, so
            // the connection is closed on every path.
            if (httpCon != null) httpCon.disconnect();
        }
        return response == null ? null : response.toString();
    }
    
    /**
     * Text that is not a JSON object gives null, e.g. an empty body or a top-level array.
     */
    private JSONObject processResponse(String data) {
        JSONObject object;
        try {
           object = new JSONObject(data);
        } catch (JSONException ex) {
           System.err.println("Cannot parse JSON " + data);
           ex.printStackTrace();
           object = null;
        }      	
        return object;
    } 
    
    @Override  
    protected void onPostExecute(final JSONObject result) {
    	// Default mode closes the dialog and then calls the receiver at once. In post mode
    	// progressDialog is null, so this block is skipped.
    	if (progressDialog != null) {
			progressDialog.dismiss();
	    	receiver.fetchedData(result);
		}
    	
    	// In post mode the receiver is called from the dismiss listener. It runs when the overlay
    	// closes, either after the one-second delay or when the user taps outside it.
    	if (postDialog != null) {
            postDialog.setCanceledOnTouchOutside(true);
            postDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
            
            
            postDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            	  
                @Override
                public void onDismiss(final DialogInterface dialog) {

                    //do whatever data refresh you need to do here
                	receiver.fetchedData(result);
                }
            });                
    		
			progressBar.setVisibility(View.GONE);
			imageViewDone.setVisibility(View.VISIBLE);
			postDialog.setCancelable(true);
			
			// A background thread sleeps one second so the done image stays visible. It then
			// dismisses the overlay on the UI thread through MainActivity.instance.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					MainActivity.instance.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							postDialog.dismiss();
						}					
					});
				}				
			}).start();
	    	
		}
    	else if (progressDialog == null) {
	    	// This runs only when neither dialog exists, and the receiver is called directly.
	    	receiver.fetchedData(result);    		
    	}
    	
    	super.onPostExecute(result);
    }
    
    /**
     * Must be called before execute, because onPreExecute picks the display mode. It drops
     * progressDialog so that only the overlay is used.
     */
    public void setPost() {
    	isPost = true;
    	progressDialog = null;
    	postDialog = new Dialog(context, R.style.TransparentProgressDialog);	    	    	
    }

    /**
     * Returns a progress dialog with the custom layout that can't be cancelled; the task builds
     * its own dialog in the constructor instead.
     */
    public static ProgressDialog createProgressDialog(Context mContext) {
        // The content view is set once the dialog is created, since creating it installs the
        // progress dialog's own layout.
        ProgressDialog dialog = new ProgressDialog(mContext) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.progressdialog);
            }
        };
        dialog.setCancelable(false);
        return dialog;
    }
    
}
