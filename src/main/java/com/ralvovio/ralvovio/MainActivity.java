/*
 * Runs a fullscreen Cordova activity that shows the web app only when a network is up and the
 * launch URL answers. handleConnection is the single entry point, called from onCreate, from
 * reloadPage and from onReceivedError. It first checks local connectivity and shows an offline
 * message if there is none; otherwise getStatus sends a HEAD request off the UI thread. Its result
 * then either loads the page into the inherited Cordova view or swaps in the connection layout
 * with a site-offline message.
 */
package com.ralvovio.ralvovio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Below Jelly Bean only the fullscreen flag is set; newer versions also drop the title
        // bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        handleConnection();
    }

    /**
     * The single View parameter matches the signature Android expects for a layout onClick
     * handler; the view itself is ignored.
     */
    public void reloadPage(View view) {
        handleConnection();
    }


    public void handleConnection()
    {
        if (hasConnection()) {
            // No arguments are passed because doInBackground reads the inherited launchUrl instead
            // of its parameters.
            new getStatus().execute();
        } else {
            setContentView(R.layout.connection);
            TextView txt_connection = findViewById(R.id.txt_connection);
            txt_connection.setText("YOU ARE OFFLINE");
        }  
    }

    public boolean hasConnection() {
        // Wi-Fi, then mobile, then the active network are tried in turn, and the first connected
        // one returns true.
        ConnectivityManager cm = (ConnectivityManager) cordovaInterface.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on devices without that network type, hence the null checks.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }
        // The active network covers connection types other than Wi-Fi and mobile.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }
	
	/**
	 * Cordova calls this when the WebView fails to load, so the connectivity check and message
	 * screen are re-run.
	 */
	@Override
    public void onReceivedError(int errorCode, String description, String failingUrl)
    {
        handleConnection();  
    }

    /**
     * doInBackground runs on a worker thread; onPostExecute runs on the UI thread, so all view
     * changes happen there.
     */
    class getStatus extends AsyncTask<String,Void,Integer>{

        // Sends a HEAD request to the launch URL and returns the response code (0 on failure).
        protected Integer doInBackground(String... urls){
            URL myurl = null;
            try {
                myurl = new URL(launchUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // This static setting turns off redirects for later connections, so a 301 reply counts
            // as not 200 and shows the site-offline message.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) myurl.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            con.setUseCaches(true);

            try {
                // HEAD asks only for headers, so the status is checked without downloading the
                // page body.
                con.setRequestMethod("HEAD");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            try {
                con.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            int code = 0;

            try {
                code = con.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return code;
        }

        protected void onPostExecute(Integer result){
            // Only 200 loads the page; any other code, including 0, falls through to the offline
            // screen.
            if(result == HttpURLConnection.HTTP_OK){
                View myView = findViewById(R.id.connectionView);

                // The connection layout is still on screen, so it is removed before loading; when a
                // WebView exists, it is put back as the content and reloads its current URL.
                if(myView != null){
                    ViewGroup parent = (ViewGroup) myView.getParent();
                    parent.removeView(myView);

                    if (appView == null) {
                        loadUrl(launchUrl);
                    }else{
						setContentView(appView.getView());
						loadUrl(appView.getUrl());
                    } 
                }else{
                    // No connection layout is present, so the page is loaded straight from the
                    // launch URL.
                    loadUrl(launchUrl);
                }
            }else{
                setContentView(R.layout.connection);

                TextView txt_connection = findViewById(R.id.txt_connection);
                txt_connection.setText("SITE IS OFFLINE");
            }
        }
    }

}
