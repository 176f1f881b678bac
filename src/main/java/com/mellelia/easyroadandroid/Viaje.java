/*
 * Shows an active carpool trip on a Google map for either a driver or a passenger, chosen by the
 * "conductor" flag in the app's shared preferences. onCreate builds the side drawer and the map,
 * and attaches a location listener that keeps mipo current. A precarga method then finds the
 * active route in Parse, cargar draws the route's endpoints from its stored directions URL, and
 * two timers fire every 3 seconds. One timer polls the other party's positions and the other
 * uploads this user's own position. State moves between these steps through fields (mipo, ruta,
 * conductor, telconductor) and through preferences (the route endpoints and the "polyviaje"
 * polylines that poly redraws after each map clear). onDestroy sets destruido and cancels both
 * timers.
 */
package com.mellelia.easyroadandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Viaje extends AppCompatActivity {

    private Button btn;
    private Button btncall;
    private GoogleMap mMap = null;
    private final Map<String, Marker> mMarkers = new ConcurrentHashMap<>();
    private boolean gpslisto;
    private String ruta;
    private String conductor;
    private String telconductor;
    private String urlmapa;
    private Timer timer1;
    private Timer timer2;
    /**
     * Latest own position as "lat,lng" text with '.' decimals. It stays empty until the first fix,
     * and actualizarmiPO uploads nothing while it is empty.
     */
    private String mipo;
    /**
     * Set once the start-of-trip push has gone out, so the 3-second passenger poll sends that push
     * at most once for this activity instance.
     */
    private Boolean enviado;
    private Boolean consultado;
    /**
     * Set in onDestroy. Query callbacks check it before scheduling on the timers, because a
     * cancelled Timer throws IllegalStateException when given new tasks.
     */
    private boolean destruido;
    /**
     * Encoded polyline strings read from the "polyviaje" preference. Null until that key exists.
     */
    private Set<String> set = null;

    //PARA VIAJE AL DESTINO
    private Float d0;
    private Float d1;
    private Float o0;
    private Float o1;
    ////////////////////////
    //PARA DRAWER
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayAdapter<String> mAdapter;
    private String mActivityTitle;
    ////////////////////////

    SharedPreferences s = null;

    /**
     * Both timers are created here, each with its own thread, and both are cancelled in onDestroy.
     * The flags start false so that the first fix moves the camera and the first passenger reply
     * may send a push.
     */
    public Viaje() {
        super ();
        this.gpslisto = false;
        this.timer1 = new Timer();
        this.timer2 = new Timer();
        this.mipo = "";
        this.enviado = false;
        this.consultado = false;
    }

    @Override
    public void onBackPressed() {
        //NOTHING
    }

    @Override
    protected void onCreate ( final Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );

        setContentView ( R.layout.activity_viaje );

        ///PARA MENU
        mDrawerList = ( ListView ) findViewById ( R.id.navList );
        // addDrawerItems needs mDrawerList from the line above, so the list is looked up first.
        addDrawerItems ();
        getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );
        getSupportActionBar ().setHomeButtonEnabled ( true );

        mDrawerLayout = ( DrawerLayout ) findViewById ( R.id.drawer_layout );
        mActivityTitle = getTitle ().toString ();

        // setupDrawer needs mDrawerLayout from above. onPostCreate, onConfigurationChanged and
        // onOptionsItemSelected later use the toggle it builds.
        setupDrawer ();

        //////////////////////////////////////////////////////

        setUpMapIfNeeded ();
        btn = ( Button ) findViewById ( R.id.botonestadoviaje );
        btncall = (Button) findViewById ( R.id.btncall );
        this.mMap.setMyLocationEnabled ( true );
        this.mMap.getUiSettings ().setRotateGesturesEnabled ( true );
        this.mMap.getUiSettings ().setZoomControlsEnabled ( true );

        // The listener keeps mipo current, and the timers read mipo every 3 seconds through
        // actualizarmiPO.
        this.mMap.setOnMyLocationChangeListener (
            new GoogleMap.OnMyLocationChangeListener () {
                @Override
                public void onMyLocationChange ( final Location location ) {

                        // "%f" prints six decimals in the default locale, whose decimal separator
                        // may be a comma, so '*' first separates the two numbers. Example:
                        // "-34,603722*-58,381592" becomes "-34.603722*-58.381592" after the first
                        // replace and "-34.603722,-58.381592" after the second. A locale with dot
                        // decimals reaches the same result.
                        mipo = String.format ( "%f*%f",
                            location.getLatitude (),
                            location.getLongitude ()
                        );
                    mipo = mipo.replace ( ",", "." );
                    mipo = mipo.replace ( "*", "," );

                    final CameraUpdate center = CameraUpdateFactory.
                        newLatLng(new LatLng (
                            location.getLatitude (),
                            location.getLongitude ()
                        )
                    );
                    final CameraUpdate zoom = CameraUpdateFactory.zoomTo ( 16 );

                    // The camera centres and zooms only on the first fix. Later location updates
                    // only refresh mipo, so the user can pan freely afterwards.
                    if (!gpslisto) {
                        mMap.moveCamera(center);
                        mMap.animateCamera(zoom);
                        gpslisto = true;
                    }
                }
        });

        // The "conductor" flag picks the role: a driver polls for confirmed passengers and a
        // passenger polls for the driver. The call button is hidden for drivers, since only the
        // passenger path fills telconductor.
        s = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        boolean conductor = s.getBoolean("conductor", false);

        if (conductor)
        {
            btncall.setVisibility(View.INVISIBLE);
            precargarConductor();
        }
        else
        {
            precargarPasajero();
        }
    }

    /**
     * Finds this driver's newest Rutas row with estado true. With exactly one row, it stores the
     * row id in ruta, draws the route through cargar and starts both timers. With no row, the size
     * is only logged and nothing is drawn or polled.
     */
    private void precargarConductor () {
        System.out.println ("PRECARGA CONDUCTOR");
        SharedPreferences sp = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        ParseQuery<ParseObject> query = ParseQuery.getQuery ( "Rutas" );
        query.whereEqualTo("user", sp.getString ( "miusuario", "" ) );
        query.whereEqualTo ( "estado", true );
        query.orderByDescending("createdAt");
        query.setLimit(1);
        query.findInBackground ( new FindCallback<ParseObject> () {
            @Override
            public void done ( final List<ParseObject> objects, final ParseException e ) {
                // After onDestroy the timers are cancelled and scheduling on them would throw, so
                // a late reply is dropped here.
                if ( destruido ) return;
                if ( e == null ) {
                    if ( objects.size () == 1 ) {
                        ruta = objects.get ( 0 ).getObjectId ();
                        urlmapa = objects.get ( 0 ).getString ( "URL" );
                        btn.setText ( "Conectado - Buscando Pasajeros" );
                        cargar ( urlmapa, objects.get ( 0 ).getObjectId () );
                        // A delay of 0 runs the first poll at once. ruta is set above because
                        // buscarPasajeros reads it on every tick.
                        timer1.scheduleAtFixedRate (
                            new TimerTask () {
                                @Override
                                public void run () {
                                    buscarPasajeros ();
                                }
                            }, 0, 3000
                        );
                        timer2.scheduleAtFixedRate (
                            new TimerTask () {
                                @Override
                                public void run () {
                                    actualizarmiPO ();
                                }
                            }, 0, 3000
                        );
                    } else {
                        Log.i ( "NAAA", "" + objects.size () );
                    }
                } else {
                    Log.d ( "score", "Error: " + e.getMessage () );
                }
            }
        } );
    }

    /**
     * Works in two steps. The newest Confirmados row for this user with estado true gives a route
     * id, and then the Rutas row with that id, if it is still active, gives the driver's user
     * name. Only after that are the driver notified, the route drawn and the two timers started.
     * With limit 1 on both queries, at most one route is set up per call.
     */
    private void precargarPasajero () {
        System.out.println ("PRECARGAR PASAJERO");
        SharedPreferences sp = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        ParseQuery<ParseObject> query = ParseQuery.getQuery ( "Confirmados" );
        query.whereEqualTo("usuario", sp.getString ( "miusuario", "" ) );
        query.whereEqualTo ( "estado", true );
        query.orderByDescending("createdAt");
        query.setLimit(1);
        query.findInBackground( new FindCallback<ParseObject>() {
            @Override
            public void done ( final List<ParseObject> objects, final ParseException e ) {
                if ( e != null ) { Log.d ( "score", "Error: " + e.getMessage () ); return; }
                System.out.println ( "OBJECTS COUNT: " + objects.size ());
                for ( final ParseObject obj : objects ) {
                    ruta = obj.getString ( "ruta" );

                    ParseQuery<ParseObject> query2 = ParseQuery.getQuery ( "Rutas" );
                    query2.whereEqualTo("objectId", ruta);
                    query2.whereEqualTo ( "estado", true );
                    query2.orderByDescending("CreatedAt");
                    query2.setLimit(1);
                    query2.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done ( final List<ParseObject> objects2, final ParseException e ) {
                            // This check guards the timer scheduling below. A failed outer query
                            // is only logged.
                            if ( e != null || destruido ) return;
                            System.out.println ( "OBJECTS2 COUNT: " + objects2.size ());
                            for ( final ParseObject obj2 : objects2 ) {
                                // conductor must be set before timer1 starts, because
                                // buscarConductor queries Usuarios by it.
                                ruta = obj2.getObjectId ();
                                conductor = obj2.getString ( "user" );

                                //NOTIFICO QUE ESTOY LISTO PARA EL VIAJE
                                ParsePush push = new ParsePush();
                                // The channel is "p" followed by AyudanteDatos.cri of the driver's
                                // user name, built the same way buscarPasajeros builds each
                                // passenger's channel.
                                push.setChannel("p" + AyudanteDatos.cri (conductor));
                                push.setMessage(s.getString ( "minombre", "El Pasajero" )
                                        + " ya esta en linea para el viaje"
                                        + "\nEntra a la app para ver su ubicación"
                                );
                                push.sendInBackground();

                                btn.setText ( "Conectado - Buscando Conductor" );

                                // The URL and id are taken from the first row, which with limit 1
                                // is obj2 itself.
                                cargar ( objects2.get ( 0 ).getString ( "URL" ), objects2.get ( 0 ).getObjectId () );
                                timer1.scheduleAtFixedRate(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                buscarConductor();
                                            }
                                        }, 0, 3000
                                );
                                timer2.scheduleAtFixedRate(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                actualizarmiPO();
                                            }
                                        }, 0, 3000
                                );
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The position string "po" is expected as "lat,lng" with '.' decimals, the format
     * actualizarmiPO stores from mipo.
     */
    private void buscarConductor () {
        System.out.println ("BUSCANDO CONDUCTOR");
        // Runs every 3 seconds on timer1 for passengers. It reads the driver's Usuarios row,
        // clears the map, redraws the route through poly and adds an orange marker at the driver's
        // stored position.
        ParseQuery<ParseObject> query = ParseQuery.getQuery ( "Usuarios" );
        query.whereEqualTo("usuario", conductor);
        query.setLimit(1);
        query.findInBackground( new FindCallback<ParseObject>() {
            @Override
            public void done ( final List<ParseObject> objects, final ParseException e ) {
                if ( e != null ) return;
                // Clearing removes every marker and polyline, including what cargar drew, so poly
                // has to redraw the route on each refresh.
                mMap.clear ();
                poly ();

                for ( final ParseObject obj : objects ) {
                    // Example: a "po" of "-34.6,-58.4" splits into {"-34.6", "-58.4"}, which gives
                    // latitude -34.6 and longitude -58.4.
                    String pos = obj.getString ( "po" );
                    final String[] co = pos.split ( "," );
                    final LatLng ll = new LatLng ( Double.parseDouble ( co [0] ), Double.parseDouble ( co [1] ) );

                    // The phone number is kept as text built from a long field. Leading zeros
                    // of the stored number are not represented.
                    telconductor = obj.getLong ( "telefono") + "";

                    mMap.addMarker (
                            new MarkerOptions ()
                                    .position ( ll )
                                    .title ( "Conductor: " + obj.getString ( "nombre" ) )
                                    .icon ( BitmapDescriptorFactory.defaultMarker ( BitmapDescriptorFactory.HUE_ORANGE ) )
                    );
                }
            }
        });
    }

    /**
     * telconductor is filled only once buscarConductor has read the driver's row, so a tap before
     * that first reply shows the dialog instead. ACTION_CALL dials at once, which Android ties to
     * the CALL_PHONE permission.
     */
    public void llamar(final View view){
        if(telconductor != null && !telconductor.isEmpty()){
            String phone = "tel:"+telconductor;
            startActivity(new Intent(Intent.ACTION_CALL , Uri.parse(phone)));
        }else{
            new AlertDialog.Builder (this)
                    .setTitle("Error")
                    .setMessage("Estamos cargando el viaje porfavor espere un momento y reintente.")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Runs every 3 seconds on timer1 for drivers. The map is cleared and the route redrawn once,
     * and then each confirmed passenger on ruta leads to a second query for that passenger's
     * Usuarios row. The "po" from that row becomes an orange marker.
     */
    private void buscarPasajeros () {
        System.out.println ("BUSCANDO PASAJEROS EN RUTA " + ruta);
        ParseQuery<ParseObject> query = ParseQuery.getQuery ( "Confirmados" );
        query.whereEqualTo("ruta", ruta);
        query.whereEqualTo ( "estado", true );
        query.findInBackground ( new FindCallback<ParseObject> () {
            @Override
            public void done ( final List<ParseObject> objects, final ParseException e ) {
                if ( e != null ) return;
                mMap.clear ();
                poly ();
                ParseQuery<ParseObject> q2 = null;
                for ( final ParseObject obj : objects ) {
                    System.out.println ( "HAY " + objects.size () + " PASAJEROS CONFIRMADOS" );
                    q2 = ParseQuery.getQuery ( "Usuarios" );
                    q2.whereEqualTo ( "usuario", obj.getString ( "usuario" ) );
                    q2.setLimit ( 1 );
                    q2.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done ( final List<ParseObject> objects2, final ParseException e ) {
                            if ( e != null ) return;
                            // canales is built anew for each reply, so it holds the channels of
                            // the passengers in this one Usuarios reply only.
                            final Collection<String> canales = new ArrayList<String> ();
                            for ( final ParseObject obj2 : objects2 ) {
                                final String pos = obj2.getString ( "po" );
                                System.out.println ( "PAS " + obj2.getString ( "nombre" ) );
                                final String[] co = pos.split ( "," );
                                final LatLng ll = new LatLng ( Double.parseDouble ( co [0] ), Double.parseDouble ( co [1] ) );
                                mMap.addMarker (
                                        new MarkerOptions ()
                                                .position ( ll )
                                                .title ( "Pasajero: " + obj2.getString ( "nombre" ) )
                                                .icon ( BitmapDescriptorFactory.defaultMarker ( BitmapDescriptorFactory.HUE_ORANGE ) )
                                );
                                canales.add ( "p" + AyudanteDatos.cri ( obj2.getString ( "usuario" ) ) );
                            }

                            // The message goes out once per activity. The first Usuarios reply to
                            // get here sends to its channels and sets enviado, and every later
                            // reply or tick skips this block.
                            if ( ! enviado ) {
                                ParsePush push = new ParsePush();
                                push.setChannels ( canales );
                                push.setMessage ( s.getString ( "minombre", "El Conductor" )
                                                + " ha empezado el viaje"
                                                + "\nEntra a la app para ver su ubicación"
                                );
                                push.sendInBackground ();

                                enviado = true;
                            }
                        }
                    }) ;
                }
            }
        } ) ;
    }

    /**
     * The current position text in mipo is written to every Usuarios row whose usuario matches
     * this user. Until the first location fix arrives, mipo is empty and nothing is written.
     */
    private void actualizarmiPO () {
        if ( mipo.isEmpty () ) return;
        System.out.println ("ACTUALIZANDO MI PO");
        SharedPreferences sp = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        ParseQuery<ParseObject> query = ParseQuery.getQuery ( "Usuarios" );
        query.whereEqualTo("usuario", sp.getString ( "miusuario", "" ) );
        query.orderByDescending("CreatedAt");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done ( final List<ParseObject> objects, final ParseException e ) {
                if (e == null) {
                    // Each matching row is fetched again by objectId, and mipo is read inside that
                    // inner callback, so the saved text is the newest fix at the time of the fetch
                    // rather than at the start of the tick.
                    for ( final ParseObject obj : objects ) {
                        ParseQuery<ParseObject> q2 = ParseQuery.getQuery ( "Usuarios" );
                        q2.getInBackground(obj.getObjectId(), new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject object, final ParseException e) {
                                if ( e != null ) return;
                                object.put("po", mipo);
                                System.out.println ( "ACTU A " + mipo );
                                object.saveInBackground();
                            }
                        });
                    }
                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });

    }

    /////////////////////////////
    ///////PARA RUTA////////////
    private void cargar ( String urlmapa, String objectId  ) {
        // Turns the route's stored directions URL into endpoints. "json" becomes "xml" and the
        // fixed directions prefix is removed, leaving the query string. The origin and destination
        // pairs become green and red markers and are saved as o0, o1, d0 and d1 in preferences.
        // HiloMapas2 then gets the map, the xml URL and the application context.
        Log.i ( "EMPIEZA CARGA", urlmapa );
        mMap.clear ();

        String trabajarurl2 = urlmapa.replace("json", "xml");
        String trabajarurl = trabajarurl2.replace("http://maps.googleapis.com/maps/api/directions/xml?", "");


        System.out.println ( "TRABAJAURL: " + trabajarurl );
        // Example: the query "origin=-34.6,-58.4&destination=-34.9,-57.9&sensor=false" splits into
        // three pieces, and only the first two match a branch below.
        final String [] separacion = trabajarurl.split("&");
        int indice = 0;
        Log.i ( "EMPIEZA TRABAJO", trabajarurl );

        SharedPreferences s = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        SharedPreferences.Editor e = s.edit();
        for ( String a : separacion ) {
            System.out.println ( "PEDASO " + (++indice) + ": " + a );
            // contains matches anywhere in the piece, not only at its start. After "origin=" is
            // removed, "-34.6,-58.4" splits into latitude -34.6 and longitude -58.4. A piece with
            // no comma has no origenes[1] and throws ArrayIndexOutOfBoundsException, and text that
            // is not a number makes parseFloat throw NumberFormatException.
            if ( a.contains ( "origin" ) ) {
                System.out.println ( "El origen esta en " + a );
                a = a.replace ( "origin=", "" );
                System.out.println ( "El origen esta en " + a );
                String[] origenes = a.split ( "," );
                System.out.println ( "El origen esta en " + a );
                e.putFloat ( "o0", Float.parseFloat ( origenes [0] ) );
                e.putFloat ( "o1", Float.parseFloat ( origenes [1] ) );
                // Green marks the start of the route and red marks its end, matching the markers
                // drawn in poly().
                mMap.addMarker (
                        new MarkerOptions ()
                                .position (
                                        new LatLng ( Float.parseFloat ( origenes [0] ), Float.parseFloat ( origenes [1] ) ) )
                                .title ( "Inicio de Ruta" )
                                .icon ( BitmapDescriptorFactory.defaultMarker ( BitmapDescriptorFactory.HUE_GREEN ) )
                );
                System.out.println ( "El origen esta en " + a );
            }
            if ( a.contains ( "destination" ) ) {
                System.out.println ( "El destino esta en " + a );
                a = a.replace ( "destination=", "" );
                final String[] destinos = a.split ( "," );
                e.putFloat ( "d0", Float.parseFloat ( destinos [0] ) );
                e.putFloat ( "d1", Float.parseFloat ( destinos [1] ) );
                mMap.addMarker (
                        new MarkerOptions ()
                                .position (
                                        new LatLng ( Float.parseFloat ( destinos [0] ), Float.parseFloat ( destinos [1] ) ) )
                                .title ( "Fin de Ruta" )
                                .icon ( BitmapDescriptorFactory.defaultMarker ( BitmapDescriptorFactory.HUE_RED ) )
                );
                System.out.println ( "El destino esta en " + a );
            }
        }

        // The preferences are applied before the background task starts, so later poly() calls can
        // read the coordinates. An earlier trip's polylines are dropped until this route's are stored.
        e.remove ( "polyviaje" );
        e.apply ();
        // HiloMapas2 receives trabajarurl2, the xml URL with its prefix still in place, not the
        // stripped query used above.
        new HiloMapas2 ( this.mMap, new StringBuilder ( trabajarurl2 ), getApplicationContext() ).execute();
    }

    /**
     * Loads what poly draws: the "polyviaje" string set and the four endpoint floats, which
     * default to 0 when cargar has not stored them. consultado turns true only once the set
     * exists, so until then every poll reads the preferences again.
     */
    private void consultar () {
        SharedPreferences s = getSharedPreferences ( getString(R.string.prefs), MODE_PRIVATE );

        set = s.getStringSet ("polyviaje", null);

        o0 = s.getFloat("o0", 0);
        o1 = s.getFloat("o1", 0);
        d0 = s.getFloat("d0", 0);
        d1 = s.getFloat("d1", 0);

        consultado = set != null;
    }

    private void poly () {
        // The preferences are read until the route's polylines are stored, then no more. Values
        // written to the preferences after that are not picked up here.
        if(!consultado)
            consultar();

        // 0 is the default for a missing key, so the endpoint markers appear only when all four
        // values were stored. A coordinate that is exactly 0 also suppresses them.
        if ( o0 != 0 && o1 != 0 && d0 != 0 && d1 != 0 ) {
            mMap.addMarker (
                    new MarkerOptions ()
                            .position (
                                    new LatLng ( o0, o1 ) )
                            .title ( "Inicio de Ruta" )
                            .icon ( BitmapDescriptorFactory.defaultMarker ( BitmapDescriptorFactory.HUE_GREEN ) )
            );
            mMap.addMarker (
                    new MarkerOptions ()
                            .position (
                                    new LatLng ( d0, d1 ) )
                            .title ( "Fin de Ruta" )
                            .icon ( BitmapDescriptorFactory.defaultMarker ( BitmapDescriptorFactory.HUE_RED ) )
            );
        }

        // With no stored polylines, only the endpoint markers above are drawn.
        if ( set == null ) return;
        // Each string is in Google's encoded polyline format: every point is stored as a delta
        // from the previous point, in units of 1e-5 degrees.
        for ( String polyline : set ) {
            final List<LatLng> lsLatLang = new ArrayList<> ();
            int index = 0, len = polyline.length ();
            int lat = 0, lng = 0;
            while ( index < len ) {
                // A value is read 5 bits per character, lowest bits first. A character minus 63
                // that is 0x20 or above carries the continuation bit. Example: "A" gives b = 2,
                // which ends the loop with result 2.
                int b, shift = 0, result = 0;
                do {
                    b = polyline.charAt ( index++ ) - 63;
                    result |= ( b & 0x1f ) << shift;
                    shift += 5;
                } while ( b >= 0x20 );
                // The low bit is the sign. Result 2 gives dlat 1, and result 1 (from "@") gives
                // ~0, which is -1. So "A@" yields one point with lat 1 and lng -1, which is
                // (0.00001, -0.00001) after scaling.
                int dlat = ( ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 ) );
                lat += dlat;
                shift = 0;
                result = 0;
                do {
                    b = polyline.charAt ( index++ ) - 63;
                    result |= ( b & 0x1f ) << shift;
                    shift += 5;
                } while ( b >= 0x20 );
                int dlng = ( ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 ) );
                lng += dlng;
                // lat and lng are running sums, so each point is the previous point plus its
                // deltas, divided by 1e5.
                final LatLng p = new LatLng ( lat / 100000.0, lng / 100000.0 );
                lsLatLang.add ( p );
            }

            // Each stored string becomes its own blue polyline.
            final PolylineOptions polylines = new PolylineOptions ();
            polylines.color(Color.BLUE);
            for ( final LatLng latLng : lsLatLang ) {
                polylines.add ( latLng );
            }
            this.mMap.addPolyline ( polylines );
        }
    }

    ///////////////////////////
    ///FIN DE PARA RUTA///////
    ///////////////////////////

    @Override
    protected void onDestroy() {
        // destruido is set before the timers are cancelled, so replies that arrive afterwards skip
        // scheduling on the cancelled timers.
        destruido = true;
        timer1.cancel();
        timer2.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mMap is looked up only while it is still null, so resuming keeps the existing map along
        // with its listener and settings.
        setUpMapIfNeeded();
    }

    /**
     * Called from onCreate and onResume. The fragment's map is fetched only on the first call that
     * finds mMap null.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();

            if (mMap != null) {

                setUpMap();
            }
        }
    }

    private void setUpMap() {

    }

    @Override
    public boolean onCreateOptionsMenu ( final Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate ( R.menu.menu_main, menu );
        return true;
    }

    public void cambiarmapa ( final View v ) {
        // Any type other than normal, such as satellite or terrain, switches back to normal. Only
        // normal switches to hybrid.
        if ( mMap.getMapType () == GoogleMap.MAP_TYPE_NORMAL ) {
            mMap.setMapType ( GoogleMap.MAP_TYPE_HYBRID );
        } else {
            mMap.setMapType ( GoogleMap.MAP_TYPE_NORMAL );
        }
    }

    @Override
    public boolean onOptionsItemSelected ( final MenuItem item ) {
        // The toggle consumes taps on the home icon by opening or closing the drawer. Other items
        // fall through to the default handling.
        if ( mDrawerToggle.onOptionsItemSelected ( item ) ) {
            return true;
        }

        return super.onOptionsItemSelected ( item );
    }


    @Override
    protected void onPostCreate ( final Bundle savedInstanceState ) {
        super.onPostCreate ( savedInstanceState );
        // Syncing after state restore makes the drawer indicator match whether the drawer was left
        // open.
        mDrawerToggle.syncState ();
    }

    @Override
    public void onConfigurationChanged ( final Configuration newConfig ) {
        super.onConfigurationChanged ( newConfig );

        mDrawerToggle.onConfigurationChanged ( newConfig );
    }

    private void setupDrawer () {
        // The title follows the drawer state. Opening shows "Menu" and closing restores the title
        // saved in onCreate, and invalidateOptionsMenu makes the action bar rebuild its menu each
        // time.
        mDrawerToggle = new ActionBarDrawerToggle ( this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close ) {

            public void onDrawerOpened ( final View drawerView ) {
                super.onDrawerOpened ( drawerView );
                getSupportActionBar ().setTitle ( "Menu" );
                Viaje.this.invalidateOptionsMenu ();
            }

            public void onDrawerClosed ( final View view ) {
                super.onDrawerClosed(view);
                getSupportActionBar ().setTitle ( mActivityTitle );
                invalidateOptionsMenu ();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled ( true );
        mDrawerLayout.setDrawerListener ( mDrawerToggle );
    }

    /**
     * The list positions handled in onItemClick must follow the order of the opciones entries. The
     * empty string is a spacer row that does nothing when tapped.
     */
    private void addDrawerItems () {
        final SharedPreferences s = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);

        String[] opciones;
        if ( s.getBoolean ( "conductor", false ) ) {
            opciones = new String[] {
                    "Mi Ruta",
                    "Crear Otra Ruta",
                    "Solicitudes",
                    "Aceptados",
                    "Mi Perfil",
                    "Notificaciones",
                    "Mensajes",
                    "",
                    "Modo Pasajero"
            };
        } else {
            opciones = new String[] {
                    "Ver Rutas",
                    "Mi Perfil",
                    "Notificaciones",
                    "Mensajes",
                    "",
                    "Modo Conductor"
            };
        }

        mAdapter = new ArrayAdapter<> (this, android.R.layout.simple_list_item_1, opciones);
        this.mDrawerList.setAdapter ( mAdapter );
        this.mDrawerList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The role flag is read again on each tap to choose the switch that matches the
                // list built for that role.
                if ( s.getBoolean ( "conductor", false ) ) {
                    switch ( position ) {
                        case 0:
                            startActivity ( new Intent ( getApplicationContext(), MiRuta.class ) );
                            break;
                        case 1:
                            startActivity ( new Intent ( getApplicationContext(), MapsActivity.class ) );
                            break;
                        case 2:
                            startActivity ( new Intent ( getApplicationContext(), Solicitudes.class ));
                            break;
                        case 3:
                            startActivity ( new Intent ( getApplicationContext(), Aceptados.class ));
                            break;

                        case 4:
                            startActivity ( new Intent ( getApplicationContext(), Perfil.class ) );
                            break;
                        case 5:
                            startActivity ( new Intent ( getApplicationContext(), Notificaciones.class ) );
                            break;
                        case 6:
                            startActivity ( new Intent ( getApplicationContext(), Mensajes.class ) );
                            break;
                        case 7:
                            //NOTHING
                            break;
                        case 8:
                            // The flag is written before VerRutas opens, so the next screen sees
                            // the passenger role. This activity is not finished here.
                            final SharedPreferences.Editor e = s.edit();
                            e.putBoolean ( "conductor", false );
                            e.apply ();
                            startActivity ( new Intent(getApplicationContext(), VerRutas.class ) );
                            break;
                    }
                }else{
                    switch ( position ) {
                        case 0:
                            startActivity ( new Intent ( getApplicationContext(), VerRutas.class));
                            break;
                        case 1:
                            startActivity ( new Intent ( getApplicationContext(), Perfil.class ) );
                            break;
                        case 2:
                            startActivity ( new Intent ( getApplicationContext(), Notificaciones.class));
                            break;
                        case 3:
                            startActivity ( new Intent ( getApplicationContext(), Mensajes.class ) );
                            break;
                        case 4:
                            //NOTHING
                            break;
                        case 5:
                            // The flag is set to true before MiRuta opens, so that screen sees the
                            // driver role.
                            final SharedPreferences.Editor e = s.edit();
                            e.putBoolean ( "conductor", true );
                            e.apply ();

                            startActivity ( new Intent ( getApplicationContext(), MiRuta.class ) );
                            break;

                    }
                }
            }
        });
    }



}
