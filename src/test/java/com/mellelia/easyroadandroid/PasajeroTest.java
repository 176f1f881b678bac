/*
 * Checks the passenger's side of the app end to end: the VerRutas list, the DetalleRuta screen
 * with its map, seat requests, call and chat, and the trip screen fed by Confirmados rows. Each
 * test makes its own driver and passenger names with unico and writes Rutas, Solicitudes or
 * Confirmados rows through guardar. It then stores a passenger session in the preferences and lets
 * the launcher forward to the list. Results are checked on the views, on the started intents, on
 * the map's markers and polylines, and by fetching rows back from Parse. Asynchronous loads are
 * awaited with esperar.
 */
package com.mellelia.easyroadandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;

import java.util.Date;

/** What the passenger does: browse routes, a route's detail, ask for a seat, call, the trip. */
public class PasajeroTest extends Prueba {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), used as the departure offset.
     */
    private static final long DIA = 86400000L;

    /**
     * Saves an open or closed route for the given driver, departing sale milliseconds from now (a
     * negative value means it has already left), with a fixed plate and neighbourhood. The url is
     * the directions request the detail screen draws from.
     */
    private static ParseObject ruta(String conductor, String url, long sale, int cupo, boolean estado) throws Exception {
        return guardar("Rutas", "URL", url, "sale", new Date(System.currentTimeMillis() + sale), "user", conductor,
                "placa", "DEF456", "barrio", "Bosa", "cupo", cupo, "estado", estado);
    }

    /** Only this test's routes are to be listed: those of earlier tests are closed first. */
    private static void cerrarRutas() throws Exception {
        // Closes at most 1000 open routes, each with its own blocking save.
        for (ParseObject r : ParseQuery.getQuery("Rutas").whereEqualTo("estado", true).setLimit(1000).find()) {
            r.put("estado", false);
            r.save();
        }
    }

    private static ListView rutas(String pasajero) throws Exception {
        // The session must be written before inicio builds the launcher, which reads it and
        // forwards straight to VerRutas. The list is taken from that forwarded screen.
        sesion(pasajero, false);
        return (ListView) inicio().findViewById(R.id.list);
    }

    @Test
    public void verRutasListaLasDisponiblesYAbreElDetalle() throws Exception {
        String conductor = unico("conductor");
        cerrarRutas();
        usuario(conductor, "Diego Conductor", true);
        // Only this route qualifies: the next three have no seats, are closed, or left a day ago.
        // The expected count of 1 shows all three are filtered out.
        ParseObject buena = ruta(conductor, URL_RUTA, DIA, 2, true);
        ruta(conductor, URL_RUTA, DIA, 0, true);
        ruta(conductor, URL_RUTA, DIA, 2, false);
        ruta(conductor, URL_RUTA, -DIA, 2, true);
        ListView lista = rutas(unico("pasajero"));
        // Waits on the first row's driver name, which the list takes from the driver's Usuarios
        // row, since the route row holds only the user.
        esperar("ruta listada", () -> texto(lista.getChildAt(0), R.id.texto).equals("Diego Conductor"));
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Barrio: Bosa", texto(lista.getChildAt(0), R.id.tvbarrio));
        assertEquals("Cupos: 2", texto(lista.getChildAt(0), R.id.tvcupos));

        // Clicking row 0 must open DetalleRuta with the route's objectId and the driver's name and
        // user as extras.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Intent i = intentSiguiente((Activity) lista.getContext());
        assertEquals(DetalleRuta.class.getName(), i.getComponent().getClassName());
        assertEquals(buena.getObjectId(), i.getStringExtra("objectId"));
        assertEquals("Diego Conductor", i.getStringExtra("nombreconductor"));
        assertEquals(conductor, i.getStringExtra("usuarioconductor"));
    }

    @Test
    public void detalleDibujaSolicitaLlamaYChatea() throws Exception {
        String conductor = unico("conductor"), yo = unico("pasajero");
        cerrarRutas();
        usuario(conductor, "Diego Conductor", true);
        ParseObject r = ruta(conductor, URL_RUTA, DIA, 2, true);
        // Two open requests exist before the tap, another passenger's and this passenger's own.
        // Only the own one must be closed by the new request.
        ParseObject deOtro = guardar("Solicitudes", "ruta", r.getObjectId(), "usuario", unico("otro"), "estado", true);
        ParseObject previa = guardar("Solicitudes", "ruta", r.getObjectId(), "usuario", yo, "estado", true);
        ListView lista = rutas(yo);
        esperar("ruta listada", () -> texto(lista.getChildAt(0), R.id.texto).equals("Diego Conductor"));
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Activity d = siguiente((Activity) lista.getContext());
        assertEquals("Diego Conductor", texto(d.getWindow().getDecorView(), R.id.nomconductor));
        GoogleMap m = mapa(d);
        // URL_RUTA has no waypoints, so one polyline is expected. The markers sit on its origin
        // latitude 4.62 and destination longitude -74.07.
        esperar("ruta dibujada", () -> m.polylines.size() == 1);
        assertEquals(4.62, marcador(m, "Inicio de Ruta").getPosition().latitude, 1e-5);
        assertEquals(-74.07, marcador(m, "Fin de Ruta").getPosition().longitude, 1e-5);

        clic(d, "Solicitar");
        esperar("solicitado", () -> dialogo().startsWith("Solicitado"));
        // primero orders by createdAt descending, so this is the request just made, newer than
        // both seeded ones.
        ParseObject nueva = primero("Solicitudes", "ruta", r.getObjectId());
        assertEquals(yo, nueva.getString("usuario"));
        assertTrue(nueva.getBoolean("estado"));
        // The earlier own request is closed asynchronously, hence the polling fetch. The other
        // passenger's request is read once and must still be open.
        esperar("previa cerrada", () -> !previa.fetch().getBoolean("estado"));
        assertTrue(deOtro.fetch().getBoolean("estado"));

        clic(d, "Llamar");
        Intent llamada = intentSiguiente(d);
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        // The number comes from the driver's Usuarios row written by usuario.
        assertEquals("tel:3001234567", llamada.getDataString());
        clic(d, "Chat");
        Intent chat = intentSiguiente(d);
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // Chat receives the driver's user name as the person being talked to.
        assertEquals(conductor, chat.getStringExtra("hablandoconusuario"));
    }

    @Test
    public void viajeDelPasajeroSigueLaConfirmacionMasNueva() throws Exception {
        String conductor = unico("conductor"), yo = unico("pasajero");
        ParseObject c = usuario(conductor, "Diego Conductor", true);
        // The driver's stored position, which the trip screen must show as a titled marker at
        // latitude 4.66.
        c.put("po", "4.66,-74.03");
        c.save();
        ParseObject yoRow = usuario(yo, "Pia Pasajera", false);
        ParseObject vieja = ruta(conductor, URL_RUTA, DIA, 2, true);
        // Replacing the origin gives the second route a start at 4.7,-74.1, so the Inicio de Ruta
        // marker shows which route the screen chose.
        ParseObject nueva = ruta(conductor, URL_RUTA.replace("4.62,-74.06", "4.7,-74.1"), DIA, 2, true);
        guardar("Confirmados", "ruta", vieja.getObjectId(), "usuario", yo, "estado", true);
        // The sleep makes the second Confirmados row strictly newer; the screen is expected to
        // follow that one.
        Thread.sleep(5);
        guardar("Confirmados", "ruta", nueva.getObjectId(), "usuario", yo, "estado", true);
        sesion(yo, false);
        Activity rutas = inicio();
        clic(rutas, "Mi viaje");
        Activity v = siguiente(rutas);

        // Pressed before anything has loaded, the call is expected to be refused with a dialog
        // asking to wait.
        clic(v, "Llamar");
        assertTrue(dialogo().contains("espere"));
        GoogleMap m = mapa(v);
        esperar("conductor en el mapa", () -> marcador(m, "Conductor: Diego Conductor") != null);
        assertEquals(4.66, marcador(m, "Conductor: Diego Conductor").getPosition().latitude, 1e-9);
        assertEquals(4.7, marcador(m, "Inicio de Ruta").getPosition().latitude, 1e-5);
        // A simulated GPS fix must be written to the passenger's po field with six decimals per
        // coordinate, so 4.5 becomes "4.500000".
        ubicacion(4.5, -74.2);
        esperar("mi posición guardada", () -> "4.500000,-74.200000".equals(yoRow.fetch().getString("po")));
        // Once the driver's data has arrived, the same button starts the call.
        clic(v, "Llamar");
        Intent llamada = intentSiguiente(v);
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:3001234567", llamada.getDataString());
    }
}
