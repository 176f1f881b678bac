/*
 * Renders an array of AuxChat messages as chat rows. Each row's layout depends on whether the
 * sender matches the miusuario stored in preferences.
 */
package com.mellelia.easyroadandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterChat extends ArrayAdapter<AuxChat> {
    final Context context;
    final AuxChat[] items;
    TextView objId;
    ImageView map;

    public AdapterChat(Context context,AuxChat[] items) {
        super(context, -1, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;


        AuxChat aux = items[position];

        // own messages use the right-aligned layout, others the left-aligned one
        SharedPreferences sp=context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE);
        // The match ignores case. If miusuario is not stored, getString returns null and
        // compareToIgnoreCase throws a NullPointerException. A new row is inflated on every call,
        // so convertView is never reused.
        if (aux.sender.compareToIgnoreCase(sp.getString("miusuario",null))==0){
            rowView = View.inflate(getContext(), R.layout.itemchatd, null);
        }
        else{
            rowView = View.inflate(getContext(), R.layout.itemchati, null);
        }

        TextView msge = (TextView) rowView.findViewById(R.id.texto);
        TextView sender=(TextView) rowView.findViewById(R.id.nombre);

        msge.setText(aux.msg);
        sender.setText(aux.sender);

        return rowView;
    }
}
