/*
 * Driver home screen. After building the drawer and getting the map, it asks Parse in the
 * background for the user's newest active route. If there is one it shows it; if there is none it
 * opens the route-creation map instead. The map is kept in a field so the route can be drawn on it
 * once the query returns.
 */
package com.mellelia.easyroadandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MiRuta extends ActividadConMenu {

    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_ruta);
        prepararMenu();
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        final SharedPreferences s = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Rutas");
        query.whereEqualTo("user", s.getString("miusuario", ""));
        query.whereEqualTo("estado", true);
        query.orderByDescending("createdAt");
        // Sorting newest first with a limit of one picks the latest active route even when several
        // are still marked active.
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 1) {
                        mostrar(objects.get(0));
                    } else {
                        // Sin ruta activa: a crear una
                        startActivity(new Intent(MiRuta.this, MapsActivity.class));
                    }
                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    private void mostrar(ParseObject ruta) {
        // The pattern is fixed to US English, so month abbreviations and AM/PM do not follow the
        // device language.
        String sale = new SimpleDateFormat("MMM dd,yyyy hh:mm a", Locale.US).format(ruta.getDate("sale"));
        ((TextView) findViewById(R.id.tvfechasalida)).setText("Fecha: " + sale);
        ((TextView) findViewById(R.id.tvbarrio)).setText("Barrio: " + ruta.getString("barrio"));
        ((TextView) findViewById(R.id.tvplaca)).setText("Placa: " + ruta.getString("placa"));
        ((TextView) findViewById(R.id.tvcupos)).setText("Cupos: " + ruta.getInt("cupo"));
        // The stored directions URL contains the path directions/json. Replacing every json with
        // xml asks the same service for XML, and HiloMapas receives that URL together with the
        // map.
        new HiloMapas(mMap, new StringBuilder(ruta.getString("URL").replace("json", "xml"))).execute();
    }
}
