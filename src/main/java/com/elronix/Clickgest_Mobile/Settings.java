/*
 * Edits the app's connection and display preferences: onCreate fills the form from the
 * "Preferences" shared preferences, using built-in defaults for missing keys. The save button
 * writes every field back through save_pref and then closes the screen, while cancel closes
 * without writing. Both methods use the same file name and key names, so a key renamed in one must
 * be renamed in the other. The nested UpdateApp task downloads a file from a URL in the background
 * and hands it to the system package installer.
 */
package com.elronix.Clickgest_Mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Settings extends Activity {

	/**
	 * Widgets are bound in onCreate and read again by save_pref, so save_pref must only run after
	 * onCreate has assigned them.
	 */
	EditText ip_ext ;
	EditText ip_int;
	EditText port_ext;
	EditText port_int;
	CheckBox acceso_remoto;
	EditText grup;
	EditText idioma;
	RadioButton coma;
	RadioButton punto;
	CheckBox savepass;
	CheckBox soundnotif;
	CheckBox version_pant;
	EditText define_pant;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        Button Bguardar=(Button) findViewById(R.id.buttonguardar);
        Button Bcancelar=(Button) findViewById(R.id.buttoncancelar);
        ip_ext=(EditText) findViewById(R.id.ETipext);
        ip_int=(EditText) findViewById(R.id.ETipint);
        port_ext=(EditText) findViewById(R.id.ETportext);
        port_int=(EditText) findViewById(R.id.ETportint);
        acceso_remoto=(CheckBox) findViewById(R.id.checkAccRemot);
        grup=(EditText) findViewById(R.id.ETgrup);
        idioma=(EditText) findViewById(R.id.editIdioma);
        coma=(RadioButton) findViewById(R.id.radioButton1);
        punto=(RadioButton) findViewById(R.id.radioButton2);
        savepass=(CheckBox) findViewById(R.id.CBsavepass);
        soundnotif=(CheckBox) findViewById(R.id.CBsoundnotification);
        version_pant = (CheckBox) findViewById(R.id.CBversionpant);
        define_pant = (EditText) findViewById(R.id.ETdefpantgrid);
        
        // Limits the language code to two characters, the same length as its default.
        InputFilter[] filters = new InputFilter[1];
        filters[0]=new InputFilter.LengthFilter(2);
        idioma.setFilters(filters);
        
        SharedPreferences pref =getSharedPreferences("Preferences",Activity.MODE_PRIVATE);  
        ip_ext.setText(pref.getString("ip_ext", "203.0.113.10"));   
        ip_int.setText(pref.getString("ip_int", "203.0.113.10"));
        // Ports are stored as ints and shown as text, so they are turned into strings here and
        // parsed back in save_pref.
        port_ext.setText(""+pref.getInt("port_ext", 3745));
        port_int.setText(""+pref.getInt("port_int", 3745));
        grup.setText(pref.getString("grup", "grupo01"));
        idioma.setText(pref.getString("idioma", "Es"));
        define_pant.setText(pref.getString("def_pant_grid", "v2Hv2GB"));
        acceso_remoto.setChecked(pref.getBoolean("acces_remot",true));
        savepass.setChecked(pref.getBoolean("savepass",false));
        soundnotif.setChecked(pref.getBoolean("sound_notif",true));
        version_pant.setChecked(pref.getBoolean("ver_pant",false));
        
        // One boolean picks the decimal separator: true, or a missing key, checks the comma button
        // and false checks the point button.
        if (pref.getBoolean("dec_sep",true))
        	coma.setChecked(true);
        else 
        	punto.setChecked(true);
        
        Bguardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {	
            	save_pref();
            	finish();
            	
            }
        });
        
        Bcancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {	
            	finish();  
            }
        });

		// Keeps the soft keyboard hidden when the screen opens, so the whole form is visible until
		// the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}
	
    /**
     * Gathers all widget values into one editor and commits them together; commit writes
     * synchronously, so the values are stored before finish() runs.
     */
    void save_pref() {
		SharedPreferences pref =getSharedPreferences("Preferences",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ip_ext",ip_ext.getText().toString().trim());
		editor.putString("ip_int",ip_int.getText().toString().trim());
		// Non-digits are stripped and a "0" is prefixed so empty input still parses: "37a45" gives
		// "03745", stored as 3745, and "" gives "0", stored as 0.
		editor.putInt("port_ext", Integer.parseInt("0"+port_ext.getText().toString().replaceAll("[^0-9]", "")));
		editor.putInt("port_int", Integer.parseInt("0"+port_int.getText().toString().replaceAll("[^0-9]", "")));
		editor.putBoolean("acces_remot",acceso_remoto.isChecked());
		editor.putString("grup",grup.getText().toString());
		editor.putString("idioma",idioma.getText().toString());
		editor.putBoolean("dec_sep",coma.isChecked());
		editor.putBoolean("savepass",savepass.isChecked());
		editor.putBoolean("sound_notif",soundnotif.isChecked());
		// the stored password is cleared when it is no longer to be saved
		if (!savepass.isChecked()) 
			editor.putString("passw", "");
		editor.putBoolean("ver_pant",version_pant.isChecked());
		editor.putString("def_pant_grid",define_pant.getText().toString().trim());
		editor.commit();
    }
	
	/**
	 * setContext must be called before execute, because doInBackground starts the installer
	 * activity with that context.
	 */
	public class UpdateApp extends AsyncTask<String,Void,Void>{
	    private Context context;
	    public void setContext(Context contextf){
	        context = contextf;
	    }
	    
	    @Override
		protected Void doInBackground(String... urls) {
	        try {
	            URL url = new URL(urls[0]);
	            HttpURLConnection c = (HttpURLConnection) url.openConnection();
	            c.setRequestMethod("GET");
	            c.setDoOutput(true);
	            c.connect();

	            // The file always goes to one fixed download folder; mkdirs creates the folder if
	            // needed, and any earlier copy is deleted so the new download replaces it.
	            String PATH = "/mnt/sdcard/Download/";
	            File file = new File(PATH);
	            file.mkdirs();
	            File outputFile = new File(file, "rask.apk");
	            if(outputFile.exists()){
	                outputFile.delete();
	            }
	            FileOutputStream fos = new FileOutputStream(outputFile);

	            InputStream is = c.getInputStream();

	            // Copies the response in 1024-byte chunks until read returns -1 at the end of the
	            // stream.
	            byte[] buffer = new byte[1024];
	            int len1 = 0;
	            while ((len1 = is.read(buffer)) != -1) {
	                fos.write(buffer, 0, len1);
	            }
	            fos.close();
	            is.close();
	           
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/Download/rask.apk")), "application/vnd.android.package-archive");
	            // NEW_TASK is needed because the stored context may not be an activity.
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	            context.startActivity(intent);
	        } catch (Exception e){
	        	Log.e("UpdateAPP", "Update error! " + e.getMessage());
	        }
	        return null;
	    }
	}
 
    
}
