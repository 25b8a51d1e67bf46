/*
 * Lets a user edit the app's configuration text and save it to the private file "config" once a
 * password has been entered. On Accept, verificari checks the password, saveFileConfig writes the
 * text, getFileConfig reads the file back and passes it to Biblio, and the activity closes. Other
 * buttons append a block of default settings that includes a device code, or, when ACTIVARE
 * LICENTE is ON, append an activation line: the user picks a scheme, types a serial, and the first
 * ten characters of its encrypted form are added as serial=code. Text changes reach the file only
 * through a successful Accept.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class sconfig extends Activity {
	// ----Comunicare cu forma
	private Button cmdAccept, cmdImplicite, cmdRenunt, cmdActivare;
	
	// -----tabela Biblio
	private Biblio myBiblio;
	
	// informatii dispozitiv
	String nrserial = "";

	// cod cerere pentru permisiunea READ_PHONE_STATE
	private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sconfig);

		// permitAll lifts StrictMode's thread checks, so disk or network work on the main thread
		// is not flagged on API levels above 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// ----citire config din biblioteca
		myBiblio = new Biblio(this);
		// The text Biblio holds now becomes the editor's starting content, so the user edits the
		// current configuration rather than an empty one.
		String myconf = myBiblio.getpConfig();

		// ----preluare val in txt config
		EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
		txtConfig.setText(myconf);

		// ----button acceptare salvare parole setare
		cmdAccept = (Button) findViewById(R.id.cmdAccept);
		cmdAccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vw) {
				if (!verificari())
					return;
				EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
				String myConfig = txtConfig.getText().toString();
				// Writing and then reading back makes Biblio hold what actually reached the file,
				// not just the editor's text.
				saveFileConfig(myConfig);
				getFileConfig();
				finish();
			}
		});

		// ----buton preluare configurari predefinite
		cmdImplicite = (Button) findViewById(R.id.cmdImplicite);
		cmdImplicite.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				// Without the phone-state permission, this click only asks for it and returns
				// false, so nothing is appended and the button must be pressed again after the
				// user grants it.
				if(getPermission()) {
					// ----preluare config existente pentru a le lasa in memorie
					EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
					String myConfig = txtConfig.getText().toString();
					String mySerial = GetSerialNr();

					// ----adaugare configurari implicite
					myConfig += "\n\n-------Configurari Implicite-------------";
					myConfig += "\nSERVER NODE=192.168.1.2:8081";
					myConfig += "\n\nCOD DEVICE=" + mySerial;
					myConfig += "\nCOD ACTIVARE=";
					myConfig += "\nVERIFICARE COMENZI=OFF";
					myConfig += "\n\n*calea catre dosarul cu imagini grupe de produse cu denumiri de forma: gr00034.jpg";
					myConfig += "\nCALE IMAGINI=/storage/emulated/0/slimg/";
					myConfig += "\n*BUTOANE PLANURI MESE MODIFICATE=ON";
					myConfig += "\n*pentru a functiona plata cu bratara, NFC";
					myConfig += "\n*PLATA BRATARA=ON";

					myConfig += "\n\n-------TRANSFER CAMERE HOTEL--------";
					myConfig += "\n*USER SERVER HOTEL=";
					myConfig += "\n*PAROLA SERVER HOTEL=";
					myConfig += "\n*IP SERVER HOTEL=";
					myConfig += "\n*PORT SERVER HOTEL=";
					myConfig += "\n*BAZA DE DATE HOTEL=";
					myConfig += "\n*INSTANTA SERVER HOTEL=";
					myConfig += "\n*APLICATIE HOTEL=GESTSEL";
					myConfig += "\n*TRANSFER CAZARE HOTEL GESTSEL=ON";

					myConfig += "\n\n-------VERIFICARE CONEXIUNE API--------";
					myConfig += "\n-------NECESITA ULTIMA VERS. API--------";
					myConfig += "\nTESTARE CONEXIUNE API=ON";

					txtConfig.setText(myConfig);
				}
			}
		});

		// ----buton activare vizibil doar cu ACTIVARE LICENTE=ON
		cmdActivare = (Button) findViewById(R.id.cmdActivare);
		// Unless ACTIVARE LICENTE equals ON (ignoring case), the button is hidden and the
		// activation dialog cannot be reached.
		if (!myBiblio.daconfig("ACTIVARE LICENTE").equalsIgnoreCase("ON"))
			cmdActivare.setVisibility(View.GONE);
		cmdActivare.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				createDialog();
			}
		});

		// ----button renuntare
		cmdRenunt = (Button) findViewById(R.id.cmdRenunt);
		cmdRenunt.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				finish();
			}
		});
	}

	/**
	 * InputStreamReader uses the platform default charset, the same one String.getBytes() uses in
	 * saveFileConfig, so the saved text decodes back unchanged.
	 */
	public void getFileConfig() {
		String myContent = "";
		try {
			InputStreamReader fin = new InputStreamReader(openFileInput("config"));
			int c;

			while ((c = fin.read()) != -1) {
				myContent = myContent + Character.toString((char) c);
			}
			fin.close();
		} catch (Exception e) {
			// After a failed read, Biblio still receives whatever characters were read before the
			// failure.
			Log.v("Eroare citire fisier:", "" + e.getMessage());
		}
		myBiblio.setpConfig(myContent);
	}

	public void createDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// which indexes this array: 0 runs activareSerial, 1 runs activareSerial_nou, and 2
		// matches no case, so the dialog just closes.
		String [] myLstConfig={ "Vechi", "Android 9 sau mai mare", "Renunt" };

		builder.setTitle("Alegeti configurarea dorita");
		builder.setItems(myLstConfig, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case 0: insertSerial(0); break;
					case 1: insertSerial(1); break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void saveFileConfig (String myContent){
		String myFile = "config";

		FileOutputStream fos = null;
		try {
			fos = openFileOutput(myFile, MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// Encodes with the platform default charset, matching the reader in getFileConfig.
			fos.write(myContent.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------- VERIFICARI--------//
	private boolean verificari() {
		EditText txtParola = (EditText) findViewById(R.id.txtParola);
		String myInputPass = txtParola.getText().toString();

		Toast customToast;

		// A blank field and a wrong password show different messages, but both return false, so
		// the Accept handler stops before anything is written.
		if (myInputPass == null || myInputPass.equalsIgnoreCase("")) {
			customToast = Toast.makeText(getApplicationContext(),
					"Introduceti parola pentru a salva configurarile!",
					Toast.LENGTH_SHORT);
			customToast.setGravity(Gravity.CENTER, 0, 0);
			customToast.show();
			return false;
		}
		// The entry is compared without regard to case against a fixed value written in the code.
		if (!myInputPass.equalsIgnoreCase("t3hn1c99")) {
			customToast = Toast.makeText(getApplicationContext(),
					"Parola pentru salvare nu este corecta!",
					Toast.LENGTH_SHORT);
			customToast.setGravity(Gravity.CENTER, 0, 0);
			customToast.show();
			return false;
		}
		return true;
	}

	private void myAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("Config. Implicite");
		alertDialog
				.setMessage("Sunteti sigur ca doriti preluarea configurarilor implicite?");
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.create();
		alertDialog.show();
	}

	private String GetSerialNr(){
		String mydeviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Falls back to the hardware serial only when no secure Android ID is available.
		if (mydeviceId == null) mydeviceId = Build.SERIAL;

		// Keeps the last six characters, so an id ending in "a1b2c3" yields "a1b2c3"; a value
		// shorter than six characters throws.
		return mydeviceId.substring(mydeviceId.length() - 6);
	}

	/**
	 * tip is captured by the Accept listener, so the scheme chosen in createDialog decides which
	 * activation method handles the typed serial.
	 */
	private void insertSerial(int tip) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cod Serial");

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nrserial = input.getText().toString();
				if (tip == 0) activareSerial(nrserial);
				else activareSerial_nou(nrserial);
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

	private void activareSerial(String codSerial) {
		String key = "PWUI4";
		String encrypted = "";

		try {
			encrypted = Encryption.encrypt(key, codSerial);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("Eroare criptare", "" + e.getMessage());
		}
		// Only the first ten characters are kept; the appended line has the form serial=code.
		encrypted = encrypted.substring(0, 10);

		EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
		String myConfig = txtConfig.getText().toString();
		myConfig += "\n\n-----Activare Aplicatie-----";
		myConfig += "\n\n" + codSerial + "=" + encrypted;
		myConfig += "\n\n----------------------------";
		txtConfig.setText(myConfig);
	}

	private void activareSerial_nou(String codSerial) {
		String key = "PWUI4";
		String encrypted = "";

		try {
			// Key and serial become UTF-16LE bytes before encryption, so each character adds two
			// bytes to the input.
			String encData = encrypt(key.getBytes("UTF-16LE"), codSerial.getBytes("UTF-16LE"));
			encrypted = encData;
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("Eroare criptare", "" + e.getMessage());
		}
		encrypted = encrypted.substring(0, 10);

		EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
		String myConfig = txtConfig.getText().toString();
		myConfig += "\n\n-----Activare Aplicatie-----";
		myConfig += "\n\n" + codSerial + "=" + encrypted;
		myConfig += "\n\n----------------------------";
		txtConfig.setText(myConfig);
	}

	/**
	 * The key is the 16-byte MD5 digest of the given bytes, so AES runs with a 128-bit key; with
	 * no IV, the same key and serial always give the same Base64 output, and only its first ten
	 * characters are used.
	 */
	private String encrypt(byte[] key, byte[] clear) throws Exception {
		MessageDigest md = MessageDigest.getInstance("md5");
		byte[] digestOfPassword = md.digest(key);
		SecretKeySpec skeySpec = new SecretKeySpec(digestOfPassword, "AES");

		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);

		return Base64.encodeToString(encrypted, Base64.DEFAULT) ;
	}

	/**
	 * Returns true only when READ_PHONE_STATE is already granted; after asking for it, this
	 * returns false at once without waiting for the user's answer.
	 */
	private boolean getPermission()
	{
		if(ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			// Dacă nu avem permisiunea, solicitați
			// utilizatorului pentru o permisiune
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_PHONE_STATE},
					MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
			return false;
		}
		return true;
	}

}
