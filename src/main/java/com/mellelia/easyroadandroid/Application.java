/*
 * Initializes Parse with the app's keys when the process starts and saves the current installation
 * in the background. registrar then subscribes that installation to a per-user push channel and to
 * a shared android channel.
 */
package com.mellelia.easyroadandroid;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

public class Application  extends android.app.Application {

    @Override
    public void onCreate () {
        super.onCreate();
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    public static void registrar(final String canal) {
        // The channel is p followed by cri of the name; for example, ana gives p102510. Both
        // callbacks print whether or not e reports a failure.
        ParsePush.subscribeInBackground("p"+AyudanteDatos.cri(canal),new SaveCallback() {
            @Override
            public void done(ParseException e) {
                System.out.println("LISTO MIUSUARIO"+canal+"\t\t"+AyudanteDatos.cri(canal));
            }
        });

        //Suscribimos solo a Android porque este es el código para Android
        ParsePush.subscribeInBackground("android", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                System.out.println("LISTO ANDROID");

            }
        });
    }

}
