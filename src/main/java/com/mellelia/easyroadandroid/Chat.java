/*
 * Shows a two-person chat and keeps it current by polling. onCreate fetches once, and a Timer then
 * calls alistar every 3 seconds until onDestroy cancels it. alistar queries the Mensajes class for
 * messages in both directions between the stored user ("miusuario") and the user named by the
 * "hablandoconusuario" extra. It marks incoming unread messages as read and hands the list to
 * listo only when the fingerprint kept in mostrado changes. listo rebuilds the adapter and scrolls
 * to the end, and enviarmsg saves a new message that a later poll picks up.
 */
package com.mellelia.easyroadandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Chat extends AppCompatActivity
{
    private ListView listView;
    private ArrayAdapter<AuxChat> mAdapter;
    private String mActivityTitle;
    private EditText mimensaje;
    private String oId;

    /**
     * Runs the polling task on its own background thread until onDestroy cancels it.
     */
    private Timer timer1 = new Timer();
    /**
     * Fingerprint of the list last shown: the newest object id plus the message count. It is null
     * until the first successful fetch, so even an empty result ("") is drawn once.
     */
    private String mostrado;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mimensaje = (EditText) findViewById(R.id.msg);
        mActivityTitle = getTitle().toString();

        System.out.println("ALISTAR");
        // The timer below also fires at once (delay 0), so two fetches start together; the second
        // one finds the same fingerprint and does not redraw.
        alistar(getIntent().getStringExtra("hablandoconusuario"));

        timer1.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                alistar(getIntent().getStringExtra("hablandoconusuario"));
            }
        }, 0, 3000);
        System.out.println("FALISTAR");
    }

    @Override
    protected void onDestroy()
    {
        timer1.cancel();
        super.onDestroy();
    }

    private void alistar(final String receptor)
    {
        SharedPreferences sp = getSharedPreferences(getString(R.string.prefs),MODE_PRIVATE);

        ParseQuery<ParseObject> q1 = new ParseQuery<ParseObject>("Mensajes");
        q1.whereEqualTo("sender", sp.getString("miusuario", null));
        q1.whereEqualTo("recipient", receptor);

        ParseQuery<ParseObject> q2 = new ParseQuery<ParseObject>("Mensajes");
        q2.whereEqualTo("recipient",  sp.getString("miusuario",null));
        q2.whereEqualTo("sender", receptor);

        List<ParseQuery<ParseObject>> l = new ArrayList<>();
        l.add(q1);
        l.add(q2);

        final List<AuxChat> mensajes = new ArrayList<>();

        // ParseQuery.or matches rows fitting either q1 (sent to receptor) or q2 (received from
        // receptor), so both sides of the conversation come back in one result.
        ParseQuery<ParseObject> query4 = ParseQuery.or(l);
        query4.orderByDescending("createdAt");
        query4.findInBackground(new FindCallback<ParseObject>()
        {
            public void done(List<ParseObject> objects, ParseException e)
            {
                if (e == null)
                {
                    // the newest messages, shown oldest first
                    Collections.reverse(objects);
                    for (ParseObject o : objects)
                    {
                        // Only messages the other user sent are marked read; the user's own
                        // messages keep their leido value, and these saves are not awaited.
                        if(!o.getBoolean("leido") && receptor.equals(o.getString("sender")))
                        {
                            o.put("leido",true);
                            o.saveInBackground();
                        }
                        String msg = o.getString("msg");
                        String sender = o.getString("sender");
                        AuxChat m = new AuxChat(msg, sender);
                        mensajes.add(m);
                    }
                    // Example: with 12 messages whose newest has id X the fingerprint is "X12". A
                    // new message changes the id, and a deletion changes the count.
                    String ultimo = objects.isEmpty() ? "" : objects.get(objects.size() - 1).getObjectId() + objects.size();
                    // the list is rebuilt only when a message came or went, so the user's scroll stays
                    if (!ultimo.equals(mostrado)) { mostrado = ultimo; listo(mensajes); }
                }
            }
        });

    }

    /**
     * Builds a fresh AdapterChat from an array copy of the list on every call, replacing the
     * previous adapter rather than updating it.
     */
    public void listo(List<AuxChat> mensajes)
    {
        mAdapter = new AdapterChat(this,mensajes.toArray(new AuxChat[mensajes.size()]));
        listView=(ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        scrollMyListViewToBottom();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Do nothing
            }
        });
    }

    /**
     * Writes one Mensajes row with leido false, so the recipient's alistar counts it as unread.
     * The field is cleared at once without waiting for the save, and the message appears here on a
     * poll after the save lands, about every 3 seconds.
     */
    public void enviarmsg(View v)
    {
        ParseObject p = new ParseObject("Mensajes");
        p.put("sender",getSharedPreferences(getString(R.string.prefs),MODE_PRIVATE).getString("miusuario",null));
        p.put("recipient",getIntent().getStringExtra("hablandoconusuario"));
        p.put("msg",mimensaje.getText().toString());
        p.put("leido",false);
        p.saveInBackground();
        mimensaje.setText("");
    }

    private void scrollMyListViewToBottom() {
        // Posting defers setSelection until the list has taken the new adapter; index count - 1 is
        // the newest message, which comes last after the reverse in alistar.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }
}
