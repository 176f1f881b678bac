/*
 * Shows one shared route on a Google map and lets the user act on its driver. onCreate obtains the
 * map and reads the route id and the driver's name and username from the launching intent. When a
 * map exists, precargar looks up the active Rutas record, and cargar turns its stored directions
 * URL into start and end markers before handing it to HiloMapas to draw the path. The buttons call
 * llamar, chat, solicitar and cambiarmapa. Parse queries run in the background and their callbacks
 * update the UI.
 */
package com.mellelia.easyroadandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class DetalleRuta extends AppCompatActivity {

    /**
     * Set only by setUpMapIfNeeded; the listener setup and precargar run only after a null check,
     * cargar is reached only through precargar, and cambiarmapa checks it itself.
     */
    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    /**
     * oId is the Rutas objectId shown here, nomCond and userCond the driver's display name and
     * username, all copied from intent extras in onCreate; without extras all three stay null.
     */
    private String oId,nomCond,userCond;
    /**
     * Becomes true once the first location fix has centered the camera, so later fixes do not pull
     * the view back while the user pans.
     */
    private boolean gpslisto=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_ruta);
        setUpMapIfNeeded();
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    if (!gpslisto){
                        CameraUpdate center=
                                CameraUpdateFactory.newLatLng(new LatLng(location
                                        .getLatitude(),
                                        location.getLongitude()));
                        // moveCamera jumps to the fix at once, then the zoom to level 16 is
                        // animated from there.
                        CameraUpdate zoom=CameraUpdateFactory.zoomTo(16);

                        mMap.moveCamera(center);
                        mMap.animateCamera(zoom);
                        gpslisto=true;
                    }

                }
            });
        }
        // With no extras the name label keeps its layout text and userCond stays null.
        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            oId= null;
        } else {
            oId= extras.getString("objectId");
            nomCond= extras.getString("nombreconductor");
            userCond= extras.getString("usuarioconductor");
            TextView nom= (TextView) findViewById(R.id.nomconductor);
            nom.setText(nomCond);
        }
        // precargar ends in cargar, which clears and draws on mMap, so it must not run without a
        // map.
        if (mMap != null) precargar();
    }

    /**
     * Shows a waiting dialog, then looks up the driver's Usuarios record and calls its telefono
     * number. The Ok button has an empty listener, so pressing it only dismisses the dialog.
     */
    public void llamar(View v){
        AlertDialog alertDialog2 = new AlertDialog.Builder(
                DetalleRuta.this).create();
        alertDialog2.setTitle("Llamando");

// Setting Dialog Message
        alertDialog2.setMessage("Un momento porfavor ...");

// Setting Icon to Dialog
        alertDialog2.setIcon(android.R.drawable.ic_dialog_alert);

// Setting OK Button
        alertDialog2.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });
        alertDialog2.show();
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Usuarios");
        // The username is read again from the intent extras, the same extra that filled userCond.
        query2.whereEqualTo("usuario", this.getIntent().getExtras().getString("usuarioconductor"));
        // Newest record first and limit 1, so at most one user is returned.
        query2.orderByDescending("createdAt");
        query2.setLimit(1);

        query2.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size()==1){
                        // telefono is stored as a number and turned into text by concatenation,
                        // e.g. 3001234567 gives the URI tel:3001234567; ACTION_CALL dials directly
                        // and needs the CALL_PHONE permission.
                        String telefono= objects.get(0).getLong("telefono")+"";
                        String url="tel:"+telefono;
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        startActivity(intent);
                    }
                    else{
                        // With limit 1 this branch means no matching user: nothing is dialed and
                        // only the count 0 is logged.
                        Log.i("NAAA",objects.size()+"");
                    }

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Opens Chat with the driver, passing their username as hablandoconusuario.
     */
    public void chat(View v){
        Intent cambio= new Intent(getApplicationContext(),Chat.class);
        cambio.putExtra("hablandoconusuario",this.getIntent().getExtras().getString("usuarioconductor"));
        startActivity(cambio);
    }

    /**
     * Requests a seat: marks this user's earlier active requests for the route as inactive, saves
     * a new active request, and on success notifies the driver by push.
     */
    public void solicitar(View view){
        System.out.println("SOLICITACION");
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Solicitudes");
        query2.whereEqualTo("ruta", oId);
        // The current user comes from the miusuario preference; when none is stored the empty
        // string is matched and saved.
        query2.whereEqualTo("usuario", getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE).getString("miusuario", ""));
        query2.whereEqualTo("estado",true);
        query2.orderByDescending("CreatedAt");
        query2.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Each old request is set to estado false and saved without waiting, so these
                    // saves may finish after the new request is created.
                    for (ParseObject objeto:objects){
                        objeto.put("estado",false);
                        objeto.saveInBackground();
                    }
                    SharedPreferences sh= getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
                    // Created only when the lookup succeeded; on a lookup error nothing is saved
                    // and only a log line is written.
                    final ParseObject nuevo= new ParseObject("Solicitudes");
                    nuevo.put("ruta",oId);
                    nuevo.put("estado",true);
                    nuevo.put("usuario",sh.getString("miusuario", ""));
                    nuevo.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // On a save failure a network error dialog is shown and no push is
                            // sent.
                            if (e != null) {
                                new android.app.AlertDialog.Builder(DetalleRuta.this).setTitle("Ups").setMessage("Al parecer ha ocurrido un error de red, por favor intente mas tarde.").setPositiveButton(android.R.string.yes, null).show();
                                return;
                            }
                            android.app.AlertDialog.Builder alerta= new android.app.AlertDialog.Builder(DetalleRuta.this);
                            alerta.setTitle("Solicitado");
                            alerta.setMessage("El cupo ha sido solicitado");
                            alerta.setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            dialog.cancel();
                                        }
                                    });
                            alerta.show();
                            SharedPreferences sh= getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
                            ParsePush push = new ParsePush();
                            // Channel is p followed by AyudanteDatos.cri of the driver username;
                            // the message starts with the requester's minombre preference.
                            push.setChannel("p"+ AyudanteDatos.cri(userCond));
                            System.out.println("SOLICITADO A: p"+ AyudanteDatos.cri(userCond));
                            push.setMessage(sh.getString("minombre","")+" ha solicitado un cupo en tu ruta.");
                            push.sendInBackground();
                        }
                    });

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the route only while its estado is true and passes its URL field and id to cargar;
     * an inactive or missing route leaves the map with no markers or line.
     */
    private void precargar() {
        Log.i("PRECARGA DE VER RUTA", "");
        ParseQuery<ParseObject> query= ParseQuery.getQuery("Rutas");
        query.whereEqualTo("objectId",this.oId);
        query.whereEqualTo("estado", true);
        query.orderByDescending("CreatedAt");
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size()==1){
                        cargar(objects.get(0).getString("URL"),objects.get(0).getObjectId());
                    }
                    else{
                        Log.i("NAAA",objects.size()+"");
                    }

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Rebuilds the overlay from a stored directions URL: switches the output from json to xml,
     * strips the API prefix and splits the query on &. E.g.
     * origin=4.61,-74.08&destination=4.70,-74.05 yields a green marker at (4.61,-74.08) and a red
     * one at (4.70,-74.05).
     */
    private void cargar(String urlmapa, String objectId) {
        Log.i("EMPIEZA CARGA",urlmapa);
        // Removes earlier markers and lines so a reload does not stack them.
        mMap.clear();
        String urlXml= urlmapa.replace("json","xml");
        String trabajarurl= urlXml.replace("http://maps.googleapis.com/maps/api/directions/xml?","");
        System.out.println("TRABAJAURL: "+trabajarurl);
        String[] separacion = trabajarurl.split("&");
        int indice=0;
        Log.i("EMPIEZA TRABAJO", trabajarurl);
        for (String pedazo:separacion){
            indice++;
            System.out.println("PEDASO "+indice+": "+pedazo);
            // Matched with contains, so any piece holding origin counts; its value must be lat,lng
            // with both parts present, parsed as float and then widened for LatLng.
            if (pedazo.contains("origin")){
                System.out.println("El origen esta en "+pedazo);
                pedazo= pedazo.replace("origin=","");
                System.out.println("El origen esta en "+pedazo);
                String[] origenes= pedazo.split(",");
                System.out.println("El origen esta en "+ pedazo);
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Float.parseFloat(origenes[0]), Float.parseFloat(origenes[1]))).title("Inicio de Ruta")
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                System.out.println("El origen esta en "+ pedazo);
            }
            if (pedazo.contains("destination")){
                System.out.println("El destino esta en "+pedazo);
                pedazo= pedazo.replace("destination=","");
                String[] destinos= pedazo.split(",");
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Float.parseFloat(destinos[0]), Float.parseFloat(destinos[1]))).title("Fin de Ruta")
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                System.out.println("El destino esta en "+pedazo);
            }


        }
        // The full xml URL, not the stripped query, goes to HiloMapas, which downloads and draws
        // the route line after the markers are placed.
        new HiloMapas(mMap, new StringBuilder(urlXml)).execute();



    }

    /**
     * Retries map setup on every return to the activity; a map first obtained here gets no
     * location listener or route load, since those are set up only in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    /**
     * If getMap throws, a dialog with the exception text appears and, because mMap is still null,
     * the plain MAPA dialog below appears as well.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            try{
                mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                        .getMap();
            }
            catch(Exception e){
                AlertDialog alertDialog2 = new AlertDialog.Builder(
                        DetalleRuta.this).create();
                alertDialog2.setTitle("Error");

// Setting Dialog Message
                alertDialog2.setMessage("MAPA"+e.toString());

// Setting OK Button
                alertDialog2.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dialog.cancel();
                            }
                        });
                alertDialog2.show();
            }


            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
            else{
                AlertDialog alertDialog2 = new AlertDialog.Builder(
                        DetalleRuta.this).create();
                alertDialog2.setTitle("Error");

// Setting Dialog Message
                alertDialog2.setMessage("MAPA");

// Setting OK Button
                alertDialog2.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dialog.cancel();
                            }
                        });
                alertDialog2.show();
            }
        }
    }

    private void setUpMap(){

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * No items are handled here; every selection goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles normal and hybrid; any other type, such as satellite, switches to normal.
     */
    public void cambiarmapa(View view){
        if (mMap == null) return;
        if (mMap.getMapType()==GoogleMap.MAP_TYPE_NORMAL){
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else{
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

}
