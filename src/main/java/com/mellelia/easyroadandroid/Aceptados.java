/*
 * Shows a driver the passengers confirmed on their newest active route, beside a navigation drawer
 * whose entries depend on the conductor flag in shared preferences. onCreate wires the drawer
 * first, then runs a background Parse query on Rutas for the stored miusuario. Only when that
 * query returns a route does alistar build an AdapterSolicitudes for that route's Confirmados and
 * hook row clicks to a call dialog. oId carries the route id from the query callback to alistar.
 * The drawer toggle made in setupDrawer is used by onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected, so all three expect onCreate to have run.
 */
package com.mellelia.easyroadandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class Aceptados extends AppCompatActivity {

    /**
     * Created in alistar only after the route query finds a route; it stays null until then.
     */
    protected AdapterSolicitudes adaptersolicitudes;
    protected ListView listView;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title captured in onCreate and put back when the drawer closes, because opening the drawer
     * replaces it with Menu.
     */
    private String mActivityTitle;
    private ArrayAdapter<String> mAdapter;
    /**
     * Object id of the current user's newest active route, set by the Rutas query callback before
     * alistar reads it.
     */
    protected String oId;

    @Override
    public void onBackPressed () {
        // back navigation is disabled on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aceptados);
        // The drawer list has to be found before addDrawerItems, which sets its adapter and click
        // listener.
        mDrawerList = (ListView)findViewById(R.id.navList);
        addDrawerItems();

        //establecemos el ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // setupDrawer builds the toggle on this layout, so the layout must be looked up first.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mActivityTitle = getTitle().toString();
        setupDrawer();

        // The query matches routes whose user equals the stored miusuario (empty string if none is
        // stored) and whose estado is true. With newest-first order and a limit of one, only the
        // latest such route can come back.
        final SharedPreferences s = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Rutas");
        query.whereEqualTo("user", s.getString("miusuario",""));
        query.whereEqualTo("estado", true);
        query.orderByDescending("createdAt");
        query.setLimit(1);
        System.out.println("ACA-1");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    System.out.println("ACA-2");
                    // Because of the limit of one, this is the found case. Zero results leave the
                    // list with no adapter or click handling, and alistar is never called.
                    if (objects.size() == 1) {
                        System.out.println("ACA-3");
                        oId = objects.get(0).getObjectId();
                        System.out.println("ODDD: " + objects.get(0).getObjectId() + "-" + objects.get(0).get("user"));
                        alistar();
                    } else {
                        Log.i("NAAA", "" + objects.size());
                    }

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Binds the Confirmados of route oId to the list; cambio 2 selects that class in
     * AdapterSolicitudes. It must run after oId is set, and loadObjects starts the adapter's
     * query.
     */
    public void alistar(){
            adaptersolicitudes = new AdapterSolicitudes(getBaseContext(),oId, 2);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adaptersolicitudes);
        adaptersolicitudes.loadObjects();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0,
                                    View view, int pos, long id) {
                //get value from selected ListView Item
                String nom = ((TextView) view.findViewById(R.id.texto)).getText().toString();
                // Name and phone are read back from the row's text views. AdapterSolicitudes fills
                // those views from an asynchronous Usuarios lookup, so the dialog shows whatever
                // they hold at click time.
                final String telefono = ((TextView) view.findViewById(R.id.tvtelefono)).getText().toString();

                new AlertDialog.Builder(Aceptados.this)
                        .setTitle("Accion")
                        .setMessage(nom + " ha sido aceptado por usted.")

                        .setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String url = "tel:"+telefono;
                                // ACTION_CALL places the call directly instead of opening the
                                // dialer, so it depends on the call permission being granted. The
                                // number is used exactly as displayed, prefixed with tel:.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                                startActivity(intent);
                            }})

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();


            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_aceptados, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle take taps on the home button, which opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer's restored open or closed state once onCreate
        // has finished.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void setupDrawer() {
        // Opening the drawer sets the action bar title to Menu and closing it restores
        // mActivityTitle. invalidateOptionsMenu makes the options menu be rebuilt for each state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("Menu");
                invalidateOptionsMenu();
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mActivityTitle);
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Picks the drawer entries from the conductor flag: nine in driver mode and six in passenger
     * mode, each with an empty entry just before the mode switch. The click handler maps list
     * positions to screens, so the switch cases below must stay in step with these arrays.
     */
    private void addDrawerItems() {
        final SharedPreferences s = getSharedPreferences(this.getString(R.string.prefs), MODE_PRIVATE);

        String[] opciones;
        if (s.getBoolean("conductor", false)) {
            opciones = new String[]{"Mi Ruta", "Crear Otra Ruta", "Solicitudes","Aceptados", "Mi Perfil", "Notificaciones", "Mensajes", "", "Modo Pasajero" };
        }else {
            opciones = new String[]{"Ver Rutas", "Mi Perfil", "Notificaciones", "Mensajes", "", "Modo Conductor"};
        }
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, opciones);
        mDrawerList.setAdapter(mAdapter);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is read again at click time. The entries were chosen when the drawer
                // was built, so the two reads agree unless the flag changed in between.
                if (s.getBoolean("conductor", false)) {
                    switch (position) {
                        case 0:
                            startActivity(new Intent(getApplicationContext(), MiRuta.class));
                            break;

                        case 1:
                            startActivity(new Intent(getApplicationContext(), MapsActivity.class));
                            break;

                        case 2:
                            startActivity(new Intent(getApplicationContext(), Solicitudes.class));
                            break;

                        case 3:
                            startActivity(new Intent(getApplicationContext(), Aceptados.class));
                            break;

                        case 4:
                            startActivity(new Intent(getApplicationContext(), Perfil.class));
                            break;

                        case 5:
                            startActivity(new Intent(getApplicationContext(), Notificaciones.class));
                            break;

                        case 6:
                            startActivity(new Intent(getApplicationContext(), Mensajes.class));
                            break;

                        // Position 8 is Modo Pasajero. Position 7 is the empty entry and has no
                        // case, so tapping it does nothing. Switching clears the conductor flag
                        // and opens the passenger route list.
                        case 8:
                            final SharedPreferences.Editor e = s.edit();
                            e.putBoolean("conductor", false);
                            e.apply();
                            startActivity(new Intent(getApplicationContext(), VerRutas.class));
                            break;

                    }
                } else {
                    switch (position) {
                        case 0:
                            startActivity(new Intent(getApplicationContext(), VerRutas.class));
                            break;

                        case 1:
                            startActivity(new Intent(getApplicationContext(), Perfil.class));
                            break;

                        case 2:
                            startActivity(new Intent(getApplicationContext(), Notificaciones.class));
                            break;

                        case 3:
                            startActivity(new Intent(getApplicationContext(), Mensajes.class));
                            break;

                        // Position 5 is Modo Conductor, and the empty entry at 4 does nothing.
                        // Setting the flag makes the next drawer that is built show the driver
                        // entries, starting from MiRuta.
                        case 5:
                            final SharedPreferences.Editor e = s.edit();
                            e.putBoolean("conductor", true);
                            e.apply();
                            startActivity(new Intent(getApplicationContext(), MiRuta.class));
                            break;
                    }
                }
            }
        });
    }
}
