/*
 * Searches partners by a typed filter and returns the one the user taps. The button trims the
 * filter and calls try_get_date, which clears the list's adapter and runs get_date on a worker
 * thread. get_date builds the WHERE clause, asks the server through daHTTP_SQL, and refills eight
 * parallel lists from the JSON recordset, with index i across every list describing the same
 * partner. Back on the UI thread a new CustomAdapter is set when data arrived, else a toast is
 * shown. A tap returns the partner's code and name with result code 1 and finishes.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class aleg_parten extends Activity {
	private Biblio myBiblio;
	private ListView lstDate;
	private ArrayList<String> myDen_partenList   = new ArrayList<String>();
	private ArrayList<String> myCod_partenList   = new ArrayList<String>();
	private ArrayList<String> myDen_referList    = new ArrayList<String>();
	private ArrayList<String> myEmailList        = new ArrayList<String>();
	private ArrayList<String> myTelefcontaList   = new ArrayList<String>();
	private ArrayList<String> myCod_fiscalList   = new ArrayList<String>();
	private ArrayList<String> myContactList      = new ArrayList<String>();
	private ArrayList<String> myCod_cardList     = new ArrayList<String>();
	private ProgressDialog PDiag;
    private Button cmdAfisare;
    private EditText txtPartener;
	/**
	 * A boxed Boolean; the later comparison with true unboxes it.
	 */
	private Boolean myAm_Date = Boolean.FALSE;
	private String myFilter = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aleg_parten);
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}	
		myBiblio         = new Biblio(this);
		lstDate   = (ListView)this.findViewById(R.id.lstDate);
		lstDate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("myCod_parten", myCod_partenList.get(position));
				intent.putExtra("myDen_parten", myDen_partenList.get(position));
				// The result code is 1, not RESULT_OK, so the caller has to test for 1 to see a
				// selection.
				setResult(1, intent);
				finish();
			}
		});		
		txtPartener   = (EditText)this.findViewById(R.id.txtPartener);
		cmdAfisare = (Button)this.findViewById(R.id.cmdAfisare);
		cmdAfisare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				// The filter is read on the UI thread before the worker starts, so get_date only
				// ever sees a finished value.
				myFilter = txtPartener.getText().toString().trim();
				try_get_date();
			}
		});
	}
	
	private void try_get_date(){
		PDiag = ProgressDialog.show(this, "Asteptati", "Afisare date...", true);
		// the worker refills the lists: the list view lets go of them until the new adapter is set
		lstDate.setAdapter(null);
		new Thread(new Runnable() {
			public void run() {
				get_date();
				runOnUiThread(new Runnable() {
					public void run() {
						PDiag.dismiss();
						if(myAm_Date==true) {
							CustomAdapter customAdapter=new CustomAdapter();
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
		myAm_Date = Boolean.FALSE;
		myFilter = myFilter.trim();
		String myWhere = "";
		// An empty filter adds the always-true AND 1=1, so every partner is listed.
		if (myFilter.length()==0) {
			myWhere = " AND 1=1 ";
		} else {
			// quotes doubled so the filter text stays inside the SQL string literals
			String myFilterSql = myFilter.replace("'", "''");
			// Names and reference names match by substring, card and fiscal codes only exactly;
			// for the filter O'Neil the clause becomes LIKE '%O''Neil%' and = 'O''Neil'.
			myWhere = " AND ( p.den_parten LIKE '%" + myFilterSql + "%' OR p.den_refer LIKE '%" + myFilterSql + "%'" +
			" OR p.cod_card = '" + myFilterSql + "'" + 
			" OR p.cod_fiscal = '" + myFilterSql + "' )";
		}
		try {
			String myQuery = "SELECT p.cod_parten " +  
			"   ,left(p.den_parten,50) as den_parten " +
			"   ,p.den_refer " +
			"   ,p.email " +
			"   ,p.telefconta " +
			"   ,p.contact " +
			"   ,p.cod_fiscal " +
			"   ,p.cod_card " +
			" FROM gene_partener p " + 
			" WHERE 1=1 " +
			myWhere   +
			" ORDER BY p.den_parten ";

			// All eight lists are cleared before the request, so a failure leaves them empty
			// rather than holding the previous search.
			myCod_partenList.clear();
			myDen_partenList.clear();
			myDen_referList.clear();
			myEmailList.clear();
			myTelefcontaList.clear();
			myContactList.clear();
			myCod_fiscalList.clear();
			myCod_cardList.clear();

			String result = myBiblio.daHTTP_SQL(myQuery);
			// On a null reply mesaj shows its toast, and since myAm_Date stays false try_get_date
			// shows its own toast as well.
			if( result == null) {
				mesaj();
				return;
			}
			JSONObject dateSQL = new JSONObject(result);
			JSONArray array = dateSQL.getJSONArray("recordset");
			// Each record must carry all eight keys; a missing one throws, the catch below runs
			// and myAm_Date stays false, with the lists possibly holding the rows read before it.
			for(int ii = 0; ii<array.length();ii++) {
				JSONObject record = array.getJSONObject(ii);
				myCod_partenList.add(record.getString("cod_parten").trim());
				myDen_partenList.add(record.getString("den_parten").trim());
				myDen_referList.add(record.getString("den_refer").trim());
				myEmailList.add(record.getString("email").trim());
				myTelefcontaList.add(record.getString("telefconta").trim());
				myContactList.add(record.getString("contact").trim());
				myCod_fiscalList.add(record.getString("cod_fiscal").trim());
				myCod_cardList.add(record.getString("cod_card").trim());
			}
			// Set only after every record has been read, so a parse failure part way through never
			// shows a partial list.
			myAm_Date = Boolean.TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			// The empty-string concatenation turns a null exception message into the text null, so
			// Log.v always gets a string.
			Log.v("Error connection", e.getMessage()+"");
		}   
	}
	
	private void mesaj() {
		// called from the worker thread; a Toast needs the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(aleg_parten.this, "Nu exista conexiune la internet!", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	class CustomAdapter extends BaseAdapter {
	  @Override
	  public int getCount() {
	    return myCod_partenList.size();
	  }
	  @Override
	  public Object getItem(int i) {
	    return null;
	  }
	  @Override
	  public long getItemId(int i) {
	    return 0;
	  }
	  @Override
	  public View getView(int i, View myView, ViewGroup parent) {
	    // A new row view is inflated on each call instead of reusing myView.
	    View view = View.inflate(getApplicationContext(),R.layout.row,null);
	    TextView mainText   = (TextView)view.findViewById(R.id.mainText);
	    TextView subText1   = (TextView)view.findViewById(R.id.subText1);
	    TextView subText2   = (TextView)view.findViewById(R.id.subText2);
	    TextView rightText1 = (TextView)view.findViewById(R.id.rightText1);
	    TextView rightText2 = (TextView)view.findViewById(R.id.rightText2);
	    mainText.setText(myDen_partenList.get(i));
	    subText1.setText(myDen_referList.get(i));
	    subText2.setText(myEmailList.get(i));
	    
	    String myCod_fiscal = myCod_fiscalList.get(i);
	    // The fiscal code, then the card code, are added under the reference name, with a line
	    // break only when text is already there; for an empty reference, fiscal code 123 and card
	    // 77 the text reads CF: 123, then Card: 77 on a second line.
	    if (!myCod_fiscal.isEmpty()) {
	    	if(subText1.getText().length() > 0) {
	    		subText1.setText(subText1.getText() + "\nCF: " + myCod_fiscal);
	    	} else {
	    		subText1.setText(subText1.getText() + "CF: " + myCod_fiscal);
	    	}
	    }
	    
	    String myCod_card = myCod_cardList.get(i);
	    if (!myCod_card.isEmpty()) {
	    	if(subText1.getText().length() > 0) {
	    		subText1.setText(subText1.getText() + "\nCard: " + myCod_card);
	    	} else {
	    		subText1.setText(subText1.getText() + "Card: " + myCod_card);
	    	}
	    }
	    // The right-hand column shows the contact and the phone number.
	    rightText1.setText(myContactList.get(i));
	    rightText2.setText(myTelefcontaList.get(i));
	    return view;
	  }  
	}
}
