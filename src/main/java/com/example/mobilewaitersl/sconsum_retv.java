/*
 * Runs the screen where a variable recipe for one finished product is put together: the stages of
 * the recipe and their product limits are read from the server, and the user picks ingredients
 * stage by stage into a shared list of order positions. Every query goes through Biblio.daHTTP_SQL
 * and comes back as JSON with a "recordset" array, which fills parallel lists indexed by stage or
 * by grid position. Tapping a stage button shows either that stage's groups or its allowed
 * products; tapping a group loads its products, and tapping a product validates a quantity and
 * appends a pozcom row to arPozCom. On first entry the fixed ingredients of every stage are loaded
 * on a worker thread and added through the UI thread, one at a time. Accepting hands arPozCom back
 * through Biblio.temporaryList with result code 4, and cancelling clears that list.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects a "cod_produs" string extra naming the finished product; every stage query filters on
 * it, and the finished list is shared through Biblio.temporaryList rather than through the result
 * Intent.
 */
public class sconsum_retv extends Activity {

	private ListView myList;
	private Biblio myBiblio;
	private ProgressDialog progress;

	private EditText 
	txtCantitate;

	private Button
	cmdNota, cmdRenunt, cmd1, cmd2, cmd3, cmd4, cmd5, cmd6, cmdF1, cmdF2,
	cmdF3, cmdSterg, cmdPreparare, cmdBon;

	/**
	 * Grid position kept for the weighable-product dialog, which adds the product only after the
	 * user confirms a quantity, so the position must outlive the click handler.
	 */
	private int
	positionGlobal;

	private LinearLayout
	layAdaug, top_caut_bar;

	private GridView 
	grdNome;

	private ArrayAdapter<String> listAdapter;

	private Vibrator vibe;

	private String 
	myCod_produs_finit ="";


	/**
	 * True while the grid shows groups, so a tap loads that group's products; false while it shows
	 * products, so a tap adds the product.
	 */
	private boolean 
	e_grupa = true; // vezi daca afisezi grupele sau produsele  din butoane


	/**
	 * Parallel per-stage lists filled by get_etape: index n holds the name, warehouse code, stage
	 * id and comma-separated group codes of stage n, which is also the index of button cmd(n+1).
	 */
	private ArrayList<String> 
	myEtapeList = new ArrayList<String>(),
	myCodGrupeList= new ArrayList<String>(),
	myCodGestList= new ArrayList<String>(),
	myIdEtapaList= new ArrayList<String>();
	
	/**
	 * Maximum number of whole units the user may pick in each stage, same index as the stage
	 * lists.
	 */
	private  ArrayList<Integer>
	myCantIngrList= new ArrayList<Integer>();	

	/**
	 * Parallel per-grid-cell lists refilled by get_grupe, get_produse and get_produse2; a grid
	 * position indexes all of them at once.
	 */
	private ArrayList<String> 
	myNomeList = new ArrayList<String>(),		
	myListCons = new ArrayList<String>(),
	myNomeDen = new ArrayList<String>(),		
	myNomeCod = new ArrayList<String>(),		
	myNomeUm = new ArrayList<String>();		

	private ArrayList<Integer> 
	myNomeKtva = new ArrayList<Integer>();	

	private ArrayList<Byte> 
	myNome_reteta_var = new ArrayList<Byte>();	

	/**
	 * myPu holds the price shown for the cell (pret_van or pret_van2 depending on the UNION
	 * branch), while myPu_vanzare always holds pret_van.
	 */
	private ArrayList<BigDecimal> 
	myPu = new ArrayList<BigDecimal>(),	
	myPu_vanzare = new ArrayList<BigDecimal>();	

	private ArrayList<Integer> 
	myNomeCuloare = new ArrayList<Integer>();	

	/**
	 * Byte flags, 1 or 0, read from the boolean cantaribil and nefract columns; they decide
	 * whether a quantity dialog opens and whether fractions are refused.
	 */
	private ArrayList<Byte> 
	myNomeCanta = new ArrayList<Byte>(),	
	myNomeNefract = new ArrayList<Byte>();	

	/**
	 * Positions of the recipe being built, oldest first; onCreate points it at
	 * Biblio.temporaryList, so both names refer to the same list.
	 */
	public static ArrayList<pozcom> 
	arPozCom = new ArrayList<pozcom>();	

	/**
	 * Parallel lists for the variable (e_fix = 0) definitions of one stage, rebuilt on each call
	 * of afiseazaGrupeProduse.
	 */
	private ArrayList<String> 
	myCod_defretList= new ArrayList<String>(),
	myId_etapa_defretList= new ArrayList<String>();	

	private ArrayList<Boolean> 
	myE_fix_defretList= new ArrayList<Boolean>(),
	myE_grupa_defretList= new ArrayList<Boolean>();	


	/**
	 * Scratch position filled from a tapped cell or a fixed ingredient; Adaug_Produs and
	 * Adaug_Produs_Automat copy it into a new pozcom and reset_vars then blanks its code.
	 */
	private pozcom 
	rNewPozCom=new pozcom();

	private BigDecimal 
	sCantitate=BigDecimal.ZERO;

	/**
	 * pozSelectat indexes arPozCom itself, not the reversed on-screen list, and -1 means nothing
	 * is selected; ETAPA_SELECTATA is the stage index 0 to 5 used for all limit checks.
	 */
	private int 
	pozSelectat=-1,	// nicio pozitie selectata
	ETAPA_SELECTATA=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sconsum2);

		myBiblio = new Biblio(this);
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Read before get_etape runs, since both get_etape and adaugaFix build their queries from
		// this code.
		myCod_produs_finit = getIntent().getStringExtra("cod_produs"); 

		this.setTitle("Reteta variabila");  

		cmd1 = (Button)findViewById(R.id.cmd1);	 			
		cmd1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {		
				// Each stage button sets the current stage before reloading the grid, because the
				// limit checks in the grid handler read ETAPA_SELECTATA.
				ETAPA_SELECTATA=0;
				afiseazaGrupeProduse(0);
			}
		});

		cmd2 = (Button)findViewById(R.id.cmd2);
		cmd2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {					
				ETAPA_SELECTATA=1;
				afiseazaGrupeProduse(1);
			}
		});

		cmd3 = (Button)findViewById(R.id.cmd3);
		cmd3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {			
				ETAPA_SELECTATA=2;
				afiseazaGrupeProduse(2);
			}
		});

		cmd4 = (Button)findViewById(R.id.cmd4);
		cmd4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {	
				ETAPA_SELECTATA=3;
				afiseazaGrupeProduse(3);
			}
		});

		cmd5 = (Button)findViewById(R.id.cmd5);
		cmd5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {	
				ETAPA_SELECTATA=4;
				afiseazaGrupeProduse(4);
			}
		});

		cmd6 = (Button)findViewById(R.id.cmd6);
		cmd6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {	
				ETAPA_SELECTATA=5;
				afiseazaGrupeProduse(5);
			}
		});

		cmdF1 = (Button)findViewById(R.id.cmdF1);
		// The function keys, preparation button and search bar of the shared layout are hidden on
		// this screen.
		cmdF1.setVisibility(View.GONE);

		cmdF2 = (Button)findViewById(R.id.cmdF2);
		cmdF2.setVisibility(View.GONE);

		cmdF3 = (Button)findViewById(R.id.cmdF3);
		cmdF3.setVisibility(View.GONE);

		cmdPreparare = (Button)findViewById(R.id.cmdPreparare); // preparare de pe lista
		cmdPreparare.setVisibility(View.GONE);

		txtCantitate = (EditText)findViewById(R.id.txtCantitate);
		// Default quantity for each non-weighable product tap.
		txtCantitate.setText("1");

		// comanda Renunt bon
		cmdRenunt = (Button)findViewById(R.id.cmdRenunt);

		top_caut_bar = (LinearLayout)findViewById(R.id.top_caut_bar);
		top_caut_bar.setVisibility(View.GONE);

		//comanda sterge din lista consum		
		cmdSterg = (Button)findViewById(R.id.cmdSterg); 		
		cmdSterg.setVisibility(View.GONE);
		cmdSterg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				veri_sterg_poz();	
			}
		});

		// linia cu +/-
		layAdaug =(LinearLayout)findViewById(R.id.layAdaug);
		
		grdNome  = (GridView) findViewById(R.id.grdNome);
		grdNome.setNumColumns(3);

		grdNome.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent , View view,int position, long id) {

				vibe.vibrate(100);

				// Se afiseaza lista de grupe, daca nu ... lista produse 
				if (e_grupa)
				{
					// The dialog is shown and dismissed around a call on the UI thread, so
					// get_produse has finished before dismiss runs.
					progress = ProgressDialog.show(sconsum_retv.this,"Asteptati","Preluare date...",true);
					vibe.vibrate(100);	
					get_produse(myNomeCod.get(position),"");
					progress.dismiss();
				}
				else 
				{
					// retetele variabile au numar limitat de produse
				    if (calcCantitateSelectata()<myCantIngrList.get(ETAPA_SELECTATA))
				    {
				    	
						// A quantity made only of minus signs and dots, or left empty, falls back
						// to "1"; for example "-." becomes empty after the replace and is reset.
						if (txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty())
							txtCantitate.setText("1");

						// Saved so dialogTextInput can add the same cell once the user confirms a
						// weight.
						positionGlobal=position; 

						// The product data comes from the grid lists at the tapped position, while
						// stage id and warehouse come from the current stage, so the row is tagged
						// with the stage its limit is counted against.
						rNewPozCom.setK_tva(myNomeKtva.get(position));
						rNewPozCom.setUm(myNomeUm.get(position));
						rNewPozCom.setDenumire(myNomeDen.get(position));
						rNewPozCom.setCod(myNomeCod.get(position));
						rNewPozCom.setPu(myPu.get(position));
						rNewPozCom.setPu_vanzare(myPu_vanzare.get(position));
						rNewPozCom.setIdEtapa(myIdEtapaList.get(ETAPA_SELECTATA));
						rNewPozCom.setCod_gest(myCodGestList.get(ETAPA_SELECTATA));


						// produsul nu se poate cantari
						if (myNomeCanta.get( position)==0)
						{
							// Non-weighable products take their quantity straight from the text
							// field instead of asking for it.
							sCantitate = Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA); 

							if (myNomeNefract.get( position)==1)  
							{
								// Fraction check: for 2.5 the value minus intValue 2 is 0.5, not
								// zero, so the toast is shown; for 3 the difference is zero and
								// the product is added.
								if (sCantitate.subtract(BigDecimal.valueOf(sCantitate.intValue())).
										compareTo(BigDecimal.ZERO)==0) {
									rNewPozCom.setCantitate(sCantitate);
									txtCantitate.setText(String.valueOf(sCantitate));
									Adaug_Produs(position); 

								} 
								else
									Toast.makeText(getApplicationContext(), "Produsul selectat este nefractional!\nIntroduceti o cantitate intreaga! " , Toast.LENGTH_LONG).show();
							} 
							else
							{
								rNewPozCom.setCantitate(sCantitate);
								txtCantitate.setText(String.valueOf(sCantitate));
								Adaug_Produs(position); 
							}

						} // if necantaribil
						else // produsul se poate cantari
							dialogTextInput();	

				    }
				    else // depasire numar produse pe etapa retetei variabile
				    {
						// Reached when the units already picked in this stage are at or above its
						// maximum, for example 2 picked with a maximum of 2.
						Toast.makeText(getApplicationContext(), "Nu mai puteti adauga produse in aceasta etapa a retetei variabile!\nNumarul maxim este de "+myCantIngrList.get(ETAPA_SELECTATA)+" produse." , Toast.LENGTH_LONG).show();
				    	
				    }
			 	

					
				}
			} // on click pe item simplu


		});

		
		// lista produse bonate
		myList = (ListView)findViewById(R.id.lstConsum); 
		myList.setOnItemClickListener( new AdapterView.OnItemClickListener() { 

			public void onItemClick(AdapterView<?> parent , View view,int position, long id) {
				// lista este afisata in ordine inversa
				pozSelectat =arPozCom.size()-position-1; 

				// The list shows the newest row first, so with 5 rows a tap on display position 0
				// selects arPozCom index 5-0-1 = 4; rows without a stare_prod also get the
				// preparation button.
				if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) {
					cmdSterg.setVisibility(View.VISIBLE);
					cmdPreparare.setVisibility(View.VISIBLE);			
				}
				else {
					cmdSterg.setVisibility(View.VISIBLE);
				}
			}
		});


		
		// comanda inchidere retea
		cmdNota = (Button)findViewById(R.id.cmdNota); 		
		cmdNota.setVisibility(View.GONE);

		//comanda de inchidere
		cmdBon = (Button)findViewById(R.id.cmdBon); 		
		// Accepting keeps every row, fixed and variable, and returns result code 4 to the caller.
		cmdBon.setText("Accept Reteta");
		cmdBon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				vibe.vibrate(100); 
				// arPozCom already refers to Biblio.temporaryList after onCreate, so this
				// assignment keeps the caller reading the same list.
				Biblio.temporaryList=arPozCom; 
				
				setResult(4); 
				finish();
			}
		});

		cmdRenunt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				vibe.vibrate(100); 
				// Clearing the shared list also empties arPozCom, since both names point at one
				// object.
				Biblio.temporaryList.clear();
				finish();
			}
		});

		// afisarea meniurilor de baza
		get_etape();

		// Must run after get_etape: the stage lists are needed by calcCantitateSelectata once rows
		// are added or shown.
		arPozCom = Biblio.temporaryList; 

		// Fixed ingredients are loaded only on the first visit, when the shared list is empty; a
		// list that already has rows is just redrawn so they are not added twice.
		if (arPozCom.size()==0)
			adaugaFix(); 
		else
			// afiseaza deja selectatul
			afis_lista();
		
	}


	// dialog input pt cantitati'
	private void dialogTextInput() {

		// Quantity prompt for weighable products; its Accept handler finishes the add begun in the
		// grid handler through positionGlobal.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Introduceti cantitatea");

		final EditText  input = new EditText(this);
		input.setInputType(  InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL ); 

		builder.setView(input);

		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() { 

			public void onClick(DialogInterface dialog, int which) {

				// Rejects an empty entry or a lone dot before parsing, then a value equal to zero,
				// each with its own toast.
				if (input.getText().toString().equalsIgnoreCase("") || input.getText().toString().equals("."))
					Toast.makeText(getApplicationContext(), "Nu ati introdus cantitatea!" , Toast.LENGTH_LONG).show();
				else if (BigDecimal.valueOf( Double.valueOf( input.getText().toString())).compareTo(BigDecimal.ZERO)==0) 
					Toast.makeText(getApplicationContext(), "Introduceti o cantitate mai mare ca 0." , Toast.LENGTH_LONG).show();
				else {
					try {	
						// Parsed through Double, so a value such as 0.25 becomes a BigDecimal of
						// 0.25 before being stored on the scratch row.
						sCantitate = BigDecimal.valueOf(Double.parseDouble(input.getText().toString()));
						rNewPozCom.setCantitate(sCantitate);


						Adaug_Produs(positionGlobal); // adaug produsul selectat
					} catch (Exception ex)
					{ 
						Toast.makeText(getApplicationContext(), ex.toString() , Toast.LENGTH_LONG).show();
					}

				}
			}
		});

		builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();

	} // dialogTextInput

	// preia etapele retetei variabile pentru produsul finit
	private void get_etape() {

		// Loads all stages of the recipe in server order; the order fixes both the button each
		// stage gets and the index used in every parallel stage list.
		String querry="";

		try {

			querry =

					"SELECT cod_gest , id_etapa , nr_etapa , den_etapa , cant_ingr , cod_grupe " + " FROM gest_etape_rv " +
							" WHERE cod_produs ='"+myCod_produs_finit+"' ";

			// With no answer the stage lists stay empty and no buttons are named or grid shown.
			String result = myBiblio.daHTTP_SQL( querry);	
			if (result==null) return;


			JSONObject jsonData = new JSONObject(result);
			JSONArray jsonMainNode = jsonData.getJSONArray("recordset");			

			// All five stage lists are appended together per record so they stay aligned by index.
			for (int i = 0; i < jsonMainNode.length(); i++) {
				JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);	


				myEtapeList.add( jsonChildNode.getString("den_etapa").trim());  
				myCodGestList.add( jsonChildNode.getString("cod_gest").trim());  	
				myIdEtapaList.add( jsonChildNode.getString("id_etapa").trim());  
				myCantIngrList.add( jsonChildNode.getInt("cant_ingr"));  
				myCodGrupeList.add( jsonChildNode.getString("cod_grupe").trim());  

			} 



		}  catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection",""+ e.getMessage());
		}

		// With at least one stage the buttons are named and stage 0 is shown right away.
		if (myEtapeList.size()>0) {

			seteazaEtape();

			// preia si afiseaza automat etapa intai / prima
			afiseazaGrupeProduse(0);

		}

	} // etape

	// denumeste butoanele in functie de cate se preiau din select
	private void seteazaEtape() {

		// At most six stages get a button; each button past the number of stages is hidden, e.g.
		// with 3 stages cmd4 to cmd6 are gone.
		if (myEtapeList.size()>=1)
			cmd1.setText(myEtapeList.get(0)); 
		else		
			cmd1.setVisibility(View.GONE);

		if (myEtapeList.size()>=2)
			cmd2.setText(myEtapeList.get(1)); 
		else		
			cmd2.setVisibility(View.GONE);

		if (myEtapeList.size()>=3)
			cmd3.setText(myEtapeList.get(2)); 
		else		
			cmd3.setVisibility(View.GONE);

		if (myEtapeList.size()>=4)
			cmd4.setText(myEtapeList.get(3)); 
		else		
			cmd4.setVisibility(View.GONE);

		if (myEtapeList.size()>=5)
			cmd5.setText(myEtapeList.get(4)); 
		else		
			cmd5.setVisibility(View.GONE);


		if (myEtapeList.size()>=6)
			cmd6.setText(myEtapeList.get(5)); 
		else		
			cmd6.setVisibility(View.GONE);


	}

	
	/**
	 * Fills the grid for one stage: a stage with group codes shows its groups, otherwise its
	 * variable definitions from gest_defretet are split into group codes and product codes and
	 * their products are shown directly.
	 */
	private void afiseazaGrupeProduse(int etapa) {

		myCod_defretList.clear();
		myE_fix_defretList.clear();
		myE_grupa_defretList.clear();
		myId_etapa_defretList.clear();
		
		// afissare doar produse din grupele specificate
		if (myCodGrupeList.get(etapa).compareToIgnoreCase("")!=0) {
			// The stage's own comma-separated cod_grupe list decides the groups offered.
			get_grupe(etapa , myCodGrupeList.get(etapa));
			
		} else
		{
			// incarcare definitii det retetei in functie de No si nume etapa
			// si apoi afisare grupe / produse

			String querry="";

			try {


				// Only variable definitions (e_fix = 0) are read; fixed ones are added by
				// adaugaFix.
				querry =

						"SELECT cod , id_etapa , id_defret , e_fix , e_grupa " + " FROM gest_defretet " +
								" WHERE id_etapa ='"+myIdEtapaList.get(etapa)+"' AND e_fix = 0";

				String result = myBiblio.daHTTP_SQL( querry);	
				if (result==null) return;

				JSONObject jsonData = new JSONObject(result);
				JSONArray jsonMainNode = jsonData.getJSONArray("recordset");			

				for (int i = 0; i < jsonMainNode.length(); i++) {
					JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);	

					myCod_defretList.add( jsonChildNode.getString("cod").trim());  
					
					myE_fix_defretList.add( jsonChildNode.getBoolean("e_fix"));  
					
					myE_grupa_defretList.add( jsonChildNode.getBoolean("e_grupa"));  
					
					myId_etapa_defretList.add( jsonChildNode.getString("id_etapa").trim());   

				} // for i 


				///// afisare grupe sau produse

				if (myCod_defretList.size()>0) {

					// Each definition goes into the group list or the product list depending on
					// its e_grupa flag, producing quoted SQL lists.
					String coduri_cond_grupe="";
					String coduri_cond_produse="";

					for (int i=0; i< myCod_defretList.size(); i++)
					{
						// salveaza in variabila SQL codul produs sau grupa
						if (myE_grupa_defretList.get(i)) 
						{
							coduri_cond_grupe= coduri_cond_grupe+"'"+myCod_defretList.get(i)+"',";
						}
						else
						{
							coduri_cond_produse= coduri_cond_produse+"'"+myCod_defretList.get(i)+"',";
						}

					}// for i

					// Drops the trailing comma, e.g. "'A','B'," becomes "'A','B'".
					if (coduri_cond_grupe.length()>1)
						coduri_cond_grupe=coduri_cond_grupe.substring(0, coduri_cond_grupe.length()-1); // vreau sa scot virgula de la sfirsit					

					if (coduri_cond_produse.length()>1)
						coduri_cond_produse=coduri_cond_produse.substring(0, coduri_cond_produse.length()-1); // vreau sa scot virgula de la sfirsit					

					// An empty side becomes '' so the IN clause stays valid and matches no real
					// code.
					if (coduri_cond_grupe.length()==0)
						coduri_cond_grupe="''";
					if (coduri_cond_produse.length()==0)
						coduri_cond_produse="''";

					// colorez butonul selectat
					set_cmd_color(etapa);

					// The grid and its colour are only changed when the stage has at least one
					// variable definition.
					get_produse2(coduri_cond_grupe, coduri_cond_produse);
				}

			}  catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: "+e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection",""+ e.getMessage());
			}
			
		} // else

	} // afiseaza grupa produse



	// incarca grupele de produse din lista de coduri a etapei
	private void get_grupe(int nrSectie, String coduri) {

		// Marks the stage button, resets the scratch row and switches the grid into group mode so
		// the next tap loads products.
		set_cmd_color(nrSectie);
		e_grupa=true; 
		// The stage's warehouse is set here too, before any product is picked.
		rNewPozCom.setCod_gest(myCodGestList.get(nrSectie)); 

		// reinitializez listele
		myNomeList.clear();
		myNomeDen.clear();
		myNomeCod.clear();
		myNomeUm.clear();
		myNomeKtva.clear();
		myPu.clear();
		myPu_vanzare.clear();


		// separator tip split este virgula
		String[] myCods = coduri.split(",");  // ',' is the separator: codul sectiei este chiar o grupa
		// Rebuilds the list with quote-comma-quote separators so the query can wrap it in quotes;
		// "G1,G2" becomes G1', 'G2 and then ('G1', 'G2').
		String fCods="";
		for(int i = 0; i < myCods.length ; i++) {     
			fCods = fCods + myCods[i];	
			if(i<myCods.length-1)
				fCods = fCods + "\', \'";

		}

		String querry="";

		try {


			// Only active groups (tip 'G') from the list are read, ordered by display position
			// then name.
			querry =
					"SELECT denumire, cod, um, round(pret_van,2) as pret_van  FROM gest_nomencla " +
							" WHERE tip='G' " +
							" AND cod IN (\'"+ fCods +"\') " +
							" AND inactiv = 0 " +
							" ORDER BY poz_afis, denumire ";




			String result = myBiblio.daHTTP_SQL( querry);
			if (result!=null) {

				JSONObject jsonData = new JSONObject(result);
				JSONArray jsonMainNode = jsonData.getJSONArray("recordset");


				for (int i = 0; i < jsonMainNode.length(); i++) {
					JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);	

					myNomeList.add( jsonChildNode.getString("denumire").trim());  
					myNomeDen.add( jsonChildNode.getString("denumire").trim());  	
					myNomeCod.add( jsonChildNode.getString("cod").trim());  
					myNomeUm.add( jsonChildNode.getString("um").trim());  
					myPu.add( BigDecimal.valueOf( Double.parseDouble(jsonChildNode.getString("pret_van").trim())).setScale(2, BigDecimal.ROUND_HALF_UP));
					myPu_vanzare.add( BigDecimal.valueOf( Double.parseDouble(jsonChildNode.getString("pret_van").trim())).setScale(2, BigDecimal.ROUND_HALF_UP));

				} // for i 
			}

			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
			// The group adapter receives names and codes; a tap later uses myNomeCod at the same
			// position as the group code.
			grdNome.setAdapter(new gridAdapter_grupa(this, myNomeList, myNomeCod));


		}  catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection",""+ e.getMessage());
		}

	} // afis grupe

	/**
	 * Paints every stage button white and the chosen one red, hides the search bar, shows the +/-
	 * row and resets the scratch row and quantity.
	 */
	private void set_cmd_color(int nrSectie) {

		// toate albe
		cmd1.setTextColor(Color.WHITE);
		cmd2.setTextColor(Color.WHITE);
		cmd3.setTextColor(Color.WHITE);
		cmd4.setTextColor(Color.WHITE);
		cmd5.setTextColor(Color.WHITE);
		cmd6.setTextColor(Color.WHITE);


		top_caut_bar.setVisibility(View.GONE);


		// colorez doar selectatul !
		if(nrSectie==0)
			cmd1.setTextColor(Color.RED); 
		else if(nrSectie==1)
			cmd2.setTextColor(Color.RED); 
		else if(nrSectie==2)
			cmd3.setTextColor(Color.RED); 
		else if(nrSectie==3)
			cmd4.setTextColor(Color.RED); 
		else if(nrSectie==4)
			cmd5.setTextColor(Color.RED); 
		else if(nrSectie==5)
			cmd6.setTextColor(Color.RED); 

		layAdaug.setVisibility(View.VISIBLE);

		reset_vars();

	}

	// readuc lista produselor in functie de codul grupei
	private boolean get_produse ( String cod_grupa, String den_caut) {

		// Loads the products of one group into the grid lists; returns false when the server gives
		// no answer, while JSON or parse errors are shown as a toast.
		boolean rVal=true;
		e_grupa=false; 

		// reinitializez listele
		myNomeList.clear();
		myNomeDen.clear();
		myNomeCod.clear();
		myNomeUm.clear();
		myNomeKtva.clear();
		myPu.clear();
		myPu_vanzare.clear();
		myNomeCuloare.clear();	
		myNomeCanta.clear();
		myNomeNefract.clear();
		myNome_reteta_var.clear();

		String cdden="";

		// Only the group filter is built when no search text is passed, which is how the grid tap
		// calls this method.
		if (den_caut==""){  
			cdden = " n.cod_grupa = \'" + cod_grupa + "\' " ;
		} else {
			den_caut = den_caut.trim(); 
			cdden="UPPER(LTRIM(RTRIM(n.denumire))) like \'%" + den_caut.toUpperCase() + "%\'";					
			String mycodgr = ""; 
			cdden = cdden + " AND '" + mycodgr.toUpperCase() + "' LIKE '%,' + UPPER(RTRIM(ltrim(g.cod_produs))) + ',%' ";			
		}


		try {


			// The first branch lists every product at pret_van; the second adds a row at pret_van2
			// for products that have both prices, so one product can appear twice, once per price.
			String myCmdSQL = 		
					" SELECT n.cod, n.denumire, n.cod_produs, n.um,  ROUND(n.pret_van,2) as pret_van, "+
							" ROUND(n.pret_van,2) AS pu_refer,  n.tip,  n.cod_grupa,  n.culoare, "+
							" n.cantaribil,  n.k_tva,  n.nefract,  n.poz_afis,  n.reteta_var "+
							" FROM gest_nomencla n, gest_nomencla g "+
							" WHERE n.inactiv = 0 "+ 


							" AND n.cod_grupa = g.cod " +
							" AND ("+cdden+") " +


							" AND (n.pret_van <> 0 OR n.tip != '') "+
							" AND n.tip != 'G' " +
							" UNION ALL "+

							" SELECT n.cod, n.denumire, n.cod_produs, n.um,  ROUND(n.pret_van2,2) as pret_van, "+ 
							" ROUND(n.pret_van,2) AS pu_refer,  n.tip,  n.cod_grupa,  n.culoare, "+
							" n.cantaribil,  n.k_tva,  n.nefract,  n.poz_afis,  n.reteta_var " +
							" FROM gest_nomencla n, gest_nomencla g "+
							" WHERE n.inactiv=0 "+ 


							" AND n.cod_grupa = g.cod " +
							" AND ("+cdden+") " +


							" AND n.pret_van2 <> 0 "+
							" AND n.pret_van <> 0 "+
							" AND n.tip != 'G' " +	

							" ORDER BY poz_afis, denumire  ";


			String result = myBiblio.daHTTP_SQL( myCmdSQL);



			// The grid is still reset to the (now empty) lists when no answer comes back.
			if (result!=null) {
				JSONObject jsonData = new JSONObject(result);
				JSONArray jsonMainNode = jsonData.getJSONArray("recordset");


				for (int i = 0; i < jsonMainNode.length(); i++) {
					JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);	

					// Grid label is the name, a blank line and the price rounded half up to two
					// decimals, e.g. 12.5 gives "12.50 lei".
					myNomeList.add( jsonChildNode.getString("denumire").trim() + 
							"\n"+"\n"+ BigDecimal.valueOf( Double.parseDouble( jsonChildNode.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP).toString()+ 
							" lei"); 	

					myNomeDen.add( jsonChildNode.getString("denumire").trim());  	
					myNomeCod.add( jsonChildNode.getString("cod"));  
					myNomeUm.add( jsonChildNode.getString("um").trim());  
					myNomeKtva.add( jsonChildNode.getInt("k_tva"));  
					myPu.add( BigDecimal.valueOf( Double.parseDouble(jsonChildNode.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP));
					// pu_refer is always the pret_van price, even for rows coming from the
					// pret_van2 branch.
					myPu_vanzare.add( BigDecimal.valueOf( Double.parseDouble(jsonChildNode.getString("pu_refer"))).setScale(2, BigDecimal.ROUND_HALF_UP));

					// obtine codul coloarei functie de pozitia in lista denumirilor.
					myNomeCuloare.add( Integer.parseInt(jsonChildNode.getString("culoare")));
					// Booleans are stored as 1 or 0 so the click handler can compare them with ==.
					myNomeCanta.add((byte) (jsonChildNode.getBoolean("cantaribil") ? 1 : 0)); 
					myNomeNefract.add((byte) (jsonChildNode.getBoolean("nefract") ? 1 : 0)); 
					myNome_reteta_var.add((byte) (jsonChildNode.getBoolean("reteta_var") ? 1 : 0)); 


				}
			} else  
			{
				rVal=false;
			}


			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
			// The product adapter shows names, both prices and the colour code, all read at the
			// same position.
			grdNome.setAdapter(new gridAdapter_produs(this, myNomeDen,myPu, myPu_vanzare, myNomeCuloare));

		}  catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection",""+ e.getMessage());
		}

		return rVal;
	} // get produse0


	// readuc lista produselor in functie de codul grupei/  codul produselor alese prin maestru
	private boolean get_produse2 ( String cod_grupa, String cod_produs) {

		// Same load as get_produse, but filtered by quoted lists of group codes and product codes
		// built in afiseazaGrupeProduse.
		boolean rVal=true;
		e_grupa=false; 

		// reinitializez listele
		myNomeList.clear();
		myNomeDen.clear();
		myNomeCod.clear();
		myNomeUm.clear();
		myNomeKtva.clear();
		myPu.clear();
		myPu_vanzare.clear();
		myNomeCuloare.clear();	
		myNomeCanta.clear();
		myNomeNefract.clear();
		myNome_reteta_var.clear();

		String cdden="";
		String den_caut="";
		if (den_caut==""){  
			// A product is kept if its group is in the group list or its own code is in the
			// product list, e.g. n.cod_grupa IN ('G1') OR n.cod IN ('P7').
			cdden = " n.cod_grupa IN (" + cod_grupa + ") OR n.cod IN ("+cod_produs+") " ;
		} 
		else
		{
			den_caut = den_caut.trim(); 			
			cdden="UPPER(LTRIM(RTRIM(n.denumire))) like \'%" + den_caut.toUpperCase() + "%\'";					
			String mycodgr = ""; 
			cdden = cdden + " AND '" + mycodgr.toUpperCase() + "' LIKE '%,' + UPPER(RTRIM(ltrim(g.cod_produs))) + ',%' ";			
		}

		try {

			String myCmdSQL = 		
					" SELECT n.cod, n.denumire, n.cod_produs, n.um,  ROUND(n.pret_van,2) as pret_van, "+
							" ROUND(n.pret_van,2) AS pu_refer,  n.tip,  n.cod_grupa,  n.culoare, "+
							" n.cantaribil,  n.k_tva,  n.nefract,  n.poz_afis,  n.reteta_var "+
							" FROM gest_nomencla n, gest_nomencla g "+
							" WHERE n.inactiv = 0 "+ 


							" AND n.cod_grupa = g.cod " +
							" AND ("+cdden+") " +


							" AND (n.pret_van <> 0 OR n.tip != '') "+
							" AND n.tip != 'G' " +
							" UNION ALL "+

							" SELECT n.cod, n.denumire, n.cod_produs, n.um,  ROUND(n.pret_van2,2) as pret_van, "+ 
							" ROUND(n.pret_van,2) AS pu_refer,  n.tip,  n.cod_grupa,  n.culoare, "+
							" n.cantaribil,  n.k_tva,  n.nefract,  n.poz_afis,  n.reteta_var " +
							" FROM gest_nomencla n, gest_nomencla g "+
							" WHERE n.inactiv=0 "+ 


							" AND n.cod_grupa = g.cod " +
							" AND ("+cdden+") " +


							" AND n.pret_van2 <> 0 "+
							" AND n.pret_van <> 0 "+
							" AND n.tip != 'G' " +	

							" ORDER BY poz_afis, denumire  ";

			String result = myBiblio.daHTTP_SQL( myCmdSQL);
   
			if (result!=null) {
				JSONObject jsonData = new JSONObject(result);
				JSONArray jsonMainNode = jsonData.getJSONArray("recordset");


				for (int i = 0; i < jsonMainNode.length(); i++) {
					JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);	

					myNomeList.add( jsonChildNode.getString("denumire").trim() + 
							"\n"+"\n"+ BigDecimal.valueOf( Double.parseDouble( jsonChildNode.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP).toString()+ 
							" lei"); 	

					myNomeDen.add( jsonChildNode.getString("denumire").trim());  	
					myNomeCod.add( jsonChildNode.getString("cod"));  
					myNomeUm.add( jsonChildNode.getString("um").trim());  
					myNomeKtva.add( jsonChildNode.getInt("k_tva"));  
					myPu.add( BigDecimal.valueOf( Double.parseDouble(jsonChildNode.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP));
					myPu_vanzare.add( BigDecimal.valueOf( Double.parseDouble(jsonChildNode.getString("pu_refer"))).setScale(2, BigDecimal.ROUND_HALF_UP));

					// obtine codul coloarei functie de pozitia in lista denumirilor.
					myNomeCuloare.add( Integer.parseInt(jsonChildNode.getString("culoare")));

					myNomeCanta.add((byte) (jsonChildNode.getBoolean("cantaribil") ? 1 : 0)); 
					myNomeNefract.add((byte) (jsonChildNode.getBoolean("nefract") ? 1 : 0)); 
					myNome_reteta_var.add((byte) (jsonChildNode.getBoolean("reteta_var") ? 1 : 0)); 


				}
			} else  
			{
				rVal=false; 
			}


			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
			grdNome.setAdapter(new gridAdapter_produs(this, myNomeDen,myPu, myPu_vanzare, myNomeCuloare));

		}  catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Eroare: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection",""+ e.getMessage());
		}


		return rVal;
	} // get produse2




	/**
	 * Sets the quantity back to 1 on screen and on the scratch row and blanks code, name and
	 * preparation, so a new pick must come from a fresh tap.
	 */
	private void reset_vars() {
		// reset controls
		sCantitate = BigDecimal.ONE;
		txtCantitate.setText(String.valueOf(sCantitate));

		// reset vars
		rNewPozCom.setCantitate(sCantitate);	
		rNewPozCom.setDenumire("");
		rNewPozCom.setCod("");
		rNewPozCom.setPreparare("");
		rNewPozCom.setE_fix(false); 
	}




	/**
	 * Validates the scratch row for a user pick, copies it into a new pozcom, appends or merges it
	 * into arPozCom and redraws the list.
	 */
	private void Adaug_Produs(int pos){



		// The codes FELP1, FELP2 and FELP3 skip every validation and go straight to the copy.
		if (rNewPozCom.getCod().equalsIgnoreCase("FELP1") || rNewPozCom.getCod().equalsIgnoreCase("FELP2") ||// produs cu modif din keypad
				rNewPozCom.getCod().equalsIgnoreCase("FELP3")) // rest & comentariu vvv
		{}
		else 
		{

			// Only the text field is touched here; the checks below read the quantity already
			// stored on the scratch row.
			if (txtCantitate.getText().toString().equalsIgnoreCase(""))
				txtCantitate.setText("0");


			// Checked in order: code present, quantity not zero, not negative, price set, then the
			// stage maximum; the first failure shows a toast and adds nothing.
			if (rNewPozCom.getCod().isEmpty() || rNewPozCom.getCod().equalsIgnoreCase(""))
			{ Toast.makeText(getApplicationContext(), "Alegeti un produs !", Toast.LENGTH_LONG).show(); return; }	

			else if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO)==0)
			{ Toast.makeText(getApplicationContext(), "Introduceti cantitatea !", Toast.LENGTH_LONG).show(); return; } 

			else if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO)<0)
			{ Toast.makeText(getApplicationContext(), "Nu se permit stornari de pe dispozitivul mobil !", Toast.LENGTH_LONG).show(); return; } 


			else if (rNewPozCom.getPu().equals(BigDecimal.ZERO))
			{ Toast.makeText(getApplicationContext(), "Introduceti pretul de vanzare !", Toast.LENGTH_LONG).show(); return; } 

			// cantitatea aleasa se adauga la cea din etapa inainte de a o compara cu maximul etapei
			else if (calcCantitateSelectata() + rNewPozCom.getCantitate().intValue() > myCantIngrList.get(ETAPA_SELECTATA))
			{ Toast.makeText(getApplicationContext(), "Nu mai puteti adauga produse in aceasta etapa a retetei variabile!\nNumarul maxim este de "+myCantIngrList.get(ETAPA_SELECTATA)+" produse." , Toast.LENGTH_LONG).show(); return; }
		}


		// A fresh pozcom is needed because rNewPozCom is reused; stare_prod and obspoz start
		// empty, so the row shows as not yet sent.
		pozcom rAddPozCom=new pozcom(); // aici salvez pozitia in Array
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
		rAddPozCom.pu_vanzare = rNewPozCom.getPu_vanzare();
		rAddPozCom.standard = rNewPozCom.getStandard();
		rAddPozCom.stare_prod ="";
		rAddPozCom.tip = rNewPozCom.getTip();
		rAddPozCom.um = rNewPozCom.getUm();
		rAddPozCom.k_tva = rNewPozCom.getK_tva();
		rAddPozCom.preparare = rNewPozCom.getPreparare().trim();
		rAddPozCom.idEtapa= rNewPozCom.getIdEtapa();

		rAddPozCom.obspoz ="";
		rAddPozCom.setE_fix(rNewPozCom.isE_fix()); // sunt comenzi adaugate ingr fixe sau variabile	

		// Positions from 99000 up mark fixed ingredients, which skip the grid lookup and are
		// always appended.
		if (pos<99000)
			if (myNomeCanta.get( pos)==0)
			{   // aici trebuie sa pun if-ul cu totalizarea

				if (arPozCom.size()>0) {	

					int i=arPozCom.size()-1;
					pozcom ultimulProdusAdaugat=arPozCom.get(i);

					BigDecimal cantitate= rNewPozCom.getCantitate();
					BigDecimal cantitate1= ultimulProdusAdaugat.getCantitate();

					// A whole-number quantity of a non-weighable product is merged into the last
					// row when the codes match case-insensitively, the price check passes and that
					// row's quantity is whole too; 2 added to a last row of 1 gives 3.
					if (ultimulProdusAdaugat.getCod().equalsIgnoreCase(rAddPozCom.getCod()) 	&&
							ultimulProdusAdaugat.getPu()==rAddPozCom.getPu() 
							// numai pentru nefracktionale
							&& cantitate.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO)==0
							&& cantitate1.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO)==0

							)
						arPozCom.get(i).setCantitate(ultimulProdusAdaugat.getCantitate().add(cantitate)); // cresc cantitatea ultimei pozitii
					else
						arPozCom.add(rAddPozCom);

				} else // lista goala adaugam primul produs	
					arPozCom.add(rAddPozCom);

			}
			else
				arPozCom.add(rAddPozCom); // produs cantarit - nu mai adun cantitatile
		else   
			arPozCom.add(rAddPozCom); // comada fixa adaug normal

		// The new or merged last row becomes the selection.
		pozSelectat=arPozCom.size()-1; 
		reset_vars();
		layAdaug.setVisibility(View.VISIBLE);  
		// Redrawn after reset_vars so the list and the quantity field both show the new state.
		afis_lista();

	}

	// afiseaza lista completa
	private void afis_lista() {

		// Builds one text entry per position, newest first, so the display index is the reverse of
		// the arPozCom index.
		myListCons.clear();

		// Iterates from the last row down to index 0, which is what the reversed index in the list
		// click handler relies on.
		if (arPozCom!=null)
			for (int i=arPozCom.size()-1; i>=0;i--) {  

				// Second line reads quantity X price, e.g. 2 and 12.5 give "2 X 12.50 lei".
				String rand2 =arPozCom.get(i).getCantitate().toString()+" X "; 
				rand2 = rand2 + arPozCom.get(i).getPu().setScale(2, BigDecimal.ROUND_HALF_UP).toString()+" lei";  

				// libertate de text la discretia chelnerului
				String m_preparare=arPozCom.get(i).getPreparare().trim(); 				
				if (!m_preparare.isEmpty() && !m_preparare.equalsIgnoreCase("")) 
					rand2 += "\n(" + m_preparare+")";

				// An empty stare_prod marks the row as not yet sent; the state "A" marks it as
				// waiting.
				if (arPozCom.get(i).getStare_prod().isEmpty())
					rand2 += "\n -- NEBONAT -- ";


				if (arPozCom.get(i).getStare_prod().equalsIgnoreCase("A"))
					rand2 += "\n - IN ASTEPTARE -";

				myListCons.add( arPozCom.get(i).getDenumire().trim() + "\n" +rand2 );
			}

		listAdapter = new ArrayAdapter<String>(this, R.layout.listproduserow, myListCons);
		myList.setAdapter(listAdapter);


	} // afis lista

	
	/**
	 * Sums the whole part of every quantity whose stage id matches the current stage,
	 * case-insensitively.
	 */
	private int calcCantitateSelectata() {
		int cantSum=0;
		
		// Rows of 2 and 1.5 in the current stage count 2 + 1 = 3; rows of other stages are
		// ignored.
		for (int i=0; i<arPozCom.size();i++)
			if (arPozCom.get(i).getIdEtapa().compareToIgnoreCase( myIdEtapaList.get(ETAPA_SELECTATA))==0)
				cantSum+= arPozCom.get(i).getCantitate().intValue();
		
		return cantSum;
	}
	
	
	// *** comanda stergere
	// daca e nebonat il sterg fara probleme, altfel cer confirmare (doar userii cu drepturi)
	private void veri_sterg_poz() {

		// Nothing can be removed until a row is tapped in the list.
		if (pozSelectat==-1) 
		{ Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show(); return; }

		// A row whose stare_prod is empty is removed without a dialog; sterg_poz still refuses
		// fixed ingredients.
		if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) // adica comanda nu a inceput sa fie preparata
			sterg_poz();
		else  
		{ // pot sterge doar userii adm / osp
			// For a row already sent, only the application codes ADM, OSPSE and OSPST get the
			// confirmation dialog.
			if (Biblio.getOapplic_abreviere().equals("ADM") || Biblio.getOapplic_abreviere().equals("OSPSE") || Biblio.getOapplic_abreviere().equals("OSPST")  )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Atentie! Produsul este bonat.\n\nDoriti sa efectuati stornarea acestuia?")
				.setCancelable(false)
				.setPositiveButton("Da", new DialogInterface.OnClickListener() {
					// Both answers of the dialog hide the delete and preparation buttons; the list
					// is left as it is.
					public void onClick(DialogInterface dialog, int id) {

						cmdSterg.setVisibility(View.GONE);
						cmdPreparare.setVisibility(View.GONE);
					}
				})
				.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						cmdSterg.setVisibility(View.GONE);
						cmdPreparare.setVisibility(View.GONE);

					}
				});
				AlertDialog alert = builder.create();

				alert.show();

			}
			else
				Toast.makeText(this, "Acest utilizator nu are drepturi de stornare!", Toast.LENGTH_SHORT).show();
		} 
	}


	/**
	 * Removes the selected row only when it is not a fixed ingredient, then clears the selection
	 * and redraws.
	 */
	private void sterg_poz() {

		// Fixed rows stay so that every accepted recipe keeps its fixed ingredients.
		if (!arPozCom.get(pozSelectat).isE_fix()) // sterg doar ingredientele variabile
		{
			arPozCom.remove(pozSelectat);								
			cmdSterg.setVisibility(View.GONE);	
			pozSelectat=-1; 
			cmdPreparare.setVisibility(View.GONE);																					
			afis_lista(); 
		}
		else
			Toast.makeText(this, "Ingredientul ales este fix si nu se poate elimina din reteta variabila!", Toast.LENGTH_LONG).show();
  		
	}

	
	/**
	 * Adds every fixed ingredient of every stage: a worker thread runs the stage, definition and
	 * product queries, and each add is handed to the UI thread.
	 */
	private void adaugaFix() {
		progress = ProgressDialog.show(this,"Asteptati","Preluare date...",true);

		// The network calls run off the UI thread; the progress dialog stays up until the final
		// runnable or an empty answer dismisses it.
		new Thread(new Runnable() {
			public void run() {
				// colectare etape
				ArrayList<String>     
				localCodGestList= new ArrayList<String>(),				
				localIdEtapaList= new ArrayList<String>(),
				localCodIngrList= new ArrayList<String>();	

				String querryEtape ="";
				try {
					querryEtape =
							"SELECT cod_gest , id_etapa " + " FROM gest_etape_rv " +
									" WHERE cod_produs ='"+myCod_produs_finit+"' ";

					String result = myBiblio.daHTTP_SQL( querryEtape);	
					// Without an answer the dialog is closed and nothing is added.
					if (result==null) {
						// fara raspuns de la server se inchide totusi asteptarea
						runOnUiThread(new Runnable() {
							public void run() {
								progress.dismiss();
							}
						});
						return;
					}

					JSONObject jsonData = new JSONObject(result);
					JSONArray jsonMainNode = jsonData.getJSONArray("recordset");			

					for (int i = 0; i < jsonMainNode.length(); i++) {
						JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);	
						localCodGestList.add( jsonChildNode.getString("cod_gest").trim());  	
						localIdEtapaList.add( jsonChildNode.getString("id_etapa").trim()); 
					} // for i

				}  catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Eroare: "+e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
					Log.v("Error connection",""+ e.getMessage());
				} // cod etapa si cod retea

				String querryDefRet ="";
				// colectare produse
				for (int i=0; i<localCodGestList.size(); i++) {

					// The ingredient list is reused per stage, so it is cleared before each
					// stage's query.
					localCodIngrList.clear();

					try {
						// Only fixed definitions (e_fix = 1) of the stage are read; each gets one
						// unit below.
						querryDefRet =
								"SELECT cod , id_etapa , id_defret , e_fix " + " FROM gest_defretet " +
										" WHERE id_etapa ='"+ localIdEtapaList.get(i)+"'" +
										" AND e_fix = 1 ";

						String result = myBiblio.daHTTP_SQL( querryDefRet);	
						// A missing answer stops at this stage; rows already added stay and the
						// final runnable still redraws and closes the dialog.
						if (result==null) break; // se afiseaza ce s-a adaugat si se inchide asteptarea

						JSONObject jsonData = new JSONObject(result);
						JSONArray jsonMainNode = jsonData.getJSONArray("recordset");			

						for (int j = 0; j < jsonMainNode.length(); j++) {
							JSONObject jsonChildNode = jsonMainNode.getJSONObject(j);	

							localCodIngrList.add( jsonChildNode.getString("cod").trim()); 						   
						} // for j


						// preluare date nomenclator pentru fiecare ingredient fix

						String querryNomen="";


						// One product query per fixed ingredient code; an ingredient not found or
						// inactive gives no rows and is skipped.
						for (int k=0; k<localCodIngrList.size(); k++) {


							querryNomen = 
									" SELECT n.cod, n.denumire, n.cod_produs, n.um,  ROUND(n.pret_van,2) as pret_van, "+
											" ROUND(n.pret_van,2) AS pu_refer,  n.tip,  n.cod_grupa,  n.culoare, "+
											" n.cantaribil,  n.k_tva,  n.nefract,  n.poz_afis,  n.reteta_var "+
											" FROM gest_nomencla n "+
											" WHERE n.inactiv = 0 "+ 

											"AND n.cod=\'"+localCodIngrList.get(k) +"\';";



							String result2 = myBiblio.daHTTP_SQL( querryNomen);	

							if (result2!=null) {

								JSONObject jsonData2 = new JSONObject(result2);
								JSONArray jsonMainNode2 = jsonData2.getJSONArray("recordset");						

								for (int l = 0; l < jsonMainNode2.length(); l++) {
									JSONObject jsonChildNode = jsonMainNode2.getJSONObject(l);	

									// The scratch row is shared with the UI thread, so it is
									// filled here and read by Adaug_Produs_Automat before the next
									// ingredient overwrites it.
									rNewPozCom.setK_tva( jsonChildNode.getInt("k_tva")); 	
									rNewPozCom.setUm( jsonChildNode.getString("um").trim()); 
									rNewPozCom.setDenumire( jsonChildNode.getString("denumire").trim()); 
									rNewPozCom.setCod( localCodIngrList.get(k).trim());
									rNewPozCom.setPu(  BigDecimal.valueOf( jsonChildNode.getDouble("pret_van")));
									rNewPozCom.setPu_vanzare(  BigDecimal.valueOf( jsonChildNode.getDouble("pret_van")));
									rNewPozCom.setIdEtapa(localIdEtapaList.get(i).trim());
									rNewPozCom.setCod_gest(localCodGestList.get(i).trim());
									// Each fixed ingredient is added once with quantity 1 and
									// marked fixed so sterg_poz refuses it.
									rNewPozCom.setCantitate(BigDecimal.ONE);
									rNewPozCom.setE_fix(true);
									// adaugarea foloseste campul cantitatii si Toast: ruleaza pe firul interfetei, firul asteapta
									FutureTask<Void> adaugare = new FutureTask<Void>(new Runnable() {
										public void run() {
											Adaug_Produs_Automat(99000);
										}
									}, null);
									// The add touches the text field and may show a toast, so it
									// has to run on the UI thread.
									runOnUiThread(adaugare);
									// Waiting for the task keeps the copy in Adaug_Produs_Automat
									// ahead of the next write to rNewPozCom; without it rows could
									// get another ingredient's data.
									adaugare.get();
								}
							}


						} // for k




					}  catch (final Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Eroare: "+e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
						Log.v("Error connection",""+ e.getMessage());
					} // produse ingredient si cantitate

				} // for i -> preluare produse


				// The list is drawn once at the end instead of after each fixed ingredient.
				runOnUiThread(new Runnable() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						afis_lista(); 
						progress.dismiss();
					}
				});

			}
		}).start();	

	} // adauga ingredientele fixe
	
    /**
     * Same checks and copy as Adaug_Produs but without the stage maximum and without redrawing;
     * adaugaFix calls it with 99000, so fixed rows are always appended.
     */
    private void  Adaug_Produs_Automat (int pos){
		// fara afisare - doar adaugare directa
		
		if (rNewPozCom.getCod().equalsIgnoreCase("FELP1") || rNewPozCom.getCod().equalsIgnoreCase("FELP2") ||// produs cu modif din keypad
				rNewPozCom.getCod().equalsIgnoreCase("FELP3")) // rest & comentariu vvv
		{}
		else 
		{

			if (txtCantitate.getText().toString().equalsIgnoreCase(""))
				txtCantitate.setText("0");


			if (rNewPozCom.getCod().isEmpty() || rNewPozCom.getCod().equalsIgnoreCase(""))
			{ Toast.makeText(getApplicationContext(), "Alegeti un produs !", Toast.LENGTH_LONG).show(); return; }	

			else if (rNewPozCom.getCantitate().equals(BigDecimal.ZERO))
			{ Toast.makeText(getApplicationContext(), "Introduceti cantitatea !", Toast.LENGTH_LONG).show(); return; } 

			else if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO)<0)
			{ Toast.makeText(getApplicationContext(), "Nu se permit stornari de pe dispozitivul mobil !", Toast.LENGTH_LONG).show(); return; } 


			else if (rNewPozCom.getPu().equals(BigDecimal.ZERO))
			{ Toast.makeText(getApplicationContext(), "Introduceti pretul de vanzare !", Toast.LENGTH_LONG).show(); return; } 
		}


		pozcom rAddPozCom=new pozcom(); // aici salvez pozitia in Array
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
		rAddPozCom.pu_vanzare = rNewPozCom.getPu_vanzare();
		rAddPozCom.standard = rNewPozCom.getStandard();
		rAddPozCom.stare_prod ="";
		rAddPozCom.tip = rNewPozCom.getTip();
		rAddPozCom.um = rNewPozCom.getUm();
		rAddPozCom.k_tva = rNewPozCom.getK_tva();
		rAddPozCom.preparare = rNewPozCom.getPreparare().trim();
		rAddPozCom.idEtapa= rNewPozCom.getIdEtapa();

		rAddPozCom.obspoz ="";
		rAddPozCom.setE_fix(rNewPozCom.isE_fix()); // sunt comenzi adaugate ingr fixe sau variabile	

		// With pos 99000 the merge branch is skipped, so myNomeCanta, which may be empty here, is
		// never read.
		if (pos<99000)
			if (myNomeCanta.get( pos)==0)
			{   // aici trebuie sa pun if-ul cu totalizarea

				if (arPozCom.size()>0) {	

					int i=arPozCom.size()-1;
					pozcom ultimulProdusAdaugat=arPozCom.get(i);

					BigDecimal cantitate= rNewPozCom.getCantitate();
					BigDecimal cantitate1= ultimulProdusAdaugat.getCantitate();

					if (ultimulProdusAdaugat.getCod().equalsIgnoreCase(rAddPozCom.getCod()) 	&&
							ultimulProdusAdaugat.getPu()==rAddPozCom.getPu() 
							// numai pentru nefracktionale
							&& cantitate.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO)==0
							&& cantitate1.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO)==0

							)
						arPozCom.get(i).setCantitate(ultimulProdusAdaugat.getCantitate().add(BigDecimal.ONE)); // cresc cantitatea ultimei pozitii
					else
						arPozCom.add(rAddPozCom);

				} else // lista goala adaugam primul produs	
					arPozCom.add(rAddPozCom);

			}
			else
				arPozCom.add(rAddPozCom); // produs cantarit - nu mai adun cantitatile
		else   
			arPozCom.add(rAddPozCom); // comada fixa adaug normal

		// reset_vars blanks the scratch row, so the worker fills it again for the next ingredient.
		pozSelectat=arPozCom.size()-1; 
		reset_vars(); 

	}
	

}
