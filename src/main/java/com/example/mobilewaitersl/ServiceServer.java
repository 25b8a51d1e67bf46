/*
 * Runs as a foreground service that keeps the SQL connection from Biblio alive. While running is
 * true, a background thread checks Wi-Fi every three seconds. When Wi-Fi is connected, it reopens
 * the connection if it is closed and probes it with a test query; a failed probe triggers one more
 * reconnect through conectareSQL_old. onCreate sets the flag, onStartCommand starts the thread,
 * and onDestroy clears the flag so the loop exits after its current sleep.
 */
package com.example.mobilewaitersl;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceServer extends Service {
	private Connection pConSQL = null;
	private Biblio myBiblio;

	private Thread monitor;
	/**
	 * Shared between the main thread, which clears it in onDestroy, and the monitor thread, which
	 * reads it on each pass.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(1, new Notification());
		myBiblio = new Biblio(this);
		running.set(true);
	}

	 @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
		  pConSQL = myBiblio.getpSQLConn();

		  monitor = new Thread(new Runnable() {

			  @Override
			  public void run() {
			  NetworkInfo mWifi = null;
		      try {
              while (running.get()){
               mWifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi != null && mWifi.isConnected()){
                	  boolean fac_reconect = false;
                	  try {
                		  if (pConSQL.isClosed()) {
                			  myBiblio.conectareSQL_old(ServiceServer.this);
                			  pConSQL = myBiblio.getpSQLConn() ;
                		  }
                		  // interogare de test a conexiunii
                		  pConSQL.createStatement().executeQuery("SELECT TOP 1 cod_gest FROM gest_gestiuni").getStatement().close();
                	  } catch (Exception e) {
                		  e.printStackTrace();
                		  Log.v("Eroare conectare", ""+e.getMessage());
                		  fac_reconect = true;
                	  }

                	  if (fac_reconect) {
                          try {
                  			  myBiblio.conectareSQL_old(ServiceServer.this);
                  			  pConSQL = myBiblio.getpSQLConn() ;
                          } catch (Exception e2) {
                        	  e2.printStackTrace();
                        	  Log.v("Eroare conectare", ""+e2.getMessage());
                          }
                	  }
                }

                  //pentru consum mai mic la procesor
                  Thread.sleep(3 * 1000);

                  }
		      } catch (Exception e){
                  e.printStackTrace();
              }
			  }
		    });

		 monitor.start();
	     // START_NOT_STICKY: after the system kills the service, it is not recreated until started
	     // again.
	     return START_NOT_STICKY;
	  }  
	 
	 @Override
	    public void onDestroy() {
		 	running.set(false);
		 	super.onDestroy();
	    }

	 @Override
	    public IBinder onBind(Intent arg0) {
	        return null;
	    }

}
