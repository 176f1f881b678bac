/*
 * Robolectric tests built on the Prueba base class. They seed Parse records, start the app as a
 * signed-in passenger or driver and use the screens both roles share, then check what the views
 * show and what ended up stored. Many checks poll with esperar because the screens load in
 * background callbacks. Fixed pauses give later background work time to run before a check that
 * something did not change.
 */
package com.mellelia.easyroadandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Screens both roles share, the drawer, and the helper calls. */
public class ComunesTest extends Prueba {

    private static ListView lista(Activity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    @Test
    public void mensajesListaCadaContactoUnaVezYElChatLosMuestra() throws Exception {
        String yo = unico("yo"), ana = unico("ana"), beto = unico("beto");
        ParseObject deAna = guardar("Mensajes", "sender", ana, "recipient", yo, "msg", "¿A qué hora?", "leido", false);
        guardar("Mensajes", "sender", yo, "recipient", ana, "msg", "Hola", "leido", true);
        // The 5 ms sleep makes beto's message strictly newer than the other two, so the expected
        // contact order is beto, then ana.
        Thread.sleep(5);
        guardar("Mensajes", "sender", beto, "recipient", yo, "msg", "Buenas", "leido", false);
        sesion(yo, false);
        // Position 3 of the passenger drawer is Mensajes.
        Activity mensajes = menu(inicio(), 3);
        ListView contactos = lista(mensajes);
        esperar("contactos", () -> contactos.getChildCount() == 2);
        assertEquals(beto, texto(contactos.getChildAt(0), R.id.texto));
        assertEquals(ana, texto(contactos.getChildAt(1), R.id.texto));

        contactos.performItemClick(contactos.getChildAt(1), 1, 0);
        Activity chat = siguiente(mensajes);
        assertEquals(ana, chat.getIntent().getStringExtra("hablandoconusuario"));
        ListView filas = lista(chat);
        esperar("mensajes", () -> filas.getChildCount() == 2);
        // The chat lists oldest first, with ana's incoming line aligned left and my reply aligned
        // right.
        assertEquals("¿A qué hora?", texto(filas.getChildAt(0), R.id.texto));
        assertEquals(Gravity.LEFT, ((LinearLayout) filas.getChildAt(0)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("Hola", texto(filas.getChildAt(1), R.id.texto));
        assertEquals(Gravity.RIGHT, ((LinearLayout) filas.getChildAt(1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Opening the chat must mark ana's unread message as read.
        esperar("leído", () -> deAna.fetch().getBoolean("leido"));

        ((EditText) chat.findViewById(R.id.msg)).setText("A las 7");
        clic(chat, "Enviar");
        esperar("enviado", () -> "A las 7".equals(ParseQuery.getQuery("Mensajes").whereEqualTo("sender", yo)
                .whereEqualTo("recipient", ana).orderByDescending("createdAt").getFirst().getString("msg")));
        ParseObject enviado = ParseQuery.getQuery("Mensajes").whereEqualTo("sender", yo).whereEqualTo("msg", "A las 7").getFirst();
        // The sent message must appear as a third row. After the 3.5 s pause the oldest row is
        // still first and the new one last, so later updates keep that order.
        esperar("enviado en la lista", () -> filas.getAdapter().getCount() == 3);
        pausa(3500);
        assertEquals("¿A qué hora?", texto(filas.getChildAt(0), R.id.texto));
        assertEquals("A las 7", texto(filas.getChildAt(2), R.id.texto));

        cerrar(chat);
        pausa(500);
        ParseObject despues = guardar("Mensajes", "sender", ana, "recipient", yo, "msg", "¿Sigues ahí?", "leido", false);
        pausa(3500);
        assertFalse(despues.fetch().getBoolean("leido"));
        assertFalse(enviado.fetch().getBoolean("leido"));
    }

    @Test
    public void chatLargoMuestraLoMasNuevoYRespetaElDesplazamiento() throws Exception {
        String yo = unico("yo"), ana = unico("ana");
        // Seeds 101 messages, m0 to m100, with the sender alternating and ana writing the even
        // ones.
        for (int i = 0; i <= 100; i++) guardar("Mensajes", "sender", i % 2 == 0 ? ana : yo, "recipient", i % 2 == 0 ? yo : ana, "msg", "m" + i, "leido", true);
        sesion(yo, false);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("hablandoconusuario", ana);
        ListView filas = lista(Robolectric.buildActivity(Chat.class, i).setup().get());
        // The last adapter item must be the newest, m100, so a long chat still holds its latest
        // messages.
        esperar("lo más nuevo al final", () -> "m100".equals(((AuxChat) filas.getAdapter().getItem(filas.getAdapter().getCount() - 1)).msg));
        shadowOf(Looper.getMainLooper()).idle();
        // After scrolling to the top and waiting 3.5 s, the list must still start at row 0, so
        // later updates must not jump back to the end.
        filas.setSelection(0);
        pausa(3500);
        assertEquals(0, filas.getFirstVisiblePosition());
    }

    @Test
    public void filaReusadaMuestraSoloLoSuyo() throws Exception {
        String conductor = unico("conductor"), pasajero = unico("pasajero");
        usuario(conductor, "Diego Conductor", true);
        usuario(pasajero, "Lucia Pasajera", false);
        Context app = RuntimeEnvironment.getApplication();
        ParseObject[] rutas = new ParseObject[2];
        // Only the first route belongs to a driver with a Usuarios record; the second route uses
        // an id that has no record.
        for (int k = 0; k < 2; k++) rutas[k] = guardar("Rutas", "URL", URL_RUTA, "sale", new Date(), "user", k == 0 ? conductor : unico("sinfila"),
                "placa", "GHI789", "barrio", "Suba", "cupo", 1, "estado", true);
        CustomAdapter rutasAdapter = new CustomAdapter(app);
        View fila = rutasAdapter.getItemView(rutas[0], null, null);
        // Reusing the first row's view for the second route checks that the name lookup started
        // for the first route cannot fill the reused row: after a second, the name is still empty.
        rutasAdapter.getItemView(rutas[1], fila, null);

        AdapterSolicitudes solicitudes = new AdapterSolicitudes(app, rutas[0].getObjectId(), 1);
        View filaSolicitud = solicitudes.getItemView(guardar("Solicitudes", "ruta", rutas[0].getObjectId(), "usuario", pasajero, "estado", true), null, null);
        // The same check for request rows, where the second request's passenger has no record.
        solicitudes.getItemView(guardar("Solicitudes", "ruta", rutas[0].getObjectId(), "usuario", unico("sinfila"), "estado", true), filaSolicitud, null);
        pausa(1000);
        assertEquals("", texto(fila, R.id.texto));
        assertEquals("", texto(filaSolicitud, R.id.texto));
    }

    @Test
    public void notificacionesMasNuevasPrimero() throws Exception {
        String yo = unico("yo");
        guardar("Notifs", "usuario", yo, "valor", "Ruta confirmada");
        // The sleep makes Nuevo mensaje the newer record, and it must be listed first.
        Thread.sleep(5);
        guardar("Notifs", "usuario", yo, "valor", "Nuevo mensaje");
        sesion(yo, true);
        // Position 5 of the driver drawer is Notificaciones.
        ListView filas = lista(menu(inicio(), 5));
        esperar("notificaciones", () -> filas.getChildCount() == 2);
        assertEquals("Nuevo mensaje", texto(filas.getChildAt(0), R.id.texto));
        assertEquals("Ruta confirmada", texto(filas.getChildAt(1), R.id.texto));
        // Only the shape of the date is checked, against the MMM dd,yyyy hh:mm a pattern.
        assertTrue(texto(filas.getChildAt(0), R.id.fecha).matches("\\w{3} \\d\\d,\\d{4} \\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void perfilMuestraElUsuario() throws Exception {
        String yo = unico("yo");
        usuario(yo, "Rosa Perfil", false);
        sesion(yo, false);
        // Position 1 of the passenger drawer is Mi Perfil. The phone and career expected below
        // come from the record the usuario helper stores.
        Activity perfil = menu(inicio(), 1);
        esperar("perfil", () -> texto(perfil.getWindow().getDecorView(), R.id.nombre).equals("Rosa Perfil"));
        assertEquals("Usuario: " + yo, texto(perfil.getWindow().getDecorView(), R.id.tvuser));
        assertEquals("Teléfono: 3001234567", texto(perfil.getWindow().getDecorView(), R.id.tvtelefono));
        assertEquals("Carrera: Ingeniería", texto(perfil.getWindow().getDecorView(), R.id.tvcarrera));
        assertEquals("Pasajero", texto(perfil.getWindow().getDecorView(), R.id.tvrol));
    }

    @Test
    public void elMenuCambiaDeRol() throws Exception {
        sesion(unico("yo"), false);
        // Passenger position 5, Modo Conductor, must open MiRuta and store true; driver position
        // 8, Modo Pasajero, then opens VerRutas and stores false.
        Activity conductor = menu(inicio(), 5);
        assertTrue(conductor instanceof MiRuta);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AyudanteDatos.obtenerBoolean(app, "conductor"));
        assertTrue(menu(conductor, 8) instanceof VerRutas);
        assertFalse(AyudanteDatos.obtenerBoolean(app, "conductor"));
    }

    @Test
    public void ayudanteDatos() {
        // These fix cri's output for two inputs, one of them with upper case and punctuation.
        assertEquals("1025102904070820", AyudanteDatos.cri("ana-ruiz"));
        assertEquals("\\J09\\!", AyudanteDatos.cri("Jo!"));
        // Each word gets a capital first letter and lower case after it, and so does the letter
        // after an apostrophe.
        assertEquals("Maria Del Pilar O'Neil", AyudanteDatos.capitalizeString("MARIA DEL PILAR o'neil"));

        Context c = RuntimeEnvironment.getApplication();
        // Unset keys read as -1 for ints and as an empty string for strings.
        assertEquals(-1, AyudanteDatos.obtenerInt(c, "cupos"));
        assertEquals("", AyudanteDatos.obtenerString(c, "placa"));
        AyudanteDatos.guardarInt(c, "cupos", 3);
        AyudanteDatos.guardarBoolean(c, "sesion", true);
        // guardarString is an instance method, so an AyudanteDatos activity is created to call it;
        // the static readers then see the same stored values as the static writers.
        Robolectric.buildActivity(AyudanteDatos.class).create().get().guardarString("placa", "ABC123");
        assertEquals(3, AyudanteDatos.obtenerInt(c, "cupos"));
        assertTrue(AyudanteDatos.obtenerBoolean(c, "sesion"));
        assertEquals("ABC123", AyudanteDatos.obtenerString(c, "placa"));
    }

    @Test
    public void hiloImagenEntregaLaImagenONull() throws Exception {
        final BitmapDrawable[] recibida = new BitmapDrawable[1];
        // There is one flag per call, so the second wait cannot be satisfied by the first
        // callback.
        final boolean[] llamado = new boolean[2];
        new HiloImagen(bm -> { recibida[0] = bm; llamado[0] = true; },
                new StringBuilder("https://maps.googleapis.com/maps/api/staticmap?size=60x25")).execute();
        esperar("imagen", () -> llamado[0]);
        // The bitmap passed to the callback has the size the request asked for, 60 by 25.
        assertEquals(60, recibida[0].getBitmap().getWidth());
        assertEquals(25, recibida[0].getBitmap().getHeight());

        // An unusable address must still call back, with null, rather than never calling back.
        new HiloImagen(bm -> { recibida[0] = bm; llamado[1] = true; }, new StringBuilder("no es una dirección")).execute();
        esperar("null", () -> llamado[1]);
        assertNull(recibida[0]);
    }
}
