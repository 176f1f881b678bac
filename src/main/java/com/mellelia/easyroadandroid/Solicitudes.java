/*
 * Reuses the Aceptados screen and replaces only its alistar step. The list is backed by an
 * AdapterSolicitudes built on the inherited oId, and tapping a row asks the driver to confirm
 * before aceptar records the passenger. aceptar starts four background writes that do not wait on
 * each other; only the list reload is tied to one of them.
 */
package com.mellelia.easyroadandroid;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

/** Gemela de Aceptados: las solicitudes activas de la ruta activa del conductor. */
public class Solicitudes extends Aceptados {

    @Override
    public void alistar() {
        adaptersolicitudes = new AdapterSolicitudes(getBaseContext(), oId, 1);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adaptersolicitudes);
        // loadObjects only starts the query, so rows appear later, when it completes.
        adaptersolicitudes.loadObjects();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
                // The row's views carry what the handler needs: the request's objectId, the
                // route's objectId and the passenger's user id, beside the name shown in the
                // dialog.
                String nom = ((TextView) view.findViewById(R.id.texto)).getText().toString();
                final String objeto = ((TextView) view.findViewById(R.id.tvobjeto)).getText().toString();
                final String ruta = ((TextView) view.findViewById(R.id.tvruta)).getText().toString();
                final String usuario = ((TextView) view.findViewById(R.id.tvuser)).getText().toString();

                new AlertDialog.Builder(Solicitudes.this)
                        .setTitle("Accion")
                        .setMessage("¿Desea aceptar a " + nom + " en su ruta?")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                aceptar(objeto, ruta, usuario);
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }
        });
    }

    private void aceptar(String objeto, String ruta, String usuario) {
        // Records the acceptance as an active Confirmados entry, keyed by route id and passenger
        // id.
        ParseObject confirmado = new ParseObject("Confirmados");
        confirmado.put("ruta", ruta);
        confirmado.put("usuario", usuario);
        confirmado.put("estado", true);
        confirmado.saveInBackground();

        ParseQuery.getQuery("Rutas").getInBackground(ruta, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // increment sends a relative change, so a route with cupo 2 is saved with 1
                    // even if another device changed it after this fetch.
                    object.increment("cupo", -1);
                    object.saveInBackground();
                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });

        ParsePush push = new ParsePush();
        // The push goes to the channel named p followed by AyudanteDatos.cri of the passenger id.
        // The message uses the stored minombre, or El conductor when that is unset.
        push.setChannel("p" + AyudanteDatos.cri(usuario));
        push.setMessage(getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE).getString("minombre", "El conductor") + " ha aceptado tu solicitud.");
        push.sendInBackground();

        // createWithoutData builds a reference from the objectId alone, so only estado is sent and
        // the request is never fetched first.
        ParseObject solicitud = ParseObject.createWithoutData("Solicitudes", objeto);
        solicitud.put("estado", false);
        solicitud.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The reload waits for this save, so it runs after the request's estado is false;
                // it also runs when the save fails.
                adaptersolicitudes.loadObjects();
            }
        });
    }
}
