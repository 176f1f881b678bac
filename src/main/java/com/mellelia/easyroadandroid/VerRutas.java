/*
 * Passenger home screen. After building the drawer it lists routes through CustomAdapter, and a
 * tap opens DetalleRuta with three values read back from the tapped row's text views.
 */
package com.mellelia.easyroadandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class VerRutas extends ActividadConMenu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_rutas);
        prepararMenu();

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new CustomAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detalle = new Intent(getApplicationContext(), DetalleRuta.class);
                // The objectId, driver name and driver user id travel through the row's views, so
                // CustomAdapter must fill OId, texto and userconductor on every row, reused ones
                // included, or the detail screen gets the wrong values.
                detalle.putExtra("objectId", ((TextView) view.findViewById(R.id.OId)).getText().toString());
                detalle.putExtra("nombreconductor", ((TextView) view.findViewById(R.id.texto)).getText().toString());
                detalle.putExtra("usuarioconductor", ((TextView) view.findViewById(R.id.userconductor)).getText().toString());
                startActivity(detalle);
            }
        });
    }
}
