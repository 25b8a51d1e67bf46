/*
 * Runs the in-app update flow for any Context. It first posts the fiscal code to an updates server
 * on a background AsyncTask. Depending on the reply, it either asks the user for a password or
 * decodes the reply into one, then asks the user to confirm fetching an APK whose name ends in
 * that password. On Android 9 and older the APK is downloaded with OkHttp into a Download folder
 * and handed to the package installer; newer versions open the same URL in a browser. The fields
 * myPassGlobal, parola and PDiag carry state between the dialogs, the task and the download
 * callback.
 */
package com.example.mobilewaitersl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ActualizareAplicatieHelper {
    /**
     * Password chosen in the confirm dialog; the download callback names the saved APK from this
     * field, so it must be set before the request is enqueued.
     */
    private String myPassGlobal = "";
    /**
     * Raw text returned by the password request; onPostExecute stores it here and picks a branch
     * by its content.
     */
    private String parola;
    /**
     * Spinner shown by actapp and dismissed by OkHttpHandler once a reply or an error comes back.
     */
    private ProgressDialog PDiag;
    private Context context;
    /**
     * Stays empty when the SERVER NODE setting is blank, because the constructor returns before
     * loading it; the request then sends an empty cod_fiscal field.
     */
    private String codFiscal =  "";
    private Biblio myBiblio;


    public ActualizareAplicatieHelper(Context applicationContext) {
        context = applicationContext;
        myBiblio = new Biblio(context);
        // With no SERVER NODE value the user is warned and the fiscal-code lookup is skipped, but
        // the object is still constructed and its methods can be called.
        if(myBiblio.daconfig("SERVER NODE").isEmpty()){
            Toast.makeText(context, "Server-ul NODE nu este configurat!", Toast.LENGTH_LONG).show();
            return;
        }
        codFiscal = getCodFiscal();
    }


    /**
     * Clears any earlier reply and starts the background request; the result arrives in
     * OkHttpHandler.onPostExecute on the UI thread.
     */
    public void da_pass_upg_sl(){
        parola = "";
        OkHttpHandler okHttpHandler = new  OkHttpHandler();
        okHttpHandler.execute();
    }



    /**
     * Entry point of the flow. The spinner must be shown before the task starts, since the task
     * dismisses PDiag without a null check.
     */
    public void actapp() {

        PDiag = ProgressDialog.show(context, "Asteptati", "Conectare  Norvexa...", true);
        da_pass_upg_sl();
    }


    /**
     * Fallback when the server gives no usable password: the user types one in a masked field. The
     * text is trimmed and lower-cased before it reaches actapp_pass, so " Abc" becomes "abc".
     */
    public void actappParolaInputUser(){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Introduceti parola pentru update!");

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_PASSWORD);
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
     * The dialog cannot be cancelled by tapping outside, so the user must pick Da or Nu. Above
     * Android 9 the message also asks the user to close browser pages first, matching the browser
     * branch below.
     */
    public void actapp_pass(String mypass) {

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
        String myinfo = "";
        if(Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P){
            myinfo = "\n\n-Info: mai intai inchideti toate paginile din Browser-ul de Internet (Chrome sau Internet)";
        }
        String mymessage = "Doriti actualizarea aplicatiei la ultima versiune ?"+myinfo;
        alertDialog.setTitle("Actualizare aplicatie");
        alertDialog.setMessage(mymessage);
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Da", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Stored before the download starts because the asynchronous callback builds the
                // output file name from this field, not from the argument.
                myPassGlobal = mypass;
                try {
                    // Up to Android 9 the app downloads and installs the APK itself; later
                    // versions pass the URL to a browser instead. The file name is the fixed
                    // prefix followed directly by the password, so "abc" gives
                    // MobileWaiterSLabc.apk.
                    if(Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P){
                        downloadFileAsync("http://www.updates.example/download/MobileWaiterSL" + mypass + ".apk");
                    } else {
                        // newer versions: download through the browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.updates.example/download/MobileWaiterSL" + myPassGlobal + ".apk"));
                        context.startActivity(browserIntent);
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
     * Enqueues a GET on OkHttp's own worker thread and returns at once; results come through the
     * callback. Toasts are posted to the main looper because these callbacks do not run on the UI
     * thread.
     */
    public  void downloadFileAsync(String downloadUrl) throws Exception {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported to the user as a wrong password, the same as an
                // unsuccessful HTTP status.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Parola incorecta!", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status, such as 404, is shown as a wrong password. The response is
                // closed before the exception so its connection is released; the exception only
                // ends this callback.
                if (!response.isSuccessful()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Parola incorecta!", Toast.LENGTH_LONG).show();
                        }
                    });
                    response.close();
                    throw new IOException("Failed to download file: " + response);
                }

                String PATH = "/mnt/sdcard/Download/";
                File file = new File(PATH);
                // mkdirs returns false when the folder already exists, and that result is ignored.
                file.mkdirs();
                File outputFile = new File(file, "MobileWaiterSL" + myPassGlobal + ".apk");

                // An earlier file with the same name is removed first.
                if(outputFile.exists()){
                    outputFile.delete();
                }
                FileOutputStream fos = null;
                // If the file cannot be opened, the response is closed and the user is told; the
                // method returns without starting the installer.
                try {
                    fos = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    response.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Fisierul de actualizare nu poate fi salvat!", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                try {
                    // The whole body is read into memory as one byte array before writing, and the
                    // stream is closed even if the write throws.
                    fos.write(response.body().bytes());
                } finally {
                    fos.close();
                }

                Intent intent = new Intent( Intent.ACTION_VIEW );
                // Points to the same path as outputFile above.
                File apk = new File( "/mnt/sdcard/Download/MobileWaiterSL" + myPassGlobal + ".apk");
                // From Android 7 a file Uri cannot be handed to another app, so a content Uri from
                // the FileProvider authority <package>.fileprovider is used; older versions use
                // the plain file Uri. The read-permission flag lets the installer open the content
                // Uri.
                intent.setDataAndType( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk)
                        : Uri.fromFile( apk ), "application/vnd.android.package-archive" );
                intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                context.startActivity( intent );
            }
        });
    }

    /**
     * Fetches the update password off the UI thread and routes the reply in onPostExecute. The
     * strings "conexiune esuata" and "problema" are returned for connection failures and other
     * errors, so onPostExecute can tell them apart from a real reply.
     */
    class OkHttpHandler extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The host comes from the SERVER ACTUALIZARI setting, with a built-in host and port
            // used when that setting is blank; the path is always /da_pass_upg.
            String serverActualizari = myBiblio.daconfig("SERVER ACTUALIZARI").trim();
            String [] url = {"http://" + (serverActualizari.isEmpty() ? "203.0.113.10:9003" : serverActualizari) + "/da_pass_upg"};

            OkHttpClient client = new OkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("cod_fiscal", codFiscal)
                    .build();
            Request request = new Request.Builder()
                    .url(url[0])
                    .post(formBody)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("token", "YOUR_API_TOKEN")
                    .build();

            try {
                // execute blocks, which doInBackground allows because it runs on a worker thread.
                // The body text is returned whatever the HTTP status is.
                Response response = client.newCall(request).execute();
                String res = response.body().string();
                return res;

            } catch (ConnectException e){
                PDiag.dismiss();
                return "conexiune esuata";
            } catch (Exception e) {
                e.printStackTrace();
                PDiag.dismiss();
                return "problema";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                // A reply containing "Eroare" anywhere means no active update contract. Both that
                // case and "problema" fall back to asking the user for the password, while
                // "conexiune esuata" only shows a toast. Any other reply is decoded by
                // Biblio.decode and used as the password.
                parola = s;
                PDiag.dismiss();
                Biblio bibl = new Biblio(context);
                if(parola.contains("Eroare")){
                    Toast.makeText(context,  "Nu aveti contract activ pentru actualizari!", Toast.LENGTH_LONG).show();
                    actappParolaInputUser();
                }else if(parola.contentEquals("problema")){
                    actappParolaInputUser();
                }else if(parola.contentEquals("conexiune esuata")){
                    Toast.makeText(context,  "Conexiunea nu a putut fi realizata!", Toast.LENGTH_LONG).show();
                } else{
                    actapp_pass(bibl.decode(parola));
                }


            }catch (Exception e){
                e.printStackTrace();
                PDiag.dismiss();
            }
        }
    }




    /**
     * Reads cod_fiscal from the first row of gene_genunit through Biblio's HTTP SQL call. Unless
     * the value is empty or all digits, the first two characters are dropped: "RO12345" becomes
     * "12345", while "12345" is kept. The query must return at least one row, because get(0) is
     * read without a size check.
     */
    private String getCodFiscal() {
        Biblio bibl = new Biblio(context);
        String query = "Select cod_fiscal from gene_genunit";

        String codFiscal = (String) ((ArrayList) Biblio.getSqlResult(bibl.daHTTP_SQL(query)).get("cod_fiscal")).get(0);
        if (codFiscal.length()==0 ||codFiscal.matches("[0-9]+")){
            return codFiscal;
        } else {
            codFiscal = codFiscal.substring(2);
            return codFiscal;
        }

    }
}
