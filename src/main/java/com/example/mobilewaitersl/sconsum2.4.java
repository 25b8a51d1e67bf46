package com.example.mobilewaitersl;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class sconsum2 extends Activity {
	private Biblio myBiblio;
	private LinearLayout top_caut_bar;
	private LinearLayout layAdaug;
	private Button cmd1, cmd2, cmd3, cmd4, cmd5, cmd6, cmdCaut, cmdAltele;
	private BigDecimal sCantitate = BigDecimal.ZERO;
	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
	private ProgressDialog progress;
	private EditText txtCantitate, txtCaut;
	private GridView grdNome;
	private String nr_intern;
	private String nrMasa;
	// alege coloana de pret folosita la listarea produselor
	private int tipMasaCodific;
	private ArrayAdapter<String> listAdapter;
	private ArrayList<String> myNomeList = new ArrayList<String>();
	private ArrayList<String> myNomeDen = new ArrayList<String>();
	private ArrayList<String> myNomeCod = new ArrayList<String>();
	private ArrayList<String> myNomeUm = new ArrayList<String>();
	private ArrayList<Integer> myNomeKtva = new ArrayList<Integer>();
	private ArrayList<Byte> myNome_reteta_var = new ArrayList<Byte>();

	private ArrayList<BigDecimal> myPu = new ArrayList<BigDecimal>();
	private ArrayList<BigDecimal> myPu_vanzare = new ArrayList<BigDecimal>();
	private ArrayList<Integer> myNomeCuloare = new ArrayList<Integer>();
	private ArrayList<Byte> myNomeCanta = new ArrayList<Byte>();
	private ArrayList<Byte> myNomeNefract = new ArrayList<Byte>();
	private boolean e_grupa = true;
	private String cod_produs_grupa = "";
	private pozcom rNewPozCom = new pozcom();

	private int pozSelectat = -1;

	private boolean get_produse(String cod_grupa, String den_caut) {
		boolean ok = true;
		e_grupa = false;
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

		String cdden;
		if (den_caut == "") {
			cdden = " (n.cod_grupa = " + Biblio.sqlval(cod_grupa)
					+ "  OR n.cod_grupa2 = " + Biblio.sqlval(cod_grupa)
					+ "  OR n.cod IN (SELECT gpr.cod  FROM gest_grupe_pr gpr  WHERE gpr.cod_grupa = "
					+ Biblio.sqlval(cod_grupa) + ")) ";
		} else {
			den_caut = den_caut.trim();
			cdden = "UPPER(LTRIM(RTRIM(n.denumire))) like '%"
					+ den_caut.toUpperCase().replace("'", "''") + "%'";
			String mycodgr = "," + cod_produs_grupa.trim() + ",";
			cdden += " AND '" + mycodgr.toUpperCase()
					+ "' LIKE '%,' + UPPER(RTRIM(ltrim(g.cod_produs))) + ',%' ";

		}
		try {
			String myCmdSQL;
			switch (tipMasaCodific) {
				case 1:
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van,2) as pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
					break;
				case 2: {
					String myColref = myBiblio
							.daconfig("COLOANA PRET REFERINTA REDUCERE1");
					if (myColref.length() == 0) {
						myColref = "pret_van";
					}
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van2,2) as pret_van, "
							+ " ROUND(n."
							+ myColref
							+ ",2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van2 <> 0 OR n.tip != '') "
							+ " AND (n." + myColref
							+ " <> 0 OR n.tip != '') " + " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}
					break;
				case 3: {
					String myColref = myBiblio
							.daconfig("COLOANA PRET REFERINTA REDUCERE2");
					if (myColref.length() == 0) {
						myColref = "pret_van";
					}
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van3,2) as pret_van, "
							+ " ROUND(n."
							+ myColref
							+ ",2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van3 <> 0 OR n.tip != '') "
							+ " AND (n." + myColref
							+ " <> 0 OR n.tip != '') " + " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}
					break;
				case 4: {
					String cnf_proc_pr = myBiblio
							.daconfig("PROCENT ADAOS PROTOCOL");
					double proc_pr;
					if (cnf_proc_pr.length() == 0) {
						proc_pr = 1.01;
					} else {
						proc_pr = ((double) Double.parseDouble(cnf_proc_pr) / (double) 100) + (double) 1;
					}
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " CASE "
							+ " WHEN n.pu_furniz <> 0 "
							+ " THEN "
							+ " ROUND(ROUND(n.pu_furniz * "
							+ String.valueOf(proc_pr)
							+ ", 2) * (1+n.k_tva/100), 2) "
							+ " ELSE n.pret_van "
							+ " END as "
							+ " pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.nefract, "
							+ " n.culoare, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pu_furniz <> 0 OR n.pret_van <> 0 OR n.tip != '') "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}

					break;
				case 5: {
					String cnf_proc_pr = myBiblio
							.daconfig("PROCENT ADAOS PROTOCOL");
					double proc_pr;
					if (cnf_proc_pr.length() == 0) {
						proc_pr = 1.01;
					} else {
						proc_pr = ((double) Double.parseDouble(cnf_proc_pr) / (double) 100) + (double) 1;
					}
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(ROUND(n.pu_furniz * "
							+ String.valueOf(proc_pr)
							+ ", 2) * (1+n.k_tva/100), 2) as "
							+ " pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod " + " AND (" + cdden
							+ ") " + " AND (n.pu_furniz <> 0 OR n.tip != '') "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}
					break;
				default:
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van,2) as pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.nefract, "
							+ " n.poz_afis, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " UNION ALL "
							+ " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van2,2) as pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.nefract, "
							+ " n.poz_afis, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv=0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND (" + cdden + ") "
							+ " AND n.pret_van2 <> 0 "
							+ " AND n.pret_van <> 0 "
							+ " AND n.tip != 'G' "
							+ " ORDER BY poz_afis, denumire "
							+ " ";
					break;
			}

			String result = myBiblio.daHTTP_SQL(myCmdSQL);
			if (result != null) {
				JSONObject jsonObj = new JSONObject(result);
				JSONArray array = jsonObj.getJSONArray("recordset");

				for (int i = 0; i < array.length(); i++) {
					JSONObject recordLine = array.getJSONObject(i);
					myNomeList.add(recordLine.getString("denumire").trim()
							+ "\n\n"
							+ BigDecimal.valueOf(
									Double.parseDouble(recordLine
											.getString("pret_van"))).setScale(
									2, BigDecimal.ROUND_HALF_UP).toString()
							+ " lei");
					myNomeDen.add(recordLine.getString("denumire").trim());
					myNomeCod.add((recordLine.getString("cod")));
					myNomeUm.add(recordLine.getString("um").trim());
					myNomeKtva.add(recordLine.getInt("k_tva"));
					myPu.add(BigDecimal.valueOf(
							Double.parseDouble(recordLine.getString("pret_van")))
							.setScale(2, BigDecimal.ROUND_HALF_UP));
					myPu_vanzare.add(BigDecimal.valueOf(
							Double.parseDouble(recordLine
									.getString("pu_refer"))).setScale(2,
							BigDecimal.ROUND_HALF_UP));
					myNomeCuloare.add(Integer.parseInt(recordLine
							.getString("culoare")));
					myNomeCanta.add((byte) (recordLine.getBoolean("cantaribil") ? 1
							: 0));
					myNomeNefract.add((byte) (recordLine.getBoolean("nefract") ? 1
							: 0));
					myNome_reteta_var.add((byte) (recordLine
							.getBoolean("reteta_var") ? 1 : 0));
				}
			} else {
				mesaj("");
				ok = false;
			}

			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow,
					myNomeList);
			grdNome.setAdapter(new gridAdapter_produs(this, myNomeDen, myPu,
					myPu_vanzare, myNomeCuloare));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}

		return ok;
	}

	private void set_cmd_color(int nrSectie) {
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
			if (txtCaut.getText().toString().isEmpty()) {
				top_caut_bar.setVisibility(View.VISIBLE);
				txtCaut.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txtCaut, InputMethodManager.SHOW_IMPLICIT);
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtCaut.getWindowToken(), 0);
				top_caut_bar.setVisibility(View.GONE);
			}
			if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON")) {
				cmdCaut.setTextColor(Color.RED);
			} else {
				cmdAltele.setTextColor(Color.RED);
			}
		}
		layAdaug.setVisibility(View.VISIBLE);
		reset_vars();

	}

	private void reset_vars() {
		sCantitate = BigDecimal.ONE;
		txtCantitate.setText(String.valueOf(sCantitate));
		rNewPozCom.setCantitate(sCantitate);
		rNewPozCom.setDenumire("");
		rNewPozCom.setCod("");
		rNewPozCom.setPreparare("");
	}



	private void veri_exist_poz() {
		// verifica daca comanda mai are pozitii
		boolean succes = false;
		int nrPozitii = 0;

		for (int i = 0; i <= 2; i++) {
			try {
				String querry = " SELECT count(nr_intpoz) as nrpoze "
						+ " FROM gest_esalon " + " WHERE nr_intern = '"
						+ nr_intern + "'";
				String result = myBiblio.daHTTP_SQL(querry);
				if (result != null) {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray array = jsonObj.getJSONArray("recordset");

					for (int j = 0; j < array.length(); j++) {
						JSONObject recordLine = array.getJSONObject(j);
						nrPozitii = Integer.parseInt(recordLine.getString(
								"nrpoze").trim());
						succes = true;
						break;
					}
					break;
				} else {
					mesaj("");
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}
		}

		if (!succes) {
			mesaj("Nu s-a reusit preluarea numarului de pozitii!");
			return;
		}

		if (nrPozitii == 0) {
			// Sterge si comanda
			try {
				String querry = " DELETE FROM gest_comanda "
						+ " WHERE nr_intern = '" + nr_intern + "'";
				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}
		}
	}

	private void mesaj(String myMesaj) {
		if (myMesaj.compareToIgnoreCase("") == 0) {
			Toast.makeText(this, "Nu exista conexiune cu server-ul!",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, myMesaj, Toast.LENGTH_LONG).show();
		}
	}

	private void list_bon(boolean eProforma) {
		if (!comandaAreNumarIntern(nr_intern)) {
			progress.dismiss();
			String mesaj = "Nu se poate realiza salvarea comenzii!\n\n"
					+ "Cauză posibilă:\n"
					+ "Masa a fost deschisă simultan pe două dispozitive";
			String sugestie = "Refaceți comanda!";
			MessageDisplayer.displayWarning(this, "Atentie!", mesaj,
					sugestie, "Ok", true, true);
			return;
		}
		act_pozi_esalon("P", false);
		String campProforma = "";

		if (eProforma) {
			campProforma = " , cod_stare = 'LISTP' ";
		}

		try {
			String myQuerry = " UPDATE gest_comanda "
					+ " SET lansat = 1 "
					+ campProforma
					+ " WHERE nr_intern = '"
					+ nr_intern
					+ "'; "
					+
					// Se actualizeaza suma
					" UPDATE gest_comanda " + " SET suma_docv = "
					+ "coalesce((SELECT SUM(suma) " + "FROM gest_esalon "
					+ "WHERE nr_intern='" + nr_intern + "'), 0) "
					+ "WHERE nr_intern='" + nr_intern + "';";

			String result = myBiblio.daHTTP_SQL(myQuerry);
			if (result == null) {
				progress.dismiss();
				return;
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		// goleste lista pozitiilor
		if (arPozCom != null) {
			if (!arPozCom.isEmpty()) {
				arPozCom.clear();
			}
		}

		// sterge comanda daca nu mai are pozitii
		veri_exist_poz();

		if (progress != null) {
			progress.dismiss();
		}

		Intent returnIntent = new Intent();
		setResult(0, returnIntent);
		finish();
	}

	private void astept_bon() {
		act_pozi_esalon("A", false);

		if (!arPozCom.isEmpty()) {
			arPozCom.clear();
		}
		veri_exist_poz();
		Intent returnIntent = new Intent();
		setResult(0, returnIntent);
		finish();
	}

	private void Adaug_Produs(int pos) {
		if (!rNewPozCom.getCod().equalsIgnoreCase("FELP1")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP2")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP3")) {
			if (txtCantitate.getText().toString().equalsIgnoreCase("")) {
				txtCantitate.setText("0");
			}
			if (rNewPozCom.getCod().isEmpty()
					|| rNewPozCom.getCod().equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), "Alegeti un produs !",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (rNewPozCom.getCantitate().equals(BigDecimal.ZERO)) {
				Toast.makeText(getApplicationContext(),
						"Introduceti cantitatea !", Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO) < 0) {
				Toast.makeText(getApplicationContext(),
						"Nu se permit stornari de pe dispozitivul mobil !",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (rNewPozCom.getPu().equals(BigDecimal.ZERO)) {
				Toast.makeText(getApplicationContext(),
						"Introduceti pretul de vanzare !",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		pozcom rAddPozCom = new pozcom();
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
		rAddPozCom.stare_prod = "";
		rAddPozCom.tip = rNewPozCom.getTip();
		rAddPozCom.um = rNewPozCom.getUm();
		rAddPozCom.k_tva = rNewPozCom.getK_tva();
		rAddPozCom.preparare = rNewPozCom.getPreparare().trim();
		rAddPozCom.obspoz = "";
		rAddPozCom.setRetetaVar(rNewPozCom.isRetetaVar);

		String mycodg = da_cod_gest_produs(rAddPozCom.cod);

		if (!mycodg.trim().equalsIgnoreCase("")) {
			rAddPozCom.cod_gest = mycodg;
		}
		if (!rNewPozCom.getCod().equalsIgnoreCase("FELP1")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP2")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP3")) {
			if (myNomeCanta.get(pos) == 0) {
				if (arPozCom.size() > 0) {
					int i = arPozCom.size() - 1;
					pozcom ultimulProdusAdaugat = arPozCom.get(i);
					BigDecimal cantitate = rNewPozCom.getCantitate();
					BigDecimal cantitate1 = ultimulProdusAdaugat.getCantitate();
					// se concateneaza cantitatea
					if (ultimulProdusAdaugat.getCod().equalsIgnoreCase(
							rAddPozCom.getCod())
							&& ultimulProdusAdaugat.getPu() == rAddPozCom.getPu()
							&& cantitate.remainder(BigDecimal.ONE).compareTo(
									BigDecimal.ZERO) == 0
							&& cantitate1.remainder(BigDecimal.ONE).compareTo(
									BigDecimal.ZERO) == 0
							&& !ultimulProdusAdaugat.isRetetaVar()) {
						BigDecimal k = ultimulProdusAdaugat.getCantitate();
						arPozCom.get(i).setCantitate(k.add(BigDecimal.ONE));
					} else {
						arPozCom.add(rAddPozCom);
					}
				} else {
					arPozCom.add(rAddPozCom);
				}
			} else {
				arPozCom.add(rAddPozCom);
			}
		} else {
			arPozCom.add(rAddPozCom);
		}

		pozSelectat = arPozCom.size() - 1;
		reset_vars();
		setTitle("Total: " + calculTotal().toString() + " lei (masa " + nrMasa
				+ " - " + Biblio.getOapplic_username().trim() + ")");
		layAdaug.setVisibility(View.VISIBLE);

		afis_lista();
	}

}
