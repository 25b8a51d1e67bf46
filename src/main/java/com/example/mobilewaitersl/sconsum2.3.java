package com.example.mobilewaitersl;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public  class sconsum2 extends Activity {

	private Biblio myBiblio;
	private String nrMasa;
	private String nrPlan;
	private String nr_intern;




	public static ArrayList<pozcom> arPozCom=new ArrayList<pozcom>();
	private ArrayAdapter<String> listAdapter;
	private ProgressDialog progress ;

	private BigDecimal sCantitate=BigDecimal.ZERO;


	private ArrayList<String> myListCons=new ArrayList<String>();

	private ArrayList<String> myNomeList=new ArrayList<String>();
	private ArrayList<String> myNomeDen=new ArrayList<String>();
	private ArrayList<String> myNomeCod=new ArrayList<String>();
	private ArrayList<String> myNomeUm=new ArrayList<String>();
	private ArrayList<Integer> myNomeKtva=new ArrayList<Integer>();
	private ArrayList<BigDecimal> myPu=new ArrayList<BigDecimal>();
	private ArrayList<BigDecimal> myPu_vanzare=new ArrayList<BigDecimal>();

	private ArrayList<String> arSectii=new ArrayList<String>();
	private int sectieCurenta=1;
	private ArrayList<String> arSectii_cod_grupe=new ArrayList<String>();
	private ArrayList<String> arSectii_cod_gest=new ArrayList<String>();
	private boolean e_grupa = true;
	private String cod_produs_grupa="";
	private pozcom rNewPozCom = new pozcom();
	private int positionGlobal;

	private Button cmdSterg;
	private Button cmdPreparare;
	private int pozSelectat = -1;


	private LinearLayout  layAdaug ;
	private Vibrator vibe;
	private String SELCLIENT="";
	private Button cmdNota;
	private  String ID_PLATA = "";
	private GridView grdNome ;
	private ListView myList;

	private Boolean isPartiala=false;

	private boolean toateProduseleSuntBonate() {
		for (int i = arPozCom.size()-1; i >=0 ; i--) {
			pozcom item=arPozCom.get(i);
			if (item.getStare_prod()==null || item.getStare_prod().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private void cmdNotaAction() {
		vibe.vibrate(100);
		cmdNota.setEnabled(false);

		if (myBiblio.testConxiuneAPI()) {
			if (!comandaAreNumarIntern(nr_intern)) {
				progress.dismiss();
				String mesaj="Nu se poate realiza salvarea comenzii!\n\nCauză posibilă:\nMasa a fost deschisă simultan pe două dispozitive";
				String sugestie="Reface\u021bi comanda!";
				MessageDisplayer.displayWarning(this, "Atentie!", mesaj, sugestie,"Ok",true,true);
				cmdNota.setEnabled(true);
				return;
			} else
			{
				NfcManager manager=null;

				if (Build.VERSION.SDK_INT >= 10) {
					manager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
				}
				NfcAdapter adapter=null;
				if (Build.VERSION.SDK_INT >= 10) {
					adapter = manager.getDefaultAdapter();
				}

				if (myBiblio.daconfig("PLATA BRATARA").equalsIgnoreCase("ON"))
				{
					if (adapter != null && adapter.isEnabled())
					{

						progress.dismiss();
						Intent intent = new Intent(getApplicationContext(), com.example.mobilewaitersl.TipPlata_cuNFC.class);
						intent.putExtra("total",  calculTotal().toString());
						intent.putExtra("selclient",SELCLIENT);
						intent.putExtra("idplata", ID_PLATA);
						intent.putExtra("nr_intern", nr_intern);
						startActivityForResult(intent, 1);
					}
					else // NFC -ul nu este detectat
					{
						MessageDisplayer.displayMessage(this, "Atentie!","Detectarea NFC-ului a esuat. Reincercati emiterea notei de plata.","OK");

						cmdNota.setEnabled(true);
					}
				}
				else
				{
					Intent intent = new Intent(getApplicationContext(), com.example.mobilewaitersl.TipPlata_fNFC.class);
					intent.putExtra("total",  calculTotal().toString());
					intent.putExtra("selclient",SELCLIENT);
					intent.putExtra("idplata", ID_PLATA);
					intent.putExtra("nr_intern", nr_intern);
					intent.putExtra("mod", 1);
					startActivityForResult(intent, 1);
				}
			}
		} else {
			mesaj("");
			cmdNota.setEnabled(true);
		}
	}
	private void adaug_fel(int f)
	{
		rNewPozCom.setUm("BUC");
		if (f==1)
		{
			rNewPozCom.setDenumire("----- FELUL 1 -----");
			rNewPozCom.setCod("FELP1");
		}
		if (f==2)
		{
			rNewPozCom.setDenumire("----- FELUL 2 -----");
			rNewPozCom.setCod("FELP2");
		}
		if (f==3)
		{
			rNewPozCom.setDenumire("----- FELUL 3 -----");
			rNewPozCom.setCod("FELP3");
		}

		rNewPozCom.setPu(BigDecimal.ZERO);
		rNewPozCom.setPu_vanzare(BigDecimal.ZERO);
		rNewPozCom.setCantitate(BigDecimal.ONE);
		rNewPozCom.setCod_produs("");
		rNewPozCom.setCod_gest("BUCA");
		Adaug_Produs(10);
	}
	private void dialogTextInput()
	{
		AlertDialog.Builder builder1 = new AlertDialog.Builder(sconsum2.this);
		builder1.setTitle("Introduceti cantitatea");
		final EditText input = new EditText(sconsum2.this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER |
				InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder1.setView(input);
		builder1.setPositiveButton("Accept",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (input.getText().toString().equalsIgnoreCase("")) {
							Toast.makeText(getApplicationContext(), "Nu ati introdus cantitatea!", Toast.LENGTH_LONG).show();
						} else {
							BigDecimal cantitateIntrodusa = BigDecimal.valueOf(Double.parseDouble(input.getText().toString()));
							if (cantitateIntrodusa.compareTo(BigDecimal.ZERO) == 0) {
								Toast.makeText(getApplicationContext(), "Introduceti o cantitate mai mare ca 0.", Toast.LENGTH_LONG).show();
							} else {
								try {
									sCantitate = BigDecimal.valueOf(Double.parseDouble(input.getText().toString()));
									rNewPozCom.setCantitate(sCantitate);
									Adaug_Produs(positionGlobal);
								} catch (Exception ex) {
									Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
								}
							}
						}

					}
				});

		builder1.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});
		builder1.show();

	}


	private void afis_lista()
	{
		myListCons.clear();

		if (arPozCom!=null)
		{
			for (int i = arPozCom.size()-1; i >=0 ; i--) {

				arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
				String rand2=arPozCom.get(i).getCantitate().toString()+" X ";
				rand2=rand2+arPozCom.get(i).getPu().setScale(2, RoundingMode.HALF_UP).toString()+" lei";
				String m_preparare=arPozCom.get(i).getPreparare().trim();
				if (!m_preparare.isEmpty() && !m_preparare.equalsIgnoreCase(""))
				{
					rand2=rand2+"\n("+m_preparare+")";
				}

				if (arPozCom.get(i).getStare_prod().isEmpty())
				{
					rand2 = rand2+"\n -- NEBONAT -- ";
				}
				if (arPozCom.get(i).getStare_prod().equalsIgnoreCase("A"))
				{
					rand2 = rand2+"\n - IN ASTEPTARE -";
				}

				myListCons.add(arPozCom.get(i).getDenumire().trim()+"\n"+rand2);
			}
		}





		listAdapter=new ArrayAdapter<String>(this,R.layout.listproduserow,myListCons);
		myList.setAdapter(listAdapter);

		this.setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");

	}



	private void veri_sterg_poz()
	{
		if (pozSelectat==-1)
		{
			Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
		} else {
			if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) {
				sterg_poz();
			} else {
				String abreviere = Biblio.getOapplic_abreviere();
				if (!abreviere.equals("ADM") && !abreviere.equals("OSPSE") && !abreviere.equals("OSPST")) {
					Toast toast = Toast.makeText(this, "Acest utilizator nu are drepturi de stornare!", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// Use the Builder class for convenient dialog construction
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Atentie! Produsul este bonat.\n\nDoriti sa efectuati stornarea acestuia?")
							.setCancelable(false)
							.setPositiveButton("Da", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									stornare();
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
			}
		}
	}

	private void sterg_poz()
	{
		arPozCom.remove(pozSelectat);
		cmdSterg.setVisibility(View.GONE);
		pozSelectat=-1;
		cmdPreparare.setVisibility(View.GONE);
		afis_lista();
		this.setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
	}




	@Override
	public void onBackPressed() {
		//Deschidere layout adaugare produse
		layAdaug.setVisibility(View.VISIBLE);
		myRenunt();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String otit = "", omesaj = "";
		this.setTitle(otit + "Total: " + calculTotal().toString() + " lei (masa " + nrMasa + " - " + Biblio.getOapplic_username().trim() + ")" + omesaj);

		if (requestCode == 1) {
			if (data != null) {
				// rulare nota plata
				Integer myIdplata = 0;
				myIdplata = Integer.parseInt(data.getStringExtra("idplata"));
				String mySuma_alta = data.getStringExtra("suma_alta");
				String myCod_parten = data.getStringExtra("cod_parten");
				String myObiect = data.getStringExtra("obiect");

				if (SELCLIENT.compareToIgnoreCase("1")==0&&myCod_parten.compareToIgnoreCase("")==0){
					mesaj("Nu s-a ales clientul!");
					return;
				}
				myNotaPlataFin(myIdplata, mySuma_alta,  myCod_parten,myObiect,true);
				cmdNota.setEnabled(true);
			}
			cmdNota.setEnabled(true);

		}
		if (resultCode == 2) {
			isPartiala=true;
			plata_partialaFin();
		}
		if (resultCode == 3) {
			get_mese(1);
		}

		if (resultCode == 4) {
			// Copiere lista din variabila temporara in pozitia selectata
			arPozCom.get(pozSelectat).produseRetetaList = myBiblio.clone(Biblio.temporaryList);
			Biblio.temporaryList.clear(); //golire variabila temporara
			Log.i("sconsum_retv","Revenire din ecran reteta variabila");
		}

		if (requestCode == 5) {
			if (data != null) {
				// rulare nota plata
				Integer myIdplata = 0;
				myIdplata = Integer.parseInt(data.getStringExtra("idplata"));
				String mySuma_alta = data.getStringExtra("suma_alta");
				String myCod_parten = data.getStringExtra("cod_parten");
				String myObiect = data.getStringExtra("obiect");
				if (SELCLIENT.compareToIgnoreCase("1")==0&&myCod_parten.compareToIgnoreCase("")==0){
					mesaj("Nu s-a ales clientul!");
					return;
				}
				myNotaPlataFin(myIdplata, mySuma_alta,  myCod_parten,myObiect,false);
				cmdNota.setEnabled(true);

			}
			cmdNota.setEnabled(true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void myRenunt()
	{
		if (arPozCom!=null)
		{
			if (!arPozCom.isEmpty())
			{
				pozcom p=null;
				String mystare = "C";
				for (int i = 0; i < arPozCom.size(); i++) {
					p = arPozCom.get(i);
					mystare = p.getStare_prod();
					if (mystare == null || mystare.trim().equalsIgnoreCase("")) {
						break;
					}
				}
				if (mystare == null || mystare.trim().equalsIgnoreCase("")) {
					// Use the Builder class for convenient dialog construction
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Atentie! Exista produse nebonate.\n\nSunteti sigur ca doriti sa renuntati la comanda?")
							.setCancelable(false)
							.setPositiveButton("Da", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									myRenunt_fin();
								}

							})
							.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					myRenunt_fin();
				}
			} else
			{
				myRenunt_fin();
			}
		} else {
			myRenunt_fin();
		}
	}

	private void myRenunt_fin()
	{
		if (arPozCom!=null) {
			if (!arPozCom.isEmpty()) {
				arPozCom.clear();
			}
		}
		veri_exist_poz();
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);
		finish();
	}





	private void get_sectii()
	{
		try {
			// apostrofurile din nrPlan se dubleaza pentru a nu iesi din literalul SQL
			String planSql = nrPlan == null ? null : nrPlan.replace("'", "''");
			String querry="SELECT sectie " +
					" ,cod_grupe " +
					" ,cod_gest " +
					" FROM gest_sectiial " +
					" WHERE cod_plan=''" +
					"        OR (cod_plan<>''"+
					"  AND  ',' + UPPER(RTRIM(ltrim(cod_plan)))+ ',' LIKE '%," + planSql +",%' )" +
					"  ORDER by pozitie ";


            String result = myBiblio.daHTTP_SQL(querry);
			if (result==null)
			{
				mesaj("");
				return;
			}
			else {
				JSONObject objson = new JSONObject(result);
				JSONArray array = objson.getJSONArray("recordset");
				for (int i = 0; i < array.length(); i++) {
					JSONObject recordLine = array.getJSONObject(i);
					arSectii.add(recordLine.getString("sectie").trim());
					arSectii_cod_grupe.add(recordLine.getString("cod_grupe").trim());
					arSectii_cod_gest.add(recordLine.getString("cod_gest").trim());
				}
			}

		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Eroare: "+ e.getMessage(),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection",""+e.getMessage());
		}
		if (arSectii.isEmpty())
		{
			arSectii.add("Bar");
			arSectii_cod_grupe.add("B");
			arSectii_cod_gest.add("BAR");

			arSectii.add("Bucatarie");
			arSectii_cod_grupe.add("M");
			arSectii_cod_gest.add("BUCA");
		}

	}


	private void get_grupe(int nrSectie)
	{
		if (myBiblio.testConxiuneAPI()) {


			set_cmd_color(nrSectie);
			e_grupa = true;

			//Scriere in variabile

			sectieCurenta = nrSectie;
			//B=BAR M=Bucatarie

			rNewPozCom.setCod_gest(arSectii_cod_gest.get(nrSectie - 1));// se trece codul de gestiune din sectie
			cod_produs_grupa = arSectii_cod_grupe.get(nrSectie - 1);
			String myCod_Sectie = "," + arSectii_cod_grupe.get(nrSectie - 1) + ",";

			//Golire list produse
			myNomeList.clear();
			myNomeDen.clear();
			myNomeCod.clear();
			myNomeUm.clear();
			myNomeKtva.clear();
			myPu.clear();
			myPu_vanzare.clear();

			String querry = "";
			try {
				//Extragere grupa
				querry = "SELECT denumire," +
						" cod," +
						" um," +
						" round(pret_van,2) as pret_van" +
						"  FROM gest_nomencla " +
						" WHERE tip='G' " +
						" AND '" + myCod_Sectie + "' LIKE '%,' + UPPER(RTRIM(ltrim(cod_produs))) + ',%'" +
						" AND inactiv = 0 " +
						" ORDER BY poz_afis, denumire ";


				String result = myBiblio.daHTTP_SQL(querry);
				if (result != null) {
					JSONObject obJson = new JSONObject(result);
					JSONArray array = obJson.getJSONArray("recordset");
					for (int i = 0; i < array.length(); i++) {
						JSONObject recordLine = array.getJSONObject(i);
						myNomeList.add(recordLine.getString("denumire").trim());

                        myNomeDen.add(recordLine.getString("denumire").trim());
                        myNomeCod.add(recordLine.getString("cod").trim());
                        myNomeUm.add(recordLine.getString("um").trim());


                        myPu.add(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van").trim())).setScale(2, RoundingMode.HALF_UP));
                        myPu_vanzare.add(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van").trim())).setScale(2, RoundingMode.HALF_UP));
                    }
				}

				listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
				grdNome.setAdapter (new gridAdapter_grupa(this, myNomeList,myNomeCod));

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}
		}
		else {
			MessageDisplayer.displayMessage(this, "Atentie!","Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");

		}
	}
}
