/*
 * Shows the product lines of one online order, chosen by the id_comanda extra that comenziOnline
 * passes in. try_get_date shows a progress dialog and runs get_date on a worker thread. get_date
 * queries gest_com_p_on through Biblio and fills parallel lists, one per column. The UI thread
 * then sets a CustomAdapter that builds each row from those lists at the same index. A long press
 * shows a product's remarks, and a plain tap does nothing.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.Map;

public class comenziOnline_pozitii extends Activity {
	private ProgressDialog PDiag;
	
	/**
	 * Set by get_date on the worker thread and read on the UI thread; it is true only when the
	 * result had columns.
	 */
	private boolean myAm_Date;
	private Biblio myBiblio;
	/**
	 * Stays "" when the activity starts without extras, and the query then filters on that empty
	 * id.
	 */
	private String myId_Comanda = "";
	private ListView lstDate;
	
	/**
	 * Parallel lists, one per selected column, where index i of each list belongs to product line
	 * i.
	 */
	private ArrayList<String> denumireList = new ArrayList<String>();
	private ArrayList<String> codProdusList = new ArrayList<String>();
	private ArrayList<String> cantitateList = new ArrayList<String>();
	private ArrayList<String> pretVanzareList = new ArrayList<String>();
	private ArrayList<String> valoareVanzareList = new ArrayList<String>();
	private ArrayList<String> observatiiProdusList = new ArrayList<String>();
	private ArrayList<String> idPozitieComandaList = new ArrayList<String>();
	private ArrayList<String> slidList = new ArrayList<String>();
	private ArrayList<String> codInternList = new ArrayList<String>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list_activity);
		// permitAll disables the thread checks for network and disk access on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);}
	
		myBiblio = new Biblio(this);
		myBiblio.setConfigs();
		
		Bundle b = getIntent().getExtras();
		if(b!=null){
			// The key must match the one comenziOnline puts when it opens this screen.
			myId_Comanda =b.getString("id_comanda");
		}
		
		lstDate = (ListView) findViewById(R.id.lstDate);
		lstDate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				popupObservatii(position);
				return true;
			}
		});
		
		lstDate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Taps are deliberately ignored; only the long press has an action.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
		});
		
		//START ASYNC GET_DATE
		try{
			try_get_date();
		}catch(Exception e){e.printStackTrace();}
	}//End onCreate
	
	private void try_get_date(){
		PDiag = ProgressDialog.show(this, "Asteptati", "Afisare date...", true);
		new Thread(new Runnable() {
		public void run(){
			get_date();
			runOnUiThread(new Runnable(){
			public void run(){
			  PDiag.dismiss();
				// When there is no data, no adapter is set, so the list keeps whatever it showed
				// before, which is nothing on first load.
				if(myAm_Date==true){
					CustomAdapter  customAdapter = new CustomAdapter();
					try{
							lstDate.setAdapter(customAdapter);
					}catch(Exception e){e.printStackTrace();}		
				}}});}}).start();}//End try_get_date

	private void get_date(){
		// Reset first so a result with no columns leaves the flag false.
		myAm_Date=false;
		
		// The line value is computed and rounded on the server, so 3 × 12.499 = 37.497 arrives as
		// 37.5.
		String query = 
		 "SELECT"
	   +"    denumire"
	   +"    ,cod_produs"
	   +"    ,cantitate"
	   +"    ,pret_vanz"
	   +"    ,ROUND(cantitate*pret_vanz,2) as val_vanz"
	   +"    ,obs_prod"
	   +"    ,id_poz_com"
	   +"    ,slid"
	   +"    ,cod_intern "
	   +"FROM gest_com_p_on cp "
	   +"WHERE cp.id_com = " + Biblio.sqlval(myId_Comanda);
 
		String httpQuerryResult = myBiblio.daHTTP_SQL(query);

		Map<String, ArrayList<String>> result = Biblio.getSqlResult(httpQuerryResult);

		// An empty map skips the assignments, leaving the lists as they were.
		int nrColoane = result.keySet().size(); //VALIDARE
		if(nrColoane != 0){
			
			denumireList=result.get("denumire");
			codProdusList=result.get("cod_produs");
			cantitateList=result.get("cantitate");
			pretVanzareList=result.get("pret_vanz");
			valoareVanzareList=result.get("val_vanz");
			observatiiProdusList=result.get("obs_prod");
			idPozitieComandaList=result.get("id_poz_com");
			slidList=result.get("slid");
			codInternList=result.get("cod_intern");
			
			myAm_Date=true;}}//End get_date
	
	class CustomAdapter extends BaseAdapter{
	      public int getCount() {
	    	  return denumireList.size();
	        }
	        public Object getItem(int position) {
	          return null;
	        }
	        public long getItemId(int position) {
	          return 0;
	        }
	        public View getView(int position, View convertView, ViewGroup parent) {
	        // Reuses the order row layout and inflates a new view on every call.
	        convertView=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_comanda_online, null);
	        LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
			LinearLayout subText3Container = (LinearLayout) convertView.findViewById(R.id.subtext3Container); //Retinem in felul acesta layout-ul pe care vom aplica setLayoutParams()
			LinearLayout subText6Container = (LinearLayout) convertView.findViewById(R.id.subtext6Container);
	        
	        if (position % 2 == 0) 
	        	mainLayout.setBackgroundColor(Color.parseColor("#d9ecfa"));
	        else
	        	mainLayout.setBackgroundColor(Color.parseColor("#edf7ff"));

			TextView mainTextLeft = (TextView) convertView.findViewById(R.id.mainTextLeft);
			TextView mainTextRight = (TextView) convertView.findViewById(R.id.mainTextRight);
			TextView subText1Tag = (TextView) convertView.findViewById(R.id.subText1Tag);
			TextView subText1 = (TextView) convertView.findViewById(R.id.subText1);
			TextView subText2 = (TextView) convertView.findViewById(R.id.subText2);
			TextView subText4 = (TextView) convertView.findViewById(R.id.subText4);
			TextView subText5 = (TextView) convertView.findViewById(R.id.subText5);
			
			mainTextLeft.setText(denumireList.get(position));
			mainTextRight.setText("Total: " + valoareVanzareList.get(position) + "Lei");
			// Cleared so the product remark appears without a label.
			subText1Tag.setText("");
			subText1.setText(observatiiProdusList.get(position));
			subText2.setText("Cantitate: " + cantitateList.get(position) + "X");
			// The address and remarks rows of the shared layout are not used here, so each is
			// shrunk to 1 px and hidden.
			subText3Container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
			subText3Container.setVisibility(View.GONE);
			
			subText4.setText("Cod produs: " + codProdusList.get(position));
			subText5.setText("Pret unitar: "+ pretVanzareList.get(position) + " Lei");
			subText6Container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
			subText6Container.setVisibility(View.GONE);

	        return convertView;
	        }}//CustomAdapter comandaOnline_pozitii
	
	/**
	 * Shows the full remark of the product line at that position, taken from the same list the row
	 * displays.
	 */
	public void popupObservatii(final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(comenziOnline_pozitii.this);

		alertDialog.setTitle("Observatii comanda");
		alertDialog.setMessage(observatiiProdusList.get(position));

		alertDialog.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}	
}// End Class
