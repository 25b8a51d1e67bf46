/*
 * Lists the online orders whose stare is null or empty and lets the operator take, cancel,
 * inspect, or phone about one of them. try_get_date shows a progress dialog and runs get_date on a
 * worker thread. get_date sends a SQL query through Biblio.daHTTP_SQL and replaces the per-column
 * lists. The UI thread then installs a fresh CustomAdapter over those lists. All the lists are
 * parallel, so index i in every list describes the same order. A tap stores that index in
 * lastClickedListElement and opens the action menu, and setare_stare_comanda later acts on the
 * stored index.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class comenziOnline extends Activity {
	private ProgressDialog PDiag;

	/**
	 * Written by get_date on the worker thread and read afterwards on the UI thread; it is true
	 * only when the query result had at least one column.
	 */
	private boolean myAm_Date;
	private Biblio myBiblio;
	private ListView lstDate;
	/**
	 * Position of the last tapped row, read by setare_stare_comanda; it stays 0 until the first
	 * tap.
	 */
	private int lastClickedListElement = 0;
	/**
	 * Each list below holds one column of the query result, with entry i of every list belonging
	 * to row i; the row count shown comes from nrComandaList alone.
	 */
	private ArrayList<String> nrComandaList = new ArrayList<String>();
	private ArrayList<String> valoareComandaList = new ArrayList<String>();
	private ArrayList<String> dataComandaList = new ArrayList<String>();
	private ArrayList<String> stareComandaList = new ArrayList<String>();
	private ArrayList<String> telefon_P_List = new ArrayList<String>();
	private ArrayList<String> nume_P_List = new ArrayList<String>();
	private ArrayList<String> judet_P_List = new ArrayList<String>();
	private ArrayList<String> localit_P_List = new ArrayList<String>();
	private ArrayList<String> adresa_P_List = new ArrayList<String>();
	
	private ArrayList<String> nume_F_list = new ArrayList<String>();
	private ArrayList<String> telefon_F_list = new ArrayList<String>();
	private ArrayList<String> judet_F_list = new ArrayList<String>();
	private ArrayList<String> localit_F_list = new ArrayList<String>();
	private ArrayList<String> adresa_F_list = new ArrayList<String>();
	
	private ArrayList<String> observatiiList = new ArrayList<String>();
	private ArrayList<String> slidList = new ArrayList<String>();
	private ArrayList<String> adresa_L_List = new ArrayList<String>();
	private ArrayList<String> judet_L_List = new ArrayList<String>();
	private ArrayList<String> localit_L_List = new ArrayList<String>();
	private ArrayList<String> idComanda_List = new ArrayList<String>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list_activity);
		// permitAll disables the thread checks, so the HTTP SQL calls made directly from click
		// handlers in setare_stare_comanda and verificareComandaPreluata can run on the main
		// thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myBiblio = new Biblio(this);
		myBiblio.setConfigs();
		lstDate = (ListView) findViewById(R.id.lstDate);
		// A long press shows the full, untruncated remarks for that order.
		lstDate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				popupObservatii(position);
				return true;
			}
		});

		lstDate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored before the menu opens because the Preluare and Anulare branches read this
				// field, not the position passed to multiple_choice.
				lastClickedListElement = position;
				multiple_choice(position);

			}
		});

		// START ASYNC GET_DATE
		try_get_date();
	}// End onCreate

	private void try_get_date() {
		PDiag = ProgressDialog.show(this, "Asteptati", "Afisare date...", true);
		new Thread(new Runnable() {
			public void run() {
				get_date();
				// The adapter must be set on the UI thread, while get_date has just run on the
				// worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PDiag.dismiss();
						if (myAm_Date == true) {
							CustomAdapter customAdapter = new CustomAdapter();
							customAdapter.notifyDataSetChanged();
							lstDate.setAdapter(customAdapter); //Populeaza lista
						}else{//Daca nu exista date, populeaza lista goala
							// Clearing only nrComandaList makes getCount return 0, so the list
							// shows empty even though the other lists keep their previous
							// contents.
							nrComandaList.clear();
							CustomAdapter customAdapter = new CustomAdapter();
							customAdapter.notifyDataSetChanged();
							lstDate.setAdapter(customAdapter);
						}
					}
				});
			}
		}).start();
	}// End try_get_date

	private void get_date() {
		// Reset first so that an empty response leaves the flag false and the previous lists
		// untouched.
		myAm_Date = false;
		
		// Only orders nobody has taken or cancelled yet have an empty stare, so these are the only
		// ones listed.
		String query = ""
				+"SELECT     c.nr_comanda     "
				+",c.data_com     "
				+",c.stare     "
				+",c.nume_p     "
				+",c.localit_p     "
				+",c.localit_l     "
				+",c.nume_f     "
				+",c.localit_f     "
				+",c.observatii     "
				+",c.slstamp     "
				+",c.val_com     "
				+",c.adresa_p     "
				+",c.telefon_p     "
				+",c.adresa_l     "
				+",c.telefon_f     "
				+",c.adresa_f     "
				+",c.judet_p     "
				+",c.judet_l     "
				+",c.judet_f     "
				+",c.slid     "
				+",c.id_com "
				+"FROM gest_com_on c "
				+"WHERE stare IS NULL OR stare = ''";
	
		String httpQuerryResult = myBiblio.daHTTP_SQL(query);
		Map<String, ArrayList<String>> result = Biblio.getSqlResult(httpQuerryResult);

		// getSqlResult maps each column name to its values; a map with no keys is treated as no
		// data.
		int nrColoane = result.keySet().size(); //VALIDARE
		if(nrColoane != 0){
			
			// The keys must match the column names as the server returns them, here in lower case
			// as written in the SELECT.
			nrComandaList=result.get("nr_comanda");
			valoareComandaList=result.get("val_com");
			dataComandaList=result.get("data_com");
			stareComandaList=result.get("stare");
			telefon_P_List=result.get("telefon_p");
			nume_P_List=result.get("nume_p");
			judet_P_List=result.get("judet_p");
			localit_P_List=result.get("localit_p");
			adresa_P_List=result.get("adresa_p");

			nume_F_list=result.get("nume_f");
			telefon_F_list=result.get("telefon_f");
			judet_F_list=result.get("judet_f");
			localit_F_list=result.get("localit_f");
			adresa_F_list=result.get("adresa_f");
			observatiiList=result.get("observatii");
			slidList=result.get("slid");
			adresa_L_List=result.get("adresa_l");
			judet_L_List=result.get("judet_l");
			localit_L_List=result.get("localit_l");
			idComanda_List=result.get("id_com");
			
			myAm_Date = true;
		}
	}// End get_date

	/**
	 * preiau true takes the order by opening the table chooser; false cancels it on the server.
	 */
	private void setare_stare_comanda(boolean preiau){
		if(preiau){
			Intent intent = new Intent(comenziOnline.this, aleg_masa_com_on.class);
			Bundle b = new Bundle();
			b.putString("nr_comanda", nrComandaList.get(lastClickedListElement));
			b.putString("nume_contact", nume_P_List.get(lastClickedListElement));
			b.putString("id_comanda", idComanda_List.get(lastClickedListElement));
			intent.putExtras(b);
			// Rechecks the server just before opening the chooser, because another operator may
			// have taken the order since the list was loaded.
			boolean comandaEstePreluata = verificareComandaPreluata(idComanda_List.get(lastClickedListElement));
			if(!comandaEstePreluata){
				//Comanda ramane activa, poate fi preluata de orice utilizator
				startActivityForResult(intent, 0);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);		
				builder.setTitle("Atentie");
				builder.setMessage("Comanda a fost preluata intre timp de un alt operator!");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// Reloads at once so the order that was taken elsewhere drops out of the list; the
				// alert stays on top while that happens.
				try_get_date();
			}
			
		}else{
			// The stare condition makes the update apply only if the order is still untaken, and
			// cod_ospata records the current user's id.
			String query = " UPDATE gest_com_on   " 
			+" SET stare = " + Biblio.sqlval("ANULATA")
			+"       ,cod_ospata = " + Biblio.getOapplic_iduser()
			+" WHERE id_com = " + Biblio.sqlval(idComanda_List.get(lastClickedListElement))
			+"   AND (stare IS NULL OR stare = '')";
			String rezultat = myBiblio.daHTTP_SQL(query);
			try {
				// rowsAffected[0] of 0 means the condition failed, so another operator changed the
				// order first; a null response shows no message.
				if (rezultat != null && new JSONObject(rezultat).getJSONArray("rowsAffected").getInt(0) == 0)
					Toast.makeText(comenziOnline.this, "Comanda a fost preluata intre timp de un alt operator!", Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try_get_date();
		}
	}
	
	/**
	 * Reads the activity's lists directly and inflates a new row on every call, without reusing
	 * convertView.
	 */
	class CustomAdapter extends BaseAdapter {
		public int getCount() {return nrComandaList.size();}
		public Object getItem(int position) {return null;}
		public long getItemId(int position) {return 0;}

		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_comanda_online, null);
			LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
			
			// Even rows get the darker blue and odd rows the lighter one.
			if (position % 2 == 0) 
				mainLayout.setBackgroundColor(Color.parseColor("#d9ecfa"));
			else
				mainLayout.setBackgroundColor(Color.parseColor("#edf7ff"));
			
			TextView mainTextLeft = (TextView) convertView.findViewById(R.id.mainTextLeft);
			TextView mainTextRight = (TextView) convertView.findViewById(R.id.mainTextRight);
			TextView subText1Tag = (TextView) convertView.findViewById(R.id.subText1Tag);
			TextView subText1 = (TextView) convertView.findViewById(R.id.subText1);
			TextView subText2 = (TextView) convertView.findViewById(R.id.subText2);
			TextView subText3Tag = (TextView) convertView.findViewById(R.id.subText3Tag);
			TextView subText3 = (TextView) convertView.findViewById(R.id.subText3);
			TextView subText4 = (TextView) convertView.findViewById(R.id.subText4);
			TextView subText5 = (TextView) convertView.findViewById(R.id.subText5);
			TextView subText6 = (TextView) convertView.findViewById(R.id.subText6);
			
			mainTextLeft.setText("Nr. comanda: " + nrComandaList.get(position) + " / " + formatDisplayDate(dataComandaList.get(position)));
			mainTextRight.setText(valoareComandaList.get(position) + " Lei");
			subText1.setText(nume_P_List.get(position));
			subText1Tag.setText("Nume contact: ");
			subText2.setText("Tel. " + telefon_P_List.get(position));
			subText3Tag.setText("Adresa livrare: ");
			subText3.setText(formatAdresa(judet_L_List.get(position), localit_L_List.get(position), adresa_L_List.get(position)));
			
			subText4.setText("Adresa contact: " + formatAdresa(judet_P_List.get(position), localit_P_List.get(position), adresa_P_List.get(position)));
			// The company block is filled only when a company name exists; otherwise the view is
			// shrunk to 1 px and hidden.
			if(nume_F_list.get(position).length() != 0){
				subText5.setText("Nume societate: " + nume_F_list.get(position) + "\n" + "Adresa societate: " + formatAdresa(judet_F_list.get(position), localit_F_list.get(position), adresa_F_list.get(position)) 
											 + "\n Tel. societate: " + telefon_F_list.get(position));
			}else{
				subText5.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
				subText5.setVisibility(View.GONE);
			}
			
			// Remarks of 100 characters or more are cut to their first 79 characters plus "...",
			// so a 150-character text shows 82 characters. Remarks of 80 to 99 characters are
			// shown whole. The long press always shows the full text.
			if(observatiiList.get(position).length() >= 100){
				subText6.setText("Observatii comanda: " + observatiiList.get(position).substring(0, 79) + "...");
			}else{
				subText6.setText("Observatii comanda: " + observatiiList.get(position));
			}
			
			return convertView;
		}
	}
	
	/**
	 * Splits on "T" and then on ":", so an input of "<day>T14:30:00" returns "<day> 14:30". Input
	 * that is null, has no "T", or has no ":" after it throws inside the try, and the method
	 * returns "".
	 */
	private String formatDisplayDate(String inputDate){
		String date = "";

		try{
			String[] splitter_0 = inputDate.split("T");
			String[] splitter_1 = splitter_0[1].split(":");
			date = date + splitter_0[0] + " " + splitter_1[0] +":"+splitter_1[1];
		}catch(Exception e){e.printStackTrace();}
		
		
		return date;
	}
	
	/**
	 * Joins the non-empty parts, putting ", " before every part except the first and a space after
	 * each one. For example, ("A", "B", "C") gives "A , B , C " and ("", "B", "") gives "B ". Null
	 * parts are not handled and throw.
	 */
	private String formatAdresa(String judet, String localitate, String adresa){
		String finalAddress = "";
		
		if(judet.length() != 0)
			finalAddress += judet + " ";
		
		if(localitate.length() != 0)
			if(finalAddress.length() == 0)
				finalAddress += localitate + " ";
			else
				finalAddress += ", " + localitate + " ";
		
		if(adresa.length() != 0)
			if(finalAddress.length() == 0)
				finalAddress += adresa + " ";
			else
				finalAddress += ", " + adresa + " ";
		
		return finalAddress;
	}
	
	/**
	 * Shows the remarks text of the order at that position.
	 */
	public void popupObservatii(final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(comenziOnline.this);

		alertDialog.setTitle("Observatii comanda");
		alertDialog.setMessage(observatiiList.get(position));

		alertDialog.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}	

	public void multiple_choice(final Integer myPos) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(comenziOnline.this);
		// An option's index in this array is the `which` value handled by the switch below, so
		// reordering the array requires changing the switch as well.
		final String[] myLstConfig = { "Preluare", "Anulare", "Vizualizare produse", "Apeleaza contact", "Apeleaza societate", "Renunt" };

		builder.setTitle("Alegeti optiunea dorita");
		builder.setItems(myLstConfig, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:setare_stare_comanda(true);break;
					case 1:setare_stare_comanda(false);break;
					// Opens the product lines screen, which reads the order id from the id_comanda
					// extra.
					case 2:Intent intent = new Intent(comenziOnline.this, comenziOnline_pozitii.class);
						     Bundle b = new Bundle();
						     b.putString("id_comanda", idComanda_List.get(myPos));
						     intent.putExtras(b);
						 startActivity(intent); break;
					// Option 3 dials the contact's phone and option 4 dials the company's phone,
					// both at the same row index.
					case 3:sunaClient(telefon_P_List, myPos); break;
					case 4:sunaClient(telefon_F_list, myPos); break;
					case 5:break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in and does not place the call. An
	 * empty number shows a toast instead.
	 */
	private void sunaClient(ArrayList<String> dataSource, int positionInDataSource) {
		if (!dataSource.get(positionInDataSource).isEmpty()) {
			Intent i = new Intent(Intent.ACTION_DIAL);
			String p = "tel:" + dataSource.get(positionInDataSource);
			i.setData(Uri.parse(p));
			startActivity(i);
		} else
			Toast.makeText(comenziOnline.this, "Numarul de telefon nu exista!", Toast.LENGTH_LONG).show();
	}	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	     // Request code 0 matches startActivityForResult in setare_stare_comanda; the list is
	     // reloaded whatever resultCode the chooser returns.
	     if (requestCode == 0) { 
	        try_get_date(); 
	     } 
	super.onActivityResult(requestCode, resultCode, data); 
	}
	
	/**
	 * Returns true when the server finds a row with this id in state PRELUATA, ANULATA or DE
	 * PRELUAT; a non-null NR_COMANDA column counts as a match.
	 */
	private boolean verificareComandaPreluata(String id_com){
		boolean result = false;
		String httpQueryResult = myBiblio.daHTTP_SQL("SELECT NR_COMANDA FROM gest_com_on WHERE ID_COM = "+Biblio.sqlval(id_com)+" AND STARE IN ('PRELUATA', 'ANULATA', 'DE PRELUAT')");
		Map<String, ArrayList<String>> sqlResult=Biblio.getSqlResult(httpQueryResult);
		if(sqlResult.get("NR_COMANDA") != null)
			result = true;
		
		return result;
	}
}// End class comenziOnline
