/*
 * Lets a waiter build the order for one table: it shows the sections, then product groups, then
 * products read from the SQL database, collects the chosen items into the shared list arPozCom,
 * and writes the unsent ones to gest_esalon when the order is sent or put on hold. onCreate reads
 * the plan and order numbers from the launching intent, loads the sections with get_sectii and
 * shows the groups of the first section. A tap in the list either drills from a group into its
 * products or stages a product in rNewPozCom. Adaug_Produs then copies the staged item into
 * arPozCom. Each database method first probes the connection and reconnects once if needed. Every
 * way out (cancel, send, hold) clears arPozCom and calls veri_exist_poz, which deletes the order
 * header when it has no saved positions.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

public class sconsum extends Activity {

	private Button cmdCaut, cmdLista, cmdRenunt, cmdAdaug, cmdProdus, cmdAstept, cmdJumate, cmdBon, cmdPlus, cmdMinus;
	
	private Button cmd1, cmd2, cmd3, cmd4, cmd5, cmd6; //grupe
	
	private ListView lstNome;
  	private ArrayAdapter<String> listAdapter;
	
	private EditText txtCantitate;
	
	/**
	 * nr_intern is the key of this order in gest_comanda and gest_esalon; m_Preparare keeps the
	 * last text accepted in the preparation dialog.
	 */
	private String nr_intern, m_Preparare = "";
	
	/**
	 * nrPlan comes from the intent and is matched against the comma lists in
	 * gest_sectiial.cod_plan; nrMasa is read from gest_comanda and shown in the title.
	 */
	private String nrPlan, nrMasa;
	
	private Biblio myBiblio;
	/**
	 * Taken from Biblio and replaced whenever a method has to reconnect.
	 */
	private Connection pConSQL = null;
	
	/**
	 * Quantity and code of the last tapped product; tapping the same code again adds one to the
	 * quantity instead of restarting at one.
	 */
	private BigDecimal sCantitate = BigDecimal.ZERO;
	private String sCod = "";
	
	/**
	 * layCmd (the list and its buttons) and layAdaug (the add panel) are toggled so that only one
	 * of them is visible at a time.
	 */
	private LinearLayout layAdaug, layCmd, top_caut_bar;
	
	private EditText txtCaut;

	/**
	 * The six lists that follow are parallel: the row at lstNome position p is described by index
	 * p in each of them. get_grupe and get_produse clear and refill all six together.
	 */
	private ArrayList<String> myNomeList = new ArrayList<String>(); //lista denumire produs in ListView
	private ArrayList<String> myNomeDen = new ArrayList<String>(); //lista denumire produs 
	private ArrayList<String> myNomeCod = new ArrayList<String>(); //lista cod produs 
	private ArrayList<String> myNomeUm = new ArrayList<String>(); //lista um produs 
	private ArrayList<BigDecimal> myPu = new ArrayList<BigDecimal>(); // lista pret normal vanzare produs
	private ArrayList<BigDecimal> myPu_vanzare = new ArrayList<BigDecimal>(); // lista pret referinta vanzare produs
	/**
	 * Three parallel section lists; section button n reads index n-1 in each of them.
	 */
	private ArrayList<String> arSectii = new ArrayList<String>(); //lista LL, bar, ...
	private ArrayList<String> arSectii_cod_grupe = new ArrayList<String>(); //lista coduri grupe pe sectii
	private ArrayList<String> arSectii_cod_gest = new ArrayList<String>(); //lista cod-uri LL, bar, ...

	/**
	 * True while the list shows groups, so a tap drills down; false while it shows products, so a
	 * tap stages one.
	 */
	private boolean e_grupa = true;
	/**
	 * Comma-list of group codes for the selected section; text search uses it to stay inside that
	 * section.
	 */
	private String cod_produs_grupa = "";
    
	/**
	 * Shared with other screens through MobileWaiterSL.getArPozCom(). An item whose stare_prod is
	 * null or blank has not been written to gest_esalon yet.
	 */
	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
	
	/**
	 * Staging item edited by the list and the quantity buttons. Adaug_Produs copies its fields
	 * into a new pozcom, so later edits do not change items already added.
	 */
	private pozcom rNewPozCom = new pozcom();

	
	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sconsum);

        // Lets the JDBC calls below run on the UI thread without StrictMode raising
        // network-on-main-thread violations.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
		}

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The launching intent must carry extras, because getExtras() is dereferenced directly
        // here.
        this.nrPlan = extras.getString("NR_PLAN");
        this.nr_intern = extras.getString("NR_INTERN");
        
		myBiblio = new Biblio(this); 
		pConSQL = Biblio.getpSQLConn();
	
		lstNome = (ListView)findViewById(R.id.lstNome);
		// Single quotes in the order number are doubled so the value stays inside the quoted
		// literal of the WHERE text passed to dacSQL.
		nrMasa = myBiblio.dacSQL("gest_comanda", "nr_masa", "nr_intern='" + String.valueOf(this.nr_intern).replace("'", "''") + "'").trim();

		txtCaut = (EditText)findViewById(R.id.txtCaut);
		top_caut_bar = (LinearLayout)findViewById(R.id.top_caut_bar);
		
		layAdaug = (LinearLayout)findViewById(R.id.layAdaug);
		layCmd = (LinearLayout)findViewById(R.id.layCmd);
		
		cmdProdus = (Button)findViewById(R.id.cmdProdus);
	    
		txtCantitate = (EditText)findViewById(R.id.txtCantitate);
	    txtCantitate.setText("0");
	    
	    // The shared list is picked up before calculTotal runs, so the title includes items added
	    // on earlier visits to this screen.
	    arPozCom = MobileWaiterSL.getArPozCom();

	    // For example, items 2 × 12.50 and 1 × 7.00 give the title total 32.00.
	    setTitle("Total: " + calculTotal().toString() + " lei" + " (masa " + nrMasa + " " + "- " + Biblio.getOapplic_username().trim() + ")");

	    cmdAstept = (Button)findViewById(R.id.cmdAstept);
	    // The hold button is shown only when the configuration key "BONURI IN ASTEPTARE" is ON.
	    if(!myBiblio.daconfig("BONURI IN ASTEPTARE").equalsIgnoreCase("ON")) cmdAstept.setVisibility(View.GONE);
	    cmdAstept.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				astept_bon();
			}
	    });
	    
	    // The six section buttons pass their 1-based number to get_grupe. Buttons beyond the
	    // number of loaded sections are hidden further down.
	    cmd1 = (Button)findViewById(R.id.cmd1);
	    cmd1.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				get_grupe(1);
			}
	    });

	    cmd2 = (Button)findViewById(R.id.cmd2);
	    cmd2.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				get_grupe(2);
			}
	    });
	    
	    cmd3 = (Button)findViewById(R.id.cmd3);
	    cmd3.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				get_grupe(3);
			}
	    });
	    
	    cmd4 = (Button)findViewById(R.id.cmd4);
	    cmd4.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				get_grupe(4);
			}
	    });
	    
	    cmd5 = (Button)findViewById(R.id.cmd5);
	    cmd5.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				get_grupe(5);
			}
	    });
	    
	    cmd6 = (Button)findViewById(R.id.cmd6);
	    cmd6.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				get_grupe(6);
			}
	    });
	    
	    cmdCaut = (Button)findViewById(R.id.cmdCaut);
	    cmdCaut.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				// The first tap, with the search box empty, only shows the bar and the keyboard. A
				// tap with text hides the bar, runs the name search and empties the box.
				set_cmd_color(99);
				String myStrCaut = txtCaut.getText().toString();
				if (!myStrCaut.isEmpty()) {
					get_produse("", myStrCaut);
					txtCaut.setText("");
				}
			}
	    });

		lstNome.setOnItemClickListener(new OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	// In group mode the tapped row's code becomes the group filter for get_produse.
	        	if(e_grupa){
	        		get_produse(myNomeCod.get(position), "");
	        	}else {
	        		// If removing '-' and '.' leaves nothing (for example "", "-" or "."), the
	        		// field is reset to "0" so that the parse gets a number. Locale.CANADA makes
	        		// '.' the decimal separator.
	        		if(txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty()) txtCantitate.setText("0");
	        		sCantitate = Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA);

	        		// Same product as the previous tap: the field's value goes up by one (2
	        		// becomes 3). Any other product starts at 1.
	        		if(sCod.compareTo(myNomeCod.get(position))==0){
	        			sCantitate = sCantitate.add(BigDecimal.ONE);
	        		}else sCantitate = BigDecimal.ONE;
	        		rNewPozCom.setCantitate(sCantitate);
	        		rNewPozCom.setUm(myNomeUm.get(position));
	        		rNewPozCom.setDenumire(myNomeDen.get(position));
	        		rNewPozCom.setCod(myNomeCod.get(position));
	        		rNewPozCom.setPu(myPu.get(position));
	        		rNewPozCom.setPu_vanzare(myPu_vanzare.get(position));
	        		
	        		sCod = myNomeCod.get(position); //retin cod
	        		// The button shows the row label (name and price); tapping it opens the
	        		// preparation dialog.
	        		cmdProdus.setText(myNomeList.get(position)); //Produs
	        		txtCantitate.setText(String.valueOf(sCantitate)); //TO-DO VERIFICA	
	        	}
	        	
	        	// Runs in both modes, so the add panel also opens after drilling into a group.
	        	layCmd.setVisibility(View.INVISIBLE);
			    layAdaug.setVisibility(View.VISIBLE);
			    
            }
        });

	    cmdAdaug = (Button)findViewById(R.id.cmdAdaug);
	    cmdAdaug.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				Adaug_Produs();
			}
	    });

	    cmdPlus = (Button)findViewById(R.id.cmdPlus);
	    cmdPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				// Plus and minus read the field back into rNewPozCom first, so typed edits are
				// kept; "0.5" plus gives 1.5. Minus can go below zero, and Adaug_Produs rejects
				// that.
				if(txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty()) txtCantitate.setText("0");
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
				sCantitate = sCantitate.add(BigDecimal.ONE);
				rNewPozCom.setCantitate(sCantitate);
				txtCantitate.setText(String.valueOf(sCantitate)); //TO-DO VERIFICA
			}
	    });

	    cmdMinus = (Button)findViewById(R.id.cmdMinus);
	    cmdMinus.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				if(txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty()) txtCantitate.setText("0");
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
				sCantitate = sCantitate.add(BigDecimal.ONE.negate());
				rNewPozCom.setCantitate(sCantitate);
				txtCantitate.setText(String.valueOf(sCantitate)); //TO-DO VERIFICA
			}
	    });

	    cmdJumate = (Button)findViewById(R.id.cmdJumate);
	    cmdJumate.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				// Sets the quantity to exactly 0.5 and ignores the previous value.
				txtCantitate.setText("0.5");
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
			}
	    });
	    
	    cmdBon = (Button)findViewById(R.id.cmdBon);
	    cmdBon.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				list_bon();
			}
	    });
	    
	    cmdLista = (Button)findViewById(R.id.cmdLista);
	    cmdLista.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				 // Opens slista with the table number; onActivityResult only refreshes the title
				 // total, whatever the result.
				 Intent intent = new Intent(sconsum.this, slista.class);
				 intent.putExtra(pr_nrMasa, nrMasa);
				 startActivityForResult(intent, 1);
				}
	    });

	    cmdProdus = (Button)findViewById(R.id.cmdProdus);
	    cmdProdus.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				insertPreparare();
			}
	    });
	    
	    cmdRenunt = (Button)findViewById(R.id.cmdRenunt);
	    cmdRenunt.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				myRenunt();
			}
	    });

		// get_sectii always leaves at least one section, so get_grupe(1) below can read index 0.
		// Only the first six sections get buttons.
		get_sectii();
	    
	    //aranjez pe ecran sectiile determinate din SQL
	    if (arSectii.size() >= 1) {
	    	cmd1.setText(arSectii.get(0));
		} else {
			cmd1.setVisibility(View.GONE);
		}
	    if (arSectii.size() >= 2) {
	    	cmd2.setText(arSectii.get(1));
		} else cmd2.setVisibility(View.GONE);
	    if (arSectii.size() >= 3) {
	    	cmd3.setText(arSectii.get(2));
		} else cmd3.setVisibility(View.GONE);
	    if (arSectii.size() >= 4) {
	    	cmd4.setText(arSectii.get(3));
		} else cmd4.setVisibility(View.GONE);
	    if (arSectii.size() >= 5) {
	    	cmd5.setText(arSectii.get(4));
		} else cmd5.setVisibility(View.GONE);
	    if (arSectii.size() >= 6) {
	    	cmd6.setText(arSectii.get(5));
		} else cmd6.setVisibility(View.GONE);
		
		get_grupe(1);
	}

	@Override
	public void onBackPressed(){
		// While the add panel is open, back returns to the list; otherwise it runs the cancel
		// flow.
		if(layCmd.getVisibility() == View.INVISIBLE){
			layCmd.setVisibility(View.VISIBLE);
			layAdaug.setVisibility(View.INVISIBLE);
		}else{
			myRenunt();	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    Intent data) {
	    setTitle("Total: " + calculTotal().toString() + " lei" + " (masa " + nrMasa + " " + "- " + Biblio.getOapplic_username().trim() + ")");	
	}
	
	private void myRenunt(){
		
		// The loop stops at the first item with a blank state. If none is found, mystare holds the
		// last item's state, so the dialog appears only when some item is still unsent.
		if (!arPozCom.isEmpty()) {
			String mystare = "C"; 
			
			for(int i=0; i < arPozCom.size(); i++) {
				mystare = arPozCom.get(i).getStare_prod();
				if (mystare == null || mystare.trim().equalsIgnoreCase("") ) {
					break;
				}
			}

			if (mystare == null || mystare.trim().equalsIgnoreCase("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// "Da" discards the order through myRenunt_fin. The early return keeps the
				// activity open while the dialog waits for an answer.
				builder.setMessage("Atentie! Exista produse nebonate.\n\nSunteti sigur ca doriti sa renuntati la comanda?")
						.setCancelable(false)
						.setPositiveButton("Da",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										sconsum.this.myRenunt_fin();
									}
								})
						.setNegativeButton("Nu",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();

				alert.show();

				return;
			}
		}
		myRenunt_fin();
	}
	
	private void myRenunt_fin() {
		// Unsaved items are dropped here. Positions already written to gest_esalon stay in the
		// database.
		if (!arPozCom.isEmpty()) arPozCom.clear();
		veri_exist_poz();
		
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
        finish();
	}
	
	private void get_sectii() { //genereaza lista cu sectiile "LL", "BAR", "MANCARE"
		boolean fac_reconect=false;
		// The outer finally adds the default sections even after the early returns or a failed
		// query.
		try { // sectiile implicite de la final se pun si cand conexiunea lipseste
		try {
			if (pConSQL.isClosed()) {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			// This query only probes the connection; if it throws, fac_reconect triggers a single
			// reconnect attempt below.
			Statement stmt = pConSQL.createStatement();
			stmt.executeQuery("SELECT cod_gest FROM gest_gestiuni");
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare de conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
	
			e.printStackTrace();
			Log.v("Eroare conectare", "" + e.getMessage());
			fac_reconect=true;
		}
		
		if (fac_reconect) {
			try {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Eroare conectare", "" + e.getMessage());

				return;
			}		
		}
		
		try {
			// Selects the sections with no plan, or whose comma-wrapped plan list contains nrPlan.
			// For example, cod_plan "1,3" becomes ",1,3,", which matches "%,3,%" but not "%,13,%".
			// Rows come back ordered by pozitie.
			PreparedStatement stmt = pConSQL.prepareStatement("SELECT sectie  ,cod_grupe  ,cod_gest  FROM gest_sectiial  "
					+ "WHERE cod_plan=''        OR (cod_plan<>''  AND  ','"
					+ " + UPPER(RTRIM(ltrim(cod_plan)))+ ',' LIKE ? )  ORDER by pozitie ");
			stmt.setString(1, "%," + nrPlan + ",%");
			ResultSet reSet = stmt.executeQuery();
			
			while(reSet.next()){
				arSectii.add(reSet.getString(1).trim()); // sectie - de ex. LL (lista licori)
				arSectii_cod_grupe.add(reSet.getString(2).trim());  // cod grupe
				arSectii_cod_gest.add(reSet.getString(3).trim()); // cod gestiune
			}
			
			reSet.close(); 
			stmt.close();
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();

			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		
		} finally {
		// If no row was loaded, two default sections are used: Bar (groups B, gestiune BAR) and
		// Bucatarie (groups M, gestiune BUCA).
		if (arSectii.isEmpty()) {
			arSectii.add("Bar"); 				//sectie BAR
			arSectii_cod_grupe.add("B");
			arSectii_cod_gest.add("BAR");
			
			arSectii.add("Bucatarie"); 			//sectie MANCARE
			arSectii_cod_grupe.add("M");
			arSectii_cod_gest.add("BUCA");
		}
		}
		
	}
	
	private void get_grupe(int nrSectie)  {
		//populare ListView cu produsele sectiei
		set_cmd_color(nrSectie);
		e_grupa = true;
		// New items default to this section's gestiune; Adaug_Produs may replace it with the
		// product's own code.
		rNewPozCom.setCod_gest(arSectii_cod_gest.get(nrSectie-1));  //atribuire cod gestiune obiect rNewPozCom
		cod_produs_grupa = arSectii_cod_grupe.get(nrSectie-1);
		// Wrapping in commas lets the LIKE match whole elements only. Section codes "B,V" become
		// ",B,V,", which matches groups whose cod_produs is B or V but not BV.
		String myCod_Sectie = "," + arSectii_cod_grupe.get(nrSectie-1) + ",";
		
		myNomeList.clear();
		myNomeDen.clear();
		myNomeCod.clear();
		myNomeUm.clear();
		myPu.clear();
		myPu_vanzare.clear();
		
		boolean fac_reconect=false;

		try {
			if (pConSQL.isClosed()) {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			Statement stmt = pConSQL.createStatement();
			stmt.executeQuery("SELECT cod_gest FROM gest_gestiuni");
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare de conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
	
			e.printStackTrace();
			Log.v("Eroare conectare", "" + e.getMessage());
			fac_reconect=true;
		}
		
		if (fac_reconect) {
			try {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Eroare conectare", "" + e.getMessage());

				return;
			}		
		}

		try {
			Statement stmt = pConSQL.createStatement();
			
			stmt.close();
			// Lists only group rows (tip 'G') that are active, sorted by name. A group's label and
			// name are the same text, and both price lists get the rounded pret_van.
			PreparedStatement pStmt = pConSQL.prepareStatement("SELECT denumire, cod, um, round(pret_van,2) as pret_van " 
					+ " FROM gest_nomencla "
					+ " WHERE tip='G' " //grupa
					+ " AND ?" + " LIKE '%,' + UPPER(RTRIM(ltrim(cod_produs))) + ',%' AND inactiv = 0 " 
					+ " ORDER BY denumire ");
			pStmt.setString(1, myCod_Sectie);
			stmt = pStmt;
			ResultSet reSet = pStmt.executeQuery();

			while (reSet.next()) {
				myNomeList.add(reSet.getString(1).trim());
				myNomeDen.add(reSet.getString(1).trim());
				myNomeCod.add(reSet.getString(2));
				myNomeUm.add(reSet.getString(3));
				myPu.add(reSet.getBigDecimal(4).setScale(2, BigDecimal.ROUND_HALF_UP)); //pret de vanzare
				myPu_vanzare.add(reSet.getBigDecimal(4).setScale(2, BigDecimal.ROUND_HALF_UP)); //pret de referinta
			}
			
			reSet.close(); 
			stmt.close();
			
			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
			lstNome.setAdapter(listAdapter);
		
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
	}
	
	/**
	 * Callers pass the literal "" for the argument they do not use: an empty den_caut selects by
	 * group code, anything else searches by name.
	 */
	private void get_produse(String cod_grupa, String den_caut) {
		boolean fac_reconect=false;
		
		try {
			if (pConSQL.isClosed()) {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			Statement stmt = pConSQL.createStatement();
			stmt.executeQuery("SELECT cod_gest FROM gest_gestiuni");
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare de conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Eroare conectare", "" + e.getMessage());
			fac_reconect=true;
		}
		
		if (fac_reconect) {
			try {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Eroare conectare", "" + e.getMessage());

				return;
			}		
		}

		boolean doar_pu_normale = myBiblio.daconfig("AFISARE DOAR PRETURI NORMALE").equalsIgnoreCase("ON");
		
        // Product mode is set before the query runs, so after a failed query the list stays empty
        // in product mode.
        e_grupa = false;
		myNomeList.clear();
		myNomeDen.clear();
		myNomeCod.clear();
		myNomeUm.clear();
		myPu.clear();
		myPu_vanzare.clear();
		
		String cdden;
		ArrayList<String> cdParams = new ArrayList<String>();
		
		if(den_caut == "") {
			cdden = " n.cod_grupa = ? ";
			cdParams.add(cod_grupa);
		}else{
			// textul cautat se transmite ca parametru al comenzii SQL
			String den_caut1 = den_caut.trim();
			// For example, the search "cola" becomes "%COLA%". The second condition keeps only
			// products whose group's cod_produs is in the current section's list.
			cdden = "UPPER(LTRIM(RTRIM(n.denumire))) like ?";
			cdParams.add("%" + den_caut1.toUpperCase() + "%");
			
			String mycodgr = "," + cod_produs_grupa.trim() + ","; //din variabila globala
			cdden = cdden + " AND ?" + " LIKE '%,' + UPPER(RTRIM(ltrim(g.cod_produs))) + ',%' ";
			cdParams.add(mycodgr.toUpperCase());
		}

		try {
			String myCmdSQL;
			
			// With "AFISARE DOAR PRETURI NORMALE" ON, only the normal price is listed. Otherwise a
			// UNION ALL adds a second row for each product that has a pret_van2; that row uses
			// pret_van2 as its price and keeps pret_van as the reference.
			if(doar_pu_normale){
				myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
						+ " ROUND(n.pret_van,2) as pret_van, "
						+ " ROUND(n.pret_van,2) AS pu_refer, "
						+ " n.tip, "
						+ " n.cod_grupa, "
						+ " n.culoare "
						+ " FROM gest_nomencla n, gest_nomencla g "
						+ " WHERE n.inactiv = 0 "
						+ " AND n.cod_grupa = g.cod "
						+ " AND (" + cdden + ") "
						+ " AND (n.pret_van <> 0 OR n.tip != '') "
						+ " AND n.tip != 'G' "
						+ " ORDER BY denumire ";		
			}else {
				// For example, a product with pret_van 10 and pret_van2 8 appears twice, as "-
				// 10.00 lei" and "- 8.00 lei", both with reference price 10.00.
				myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
						+ " ROUND(n.pret_van,2) as pret_van, "
						+ " ROUND(n.pret_van,2) AS pu_refer, "
						+ " n.tip, "
						+ " n.cod_grupa, "
						+ " n.culoare "
						+ " FROM gest_nomencla n, gest_nomencla g "
						+ " WHERE n.inactiv = 0 "
						+ " AND n.cod_grupa = g.cod "
						+ " AND (" + cdden + ") "					
						+ " AND (n.pret_van <> 0 OR n.tip != '') "
						+ " AND n.tip != 'G' "
						+ " UNION ALL "
						+ " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
						+ " ROUND(n.pret_van2,2) as pret_van, "
						+ " ROUND(n.pret_van,2) AS pu_refer, "
						+ " n.tip, "
						+ " n.cod_grupa, "
						+ " n.culoare "
						+ " FROM gest_nomencla n, gest_nomencla g "
						+ " WHERE n.inactiv=0 "  //inactiv
						+ " AND n.cod_grupa = g.cod " //grupa
						+ " AND (" + cdden + ") " //select pe grupa/denumire
						+ " AND n.pret_van2 <> 0 " //are pret vanzare
						+ " AND n.pret_van <> 0 "
						+ " AND n.tip != 'G' "
						+ " ORDER BY denumire ";
			}
			PreparedStatement stmt = pConSQL.prepareStatement(myCmdSQL);
			// cdden occurs once or twice in the SQL, so its parameters are bound once per
			// occurrence. A name search under the union binds 4 values: name, codes, name, codes.
			int nrCdden = doar_pu_normale ? 1 : 2;
			int nrParam = 1;
			for (int k = 0; k < nrCdden; k++) {
				for (String cdParam : cdParams) {
					stmt.setString(nrParam++, cdParam);
				}
			}
			ResultSet reSet = stmt.executeQuery();

			while (reSet.next()) {
				// The label is the lowercase name followed by the selling price; myPu gets the
				// same price, and myPu_vanzare gets the reference price.
				myNomeList.add(reSet.getString(2).trim().toLowerCase() + " - " + reSet.getBigDecimal(5).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " lei"); //TO-DO verificare pret normal/referinta
				myNomeDen.add(reSet.getString(2).trim());
				myNomeCod.add(reSet.getString(1)); 
				myNomeUm.add(reSet.getString(4).trim());
				myPu.add(reSet.getBigDecimal(5).setScale(2, BigDecimal.ROUND_HALF_UP)); //pret de vanzare
				myPu_vanzare.add(reSet.getBigDecimal(6).setScale(2, BigDecimal.ROUND_HALF_UP)); //pret de referinta
			}
			
			reSet.close(); 
			stmt.close();
			
			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
			lstNome.setAdapter(listAdapter);
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();

			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
	}
	
	/**
	 * Marks the chosen section (1-6) or search (99) in red and every other button in white. The
	 * add panel is always closed and the staged item reset, so switching section discards an
	 * unfinished selection.
	 */
	private void set_cmd_color(int nrSectie){
		
		cmd1.setTextColor(Color.WHITE);
		cmd2.setTextColor(Color.WHITE);
		cmd3.setTextColor(Color.WHITE);
		cmd4.setTextColor(Color.WHITE);
		cmd5.setTextColor(Color.WHITE);
		cmd6.setTextColor(Color.WHITE);
		
		cmdCaut.setTextColor(Color.WHITE);
		top_caut_bar.setVisibility(View.GONE);
		
		if (nrSectie == 1) {
			cmd1.setTextColor(Color.RED);
		} else if (nrSectie == 2) {
			cmd2.setTextColor(Color.RED);
		} else if (nrSectie == 3) {
			cmd3.setTextColor(Color.RED);
		} else if (nrSectie == 4) {
			cmd4.setTextColor(Color.RED);
		} else if (nrSectie == 5) {
			cmd5.setTextColor(Color.RED);
		} else if (nrSectie == 6) {
			cmd6.setTextColor(Color.RED);
		} else if (nrSectie == 99) {
			// Toggles the search bar: it opens with the keyboard while the box is empty, and
			// closes with the keyboard hidden once text is there.
			if (txtCaut.getText().toString().isEmpty()) { //TO-DO verific
				top_caut_bar.setVisibility(View.VISIBLE);
				txtCaut.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txtCaut, InputMethodManager.SHOW_IMPLICIT);
			} else {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtCaut.getWindowToken(), 0);
				top_caut_bar.setVisibility(View.GONE);
			}
			cmdCaut.setTextColor(Color.RED);
		}
		
		layCmd.setVisibility(View.VISIBLE);
		layAdaug.setVisibility(View.INVISIBLE);
		reset_vars();
	}
	
	/**
	 * Clears the code, name, preparation text and quantity; gestiune, unit and prices stay until
	 * the next product tap. Adaug_Produs refuses an empty code, so a stale price is never added on
	 * its own.
	 */
	private void reset_vars() {
		cmdProdus.setText("");
		sCantitate = BigDecimal.ZERO;
		txtCantitate.setText(String.valueOf(sCantitate));
		rNewPozCom.setCantitate(sCantitate);
		rNewPozCom.setDenumire("");
		rNewPozCom.setCod("");
		rNewPozCom.setPreparare("");
	}
	
	private void veri_exist_poz() {
		
		boolean fac_reconect=false;
		
		try {
			if (pConSQL.isClosed()) {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			Statement stmt = pConSQL.createStatement();
			stmt.executeQuery("SELECT cod_gest FROM gest_gestiuni");
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare de conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Eroare conectare", "" + e.getMessage());
			fac_reconect=true;
		}
		
		if (fac_reconect) {
			try {
				myBiblio.conectareSQL_old(this);
				pConSQL=myBiblio.getpSQLConn();

				if (pConSQL == null || pConSQL.isClosed()) {
					Toast.makeText(getApplicationContext(), "Nu se poate efectua conexiune la server!",Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare conectare SQL: " + e.getMessage(),Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Eroare conectare", "" + e.getMessage());
				return;
			}		
		}	    
		
		int nrPozitii = 0;
		boolean succes = false;
		
	    //verificare exista pozitii in comanda
	    try {
			// Counts the positions saved for this order; the succes flag records whether the count
			// query returned a row.
			PreparedStatement stmtPozC = pConSQL.prepareStatement(" SELECT count(nr_intpoz) as nrpoze "
		    		+ " FROM gest_esalon "
		    		+ " WHERE nr_intern = ?" 
		    		+ " AND nr_intern != '' ");
			stmtPozC.setString(1, nr_intern);

		    ResultSet rePozCSet = stmtPozC.executeQuery();
		    		
		    while (rePozCSet.next()) {
		    	nrPozitii = rePozCSet.getInt(1);
		    	succes = true;
		    }
		    rePozCSet.close();
			
			stmtPozC.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();

			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
	    
		// The order header is deleted only when the count query succeeded and found zero
		// positions; a failed query leaves it in place.
		if (nrPozitii == 0 && succes ) {
			try {
				PreparedStatement stmtDel = pConSQL.prepareStatement(" DELETE FROM gest_comanda "
						+ " WHERE nr_intern = ?");
				stmtDel.setString(1, nr_intern);
				
				stmtDel.executeUpdate();
				
				stmtDel.close();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();

				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}    
		}
	}
	
	private void list_bon() {
		 
		// Writes every unsent item as "P". If any insert fails, the screen stays open and the
		// failed items keep a blank state, so the next try sends only those.
		if (!act_pozi_esalon("P")) {
			Toast.makeText(getApplicationContext(), "Pozitiile nu s-au putut salva! Reincercati.", Toast.LENGTH_LONG).show();
			return;
		}
		
		try {
			// Marks the order as launched. If this update fails, an error is shown but the screen
			// still closes.
			PreparedStatement stmtLan = pConSQL.prepareStatement(" UPDATE gest_comanda "
					+ " SET lansat = 1 "
					+ " WHERE nr_intern = ?");
			stmtLan.setString(1, nr_intern);
			stmtLan.executeUpdate();

			stmtLan.close();

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		
		if (!arPozCom.isEmpty()) arPozCom.clear();
		veri_exist_poz();
		
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
        finish();
        
	}
	
	private void astept_bon() {
		 
		//actualizare pozitii din comanda in gest_esalon, cu flag "pozitie in asteptare"
		if (!act_pozi_esalon("A")) {
			Toast.makeText(getApplicationContext(), "Pozitiile nu s-au putut salva! Reincercati.", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!arPozCom.isEmpty()) arPozCom.clear();
		veri_exist_poz();
		
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
        finish();
        
	}
	
	private void Adaug_Produs() { //se adauga in ecranul "slista"
		
		// Quantity checks run in order: empty field becomes 0, missing product, zero quantity,
		// negative quantity, and finally a zero price.
		if(txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty()) txtCantitate.setText("0");
		rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
		
		if (rNewPozCom.getCod().isEmpty() || rNewPozCom.getCod().equalsIgnoreCase("")) {
			Toast.makeText(getApplicationContext(), "Alegeti un produs !",Toast.LENGTH_LONG).show();
			return;
		}
		
		if(rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO)==0){
			Toast.makeText(getApplicationContext(), "Introduceti cantitatea !",Toast.LENGTH_LONG).show();
			return;
		}
		
		if(rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO)<0){
			Toast.makeText(getApplicationContext(), "Nu se permit stornari de pe dispozitivul mobil !",Toast.LENGTH_LONG).show();
			return;
		}
		
		if(rNewPozCom.getPu().compareTo(BigDecimal.ZERO)==0){
			Toast.makeText(getApplicationContext(), "Introduceti pretul de vanzare !",Toast.LENGTH_LONG).show();
			return;
		}
		
		// A fresh object is added so the staged rNewPozCom can be reused. The blank stare_prod
		// marks the item as unsent.
		pozcom rAddPozCom = new pozcom ();		
		
		rAddPozCom.cantitate = rNewPozCom.getCantitate(); 
		rAddPozCom.cod = rNewPozCom.getCod(); 
		rAddPozCom.denumire = rNewPozCom.getDenumire(); 
		rAddPozCom.cod_gest = rNewPozCom.getCod_gest(); 
		rAddPozCom.cod_produs = rNewPozCom.getCod_produs(); 
		rAddPozCom.den_gest = rNewPozCom.getDen_gest(); 
		rAddPozCom.nr_intpoz = rNewPozCom.getNr_intpoz(); 
		rAddPozCom.nr_bon = rNewPozCom.getNr_bon(); 
		rAddPozCom.poz = rNewPozCom.getPoz(); 
		rAddPozCom.procent = rNewPozCom.getProcent(); 
		rAddPozCom.pu = rNewPozCom.getPu(); 
		rAddPozCom.pu_vanzare =  rNewPozCom.getPu_vanzare();
		rAddPozCom.standard = rNewPozCom.getStandard(); 
		rAddPozCom.stare_prod = "";
		rAddPozCom.tip = rNewPozCom.getTip(); 
		rAddPozCom.um = rNewPozCom.getUm();
		rAddPozCom.preparare = rNewPozCom.getPreparare().trim();
		rAddPozCom.obspoz = "";
		
		//valoarea codului de gestiune in cazul unor produse este determinata din configurarile de pe produs, nu din cea salvata la prima repartizare 
		String mycodg = da_cod_gest_produs(rAddPozCom.cod);
		// A blank result keeps the section's gestiune taken from rNewPozCom.
		if (!mycodg.trim().equalsIgnoreCase("")) rAddPozCom.cod_gest = mycodg; 
		
		arPozCom.add(rAddPozCom); //adaug in lista vector
		
		reset_vars();
    	setTitle("Total: " + calculTotal().toString() + " lei" + " (masa " + nrMasa + " " + "- " + Biblio.getOapplic_username().trim() + ")");   
    	
    	layCmd.setVisibility(View.VISIBLE);
	    layAdaug.setVisibility(View.INVISIBLE);
	    
	}
	
	/**
	 * Takes two passes per item, based on the state read before any change. Items with a blank
	 * state are inserted with the new state. Items on hold ("A") are switched to the new state
	 * only when it is "P". Items in any other state are left alone.
	 */
	private boolean act_pozi_esalon(String stare_prod) { //mutare pozitii in esalon cu "P" sau grupa in asteptare "A"; false daca o pozitie noua nu s-a salvat
		boolean salvat = true;
		for (int i=0; i < arPozCom.size(); i++) {
			// This is captured before setStare_prod, so an item inserted as "A" in this pass is
			// not updated again by the second block.
			String mystare = arPozCom.get(i).getStare_prod();
			if (mystare == null || mystare.trim().equalsIgnoreCase("")) { //pentru produsele inca nelansate
		    	if (	arPozCom.get(i).getCod()!=null && 
		    			!arPozCom.get(i).getCod().equalsIgnoreCase("") &&
		    			arPozCom.get(i).getDenumire()!=null && 
		    			!arPozCom.get(i).getDenumire().equalsIgnoreCase("") &&
		    			arPozCom.get(i).getCod_gest()!=null && 
		    			!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")
		    			) {

		    		pozcom rUpdPozCom = arPozCom.get(i);
	    			rUpdPozCom.setStare_prod(stare_prod);
					// A new position number is given before the insert. After a failed insert the
					// next attempt asks Biblio.da_urmat for another one.
					rUpdPozCom.setNr_intpoz(myBiblio.da_urmat(this));
					//produsele reducere si adaos primesc intotdeauna starea "C"
					if(arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON")){
						rUpdPozCom.setStare_prod("C");
		    		}
					arPozCom.set(i, rUpdPozCom);
			
		    		try {
		    			// Line value rounded half up; for example 3 × 4.335 = 13.005 becomes
		    			// 13.01. The reference price goes into pu_vanzare, and the preparation
		    			// text is prefixed with "PREPARARE:".
		    			BigDecimal mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
		    			
		    			// valorile se transmit ca parametri ai comenzii SQL
		    			PreparedStatement myEsStmt = Biblio.getpSQLConn().prepareStatement("INSERT INTO gest_esalon "
		    			+ " (nr_intern, cod, cod_gest, cantitate, suma, "
		    			+ " pu_vanzare, nr_intpoz, stare_prod, obspoz) "
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ? )" );
		    			myEsStmt.setString(1, nr_intern);
		    			myEsStmt.setString(2, arPozCom.get(i).getCod());
		    			myEsStmt.setString(3, arPozCom.get(i).getCod_gest());
		    			myEsStmt.setBigDecimal(4, arPozCom.get(i).getCantitate());
		    			myEsStmt.setBigDecimal(5, mySuma);
		    			myEsStmt.setBigDecimal(6, arPozCom.get(i).getPu_vanzare());
		    			myEsStmt.setString(7, String.valueOf(arPozCom.get(i).getNr_intpoz()));
		    			myEsStmt.setString(8, arPozCom.get(i).getStare_prod());
		    			myEsStmt.setString(9, "PREPARARE:" + arPozCom.get(i).getPreparare().trim());
		    			myEsStmt.executeUpdate();
		    			
		    			myEsStmt.close();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			Log.v("Error connection", "" + e.getMessage());
		    			// Resetting the state makes the item count as unsent for the next call and
		    			// for the warning in myRenunt; the loop still goes on with the remaining
		    			// items.
		    			arPozCom.get(i).setStare_prod(""); //pozitia nesalvata ramane nebonata
		    			salvat = false;
		    		}
		    	}
			}
			
			if (mystare.trim().equalsIgnoreCase("A")) { //pentru lansarea ulterioara produse in asteptare
		    	if (stare_prod.equalsIgnoreCase("P")) {
			    	if (	arPozCom.get(i).getCod()!=null && 
			    			!arPozCom.get(i).getCod().equalsIgnoreCase("") &&
			    			arPozCom.get(i).getDenumire()!=null && 
			    			!arPozCom.get(i).getDenumire().equalsIgnoreCase("") &&
			    			arPozCom.get(i).getCod_gest()!=null && 
			    			!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")
			    			) {
			    		pozcom rUpdPozCom = arPozCom.get(i);
		    			rUpdPozCom.setStare_prod(stare_prod);
				    		if(arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON")){
							rUpdPozCom.setStare_prod("C");
			    		}
		    			arPozCom.set(i, rUpdPozCom);
				
			    		try {
			    			// Updates the existing row found by order and position number. A
			    			// failure is only logged and does not change the value returned.
			    			PreparedStatement myEsStmt = Biblio.getpSQLConn().prepareStatement("UPDATE gest_esalon "
			    					+ " SET stare_prod =  ? "
			    					+ " WHERE nr_intern = ? " 
			    					+ " \t\tAND nr_intpoz = ? " );
			    			myEsStmt.setString(1, arPozCom.get(i).getStare_prod());
			    			myEsStmt.setString(2, nr_intern);
			    			myEsStmt.setString(3, String.valueOf(arPozCom.get(i).getNr_intpoz()));
			    			
			    			myEsStmt.executeUpdate();
					
			    			myEsStmt.close();
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    			Log.v("Error connection", "" + e.getMessage()); 
			    		}
			    	}
		    	}			
			}				
			
		}
		return salvat;
	}
	
	/**
	 * Sums the rounded line values of every complete item (code, name and gestiune set), whether
	 * sent or not; for example 0.5 × 9.99 = 4.995 adds 5.00.
	 */
	private BigDecimal calculTotal(){ //calculeaza totalul produselor din lista temporara
		 
		BigDecimal myTotal = BigDecimal.ZERO;
		
		for (int i=0; i < arPozCom.size(); i++) {
	    	if (	arPozCom.get(i).getCod()!=null && 
	    			!arPozCom.get(i).getCod().equalsIgnoreCase("") &&
	    			arPozCom.get(i).getDenumire()!=null && 
	    			!arPozCom.get(i).getDenumire().equalsIgnoreCase("") &&
	    			arPozCom.get(i).getCod_gest()!=null && 
	    			!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")
	    			) {
	    		BigDecimal mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
	    		myTotal = myTotal.add(mySuma);
	    		
	    	}
		}
		
		return myTotal;
	}
	
	private void insertPreparare() {
	    // The dialog does not block. Accept stores the text on the staged item, Renunt leaves it
	    // unchanged, and reset_vars clears it.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Mod preparare");

	    // Set up the input
	    final EditText input = new EditText(this);
	    // plain text input
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    builder.setView(input);

	    // Set up the buttons
	    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() { 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            m_Preparare = input.getText().toString();
	    	    rNewPozCom.setPreparare(m_Preparare);
	            }
	    });
	    builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    });

	    builder.show();
	}
	
	/**
	 * Joins the product with its group row. It returns the product's gestiune, or the group's when
	 * the product's is blank, and "" when no row is found or the query throws.
	 */
	private static String da_cod_gest_produs(String mycod){ //returneaza codul de gestiune de pe produs sau din grupa
		
		String myCod_gest = "";
		String mygrCod_gest = "";

		try {
			PreparedStatement myStmt = Biblio.getpSQLConn().prepareStatement(" SELECT n.cod_gest "
		    	+ " ,gr.cod_gest as grcod_gest "
		    	+ " FROM gest_nomencla n "
		    	+ " \t, gest_nomencla gr "
		    	+ " WHERE n.cod_grupa = gr.cod "
		    	+ " \tAND n.cod =  ?" );
			myStmt.setString(1, mycod);
	    	
			ResultSet myGestReSet = myStmt.executeQuery();

			if (myGestReSet.next()) {
	    		myCod_gest = myGestReSet.getString(1);
	    		mygrCod_gest = myGestReSet.getString(2);
	    	}
			
	    	myGestReSet.close();
			myStmt.close();
	    	
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		
		if (myCod_gest.trim().equalsIgnoreCase("")) myCod_gest = mygrCod_gest;		
		
		return myCod_gest;
	}
		
		
	/**
	 * Extra key under which the table number is passed to slista.
	 */
	public final static String pr_nrMasa = "com.example.myfirstapp.pr_nrPlan";
}
