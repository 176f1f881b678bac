/*
 * Static helpers read and write single values in the EasyRoadPrefs shared-preferences file,
 * opening it from whatever Context they are given. Saves use commit, so each write finishes before
 * the call returns. cri turns a string into digit codes, which Application uses to build push
 * channel names, and capitalizeString title-cases text. The class is also an activity whose
 * onCreate keeps the same file in settingsa for the instance method guardarString, which therefore
 * only works after onCreate has run.
 */
package com.mellelia.easyroadandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AyudanteDatos extends AppCompatActivity {
    /**
     * Every helper here opens this one file.
     */
    public static final String PREFS_NAME="EasyRoadPrefs";


    /**
     * valor is boxed, so passing null fails when it is unboxed for putBoolean. commit blocks until
     * the write is done, and its boolean result is not checked.
     */
    public static void guardarBoolean(Context c, String nombre, Boolean valor){
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(nombre, valor);
        editor.commit();
    }


    public static void guardarInt(Context c, String nombre, int valor){
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(nombre, valor);
        editor.commit();
    }

    /**
     * A missing key reads as false, so a stored false and an absent key look the same.
     */
    public static Boolean obtenerBoolean(Context c, String nombre){
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings.getBoolean(nombre, false);
    }


    /**
     * A missing key reads as the empty string.
     */
    public static String obtenerString(Context c,String nombre){
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings.getString(nombre,"");
    }



    /**
     * A missing key reads as -1, which callers cannot tell apart from a stored -1.
     */
    public static int obtenerInt(Context c,String nombre){
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings.getInt(nombre,-1);
    }

    // Encodes each known character as a two-digit code; others are kept escaped with a backslash
    public static String cri(String val) {
        // Every case appends exactly two characters, and so does the default, so the output is
        // always twice the input length. An empty input gives an empty result, and null throws on
        // toCharArray. Only the listed lowercase letters, digits and punctuation get codes;
        // uppercase letters and accented vowels fall to the default, so A1 becomes \A36.
        String ret = "";
        char[] chars = val.toCharArray();
        for (char caracter : chars) {
            switch (caracter) {
                // Vocales minusculas inversas
                case 'a':
                    ret = ret + "10";
                    break;
                case 'e':
                    ret = ret + "03";
                    break;
                case 'i':
                    ret = ret + "08";
                    break;
                case 'o':
                    ret = ret + "09";
                    break;
                case 'u':
                    ret = ret + "07";
                    break;
                case 'w':
                    ret = ret + "02";
                    break;

                // letras impares
                case 'c':
                    ret = ret + "22";
                    break;

                case 'j':
                    ret = ret + "16";
                    break;
                case 'k':
                    ret = ret + "17";
                    break;
                case 'm':
                    ret = ret + "26";
                    break;
                case 'q':
                    ret = ret + "01";
                    break;
                case 'v':
                    ret = ret + "23";
                    break;
                case 'x':
                    ret = ret + "21";
                    break;
                case 'z':
                    ret = ret + "20";
                    break;

                // Consonantes minusculas
                case 'b':
                    ret = ret + "24";
                    break;
                case 'd':
                    ret = ret + "12";
                    break;
                case 'f':
                    ret = ret + "13";
                    break;
                case 'g':
                    ret = ret + "14";
                    break;
                case 'h':
                    ret = ret + "15";
                    break;
                case 'l':
                    ret = ret + "18";
                    break;
                case 'n':
                    ret = ret + "25";
                    break;
                case 's':
                    ret = ret + "11";
                    break;
                case 't':
                    ret = ret + "05";
                    break;
                case 'y':
                    ret = ret + "06";
                    break;
                case 'r':
                    ret = ret + "04";
                    break;
                case 'ñ':
                    ret = ret + "19";
                    break;
                case 'p':
                    ret = ret + "34";
                    break;

                // Números
                case '0':
                    ret = ret + "43";
                    break;
                case '1':
                    ret = ret + "36";
                    break;
                case '2':
                    ret = ret + "39";
                    break;
                case '3':
                    ret = ret + "38";
                    break;
                case '4':
                    ret = ret + "42";
                    break;
                case '5':
                    ret = ret + "44";
                    break;
                case '6':
                    ret = ret + "35";
                    break;
                case '7':
                    ret = ret + "37";
                    break;
                case '8':
                    ret = ret + "41";
                    break;
                case '9':
                    ret = ret + "40";
                    break;

                case ' ':
                    ret = ret + "33";
                    break;
                case '@':
                    ret = ret + "32";
                    break;
                case '/':
                    ret = ret + "31";
                    break;
                case '_':
                    ret = ret + "30";
                    break;
                case '-':
                    ret = ret + "29";
                    break;
                case '.':
                    ret = ret + "28";
                    break;
                case ',':
                    ret = ret + "27";
                    break;
                case ':':
                    ret = ret + "45";
                    break;

                default:
                    // A backslash followed by the character itself, which is still two characters.
                    ret = ret + "\\" + caracter;
                    break;
            }
        }
        return ret;
    }

    /**
     * Lowercases everything, then uppercases the first letter at the start and after each
     * whitespace, period or apostrophe. Other non-letters, such as digits, do not reset the flag.
     * For example, hELLO world.x becomes Hello World.X, o'neil becomes O'Neil, and 1abc becomes
     * 1Abc because the digit is passed over until a letter is found.
     */
    public static String capitalizeString(String string) {
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i] == '.'
                    || chars[i] == '\'') {
                found = false;
            }
        }
        return String.valueOf(chars);
    }



    /**
     * Set only in onCreate. guardarString uses it, so calling guardarString before onCreate throws
     * a NullPointerException.
     */
    SharedPreferences settingsa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settingsa = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);


    }




    public void guardarString(String nombre, String valor){
        SharedPreferences.Editor editor = settingsa.edit();
        editor.putString(nombre, valor);
        editor.commit();
    }

}
