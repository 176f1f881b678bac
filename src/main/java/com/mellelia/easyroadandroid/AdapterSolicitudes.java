/*
 * Lists requests or confirmations for one route through Parse's query adapter and fills each row
 * with the requesting user's details. The constructor's cambio picks the class: 1 queries
 * Solicitudes and 2 queries Confirmados. Both are filtered on ruta equal to the given route id and
 * estado true, newest first. getItemView then starts a background Usuarios lookup per row, so
 * names and phones appear only after that lookup returns.
 */
package com.mellelia.easyroadandroid;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.List;

public class AdapterSolicitudes extends ParseQueryAdapter<ParseObject> implements HiloImagen.Callback {
    TextView objId;
    ImageView map;

    public String get() {
        return objId.getText().toString();
    }

    public AdapterSolicitudes(Context context,final String oId, final int cambio) {
        super(context, new ParseQueryAdapter.QueryFactory() {
            public ParseQuery create() {
                ParseQuery query=null;
                System.out.println("OID: "+oId);
                // Any cambio other than 1 or 2 leaves query null, and null is returned as is.
                if (cambio==1) {
                    query = new ParseQuery("Solicitudes");
                    query.whereEqualTo("ruta", oId);
                    query.whereEqualTo("estado", true);
                    query.orderByDescending("createdAt");
                }
                else if (cambio==2){
                    query = new ParseQuery("Confirmados");
                    query.whereEqualTo("ruta", oId);
                    query.whereEqualTo("estado", true);
                    query.orderByDescending("createdAt");
                }

                return query;
            }

        });
    }

    @Override
    public View getItemView(final ParseObject object, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(getContext(), R.layout.itemsolicitudes, null);
        }
        super.getItemView(object, v, parent);
        final View fila = v;
        // Tagging the row with its object lets the lookup callback tell whether the view has since
        // been reused for another object.
        fila.setTag(object);

        final TextView nom = (TextView) v.findViewById(R.id.texto);
        final TextView user = (TextView) v.findViewById(R.id.tvuser);
        final TextView objeto = (TextView) v.findViewById(R.id.tvobjeto);
        final TextView ruta = (TextView) v.findViewById(R.id.tvruta);
        final TextView telefono = (TextView) v.findViewById(R.id.tvtelefono);

        // Finds the newest Usuarios entry whose usuario matches the row's object. A recycled row
        // keeps the previous object's text until this lookup succeeds.
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Usuarios");
        query2.whereEqualTo("usuario", object.getString("usuario"));
        query2.orderByDescending("createdAt");
        query2.setLimit(1);
        query2.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                // Drops results for a row whose tag now points at a different object, so one
                // object's data is not written into a view reused for another.
                if (fila.getTag() != object) return;
                if (e == null) {
                    if (objects.size() == 1) {
                        // Aceptados reads texto and tvtelefono back on click. telefono is stored
                        // as a number and turned into text by string concatenation.
                        objeto.setText(object.getObjectId());
                        nom.setText(objects.get(0).getString("nombre"));
                        user.setText(objects.get(0).getString("usuario"));
                        telefono.setText(""+objects.get(0).getLong("telefono"));
                        ruta.setText(object.getString("ruta"));
                    } else {
                        Log.i("NAAA", "" + objects.size());
                    }

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
        return v;
    }


    @Override
    public void onComplete(BitmapDrawable foto) {
        Log.i("COMPLETOIMAGEN", foto.toString());
        map.setImageBitmap(foto.getBitmap());

    }
}
