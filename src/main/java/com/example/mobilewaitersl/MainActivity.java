/*
 * Start screen of the app. It loads the local config file into Biblio, wires the settings, update,
 * user-selection and exit buttons, and requests storage and phone-state permissions. The
 * user-selection button may first open a SQL Server connection to a hotel database on a worker
 * thread before opening SelUser. The update button checks storage permission and hands off to
 * ActualizareAplicatieHelper. The activity also keeps its own password dialog, confirmation and
 * OkHttp download, reached through onRequestPermissionsResult once the storage permission is
 * granted.
 */
package com.example.mobilewaitersl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity implements OnClickListener  {

    private Button cmdConfigurari,cmdActualizare,cmdSelUser,cmdIesire;
    private Biblio myBiblio;
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
    private TextView lblInfo;
    /**
     * Password picked in actapp_pass; the download callback reads it to name the saved file.
     */
    private String myPassGlobal = "";
    /**
     * Progress bar shown while the activity's own download runs; each failure path in the callback
     * hides it again.
     */
    private ProgressBar pr;
    /**
     * Set in onCreate when APLICATIE HOTEL is GESTSEL and TRANSFER CAZARE HOTEL GESTSEL is not ON;
     * onClick then connects to the hotel database before moving on.
     */
    private boolean baza_date_hotel_externa = false;
    /**
     * Written on the worker thread in onClick and read afterwards on the UI thread; a null value
     * after a connection attempt is shown as an error.
     */
    Connection con = null;
    private ProgressDialog progress;
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Lifts StrictMode's thread checks so network and disk work are allowed on the main
        // thread, applied on API levels above 9.
        if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

        myBiblio = new Biblio(this);
        pr = (ProgressBar) findViewById(R.id.progressBar2);
        pr.setVisibility(View.GONE);
        cmdConfigurari = (Button) findViewById(R.id.cmdConfigurari);
        cmdActualizare = (Button) findViewById(R.id.cmdActualizare);
        cmdSelUser = (Button) findViewById(R.id.cmdSelUser);
        // The activity itself is the listener only for this button; the others get their own
        // anonymous listeners, so onClick(View) below serves user selection alone.
        cmdSelUser.setOnClickListener(this);
        cmdIesire = (Button) findViewById(R.id.cmdIesire);
        lblInfo = (TextView) findViewById(R.id.lblInfo);
        // Passes the file contents to Biblio.setpConfig before any daconfig call in this method.
        getFileConfig();
        cmdConfigurari.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View vw) {
                Intent intent = new Intent(MainActivity.this, sconfig.class);
                MainActivity.this.startActivity(intent);
            }

        });

        cmdActualizare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View vw) {
                actualizare();
            }

        });

        cmdIesire.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View vw) {
                MainActivity.this.finish();
            }

        });

        // Only write-storage is checked, but write-storage and phone-state are requested together
        // under request code 0, which onRequestPermissionsResult does not act on.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }

        if (myBiblio.daconfig("APLICATIE HOTEL").contentEquals("GESTSEL") && !myBiblio.daconfig("TRANSFER CAZARE HOTEL GESTSEL").equals("ON")){
            baza_date_hotel_externa = true;
        }

    }

    /**
     * Shows a spinner and runs the optional hotel connection on a new thread so the UI stays
     * responsive. It then returns to the UI thread to dismiss the spinner and either report a
     * failed connection or open SelUser. With no external hotel database it goes straight to
     * SelUser.
     */
    @Override
    public void onClick(View v) {

        progress = ProgressDialog.show(this, "Asteptati",
                "Conectare la SQL Server...", true);

        new Thread(new Runnable() {
            public void run() {

                if(baza_date_hotel_externa) {
                    // PORT SERVER HOTEL must hold a whole number, otherwise Integer.parseInt
                    // throws NumberFormatException.
                    con = myBiblio.conectareSQL(
                            myBiblio.daconfig("USER SERVER HOTEL"),
                            myBiblio.daconfig("PAROLA SERVER HOTEL"),
                            myBiblio.daconfig("IP SERVER HOTEL"),
                            Integer.parseInt(myBiblio.daconfig("PORT SERVER HOTEL")),
                            myBiblio.daconfig("BAZA DE DATE HOTEL"),
                            myBiblio.daconfig("INSTANTA SERVER HOTEL"));
                }
                // The spinner, toast and activity start must run on the main thread, hence
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        if (baza_date_hotel_externa && con == null) {
                            Toast.makeText(MainActivity.this, "Eroare conectare DB Hotel",
                                    Toast.LENGTH_SHORT).show();
                        }
                        else {
                            selUser();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Request code shared by the update permission check and onRequestPermissionsResult.
     */
    private final static int STORAGE_PERMISSION_CODE = 101;

    /**
     * Starts the helper's flow only when storage permission is already granted. Otherwise
     * checkPermission requests it, and a grant continues in onRequestPermissionsResult with this
     * activity's own actapp.
     */
    private void actualizare() {
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_CODE))
        {
            ActualizareAplicatieHelper aah = new ActualizareAplicatieHelper(this);
            aah.actapp();
        }
    }

    @SuppressWarnings("resource")
	public void getFileConfig() {
		String myContent = "";
 
		try {
			InputStreamReader fin = new InputStreamReader(openFileInput("config"));
			int c; 
			while( (c = fin.read()) != -1){
				myContent = myContent + Character.toString((char)c);
			}
			fin.close();
		}
		catch(Exception e){ 
			Log.v("Eroare citire fisier:", "" + e.getMessage()); 
		}  
		
		Biblio.setpConfig(myContent); 
	} 
    
    private void selUser() {
		Intent intent = new Intent(this, SelUser.class);
		startActivity(intent);
	}
    
   
    /**
     * Shows the progress bar as soon as Da is pressed. It then downloads on Android 9 and older,
     * or opens the URL in a browser on newer versions.
     */
    public void actapp_pass(String mypass) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        String mymessage = "Doriti actualizarea aplicatiei la ultima versiune ?";
        alertDialog.setTitle("Actualizare aplicatie");
        alertDialog.setMessage(mymessage);
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Da", new DialogInterface.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(DialogInterface dialog, int which) {
                pr.setVisibility(View.VISIBLE);
                // Stored for the download callback, which names the file from this field rather
                // than from the argument.
                myPassGlobal = mypass;
                try {
                    if(Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P){
                        downloadFileAsync("http://www.updates.example/download/MobileWaiterSL" + mypass + ".apk");
                    } else {
                        // newer versions: download through the browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.updates.example/download/MobileWaiterSL" + myPassGlobal + ".apk"));
                        MainActivity.this.startActivity(browserIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alertDialog.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }

    /**
     * Returns true if WRITE_EXTERNAL_STORAGE is granted. Otherwise it requests the given
     * permission under requestCode and returns false, and the answer later arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkPermission(String permission, int requestCode)
    {
        int permissionCheck = PermissionChecker.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PermissionChecker.PERMISSION_DENIED) {
            // Requesting the permission
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks for the update password in a masked field; the trimmed, lower-cased text goes to
     * actapp_pass, so " Abc" becomes "abc".
     */
    public void actapp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Introduceti parola de actualizare:");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);


        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                String myPass = input.getText().toString().trim();
                actapp_pass(myPass.toLowerCase());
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
     * Runs the GET on OkHttp's worker thread, and the callbacks make UI changes through
     * runOnUiThread. The file is saved in the public Downloads directory from Environment, and
     * outputFile is reused for the install Uri.
     */
    public  void downloadFileAsync(String downloadUrl) throws Exception {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pr.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, "Parola incorecta!", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status hides the progress bar and is shown as a wrong password. The
                // response is closed before the exception ends the callback.
                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pr.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, "Parola incorecta!", Toast.LENGTH_LONG).show();
                        }
                    });
                    response.close();
                    throw new IOException("Failed to download file: " + response);
                }



                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                final String PATH = downloadsDir.getPath();

                File file = new File(PATH);
                File outputFile = new File(file, "MobileWaiterSL" + myPassGlobal + ".apk");

                // An earlier download with the same name is deleted first.
                if(outputFile.exists()){
                    outputFile.delete();
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pr.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, "Fisierul de actualizare nu poate fi salvat!", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                try {
                    // The whole APK is held in memory as one byte array before writing, and close
                    // runs even if write throws.
                    fos.write(response.body().bytes());
                } finally {
                    fos.close();
                }


                Intent intent = new Intent( Intent.ACTION_VIEW );
                // From Android 7 the file is shared through the FileProvider authority
                // <package>.fileprovider, while older versions use a file Uri. The read-grant flag
                // lets the installer open the content Uri.
                Uri apk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", outputFile)
                        : Uri.fromFile( outputFile );
                intent.setDataAndType( apk, "application/vnd.android.package-archive" );
                intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                startActivity( intent );
            }
        });
    }

    /**
     * Opens a view intent on the path as a file Uri and also puts the path in the
     * org.openintents.extra.ABSOLUTE_PATH extra.
     */
    public void startViewFileDirectory(String absolutePath, File outputFile){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.fromFile(new File(absolutePath)));

        intent.putExtra("org.openintents.extra.ABSOLUTE_PATH", absolutePath);
        // resolveActivity guards startActivity, so a device with no matching app does not throw
        // ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 101 from checkPermission is handled: a grant continues with this
        // activity's actapp, and a denial shows a toast. Results of the onCreate request, code 0,
        // fall through untouched.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                actapp();
            }
            else {
                Toast.makeText(this, "Storage Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
    }

}
