/*
 * Collects the profile data a user must give before going on: phone, study program, and whether
 * they drive or ride. guardarDatos validates the fields and saves a Usuarios row built from the
 * form and stored preferences. It also sends a push notice to two fixed channels. Once the save
 * succeeds, it marks the session started in preferences and opens MapsActivity for drivers or
 * VerRutas for passengers. onRadioButtonClicked sets the conductor flag that the save reads.
 */
package com.mellelia.easyroadandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collection;

public class Datos extends AppCompatActivity
{
    TextView bienvenida;
    EditText carrera;
    EditText celular;
    RadioButton condu,pasa;
    SharedPreferences s;
    /**
     * Stays false unless the driver button is checked, so a user who picks neither role is saved
     * as a passenger.
     */
    Boolean conductor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        s = getSharedPreferences(getString(R.string.prefs),MODE_PRIVATE);

        setContentView(R.layout.activity_datos);
        bienvenida = (TextView) findViewById(R.id.bienvenida);
        bienvenida.setText("Bienvenido "+ s.getString("minombre","") +", para continuar necesitamos algunos datos más.");
        celular = (EditText) findViewById(R.id.editTextcelular);
        carrera = (EditText) findViewById(R.id.editTextcarrera);
    }

    public void guardarDatos(View view)
    {
        // Both text fields must be non-empty; otherwise only a dialog shows and nothing is saved.
        if(carrera.getText().toString().compareTo("") == 0 || celular.getText().toString().compareTo("") == 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Todos los campos son necesarios")

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    })

                    .show();
        }
        else
        {
            ParseObject object = new ParseObject("Usuarios");
            object.put("usuario", this.s.getString("miusuario", ""));
            object.put("nombre", this.s.getString("minombre", ""));
            // Non-digits are stripped before parsing, so "55-12 34" is stored as the number
            // 551234.
            object.put("telefono", Long.parseLong(celular.getText().toString().replaceAll("\\D", "")));
            object.put("conductor", conductor);
            object.put("po", "0,0");
            object.put("carrera", carrera.getText().toString());
            object.put("token", this.s.getString("mitoken", ""));

            // Send the push notification
            ParsePush push = new ParsePush();
            Collection<String> canales = new ArrayList<String>();

            // Each channel name is "p" followed by AyudanteDatos.cri of a fixed account name.
            canales.add("p" + AyudanteDatos.cri("ana-ruiz"));
            canales.add("p" + AyudanteDatos.cri("admin"));

            push.setChannels(canales);

            push.setMessage(this.s.getString("minombre", "Error de Nombre") + " ha ingresado en EasyRoad\nUsuario: " + this.s.getString("miusuario", "") + "\nAndroid");

            // The push goes out before the save below and does not depend on it, so it is sent
            // even if the save fails.
            push.sendInBackground();
            // Only a successful save writes the session flags; on error a dialog shows and the
            // user stays on this form to try again.
            object.saveInBackground(new SaveCallback()
            {
                public void done(ParseException exp)
                {
                    if (exp != null)
                    {
                        new AlertDialog.Builder(Datos.this).setTitle("Ups").setMessage("Al parecer ha ocurrido un error de red, por favor intente mas tarde.").setPositiveButton(android.R.string.yes, null).show();
                        return;
                    }
                    SharedPreferences.Editor e = Datos.this.s.edit();
                    e.putBoolean("sesion", true);
                    // Stores the chosen role next to sesion, in the same preferences file the
                    // other screens read.
                    e.putBoolean("conductor",conductor);
                    e.apply();
                    System.out.println("SESION: " + Datos.this.s.getBoolean("sesion", false));

                    if(conductor ==true)
                    {
                        iniciarc();
                    }
                    else
                    {
                        iniciarp();
                    }

                }
            });


        }


    }

    private void iniciarc()
    {
        Intent i = new Intent(this,MapsActivity.class);
        startActivity(i);

    }

    private void iniciarp()
    {
        Intent i = new Intent(this,VerRutas.class);
        startActivity(i);
    }

    /**
     * Shared by both radio buttons. Only a checked button changes the flag, so an uncheck event
     * leaves it as it was.
     */
    public void onRadioButtonClicked(View view)
    {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId())
        {
            case R.id.soypasajero:
                if (checked) {

                    conductor = false;
                }
                break;
            case R.id.soyconductor:
                if (checked)
                {
                    conductor = true;

                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_datos, menu);
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
}
