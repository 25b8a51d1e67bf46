/*
 * Shows the tables that are neither held by an open order nor already given to an online order,
 * and assigns the order passed in the intent extras to the one the user picks. onCreate reads the
 * order extras and calls try_get_date, which runs get_date on a worker thread to fill the two
 * parallel lists nrMasaList and numePlanList, then shows them through CustomAdapterMese on the UI
 * thread. A tap opens popupConfirmare, whose conditional UPDATE claims the order only while its
 * state is still empty, and on success returns the table number to the caller and finishes.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class aleg_masa_com_on extends Activity {
	private Biblio myBiblio;
	private ListView lstDate;
	private ProgressDialog PDiag;
	private boolean myAm_Date;
	private String myNr_Comanda  = "";
	private String myNume_contact = "";
	private String myId_comanda = "";
	private ArrayList<String> nrMasaList      = new ArrayList<String>();
	private ArrayList<String> numePlanList    = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list_activity);
		// StrictMode exists only from API level 9; permitting everything lets daHTTP_SQL run on
		// the UI thread, as the confirm button in popupConfirmare does.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		myBiblio         = new Biblio(this);
		myBiblio.setConfigs();
		
		// Without extras the three order fields keep their empty-string defaults and still appear
		// in the confirmation text.
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			myNr_Comanda   = b.getString("nr_comanda");
			myNume_contact = b.getString("nume_contact");
			myId_comanda   = b.getString("id_comanda");
		}
		
		lstDate          = (ListView)this.findViewById(R.id.lstDate);
		
		lstDate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  popupConfirmare (position);
			}
		});
		try_get_date();
	}

	private void try_get_date(){
		// The indeterminate dialog stays up until the worker's runOnUiThread block dismisses it,
		// whatever the outcome.
		PDiag = ProgressDialog.show(this, "Asteptati", "Afisare date...", true);
		new Thread(new Runnable() {
			public void run() {
				get_date();
				runOnUiThread(new Runnable() {
					public void run() {
						PDiag.dismiss();
						// myAm_Date is written by the worker in get_date and read here only after
						// get_date has returned on that thread.
						if(myAm_Date==true) { 
							CustomAdapterMese customAdapter=new CustomAdapterMese();
							customAdapter.notifyDataSetChanged();
							lstDate.setAdapter(customAdapter);
						} else { 
							  Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiunea la server!",Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void get_date(){
		// Cleared first so that a failed request or an empty column map leaves the flag false.
		myAm_Date = Boolean.FALSE;
		
		// tables not used by an open order nor already assigned to an online order
		String query = "SELECT " + 
		"\tm.numar, " + 
		"\tp.NUMEPLAN " + 
		"FROM gest_masa m \t" + 
		"  left join gest_plan p ON m.NRPLAN = p.IDPLAN " + 
		"WHERE m.tipobj != 'P' " + 
		"\tAND m.numar NOT IN ( " + 
		"\tSELECT " + 
		"\t\tc.nr_masa AS numar " + 
		"\t\tFROM gest_comanda c, gest_masa m " + 
		"\t\tWHERE c.nr_masa = m.numar " + 
		"\t\tAND c.inchis = 0  " + 
		"\t\tAND m.tipobj != 'P' " + 
		"\t)" + 
		"    AND m.numar not in (" + 
		"    SELECT " + 
		"       co.NR_MASA" + 
		"        FROM gest_com_on co" + 
		"    WHERE co.NR_MASA is NOT NULL OR co.NR_MASA != '') " + 
		"ORDER BY p.NUMEPLAN, m.numar ";
		String httpQuerryResult = myBiblio.daHTTP_SQL(query);
		Map<String, ArrayList<String>> result = myBiblio.getSqlResult(httpQuerryResult);  
		
		// A map with no columns means no usable answer; the lists then keep their previous
		// contents, which are empty on the first load.
		int nrColoane = result.keySet().size();
		if (nrColoane != 0) {
			// The lists are keyed by the SQL column names, so renaming a column in the query
			// breaks the lookup; row i of both lists is the same table, in plan-then-number order.
			nrMasaList  = result.get("numar");
		    numePlanList    = result.get("NUMEPLAN");
		    myAm_Date       = Boolean.TRUE;
		} 
	}
	
	private void popupConfirmare(final int position){
	    AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setTitle("Confirmare selectie");
		// position indexes both lists, which stay aligned because get_date takes them from the
		// same result set.
		builder.setMessage("Plasati comanda " + myNr_Comanda + " a clientului " + myNume_contact + " la masa " + nrMasaList.get(position) + " - " + numePlanList.get(position) );
		builder.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.cancel();
			}
		});
		builder.setPositiveButton("Da", new DialogInterface.OnClickListener () {
			public void onClick(final DialogInterface dialog, int which) {
				dialog.cancel();
				// The stare condition makes this a claim: if two operators confirm the same order,
				// the first update sets stare to a non-empty value and the second matches zero
				// rows.
				String query = " UPDATE gest_com_on " +
			       "   SET nr_masa =  " + myBiblio.sqlval(nrMasaList.get(position)) + 
			       "       ,stare = " + myBiblio.sqlval("DE PRELUAT") +
			       "       ,cod_ospata = " + myBiblio.getOapplic_iduser() +
			       " WHERE id_com = " + myBiblio.sqlval(myId_comanda) +
			       "   AND (stare IS NULL OR stare = '')";
				String rezultat = myBiblio.daHTTP_SQL(query);
				// A null reply is treated as no connection; the dialog is already closed, so the
				// activity stays open for another pick.
				if (rezultat == null) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiunea la server!",Toast.LENGTH_SHORT).show();
					return;
				}
				// rowsAffected[0] is the number of rows the UPDATE changed; zero means the order
				// was taken by someone else. A JSONException is only printed, and execution goes
				// on to return the table.
				try {
					if (new JSONObject(rezultat).getJSONArray("rowsAffected").getInt(0) == 0) {
						Toast.makeText(getApplicationContext(), "Comanda a fost preluata intre timp de un alt operator!",Toast.LENGTH_LONG).show();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				  
				Intent resultIntent = new Intent();
				// The caller receives the chosen table number under the key nr_masa.
				resultIntent.putExtra("nr_masa", nrMasaList.get(position));
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();    
	}
	
	/**
	 * Each row shows the table number on the left and the plan name on the right; getItem and
	 * getItemId return placeholders because the click listener works from position alone.
	 */
	class CustomAdapterMese extends BaseAdapter {
		  @Override
		  public int getCount() {
		    return nrMasaList.size();
		  }
		  @Override
		  public Object getItem(int i) {
		    return null;
		  }
		  @Override
		  public long getItemId(int position) {
		    return 0;
		  }
		  @Override
		  public View getView(int position, View view, ViewGroup parent) {
		    @SuppressWarnings("static-access")
		    LayoutInflater inflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A fresh row is inflated on every call; the recycled view passed in is not reused.
		    view=inflater.inflate(R.layout.row_selectie_mese, null);

		    LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.mainLayout);
		    // Even positions get the darker blue and odd ones the lighter, so position 0 is
		    // #d9ecfa and position 1 is #edf7ff.
		    if (position % 2 == 0) mainLayout.setBackgroundColor(Color.parseColor("#d9ecfa"));
		    else mainLayout.setBackgroundColor(Color.parseColor("#edf7ff"));
		    
		    TextView textLeft    = (TextView)view.findViewById(R.id.mainTextLeft);
		    TextView textRight   = (TextView)view.findViewById(R.id.mainTextRight);

		    textLeft.setText(nrMasaList.get(position));
		    textRight.setText(numePlanList.get(position));		     
		    return(view);
		  }
	}
  
	@Override
	public void onBackPressed() {
	  // Back also reports RESULT_OK but with no data, so the caller tells a cancel from a choice
	  // by the missing nr_masa extra.
	  setResult(RESULT_OK, null);
      finish();   
	}
}
