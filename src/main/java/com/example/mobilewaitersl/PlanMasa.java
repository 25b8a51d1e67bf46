/*
 * Shows the restaurant's table plan and opens a table's order, talking to the database only
 * through SQL text sent to a server. get_planuri fills the eight plan buttons. get_mese fetches
 * the tables of one plan, and setAdapterMese draws them as absolutely positioned, waiter-coloured
 * buttons. Tapping a table runs masaSelect, then verificari (day, role, plan and ownership checks,
 * which also lock the table), then try_consum_alip_old on a worker thread, and finally
 * afis_sconsum, which opens sconsum2. onActivityResult then redraws the plan. Two pollers run
 * beside this, gated by shared flags: a Timer reports kitchen-finished orders, and a worker thread
 * plus Handler, with LocalService, count unclaimed online orders.
 */
package com.example.mobilewaitersl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanMasa extends Activity {
		
	public final static String pr_nr_intern = "com.example.myfirstapp.pr_nrPlan";
	public final static String pr_nrPlan = "com.example.myfirstapp.pr_nrPlan";

	private ProgressDialog progress;
	/**
	 * Table numbers in the order their buttons were created in setAdapterMese; a table button with
	 * id n is looked up at index n - 1.
	 */
	private ArrayList<String> myMeseList = new ArrayList<String>();
	/**
	 * Filled in parallel with myPlanListNume by setPlanuri, so index i of both lists belongs to
	 * plan button cmd(i+1).
	 */
	private ArrayList<BigDecimal> myPlanListId = new ArrayList<BigDecimal>();
	/**
	 * Plan names used for button captions and window titles; its size is also the upper bound for
	 * swiping to the next plan.
	 */
	private ArrayList<String> myPlanListNume = new ArrayList<String>();
	/**
	 * Drives the periodic check for kitchen-finished orders set up in onCreate.
	 */
	private Timer myTmr;	

	/**
	 * Waiter id that owns the open order on the selected table, read in verificari and
	 * try_consum_alip_old; BigDecimal.ZERO marks a table with no known owner.
	 */
	private BigDecimal mycod_ospata;
	/**
	 * tmrInterval is the kitchen-check period in milliseconds. facVerificare lets a tick run the
	 * check only while it is 1: it is set to 0 while a result dialog or the order screen is open,
	 * so ticks cannot stack dialogs.
	 */
	private int tmrInterval = 10000, facVerificare = 1;
	/**
	 * Set to 1 only when the VERIFICARE COMENZI configuration is ON; while it is 0, every timer
	 * tick does nothing.
	 */
	private int cuVerificare = 0;
	/**
	 * Set by verificari for ADM and OSPSE users, who skip the check that an open order belongs to
	 * them.
	 */
	private boolean e_supervizor;
	/**
	 * Guards the first load in onCreate, so get_mese runs there only once.
	 */
	private boolean ecran_incarcat = false;
	private Vibrator vibe;
	private MediaPlayer mp1;
    /**
     * False after the screen turns off, true after the user unlocks; the unlock receiver refreshes
     * the plan only on a false-to-true change.
     */
    private Boolean screenON_OFF = false;
    /**
     * False while sconsum2 is open, so an unlock then does not redraw this plan behind it.
     */
    private Boolean onPlanMasa = true;
        
	/**
	 * Internal number of the order for the selected table. It is written on the worker thread in
	 * try_consum_alip_old and read on the UI thread in afis_sconsum; null means the lookup failed
	 * and an empty string means no open order was found.
	 */
	private String nr_intern = "";
	/**
	 * Comma-separated table numbers and quoted order numbers built by verific_comenzi; the second
	 * list feeds the IN clause in act_comenzi_finalizate.
	 */
	private String myMese = "";
	private String myListNr_intern = "";
	/**
	 * Number of the tapped table, with the '<' and '>' characters passed through ChrTran.
	 */
	private String nrMasa;
	
	private Biblio myBiblio;	
	private ProgressBar prBar;
	private Button cmd1, cmd2, cmd3, cmd4, cmd5, cmd6, cmd7, cmd8, cmdComenziOnline;
	/**
	 * Plan most recently passed to get_mese; it is reused to redraw the same plan after returning
	 * from another screen, after an unlock, or after a refused table.
	 */
	private int nrPlan_afis;
    /**
     * False while a screen started from here (sconsum2 or the online-orders list) is open; the
     * worker thread sends update messages only while this is true.
     */
    private boolean activityVisible = true;
    /**
     * Ends the worker loop in startTimer; it is set only when the user confirms leaving the plan.
     */
    private boolean activityClosed = false;
    /**
     * True after onStart. onStop clears it only when no child screen was launched, and
     * LocalService's task posts or clears its notification only while it is false.
     */
    private boolean active = true;
    /**
     * Period in milliseconds for the online-order checks, 20 seconds unless the configuration
     * gives another number of seconds.
     */
    private int intervalComenziOnline = 20000;
    /**
     * Lets only one table be opened at a time: set when a table button is accepted and cleared on
     * each exit from that flow.
     */
    private boolean isClicked = false;
    
    /**
     * Created in createUpdateUiHandler on the UI thread, so its messages are handled on the main
     * looper.
     */
    private Handler updateUIHandler = null;

	/**
	 * One-based plan number changed only by swipes; the plan buttons call get_mese directly and
	 * leave it unchanged.
	 */
	private int myPlan = 1;
	static private final int MESSAGE_CHECK_FOR_UPDATE = 1;
	
	/**
	 * Builds the screen: loads the first visible plan, sets up both pollers, wires the plan and
	 * online-order buttons, and registers the unlock receiver. intervalComenziOnline is set before
	 * startTimer and LocalService read it.
	 */
	@Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.planmasa);
		
		// Calls such as daHTTP_SQL and AsyncTask.get() return server results directly on the UI
		// thread; permitAll turns off StrictMode's thread checks from API 10 on.
		if(Build.VERSION.SDK_INT>9) {
	    	  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	          StrictMode.setThreadPolicy(policy);
	    }
				
		myBiblio = new Biblio(this);
		myBiblio.setConfigs();
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      
        setTitle("Plan mese  (" + Biblio.getOapplic_username() + ")");
        prBar = (ProgressBar) findViewById(R.id.prBar);
	
        viewMese = findViewById(R.id.listviewlayout);  
        // Swiping over the plan area moves between plans when SWIPE PLANURI MOBIL is ON. Left
        // steps to myPlan + 1 while it is below the number of plans loaded, right steps back down
        // to 1, and the title takes the name at index myPlan - 1.
        viewMese.setOnTouchListener( new OnSwipeTouchListener(PlanMasa.this){

        	@Override
        	public void onClick() {
        		super.onClick();
        	}

        	@Override
        	public void onDoubleClick() {
        		super.onDoubleClick();
        	}

            @Override
            public void onLongClick() {
                super.onLongClick();
            }

        	@Override
        	public void onSwipeUp() {
        		super.onSwipeUp();
        			
        	}

        	@Override
        	public void onSwipeDown() {
        		super.onSwipeDown();
        			
        	}

        	@Override
        	public void onSwipeLeft() {
        		super.onSwipeLeft();
        		
        		if (myBiblio.daconfig("SWIPE PLANURI MOBIL").equalsIgnoreCase("ON"))
                if (myPlan < myPlanListNume.size()) {
                    ++myPlan;
                    setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(myPlan - 1).trim());
                    get_mese(myPlan);
                }
        			
        	}

        	@Override
        	public void onSwipeRight() {
        		super.onSwipeRight();
        		
        		if (myBiblio.daconfig("SWIPE PLANURI MOBIL").equalsIgnoreCase("ON"))
                if (myPlan > 1) {
                    --myPlan;
                    setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(myPlan - 1).trim());
                    get_mese(myPlan);
                }
        			
        	}			
        } );
		
		// Comma-separated list of plan numbers. With "3,5" the screen opens on plan 3, and only
		// cmd3 and cmd5 stay visible below. An empty value opens plan 1 and keeps every button.
		String planuriVizibile = myBiblio.daconfig("PLANURI VIZIBILE");
		
		if (!ecran_incarcat) {
			ecran_incarcat = true;
			
			if (planuriVizibile.contentEquals(""))
				get_mese(1);
			else 
				// Afiseaza primul plan vizibil
				get_mese(Integer.parseInt(new ArrayList<String> (Arrays.asList(planuriVizibile.split(","))).get(0)));
		}
		
        mp1 = MediaPlayer.create(this, R.raw.oder_please);
                
		// The match is exact and case-sensitive after trimming. When it fails, the interval is
		// raised to 100000000 ms and cuVerificare stays 0, so the timer never triggers a check.
		if (myBiblio.daconfig("VERIFICARE COMENZI").trim().compareTo("ON") == 0)
			cuVerificare = 1;                                        
		else
			tmrInterval = 100000000;
		
        //########  Lansari Comenzi Online Start
        if (!myBiblio.daconfig("INTERVAL SCANARE COMENZI ONLINE RESTAURANT").isEmpty())
            intervalComenziOnline= Integer.parseInt(myBiblio.daconfig("INTERVAL SCANARE COMENZI ONLINE RESTAURANT"))*1000;
		//########  Lansari Comenzi Online Stop        
		        
        myTmr = new java.util.Timer();
        // The Timer runs on its own thread, so the check is posted to the UI thread, where
        // verific_comenzi shows dialogs and plays sound. The first run comes one interval after
        // start, and it checks only while Wi-Fi is connected and both flags are 1.
        myTmr.scheduleAtFixedRate(new TimerTask() {
		
		    public void run() {
		    	PlanMasa.this.runOnUiThread(new Runnable() {
				
		    		public void run() {
		    			if ((cuVerificare == 1) && (facVerificare == 1)) {
		    				// Verificare conexiune wifi ON
		    	            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    	            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	            
		    	            if (mWifi.isConnected()) 
		    					verific_comenzi();
		    	        }
		    		}				
				});	
			}				
		}, tmrInterval, tmrInterval);
        // ####### Lansari Comenzi Online    
        cmdComenziOnline = (Button)findViewById(R.id.cmdComenziOnline);
        // Opens the online-orders list with request code 5. Clearing activityVisible pauses the
        // worker's button updates until onActivityResult sets it back.
        cmdComenziOnline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                Intent intent = new Intent(PlanMasa.this, comenziOnline.class);
                activityVisible= false;
                vibe.vibrate(100);
                startActivityForResult(intent, 5);
            }
        });
        // ####### Fin lansari comenzi online        

		        
		cmd1 = (Button)findViewById(R.id.cmd1);
		// Each plan button N first tests the API connection and then loads plan N, with its title
		// taken from myPlanListNume at index N - 1; cmd1 and cmd2 set the title before loading,
		// cmd3 to cmd8 after.
		cmd1.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(0).trim());
		    		get_mese(1);
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});
		cmd2 = (Button)findViewById(R.id.cmd2);
		cmd2.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(1).trim());
		    		get_mese(2);
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});
		cmd3 = (Button)findViewById(R.id.cmd3);
		cmd3.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					get_mese(3);
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(2).trim());
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});
		cmd4 = (Button)findViewById(R.id.cmd4);
		cmd4.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					get_mese(4);
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(3).trim());
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});
		cmd5 = (Button)findViewById(R.id.cmd5);
		cmd5.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					get_mese(5);
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(4).trim());
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});
		cmd6 = (Button)findViewById(R.id.cmd6);
		cmd6.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					get_mese(6);
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(5).trim());
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});
		cmd7 = (Button)findViewById(R.id.cmd7);
		cmd7.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					get_mese(7);
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(6).trim());
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});
		cmd8 = (Button)findViewById(R.id.cmd8);
		cmd8.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View vw) {
    			if (myBiblio.testConexiuneAPI()) {
					get_mese(8);
					setTitle("Plan mese  (" + Biblio.getOapplic_username() + ") " + myPlanListNume.get(7).trim());
				}
    			else
					MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");                      
    		}
		});

		// Gives every plan button the same weight of 1 through one shared LayoutParams object, so
		// the visible buttons split the row width equally.
		if (myBiblio.daconfig("BUTOANE PLANURI MESE MODIFICATE").equalsIgnoreCase("ON")) {
	        LinearLayout.LayoutParams buttonparam =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
	        cmd1.setLayoutParams(buttonparam);
	        cmd2.setLayoutParams(buttonparam);
	        cmd3.setLayoutParams(buttonparam);
	        cmd4.setLayoutParams(buttonparam);
	        cmd5.setLayoutParams(buttonparam);
	        cmd6.setLayoutParams(buttonparam);
	        cmd7.setLayoutParams(buttonparam);
	        cmd8.setLayoutParams(buttonparam);
		}
		
		// Each test is a substring match on the raw setting, so a button stays visible whenever
		// its digit appears anywhere in the string.
		if (!planuriVizibile.contentEquals("")) {
			
			if (!planuriVizibile.contains("1"))
				cmd1.setVisibility(View.GONE);

			if (!planuriVizibile.contains("2"))
				cmd2.setVisibility(View.GONE);

			if (!planuriVizibile.contains("3"))
				cmd3.setVisibility(View.GONE);

			if (!planuriVizibile.contains("4"))
				cmd4.setVisibility(View.GONE);

			if (!planuriVizibile.contains("5"))
				cmd5.setVisibility(View.GONE);

			if (!planuriVizibile.contains("6"))
				cmd6.setVisibility(View.GONE);

			if (!planuriVizibile.contains("7"))
				cmd7.setVisibility(View.GONE);
				
			if (!planuriVizibile.contains("8"))
				cmd8.setVisibility(View.GONE);

		}
		
		// Pune planurile pe butoane
        get_planuri();
        
        // Listens for screen-off and user-unlock broadcasts so the plan can be redrawn when the
        // phone is unlocked again.
        PhoneUnlockedReceiver receiver = new PhoneUnlockedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
        
        //########  Lansari Comenzi Online Start
        if (myBiblio.daconfig("PRELUARE COMENZI ONLINE RESTAURANT").equalsIgnoreCase("ON")){
            createUpdateUiHandler();
            startTimer();

            LocalService ls = new LocalService();
            ls.startService();
        }
        else{
            cmdComenziOnline.setVisibility(View.INVISIBLE);
        }
        //########  Lansari Comenzi Online Stop
	}

    // LocalService - Verifica comenzi online si daca exista le afiseaza intr-o notificare
    public class LocalService extends Service {
        /**
         * numarComenzi keeps the last count fetched by mainTask and goes into the notification
         * title.
         */
        private Context ctx;
        private Timer timer = new Timer();
        private int numarComenzi = 0;
        /**
         * Returns null, so the service cannot be bound.
         */
        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }
        @Override
        public void onCreate() {
            super.onCreate();
            ctx = this;
            startService();
        }

        /**
         * Builds a notification that vibrates and plays the default notification sound, using
         * PlanMasa as its context. Id 999 makes each new post replace the previous one, and
         * mainTask removes it with the same id.
         */
        private void sendNotification() {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(PlanMasa.this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_02);
            mBuilder.setContentTitle("Exista " + numarComenzi+" comenzi online nepreluate!");
            mBuilder.setVibrate(new long[]{800, 800});
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(soundUri);

            // Gets an instance of the NotificationManager service
            try {
                NotificationManager mNotificationManager = (NotificationManager) PlanMasa.this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotificationManager.notify(999, mBuilder.build());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void startService() {
            // The first run comes with no delay, then every intervalComenziOnline ms on the Timer
            // thread, so getNumarComenziOnline runs off the UI thread here.
            timer.scheduleAtFixedRate(new mainTask(), 0, intervalComenziOnline);
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            Toast.makeText(this, "Service Stopped ...", Toast.LENGTH_SHORT).show();
        }

        private class mainTask extends TimerTask {
            public void run() {
                // A nonzero count posts the notification and a zero count cancels it, but only
                // while active is false, meaning the plan screen was left without opening one of
                // its own child screens; failures are swallowed.
                numarComenzi=getNumarComenziOnline();

                if (numarComenzi!=0){
                    if (!active){
                        try {
                            sendNotification();
                        }
                        catch (Exception e){}
                    }
                }
                else{
                    if (!active) {
                        try {
                            NotificationManager mNotificationManager = (NotificationManager) PlanMasa.this.getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(999);
                        }
                        catch (Exception e){}
                    }
                }
            }
        }
    }
    // LocalService FIN

    //########  Top Overides - Start
    //Cod Evenimente, nu subprograme
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from sconsum2 (request 1) or the online-orders list (request 5). It
        // redraws the last plan and re-enables table taps and kitchen polling. The online-order
        // button is updated at once rather than on the next worker tick, with an 800 ms vibration
        // when orders are waiting.
        get_mese(nrPlan_afis);
        onPlanMasa = true;
        isClicked = false;
        facVerificare=1;

        if (myBiblio.daconfig("PRELUARE COMENZI ONLINE RESTAURANT").equalsIgnoreCase("ON")){
            int nrCom=getNumarComenziOnline();
            updateButtonComenziOnline(nrCom);
            if (nrCom>0) {
                vibe.vibrate(800);
            }
        }

        activityVisible = true;
    }
    /**
     * Asks for confirmation. "Da" stops kitchen checks, ends the worker loop through
     * activityClosed, and finishes the activity; "Nu" only closes the dialog.
     */
    public void onBackPressed(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Inchideti planul de mese?")
                .setCancelable(false)
                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        facVerificare = 0;
                        activityClosed=true;
                        finish();
                    }
                })
                .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //########  Top Overides - Stop

	private void get_mese(int nrPlan) {

	    // The first branch returns tables with an open order (inchis = 0) together with the owning
	    // waiter's colour. The second branch returns the plan's other tables with inchis = 1,
	    // cod_ospata 0 and culoare 0. Objects of type 'P' are excluded. The ptop, pleft order
	    // fixes both the button ids and the positions in myMeseList.
	    String guerryString="SELECT  c.nr_masa AS numar,"
	    		+"  (case when c.inchis=1 then SPACE(7) else 'Ocupat' end) as stare, "
	    		+" c.inchis,"
	    		+" c.cod_ospata, c.nr_intern "
	    		+" , m.ptop, m.pleft "
	    		+" , m.lungime, m.marime "
	    		+" , m.tipobj "
	    		+" , u.culoare "
	    		+" FROM gest_masa m, gest_comanda c, "
	    		+"   adminsl..gene_user u "
	    		+" WHERE c.nr_masa = m.numar "
	    		+" AND c.inchis = 0 "
	    		+" AND m.tipobj != 'P' "
	    		+" AND m.nrplan = "+nrPlan
	    		+" AND c.cod_ospata = u.iduser "
	    		+" UNION ALL "
	    		+" SELECT  m.numar, "
	    		+" SPACE(7) as stare, "
	    		+" CAST((1) AS bit) as inchis, "
	    		+" 0 as cod_ospata, "
	    		+" space(10) as nr_intern "
	    		+" , m.ptop, m.pleft "
	    		+" , m.lungime, m.marime "
	    		+" , m.tipobj "
	    		+" , 0 as culoare "
	    		+" FROM gest_masa m "
	    		+" WHERE m.nrplan = "+nrPlan
	    		+" AND m.tipobj != 'P' "
	    		+" AND m.numar NOT IN (SELECT  c.nr_masa AS numar"
	    		+" FROM gest_comanda c, gest_masa m"
	    		+" WHERE c.nr_masa = m.numar"
	    		+" AND c.inchis = 0"
	    		+" AND m.tipobj != 'P'"
	    		+" AND m.nrplan = "+nrPlan+") "
	    		+" ORDER BY ptop, pleft ";
	    
		// Recorded before the request, so a failed load still sets which plan later refreshes
		// redraw.
		nrPlan_afis=nrPlan;

		// get() blocks the UI thread until the server answers. A null result means the HTTP call
		// failed and only shows a message, and JSON errors are only logged; in both cases the
		// previous layout stays.
		OkHttpHandler okHttpHandler = new OkHttpHandler();
        try {
            String s = okHttpHandler.execute(guerryString).get();

            if(s == null)
            {
                mesaj();
                return;
            }

            JSONObject json = new JSONObject(s);

            setAdapterMese(json);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch(JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Sets facVerificare to 0 first, so timer ticks during the server call or the dialog skip the
	 * check. It goes back to 1 when the dialog is confirmed, when nothing is found, or on an
	 * exception.
	 */
	private void verific_comenzi() {
		facVerificare = 0;
		myMese = ""; myListNr_intern = "";

		try {

            // Selects this waiter's open orders whose kitchen state is 'F', sorted by table
            // number.
            String querry=" SELECT  c.nr_masa,"
                    +" c.nr_intern"
                    +" FROM gest_comanda c"
                    +" WHERE c.inchis = 0"
                    +" AND c.cod_ospata =  "+Biblio.getOapplic_iduser().toString()+" AND c.cod_stare='F' "
                    		+" ORDER BY 1 " ;
            String result = myBiblio.daHTTP_SQL(querry);

            if(result == null)
            {
                mesaj();
                return;
            }

            int aux=0;
            JSONObject jsonObject = new JSONObject(result);

            JSONArray array = jsonObject.getJSONArray("recordset");

            // Joins the rows with ", " separators. For example, rows (5, A1) and (7, A2) give
            // myMese "5, 7" and myListNr_intern "'A1', 'A2'", ready for an SQL IN list.
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    aux++;

                    JSONObject recordLine = array.getJSONObject(i);
                    myMese += recordLine.getString("nr_masa").trim();
                    myListNr_intern += "'" + recordLine.getString("nr_intern").trim() + "'";

                    if (aux != array.length()) {
                        myMese += ", ";
                        myListNr_intern += ", ";
                    }
                }
            }

			// The reference comparison works because the field was reset to the literal "" above
			// and is replaced by a new string only when a row is appended.
			if (myListNr_intern != "") {  
				// Rewinds before playing so each alert starts the sound from the beginning.
				mp1.seekTo(0);
				mp1.start();
				
				Vibrator alertVibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		    	
				// Android reads the pattern as alternating off and on durations in milliseconds,
				// starting with 0 ms off; the -1 plays it once without repeating.
				long[] pattern = {0, 200, 210, 300, 410, 200, 210, 300};
			    alertVibe.vibrate(pattern, -1);
				
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage("Exista comenzi de bucatarie finalizate pt. mesele: \n" + myMese)
			           .setCancelable(false)
			           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   mp1.pause();
			            	   act_comenzi_finalizate(myListNr_intern);
			            	   facVerificare = 1;
			               }
			           });
			    		        
			    AlertDialog alert = builder.create();
			    alert.show();
			}
			else
				facVerificare = 1;
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
			facVerificare = 1;
		}
	}

	/**
	 * Expects a non-empty comma list of quoted order numbers, as built by verific_comenzi. The
	 * response is parsed only to confirm it is valid JSON, and a parse error shows a toast.
	 */
	private void act_comenzi_finalizate(String listNri) {
		try {
		    
            String querry=" UPDATE gest_comanda "
                    +"   SET cod_stare = '' "
                    +" WHERE inchis = 0 "
                    +"   AND nr_intern IN ( " + listNri + " )";
            String result = myBiblio.daHTTP_SQL(querry);

            if(result == null)
            {
                mesaj();
                return;
            }

            new JSONObject(result);

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
         }
	}
		
	/**
	 * Checks run in this order: the day is not closed, a user is chosen and is not user 0, the
	 * role is allowed, and the plan is allowed. Then the table's ownership is checked and islock=1
	 * is written. It returns true only after that write succeeds, and each refusal shows its own
	 * toast.
	 */
	private boolean verificari() {
        // Compares the first ten characters of the latest closed business date with today's
        // yyyy-MM-dd. A null response or an empty recordset, whose getJSONObject(0) throws
        // JSONException, skips this check.
        String result = myBiblio.daHTTP_SQL("SELECT TOP 1 data_econo FROM gest_inchid ORDER BY data_econo desc");

        if(result!=null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);

                JSONArray array = jsonObject.getJSONArray("recordset");
                String data = array.getJSONObject(0).getString("data_econo").trim().substring(0, 10);

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String date = df.format(Calendar.getInstance().getTime());

                if (data.compareToIgnoreCase(date) == 0) {
                    Toast.makeText(this, "Nu puteti introduce comenzi pe data " + data + " deoarece aceasta zi a fost inchisa.", Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		if (Biblio.getOapplic_iduser() == null) {
   			Toast.makeText(getApplicationContext(), "Nu s-a ales un utilizator!", Toast.LENGTH_LONG).show();
   			return false;
   		}
		else if (Biblio.getOapplic_iduser().equals(0)) {
   			Toast.makeText(getApplicationContext(), "Nu puteti introduce comenzi cu acest utilizator, autentificati-va cu un utilizator de tip ospatar!", Toast.LENGTH_LONG).show();
   			return false;
   		}
		
   		// Only the ADM, OSP, OSPST and OSPSE role abbreviations may take orders.
   		if (!(Biblio.getOapplic_abreviere().equals("ADM") || Biblio.getOapplic_abreviere().equals("OSP") || Biblio.getOapplic_abreviere().equals("OSPST") || Biblio.getOapplic_abreviere().equals("OSPSE"))) {
   			Toast.makeText(getApplicationContext(), "Nu puteti introduce comenzi cu acest tip de utilizator, autentificati-va cu un utilizator de tip ospatar sau administrator!", Toast.LENGTH_LONG).show();
   			return false;
   		}
   		
  		if (Biblio.getOapplic_abreviere().equals("ADM") || Biblio.getOapplic_abreviere().equals("OSPSE"))
  			e_supervizor = true;
  		else
  			e_supervizor = false;
  		
		// Acces doar la plan
		String str_planuri = myBiblio.daconfig("ACCES DOAR LA PLAN");
		    
		// The configured list is wrapped in commas before the plan number, prefixed with a comma,
		// is looked up; an empty result from StrExtract refuses the plan.
		if (str_planuri != "") { 
			str_planuri = "," + str_planuri + ",";
			
			if (myBiblio.StrExtract(str_planuri, "," + String.valueOf(nrPlan_afis), "").isEmpty()) {
	   			Toast.makeText(getApplicationContext(), "Nu puteti introduce comenzi pe acest plan de mese!", Toast.LENGTH_LONG).show();
		    	return false;
			}
		}
	
		// Ordinary waiters are refused a table whose open order belongs to someone else, and the
		// plan is redrawn to show the current state. With their own order or no order, the table
		// is locked. An exception during the lookup is only logged and handled like a table with
		// no open order.
		if (!e_supervizor) {
            boolean existaComandaDeschisa=false , esteDeschisaDeMine=false;

            OkHttpHandler okHttpHandlerOpen = new OkHttpHandler();

            try {
                String s = okHttpHandlerOpen.execute(myBiblio.dacSQLn_NOU("gest_comanda", "cod_ospata" , " inchis=0 AND nr_masa='"+nrMasa+"'" )).get();
                if(s == null)
                {
                    mesaj();
                    return false;
                }

                JSONArray jsonArray = new JSONObject(s).getJSONArray("recordset");
                if (jsonArray.length() > 0) {
                    JSONObject recordLine = jsonArray.getJSONObject(0);

                    existaComandaDeschisa=true;

                    // Parsing through double and comparing with compareTo ignores scale, so an
                    // owner read as "12.0" matches a user id of 12.
                    mycod_ospata = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cod_ospata")));

                    if(mycod_ospata.compareTo(Biblio.getOapplic_iduser()) == 0){
                        esteDeschisaDeMine=true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (existaComandaDeschisa) {
                if (!esteDeschisaDeMine){
                    Toast.makeText(getApplicationContext(), "Masa deschisa de un alt utilizator!", Toast.LENGTH_LONG).show();
                    get_mese(nrPlan_afis);
                    return false;
                }
                else {
                    // islock=1 is the flag masaSelect reads to warn the next person who taps this
                    // table.
                    String myLockUpd = " Update gest_masa set islock=1 where numar='" + nrMasa + "' ;";
                    String result1 = myBiblio.daHTTP_SQL(myLockUpd);

                    if(result1 == null)
                    {
                        mesaj();
                        return false;
                    }
                }
            } else {
                String myLockUpd = " Update gest_masa set islock=1 where numar='" + nrMasa + "' ;";
                String result1 = myBiblio.daHTTP_SQL(myLockUpd);

                if(result1 == null)
                {
                    mesaj();
                    return false;
                }
            }
		}
		else {
            String myLockUpd = " Update gest_masa set islock=1 where numar='" + nrMasa + "' ;";
            String result1 = myBiblio.daHTTP_SQL(myLockUpd);

            if(result1 == null)
            {
                mesaj();
                return false;
            }
        }
		
		return true;
	}

	/**
	 * Loads every plan in idplan order onto the buttons. On a null response it returns before the
	 * VAT query, so Biblio.TVA_REDUS is left unchanged.
	 */
	private void  get_planuri(){
   		
   		String guerryString="SELECT idplan        ,numeplan  FROM gest_plan  ORDER by idplan ";

   		OkHttpHandler okHttpHandler = new OkHttpHandler();
        try {
            String result = okHttpHandler.execute(guerryString).get();

            if(result == null)
            {
                mesaj();
                return;
            }

            JSONObject json = new JSONObject(result);

            setPlanuri(json);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // Turns on the reduced-VAT flag when gene_genunit reports "true", compared
        // case-insensitively; this method only ever sets it to true.
        if (myBiblio.dacSQL("gene_genunit", "tva_redus", "1=1").compareToIgnoreCase("true") == 0)
            Biblio.TVA_REDUS = true;
   	}

	/**
	 * Runs on a new thread so the chain of server calls does not block the UI. It finds the
	 * table's open order or creates one, loads the lines of an existing order, and then hands over
	 * to afis_sconsum on the UI thread. Its failure exits dismiss the progress dialog and clear
	 * isClicked.
	 */
	private void try_consum_alip_old() {

		new Thread(new Runnable() {
			public void run() {

                OkHttpHandler okHttpHandler;
                String myQuerry;

                // Both sides are compared after trimming, so padding stored in nr_masa does not
                // stop the match.
                myQuerry = " SELECT c.nr_intern  FROM gest_comanda c  WHERE  c.inchis = 0  AND RTRIM(LTRIM(c.nr_masa)) = '" + nrMasa.trim() + "'";

                okHttpHandler = new OkHttpHandler();
                // Reset to null so that a lookup ending in an exception is caught by the null
                // check below.
                nr_intern = null;
                try {
                    String s = okHttpHandler.execute(myQuerry).get();
                    if(s == null)
                    {
                        mesaj();
                        progress.dismiss();
                        isClicked = false;
                        return;
                    }

                    JSONArray array = new JSONObject(s).getJSONArray("recordset");

                    if (array.length() > 0) {
                        JSONObject recordLine = array.getJSONObject(0);
                        nr_intern =recordLine.getString("nr_intern");
                    }
                    else{
                        nr_intern ="";
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (nr_intern == null) {
                    mesaj();
                    progress.dismiss();
                    isClicked = false;
                    return;
                }

				Boolean e_nou = true;
				
				if (nr_intern.compareToIgnoreCase("") == 0) {
					e_nou = true;
					// A new order takes the next number from da_urmat; an empty number ends the
					// flow without opening anything.
					nr_intern = myBiblio.da_urmat(PlanMasa.this);

					if (nr_intern.contentEquals("")) {
						progress.dismiss();
						isClicked = false;
						return;
					}

                    Date datacom=null;
                    Time ttimecom=null;

                    // Uses the server clock for the order's date and time. Characters 0-9 of the
                    // result go to Date.valueOf and characters 11-18 to Time.valueOf, skipping the
                    // separator at position 10.
                    String myQuerryDatacom = " SELECT getdate() AS mytime ";
                    OkHttpHandler okHttpHandlerDatacom = new OkHttpHandler();

                    try {
                        String s = okHttpHandlerDatacom.execute(myQuerryDatacom).get();

                        if (s == null) {
                            mesaj();
                            isClicked = false;
                            progress.dismiss();
                            return;
                        }

                        JSONArray array = new JSONObject(s).getJSONArray("recordset");
                        String data = array.getJSONObject(0).getString("mytime");
                        datacom = java.sql.Date.valueOf(data.substring(0, 10));
                        String time = data.substring(11, 19);
                        ttimecom = Time.valueOf(time);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (datacom == null) {
                        mesaj();
                        isClicked = false;
                        progress.dismiss();
                        return;
                    }

                    // Creates the order header as type COM with the tapped table and the current
                    // user as owner. An exception here is only logged, and the flow still goes on
                    // to afis_sconsum.
                    String myQuerryInsert = "INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat) " +
                            "VALUES ('COM','" + nr_intern + "', '" + datacom.toString() + "', '" + ttimecom.toString() + "', '" + nrMasa + "', " + Biblio.getOapplic_iduser() + ", 'AN')";
                    OkHttpHandler okHttpHandlerInsert = new OkHttpHandler();

                    try {
                        String s = okHttpHandlerInsert.execute(myQuerryInsert).get();
                        if (s == null) {
                            mesaj();
                            progress.dismiss();
                            isClicked = false;
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
				}
				else
					e_nou = false;

				// For an existing order, the owner is read again. Only a zero owner (no row or no
				// response) stops here; the check against the current user was already done in
				// verificari.
				if (!e_nou) {
                    OkHttpHandler okHttpHandlertest = new OkHttpHandler();

                    try {
                        String s = okHttpHandlertest.execute(myBiblio.dacSQLn_NOU("gest_comanda", "cod_ospata", " nr_intern='" + nr_intern + "'")).get();
                        if (s != null) {
                            JSONArray jsonArray = new JSONObject(s).getJSONArray("recordset");
                            if (jsonArray.length() > 0) {
                                JSONObject recordLine = jsonArray.getJSONObject(0);

                                mycod_ospata = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cod_ospata")));
                            }
                            else{
                                mycod_ospata = BigDecimal.ZERO;
                            }
                        }
                        else{
                            progress.dismiss();
                            isClicked = false;
                            mycod_ospata = BigDecimal.ZERO;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

					// The toast and get_mese touch views, so they are posted to the UI thread, and
					// the worker thread ends right after.
					if (mycod_ospata.equals(BigDecimal.ZERO)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();
								isClicked = false;
								Toast.makeText(getApplicationContext(), "Aceasta masa este ocupata de alt ospatar 2!", Toast.LENGTH_LONG).show();
								get_mese(nrPlan_afis);
							}
						});
						return;
					}

                    // pu is the line total divided by the quantity, rounded to 2 decimals; for
                    // example, suma 25 with cantitate 2 gives 12.50. A zero quantity gives suma -
                    // suma, which is 0, instead of dividing by zero. Lines come back in poz order.
                    String myQuerrySelect = "SELECT nomencla.denumire, esalon.cantitate, CASE WHEN esalon.cantitate=0 THEN " +
                            "CAST(esalon.suma - esalon.suma AS NUMERIC(14,2)) ELSE CAST(ROUND(esalon.suma/esalon.cantitate, 2) AS NUMERIC(14,2)) END AS pu, " +
                            "esalon.stare_prod, nomencla.cod AS cod, nomencla.cod_produs AS cod_produs, gestiuni.den_gest, esalon.nr_bon, " +
                            "esalon.poz, esalon.suma, esalon.pu_vanzare, gr.standard,esalon.nr_intpoz, nomencla.tip, gestiuni.cod_gest, " +
                            "esalon.procent, esalon.k_tva_poz, nomencla.k_tva, nomencla.um, nomencla.reteta_var, dbo.PrelMemo(esalon.obspoz, 'PREPARARE:', 200) AS preparare " +
                            "FROM gest_comanda comanda, gest_esalon esalon,  gest_nomencla nomencla, gest_nomencla gr, gest_gestiuni gestiuni " +
                            "WHERE(comanda.inchis = 0) " +
                            "AND gestiuni.cod_gest = esalon.cod_gest " +
                            "AND nomencla.cod = esalon.cod " +
                            "AND nomencla.cod_grupa = gr.cod " +
                            "AND comanda.nr_intern = esalon.nr_intern " +
                            "AND comanda.nr_intern = '" + nr_intern + "' " +
                            "ORDER BY esalon.poz ";

                    OkHttpHandler okHttpHandlerSelect = new OkHttpHandler();

                    try {
                        String s = okHttpHandlerSelect.execute(myQuerrySelect).get();
                        if (s == null) {
                            mesaj();
                            progress.dismiss();
                            isClicked = false;
                            return;
                        }

                        JSONArray array = new JSONObject(s).getJSONArray("recordset");

                        // The try block wraps the whole loop, so one row with a missing or
                        // unparsable field drops the entire list and MobileWaiterSL is not
                        // updated.
                        ArrayList<pozcom> arPozCom_l = new ArrayList<pozcom>();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject recordLine = array.getJSONObject(i);
                            pozcom rPozCom = new pozcom();

                            rPozCom.setDenumire(recordLine.getString("denumire"));
                            rPozCom.setCantitate(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cantitate"))));
                            rPozCom.setPu(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pu"))));
                            rPozCom.setStare_prod(recordLine.getString("stare_prod"));
                            rPozCom.setCod(recordLine.getString("cod"));
                            rPozCom.setCod_produs(recordLine.getString("cod_produs"));
                            rPozCom.setDen_gest(recordLine.getString("den_gest"));
                            rPozCom.setNr_bon(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("nr_bon"))));
                            rPozCom.setPoz(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("poz"))));
                            rPozCom.setPu_vanzare(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pu_vanzare"))));
                            rPozCom.setStandard(recordLine.getString("standard"));
                            rPozCom.setNr_intpoz(recordLine.getString("nr_intpoz"));
                            rPozCom.setTip(recordLine.getString("tip"));
                            rPozCom.setCod_gest(recordLine.getString("cod_gest"));
                            rPozCom.setProcent(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("procent"))));
                            rPozCom.setUm(recordLine.getString("um"));
                            rPozCom.setPreparare(recordLine.getString("preparare"));
                            rPozCom.setRetetaVar(recordLine.getBoolean("reteta_var"));
                            rPozCom.setSuma(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("suma"))));

                            // cota TVA de pe pozitie, altfel cea din nomenclator
                            int k_tva = recordLine.getInt("k_tva_poz");
                            if (k_tva != 0)
                                rPozCom.setK_tva(k_tva);
                            else
                                rPozCom.setK_tva(recordLine.getInt("k_tva"));

                            arPozCom_l.add(rPozCom);
                        }

                        // Hands the loaded lines to MobileWaiterSL before sconsum2 is started.
                        MobileWaiterSL.setArPozCom(arPozCom_l);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
				}

			    // Starting an activity and dismissing the dialog are done on the UI thread, after
			    // all the worker's server calls.
			    runOnUiThread(new Runnable() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
					@Override
					public void run() {
						afis_sconsum();
					}
				});
			}
		}).start();
	}

	private void afis_sconsum() {
		
	    // An empty order number shows an error and opens nothing.
	    if (nr_intern.equalsIgnoreCase("")) {
		    progress.dismiss();			
		    Toast.makeText(getApplicationContext(), "Nu s-a reusit generarea/preluarea nr_intern!", Toast.LENGTH_SHORT).show();
	    }
	    else {
		    progress.dismiss();
		    
		    // Pauses kitchen checks and marks the plan as hidden until onActivityResult restores
		    // both. The plan and order numbers are passed to sconsum2 as string extras under
		    // request code 1.
		    facVerificare = 0;
		    
		    Intent intent = new Intent(this, sconsum2.class);

            Bundle extras = new Bundle();
            extras.putString("NR_PLAN", String.valueOf(nrPlan_afis));
            extras.putString("NR_INTERN", nr_intern);
            intent.putExtras(extras);

            onPlanMasa=false;
            activityVisible=false;
            startActivityForResult(intent, 1);
	    }		
	}
	
	/**
	 * position is the tapped button's id minus one. A blank table number aborts at once. A table
	 * whose islock reads "true" and that passes verificari goes to the locked-table warning;
	 * otherwise a table that passes verificari opens directly, and a refusal closes the progress
	 * dialog.
	 */
	private void masaSelect(int position){
		progress = ProgressDialog.show(PlanMasa.this, "Asteptati", "Deschidere masa...", true);
		vibe.vibrate(100);

		nrMasa = myMeseList.get(position);
        nrMasa=myBiblio.ChrTran(myBiblio.ChrTran(nrMasa,"<",""),">","");

		if (nrMasa.isEmpty()){
        	progress.dismiss();
			isClicked=false;
            return;
        }

        // Stays empty when the lookup returns nothing or throws, and the table is then treated as
        // unlocked.
        String isLock="";
        OkHttpHandler okHttpIsLocked = new OkHttpHandler();

        try {
            String s = okHttpIsLocked.execute(myBiblio.dacSQLn_NOU("gest_masa", "islock" , " numar='" + nrMasa + "'")).get();

            if(s != null) {
                JSONArray jsonArray = new JSONObject(s).getJSONArray("recordset");
                if(jsonArray.length()>0){
                    isLock = jsonArray.getJSONObject(0).getString("islock");
                }
            }
            else{
                isLock="";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isLock.compareToIgnoreCase("true")==0 && verificari()) {
            deschideMasaBlocata();
        }
        else if (verificari()) {
            try_consum_alip_old();
        } else {
            progress.dismiss();
            isClicked = false;
        }
	}
	
    View viewMese;

    /**
     * Rebuilds the plan view from the query result. The layout is cleared, and one button is added
     * per row with ids 1, 2, 3... in row order, sized and placed from the table's stored geometry
     * and the screen width.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setAdapterMese(JSONObject jsonObject){

        try {
            JSONArray array = jsonObject.getJSONArray("recordset");

            int id_m=0;

            AbsoluteLayout layout = (AbsoluteLayout) findViewById(R.id.listviewlayout);
            layout.removeAllViews();

            // This local list shadows the String field of the same name and becomes myMeseList.
            ArrayList<String> myMese = new ArrayList<String>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject recordLine = array.getJSONObject(i);

                int lnColor, lnRed, lnGreen, lnBlue;

                id_m = id_m + 1;
                try {
                    Button myButton = new Button(getApplicationContext());
                    myButton.setId(id_m);

                    if (recordLine.getString("tipobj").trim().equalsIgnoreCase("P")) {
                        myButton.setText("");
                        myButton.setTextColor(Color.DKGRAY);
                    } else {

                        myButton.setText(recordLine.getString("numar").trim());

                        // For example, culoare 255 gives blue 0, green 0 and red 255, so the
                        // button is red, while 16711680 gives blue 255. Values below 1 are
                        // replaced by the fixed default before the split. Tables with no open
                        // order are white with black text.
                        if (!recordLine.getBoolean("inchis")) {
                            // culoarea ospatarului e memorata ca BGR
                            lnColor = recordLine.getInt("culoare");

                            if (lnColor < 1)
                                lnColor = 10178048;

                            lnBlue = lnColor / 65536;
                            lnColor = lnColor - lnBlue * 65536;

                            lnGreen = lnColor / 256;
                            lnColor = lnColor - lnGreen * 256;

                            lnRed = lnColor;

                            myButton.setBackgroundColor(Color.rgb(lnRed, lnGreen, lnBlue));
                            myButton.setTextColor(Color.WHITE);
                        } else {
                            myButton.setBackgroundColor(Color.WHITE);
                            myButton.setTextColor(Color.BLACK);
                        }
                    }

                    // Picks a scale for each screen-width band: coef_x and coef_y convert the
                    // stored grid positions to pixels, and c_width and c_height give one size
                    // step.
                    int coef_x = 10, coef_y = 10, c_width = 10, c_height = 10;


                    Display display = getWindowManager().getDefaultDisplay();
                    final int screen_width;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Point size = new Point();
                        display.getSize(size);
                        screen_width = size.x;
                    } else {
                        screen_width = display.getWidth();
                    }

                    myButton.setMinimumWidth(0);
                    myButton.setMinimumHeight(0);
                    myButton.setPadding(0, 0, 0, 0);

                    if (screen_width <= 480) {
                        coef_x = 12;
                        coef_y = 10;
                        c_width = 24;
                        c_height = 14;

                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10); // in dips
                    } else if (screen_width <= 600) {
                        coef_x = 16;
                        coef_y = 14;
                        c_width = 27;
                        c_height = 17;

                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); // in dips
                    } else if (screen_width <= 720) {
                        coef_x = 19;
                        coef_y = 17;
                        c_width = 33;
                        c_height = 23;

                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11); // in dips
                    } else if (screen_width <= 800) {
                        coef_x = 20;
                        coef_y = 18;
                        c_width = 36;
                        c_height = 26;

                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10); // in dips
                    } else {
                        coef_x = 27;
                        coef_y = 30;
                        c_width = 45;
                        c_height = 45;

                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8); // in dips
                    }

                    int marime_masa = recordLine.getInt("marime");
                    int lungime_masa = recordLine.getInt("lungime");

                    // Integer division makes the size grow in steps of three. At width 720,
                    // c_width is 33, so marime 2 gives 33 + 0 = 33 and marime 6 gives 33 + 2 * 33
                    // = 99.
                    int r_width = c_width + marime_masa / 3 * c_width;
                    int r_height = c_height + lungime_masa / 3 * c_height;

                    myButton.setWidth(r_width);
                    myButton.setHeight(r_height);

                    // ptop sets the horizontal offset from the right edge and pleft the vertical
                    // offset. At width 720, a 99-pixel button with ptop 5 sits at x = 720 - 99 - 2
                    // * 19 = 583, and pleft 4 gives y = 2 * 17 = 34.
                    myButton.setX(screen_width - r_width - (recordLine.getInt("ptop") - 3) * coef_x);
                    myButton.setY((recordLine.getInt("pleft") - 2) * coef_y);

                    final int id_m_f = id_m;

                    layout.addView(myButton);

                    // A tap is accepted only when the API is reachable and no other table is being
                    // opened; isClicked is set before masaSelect starts.
                    myButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (myBiblio.testConexiuneAPI()) {
                                if (!isClicked) {
                                    isClicked = true;
                                    masaSelect(id_m_f - 1);
                                }
                            } else
                                MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                        }
                    });

                    myMese.add(recordLine.getString("numar").trim());
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Eroare adaugare: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                    Log.v("Error connection", "" + ex.getMessage());
                }

                myMeseList = myMese;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            atentionareOFF();
        }

        atentionareOFF();
	}
	
	/**
	 * Appends to the plan lists, so it expects to run once per activity. With no rows, a single
	 * plan with id 1 and name "1" is added. Only the first eight plans get buttons, and the others
	 * stay reachable only by swiping.
	 */
	private void setPlanuri(JSONObject jsonObject){
			
        try {
            JSONArray array = jsonObject.getJSONArray("recordset");

            for (int jj = 0; jj < array.length(); jj++) {
                JSONObject recordLine = array.getJSONObject(jj);

                myPlanListId.add(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("idplan").trim())));
                myPlanListNume.add(recordLine.getString("numeplan").trim());
            }

            if (myPlanListId.isEmpty()) {
                myPlanListId.add(BigDecimal.ONE);
                myPlanListNume.add("1");
            }

            if (myPlanListId.size() >= 1)
                cmd1.setText(myPlanListNume.get(0));
            else
                cmd1.setVisibility(View.GONE);


            if (myPlanListId.size() >= 2)
                cmd2.setText(myPlanListNume.get(1));
            else
                cmd2.setVisibility(View.GONE);


            if (myPlanListId.size() >= 3)
                cmd3.setText(myPlanListNume.get(2));
            else
                cmd3.setVisibility(View.GONE);


            if (myPlanListId.size() >= 4)
                cmd4.setText(myPlanListNume.get(3));
            else
                cmd4.setVisibility(View.GONE);


            if (myPlanListId.size() >= 5)
                cmd5.setText(myPlanListNume.get(4));
            else
                cmd5.setVisibility(View.GONE);


            if (myPlanListId.size() >= 6)
                cmd6.setText(myPlanListNume.get(5));
            else
                cmd6.setVisibility(View.GONE);


            if (myPlanListId.size() >= 7)
                cmd7.setText(myPlanListNume.get(6));
            else
                cmd7.setVisibility(View.GONE);


            if (myPlanListId.size() >= 8)
                cmd8.setText(myPlanListNume.get(7));
            else
                cmd8.setVisibility(View.GONE);

            atentionareOFF();

        }catch (JSONException e){
            e.printStackTrace();

            atentionareOFF();
        }

        atentionareOFF();
	}

    private void atentionareOFF(){
		
	}

	/**
	 * Posts the toast to the UI thread, so the worker thread and the AsyncTask can both call it.
	 */
	private void mesaj(){
		
	    runOnUiThread(new Runnable() {
	        public void run() {
	            Toast.makeText(PlanMasa.this, "Nu exista conexiune la internet!", Toast.LENGTH_LONG).show();
	        }
	    });
	}

    //########  Lansari Comenzi Online Start
    // Numar comenzi online
    private int getNumarComenziOnline(){
        // Counts online orders whose stare is null or empty. It returns 0 when Wi-Fi is off, when
        // the result has no columns, or on any exception. It is called from the Handler on the UI
        // thread, from LocalService's Timer thread and from onActivityResult.
        int nrCom = 0;

        try {
            String query = "SELECT     c.id_com "
                    +"FROM gest_com_on c "
                    +"WHERE c.stare IS NULL OR stare = ''";

            ConnectivityManager connManager = (ConnectivityManager) PlanMasa.this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(mWifi.isConnected()) {
                    String httpQuerryResult = myBiblio.daHTTP_SQL(query);
                    // getSqlResult yields a map keyed by column name; the number of id_com values
                    // is the order count.
                    Map<String, ArrayList<String>> result = Biblio.getSqlResult(httpQuerryResult);

                    int nrColoane = result.keySet().size();

                    if (nrColoane == 0) {
                        nrCom = 0;
                    } else {
                        nrCom = result.get("id_com").size();
                    }
            }
        }
        catch (Exception e){

        }
        return nrCom;
    }
    // Buton comenzi online
    private void updateButtonComenziOnline(int nrCom){
        // A nonzero count turns the button red and shows the number; zero restores the plain style
        // and caption.
        Drawable d = ContextCompat.getDrawable(this, R.drawable.rounded_button);
        Drawable d1 = ContextCompat.getDrawable(this, R.drawable.rounded_button_red);

        if (nrCom!=0){
            cmdComenziOnline.setBackground(d1);
            cmdComenziOnline.setText("Comenzi online: "+ nrCom);
        }
        else{
            cmdComenziOnline.setBackground(d);
            cmdComenziOnline.setText("Comenzi online");
        }
    }
    // Thread

    private void startTimer() {
        // Sends a check message every intervalComenziOnline ms until the plan is closed. The sleep
        // also runs while a child screen hides the plan, so checks resume on the first tick after
        // returning.
        Thread workerThread = new Thread()
        {
            @Override
            public void run()
            {
                while(!activityClosed)
                    {
                        if (activityVisible) {
                            Message message = new Message();
                            message.what = MESSAGE_CHECK_FOR_UPDATE;
                            updateUIHandler.sendMessage(message);
                        }

                        SystemClock.sleep(intervalComenziOnline);
                    }
            }
        };
        workerThread.start();
    }

    // HANDLER

    private void createUpdateUiHandler() {
        if (updateUIHandler == null) {
            updateUIHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Runs on the main looper, where the server call and the button update happen;
                    // every tick with waiting orders vibrates for 800 ms.
                    if (msg.what == MESSAGE_CHECK_FOR_UPDATE) {
                        int nrCom = 0;
                        try {
                            nrCom=getNumarComenziOnline();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (nrCom!=0){
                            updateButtonComenziOnline(nrCom);

                            vibe.vibrate(800)                ;

                        }
                        else{
                            updateButtonComenziOnline(0);
                        }

                    }
                }
            };
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active=true;
    }
    @Override
    public void onStop() {
        super.onStop();
        if (activityVisible)
            active=false;
    }

    public class PhoneUnlockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first unlock after a screen-off, or after registration, redraws the current plan
            // if it is in front; unlocks while the flag is already true change nothing.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (!screenON_OFF) {
                    screenON_OFF = true;

                    if (onPlanMasa)
                        get_mese(nrPlan_afis);
                }
                screenON_OFF = true;
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenON_OFF = false;
            }
        }
    }

    // avertizare masa blocata de alt ospatar
    public void deschideMasaBlocata() {
        // The progress dialog and the tap guard are released first, because this dialog replaces
        // the waiting state.
        progress.dismiss();
        isClicked = false;
        final Timer timer = new Timer();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Atenție!");
        View v = getLayoutInflater().inflate(R.layout.important_warning, null);
        builder.setView(v);
        TextView msgWarning = (TextView) v.findViewById(R.id.msgWarning);
        TextView sugestiiWarning = (TextView) v.findViewById(R.id.sugestiiWarning);
        ImageView image = (ImageView) v.findViewById(R.id.img_exclamation);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(700);
        fadeIn.setRepeatCount(Animation.INFINITE);
        image.setAnimation(fadeIn);
        image.startAnimation(fadeIn);
        msgWarning.setText("Masa e blocată de un alt ospatar!\n(deblocați masa doar în cazuri excepționale)");
        sugestiiWarning.setText("Deblocarea forțată poate în anumite circumstanțe să cauzeze un comportament neprevăzut al sistemului.\n Continuați?");
        // The builder's listeners do nothing; the real handlers are attached in onShow below.
        builder.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Renunt", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // "Accept" opens the table despite the lock and "Renunt" only closes the dialog.
                // Both stop the vibration timer, and the dialog cannot be dismissed any other way.
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try_consum_alip_old();
                        timer.cancel();
                        dialog.dismiss();
                    }});

                Button button2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        timer.cancel();
                        dialog.dismiss();
                    }});
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A short burst of pulses every second, starting at once, keeps the warning noticeable
        // until one of the buttons cancels the timer.
        TimerTask vibrateTask = new TimerTask() {
            @Override
            public void run() {
                long[] patternAtentionare = { 0, 40, 40, 40, 40, 40, 40, 40, 40};
                vibe.vibrate(patternAtentionare, -1);
            }
        };
        timer.scheduleAtFixedRate(vibrateTask, 0L, 1000L);
        dialog.show();
    }

    // HTTP POST

    class OkHttpHandler extends AsyncTask<String, Void, String>
    {
        /**
         * Sends the SQL text as JSON field "interogare" in a POST to the /generic endpoint of
         * SERVER NODE, or of SERVER SPRINGBOOT when that is empty, with the API token header. Each
         * query needs a new instance, because an AsyncTask can execute only once.
         */
        @Override
        protected String doInBackground(String... params) {
            String ipServer  =  myBiblio.daconfig("SERVER NODE");
            if (ipServer.isEmpty()) {
                ipServer = myBiblio.daconfig("SERVER SPRINGBOOT");
            }
            String url = "http://"+ipServer+"/generic";
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            Map<String, String> params1 = new HashMap<>();

            params1.put("interogare", params[0]);

            //add params
            JSONObject parameter = new JSONObject(params1);
            RequestBody body = RequestBody.create(JSON, parameter.toString());

            Request request = null;
            OkHttpClient client = new OkHttpClient();

            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .addHeader("token", Biblio.tokenApiSpringBoot)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                // Returns the body text whatever the HTTP status, and null on any exception such
                // as an unreachable server.
                return response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return  null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        @SuppressLint("WrongConstant")
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        @SuppressLint("WrongConstant")
        protected void onPostExecute(String s) {
            // A null result shows the no-connection toast on the UI thread when the task
            // completes.
            if(s == null)
            {
                atentionareOFF();
                mesaj();
            }
            atentionareOFF();
        }
    }

}
