/*
 * Lists the Notifs objects whose usuario equals the name given to the constructor, newest first,
 * through Parse's query adapter. The query factory captures usuario, so every load repeats the
 * same query. getItemView fills each row with the notification text and its creation time.
 */
package com.mellelia.easyroadandroid;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdapterNotificaciones extends ParseQueryAdapter<ParseObject> implements HiloImagen.Callback {
    TextView objId;
    ImageView map;

    public String get() {
        return objId.getText().toString();
    }

    public AdapterNotificaciones(Context context,final String usuario) {
        super(context, new ParseQueryAdapter.QueryFactory() {
            public ParseQuery create() {
                ParseQuery query = new ParseQuery("Notifs");
                query.whereEqualTo("usuario", usuario);
                query.orderByDescending("createdAt");
                return query;
            }

        });
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        if (v == null) {
            // A row is inflated only when no recycled view is passed in.
            v = View.inflate(getContext(), R.layout.itemnotifs, null);
        }
        super.getItemView(object, v, parent);

        TextView texto = (TextView) v.findViewById(R.id.texto);
        TextView fecha = (TextView) v.findViewById(R.id.fecha);

        texto.setText(object.getString("valor"));

        Date theDate = object.getCreatedAt();
        // The pattern gives the abbreviated month, the day, a comma with no space, the year, then
        // 12-hour time with an AM/PM marker. Locale.US keeps the month names and marker in English
        // whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy hh:mm a", Locale.US);
        String originalString = formatter.format(theDate);
        fecha.setText(originalString);
        return v;
    }


    @Override
    public void onComplete(BitmapDrawable foto) {
        Log.i("COMPLETOIMAGEN", foto.toString());
        map.setImageBitmap(foto.getBitmap());

    }
}
