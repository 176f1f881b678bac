/*
 * Loads every message the signed-in user sent or received, newest first, in one background query.
 * It reduces the results to the other party of each message and shows those user ids in a list.
 * Tapping a row opens the chat with that user. The list is set up only once the query succeeds; on
 * error the screen stays empty and the error is logged.
 */
package com.mellelia.easyroadandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Los usuarios con quienes hay mensajes, la conversacion mas reciente primero. */
public class Mensajes extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        final String miusuario = getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE).getString("miusuario", "");

        List<ParseQuery<ParseObject>> l = new ArrayList<>();
        l.add(new ParseQuery<ParseObject>("Mensajes").whereEqualTo("sender", miusuario));
        l.add(new ParseQuery<ParseObject>("Mensajes").whereEqualTo("recipient", miusuario));
        // ParseQuery.or combines the two constraints, so one request returns messages in either
        // direction.
        ParseQuery<ParseObject> query = ParseQuery.or(l);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    Log.d("score", "Error: " + e.getMessage());
                    return;
                }
                // A LinkedHashSet keeps each user at the first place they are seen. Because the
                // rows arrive newest first, contacts end up ordered by their latest message: for
                // ana→me, me→ana, then beto→me, the result is [beto, ana].
                Set<String> usuarios = new LinkedHashSet<>();
                for (ParseObject o : objects) {
                    String sender = o.getString("sender");
                    usuarios.add(miusuario.equals(sender) ? o.getString("recipient") : sender);
                }
                listo(usuarios.toArray(new String[usuarios.size()]));
            }
        });
    }

    private void listo(final String[] usuarios) {
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new AdapterMensajes(this, usuarios));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent cambio = new Intent(getApplicationContext(), Chat.class);
                cambio.putExtra("hablandoconusuario", usuarios[position]);
                startActivity(cambio);
            }
        });
    }
}
