/*
 * Robolectric tests for the driver's side. Each test seeds Parse records and signs in as a driver,
 * then uses the route map, the route form, the home screen, the request and accepted lists and the
 * trip. It checks the dialogs, the map's markers and lines, the intents started and the stored
 * records. The ruta helper seeds an active route leaving 24 hours from now with two seats, and
 * fecha drives the date dialog. In the driver drawer, position 1 is Crear Otra Ruta, 2 is
 * Solicitudes and 3 is Aceptados.
 */
package com.mellelia.easyroadandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** What the driver does: create and publish a route, my route, requests, accepted passengers, the trip. */
public class ConductorTest extends Prueba {

    private static ParseObject ruta(String conductor, String barrio) throws Exception {
        return guardar("Rutas", "URL", URL_RUTA, "sale", new Date(System.currentTimeMillis() + 86400000L),
                "user", conductor, "placa", "ABC123", "barrio", barrio, "cupo", 2, "estado", true);
    }

    private static void fecha(Activity a, int anio) throws Exception {
        clic(a, "Fecha de salida");
        esperar("selector de fecha", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month and day are fixed, so only the year decides whether the date is in the past or the
        // future.
        d.updateDate(anio, Calendar.JANUARY, 15);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the date listener before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void creaYPublicaUnaRuta() throws Exception {
        String yo = unico("conductor");
        // Publishing a new route must turn this older active route inactive.
        ParseObject vieja = ruta(yo, "Vieja");
        sesion(yo, true);
        Activity mapas = menu(inicio(), 1);
        MapFragment f = (MapFragment) mapas.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap m = f.getMap();

        clic(mapas, "Generar Ruta");
        // With no markers, generating a route only shows the Ups dialog.
        assertTrue(dialogo().startsWith("Ups"));
        presionLarga(f.getView(), 100, 100);
        presionLarga(f.getView(), 200, 300);
        presionLarga(f.getView(), 150, 200);
        // Three long presses make three markers, and the marker at index 1 is titled Fin de Ruta.
        assertEquals(3, m.markers.size());
        assertEquals("Fin de Ruta", m.markers.get(1).getTitle());
        // The first marker's LatLng prints as lat/lng: (a,b); stripping that wrapper gives a,b,
        // the form expected after origin= in the saved URL.
        String origen = m.markers.get(0).getPosition().toString().replace("lat/lng: (", "").replace(")", "");

        clic(mapas, "Generar Ruta");
        esperar("ruta dibujada", () -> m.polylines.size() == 1);
        // The drawn route has 4 points, and the Borrar button becomes visible.
        assertEquals(4, m.polylines.get(0).points.size());
        assertEquals(View.VISIBLE, mapas.findViewById(R.id.botonborrar).getVisibility());
        clic(mapas, "Confirmar Ruta");
        Activity detalle = siguiente(mapas);

        clic(detalle, "Publicar ruta");
        // Publishing is refused first for a missing date and time, then for seats of 0 or blank,
        // then for a past date, each with its own dialog.
        assertTrue(dialogo().contains("Debe definir fecha y hora"));
        int anio = Calendar.getInstance().get(Calendar.YEAR);
        fecha(detalle, anio - 1);
        clic(detalle, "Hora de salida");
        esperar("selector de hora", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(7, 45);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) detalle.findViewById(R.id.editTextCupos)).setText("0");
        clic(detalle, "Publicar ruta");
        assertTrue(dialogo().contains("minimo 1"));
        ((EditText) detalle.findViewById(R.id.editTextCupos)).setText("");
        clic(detalle, "Publicar ruta");
        assertTrue(dialogo().contains("minimo 1"));
        ((EditText) detalle.findViewById(R.id.editTextCupos)).setText("3");
        clic(detalle, "Publicar ruta");
        assertTrue(dialogo().contains("La fecha no es valida"));

        // With a date a year ahead, a plate and a neighbourhood, publishing opens MiRuta. It saves
        // the route with the chosen day at 7:45 local time, 3 seats and a URL starting from the
        // first marker.
        fecha(detalle, anio + 1);
        ((EditText) detalle.findViewById(R.id.editTextPlaca)).setText("XYZ987");
        ((EditText) detalle.findViewById(R.id.editTextBarrio)).setText("Chapinero");
        clic(detalle, "Publicar ruta");
        assertEquals(MiRuta.class.getName(), intentSiguiente(detalle).getComponent().getClassName());
        ParseObject r = ParseQuery.getQuery("Rutas").whereEqualTo("user", yo).whereEqualTo("estado", true).getFirst();
        assertTrue(r.getString("URL").startsWith("http://maps.googleapis.com/maps/api/directions/json?origin=" + origen));
        assertEquals(new GregorianCalendar(anio + 1, Calendar.JANUARY, 15, 7, 45).getTime(), r.getDate("sale"));
        assertEquals(3, r.getInt("cupo"));
        vieja.fetch();
        assertFalse(vieja.getBoolean("estado"));
    }

    @Test
    public void mapaLimitaBorraCambiaYAyuda() throws Exception {
        String yo = unico("conductor");
        ruta(yo, "Teusaquillo");
        sesion(yo, true);
        Activity mapas = menu(inicio(), 1);
        MapFragment f = (MapFragment) mapas.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap m = f.getMap();
        // Ten presses at different x positions leave nine markers, so the map keeps at most nine.
        for (int i = 0; i < 10; i++) presionLarga(f.getView(), 20 + 25 * i, 100);
        assertEquals(9, m.markers.size());
        clic(mapas, "Generar Ruta");
        esperar("ruta dibujada", () -> m.polylines.size() == 1);
        assertEquals(16, m.polylines.get(0).points.size());
        // Borrar clears the markers and the line, restores the button label and hides itself, and
        // a new generate is refused again.
        clic(mapas, "Borrar");
        assertTrue(m.markers.isEmpty() && m.polylines.isEmpty());
        assertEquals("Generar Ruta", ((Button) mapas.findViewById(R.id.botongenerar)).getText().toString());
        assertEquals(View.INVISIBLE, mapas.findViewById(R.id.botonborrar).getVisibility());
        clic(mapas, "Generar Ruta");
        assertTrue(dialogo().startsWith("Ups"));

        // Cambiar mapa switches between hybrid and normal on each press.
        clic(mapas, "Cambiar mapa");
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, m.getMapType());
        clic(mapas, "Cambiar mapa");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, m.getMapType());
        clic(mapas, "Ayuda");
        assertTrue(dialogo().startsWith("Ayuda"));
    }

    @Test
    public void miRutaMuestraLaActivaOAbreElMapa() throws Exception {
        String yo = unico("conductor");
        ruta(yo, "Usaquén");
        sesion(yo, true);
        // For a driver with an active route, the launcher lands on MiRuta, which fills the route
        // fields and draws the route's line.
        Activity mia = inicio();
        esperar("barrio", () -> texto(mia.getWindow().getDecorView(), R.id.tvbarrio).equals("Barrio: Usaquén"));
        assertEquals("Placa: ABC123", texto(mia.getWindow().getDecorView(), R.id.tvplaca));
        assertEquals("Cupos: 2", texto(mia.getWindow().getDecorView(), R.id.tvcupos));
        esperar("ruta dibujada", () -> mapa(mia).polylines.size() == 1);
        // Iniciar viaje is the trip button, handled by viaje, which starts Viaje.
        clic(mia, "Iniciar viaje");
        assertEquals(Viaje.class.getName(), intentSiguiente(mia).getComponent().getClassName());

        // A new driver id with no route takes MiRuta's empty branch, which starts MapsActivity.
        sesion(unico("conductor"), true);
        assertEquals(MapsActivity.class.getName(), intentSiguiente(inicio()).getComponent().getClassName());
    }

    @Test
    public void aceptarSolicitud() throws Exception {
        String yo = unico("conductor"), pasajero = unico("pasajero");
        ParseObject r = ruta(yo, "Cedritos");
        usuario(pasajero, "Pedro Pasajero", false);
        ParseObject solicitud = guardar("Solicitudes", "ruta", r.getObjectId(), "usuario", pasajero, "estado", true);
        sesion(yo, true);
        Activity s = menu(inicio(), 2);
        ListView lista = (ListView) s.findViewById(R.id.list);
        esperar("solicitud", () -> texto(lista.getChildAt(0), R.id.texto).equals("Pedro Pasajero"));
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // aceptar's writes run separately, so each result is polled: first the Confirmados entry,
        // then the closed request together with cupo going from 2 to 1.
        esperar("confirmado", () -> primero("Confirmados", "ruta", r.getObjectId()) != null);
        ParseObject c = primero("Confirmados", "ruta", r.getObjectId());
        assertEquals(pasajero, c.getString("usuario"));
        assertTrue(c.getBoolean("estado"));
        esperar("solicitud cerrada y cupo", () -> !solicitud.fetch().getBoolean("estado") && r.fetch().getInt("cupo") == 1);
    }

    @Test
    public void aceptadosLlamaAlPasajero() throws Exception {
        String yo = unico("conductor"), pasajero = unico("pasajero");
        ruta(yo, "Bosa");
        // The sleep makes the Suba route the newer one, and the confirmation is attached only to
        // it; the list must still show that passenger.
        Thread.sleep(5);
        ParseObject r = ruta(yo, "Suba");
        usuario(pasajero, "Ana Pasajera", false);
        guardar("Confirmados", "ruta", r.getObjectId(), "usuario", pasajero, "estado", true);
        sesion(yo, true);
        Activity a = menu(inicio(), 3);
        ListView lista = (ListView) a.findViewById(R.id.list);
        // The row shows the phone from the passenger's record. Tapping it offers Llamar, which
        // fires ACTION_CALL with a tel: URI of that number.
        esperar("aceptado", () -> texto(lista.getChildAt(0), R.id.tvtelefono).equals("3001234567"));
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Button llamar = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Llamar", llamar.getText().toString());
        llamar.performClick();
        Intent i = intentSiguiente(a);
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:3001234567", i.getDataString());
    }

    @Test
    public void viajeDelConductor() throws Exception {
        String yo = unico("conductor"), pasajero = unico("pasajero");
        ParseObject r = ruta(yo, "Kennedy");
        // The route URL gains a waypoint and the passenger gets a stored position po. The trip map
        // must then show a passenger marker, a start marker and two lines.
        r.put("URL", URL_RUTA + "&waypoints=optimize:true|4.625,-74.065");
        r.save();
        ParseObject conductor = usuario(yo, "Laura Conductora", true);
        ParseObject p = usuario(pasajero, "Pablo Pasajero", false);
        p.put("po", "4.65,-74.05");
        p.save();
        guardar("Confirmados", "ruta", r.getObjectId(), "usuario", pasajero, "estado", true);
        sesion(yo, true);
        Activity mia = inicio();
        clic(mia, "Iniciar viaje");
        Activity viaje = siguiente(mia);
        GoogleMap m = mapa(viaje);
        esperar("pasajero en el mapa", () -> marcador(m, "Pasajero: Pablo Pasajero") != null && marcador(m, "Inicio de Ruta") != null && m.polylines.size() == 2);
        pausa(3500);
        // Before any location arrives, the driver's stored po keeps the helper's initial value,
        // even after 3.5 s.
        assertEquals("4.6,-74.1", conductor.fetch().getString("po"));
        ubicacion(4.7, -74.02);
        // A new location is stored as latitude and longitude with six decimals each.
        esperar("posición guardada", () -> "4.700000,-74.020000".equals(conductor.fetch().getString("po")));

        // After Viaje is closed, a later location must not overwrite po.
        cerrar(viaje);
        pausa(500);
        ubicacion(4.8, -74.03);
        pausa(3500);
        assertEquals("4.700000,-74.020000", conductor.fetch().getString("po"));
    }
}
