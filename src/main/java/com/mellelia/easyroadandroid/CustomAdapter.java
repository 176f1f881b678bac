/*
 * Feeds a list of open routes from the Rutas class: routes that leave after now, are active
 * (estado true) and have at least one seat left. getItemView fills each row with the departure,
 * neighborhood, seats, driver and object id, and loads the route image. It also looks up the
 * driver's display name in Usuarios asynchronously, and has Picasso load a static map whose
 * address cargar builds from the route's stored directions URL. The map and objId fields point at
 * the views of the row bound most recently, and get and onComplete use those views.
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
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomAdapter extends ParseQueryAdapter<ParseObject> implements HiloImagen.Callback
{
    ImageView map;
    TextView objId;

    public CustomAdapter(Context context) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery create() {

                ParseQuery query = new ParseQuery("Rutas");
                // new Date() is taken each time the factory runs, so a reload drops routes whose
                // departure has passed.
                query.whereGreaterThan("sale",new Date());
                query.whereEqualTo("estado",true);
                query.whereGreaterThan("cupo",0);
                return query;
            }
        });

    }

    @Override
    public View getItemView(final ParseObject object, View v, ViewGroup parent)
    {
        if (v == null) {
            v = View.inflate(getContext(), R.layout.item, null);

        }
        super.getItemView(object, v, parent);
        final View fila = v;
        // Tagging the row with its object lets the async callback below tell whether the view has
        // since been recycled for another route.
        fila.setTag(object);

        ParseImageView todoImage = (ParseImageView) v.findViewById(R.id.icon);
        ParseFile imageFile = object.getParseFile("image");
        if (imageFile != null) {
            todoImage.setParseFile(imageFile);
            todoImage.loadInBackground();
        }
        final TextView user = (TextView) v.findViewById(R.id.texto);

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Usuarios");
        query2.whereEqualTo("usuario", object.getString("user"));
        // If several Usuarios rows exist for this user, the newest wins. With setLimit(1),
        // objects.size() is 0 or 1, and 0 only logs.
        query2.orderByDescending("createdAt");
        query2.setLimit(1);
        query2.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e)
            {
                // If the row now shows a different object, the late result is dropped, so one
                // driver's name never lands on another route's row.
                if (fila.getTag() != object) return;
                if (e == null)
                {
                    if(objects.size()==1)
                    {
                        user.setText(objects.get(0).getString("nombre"));

                    }
                    else
                    {
                        Log.i("NAAA",objects.size()+"");
                    }
                }
                else
                {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });



        TextView sale = (TextView) v.findViewById(R.id.tvfechasalida);
        Date theDate = object.getDate("sale");
        // The US locale fixes English month abbreviations and AM/PM. The pattern gives short
        // month, two-digit day, year, and 12-hour time.
        String originalString = new SimpleDateFormat("MMM dd,yyyy hh:mm a", Locale.US).format(theDate);
        sale.setText("Fecha: " + originalString);

        TextView barrio = (TextView) v.findViewById(R.id.tvbarrio);
        barrio.setText("Barrio: " + object.getString("barrio"));

        TextView cupos = (TextView) v.findViewById(R.id.tvcupos);

        cupos.setText("Cupos: " + object.getInt("cupo"));

        TextView us = (TextView) v.findViewById(R.id.userconductor);
        us.setText(object.getString("user"));

        map = (ImageView) v.findViewById(R.id.map);
        objId = (TextView) v.findViewById(R.id.OId);
        objId.setText(object.getObjectId());

        // cargar builds the address synchronously on the calling thread; Picasso then fetches the
        // image into this row's map view.
        Picasso.with(getContext()).load(cargar(object.getString("URL"))).into(map);
        return v;
    }

    private String cargar(String urlmapa)
    {
        Log.i("EMPIEZA CARGA ESTATICO",urlmapa);
        String statico = "";
        String trabajarurl = urlmapa.replace("json","xml");

        trabajarurl = trabajarurl.replace("http://maps.googleapis.com/maps/api/directions/xml?","");

        System.out.println("TRABAJAURL: " + trabajarurl);
        String [] separacion = trabajarurl.split("&");

        int i1=0;
        Log.i("EMPIEZA TRABAJO",trabajarurl);
        statico = statico + "https://maps.googleapis.com/maps/api/staticmap?markers=color:green%7Clabel:I%7C";
        String or = "";
        String de = "";
        for (String a: separacion)
        {
            i1++;
            System.out.println("PEDASO " + i1 + ": " + a);
            if(a.contains("origin"))
            {
                System.out.println("El origen esta en " + a);
                a=a.replace("origin=","");
                System.out.println("El origen esta en " + a );
                or = a;
            }
            if(a.contains("destination"))
            {
                System.out.println("El destino esta en " + a);
                a=a.replace("destination=","");
                de = a;
                System.out.println("El destino esta en " + a);
            }
        }

        statico = statico + or;
        statico = statico + "&markers=color:red%7Clabel:F%7C";
        statico = statico + de;
        statico = statico + "&size=600x250&sensor=true&key=YOUR_API_KEY";
        System.out.println("STATICO: " + statico);
        return statico;
    }

    /**
     * Returns the object id shown in the most recently bound row, whichever row that is.
     */
    public String get()
    {
        return objId.getText().toString();
    }

    @Override
    public void onComplete(BitmapDrawable foto)
    {
        Log.i("COMPLETOIMAGEN",foto.toString());
        map.setImageBitmap(foto.getBitmap());

    }
}
