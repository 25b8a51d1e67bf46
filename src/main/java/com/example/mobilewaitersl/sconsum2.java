package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Vibrator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.mobilewaitersl.generics.popups.BacsisPopup;

import java.math.BigDecimal;
import java.util.ArrayList;

public class sconsum2 extends Activity
{

	
	public static ArrayList<pozcom> arPozCom=new ArrayList<pozcom>();

	// Tip popup that hands the entered tip back to the activity
	private class InsertBacsis extends BacsisPopup {
		public InsertBacsis(Context context, BigDecimal sumaCmd) {
			super(context, sumaCmd);
		}
		public void insertBacsis(BigDecimal valBacsis, BigDecimal procentBacsis) {
			inserareBacsis(valBacsis, procentBacsis);
		}
	}
    private String m_Preparare = "";
	
    private BigDecimal sCantitate=BigDecimal.ZERO;
    private ArrayList<String> myListCons=new ArrayList<String>();
    private ArrayList<String> myNomeList=new ArrayList<String>();
    private ArrayList<String> myNomeDen=new ArrayList<String>();
    private ArrayList<String> myNomeCod=new ArrayList<String>();
    private ArrayList<String> myNomeUm=new ArrayList<String>();
    private ArrayList<Integer> myNomeKtva=new ArrayList<Integer>();
    private ArrayList<Byte> myNome_reteta_var=new ArrayList<Byte>();
    private ArrayList<BigDecimal> myPu=new ArrayList<BigDecimal>();
    private ArrayList<BigDecimal> myPu_vanzare=new ArrayList<BigDecimal>();
    private ArrayList<Integer> myNomeCuloare=new ArrayList<Integer>();
    private ArrayList<Byte> myNomeCanta=new ArrayList<Byte>();
    private ArrayList<Byte> myNomeNefract=new ArrayList<Byte>();

	private ProgressDialog PDiag;

    private DBManager dbManager;
	private Button cmd1;
	private Button cmd3;
	private Button cmd2;
	private Button cmd4;
	private Button cmd5;
	private Button cmd6;

	private GridView grdNome;
	private ListView myList;
	private ArrayAdapter<String> listAdapter;
	private ArrayList<String> arSectii=new ArrayList<String>();
	private int sectieCurenta=1;
	private String nr_intern;

	private String nrMasa;
	private String nrPlan;
	private String tipMasa;
	private int tipMasaCodific;

	private Button cmdRenunt;
	private LinearLayout top_caut_bar;
	private EditText txtCaut;
	private Button cmdCaut;
	private Button cmdNota;
	
	private Button cmdProdus;
	private Biblio myBiblio;
	private int positionGlobal;

	private ProgressDialog progress;
	private LinearLayout layAdaug;
	private ArrayList<String> arSectii_cod_grupe=new ArrayList<String>();
	private ArrayList<String> arSectii_cod_gest=new ArrayList<String>();
	private boolean e_grupa=true;
	private String cod_produs_grupa="";
	private pozcom rNewPozCom=new pozcom();
	private int pozSelectat=-1;
	private Button cmdPlus;
	private Button cmdMinus;
	private EditText txtCantitate;
	private Button cmdPreparare;
	private Button cmdSterg;
	private String SELCLIENT="";
	private String ID_PLATA="";
	private Button cmdJumate;
	private Button cmdBacsis;
	private Button cmdF1;
	private Button cmdF2;
	private Button cmdF3;
	String cod_bacsis="BACSI";
	private Button cmdAltele;
	private Button cmdBon;
	private boolean cauta=false;
	private String myNr_intern_masanoua;
	private ArrayList<String> myNr_meseList=new ArrayList<String>();
	private ArrayList<Boolean> myOcupat_meseList=new ArrayList<Boolean>();
	private String myNr_masa_transfer="";
	private Boolean isPartiala=false;
	private Boolean laPachet=false;
	private Vibrator vibe;
	private String butonLaPachetDoarPePlanurile="";
    InsertBacsis popupBacsis;
}
