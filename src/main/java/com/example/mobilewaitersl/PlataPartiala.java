/*
 * Lets the user choose how much of each order line to pay or transfer, then returns that choice to
 * the calling screen as a result code. Lines come from the shared Biblio.copyArPozCom list, and
 * the chosen amount is stored in each line's cantitatePlatita. Tapping a row selects it; the plus
 * and minus buttons or the text field then change that row's amount. After each change a CalcSume
 * task recomputes the total, paid and remaining sums. Accept returns code 2 for a partial payment
 * (mod 1) or code 3 for a partial transfer (mod 2), and refuses when nothing would remain.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PlataPartiala extends Activity {
	
	private EditText editTextCantitate;
	private ListView listView;
	private TextView textViewSumaInitiala;
	private Button cmdPlus;
	private Button cmdMinus;
	private Button cmdAccept;
	private Button cmdRenunt;
	private TextView textViewSumaRamasa;
	private TextView textViewSumaPlatita;
	private Vibrator vibe;

	/**
	 * Index of the selected row in Biblio.copyArPozCom; -1 means no row is selected yet.
	 */
	private int pozSelectat = -1;
	/**
	 * Set while a button writes into editTextCantitate, so that the text watcher ignores the
	 * change the button already applied.
	 */
	private boolean dinButon = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plata_partiala);

		final Intent req;
		req = getIntent();
		// 1 means partial payment and 2 means partial transfer; it picks the title and the result
		// code set on accept.
		final int mod = req.getIntExtra("mod", 0);
		
		if(mod==2)setTitle("Transfer partial");
		if(mod==1)setTitle("Plata partiala");

		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		textViewSumaInitiala = (TextView) findViewById(R.id.textViewSumaInitiala);
		textViewSumaRamasa =(TextView) findViewById(R.id.textViewSumaRamasa);
		textViewSumaPlatita =(TextView) findViewById(R.id.textViewSumaPlatita);

		// Each opening starts with nothing chosen, because the amounts live on the shared list and
		// would otherwise carry over from an earlier visit.
		for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
			Biblio.copyArPozCom.get(i).setCantitatePlatita(BigDecimal.ZERO);
		}

		final CustomAdapter customAdapter = new CustomAdapter();

		listView = (ListView) findViewById(R.id.listView);

		listView.setClickable(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				vibe.vibrate(100);
				pozSelectat = position;
				
				// Shows the row's current amount so it can be edited in the text field.
				editTextCantitate.setText(Biblio.copyArPozCom.get(position).getCantitatePlatita().toString());

			}
		});
		
		editTextCantitate = (EditText) findViewById(R.id.editTextCant);
		cmdPlus = (Button) findViewById(R.id.cmdPlus);
		cmdMinus = (Button) findViewById(R.id.cmdMinus);
		
		cmdPlus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				if(pozSelectat>=0)
				{
					// setText below fires afterTextChanged synchronously, so the flag has to be
					// set before that call and cleared after it.
					dinButon = true;
					
					String aux = Biblio.copyArPozCom.get(pozSelectat).getCantitatePlatita().toString();
					if(aux.compareTo("") ==0 || aux.compareTo(".")==0 || aux.compareTo("-")==0)aux="0.0";

	    			// Rounded to 2 places before stepping, e.g. 1.005 becomes 1.01 and the next
	    			// press gives 2.01.
	    			Double cant = BigDecimal.valueOf(Double.parseDouble(aux)).setScale(2, RoundingMode.HALF_UP).doubleValue();

	    			// The step is skipped when it would pass the ordered quantity: with cantitate
	    			// 3 and 2.0 chosen, a press gives 3.0, and the next press leaves 3.0.
	    			if(Biblio.copyArPozCom.get(pozSelectat).getCantitate().compareTo(BigDecimal.valueOf(cant + 1))>=0)
	    			cant = cant + 1;

					Biblio.copyArPozCom.get(pozSelectat).setCantitatePlatita(BigDecimal.valueOf(cant));
					customAdapter.notifyDataSetChanged();
					editTextCantitate.setText(String.valueOf(cant));
					
					//calculeaza sumele
		   			 CalcSume calcSume = new CalcSume();
					 calcSume.execute("");
					 
					 dinButon = false;

				}
				else Toast.makeText(PlataPartiala.this, "Selectati mai intai un produs!", Toast.LENGTH_SHORT).show();		
			}
		});		
				
		cmdMinus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				if(pozSelectat>=0)
				{
					dinButon = true;
					
					String aux = Biblio.copyArPozCom.get(pozSelectat).getCantitatePlatita().toString();
					if(aux.compareTo("") ==0 || aux.compareTo(".")==0 || aux.compareTo("-")==0)aux="0.0";
	    			Double cant = BigDecimal.valueOf(Double.parseDouble(aux)).setScale(2, RoundingMode.HALF_UP).doubleValue();
	    			
	    			// The amount never goes below zero: 0.5 stays 0.5, because 0.5 - 1 is
	    			// negative.
	    			if(BigDecimal.valueOf(cant - 1).compareTo(BigDecimal.ZERO)>=0)
		    			cant = cant - 1;

					Biblio.copyArPozCom.get(pozSelectat).setCantitatePlatita(BigDecimal.valueOf(cant));
					customAdapter.notifyDataSetChanged();
					editTextCantitate.setText(String.valueOf(cant));
					
					//calculeaza sumele
		   			 CalcSume calcSume = new CalcSume();
					 calcSume.execute("");

					 dinButon = false;
				
				}
				else Toast.makeText(PlataPartiala.this, "Selectati mai intai un produs!", Toast.LENGTH_SHORT).show();		
			}
		});
		
		

		editTextCantitate.addTextChangedListener(new TextWatcher() {

		  public void afterTextChanged(Editable s) {
			  
			  // Typed input is applied only when it parses, is not negative or NaN, and does not
			  // exceed the ordered quantity; anything else is ignored without changing the stored
			  // amount. A lone "", "." or "-" counts as 0.
			  if(!dinButon)
			  {

				if(pozSelectat>=0)
				{
					String aux = editTextCantitate.getText().toString();
	    			if(aux.compareTo("") ==0 || aux.compareTo(".")==0|| aux.compareTo("-")==0)aux="0.0";
					Double cant;
					try {
						cant = Double.valueOf(aux);
					} catch (NumberFormatException e) {
						return;
					}
					
					// Written as !(cant >= 0) so that NaN is rejected as well as negative numbers.
					if (!(cant>=0))return;
					
					if(BigDecimal.valueOf(cant).compareTo(Biblio.copyArPozCom.get(pozSelectat).getCantitate())<=0)
					{
						Biblio.copyArPozCom.get(pozSelectat).setCantitatePlatita(BigDecimal.valueOf(cant).setScale(2, RoundingMode.HALF_UP));
						customAdapter.notifyDataSetChanged();
						
						//calculeaza sumele
			   			CalcSume calcSume = new CalcSume();
						calcSume.execute("");
					}
					

				}
				else Toast.makeText(PlataPartiala.this, "Selectati mai intai un produs!", Toast.LENGTH_SHORT).show();						  
		  	}
		  }    
		  	
		  public void beforeTextChanged(CharSequence s, int start, 
		      int count, int after) {
		  }
		  
		  public void onTextChanged(CharSequence s, int start, 
		      int before, int count) {
		  }
		});
		
		cmdAccept = (Button) findViewById(R.id.cmdAccept);
		cmdAccept.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				
				if(mod == 2 )
				{
					// The remaining sum shown on screen is parsed; zero means every line is fully
					// selected, which this screen does not accept.
					if(Double.parseDouble(textViewSumaRamasa.getText().toString())==0)
					{
						Toast.makeText(PlataPartiala.this, "Nu puteti transfera toate produsele! \nAlegeti optiunea de transfer masa!", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The caller tells a transfer (3) apart from a payment (2) by this code.
					setResult(3);
				}
				if(mod == 1)
				{
					if(Double.parseDouble(textViewSumaRamasa.getText().toString())==0)
					{
						Toast.makeText(PlataPartiala.this, "Nu puteti plati toate produsele! \nAlegeti optiunea de nota plata!", Toast.LENGTH_SHORT).show();
						return;
					}
					setResult(2);
				}
				
				finish();
			}
		});

		cmdRenunt = (Button) findViewById(R.id.cmdRenunt);
		cmdRenunt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				// Closes without setResult, so the caller receives the default cancelled result.
				finish();
			}
		});
		
        listView.setAdapter(customAdapter);
        
        //calculeaza sumele
		CalcSume calcSume = new CalcSume();
		// The first run fills the three sum fields once the list has been reset.
		calcSume.execute("");

	}

	/**
	 * Sums over Biblio.copyArPozCom: the total is pu_vanzare × cantitate, the paid sum is
	 * pu_vanzare × cantitatePlatita, and the remainder is their difference. The lines are read on
	 * a background thread, and the results are written into the views on the UI thread.
	 */
	class CalcSume extends AsyncTask<String, Void, String> {
    	
    	Double sumaTotala = 0.0;
    	Double sumaRamasa = 0.0;
    	Double sumaPlatita = 0.0;
    	
		@Override
		protected void onPreExecute() {

			// The totals are reset here because they are fields of the task rather than locals.
			sumaPlatita = 0.0;
			sumaTotala = 0.0;
			sumaRamasa = 0.0;

		} 
		
		@Override
		protected String doInBackground(String... params) {
			
			
			for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
				
				// e.g. line A at 10.00 with quantity 2 and 1 chosen, and line B at 5.00 with
				// quantity 1 and 0 chosen, give a total of 25, paid 10 and remaining 15.
				sumaTotala = sumaTotala + Biblio.copyArPozCom.get(i).getPu_vanzare().doubleValue()* Biblio.copyArPozCom.get(i).getCantitate().doubleValue();
				sumaPlatita = sumaPlatita + Biblio.copyArPozCom.get(i).getPu_vanzare().doubleValue()* Biblio.copyArPozCom.get(i).getCantitatePlatita().doubleValue();
			}

			sumaRamasa = sumaTotala - sumaPlatita;

			return null;

		} 
		
		 @Override
		 protected void onProgressUpdate(Void... values) {}
		 
		 @Override
		 protected void onPostExecute(String result) {

				textViewSumaInitiala.setText(BigDecimal.valueOf(sumaTotala).setScale(2, RoundingMode.HALF_UP).toString());
				textViewSumaRamasa.setText(BigDecimal.valueOf(sumaRamasa).setScale(2, RoundingMode.HALF_UP).toString());
				// The paid sum turns red as soon as any amount is chosen.
				if(sumaPlatita>0)
					textViewSumaPlatita.setTextColor(Color.RED);
				else 
					textViewSumaPlatita.setTextColor(Color.WHITE);
				
				textViewSumaPlatita.setText(BigDecimal.valueOf(sumaPlatita).setScale(2, RoundingMode.HALF_UP).toString());

		 }
	}

	/**
	 * Builds one row per line of Biblio.copyArPozCom, showing name, unit price, ordered quantity
	 * and chosen amount.
	 */
	class CustomAdapter extends BaseAdapter {

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}
			
			public int getCount() {
				return Biblio.copyArPozCom.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				// A fresh row is inflated on every call, so the red colour set below never carries
				// over to another position.
				View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.row_plata_partiala, null);

				TextView textViewDenProdus = (TextView) view.findViewById(R.id.textViewDenProdus);
				textViewDenProdus.setText(Biblio.copyArPozCom.get(position).getDenumire());

				TextView textViewPretUnitar = (TextView) view.findViewById(R.id.textViewPU);
				textViewPretUnitar.setText(Biblio.copyArPozCom.get(position).getPu_vanzare().toString());

				TextView textViewCantitate = (TextView)view.findViewById(R.id.textViewCantitate);
				textViewCantitate.setText(Biblio.copyArPozCom.get(position).getCantitate().toString());
				
				
				TextView textViewCantPlatita = (TextView)view.findViewById(R.id.textViewCantPlatita);
				textViewCantPlatita.setText(Biblio.copyArPozCom.get(position).getCantitatePlatita().toString());
				
				if(Biblio.copyArPozCom.get(position).getCantitatePlatita().compareTo(BigDecimal.ZERO)!=0)textViewCantPlatita.setTextColor(Color.RED);
				
				return view;
			}

	}
}
