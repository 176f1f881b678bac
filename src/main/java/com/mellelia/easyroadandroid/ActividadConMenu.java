/*
 * Base class for screens that host the navigation drawer. A subclass inflates its layout and then
 * calls prepararMenu, which fills the drawer list from the stored role and wires the
 * ActionBarDrawerToggle that the lifecycle overrides keep in step. The toggle is created only in
 * prepararMenu, yet onPostCreate, onOptionsItemSelected and onConfigurationChanged all use it, so
 * a subclass that skips the call fails at onPostCreate. viaje takes a View so that layouts can
 * name it as a click handler.
 */
package com.mellelia.easyroadandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Las pantallas principales (MiRuta, VerRutas) comparten el menu lateral, armado como el de Aceptados,
 * y el boton que abre el Viaje. La subclase llama prepararMenu() despues de setContentView.
 */
public class ActividadConMenu extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String mActivityTitle;

    @Override
    public void onBackPressed () {
        // back navigation is disabled on this screen
    }

    /**
     * Must run after setContentView, because the lookups of the list and the drawer layout need
     * the subclass layout.
     */
    protected void prepararMenu() {
        mDrawerList = (ListView) findViewById(R.id.navList);
        addDrawerItems();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The title is read once here, so a later setTitle by the subclass is replaced by this
        // value each time the drawer closes.
        mActivityTitle = getTitle().toString();
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("Menu");
                // Invalidating makes the system rebuild the options menu, so the menu can follow
                // the drawer's open or closed state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mActivityTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as the listener is what lets it move the indicator and run the
        // title changes above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void viaje(View view) {
        startActivity(new Intent(this, Viaje.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; any other item
        // falls through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState aligns the indicator with the drawer's state after restored state has been
        // applied, which is why it waits for onPostCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void addDrawerItems() {
        // The role flag defaults to false, so a user with no stored flag gets the passenger menu.
        final SharedPreferences s = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
        final boolean conductor = s.getBoolean("conductor", false);
        String[] opciones;
        final Class<?>[] destinos;
        // The two arrays are index-aligned: opciones[i] is the label shown and destinos[i] is the
        // screen opened. The empty label paired with null is a blank spacer. The role switch is
        // kept as the last entry, which the click handler relies on.
        if (conductor) {
            opciones = new String[]{"Mi Ruta", "Crear Otra Ruta", "Solicitudes", "Aceptados", "Mi Perfil", "Notificaciones", "Mensajes", "", "Modo Pasajero"};
            destinos = new Class<?>[]{MiRuta.class, MapsActivity.class, Solicitudes.class, Aceptados.class, Perfil.class, Notificaciones.class, Mensajes.class, null, VerRutas.class};
        } else {
            opciones = new String[]{"Ver Rutas", "Mi Perfil", "Notificaciones", "Mensajes", "", "Modo Conductor"};
            destinos = new Class<?>[]{VerRutas.class, Perfil.class, Notificaciones.class, Mensajes.class, null, MiRuta.class};
        }
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, opciones));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the spacer does nothing.
                if (destinos[position] == null) {
                    return;
                }
                // Modo Pasajero / Modo Conductor: la ultima entrada cambia el rol guardado
                if (position == destinos.length - 1) {
                    // The flip writes the opposite of the value captured when the menu was built.
                    // From the passenger menu, position 5 stores true and opens MiRuta; from the
                    // driver menu, position 8 stores false and opens VerRutas. apply writes to
                    // disk later, but the in-memory value changes at once, so the screen opened
                    // next already reads the new role.
                    s.edit().putBoolean("conductor", !conductor).apply();
                }
                // Every other entry simply opens its screen, and that screen builds its own drawer
                // from the stored flag.
                startActivity(new Intent(getApplicationContext(), destinos[position]));
            }
        });
    }
}
