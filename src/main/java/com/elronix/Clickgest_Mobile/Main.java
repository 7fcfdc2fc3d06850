/*
 * Runs a client whose screens are described and filled by a remote server. After Control_Login has
 * logged in through Comunicador, each user action copies the edited values into the shared
 * Pantalla model, sends them tagged with a field number, and then rebuilds or refreshes the
 * Android views from the reply. Screen descriptions are cached in local SQLite tables keyed by
 * screen code and language, and a checksum row decides whether the cache is dropped and downloaded
 * again. Work runs on AsyncTask and Timer threads, while view changes are posted with
 * runOnUiThread and run in the order they were queued. control_pass_dades admits one request at a
 * time.
 */
package com.elronix.Clickgest_Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the connection, the screen model and the root views as fields shared by the inner tasks;
 * the inner classes are non-static, so they read and write these fields directly.
 */
public class Main extends Activity {

	/**
	 * Created and opened on a worker thread by Database_open_task, so it is null for a short time
	 * after onCreate; the shutdown paths check for null before closing it.
	 */
	DBHelper db_helper ;
	/**
	 * Model of the current screen: camp_list holds the fields, each at its field number minus one,
	 * and codpant names the screen.
	 */
	Pantalla pantalla;
	Comunicador comunicador;
	/**
	 * Set true by Control_Login after a successful login; together with an open socket it makes
	 * the back key send a request instead of closing the activity.
	 */
	boolean loged;

	
	/**
	 * Code of the screen whose views were last built; pass_dades compares the reply's screen code
	 * with it to choose between a full rebuild and a data-only refresh.
	 */
	String pantalla_displayed= new String("DGPINI");

	RelativeLayout.LayoutParams lp_def;
	
	Dialog infodialog;
	
	ProgressBar progresbar;        //This is to display the progress of a certain processing
	ImageView imagelogo;        //This is used to display images.
	
	/**
	 * Language code read from preferences at login; it is sent to the server and is the second key
	 * of the local screen cache.
	 */
	String idioma= new String(""); 
	/**
	 * True when the preference dec_sep is false; set in SendLogin.
	 */
	boolean decimal_separator;

	/**
	 * Panel for fields 2, 3, 19 and 20, rebuilt by each layout builder and shown in infodialog on
	 * a long press of the logo.
	 */
	LinearLayout info_view;
	LinearLayout ll1, ll2, llB1, llB2, llH1, llH2, llG2, llGB2;
	RelativeLayout rlB1;
	ScrollView sv1, sv2;
	HorizontalScrollView hsvH1, hsvH2, hsv2;
	/**
	 * The two roots toggled by the back arrow; after some builders both hold the same view, and
	 * then the swap changes nothing on screen.
	 */
	View back_view;
	View active_view;
	ActionMode mActionMode;
	LinearLayout llaux;
	
	/**
	 * Fires on its own thread, so it reaches the server only through the synchronized
	 * control_pass_dades.
	 */
	Timer interroga_missatges ;
	
	/**
	 * Tracks whether the activity is in the foreground; estruc_missatgeria_alert posts a system
	 * notification only while this is false.
	 */
	boolean app_is_active;
	
	 @Override
	   public void onCreate(Bundle savedInstanceState)              //On Create is a method that is called when the actibity is first created.
	   {
	      super.onCreate(savedInstanceState);
	      
	      // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
	      // the custom title to take effect.
	      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);          //The Title is customized
	      setContentView(R.layout.login_layout);
	      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlelayout);
	      setTheme(R.style.AppTheme);
	      ((TextView) findViewById(R.id.title_text)).setText("Login");
	      
	      // Empty placeholders, so the back arrow and the info dialog have views before the first
	      // screen is built.
	      active_view= new LinearLayout(this);
	      back_view= new LinearLayout(this);
	      info_view= new LinearLayout(this);
	      info_view.setOrientation(LinearLayout.VERTICAL);
	      
	      infodialog= new Dialog(this);
	      
	      progresbar= (ProgressBar) findViewById(R.id.progressBar1);
	      imagelogo= (ImageView) findViewById(R.id.imagelogo);
	      
	      // Both are created before the database task starts, because login and the poll timer
	      // read them.
	      comunicador= new Comunicador(this);
	      pantalla= new Pantalla(this);
	      
	      loged= false;

	      // Opens the local screen cache off the UI thread behind a non-cancelable dialog.
	      Database_open_task task= new Database_open_task();
	      task.execute(0);
	      
	      lp_def= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	      
	      // Restores the last user and company; the password is prefilled only when savepass is
	      // set, and SendLogin stores an empty one otherwise.
	      SharedPreferences prefs= getSharedPreferences("Preferences", MODE_PRIVATE);

	      ((EditText) findViewById(R.id.editUser)).setText(prefs.getString("username", "admin"));
	      ((EditText) findViewById(R.id.editEmpresa)).setText(prefs.getString("empresa", ""));
	      if (prefs.getBoolean("savepass", false))
	            ((EditText) findViewById(R.id.editPassword)).setText(prefs.getString("passw", ""));

	      	
	      	// Settings open on their own only when both address sets are incomplete: an external
	      	// address with a non-zero port is enough; otherwise the internal address, its port and
	      	// the group must all be set.
	      	if ( (prefs.getString("ip_ext","").equals(""))
	      			|| prefs.getInt("port_ext",0) ==0 ) {
	      		if (
	      				(prefs.getString("ip_int","").equals(""))
		      			|| prefs.getInt("port_int",0)==0
		      			|| prefs.getString("grup","").equals("") ) {


					  open_settings();
				}
			}




	      Button button_login= (Button) findViewById(R.id.buttonLogin);
	      
	      // Each tap starts a new Control_Login, since an AsyncTask instance can be executed only
	      // once.
	      button_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Control_Login control_login= new Control_Login();
				control_login.execute(0);
			}
	    	  
	      });
	      

			// Keeps the keyboard hidden when the login form first appears.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			interroga_missatges= new Timer("interroga_missatges");
			// First runs at once, then every 30000 ms; it asks the server only when the model has
			// at least 24 fields and field 24 (index 23) was built into the current screen, and
			// control_pass_dades drops the tick while a request is running.
			interroga_missatges.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Camp camp;
					if (pantalla!=null && pantalla.camp_list!=null && pantalla.camp_list.size()>23) {
						camp= pantalla.camp_list.get(23);
						if (camp.graph) {

							control_pass_dades(24);
						}
					}
				}
			}, 0, 30000);
	   }
	 

	   @Override
	   public void onDestroy() {

		  Log.e("State","onDestroy");
		  // Shutdown order: stop the poll timer so no new request starts, close the socket, close
		  // the database, then cancel any running request.
		  interroga_missatges.cancel();
		  try {
			  if (comunicador !=null && comunicador.socket !=null) comunicador.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		  if (db_helper!=null) db_helper.close();
		  
		if (controlador!=null) {
			controlador.cancel(true);
		}
		  
		  super.onDestroy();
	   }

	@Override
	protected void onResume() {
		super.onResume();
		app_is_active= true;
	}

	@Override
	protected void onPause() {
		app_is_active= false;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a logged-in session and a socket, a first back press is sent to the server as
			// field 12 and the key is consumed; held repeats and the logged-out case fall through
			// to the shutdown branch.
			if (event.getRepeatCount() == 0 && loged && comunicador.socket!=null) {

				control_pass_dades(12);
			} else {
				// Same cleanup as onDestroy, done before finish.
				interroga_missatges.cancel();
				try {
					if (comunicador !=null && comunicador.socket !=null) comunicador.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (db_helper!=null) db_helper.close();

				if (controlador!=null) {
					controlador.cancel(true);
				}
				finish();
			}
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0 && loged && comunicador.socket!=null) {
			// Calls onPause directly, which sets app_is_active false so message alerts become
			// notifications, and consumes the key.
			onPause();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 10 and 20 are the values onOptionsItemSelected switches on; the order values put
		// Settings first.
		menu.add(0, 10, 10, "Settings")
			.setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, 20, 20, "Cerrar")
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 10:
				open_settings();
				return true;
			case 20:
				mclose();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens Settings; onCreate also calls this when no server address is configured.
	 */
	private void open_settings() {
		Intent i = new Intent(Main.this, Settings.class);	
		startActivity(i);
	}

	private void mclose() {
		finish();
	}

	/**
	 * Starts a fresh Controlador for field ncamp because a finished AsyncTask cannot be executed
	 * again. The timer thread and UI callbacks both call this, hence synchronized. The result
	 * tells the caller whether a request was started.
	 */
	public synchronized boolean control_pass_dades(int ncamp) {
		// only one request at a time; before login there is no controller yet
		if (controlador!=null && !controlador.inprogress) {
			controlador= new Controlador();
			controlador.execute(ncamp);
			return true;
		}
		return false;
	}
	

	/**
	 * Opens the DBHelper in the background and shows a blocking dialog until it returns.
	 */
	public class Database_open_task extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog pdialog;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Assigns the shared field from the worker thread; the controller reads
			// db_helper.myDataBase only after login.
			db_helper= new DBHelper(Main.this, Main.this);
			db_helper.open();
			return 0;
		}
		
		@Override
		protected void onPreExecute() {
		
			runOnUiThread( new Runnable(){
				@Override
				public void run() {

					pdialog= new ProgressDialog(Main.this);
					pdialog.setTitle("Cargando Base de Datos");
					pdialog.setMessage("Cargando Pantallas...");
					pdialog.setCancelable(false);
					pdialog.show();
				}
			});
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog was created in onPreExecute, which runs before this.
			if (pdialog.isShowing()) {
				runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
							pdialog.dismiss();
					}
				});
			}
		}
	}


	/**
	 * Logs in, then builds and shows the first screen. construccio_pantalla is called directly on
	 * this worker thread rather than through execute, so its posted view work queues ahead of the
	 * posts made here.
	 */
	public class Control_Login extends AsyncTask<Integer, Integer, Integer> {
		
		ProgressDialog pdialog;

		int error;
		
		@Override
		protected Integer doInBackground(Integer... params) {

			// Zero means success; other codes come from initDesor or initDaps, or are set in
			// SendLogin (3 for an unexpected first screen, 6 and 7 for an initial-error reply).
			error = SendLogin();

			if (error==0) {
				
				pantalla.dattopant(comunicador.tipdat);

				loged= true;
				// Created but not executed: it becomes the controller that control_pass_dades
				// later replaces, and inprogress false lets the first request through.
				controlador= new Controlador();
				controlador.inprogress= false;

					try {
						// Builds the first screen on this thread; any exception is only printed,
						// and the posts below still run.
						controlador.construccio_pantalla();
					} catch (Exception e) {
					
						e.printStackTrace();
					}

					// Queued after the createview and layout posts made by construccio_pantalla,
					// so values go into views that already exist.
					runOnUiThread( new Runnable() {
						
						@Override
						public void run() {
							controlador.reload_graphpant();
						}
					});

					// after the progress dialog that carrega_pant may have asked for, so it is dismissed
					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							// Called directly to hide the progress bar and clear inprogress, since
							// this controller never went through execute.
							controlador.onPostExecute(0);
						}
					});

					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							// Shows the root chosen by the layout builder again, after the refresh
							// above.
							setContentView(active_view);
						}
					});


					// Each tap swaps active_view and back_view and shows the new active one.
					ImageView button_back = (ImageView)findViewById(R.id.back_button);
					button_back.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							View aux;
							aux = active_view;
							active_view= back_view;
							back_view= aux;

							runOnUiThread( new Runnable() {

								@Override
								public void run() {
									setContentView(active_view);
								}
							});
						}

					});

					// A long press on the logo shows the info panel; returning false leaves the
					// press unconsumed.
					ImageView button_info = (ImageView)findViewById(R.id.imagelogo);
					button_info.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
					
							runOnUiThread( new Runnable() {
								
								@Override
								public void run() {
									
									infodialog.setContentView(info_view);
									infodialog.setCancelable(true);
									infodialog.setCanceledOnTouchOutside(true);
									infodialog.show();			
									infodialog.setTitle("Info");
								
								}
							});
					
							return false;
						}
					});
				
				
				
				}
				else {
					// Failure path: turns the error code into a message in a dialog.
					runOnUiThread( new Runnable() {

						@Override
						public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						String msg= new String();

							// Codes 6 and 7 append the text the server put in field 1 (index 0),
							// which SendLogin loaded with dattopant; a code outside 1 to 7 leaves
							// the message empty.
							switch (error) {

							case 1:
								msg= "No se ha podido realizar la conexion";
									break;
							case 2:
								msg= "No se ha podido establecer la conexion con el servidor (1) ";
									break;
							case 3:
								msg= "Respuesta no esperada del servidor";
									break;
							case 4:
								msg= "Respuesta no esperada del servidor";
									break;
							case 5:
								msg= "No se ha podido establecer la conexion con el servidor (2) ";
									break;
							case 6:
								msg= "Respuesta del servidor (1):\n" + pantalla.camp_list.get(0).contingut;
									break;
							case 7:
								msg= "Respuesta del servidor (2):\n" + pantalla.camp_list.get(0).contingut;
									break;

							}
						builder.setMessage(msg)
	               		   .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
	                   			public void onClick(DialogInterface dialog, int id) {
	           						
	                   				dialog.dismiss();
	    						}
	    					});
	           		AlertDialog mDialog = builder.create();
	           		mDialog.show();
						}
					});
				}
				
				return null;
		}
		
		@Override
		protected void onPreExecute() {
		
			// Shows the spinner in place of the logo and a non-cancelable dialog until
			// onPostExecute.
			runOnUiThread( new Runnable(){
				@Override
				public void run() {
			
					progresbar.setVisibility(ProgressBar.VISIBLE);
					imagelogo.setVisibility(ImageView.INVISIBLE);

					pdialog= new ProgressDialog(Main.this);
					pdialog.setTitle("Conectando");
					pdialog.setMessage("Login...");
					pdialog.setCancelable(false);
					pdialog.show();
				}
			});
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progresbar.incrementProgressBy(10);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs after doInBackground whether the login succeeded or not, restoring the logo and
			// closing the dialog.
			progresbar.setVisibility(ProgressBar.INVISIBLE);
			imagelogo.setVisibility(ImageView.VISIBLE);
			
			runOnUiThread( new Runnable() {
				
				@Override
				public void run() {
					pdialog.dismiss();
				}
					
			});
		}
		
		/**
		 * Runs the two-step login handshake and returns 0 or an error code; each failing branch
		 * closes the socket before returning.
		 */
		private int SendLogin() {
		  
			SharedPreferences prefs= getSharedPreferences("Preferences", MODE_PRIVATE);
			String NOM;
			int error;
			
		    NOM = "Login";
		    
		    Log.i(NOM,"init Login");
		    
		    // Language and decimal preferences are read here, so changes made in Settings apply at
		    // the next login.
		    idioma= "" + prefs.getString("idioma", "Es");
		    decimal_separator= !prefs.getBoolean("dec_sep", true);	// Settings: dec_sep true is the comma
		    
		    // First step: sends user, password, company and language as char arrays taken from the
		    // form.
		    error = comunicador.initDesor(((EditText) findViewById(R.id.editUser)).getText().toString().toCharArray(),
									((EditText) findViewById(R.id.editPassword)).getText().toString().toCharArray(),
									((EditText) findViewById(R.id.editEmpresa)).getText().toString().toCharArray(),
									idioma.toCharArray());
		    if ( error!= 0) {
		    	if (comunicador.socket!=null) {
		    		try {
						comunicador.socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		    } else {
			    // A zero return can still carry an initial-error action; the reply is loaded into
			    // the model so the dialog can show field 1, and the code becomes 6.
			    if (comunicador.tipdat.accio==Tipdat.T_ACCIO.ERROR_INICIAL ) {// error
			    	if (comunicador.socket!=null) {
			    		try {
							comunicador.socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				
			    	pantalla.dattopant(comunicador.tipdat);
			    	error= 6;
			    	
			    } else {
			    	pantalla.dattopant(comunicador.tipdat);
				    // The first reply must name the expected initial screen code; any other code
				    // closes the socket and yields 3.
				    if (!pantalla.codpant.equals("DGPINI  01")) { //valida el resultat del login
				    	
				    	if (comunicador.socket!=null) {
				    		try {
								comunicador.socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
				 
				    	error= 3;
				    } else {
				    	// Second step, run against the model just loaded; a non-zero result is
				    	// returned unchanged, and an initial-error reply after it yields 7.
				    	error= comunicador.initDaps(pantalla);
				    	if ( error!= 0) {
				    		if (comunicador.socket!=null) {
					    		try {
									comunicador.socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
				    	} else {
				     		
		  			    	if (comunicador.tipdat.accio==Tipdat.T_ACCIO.ERROR_INICIAL ) {// error
		  			    		if (comunicador.socket!=null) {
		  			    			try {
	  									comunicador.socket.close();
	  								} catch (IOException e) {
	  									e.printStackTrace();
	  								}
	  							}
		  			    		pantalla.dattopant(comunicador.tipdat);
		   			    		error= 7;
		   			    		
		  			    	} else {
		  			    	
		  			    		// Credentials are saved only after both steps succeed; commit
		  			    		// writes synchronously on this worker thread.
		  			    		SharedPreferences.Editor editor= prefs.edit();
		  			    		editor.putString("username", ((EditText) findViewById(R.id.editUser)).getText().toString());
		  			    		editor.putString("empresa", ((EditText) findViewById(R.id.editEmpresa)).getText().toString());
		  			    		if (prefs.getBoolean("savepass", false)) editor.putString("passw", ((EditText) findViewById(R.id.editPassword)).getText().toString());
		  				    	else editor.putString("passw", "");
		  				    	editor.commit();
					
								Log.i(NOM,"End Login");

		  				    		// enable keep alive on the socket
		  				    		comunicador.keepalive= new Thread(new Runnable() {
		  				 	  		    
		  				    	        public void run() {
		  				    	        	try {

		  				    					// Runs on its own short-lived thread; any exception
		  				    					// is printed and ignored.
		  				    					if (comunicador.socket!=null) comunicador.socket.setKeepAlive(true);

		  				    				  } catch (IOException e) {
		  				    				     System.out.print(""+e);
		  				    				  }
		  				    				  catch (Exception e) {
		  				    					  		System.out.print(""+e);
		  				    				  }
		  				    	        }
		  				     		});
		  				    		comunicador.keepalive.start();
		  				    	
								// Loads the final reply into the model; Control_Login loads it
								// again before building the screen.
								pantalla.dattopant(comunicador.tipdat);
								
								error = 0;
								
		    				 }
		    			}
				    }
			    }
		    			 
		    	
	        }
		  
		    return error;
		  
	   }

	}
	
	/**
	 * Null until login; replaced on each control_pass_dades call, and its inprogress flag gates
	 * new requests.
	 */
	Controlador controlador;

	/**
	 * One request to the server: collects edited values, sends them tagged with a field number,
	 * and rebuilds or refreshes the screen from the reply. It also holds the screen builders that
	 * Control_Login calls directly.
	 */
	public class Controlador extends AsyncTask<Integer, Integer, Integer> {
		
		ProgressDialog pdialog;
		/**
		 * Set in onPreExecute and cleared in onPostExecute; control_pass_dades refuses to start
		 * while it is true.
		 */
		boolean inprogress;
	
		@Override
		protected Integer doInBackground(Integer... prm) {

			// A socket that is closed or not connected shows a dialog whose only button finishes
			// the activity, and nothing is sent.
			if (comunicador.socket.isClosed() || !comunicador.socket.isConnected() ) {
				Main.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						AlertDialog.Builder bad= new AlertDialog.Builder(Main.this);
						bad.setTitle("Desconectado");
						bad.setMessage("Se ha cortado la conexion");
						bad.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
					
								mclose();
							}
						});
						AlertDialog ad= bad.create();
						ad.show();
					}
				});
			} else {
			
				// prm[0] is the field number given to control_pass_dades.
				pass_dades(prm[0]);
			
			}
			return 0;
		}
		
		@Override
		protected void onPreExecute() {
			inprogress = true;
		
			Main.this.runOnUiThread( new Runnable(){
				@Override
				public void run() {

					progresbar.setVisibility(ProgressBar.VISIBLE);
					imagelogo.setVisibility(ImageView.INVISIBLE);
				}
			});
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Each progress report, published by carrega_pant before a screen download, opens a
			// new blocking dialog; onPostExecute dismisses the one last stored in pdialog.
			Main.this.runOnUiThread( new Runnable(){
				@Override
				public void run() {
				
					progresbar.incrementProgressBy(10);

					pdialog= new ProgressDialog(Main.this);
					pdialog.setTitle("Descargando");
					pdialog.setMessage("Actualizando pantalla...");
					pdialog.setCancelable(false);
					pdialog.show();					
				}
			});
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after the request, also when pass_dades returned early.
			Main.this.runOnUiThread( new Runnable(){
				@Override
				public void run() {
					
					progresbar.setVisibility(ProgressBar.INVISIBLE);
					imagelogo.setVisibility(ImageView.VISIBLE);
				}
			});

			if ( pdialog!=null && pdialog.isShowing() ) {
				Main.this.runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						pdialog.dismiss();
					}
				});				
			}
			// Cleared last, so a new request can start only after the UI has been reset.
			inprogress= false;
		}
		
		/**
		 * Copies values from the views into each Camp, sends them and applies the reply. Fields
		 * are checked in list order, and the first visible editable field that fails isValid gets
		 * focus and stops the request before anything is sent.
		 */
		private void pass_dades(int ncamp) {
			
			Camp camp;
			
				for (Iterator<Camp> iterator= pantalla.camp_list.iterator(); iterator.hasNext();) {
					camp= iterator.next();

					// Fields without a view are not on screen and keep their current content.
					if (camp.objview==null) continue;

					if (camp.tipo== 'C') {
						
						// Hidden fields are copied even when invalid.
						if (camp.isValid() || camp.atribut1==ATRIBUTO_1.NOVISIBLE ) {
						
							switch (camp.conten) {
							
							case 'T':
							case 'E':
							case 'X':
							case 'C':
			
								camp.contingut= "" + ((EditTextRask) camp.objview).obj.getText();
								break;

							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
					
								// Numeric fields: empty text becomes 0, and every comma becomes a
								// dot, so 12,5 is sent as 12.5.
								String text= "" + ((EditTextRask) camp.objview).obj.getText();
								if (text.equals("")) 
									camp.contingut= "0";
								else {
									if (!decimal_separator);
									camp.contingut= text.replaceAll("[,]",".");
								}
								break;

							case 'F':
							case 'A':
								camp.contingut= "" + ((EditTextRask) camp.objview).obj.getText();
								break;

							case '0':
				
								// Integer fields are read from an EditTextRask_Integer; empty text
								// becomes 0.
								text= "" + ((EditTextRask_Integer) camp.objview).obj.getEditableText().toString();
					
								if (text.equals("")) 
									camp.contingut= "0";
								else 
									camp.contingut= text;
						
								break;

							default:
								camp.contingut= "" + ((EditTextRask) camp.objview).obj.getText();
							}
						} else {
							// Focus is requested on the UI thread, since this code runs on the
							// worker.
							final View aux= camp.objview;
							Main.this.runOnUiThread( new Runnable() {
						          public void run() {
						        	  aux.requestFocusFromTouch();
						          }
							});
							
							return;
						}
					} else if (camp.tipo== 'X') {
		
						camp.contingut= "" + ((EditTextRask) camp.objview).obj.getText();
					} else if (camp.tipo=='K') {
				
						// Checkbox: checked sends S; unchecked sends N for conten B and a single
						// space otherwise.
						if (((CheckBoxRask) camp.objview).obj.isChecked()) 
							camp.contingut= "S";
						else {
							if (camp.conten=='B') {
								camp.contingut= "N";
							} else {
								camp.contingut= " ";
							}
						}
					}
				}
			
				// Packs the updated model into the transfer buffer before sending.
				pantalla.panttodat(comunicador.tipdat);
				
				if (!comunicador.envia_dades(ncamp)) return;	// the next action finds the socket closed

				// The listed actions leave the screen as it is; a file transfer is saved and the
				// screen that follows is built; any other reply rebuilds the screen if its code
				// changed, or only reloads the values into the existing fields.
				switch (comunicador.tipdat.accio) {

					case '1':
					case '2':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
					case 'A':
					case 'z':
						break;

					case Tipdat.T_ACCIO.REBRE_FITXER:
						File file;

						// A failed download is only logged; the exchange goes on with the next
						// message.
						file = baixar_fitxer();
						if (file==null) Log.e("","Error baixar ficher");

						// Acknowledges the transfer and receives the screen that follows the file.
						if (!comunicador.SendMessage(Comunicador.C_TRANS.SK_ENVIA_REB)) return;
						pantalla.dattopant(comunicador.tipdat);
						construccio_pantalla();
						pantalla_displayed= new String(comunicador.tipdat.codpant);
						break;

					default:
						// Same screen code: the views and layout are kept and only the data is
						// reloaded.
						if (!pantalla_displayed.equals(new String(comunicador.tipdat.codpant))) {

							pantalla.dattopant(comunicador.tipdat);
							construccio_pantalla();
							pantalla_displayed= new String(comunicador.tipdat.codpant);
						} else {

							pantalla.reload_dattopant(comunicador.tipdat);
						}
						break;
				}
				
				// Refreshes the views from the model for both rebuilt and reloaded screens.
				Main.this.runOnUiThread( new Runnable(){
					@Override
					public void run() {
						
						reload_graphpant();
					}
				});				

				// When field 10 is sent on a grid screen whose field 10 (index 9) is an
				// ImageButtonRask, the two roots are swapped, as the back arrow does.
				if (ncamp==10 && pantalla.hasgrid && pantalla.camp_list.get(9).objview!=null 
															&& pantalla.camp_list.get(9).objview.getClass()==ImageButtonRask.class ) {
					View aux= active_view;
					active_view= back_view;
					back_view= aux;
					Main.this.runOnUiThread( new Runnable(){
						@Override
						public void run() {
							setContentView(active_view);
						}
					});
				}
		}
		
		/**
		 * Prepares the views of pantalla.codpant in the current language. It checks or refills the
		 * local cache, copies each stored row into its Camp, queues createview for it, links the
		 * tab order and queues the suitable layout builder. It runs on a worker thread, so all
		 * view work is posted to the UI thread in that order.
		 */
		private void construccio_pantalla() {
		  	
	    	String[] cols= {"_id", "p_idi", "p_npant", "p_ver", "p_codi", "p_etiq", "p_posx1", "p_posy1", "p_posx2", "p_posy2", "p_posetq",
	    					"p_tipo", "p_conten", "p_signo", "p_numdig", "p_edit", "p_ctrl", "p_tab", "p_pest"};
			// Query arguments: the screen code and the language, matching p_npant and p_idi.
			String[] args= new String[2];

			args[0]= new String(pantalla.codpant);
			args[1]= idioma;

			// Reset before the rows are read; any row of tipo S sets it again.
			pantalla.hasgrid= false;
					
			//Verifica la versió i que no hagi canviat de checksum
			String[] cols0= {"_id", "vp_npant", "vp_ver", "vp_chks"};
			String[] args0= {pantalla.codpant};

			Cursor cursor0= db_helper.myDataBase.query("checksum", cols0, "vp_npant = ?", args0, null, null, null);

			// No checksum row for this screen: its cached rows are deleted, so the description is
			// downloaded again below.
			if (cursor0.getCount()==0 ) {
				borra_pant();

			} else {

				int checksum = 0;
				int ver = 0;

				try {
					// Version and checksum arrive as text bytes; a value that fails to parse stays
					// 0 and is compared as 0.
					checksum= Integer.parseInt(new String(comunicador.tipdat.chks, "ISO-8859-1"));

					ver= Integer.parseInt(new String(comunicador.tipdat.ver, "ISO-8859-1"));

				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				cursor0.moveToNext();

				// A change in either value drops the cached rows for every language of the screen,
				// since borra_pant filters by screen code only.
				if ( checksum!=cursor0.getInt(cursor0.getColumnIndex("vp_chks")) ||  ver!=cursor0.getInt(cursor0.getColumnIndex("vp_ver")) ) {
					borra_pant();
				}

			}
			cursor0.close();


			//Lectura descripció de la pantalla
			Cursor cursor= db_helper.myDataBase.query("pantallas", cols, "p_npant = ?"+"AND p_idi = ?", args, null, null, "p_codi");
			
			// Empty cache: downloads the description, which inserts the rows and a new checksum,
			// then queries again.
			if (cursor.getCount()==0) {

				cursor.close();
				carrega_pant();
				cursor= db_helper.myDataBase.query("pantallas", cols, "p_npant = ?"+"AND p_idi = ?", args, null, null, "p_codi");
			}

			if (cursor.getCount()!=0) {
				// The cursor starts before the first row, so moving before each read visits every
				// row and stops after the last one.
				while(!cursor.isLast()) {
				
					cursor.moveToNext();
				
					// p_codi is 1-based and camp_list 0-based: field 5 is stored at index 4.
					final Camp camp= pantalla.camp_list.get(cursor.getInt(cursor.getColumnIndex("p_codi"))-1);
					camp.codi= cursor.getInt(cursor.getColumnIndex("p_codi"));
					camp.etiq= cursor.getString(cursor.getColumnIndex("p_etiq")).toCharArray();
					camp.posx1= cursor.getInt(cursor.getColumnIndex("p_posx1"));
					camp.posy1= cursor.getInt(cursor.getColumnIndex("p_posy1"));
					camp.posx2= cursor.getInt(cursor.getColumnIndex("p_posx2"));
					camp.posy2= cursor.getInt(cursor.getColumnIndex("p_posy2"));
					// Single-character columns are read as blobs, and their first byte is taken as
					// the char.
					camp.posetq= (char) cursor.getBlob(cursor.getColumnIndex("p_posetq"))[0];
					camp.tipo= (char) cursor.getBlob(cursor.getColumnIndex("p_tipo"))[0];
					if (camp.tipo=='S') pantalla.hasgrid= true;	// read below, before the posted createview runs
					camp.conten= (char) cursor.getBlob(cursor.getColumnIndex("p_conten"))[0];
					camp.signo= (char) cursor.getBlob(cursor.getColumnIndex("p_signo"))[0];
					camp.numdig= cursor.getInt(cursor.getColumnIndex("p_numdig"));
					camp.edit= (char) cursor.getBlob(cursor.getColumnIndex("p_edit"))[0];
					camp.ctrl= cursor.getInt(cursor.getColumnIndex("p_ctrl"));
					camp.tab= cursor.getInt(cursor.getColumnIndex("p_tab"));
					camp.pest= cursor.getInt(cursor.getColumnIndex("p_pest"));

					// Marks the field as built; the poll timer checks this flag on field 24.
					camp.graph=true;

					// Posted per field; these run before the layout builder posted below, so every
					// view exists when it is placed.
					Main.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pantalla.createview(camp.codi, Main.this);
						}
					});
				}
			}
			
			//Definició tabulació
			cursor.close();
			// Only fields with a non-zero p_tab join the chain, in p_tab order: tabs 1, 2 and 3 on
			// fields 5, 9 and 7 link 5 to 9 to 7 forward, with prev links back.
			cursor= db_helper.myDataBase.query("pantallas", new String[] {"p_codi", "p_tab"}, "p_npant = ? AND p_idi = ? AND p_tab != 0", args, null, null, "p_tab ASC");
			
			if (cursor.getCount()!=0) {
				Camp camp;
				cursor.moveToNext();
				Camp anterior= pantalla.camp_list.get(cursor.getInt(cursor.getColumnIndex("p_codi"))-1);
				while(!cursor.isLast()) {
					cursor.moveToNext();
					camp= pantalla.camp_list.get(cursor.getInt(cursor.getColumnIndex("p_codi"))-1);
					anterior.next_tab= camp;
					camp.prev_tab= anterior;
					anterior= camp;
				}
			}

			cursor.close();

			// Three screen-code prefixes have their own builders; other grid screens use
			// estruc_grid when the ver_pant preference is on, and all remaining screens use
			// estruc_grid_old.
			if ( pantalla.codpant.startsWith("dmis0004") ) {
				Main.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						estruc_missatgeria_alert();
					}
				});
			} else if ( pantalla.codpant.startsWith("dgmenua") ) {
					Main.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							estruc_menu();
						}
					});
			} else if ( pantalla.codpant.startsWith("calend1") ) {
					Main.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							estruc_calendario();
						}
					});
			} else if ( pantalla.hasgrid ) {
				Main.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if ( getSharedPreferences("Preferences", MODE_PRIVATE).getBoolean("ver_pant", false) )
							estruc_grid();
						else
							estruc_grid_old();
					}
				});
			} else {
				Main.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						estruc_grid_old();
					}
				});
			}

			// Recorded here as well, because Control_Login calls this without going through
			// pass_dades.
			pantalla_displayed= new String(pantalla.codpant);

		}

		/**
		 * Grid layout driven by the def_pant_grid preference. It builds a single root from that
		 * definition, puts the grid rows and header into the first grid block, and sorts the
		 * fields into the info panel, toolbar, header bar and tabbed form blocks. With one root,
		 * back_view equals active_view.
		 */
		private void estruc_grid() {
			info_view= new LinearLayout(Main.this);
			info_view.setOrientation(LinearLayout.VERTICAL);
			info_view.setBackgroundColor(Color.rgb(150, 150, 150));
			LinearLayout.LayoutParams lp;

			ArrayList<ViewGroup> blocklist= new ArrayList<ViewGroup>();
			ArrayList<ViewGroup> headerlist= new ArrayList<ViewGroup>();
			ArrayList<ViewGroup> gridlist= new ArrayList<ViewGroup>();

			ll1= new LinearLayout(Main.this);
			String pantdef= getSharedPreferences("Preferences", MODE_PRIVATE).getString("def_pant_grid", "v2Hv2GB");
			
			// The definition must yield at least one block, one header bar and one grid, because
			// the code below reads index 0 of each list.
			estruc_pant(pantdef, blocklist, headerlist, gridlist, ll1);
			
			// The grid block holds headerfix at 0 and a HorizontalScrollView at 1; the scroller
			// holds a vertical table whose child 0 is a ScrollView around the row list, and the
			// rows go into that innermost list.
			if (pantalla.gridLayout!=null) {
				((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) 
						gridlist.get(0).getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(0)).addView(pantalla.gridLayout);
			}
			// The header row goes at the top of the table, outside the vertical ScrollView, so it
			// scrolls sideways with the rows but stays in place vertically.
			if (pantalla.headergridLayout!=null) {
				((LinearLayout) ((ViewGroup)((ViewGroup) 
						gridlist.get(0).getChildAt(1)).getChildAt(0))).addView(pantalla.headergridLayout, 0);	
			}

			((LinearLayout) gridlist.get(0).getChildAt(0)).setBackgroundColor(Color.rgb(0, 153, 206));

			// APLICOM ETIQUETA ESTAT
			if (pantalla.camp_list.get(3).objview!=null) {
				// Field 4 (index 3) is the status label; here it is inserted as child 1 of the
				// root.
				TextView estat= (TextView) pantalla.camp_list.get(3).objview;
				estat.setPadding(0, 0, (int) (10*getResources().getDisplayMetrics().density), (int) (2*getResources().getDisplayMetrics().density));
				ll1.addView(estat, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			((View) headerlist.get(0).getParent()).setBackgroundColor(Color.rgb(0, 153, 206));

			// Fields that come before any tab page go into this flow layout.
			lp= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			FlowLayout pestList= new FlowLayout(Main.this);
			blocklist.get(0).addView(pestList, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			String[] cols= {"_id", "p_idi", "p_npant", "p_ver", "p_codi", "p_etiq", "p_posx1", "p_posy1", "p_posx2", "p_posy2", "p_posetq",
					"p_tipo", "p_conten", "p_signo", "p_numdig", "p_edit", "p_ctrl", "p_tab", "p_pest"};
			
			// Ordered by tab page, then row, then column, so each field arrives after its tab page
			// and in reading order.
			Cursor cursor= db_helper.myDataBase.query("pantallas", cols, "p_npant = ?"+"AND p_idi = ?", new String[] {pantalla.codpant, idioma}, null, null, "p_pest ASC, p_posy1 ASC, p_posx1 ASC");
			
			if (cursor.getCount()!=0) {

				while(!cursor.isLast()) {

					cursor.moveToNext();
					Camp camp= pantalla.camp_list.get(cursor.getInt(cursor.getColumnIndex("p_codi"))-1);

					if (camp.objview!=null) {

						if (camp.codi==2 || camp.codi==3 || camp.codi==19 || camp.codi==20) {

							info_view.addView(camp.objview);

						} else if (camp.codi==17 || camp.codi==32 || (camp.codi<=48 && camp.codi>=39)) {

							// Toolbar fields 17, 32 and 39 to 48 are flagged as grid buttons.
							// Fields 39 and 42 are only flagged; 17 is restyled and inserted at
							// position 2 of the toolbar, or at its end when it has fewer children;
							// the rest are appended.
							camp.grid= true;
							camp.buttongrid= true;

							if (camp.codi==42 || camp.codi==39) {

							} else if (camp.codi==17) {

								((EditTextRask) camp.objview).etiq.setVisibility(TextView.GONE);
								// The minimum height below works out to 15 dp twice plus 20 dp, 50
								// dp in all.
								camp.objview.setPadding(2, 2, 2, 2);
								((EditTextRask) camp.objview).obj.setPadding(2, 2, 2, 2);
								((EditTextRask) camp.objview).obj.setMinimumHeight((int) (15*getResources().getDisplayMetrics().density * 2 + 20*getResources().getDisplayMetrics().density));
								((EditTextRask) camp.objview).obj.setGravity(Gravity.CENTER);
								((EditTextRask) camp.objview).setGravity(Gravity.TOP);
								((LinearLayout) gridlist.get(0).getChildAt(0)).addView(camp.objview, (2<((LinearLayout) gridlist.get(0).getChildAt(0)).getChildCount() ? 2 : ((LinearLayout) gridlist.get(0).getChildAt(0)).getChildCount()));
							} else {

								((LinearLayout) gridlist.get(0).getChildAt(0)).addView(camp.objview);
							}

						} else if (camp.tipo=='S' || camp.tipo=='I') {

							// Header and row fields are only flagged; their views live in
							// gridLayout and headergridLayout.
							camp.grid= true;

							if (camp.tipo=='S') camp.headergrid= true;


						} else if (camp.tipo=='H' && camp.conten=='S') {

							// Header-bar fields with conten S go into the header bar, except field
							// 12.
							if (camp.codi!=12 ) {
								camp.headerbtool= true;
								headerlist.get(0).addView(camp.objview, new ViewGroup.LayoutParams(lp));
							}

						} else if (camp.tipo=='H' && (camp.conten=='T' || camp.conten=='I' || camp.conten=='Y' || camp.codi==12)) {

							// Other header fields are flagged but not placed.
							camp.headerbtool= true;

						} else if (camp.codi==4 ) {
						} else {

							// A tipo N field is a tab page: its view goes into the block, and its
							// body receives the following fields until the next page.
							if (camp.tipo=='N') {
								blocklist.get(0).addView(camp.objview, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								pestList= ((PestanyaRask) camp.objview).body;
							} else {
								pestList.addView(camp.objview);
							}
						}
					}
				}
			}

			cursor.close();

			// The builder itself runs on the UI thread, so runOnUiThread runs the post at once.
			active_view= ll1;

			Main.this.runOnUiThread( new Runnable(){
				@Override
				public void run() {
					setContentView(active_view);
				}
			});

			back_view= ll1;
		}
		
		/**
		 * Two-root layout: ll1 holds the header bar and the form block, ll2 holds the grid alone,
		 * and the back arrow switches between them.
		 */
		private void estruc_grid_old() {
			info_view= new LinearLayout(Main.this);
			info_view.setOrientation(LinearLayout.VERTICAL);
			info_view.setBackgroundColor(Color.rgb(150, 150, 150));

			ArrayList<ViewGroup> blocklist= new ArrayList<ViewGroup>();
			ArrayList<ViewGroup> headerlist= new ArrayList<ViewGroup>();
			ArrayList<ViewGroup> gridlist= new ArrayList<ViewGroup>();
			
			ll1= new LinearLayout(Main.this);
			ll2= new LinearLayout(Main.this);
			
			// v2HB makes the root vertical with two weighted children: the header bar fills the
			// first, which shrinks to its height, and the scroll block fills the second; h1G gives
			// ll2 one child that holds the grid block.
			estruc_pant("v2HB", blocklist, headerlist, gridlist, ll1);
			estruc_pant("h1G", blocklist, headerlist, gridlist, ll2);
			
			if (pantalla.gridLayout!=null) {
				((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) gridlist.get(0).getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(0)).addView(pantalla.gridLayout);
			}
			if (pantalla.headergridLayout!=null) {
				((LinearLayout) ((ViewGroup)((ViewGroup) 
						gridlist.get(0).getChildAt(1)).getChildAt(0))).addView(pantalla.headergridLayout, 0);	
			}

			((LinearLayout) gridlist.get(0).getChildAt(0)).setBackgroundColor(Color.rgb(0, 153, 206));
			// APLICOM ETIQUETA ESTAT
			if (pantalla.camp_list.get(3).objview!=null) {
				TextView estat= (TextView) pantalla.camp_list.get(3).objview;
				estat.setPadding(0, 0, (int) (10*getResources().getDisplayMetrics().density), (int) (2*getResources().getDisplayMetrics().density));
				// Here the status label goes into the form block rather than into the root.
				blocklist.get(0).addView(estat, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			
			((View) headerlist.get(0).getParent()).setBackgroundColor(Color.rgb(0, 153, 206));
			
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			FlowLayout pestList= new FlowLayout(Main.this);
			blocklist.get(0).addView(pestList, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			String[] cols= {"_id", "p_idi", "p_npant", "p_ver", "p_codi", "p_etiq", "p_posx1", "p_posy1", "p_posx2", "p_posy2", "p_posetq",
							"p_tipo", "p_conten", "p_signo", "p_numdig", "p_edit", "p_ctrl", "p_tab", "p_pest"};
			
			Cursor cursor= db_helper.myDataBase.query("pantallas", cols, "p_npant = ?"+"AND p_idi = ?", new String[] {pantalla.codpant, idioma}, null, null, "p_pest ASC, p_posy1 ASC, p_posx1 ASC");
			
			if (cursor.getCount()!=0) {

				while(!cursor.isLast()) {
					
					cursor.moveToNext();
					Camp camp= pantalla.camp_list.get(cursor.getInt(cursor.getColumnIndex("p_codi"))-1);
					
					if (camp.objview!=null) {

						if (camp.codi==2 || camp.codi==3 || camp.codi==19 || camp.codi==20) {

							info_view.addView(camp.objview);

						} else if (camp.codi==17 || camp.codi==32 || (camp.codi<=48 && camp.codi>=39)) {

							camp.grid= true;
							camp.buttongrid= true;

							if (camp.codi==42 || camp.codi==39) {

							} else if (camp.codi==17) {

								((EditTextRask) camp.objview).etiq.setVisibility(TextView.GONE);
								camp.objview.setPadding(2, 2, 2, 2);
								((EditTextRask) camp.objview).obj.setPadding(2, 2, 2, 2);
								((EditTextRask) camp.objview).obj.setMinimumHeight((int) (15*getResources().getDisplayMetrics().density * 2 + 20*getResources().getDisplayMetrics().density));
								((EditTextRask) camp.objview).obj.setGravity(Gravity.CENTER);
								((EditTextRask) camp.objview).setGravity(Gravity.TOP);
								((LinearLayout) gridlist.get(0).getChildAt(0)).addView(camp.objview, (2<((LinearLayout) gridlist.get(0).getChildAt(0)).getChildCount() ? 2 : ((LinearLayout) gridlist.get(0).getChildAt(0)).getChildCount()));
							} else {
								((LinearLayout) gridlist.get(0).getChildAt(0)).addView(camp.objview);
							}

						} else if (camp.tipo=='S' || camp.tipo=='I') {

							camp.grid= true;

							if (camp.tipo=='S') camp.headergrid= true;


						} else if (camp.tipo=='H' && camp.conten=='S') {

							if (camp.codi!=12) {
								camp.headerbtool= true;
								headerlist.get(0).addView(camp.objview, new ViewGroup.LayoutParams(lp));
							}

						} else if (camp.tipo=='H' && (camp.conten=='T' || camp.conten=='I' || camp.conten=='Y' || camp.codi==12)) {

							camp.headerbtool= true;

						} else if (camp.codi==4 ) {
						} else {

							if (camp.tipo=='N') {
								blocklist.get(0).addView(camp.objview, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								pestList= ((PestanyaRask) camp.objview).body;
							} else {
								pestList.addView(camp.objview);
							}
						}
					}
				}
			}
			
			cursor.close();
			
			// Screens whose code starts with dgsel start on the grid with the form behind it;
			// other screens with grid rows start on the form with the grid behind; with no grid,
			// both roots are ll1.
			if (pantalla.codpant.startsWith("dgsel")) {
				active_view= ll2;
				back_view= ll1;
				Main.this.runOnUiThread( new Runnable(){
					@Override
					public void run() {
						setContentView(active_view);
					}
				});
			} else if (pantalla.gridLayout!=null) {
				active_view= ll1;
				back_view= ll2;
				Main.this.runOnUiThread( new Runnable(){
					@Override
					public void run() {
						setContentView(active_view);
					}
				});
			} else {
				active_view= ll1;
				back_view= ll1;
				Main.this.runOnUiThread( new Runnable(){
					@Override
					public void run() {
						setContentView(active_view);
					}
				});
			}
		}
		
		/**
		 * Single-root form without a grid block: fields are sorted as in the grid builders, but
		 * toolbar buttons are flagged and not placed.
		 */
		private void estruc_no_grid() {
			info_view= new LinearLayout(Main.this);
			info_view.setOrientation(LinearLayout.VERTICAL);
			info_view.setBackgroundColor(Color.rgb(150, 150, 150));
			
			ArrayList<ViewGroup> blocklist= new ArrayList<ViewGroup>();
			ArrayList<ViewGroup> headerlist= new ArrayList<ViewGroup>();
			ArrayList<ViewGroup> gridlist= new ArrayList<ViewGroup>();
			
			ll1= new LinearLayout(Main.this);
			
			estruc_pant("v2HB", blocklist, headerlist, gridlist, ll1);
			
			// APLICOM ETIQUETA ESTAT
			if (pantalla.camp_list.get(3).objview!=null) {
				TextView estat= (TextView) pantalla.camp_list.get(3).objview;
				estat.setPadding(0, 0, (int) (10*getResources().getDisplayMetrics().density), (int) (2*getResources().getDisplayMetrics().density));
				blocklist.get(0).addView(estat, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			FlowLayout pestList= new FlowLayout(Main.this);
			blocklist.get(0).addView(pestList, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			String[] cols= {"_id", "p_idi", "p_npant", "p_ver", "p_codi", "p_etiq", "p_posx1", "p_posy1", "p_posx2", "p_posy2", "p_posetq",
					"p_tipo", "p_conten", "p_signo", "p_numdig", "p_edit", "p_ctrl", "p_tab", "p_pest"};
			
			Cursor cursor= db_helper.myDataBase.query("pantallas", cols, "p_npant = ?"+"AND p_idi = ?", new String[] {pantalla.codpant, idioma}, null, null, "p_pest ASC, p_posy1 ASC, p_posx1 ASC");

			if (cursor.getCount()!=0) {
				while(!cursor.isLast()) {
					cursor.moveToNext();
					Camp camp= pantalla.camp_list.get(cursor.getInt(cursor.getColumnIndex("p_codi"))-1);
					if (camp.objview!=null) {
						if (camp.codi==2 || camp.codi==3 || camp.codi==19 || camp.codi==20) {
							info_view.addView(camp.objview);
						} else if (camp.codi==17 || camp.codi==32 || (camp.codi<=48 && camp.codi>=39)) {
							camp.grid= true;
							camp.buttongrid= true;
						} else if (camp.tipo=='S' || camp.tipo=='I') {
							camp.grid= true;
							if (camp.tipo=='S') camp.headergrid= true;
						} else if (camp.tipo=='H' && camp.conten=='S') {
							if (camp.codi!=12) {
								camp.headerbtool= true;
								headerlist.get(0).addView(camp.objview, new ViewGroup.LayoutParams(lp));
							}
						} else if (camp.tipo=='H' && (camp.conten=='T' || camp.conten=='I' || camp.conten=='Y'  || camp.codi==12)) {
							camp.headerbtool= true;
						} else if (camp.codi==4 ) {
						} else {
							if (camp.tipo=='N') {
								blocklist.get(0).addView(camp.objview, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								pestList= ((PestanyaRask) camp.objview).body;
							} else 
								pestList.addView(camp.objview);
						}
					}
				}
			}
			cursor.close();
			active_view= ll1;
			Main.this.runOnUiThread( new Runnable(){
				@Override
				public void run() {
					setContentView(active_view);
				}
			});
			
			back_view= ll1;
		}
		
		/**
		 * Lays out tipo M rows in a scrolling list under a toolbar row, taken in camp_list order
		 * rather than database order.
		 */
		private void estruc_menu() {
			ll1= new LinearLayout(Main.this);
			ll2= new LinearLayout(Main.this);
			llH1= new LinearLayout(Main.this);
			llH2= new LinearLayout(Main.this);
			hsvH2= new HorizontalScrollView(Main.this);
			sv1= new ScrollView(Main.this);
			sv2= new ScrollView(Main.this);
			llB1= new LinearLayout(Main.this);
			llB2= new LinearLayout(Main.this);
			info_view= new LinearLayout(Main.this);
			
			ll1.setOrientation(LinearLayout.VERTICAL);
			ll2.setOrientation(LinearLayout.VERTICAL);
			llH1.setOrientation(LinearLayout.HORIZONTAL);
			llH2.setOrientation(LinearLayout.HORIZONTAL);
			llB1.setOrientation(LinearLayout.VERTICAL);
			llB2.setOrientation(LinearLayout.VERTICAL);
			info_view.setOrientation(LinearLayout.VERTICAL);
			info_view.setBackgroundColor(Color.rgb(150, 150, 150));
			ll1.setBackgroundColor(Color.rgb(0, 153, 206));

			sv1.setBackgroundColor(Color.WHITE);
			// 5 dp of padding on three sides of the toolbar row and none at the bottom.
			llH1.setPadding((int) (5*getResources().getDisplayMetrics().density), (int) (5*getResources().getDisplayMetrics().density), 
							(int) (5*getResources().getDisplayMetrics().density), (int) (0*getResources().getDisplayMetrics().density));
			
			ll1.addView(llH1);
			
			ll2.addView(hsvH2);
			hsvH2.addView(llH2);
			
			ll1.addView(sv1);
			ll2.addView(sv2);
			sv1.addView(llB1);
			sv2.addView(llB2);
			
			for (Iterator<Camp> iterator= pantalla.camp_list.iterator(); iterator.hasNext();) {
				Camp camp= iterator.next();
				if (camp.objview!=null) {
					if (camp.tipo=='M') {
						llB1.addView(camp.objview);
					}else if (camp.codi==17 || camp.codi==32 || (camp.codi<=48 && camp.codi>=39)) {
						llH1.addView(camp.objview);
					}else if (camp.codi==2 || camp.codi==3 || camp.codi==19 || camp.codi==20) {
						info_view.addView(camp.objview);
					} 
				}
			}
			// Single root, so the back arrow changes nothing here.
			active_view= ll1;
			back_view= ll1;
			Main.this.runOnUiThread( new Runnable(){
				@Override
				public void run() {
					setContentView(active_view);
				}
			});
		}
		
		/**
		 * Opens a date picker seeded from field 51 (index 50), whose text must hold three numeric
		 * parts as day/month/year. The picker's month is zero-based, hence minus one going in and
		 * plus one coming out.
		 */
		private void estruc_calendario() {
			Main.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String[] date= new String(pantalla.camp_list.get(50).contingut).split("/");
					DatePickerDialog datedialog= new DatePickerDialog(Main.this, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
							((EditTextRask_Date) pantalla.camp_list.get(50).objview).obj.getText().clear();
							((EditTextRask_Date) pantalla.camp_list.get(50).objview).obj.getText().append(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
							// The chosen date is written back as day/month/year without zero
							// padding and sent as field 36.
							control_pass_dades(36);
						}
					}, Integer.parseInt(date[2].trim()), Integer.parseInt(date[1].trim())-1, Integer.parseInt(date[0].trim()));
					datedialog.show();
				}
			});
		
		}
		
		/**
		 * While the activity is in the background, first posts a system notification; then it
		 * queues a non-cancelable dialog whose three buttons answer with fields 5, 12 or 57.
		 */
		private void estruc_missatgeria_alert() {
			if (!app_is_active) {


				// Fixed id, so a new notice replaces the previous one.
				int SIMPLE_NOTIFICATION_ID=15000000;
				NotificationCompat.Builder mBuilder;

				// Sound plays only when sound_notif is on, which is the default.
				if (getSharedPreferences("Preferences", MODE_PRIVATE).getBoolean("sound_notif", true)) {
					mBuilder =
							new NotificationCompat.Builder(Main.this)
									.setSmallIcon(R.drawable.ic_launcher)
									.setContentTitle("Clickgest Mobile")
									.setContentText("Has recibido nuevos mensajes")
									.setAutoCancel(true)
									.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder =
							new NotificationCompat.Builder(Main.this)
									.setSmallIcon(R.drawable.ic_launcher)
									.setContentTitle("Clickgest Mobile")
									.setContentText("Has recibido nuevos mensajes")
									.setAutoCancel(true);
				}

				// Creates an explicit intent for an Activity in your app
				Intent notifyIntent = new Intent(Main.this, Main.class);

				// SINGLE_TOP reuses this activity when it is already on top instead of starting
				// another.
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				PendingIntent intent = PendingIntent.getActivity(Main.this, 0, notifyIntent, 0);

				// Set pending intent to builder
				mBuilder.setContentIntent(intent);


				// Build the Notification and issues it with notification manager.
				mNotificationManager.notify(SIMPLE_NOTIFICATION_ID, mBuilder.getNotification());

			}

			Main.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					AlertDialog.Builder builder= new AlertDialog.Builder(Main.this);
					LinearLayout rl= new LinearLayout(Main.this);

					// Field 55 (index 54) is a number input shown with a minutos label, only when
					// the list holds more than 55 fields and that view exists.
					if (pantalla  != null && pantalla.camp_list.size()>55 && pantalla.camp_list.get(54).objview !=null) {
						
						rl.addView(pantalla.camp_list.get(54).objview);
						
						((EditTextRask_Integer) pantalla.camp_list.get(54).objview).obj.setEms(2);
						
						TextView tv= new TextView(Main.this);
						tv.setPadding(10, 0, 0, 10);
						tv.setText("minutos");
						tv.setTextColor(Color.WHITE);
						rl.addView(tv);
						
						android.view.ViewGroup.LayoutParams lpl= new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						rl.setLayoutParams(lpl);

						rl.setGravity(Gravity.CENTER);
					}
					
					builder.setMessage("Ha recibido un mensaje")
					.setPositiveButton("Leer", new DialogInterface.OnClickListener() {


						@Override
						public void onClick(DialogInterface dialog, int id) {

							control_pass_dades(5);
						}
					}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {


						
						@Override
						public void onClick(DialogInterface dialog, int id) {

							control_pass_dades(12);
						}
					}).setNeutralButton("Postponer", new DialogInterface.OnClickListener() {

						
						@Override
						public void onClick(DialogInterface dialog, int id) {

							control_pass_dades(57);
						}
					}).setInverseBackgroundForced(false).setCancelable(false).setView(rl);
					
					AlertDialog mDialog = builder.create();
					mDialog.show();
				}
			});
		}
	
		/**
		 * Pushes model values into the views on the UI thread: visibility, text, enabled state,
		 * grid header and rows, menu rows, then focus. It walks camp_list in order, so a header
		 * field (tipo S) must come before its rows (tipo I) for them to be laid out.
		 */
		private void reload_graphpant() {

			Camp camp;
		  	String headerGrid = null;
		  	String rowGrid = null;
			int ind_txt;
			int i, size;
			String text;

			for (Iterator<Camp> iterator= pantalla.camp_list.iterator(); iterator.hasNext();) {
				camp = iterator.next();

				if (camp.objview == null)
					continue;

				// NOVISIBLE hides the view; any other attribute shows it.
				if (camp.atribut1==ATRIBUTO_1.NOVISIBLE) camp.objview.setVisibility(View.GONE);
				else camp.objview.setVisibility(View.VISIBLE);


				switch (camp.tipo) {
					case 'C':

						switch (camp.conten) {
							case 'T':
							case 'E':
							case 'X':
							case 'C':
							case 'F':
								((EditTextRask) camp.objview).obj.setText(new String(camp.contingut));
								break;
							case '0':
								// Integer content must be one or more digits, so empty or signed
								// text becomes 0.
								if (!camp.contingut.matches("[0-9]+")) {

									camp.contingut= "0";
								}
								((EditTextRask) camp.objview).obj.setText(new String(camp.contingut));
								break;
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								// Decimal content may be digits, minus, dot and comma, or empty;
								// anything else becomes 0.
								if (!camp.contingut.matches("[0-9-.,]*")) {

									camp.contingut= "0";
								}
								((EditTextRask) camp.objview).obj.setText(new String(camp.contingut));
								break;
						}
						// Only NORMAL fields are editable; the others are disabled and shown in
						// grey.
						if (camp.atribut1==ATRIBUTO_1.NORMAL) {

							((EditTextRask) camp.objview).obj.setFocusable(true);
							((EditTextRask) camp.objview).obj.setClickable(true);
							((EditTextRask) camp.objview).obj.setCursorVisible(true);
							((EditTextRask) camp.objview).obj.setFocusableInTouchMode(true);
							((EditTextRask) camp.objview).obj.setEnabled(true);
							((EditTextRask) camp.objview).obj.setTextColor(Color.BLACK);
						} else {

							((EditTextRask) camp.objview).obj.setFocusable(false);
							((EditTextRask) camp.objview).obj.setClickable(false);
							((EditTextRask) camp.objview).obj.setCursorVisible(false);
							((EditTextRask) camp.objview).obj.setFocusableInTouchMode(false);
							((EditTextRask) camp.objview).obj.setEnabled(false);
							((EditTextRask) camp.objview).obj.setTextColor(Color.rgb(85, 85, 85));
						}
						((EditTextRask) camp.objview).touched= false;
						break;

					case 'X':
						((EditTextRask) camp.objview).obj.setText(new String(camp.contingut));

						if (camp.atribut1==ATRIBUTO_1.NORMAL) {

							((EditTextRask) camp.objview).obj.setFocusable(true);
							((EditTextRask) camp.objview).obj.setClickable(true);
							((EditTextRask) camp.objview).obj.setCursorVisible(true);
							((EditTextRask) camp.objview).obj.setFocusableInTouchMode(true);
							((EditTextRask) camp.objview).obj.setEnabled(true);
							((EditTextRask) camp.objview).obj.setTextColor(Color.rgb(51, 51, 51));
						} else {

							((EditTextRask) camp.objview).obj.setFocusable(false);
							((EditTextRask) camp.objview).obj.setClickable(false);
							((EditTextRask) camp.objview).obj.setCursorVisible(false);
							((EditTextRask) camp.objview).obj.setFocusableInTouchMode(false);
							((EditTextRask) camp.objview).obj.setEnabled(false);
							((EditTextRask) camp.objview).obj.setTextColor(Color.rgb(51, 51, 51));
						}
						((EditTextRask) camp.objview).touched= false;
						break;

					case 'K':
						int camptab= pantalla.camptab;	// setChecked runs the box's listener, which takes the tab
						if (camp.contingut.equals("S")) {
							((CheckBoxRask) camp.objview).obj.setChecked(true);

						} else {
							((CheckBoxRask) camp.objview).obj.setChecked(false);
						}
						pantalla.camptab= camptab;
						break;

					// Buttons are active only with the NORMAL attribute.
					case 'B':
						if (camp.atribut1 == ATRIBUTO_1.NORMAL) {
							((ButtonRask) camp.objview).obj.setEnabled(true);
							((ButtonRask) camp.objview).obj.setFocusable(true);
							((ButtonRask) camp.objview).obj.setClickable(true);
						} else {
							((ButtonRask) camp.objview).obj.setEnabled(false);
							((ButtonRask) camp.objview).obj.setFocusable(false);
							((ButtonRask) camp.objview).obj.setClickable(false);
						}
						break;

					case 'I':
						// Buffer grid/list content to grid

						if (headerGrid != null && !camp.contingut.equals(new String(" "))) {

							// Rows are rebuilt only after a header was parsed and when the content
							// is not a single space; the old cells are cleared and new ones are
							// cut from the row text column by column.
							rowGrid = new String(camp.contingut);
							size = 0;
							ind_txt = 0;
							text = new String("");
							if (((TableRowRask)camp.objview).getChildCount() > 0) ((TableRowRask)camp.objview).removeAllViews();

							// Column specs start at index 5, one every five characters, and end at
							// ';' (see the S case).
							for (i = 1; headerGrid.charAt(i*5) != ';'; i++) {

								size = Integer.parseInt((String) headerGrid.subSequence(i* 5 + 1, i* 5 + 4 + 1));

								TextView tv= new TextView(Main.this);
								tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sizetextetiq));
								switch (headerGrid.charAt(i*5)) {


									case 'N':
									case 'E':
									case 'n':
									case 'e':
										// Columns of type N or E (either case) get one extra
										// character and are right-aligned.
										size++;
										tv.setGravity(Gravity.RIGHT);
										break;
								}
									// Cell width in pixels is the character count times the text
									// size times 0.8.
									tv.setWidth((int) (size*tv.getTextSize()*0.8));

								tv.setLines(1);
								int padding= (int) (5*getResources().getDisplayMetrics().density);
								tv.setPadding(padding, padding, padding, padding);
								tv.setBackgroundResource(R.drawable.drawrowtext);
								// Each cell takes size characters from ind_txt, clipped at the end
								// of the row, then skips one separator: widths 11 and 5 give
								// characters 0 to 10 and 12 to 16, and a row that runs out gives
								// empty cells.
								text= (ind_txt<rowGrid.length() ? (String) rowGrid.subSequence(ind_txt, ind_txt+size< rowGrid.length() ? ind_txt+size : rowGrid.length()) : (String) rowGrid.subSequence(rowGrid.length(),rowGrid.length()));
								ind_txt+= size+1;

								if (camp.atribut2 == ATRIBUTO_2.FVERDLNEGRE || camp.atribut2 == ATRIBUTO_2.FBLANCLNEGRE) {
									tv.setTextColor(Color.rgb(77, 77, 77));
								}else {
									tv.setTextColor(Color.WHITE);
								}
								tv.setText(text);
								((TableRowRask)camp.objview).addView(tv);



							}
							// The rebuilt row is appended to the grid, which the preceding header
							// cleared.
							pantalla.gridLayout.addView(camp.objview);
						}

						// Row background follows atribut2; the text colour chosen above matches
						// it.
						if (camp.atribut2 == ATRIBUTO_2.FVERDLNEGRE ) {

							camp.objview.setBackgroundResource(R.drawable.drawtablerowrask);
						} else if (camp.atribut2 == ATRIBUTO_2.FBLANCLNEGRE ) {
							camp.objview.setBackgroundResource(R.drawable.drawtablerow1rask);
						} else {
							camp.objview.setBackgroundResource(R.drawable.drawtablerowclickedrask);
						}
						break;

					case 'S':
						// Obtain header of a table grid
						headerGrid = camp.contingut;
						size = 0;
						text = new String("");
						i = 1;
						ind_txt = 0;

						// Header layout: characters 0 to 4 are skipped, then one 5-character spec
						// per column (a type letter and a 4-digit width), then ';', then the
						// titles separated by tab or newline. Five characters plus N0010A0005;Qty,
						// tab, Name, newline give columns of 11 and 5 titled Qty and Name. Five
						// characters or fewer mean no grid.
						if (headerGrid.length()<=5) {

							headerGrid = null;
							break;
						}

						while (headerGrid.charAt(ind_txt)!=';') ind_txt++;

						ind_txt++;

						if ( pantalla.gridLayout.getChildCount()>0 ) {
							pantalla.gridLayout.removeAllViews();
						}


						if (((TableRowRask)camp.objview).getChildCount() > 0) ((TableRowRask)camp.objview).removeAllViews();


						for (i = 1; headerGrid.charAt(i*5) != ';'; i++) {

							size = Integer.parseInt((String) headerGrid.subSequence(i*5 + 1, i*5 + 4 + 1));

							TextView tv= new TextView(Main.this);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sizetextetiq));
							switch (headerGrid.charAt(i*5)) {


								case 'N':
								case 'E':
								case 'n':
								case 'e':
									size++;
									break;
							}



							tv.setWidth((int) (size*tv.getTextSize()*0.8));
							tv.setLines(1);

							int padding= (int) (5*getResources().getDisplayMetrics().density);
							tv.setPadding(padding, padding, padding, padding);
							tv.setBackgroundResource(R.drawable.drawrowtext);

							text= new String("");
							// Titles are read from just after the first ';', up to a tab or
							// newline each.
							while (headerGrid.charAt(ind_txt)!='\t' && headerGrid.charAt(ind_txt)!='\n') {

								text+= headerGrid.charAt(ind_txt);
								ind_txt++;
							}
							ind_txt++;

							tv.setTextColor(Color.WHITE);
							tv.setText(text);
							((TableRowRask)camp.objview).addView(tv);
							camp.objview.setBackgroundResource(R.drawable.drawtableheaderrask);
						}

						break;

					case 'H':
						break;

					case 'T':

						// A label at position 168,0 that is not hidden supplies the window title.
						if (camp.posx1==168 && camp.posy1==0 && camp.atribut1!=ATRIBUTO_1.NOVISIBLE) {
							((TextView) findViewById(R.id.title_text)).setText(new String(camp.etiq).trim());
						}

						// Field 4 shows its content alone and the info fields show label and
						// content; other labels show their content, else their label, and are
						// hidden when both are blank.
						if (camp.codi==4) {
							((TextView) camp.objview).setText(new String(camp.contingut));
						} else if (camp.codi==2 || camp.codi==3 || camp.codi==19 || camp.codi==20) {
							((TextView) camp.objview).setText(new String(camp.etiq) + " : " + new String(camp.contingut));
						} else {
							if (!camp.contingut.trim().equals("")) ((TextViewRask) camp.objview).obj.setText(new String(camp.contingut));
							else if (!new String(camp.etiq).trim().equals("")) ((TextViewRask) camp.objview).obj.setText(new String(camp.etiq));
							else camp.objview.setVisibility(View.GONE);
						}
						break;

					case 'M':
						// Leading spaces give the depth, and the next character marks a closed
						// folder (+), an open folder (-) or an application. Two spaces then + give
						// depth 2, a folder icon indented 15 dp, blue text and the + removed;
						// depth-0 folders get the top-level background and white text.
						CharSequence  aux = new String(camp.contingut);
						String taux = camp.contingut.trim();
						if ( aux.length()>0 ) {
							int lvl;
							for (lvl=0; lvl<aux.length() && aux.charAt(lvl)==' ';lvl++) {}
							if (lvl<aux.length()) {

								if (camp.atribut1!=ATRIBUTO_1.NOVISIBLE) camp.objview.setVisibility(MenuRowRask.VISIBLE);

								camp.objview.setBackgroundResource(R.drawable.drawmenurask1);
								((MenuRowRask) camp.objview).text.setTextColor(Color.rgb(0, 0, 0));
								final char a = aux.charAt(lvl);
								switch (a) {
									case '+':



										((MenuRowRask)camp.objview).image.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.logo_folder));
										taux= taux.substring(1);
										if (lvl==0) {
											camp.objview.setBackgroundResource(R.drawable.drawmenurask0);

											((MenuRowRask) camp.objview).text.setTextColor(Color.rgb(255,255,255));
										} else {
											camp.objview.setBackgroundResource(R.drawable.drawmenurask1);

											((MenuRowRask) camp.objview).text.setTextColor(Color.rgb(0, 153, 206));
										}
										((MenuRowRask) camp.objview).text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sizemenufolder));
										break;
									case '-':


										((MenuRowRask)camp.objview).image.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.logo_folder_oberta));
										taux= taux.substring(1);
										if (lvl==0) {
											camp.objview.setBackgroundResource(R.drawable.drawmenurask0);

											((MenuRowRask) camp.objview).text.setTextColor(Color.rgb(255,255,255));
										} else {
											camp.objview.setBackgroundResource(R.drawable.drawmenurask1);

											((MenuRowRask) camp.objview).text.setTextColor(Color.rgb(0, 153, 206));
										}
										((MenuRowRask) camp.objview).text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sizemenufolder));
										break;
									case ' ':
										break;
									default:
										((MenuRowRask)camp.objview).image.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.logo_aplicacio));
										((MenuRowRask) camp.objview).text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sizemenuaplication));
										// Application names get a leading space instead of a
										// marker.
										taux=" "+taux;
								}
								((MenuRowRask)camp.objview).image.setPadding((int)((lvl*5+5)*getResources().getDisplayMetrics().density),(int)(7*getResources().getDisplayMetrics().density),0,(int)(7*getResources().getDisplayMetrics().density));

							} else {
								// Only spaces: the row is hidden; empty content keeps the
								// visibility set above.
								camp.objview.setVisibility(MenuRowRask.GONE);
							}

						}
						((MenuRowRask) camp.objview).text.setText(taux);

						// Disabled entries stay visible but ignore clicks.
						if (camp.atribut1==ATRIBUTO_1.DESHABIL) camp.objview.setClickable(false);
						else camp.objview.setClickable(true);

						break;


				}
			}

			// camptab is a 1-based field number; 0 or a value out of range leaves focus where it
			// is.
			if ( pantalla.camptab>0 && pantalla.camptab<=pantalla.camp_list.size() ) {


				camp = pantalla.camp_list.get(pantalla.camptab-1);
				if (camp.objview!=null) {

					// Exact class match: the listed EditTextRask types get focus on their inner
					// editor, or, when it already has focus, the cursor moves to the end of the
					// text.
					if (camp.objview.getClass()==EditTextRask.class
							|| camp.objview.getClass()==EditTextRask_Alfanumeric.class
							|| camp.objview.getClass()==EditTextRask_Date.class
							|| camp.objview.getClass()==EditTextRask_Decimal.class
							|| camp.objview.getClass()==EditTextRask_Integer.class
							|| camp.objview.getClass()==EditTextRask_Mail.class
							|| camp.objview.getClass()==EditTextRask_Password.class
							|| camp.objview.getClass()==EditTextRask_Telefon.class) {

						if (!((EditTextRask) camp.objview).obj.hasFocus()) {

							((EditTextRask) camp.objview).obj.requestFocus();

						} else {


							((EditTextRask) camp.objview).obj.setSelection(((EditTextRask) camp.objview).obj.length());
						}
					} else {

						if (!camp.objview.hasFocus()) {

							camp.objview.requestFocus();
						}
					}

				}
			}
		}
		

	// Builds the container layout from a definition string: v<n>/h<n> split the current parent,
	// B adds a scroll block, H a header bar and G a grid
	private void estruc_pant(String define_pant, ArrayList<ViewGroup> blocklist, ArrayList<ViewGroup> headerlist, ArrayList<ViewGroup> gridlist, LinearLayout grandparent) {
		int i;
		int numchild;
		LinearLayout block;
		LinearLayout headerfix;
		HorizontalScrollView hsv;
		LinearLayout table;
		LinearLayout tablerows;
		ScrollView sv;
		char[] pant= define_pant.toCharArray();
		android.view.ViewGroup.LayoutParams lpc;
		int j;
		ViewGroup parent= grandparent;
		i=0;
		// For v2Hv2GB: v2 makes the root vertical with two children and descends into the first; H
		// fills it and moves to the second; v2 splits that and descends; G fills the first half
		// and B the second; no free slot remains, so the walk climbs to the root and stops.
		while (i<pant.length) {
			switch (pant[i]) {
			case 'v':    
				((LinearLayout) parent).setOrientation(LinearLayout.VERTICAL);
				
				i++;
				// The child count is one digit, so a split makes at most nine children.
				numchild= Integer.parseInt("" + pant[i]);
				
				for (j=0; j<numchild; j++) {
					
					ViewGroup child= new LinearLayout(Main.this);
					// Equal weights share the space evenly among the new children.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
					
					parent.addView(child, lp);
					
				}
				i++;
				// The letters that follow fill the first new child, then its siblings in turn.
				parent= (ViewGroup) parent.getChildAt(0);
				break;
			case 'h':
				((LinearLayout) parent).setOrientation(LinearLayout.HORIZONTAL);
				
				i++;
				numchild= Integer.parseInt("" + pant[i]);
				
				for (j=0; j<numchild; j++) {
					
					ViewGroup child= new LinearLayout(Main.this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
					
					parent.addView(child, lp);
					
				}
				i++;
				parent= (ViewGroup) parent.getChildAt(0);
				break;
				
			case 'H':
			case 'G':	
			case 'B':
				if (pant[i]=='B' ){
					
					block= new LinearLayout(Main.this);
					ScrollView scrollblock= new ScrollView(Main.this);
					
					
					block.setOrientation(LinearLayout.VERTICAL);
					lpc = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					
					parent.addView(scrollblock, lpc);
					
					scrollblock.addView(block);
					
					
					scrollblock.setBackgroundResource(R.drawable.drawquad);
					blocklist.add(block);
					
				} else if ( pant[i]=='H' ) {
					
					block= new LinearLayout(Main.this);
					HorizontalScrollView scrollblock= new HorizontalScrollView(Main.this);
					
					// The bar's container shrinks to the bar's height and loses its weight,
					// leaving the rest to its siblings; the cast needs that container to be a
					// child made by v or h.
					block.setOrientation(LinearLayout.HORIZONTAL);
					
					((LinearLayout.LayoutParams) parent.getLayoutParams()).height= LayoutParams.WRAP_CONTENT;
					((LinearLayout.LayoutParams) parent.getLayoutParams()).weight= 0;
					
					lpc = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

					parent.addView(scrollblock, lpc);
					
					scrollblock.addView(block, lpc);
					
					scrollblock.setBackgroundResource(R.drawable.drawquad);
					headerlist.add(block);
					
				} else if ( pant[i]=='G' ) {

					block= new LinearLayout(Main.this);
					headerfix= new LinearLayout(Main.this);
					hsv= new HorizontalScrollView(Main.this);
					table= new LinearLayout(Main.this);
					sv= new ScrollView(Main.this);
					tablerows= new LinearLayout(Main.this);
					
					block.setOrientation(LinearLayout.VERTICAL);
					headerfix.setOrientation(LinearLayout.HORIZONTAL);
					table.setOrientation(LinearLayout.VERTICAL);
					tablerows.setOrientation(LinearLayout.VERTICAL);

					
					lpc = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					
					// Nesting: block holds headerfix and a horizontal scroller, which holds a
					// vertical table whose first child is a vertical scroller around the row list;
					// estruc_grid reaches these by child index.
					parent.addView(block, lpc);
					
					headerfix.setGravity(Gravity.CENTER);
					block.addView(headerfix, lpc);
					block.addView(hsv, lpc);
					
					hsv.addView(table, lpc);					
					table.addView(sv, lpc);					
					sv.addView(tablerows, lpc);


					block.setBackgroundResource(R.drawable.drawquad);
					gridlist.add(block);


				} else {
					Log.e("", "CATETOOO");
					break;
				}

				// move on to the next free sibling, climbing up while the current level is full
				do {
					// Once the climb reaches the root, parent stays the root for any letters that
					// follow.
					numchild= ((LinearLayout) parent.getParent()).indexOfChild(parent);
					numchild++;
					
					if (numchild<((LinearLayout) parent.getParent()).getChildCount()) {
						parent= (LinearLayout) ((LinearLayout) parent.getParent()).getChildAt(numchild);
						break;
					} else {
						parent= (LinearLayout) parent.getParent();
					}
					
				} while(parent!= grandparent );
				
				i++;

				break;
				
			default:
				break;
			}
		}
	
	
	}

	/**
	 * Deletes every cached row of the current screen code, in all languages; carrega_pant replaces
	 * the checksum row later.
	 */
	private void borra_pant() {
		  	Log.i("Controlador","Borrant pantalla");

		  	db_helper.myDataBase.delete("pantallas", "p_npant = ?", new String[] {pantalla.codpant});
	}
	
	/**
	 * Downloads a screen description into the cache. It asks with message type 98; each reply of
	 * type 98 or 99 carries one field row, which is parsed, inserted and answered with the next
	 * request until a reply of another type arrives. The screen's checksum row is then replaced
	 * with the version from the last row and the checksum from the final reply.
	 */
	private void carrega_pant() {
		  	
		  	String idioma;
		  	String pant;
			int f, ver= 0;
			String sentence_sql;
			Camp camp;
		  	String etiq;
		  	int i1;
		  	
		  	// Shows the download dialog through onProgressUpdate.
		  	publishProgress(1);
		  	
		  	Log.i("Controlador","Recarregant pantalla");
		  	
			comunicador.tipdat.tipmens= 98;
				
			if (!comunicador.SendMessage(Comunicador.C_TRANS.SK_ENVIA_REB)) return;
				
			camp= new Camp();

			while (comunicador.tipdat.tipmens==98 || comunicador.tipdat.tipmens==99 ) {
				
				i1=0;
				
				// Fields in dat are separated by -1 bytes: f counts the bytes of one field, and i1
				// then skips the field and its separator, so E, s, -1 gives Es and moves i1 to 3.
				// The first scan starts at 1, so the language counts as at least one byte.
				f=1;
				
				try {
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
		  	
					// Text fields are decoded as ISO-8859-1 and their single quotes doubled,
					// because they are spliced into the SQL literal below.
					idioma= new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1").replaceAll("'", "''");
					i1+= f+1;
					f=0;
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
					
					pant= new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1").replaceAll("'", "''");
					i1+= f+1;
					f=0;
				
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					ver= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
		  
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.codi= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
		  
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					etiq= new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1").trim().replaceAll("'", "''");
					i1+= f+1;
					f=0;
				
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.posx1= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
		  
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.posy1= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
		  
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.posx2= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.posy2= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					// Single-character attributes keep only the first byte of their field.
					camp.posetq= (char) comunicador.tipdat.dat[i1];
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.tipo= (char) comunicador.tipdat.dat[i1];
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.conten= (char) comunicador.tipdat.dat[i1];
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.signo= (char) comunicador.tipdat.dat[i1];
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.numdig= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.edit= (char) comunicador.tipdat.dat[i1];
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
					
					// ctrl is the digit in the first byte of its field.
					camp.ctrl= Integer.parseInt("" + (char) comunicador.tipdat.dat[i1]);
					i1+= f+1;
					f=0;
				
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.tab= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					i1+= f+1;
					f=0;
					
					while(comunicador.tipdat.dat[i1+f]!=-1) f++;
				
					camp.pest= Integer.parseInt(new String(comunicador.tipdat.dat, i1, f,"ISO-8859-1"));
					
			    	// One row per field, keyed by language, screen code and field number.
			    	sentence_sql= "INSERT INTO pantallas (p_idi, p_npant, p_ver, p_codi, p_etiq, p_posx1, p_posy1, p_posx2, p_posy2, p_posetq, p_tipo, p_conten, p_signo, p_numdig, p_edit, p_ctrl, p_tab, p_pest)"
		        			  +" VALUES ('"+idioma+"', '"+pant+"', "+ver+", "+camp.codi+", '"+etiq+"', "+camp.posx1+", "+camp.posy1+", "+camp.posx2+", "+camp.posy2+", '"+camp.posetq+"', '"+camp.tipo+"', '"+camp.conten+"', '"+camp.signo+"', "+camp.numdig+", '"+camp.edit+"', '"+camp.ctrl+"', "+camp.tab+", "+camp.pest+")";
		        	  
		    		db_helper.myDataBase.execSQL(sentence_sql);
		    	  
			    } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			    
				if (!comunicador.SendMessage(Comunicador.C_TRANS.SK_ENVIA_REB)) return;	// no checksum is stored, so the screen is asked for again
				
				
			}

			try {
				// The delete keeps one checksum row per screen. With no rows received, ver is
				// still 0 and is stored as 0; a checksum that fails to parse skips the insert, so
				// the next build drops the cache again.
				db_helper.myDataBase.delete("checksum", "vp_npant = ?", new String[] {pantalla.codpant});

		    	sentence_sql= "INSERT INTO checksum (vp_npant, vp_ver, vp_chks)"
		        			  +" VALUES ('"+pantalla.codpant+"', "+ver+", "+Integer.parseInt(new String(comunicador.tipdat.chks, "ISO-8859-1"))+")";

				db_helper.myDataBase.execSQL(sentence_sql);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}


	}
	
	/**
	 * Receives a file the server sends: the name comes from field 1 (index 0) of the reply, the
	 * body arrives in blocks that are decoded and appended to a file under /mnt/sdcard/, and the
	 * finished file is handed to a viewer app. Returns null when the name is refused, the file
	 * cannot be created or the transfer fails.
	 */
	private File baixar_fitxer() {
			int i;
			int nb;
			File tempfile;
			FileOutputStream out_stream;
			byte[] or;
			// Decoded bytes are staged here and written out once more than 300 are waiting, which
			// leaves room for another run of up to 127 bytes.
			byte[] dest= new byte[8196] ;
			int idest= 0;
			boolean fi_transmisio= false;
			int ior;
			String text= new String();

			pantalla.dattopant(comunicador.tipdat);

			text= pantalla.camp_list.get(0).contingut;

			try {
				File basedir = new File("/mnt/sdcard/");
				tempfile = new File(basedir, text);
				// A name whose canonical path is not inside the base directory, such as one
				// starting with ../, is refused before any message is sent.
				if ( !tempfile.getCanonicalPath().startsWith(basedir.getCanonicalPath() + File.separator) ) {
					Log.e("", "Nombre de fichero no valido: " + text);
					return null;
				}
				if ( tempfile.exists() ) {
					tempfile.delete();
				}
				tempfile.createNewFile();
				// Opens in append mode, which is why an existing file was deleted first.
				out_stream = new FileOutputStream(tempfile, true);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// Tells the server the file is ready to receive.
			comunicador.SendMessage(Comunicador.C_TRANS.SK_ENVIA_OK);
			try {
				while ( !fi_transmisio ) {
				
					// Each SK_REB fills buf_dat with one block of comunicador.length bytes; a
					// failed receive jumps to the cleanup below.
					if (!comunicador.SendMessage(Comunicador.C_TRANS.SK_REB)) throw new IOException("Connexio tancada");

					ior= 0; idest= 0;

					or= comunicador.tipdat.buf_dat;

					// run-length encoded block: <128 literal run, >=128 repeated byte, >=192 end of transmission
					while (ior<=comunicador.length-4) {

						// Control bytes are read unsigned through +256 mod 256, and decoding goes
						// on while at least four bytes remain. For example, 03 followed by three
						// bytes copies those three, 85 followed by one byte writes it five times,
						// and C0 or above ends the file.
						if ( (or[ior]+256)%256>=192 ) {

							fi_transmisio= true;
							break;
						}
					
						if ( (or[ior]+256)%256<128 ) {
							nb= (or[ior]+256)%256;
							ior++;	
							for ( i= 1; i<=nb; i++ ) {
						
								dest[idest]= or[ior];
								ior++; idest++;
							}
						} 
					
						else {
							// Clears the two top bits, leaving a repeat count of 0 to 63.
							or[ior]&=0x3f; 
							nb= (or[ior]+256)%256;
							ior++;	
							for ( i= 1; i<=nb; i++ ) {		
									dest[idest]= or[ior];
									idest++;
							}
							// Steps past the repeated byte after it was written nb times.
							ior++;
						}
					
					
						if (ior>=comunicador.length) break;
					
						if (idest>300) {	
							out_stream.write(dest, 0, idest);
							idest= 0;
						}
					}
					
					if (idest>0) {
						out_stream.write(dest, 0, idest);
						idest= 0;
					}
					// Acknowledges each block, including the one that held the end marker.
					comunicador.SendMessage(Comunicador.C_TRANS.SK_ENVIA_OK);
				}

				// idest is already 0 here, as each block's remainder was written above.
				out_stream.write(dest, 0, idest);
				out_stream.flush();
				out_stream.close();

				MimeTypeMap mime = MimeTypeMap.getSingleton();

				// The extension is the text after the last dot, lower-cased: report.PDF gives pdf.
				String ext = tempfile.getName().replaceAll(".*[.]", "").toLowerCase();

				String type = mime.getMimeTypeFromExtension(ext);

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.fromFile(tempfile), type==null ? "*/*" : type.replaceAll("[/].*", "")+"/*");

				Main.this.startActivity(intent);

			} catch (Exception e) {
				try {
					out_stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tempfile= null;
			}

		return tempfile;
	}
	}
	
}
