/*
 * Drives the launcher screen under Robolectric against a running Parse server. It covers first
 * launch and the push installation, the jump that a saved session makes, sign-in of known drivers
 * and passengers, refused and blocked sign-ins, and registration of a user who has no Usuarios
 * row. Each test seeds or deletes rows through the inherited helpers and acts on the real views.
 * Because sign-in results arrive asynchronously, each test then waits for the screen the app
 * starts, a dialog, or a change on the server.
 */
package com.mellelia.easyroadandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Start, sign-in, registration. */
public class InicioTest extends Prueba {

    /**
     * Builds a fresh launcher, types the credentials and presses sign-in. It returns at once, so
     * callers must wait for the resulting intent or dialog themselves.
     */
    private static Activity ingresar(String usuario, String clave) {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextUsuario)).setText(usuario);
        ((EditText) a.findViewById(R.id.editTextPassword)).setText(clave);
        a.findViewById(R.id.btnIniciarSesion).performClick();
        return a;
    }

    @Test
    public void arrancaConParseYFormulario() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.btnIniciarSesion).isShown());
        // The installation gets its objectId only after its background save reaches the server, so
        // this polls instead of reading it straight away.
        esperar("instalación guardada", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        // Reads the row back through the server's REST interface, which proves it was stored and
        // not only assigned locally.
        assertEquals(id, servidor("installations/" + id).getString("objectId"));
    }

    @Test
    public void conSesionSigueSegunElRol() throws Exception {
        // No sign-in happens here: the saved session alone must send a driver to MiRuta and a
        // passenger to VerRutas.
        sesion(unico("c"), true);
        assertEquals(MiRuta.class.getName(), intentSiguiente(Robolectric.buildActivity(MainActivity.class).setup().get()).getComponent().getClassName());
        sesion(unico("p"), false);
        assertEquals(VerRutas.class.getName(), intentSiguiente(Robolectric.buildActivity(MainActivity.class).setup().get()).getComponent().getClassName());
    }

    @Test
    public void conductorConocidoEntraYSeSuscribe() throws Exception {
        // Old rows for this fixed name are removed first, so a leftover duplicate cannot change
        // which row the app finds.
        borrar("Usuarios", "usuario", "conductor.prueba");
        usuario("conductor.prueba", "Laura Gomez Pardo", true);
        // A Logs row with bloqueado false lets the account in; the refusal test shows what a
        // blocked or missing row does.
        guardar("Logs", "usuario", "conductor.prueba", "bloqueado", false);
        Activity a = ingresar("conductor.prueba", "clave-conductor");
        assertEquals(MiRuta.class.getName(), intentSiguiente(a).getComponent().getClassName());
        // The expected push channel is "p" followed by the helper's value for the user name.
        String canal = "p" + AyudanteDatos.cri("conductor.prueba");
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        esperar("canal " + canal, () -> servidor("installations/" + id).getJSONArray("channels").toString().contains(canal));
    }

    @Test
    public void pasajeroConocidoVaARutas() throws Exception {
        borrar("Usuarios", "usuario", "pasajero.prueba");
        usuario("pasajero.prueba", "Andres Ruiz Diaz", false);
        guardar("Logs", "usuario", "pasajero.prueba", "bloqueado", false);
        assertEquals(VerRutas.class.getName(), intentSiguiente(ingresar("pasajero.prueba", "clave-pasajero")).getComponent().getClassName());
    }

    @Test
    public void claveErradaYBloqueado() throws Exception {
        // Uses a name the passenger test seeds, but with a wrong password, and expects the
        // data-error dialog.
        ingresar("pasajero.prueba", "otra");
        esperar("error de datos", () -> dialogo().contains("Los datos no son correctos"));

        borrar("Usuarios", "usuario", "bloqueado.prueba");
        usuario("bloqueado.prueba", "Camilo Torres", false);
        guardar("Logs", "usuario", "bloqueado.prueba", "bloqueado", false);
        // The sleep keeps the two createdAt values apart, so the blocked row is strictly newer.
        // The test expects that newest row to decide, with its reason shown in the dialog.
        Thread.sleep(5);
        guardar("Logs", "usuario", "bloqueado.prueba", "bloqueado", true, "razon", "Cancelaciones repetidas");
        ingresar("bloqueado.prueba", "clave-bloqueado");
        // dialogo returns "title: message", so startsWith checks the title and contains finds the
        // reason in the message.
        esperar("bloqueo", () -> dialogo().startsWith("Bloqueado") && dialogo().contains("Cancelaciones repetidas"));

        borrar("Logs", "usuario", "bloqueado.prueba");
        // With no Logs row at all, sign-in is refused with a generic notice, and the button must
        // be enabled again for another try.
        Activity sinLogs = ingresar("bloqueado.prueba", "clave-bloqueado");
        esperar("aviso sin registro", () -> dialogo().contains("No fue posible iniciar sesión"));
        assertTrue(sinLogs.findViewById(R.id.btnIniciarSesion).isEnabled());
    }

    @Test
    public void desconocidoSeRegistraComoConductor() throws Exception {
        borrar("Usuarios", "usuario", "nuevo.prueba");
        // Deleting the Usuarios row makes the account unknown, so the app opens the data form. The
        // welcome text holds a name the test never seeded, which must come from the sign-in
        // answer.
        Activity datos = siguiente(ingresar("nuevo.prueba", "clave-nuevo"));
        assertTrue(texto(datos.getWindow().getDecorView(), R.id.bienvenida).contains("Sofia Martinez"));

        // Saving with phone and programme empty must be refused with a dialog and must not
        // navigate.
        clic(datos, "Guardar");
        assertTrue(dialogo().contains("Todos los campos son necesarios"));

        ((EditText) datos.findViewById(R.id.editTextcelular)).setText("300 123 4567");
        ((EditText) datos.findViewById(R.id.editTextcarrera)).setText("Ingeniería de Sistemas");
        // Marks the user as a driver, which is why saving leads to MapsActivity.
        datos.findViewById(R.id.soyconductor).performClick();
        clic(datos, "Guardar");
        assertEquals(MapsActivity.class.getName(), intentSiguiente(datos).getComponent().getClassName());
        ParseObject u = primero("Usuarios", "usuario", "nuevo.prueba");
        // The typed "300 123 4567" must be stored as the number 3001234567, with the spaces
        // dropped.
        assertEquals(3001234567L, u.getLong("telefono"));
        assertEquals("Ingeniería de Sistemas", u.getString("carrera"));
        assertTrue(u.getBoolean("conductor"));
        // The token is the helper's value over user, password and name, concatenated in that
        // order.
        assertEquals(AyudanteDatos.cri("nuevo.prueba" + "clave-nuevo" + "Sofia Martinez"), u.getString("token"));
        // The password may go into the token but must not be kept as any preference value.
        assertFalse(datos.getSharedPreferences("EasyRoadPrefs", Context.MODE_PRIVATE).getAll().containsValue("clave-nuevo"));
    }
}
