/*
 * Profile screen that fetches, in the background, the single Usuarios record matching the stored
 * user id and copies its fields into the layout.
 */
package com.mellelia.easyroadandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class Perfil extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuarios");
        query.whereEqualTo("usuario", getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE).getString("miusuario", ""));
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // An error, or anything other than exactly one match, leaves the fields as
                // inflated. It logs either the error message or the match count, which is 0 when
                // the user has no record.
                if (e == null && objects.size() == 1) {
                    // The phone is read as a number, so 3001234567 prints without formatting; the
                    // role line shows Conductor or Pasajero from the boolean flag.
                    ParseObject u = objects.get(0);
                    ((TextView) findViewById(R.id.nombre)).setText(u.getString("nombre"));
                    ((TextView) findViewById(R.id.tvuser)).setText("Usuario: " + u.getString("usuario"));
                    ((TextView) findViewById(R.id.tvtelefono)).setText("Teléfono: " + u.getLong("telefono"));
                    ((TextView) findViewById(R.id.tvcarrera)).setText("Carrera: " + u.getString("carrera"));
                    ((TextView) findViewById(R.id.tvrol)).setText(u.getBoolean("conductor") ? "Conductor" : "Pasajero");
                } else {
                    Log.d("score", "Error: " + (e == null ? objects.size() : e.getMessage()));
                }
            }
        });
    }
}
