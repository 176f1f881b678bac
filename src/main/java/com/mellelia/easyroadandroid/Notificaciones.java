/*
 * Shows the signed-in user's notifications by passing the user id stored under miusuario, or an
 * empty string if none is stored, to AdapterNotificaciones for the shared list layout.
 */
package com.mellelia.easyroadandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

public class Notificaciones extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        String miusuario = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE).getString("miusuario", "");
        ((ListView) findViewById(R.id.list)).setAdapter(new AdapterNotificaciones(this, miusuario));
    }
}
