/*
 * Base of the Robolectric tests. Its helpers fall into three groups used in a fixed pattern: set
 * up state (a session in the preferences, Parse rows, a simulated location), act on real views
 * (clic, menu, presionLarga), then wait for the app's asynchronous answer with esperar. Navigation
 * is followed by hand, because Robolectric records activity starts without performing them.
 * intentSiguiente takes the intent an activity started from its shadow, and siguiente builds that
 * activity from the intent. Parse helpers block until the server answers, and servidor reads the
 * REST interface directly.
 */
package com.mellelia.easyroadandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** What the tests share: waiting on the main looper, following the app's own intents, seeding Parse. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
    /** The URL a driver's route is stored under (json form, as MapsActivity saves it). */
    static final String URL_RUTA = "http://maps.googleapis.com/maps/api/directions/json?origin=4.62,-74.06&sensor=true&destination=4.63,-74.07";

    /**
     * Polls the condition for up to 20 s of real time, and a thrown exception counts as not yet,
     * so conditions may touch views or rows that do not exist yet. Between tries the main looper
     * advances 10 ms and the thread sleeps 10 ms, so posted UI work and background threads can
     * both progress.
     */
    static void esperar(String que, Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (Boolean.TRUE.equals(condicion.call())) return;
            } catch (Exception e) {
                // not there yet
            }
            // Checked after each try, so a condition that turns true at the deadline still passes.
            // A failure names what was awaited.
            if (System.currentTimeMillis() > fin) fail("no llegó: " + que);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Android closes the screen, as when the user leaves it with back. */
    static void cerrar(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
    }

    /** Lets the main looper and the app's timers run for that long. */
    static void pausa(long ms) throws Exception {
        long fin = System.currentTimeMillis() + ms;
        // Uses esperar only for its loop, so the looper is driven in 10 ms steps for about ms of
        // real time.
        esperar(ms + " ms", () -> System.currentTimeMillis() > fin);
    }

    static void sesion(String usuario, boolean conductor) {
        // commit writes synchronously, so the next activity built reads the session. The stored
        // display name is "Yo " plus the user.
        RuntimeEnvironment.getApplication().getSharedPreferences("EasyRoadPrefs", Context.MODE_PRIVATE).edit()
                .putString("miusuario", usuario).putString("minombre", "Yo " + usuario)
                .putBoolean("sesion", true).putBoolean("conductor", conductor).commit();
    }

    /** The launcher as Android starts it, then the screen it goes on to by itself. */
    static Activity inicio() throws Exception {
        return siguiente(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static Intent intentSiguiente(final Activity a) throws Exception {
        final Intent[] i = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so consecutive calls give
        // successive starts. The one-element array carries the value out of the lambda.
        esperar("otra pantalla desde " + a.getClass().getSimpleName(), () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Starts the activity that a asked for, as Android would. */
    @SuppressWarnings("unchecked")
    static Activity siguiente(Activity a) throws Exception {
        Intent i = intentSiguiente(a);
        // The class comes from the intent's explicit component. An implicit intent such as
        // ACTION_CALL has none, so callers read those with intentSiguiente instead.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        // Passing the intent lets the new activity see its extras; setup takes it through create,
        // start and resume.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Activity menu(Activity a, int entrada) throws Exception {
        ((ListView) a.findViewById(R.id.navList)).performItemClick(null, entrada, 0);
        // The drawer entry is clicked by position with no view, then the screen it opens is built.
        return siguiente(a);
    }

    static String texto(View v, int id) {
        // Throws when the id is absent or not a TextView, which inside esperar simply means not
        // yet.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void clic(Activity a, String rotulo) {
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            // Matches the exact text among touchable TextViews, which include buttons; the first
            // match in tree order is clicked.
            if (v instanceof TextView && rotulo.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        fail("sin botón " + rotulo);
    }

    /** Title and message of the dialog on screen, platform or support. */
    static String dialogo() {
        // With no dialog shown, the lines below throw, which is why most callers poll this through
        // esperar.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ShadowAlertDialog s = shadowOf((android.app.AlertDialog) d);
            // Gives "title: message"; a dialog without a title shows null before the colon.
            return s.getTitle() + ": " + s.getMessage();
        }
        // Support dialogs are read from their views instead, with the title taken from the
        // appcompat id.
        return texto(d.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle) + ": "
                + texto(d.getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * Holds a touch at one point: down, then the looper advances 1 s, longer than the platform's
     * long-press timeout, then up at the same spot.
     */
    static void presionLarga(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The map of a screen whose layout holds a SupportMapFragment with id map. */
    static GoogleMap mapa(Activity a) {
        // Any activity that is not a FragmentActivity holding that fragment throws here.
        return ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static Marker marcador(GoogleMap m, String titulo) {
        // Returns the first marker with exactly that title, or null, which lets conditions wait
        // for a marker to appear.
        for (Marker k : m.markers) if (titulo.equals(k.getTitle())) return k;
        return null;
    }

    static void ubicacion(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager hands this fix, stamped with the current time, to the app's
        // location listeners.
        shadowOf(lm).simulateLocation(l);
    }

    static String unico(String base) {
        // A dot and nanoTime in base 36 are appended, giving names unlikely to repeat across calls
        // or runs, so rows left by earlier runs do not interfere.
        return base + "." + Long.toString(System.nanoTime(), 36);
    }

    static ParseObject guardar(String clase, Object... pares) throws Exception {
        ParseObject o = new ParseObject(clase);
        // Arguments alternate field name and value; an odd count throws, and a name that is not a
        // String fails the cast.
        for (int i = 0; i < pares.length; i += 2) o.put((String) pares[i], pares[i + 1]);
        // Blocks until saved, so the returned row already has its objectId and createdAt.
        o.save();
        return o;
    }

    static ParseObject usuario(String usuario, String nombre, boolean conductor) throws Exception {
        // The fixed phone and position are what the tests expect back, for example
        // "tel:3001234567" in the call intents.
        return guardar("Usuarios", "usuario", usuario, "nombre", nombre, "telefono", 3001234567L,
                "conductor", conductor, "po", "4.6,-74.1", "carrera", "Ingeniería");
    }

    static ParseObject primero(String clase, String campo, Object valor) throws Exception {
        // Returns the newest match by createdAt; getFirst throws when nothing matches.
        return ParseQuery.getQuery(clase).whereEqualTo(campo, valor).orderByDescending("createdAt").getFirst();
    }

    static void borrar(String clase, String campo, Object valor) throws Exception {
        // Deletes each match with its own request; find returns at most Parse's default page of
        // 100 rows.
        for (ParseObject o : ParseQuery.getQuery(clase).whereEqualTo(campo, valor).find()) o.delete();
    }

    /** What the server holds, read with the master key (the _Installation class is closed to clients). */
    static JSONObject servidor(String ruta) throws Exception {
        // A plain GET on the Parse server's REST path, authenticated by the application id and
        // master key headers.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + ruta).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "easyroad-master");
        // A non-2xx answer makes getInputStream throw, which esperar treats as not yet. The "\A"
        // delimiter makes next() return the whole body.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
