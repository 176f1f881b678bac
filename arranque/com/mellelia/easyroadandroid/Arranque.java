/*
 * Runs as a plain Java program that starts JUnit, so the one Robolectric test method does the
 * work. main hands the class to JUnitCore, and the runner builds the app. arrancar then finds the
 * launcher screen through the package manager and lets it settle. It walks the screen's view tree
 * with imprimir and draws the window into a bitmap. The exit status is 0 only when that run had no
 * failures.
 */
package com.mellelia.easyroadandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric as Android does (not a test): the Application class from the
 * manifest, then the launcher activity; prints the texts of the first screen and leaves a picture
 * of it in target/pantalla-inicio.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    public static void main(String[] args) {
        // RobolectricTestRunner sets up the simulated Android environment only inside a JUnit run;
        // calling arrancar directly would leave it with no application or looper.
        Result r = JUnitCore.runClasses(Arranque.class);
        // Without this, failures would be silent: printing each trace before exiting is the only
        // report of a crash during startup.
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the activity the manifest marks as the launcher, so the screen
        // started follows the manifest rather than a fixed class; it is null if the package has no
        // such activity.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> pantalla = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible, the same sequence a device
        // runs, and gives the activity the launch intent as its intent.
        Activity a = Robolectric.buildActivity(pantalla, lanzador).setup().get();
        // Idling the main looper runs work posted during startup, such as layout passes and queued
        // callbacks, so the tree printed and drawn is the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View raiz = a.getWindow().getDecorView();
        System.out.println("== " + pantalla.getSimpleName() + " ==");
        imprimir(raiz);
        // The bitmap takes the decor view's size after layout, and ARGB_8888 keeps full colour and
        // alpha; if the window was never laid out, a width or height of zero makes createBitmap
        // throw.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File png = new File("target/pantalla-inicio.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the result.
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Imagen de la pantalla: " + png.getAbsolutePath());
    }

    private static void imprimir(View v) {
        // isShown is false when this view or any ancestor is not visible, so text in hidden parts
        // of the screen is skipped.
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            // An empty field prints its hint in brackets instead; for example, an empty field with
            // hint Usuario prints [Usuario], and one with neither text nor hint prints [null].
            String texto = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
            System.out.println(v.getClass().getSimpleName() + ": " + texto);
        }
        if (v instanceof ViewGroup) {
            // The walk is depth-first with children in index order, so each parent prints before
            // its children, in the order the layout holds them.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
