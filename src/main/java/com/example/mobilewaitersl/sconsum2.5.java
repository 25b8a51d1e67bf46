package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {
	private Biblio myBiblio;
	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();// pozitii documente
	private String nrMasa; // numarul mesei selectate

	private String nr_intern; // numarul intern al comenzii de pe masa
								// selectata
	private String myNr_intern_masanoua;

	private Button cmdPreparare; // butonul pentru modul de preparare
	private Button cmdSterg; // butonul de stergere a pozitiei
	private String m_Preparare = "";
	private int pozSelectat = -1; // index pozitie selectata
	private ArrayList<String> myNr_meseList = new ArrayList<String>();
	private ArrayList<Boolean> myOcupat_meseList = new ArrayList<Boolean>();

	private Boolean isPartiala = false; // comanda partial platita

	private Boolean laPachet = false; // daca e la pachet se pune tva cota

	private boolean act_pozi_esalon( String stare_prod, boolean cuVerificareSumeDB) {
		boolean returnValue = false;
		String myQuerry = "";
		String myQuerryTva = " ";
		String myQuerryRetetaVar =" ";
		String myQuerryPrincipal =" ";
		String myQuerryStare =" ";
		for (int i = 0; i < arPozCom.size(); i++) {
			//primul caz cel in care stareprod = null => inseamna ca nu sunt in baza de date    
			String mystare =  arPozCom.get(i).getStare_prod();
			if (mystare ==  null || mystare.trim().equalsIgnoreCase("")) {  
			//pozitiile care nu se afla in baza de date 
			//daca codul, numele,codul de gestiune sunt nule asercul nu mai este efectuat, dar se continua cu urmatoarea linie din tabel  
				if ((arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase(""))) 
								                                     &&
					(arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))	
												                         &&					
					(arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")))) {
					pozcom rUpdPozCom = arPozCom.get(i);
				    //pun stare_prod
					rUpdPozCom.setStare_prod(stare_prod);	
					rUpdPozCom.setNr_intpoz(myBiblio.da_urmat(this));				
				    if(arPozCom.get(i).getCod().equalsIgnoreCase("DISCN")  || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON") ){
				    	//discountul si adaosul primesc direct starea C
				    	rUpdPozCom.setStare_prod("C");
				    }
				    arPozCom.set(i, rUpdPozCom); //se modifica lista
					try {					
						BigDecimal mySuma =	arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                        mySuma.toString();

                        // pregatesc inserarea pozitiei
						int poz= i+1;

						myQuerry = "INSERT INTO gest_esalon " +
								" (nr_intern, cod, cod_gest, cantitate, suma, " +
								" pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz) " +
								" VALUES " +
								"('"+ nr_intern+ "', '"
								+ arPozCom.get(i).getCod() + "', '"
								+ arPozCom.get(i).getCod_gest() + "', "
								+ arPozCom.get(i).getCantitate() + ", "
								+ mySuma  + ", "
								+ arPozCom.get(i).getPu_vanzare() + ", '"
								+ arPozCom.get(i).getNr_intpoz() + "', '"
								+ arPozCom.get(i).getStare_prod() + "', "
								+ "'PREPARARE:"+arPozCom.get(i).getPreparare().trim() + "', "

								+ "  " + poz + ",  "+ arPozCom.get(i).getK_tva()+" ); ";
						myQuerryPrincipal = myQuerryPrincipal + myQuerry ;
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("Error connection", "" + e.getMessage());
					}
				}
				if (arPozCom.get(i).isRetetaVar() == true) {
					// caz liniile de reteta variabila
					// scrie reteta variabila
						for (int j = 0; j <  arPozCom.get(i).produseRetetaList.size(); j++) {
							myQuerry =   " INSERT INTO gest_retet_v" +
									" (cod_gest,  nr_intern,  nr_intpoz,  cantitate,  pu,  nr_intret,  cod_ing,  id_etapa)" +
									" VALUES("+
									"  '"+arPozCom.get(i).produseRetetaList.get(j).getCod_gest() +"',  "+
									"'"+nr_intern +"',  "+
									"'"+arPozCom.get(i).getNr_intpoz()+"',  "+
									arPozCom.get(i).produseRetetaList.get(j).getCantitate()+",  "+
									arPozCom.get(i).produseRetetaList.get(j).getPu_vanzare()+",  "+
									"'"+myBiblio.da_urmat(this)+"',  "+
									"'"+arPozCom.get(i).produseRetetaList.get(j).getCod()+"',  "+
									"'"+arPozCom.get(i).produseRetetaList.get(j).getIdEtapa()   +"'); ";
							myQuerryRetetaVar = myQuerryRetetaVar + myQuerry ;
                    }//se parcurg produsele din reteta variabila
				}//se verifica daca reteta este de tipul variabil

			}// cazul unei pozitii noi in comanda

			// se merge mai departe, cazul A s-a transfomat in P
			if (mystare.trim().equalsIgnoreCase("A") && stare_prod.equalsIgnoreCase("P")) {
				
				if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase(""))
						&& 
					(arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
								&&
					(arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")))) {
				    pozcom rUpdPozCom = arPozCom.get(i);
					rUpdPozCom.setStare_prod(stare_prod);
					 if(arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON") ){
					    	//discountul si adaosul primesc direct starea C
					    	rUpdPozCom.setStare_prod("C");
					    }
				    arPozCom.set(i, rUpdPozCom); //se modifica lista
					try {
						// se prepara pt nota de plata - update la poz comenzi
						myQuerry = "UPDATE gest_esalon " + " SET stare_prod =  '" + arPozCom.get(i).getStare_prod()
								+ "' " + " WHERE nr_intern = '" + nr_intern + "' "
																 + " \t\tAND nr_intpoz = '"
								+ arPozCom.get(i).getNr_intpoz() + "'; ";
						myQuerryStare = myQuerryStare + myQuerry;
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("Error connection", "" + e.getMessage());
					}
				}
			}
			
			//setez si tva_k in poz comenzi
			if(laPachet){
				try {
					myQuerry = " UPDATE gest_esalon " + " SET k_tva_poz =  " + arPozCom.get(i).getK_tva()
							+ " WHERE nr_intern = '" + nr_intern + "' "
							                                 + " \t\tAND nr_intpoz = '"
							+ arPozCom.get(i).getNr_intpoz() + "'  ";
					myQuerryTva = myQuerryTva + myQuerry;
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("Error connection", "" + e.getMessage());
				}
			}
			
		}// for

		String allQuerry = myQuerryPrincipal +  myQuerryRetetaVar + myQuerryStare ;

		// daca s-au actualizat cotele tva, comanda se marcheaza la pachet
		if( myQuerryTva.length()>10){
		String DAllQuerry =" UPDATE gest_comanda set la_pachet=1 WHERE nr_intern='"+nr_intern+"'";
		allQuerry =allQuerry +	myQuerryTva + DAllQuerry ;
		}else
  		{
		allQuerry =allQuerry +	myQuerryTva ;
		}
		
		String result = myBiblio.daHTTP_SQL(allQuerry);
		if (result != null) {

			// verificam ca suma date sa corespunda cu cea din baza de date
			if (cuVerificareSumeDB) {
				if (verificareSumeComandaCuBazaDeDate() == false) {
					String mesajEroare = "Generarea notei de plată a eșuat!";
					mesajEroare += "\nCauze posibile: ";
					mesajEroare += "\n -> s-au realizat între timp transferuri pe această masă ";
					mesajEroare += "\n -> conexiunea la internet a fost întreruptă ";
					mesajEroare += "\n -> sumele și cantitățile din comandă nu corespund ";
					mesajEroare += "\n\n Sugestie: ieșiți și reintrați pe masa curentă. ";
					MessageDisplayer.displayMessage(this, "Atentie!", mesajEroare, "Ok");
					returnValue = false;
				} else
					returnValue = true;
			} else
				returnValue = true;
		}
		return returnValue;
	}

    private  BigDecimal calculTotal(){
        BigDecimal myTotal = new BigDecimal(0);
        if(arPozCom != null ){
            for (int i = 0; i < arPozCom.size(); i++) {
                if( (arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase("")))
                                &&
                        (arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
                                &&
                        (arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")))  ){
                    BigDecimal mySuma =	arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    myTotal=myTotal.add(mySuma);
                }}}
        return  myTotal;
    }

    private BigDecimal calculTotalptDiscount(){
        BigDecimal myTotal = new BigDecimal(0);
        if(arPozCom != null ){
            for (int i = 0; i < arPozCom.size(); i++) {
                if( (arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) &&  !arPozCom.get(i).isfDiscount()  ){
                    BigDecimal mySuma =	arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    myTotal=myTotal.add(mySuma);
                }}}
        return  myTotal;
    }

    private  BigDecimal calculTotalNotaPartiala(){
        BigDecimal myTotal = new BigDecimal(0);
        if(arPozCom != null ){
            for (int i = 0; i < arPozCom.size(); i++) {
                if( (arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) ){
                    BigDecimal mySuma =	arPozCom.get(i).getCantitatePlatita().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    myTotal=myTotal.add(mySuma);
                }}}
        return  myTotal;
    }


	private void insertPreparare() {
		if (pozSelectat == -1) {
			Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
		} else {
			// verificam ca produsul sa nu fi fost deja bonat
			if (arPozCom.get(pozSelectat).getStare_prod().isEmpty() == false) {
				Toast.makeText(getApplicationContext(),
						"Nu se permite introducerea modului de preparare deoarece produsul a fost bonat!",
						Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Mod preparare");

				final EditText input = new EditText(this);

				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_Preparare = input.getText().toString();
						insertModPrep();
					}
				});
				builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						cmdPreparare.setVisibility(View.GONE);
					}
				});
				builder.show();
			}
		}
	}

	private void insertModPrep() {
		if (pozSelectat == -1) {
			Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
		} else {
			// verificam ca produsul sa nu fi fost deja bonat
			if (arPozCom.get(pozSelectat).getStare_prod().isEmpty() == true) {
				arPozCom.get(pozSelectat).setPreparare(m_Preparare);
				cmdSterg.setVisibility(View.GONE);
				pozSelectat = -1;
				afis_lista();

				setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - "
						+ Biblio.getOapplic_username().trim() + ")");

	            cmdPreparare.setVisibility(View.GONE);	


			} else {
				Toast.makeText(getApplicationContext(),
						"Nu se permite introducerea modului de preparare deoarece produsul a fost bonat.",
						Toast.LENGTH_LONG).show();
				cmdPreparare.setVisibility(View.GONE);
			}
		}
	}

	private String da_cod_gest_produs(String mycod) {
		String myCod_gest = "";
		String mygrCod_gest = "";
		try {
			
			String querry = " SELECT n.cod_gest " +
					" ,gr.cod_gest as grcod_gest " +
					" FROM gest_nomencla n " +
					" \t, gest_nomencla gr " +
					" WHERE n.cod_grupa = gr.cod " +
					" \tAND n.cod = " +" '"+mycod+"'" ;
			
			String result = myBiblio.daHTTP_SQL(querry);
			if (result == null) {
				mesaj("");
				return "";
			}
			JSONObject jsonObject = new JSONObject(result);
			JSONArray array = jsonObject.getJSONArray("recordset");

			// se foloseste doar prima inregistrare
			if (array.length() > 0) {
				JSONObject recordLine = array.getJSONObject(0);
				myCod_gest = recordLine.getString("cod_gest");
				mygrCod_gest = recordLine.getString("grcod_gest");

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		if (myCod_gest.trim().equalsIgnoreCase("")) {
			myCod_gest = mygrCod_gest;
		}
		return myCod_gest;
	}

	private void myNotaPlataFin(final Integer myId_plata, final String mySuma_alta, final String myCod_parten,
								final String myObiect, boolean cuVerificareSumeDB) {

		String auxnr_intern = nr_intern;
		if (isPartiala) {
			insereazaComandaPatita();
			if (myNr_intern_masanoua.contentEquals("")) {
				return;
			}
			auxnr_intern = myNr_intern_masanoua;
		}
		if (act_pozi_esalon("P", cuVerificareSumeDB)) {

			String suma = mySuma_alta;
			if (suma.compareToIgnoreCase("") == 0) {
				suma = "0.00";
			}

			Time ttimecom = null;

			String myQuerryDatacom = " SELECT getdate() AS mytime ";

			try {
				String s = myBiblio.daHTTP_SQL(myQuerryDatacom);
				if (s == null) {
					mesaj("");
					return;
				}
				JSONObject jsonObject = new JSONObject(s);
				JSONArray array = jsonObject.getJSONArray("recordset");

				String strDatacom;
				for (int i = 0; i < 1; i++) {
					JSONObject recordLine = array.getJSONObject(i);
					strDatacom = recordLine.getString("mytime");

					Date.valueOf(strDatacom.substring(0, 10));
					String time = strDatacom.substring(11, 19);
					ttimecom = Time.valueOf(time);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String querry = "  UPDATE gest_comanda " + " SET lansat = 1 " + " WHERE nr_intern = '" + auxnr_intern
						+ "'";

				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}

			// insereaza sume cu multipla plata
			try {
				String querry = " DELETE from gest_complata WHERE nr_intern=" + "'" + auxnr_intern + "' ; ";
				for (int i = 0; i <Biblio. myPublicId_plata.size(); i++) {

					querry = querry + "INSERT into gest_complata (idplata, nr_intern, suma_plata) VALUES ("
							+ String.valueOf(Biblio.myPublicId_plata.get(i)) + ", '" + auxnr_intern + "', "
							+ String.valueOf(Biblio.myPublicSuma_plata.get(i)) + "); ";

				}
				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}

			// se inchide comanda cu datele platii

			try {
				String querry = " UPDATE gest_comanda " + " SET cod_stare  = 'LISTB' " + "     , idplata =  "
						+ myId_plata.toString() + "     , suma_doc = " + suma + "     , inchis = 1 "
						+ "     , oraf = '" + ttimecom + "' " + "     , part_crean = '" + myCod_parten + "' "
						+ "     , obiect = '" + myObiect + "' " + " WHERE nr_intern = '" + auxnr_intern + "'";
				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}

			veri_exist_poz();
			String myLockUpd =" Update gest_masa set islock=0 where numar='"+auxnr_intern+"' ;";
			String result = myBiblio.daHTTP_SQL(myLockUpd);
			if (result == null) {
				mesaj("");
				return;
			}
			if (isPartiala) {
				
				String lansat =" Update gest_comanda set lansat=1 where nr_intern='"+auxnr_intern+"' ;";
				result = myBiblio.daHTTP_SQL(lansat);
				if (result == null) {
					mesaj("");
					return;
				}
                myBiblio.scrieJurnal("----------------------------------------------------------------------");
				myBiblio.scrieJurnal("Nota partiala: de pe masa " + nrMasa + " pe masa " + nrMasa + "  , Masa " + nrMasa
						+ " , " + Biblio.getOapplic_username());
				myBiblio.scrieJurnal("Produs transferat             Cant.       Valoare");
				
				  for (int i = 0; i <  Biblio.copyArPozCom.size(); i++) {
				  if(Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(new
				  BigDecimal(0)) != 0) { myBiblio.scrieJurnal(myBiblio.fillSpace(
				  Biblio.copyArPozCom.get(i).getDenumire().trim(), 29) + " " +
				  myBiblio.fillSpace( Biblio.copyArPozCom.get(i).getCantitatePlatita()
				  .setScale(2,BigDecimal.ROUND_HALF_UP).toString(), 11) + " " +
				  Biblio.copyArPozCom.get(i).getCantitatePlatita()
				  .multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2,
				  BigDecimal.ROUND_HALF_UP)); } }				 				
				myBiblio.scrieJurnal("Nota partiala finalizata.");
                myBiblio.scrieJurnal("----------------------------------------------------------------------");
			}
			
			// daca se ajunge pana aici inseamna ca totul a mers bine si se
			// inchide ecranul
			if (arPozCom.isEmpty() == false) {
				arPozCom.clear();

			}
			isPartiala = false;
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();

		} else {
			mesaj("Reemiteti nota de plata!");
		}
	}

	private void get_mese(int op) {

		String guerryString;

		String cdFaraPlanurile = "";

		if (!myBiblio.daconfig("PLANURI FARA TRANSFERURI").isEmpty()) {

			List<String> planuri_fara_transferuri =
					Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*"));

			cdFaraPlanurile = " AND m.nrplan NOT IN (";

			for(String plan : planuri_fara_transferuri) {

				cdFaraPlanurile = cdFaraPlanurile + Biblio.sqlval(plan) + ",";
			}

			cdFaraPlanurile = Biblio.removeLastChar(cdFaraPlanurile) + ") ";
		}


		guerryString = "SELECT " + " c.nr_masa AS numar," + "  (case when c.inchis=1 then SPACE(7) else 'Ocupat' end) as stare,"
				+ "  c.inchis," + "  c.cod_ospata, c.nr_intern " + " , m.ptop, m.pleft " +
				" , m.lungime, m.marime "+
				" , m.tipobj "
				+ " , u.culoare "
				+ " FROM gest_masa m, gest_comanda c,   " +
				" adminsl..gene_user u " +
				" WHERE c.nr_masa = m.numar " + " AND c.inchis = 0 " + " AND m.tipobj != 'P' " + " AND c.cod_ospata = u.iduser "
				+ cdFaraPlanurile +
				" UNION ALL "
				+ " SELECT "
				+ " m.numar,"
				+ "  SPACE(7) as stare,"
				+ "  CAST((1) AS bit) as inchis,"
				+ "  0 as cod_ospata,"
				+ "  space(10) as nr_intern "
				+ " , m.ptop, m.pleft " +
				" , m.lungime, m.marime "+
				" , m.tipobj "+
				" , 0 as culoare "
				+ " FROM gest_masa m "
				+ " WHERE  m.tipobj != 'P' "
				+ cdFaraPlanurile
				+ " AND m.numar NOT IN (SELECT "
				+ " c.nr_masa AS numar "
				+ " FROM gest_comanda c, gest_masa m " 
				+ " WHERE c.nr_masa = m.numar "
				+ " AND c.inchis = 0 "
				+ " AND m.tipobj != 'P' "
				+ ") "
				+ " ORDER BY nr_masa ";

		try {

			String result = myBiblio.daHTTP_SQL(guerryString);
			if (result == null) {
				mesaj("");
				return;
			}
			JSONObject jsonObject = new JSONObject(result);

			myNr_meseList.clear();
			myOcupat_meseList.clear();
			JSONArray array = jsonObject.getJSONArray("recordset");

			for (int i = 0; i < array.length(); i++) {

				JSONObject recordLine = array.getJSONObject(i);

				if (op == 0 && recordLine.getString("numar").trim().compareTo(nrMasa) != 0) {
					myOcupat_meseList.add(recordLine.getBoolean("inchis"));
					if (recordLine.getBoolean("inchis") == true) {
						myNr_meseList.add(recordLine.getString("numar").trim());
					} else {
						myNr_meseList.add(recordLine.getString("numar").trim() + "    Ocupata");
					}
				}
				if (op  == 1 && recordLine.getString("numar").trim().compareTo(nrMasa) !=  0) {
	                myOcupat_meseList.add(recordLine.getBoolean("inchis")); 
	                if(recordLine.getBoolean("inchis") == true){ 
	                 myNr_meseList.add(recordLine.getString("numar").trim());
	                 } 
	                else{
	                myNr_meseList.add(recordLine.getString("numar").trim()+"    Ocupata"); 
	                }	
				}

			}

			if (myNr_meseList.size() > 0) {
				creeazaListaMeseGoale(op);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
