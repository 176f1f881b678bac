/*
 * Logs a user in against a remote login service and then decides where to send them. iniciarsesion
 * sends the typed username and password through a Volley GET request. An accepted answer saves the
 * username, a derived token and the capitalized name in shared preferences, then calls iniciar.
 * iniciar chains two Parse queries: no "Usuarios" row opens Datos; a row leads to the newest
 * "Logs" entry, which either shows a blocked dialog or stores the driver and session flags and
 * opens the main screen. The login button stays disabled while this runs and is re-enabled when
 * login fails.
 */
package com.mellelia.easyroadandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	Button btnIniciarSesion;
	public static final String PREFS_NAME = "EasyRoadPrefs";
	SharedPreferences prefs= null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); setContentView(R.layout.activity_main);
		// Opens the preference file named by R.string.prefs, the same file iniciar and
		// MapsActivity open, so the "sesion", "conductor" and "miusuario" keys are shared between
		// them.
		prefs = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
		btnIniciarSesion = (Button) findViewById(R.id.btnIniciarSesion);
		// The installation is saved in the background, so onCreate goes on without waiting for the
		// callback.
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback()
		{
			@Override public void done(ParseException e)
			{
				if (e == null) { Toast.makeText(getApplicationContext(),"YES",Toast.LENGTH_SHORT); }
				else { e.printStackTrace(); Toast.makeText(getApplicationContext(),"NO",Toast.LENGTH_SHORT); }
			}
		});
		System.out.println("SESION: " + prefs.getBoolean("sesion", false));
		// A login that got past the block check earlier stored "sesion" as true, so the form is
		// skipped; on first run the default false keeps the user here.
		if(prefs.getBoolean("sesion", false)) abrirPrincipal();
	}

	@Override protected void onStart() { super.onStart(); }
	public void iniciarsesion(View view) {
		// Disabling first stops a second tap from queuing another request while this one is
		// pending.
		btnIniciarSesion.setEnabled(false);
		final EditText user = (EditText)findViewById(R.id.editTextUsuario);
		final EditText pass = (EditText)findViewById(R.id.editTextPassword);
		// A new request queue is created on each login attempt.
		RequestQueue queue = Volley.newRequestQueue(this);
		StringBuilder url = new StringBuilder("");
		url.append("https://www.javeriana.edu.co/JaveMovil/rs/movilservicereg/login?user=");
		// Uri.encode keeps reserved characters from breaking the query, e.g. a username "a&b" is
		// sent as "a%26b".
		url.append(Uri.encode(user.getText().toString()));
		url.append("&contrasena=");
		url.append(Uri.encode(pass.getText().toString()));
		url.append("&iddevice=0");
		// The password is left out of the log
		Log.i("URL INICIO SESION", url.substring(0, url.indexOf("&contrasena=")));
		JsonObjectRequest jsObjRequest = new JsonObjectRequest (
			Request.Method.GET, url.toString(), null,
			new Response.Listener<JSONObject>() {
				@Override public void onResponse(JSONObject response) {
					Log.i("I", "Response: " + response.toString());
					try {
						// The service marks rejected credentials with a "nombre" of "null";
						// org.json's getString also returns "null" for a JSON null, so both count
						// as rejection, and a missing key throws and lands in the catch below.
						if(response.getString("nombre").compareTo("null") != 0) {
							Log.i("I", "MINOMBRE: " + response.getString("nombre"));
							Log.i("I", "MICORREO: " + response.getString("correo"));
							Log.i("I", "MISIU: " + response.getString("emplid"));
							Log.i("I", "MICEDULA: " + response.getString("documento"));
							SharedPreferences.Editor e = prefs.edit();
							e.putString("miusuario", user.getText().toString());
							String nombre = AyudanteDatos.capitalizeString(response.getString("nombre"));
							// The token is AyudanteDatos.cri applied to username, password and the
							// capitalized name joined with no separator.
							e.putString("mitoken", AyudanteDatos.cri(user.getText().toString() + pass.getText().toString() + nombre));
							e.putString("minombre", nombre);
							// apply updates the in-memory preferences at once, so the getString on
							// the next line and the query in iniciar already see the new
							// "miusuario".
							e.apply(); System.out.println("PREPUSH");
							Application.registrar(prefs.getString("miusuario", "")); System.out.println("POSTPUSH");
							iniciar();
						} else {
							new AlertDialog.Builder(MainActivity.this).setTitle("Error")
									.setMessage("Los datos no son correctos, por favor reintente").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
									{
										@Override public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
									}).show();
							btnIniciarSesion.setEnabled(true);
						}
					} catch (JSONException jsonex) { btnIniciarSesion.setEnabled(true); Log.i("ERROR JSON PARSE", jsonex.toString()); }
				}
			}, new Response.ErrorListener() {
				@Override public void onErrorResponse(VolleyError error) { btnIniciarSesion.setEnabled(true); Log.i("ERROR VOLLEY", error.toString()); } });
		queue.add(jsObjRequest);
	}

	private void iniciar() {
		final SharedPreferences sp = getSharedPreferences(getString(R.string.prefs),MODE_PRIVATE);
		// setLimit(1) makes the result size either 0 or 1, so the size check below separates "no
		// record for this user" from "record found".
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuarios");
		query.whereEqualTo("usuario", sp.getString("miusuario",""));
		query.setLimit(1);
		query.findInBackground(new FindCallback<ParseObject>()
		{
			public void done(List<ParseObject> objects, ParseException e)
			{
				if (e == null)
				{
					if(objects.size()==1)
					{
						// The driver flag is read now but written only after the block check
						// passes, and is final so the inner callback can use it.
						final boolean conductor=objects.get(0).getBoolean("conductor");
						ParseQuery<ParseObject> query = ParseQuery.getQuery("Logs");
						query.whereEqualTo("usuario", sp.getString("miusuario",""));
						// Only the newest log entry decides blocking, so a later unblocked entry
						// overrides an older blocked one.
						query.orderByDescending("createdAt");
						query.setLimit(1);
						query.findInBackground(new FindCallback<ParseObject>()
						{
							public void done(List<ParseObject> objects2, ParseException e2)
							{
								if (e2 == null)
								{
									if(objects2.size()==1)
									{
										boolean bloqueado=objects2.get(0).getBoolean("bloqueado");
										String razon=objects2.get(0).getString("razon");
										if(bloqueado)
										{
											new AlertDialog.Builder(MainActivity.this)
													.setTitle("Bloqueado")
													.setMessage("Al parecer su uso de la aplicación ha sido bloqueado.\nRazón: " + razon + "\n\nPor favor contacte al Equipo Wheels Javeriana - EasyRoad Javeriana")
													.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which)
														{
															btnIniciarSesion.setEnabled(true);
															dialog.cancel();
														}
													}).setIcon(android.R.drawable.ic_dialog_alert).show();
										}
										else
										{
											SharedPreferences.Editor e = prefs.edit();
											e.putBoolean("conductor",conductor);
											e.putBoolean("sesion", true);
											e.apply();
											// abrirPrincipal reads the "conductor" value written
											// just above, which apply has already put in memory.
											abrirPrincipal();
										}
									}
									else { Log.i("NAAA", ""+objects2.size()); avisarError(); }
								}
								else { Log.d("score", "Error: " + e2.getMessage()); avisarError(); }
							}
						});
					}
					else { abrirDatos(); }
				}
				else { Log.d("score", "Error: " + e.getMessage()); avisarError(); }
			}
		});
	}

	/**
	 * Re-enables the button so the user can retry, then shows a generic failure dialog.
	 */
	private void avisarError() {
		btnIniciarSesion.setEnabled(true);
		new AlertDialog.Builder(this).setTitle("Error").setMessage("No fue posible iniciar sesión, por favor reintente").setPositiveButton(android.R.string.yes, null).show();
	}

	private void abrirDatos() { Intent myIntent = new Intent(this, Datos.class); startActivity(myIntent); }
	/**
	 * Drivers go to MiRuta and everyone else to VerRutas; a missing flag defaults to passenger.
	 */
	private void abrirPrincipal() {
		if(prefs.getBoolean("conductor", false)) {
			Intent myIntent = new Intent(this, MiRuta.class);
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(this, VerRutas.class);
			startActivity(myIntent);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.menu_main, menu); return true; }
	@Override public boolean onOptionsItemSelected(MenuItem item) { return super.onOptionsItemSelected(item); }
	/**
	 * Back does nothing on this screen.
	 */
	@Override public void onBackPressed() { }
}
