/*
 * Lets a driver publish a route. pickerfecha and pickerhora open the date and time pickers; seats,
 * plate and neighborhood are typed in; the route URL comes from the "urlmapa" preference. onCreate
 * resets the stored date and time to "-1", and guardar refuses to save until both differ from it,
 * the seat count is at least 1 and the departure lies in the future. A valid route first closes
 * the user's earlier active routes and is then saved as active. On success MiRuta opens; on
 * failure a network-error dialog shows.
 */
package com.mellelia.easyroadandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DetalleMiRuta extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_mi_ruta);

        SharedPreferences settingsa = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsa.edit();
        // "-1" is the no-choice sentinel that guardar checks for, so date and time must be picked
        // again on each visit to this screen.
        editor.putString("datemapa", "-1");
        editor.putString("timemapa","-1");
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detalle_mi_ruta, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void pickerfecha(View view)
    {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void guardar(View view)
    {
        SharedPreferences settings  = getSharedPreferences(getString(R.string.prefs),MODE_PRIVATE);
        String date = settings.getString("datemapa","");
        String time = settings.getString("timemapa","");
        if(date.compareTo("-1")==0 || time.compareTo("-1")==0)
        {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setMessage("Debe definir fecha y hora de salida");
            alerta.setTitle("Error");
            alerta.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogo1, int id) {

                }
            });

            alerta.show();
        }
        else
        {
            final EditText cupos = (EditText) findViewById(R.id.editTextCupos);
            final EditText placa = (EditText) findViewById(R.id.editTextPlaca);
            final EditText barrio = (EditText) findViewById(R.id.editTextBarrio);

            SharedPreferences sh = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);

            String url = sh.getString("urlmapa","");
            // Stored in json form; CustomAdapter.cargar turns it back into xml to build the static
            // map.
            url = url.replace("xml","json");
            final StringBuilder dtStart = new StringBuilder(sh.getString("datemapa", ""));
            dtStart.append(":");
            dtStart.append(sh.getString("timemapa",""));

            // The joined string must split into five parts: [0] month, [1] day, [2] year, [3]
            // hour, [4] minute. So datemapa holds three colon-separated fields and timemapa two;
            // for example, timemapa "14:05" gives hour 14 and minute 5.
            String[] separated = dtStart.toString().split(":");

            int year = Integer.parseInt(separated[2]);
            int day = Integer.parseInt(separated[1]);
            int month = Integer.parseInt(separated[0]);

            int hour = Integer.parseInt(separated[3]);
            int minu = Integer.parseInt(separated[4]);

            // Calendar months are zero-based, hence month - 1. The time is read in the device's
            // default time zone.
            Calendar calendar = new GregorianCalendar(year, month - 1, day, hour, minu);
            Date fec = calendar.getTime();

            System.out.println("Date ->" + fec);

            // Seats are checked before the date, so only the first failing rule is reported.
            if (cupos.getText().toString().isEmpty() || Integer.parseInt(cupos.getText().toString()) <= 0) {
                AlertDialog.Builder alerta = new AlertDialog.Builder(this);
                alerta.setTitle("Error");
                alerta.setMessage("La cantidad de cupos debe ser minimo 1");
                alerta.setCancelable(false);
                alerta.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int id) {

                    }
                });

                alerta.show();
            } else if (fec.before(new Date())) {
                AlertDialog.Builder alerta = new AlertDialog.Builder(this);
                alerta.setTitle("Error");
                alerta.setMessage("La fecha no es valida.");
                alerta.setCancelable(false);
                alerta.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int id) {

                    }
                });
                alerta.show();
            } else
            {
                final ParseObject ruta = new ParseObject("Rutas");
                try {
                    ruta.put("URL", url);
                    ruta.put("sale", fec);
                    ruta.put("user", sh.getString("miusuario", ""));
                    ruta.put("placa", placa.getText().toString());
                    ruta.put("barrio", barrio.getText().toString());
                    ruta.put("cupo", Integer.parseInt(cupos.getText().toString()));
                    ruta.put("estado", true);
                    //Finalizar previa
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Rutas");
                    query.whereEqualTo("user",sh.getString("miusuario",""));
                    query.whereEqualTo("estado",true);

                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e)
                        {
                            if (e == null)
                            {
                                for(ParseObject po: objects)
                                {
                                    po.put("estado",false);
                                    // These saves are not awaited; the new route's save is queued
                                    // right after them.
                                    po.saveInBackground();
                                }
                                ruta.saveInBackground(new SaveCallback()
                                {
                                    @Override
                                    public void done(ParseException e)
                                    {
                                        if (e == null)
                                        {
                                            finalizarcreacion();
                                        }
                                        else
                                        {
                                            alertar();
                                        }
                                    }
                                });

                            }
                            else
                            {
                                Log.d("score", "Error: " + e.getMessage());
                                alertar();
                            }
                        }
                    });
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
            // Logged as soon as the work is queued, on every branch after the date and time check
            // and before any save finishes.
            Log.i("GUARDAR", "GUARDAR");
        }


    }

    private void finalizarcreacion()
    {
        Intent i = new Intent(this,MiRuta.class);
        startActivity(i);
    }

    /**
     * Shared failure dialog for both the lookup of old routes and the save of the new one.
     * setCancelable(false) means only Ok closes it.
     */
    private void alertar()
    {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setTitle("Ups");
        alerta.setMessage("Al parecer ha ocurrido un error de red, por favor intente mas tarde.");
        alerta.setCancelable(false);
        alerta.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo1, int id) {

            }
        });
        alerta.show();
    }

    /**
     * Opens the time picker; guardar later reads timemapa, which stays "-1" until it is set.
     */
    public void pickerhora(View view)
    {
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }
}
