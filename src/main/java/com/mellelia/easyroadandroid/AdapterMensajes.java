/*
 * Shows an array of strings as a list, one itemmensajes row per entry, with the string in its
 * texto view.
 */
package com.mellelia.easyroadandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterMensajes extends ArrayAdapter<String> {
    final Context context;
    final String[] items;
    TextView objId;
    ImageView map;

    public AdapterMensajes(Context context,String[] items) {
        super(context, -1, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated for every position; convertView is ignored.
        View rowView = View.inflate(getContext(), R.layout.itemmensajes, null);

        TextView msge = (TextView) rowView.findViewById(R.id.texto);
        System.out.println("R[p] "+ items[position]);

        msge.setText(items[position]);

        return rowView;
    }


}
