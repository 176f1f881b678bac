/*
 * Downloads a directions response as XML, decodes each step's encoded polyline into one list of
 * points and draws them as a single blue line on the map. doInBackground does the network and
 * parsing work, filling lsLatLang through decodePolylines. onPostExecute, on the UI thread, reads
 * that list only when the result is true. An AsyncTask instance executes once, so the list is
 * never reset.
 */
package com.mellelia.easyroadandroid;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HiloMapas extends AsyncTask < Void , Integer , Boolean > {
    /*
    Esta clase es una tarea asíncrona que carga todos los puntos que obtiene la api de google maps y los dibuja
     */
    private GoogleMap gMap;
    private StringBuilder url;
    /**
     * Filled on the background thread and read in onPostExecute; points are appended in leg and
     * step order, so the line follows the route.
     */
    private final List<LatLng> lsLatLang = new ArrayList<LatLng>();

    public HiloMapas(GoogleMap gMap, StringBuilder url){
        this.gMap=gMap;
        this.url=url;
    }

    protected Boolean doInBackground(Void...arg0) {
        Boolean result= false;
        try{
            InputStream is = new URL(url.toString()).openStream();
            DocumentBuilderFactory laFactoria = DocumentBuilderFactory.newInstance();

            laFactoria.setIgnoringComments(true);
            // No expandir entidades del documento recibido
            laFactoria.setExpandEntityReferences(false);

            DocumentBuilder constructor = laFactoria.newDocumentBuilder();

           Document documento= constructor.parse(is);
            is.close();
            documento.getDocumentElement().normalize();

            // Only the first status element is checked; any value other than OK leaves result
            // false and nothing is drawn. A response without status makes item(0) null, which
            // throws and is caught as false.
            String statusDirecciones = documento.getElementsByTagName("status").item(0).getTextContent();
            if("OK".equals(statusDirecciones)){

                // Set before decoding, but any later exception resets it to false, so a partly
                // decoded route is never drawn.
                result = true;
                NodeList elementLegs = documento.getElementsByTagName("leg");
                int tamanoelementLegs= elementLegs.getLength();
                Log.i("TAM LEGS: ",""+tamanoelementLegs);

                for(int j=0;j<tamanoelementLegs;j++){
                    Element elemento= (Element) elementLegs.item(j);
                    NodeList nodeListStep = elemento.getElementsByTagName("step");
                    int length = nodeListStep.getLength();
                    Log.i("TAM STEPS: ", "" + length);
                   for(int indiceStep=0; indiceStep<length; indiceStep++){
                        Node node = nodeListStep.item(indiceStep);
                        if(node.getNodeType() == Node.ELEMENT_NODE){
                            Element elementStep = (Element) node;
                            // Only the first points element inside each step is decoded.
                            decodePolylines( elementStep.getElementsByTagName("points").item(0).getTextContent());
                        }
                    }
                }
            }
        }catch(Exception ex){ result=false;  }
        //Devuelve el resultado, o TRUE o FALSE
        return result;
    }

    /**
     * Decodes the encoded polyline format: each character minus 63 is a 5-bit chunk, low chunk
     * first, and 0x20 means another chunk follows. The value is zigzag coded, odd meaning
     * negative, and each pair is a delta from the previous point in this string, so lat and lng
     * start at 0 on every call. E.g. A gives 65-63=2, result 2, delta +1; @ gives 1, odd, so ~0 =
     * -1.
     */
    private void decodePolylines(String encodedPoints){

        int index = 0;
        int lat = 0, lng = 0;
        while (index < encodedPoints.length()) {
            int b, shift = 0, result = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Integer sums are scaled by 1E5, so 460000 becomes 4.6 degrees and a delta of 1 is
            // 0.00001 degrees.
            LatLng position = new LatLng(lat / 1E5, lng / 1E5);
            lsLatLang.add(position);
        }
    }

    @Override
    //Método invocado al finalizar
    protected void onPostExecute(Boolean result) {
        // Camera jumps to the first decoded point at zoom 16 before the line is added.
        if (result) {
            //Pinto la ruta
            PolylineOptions polylines = new PolylineOptions();
            polylines.color(Color.BLUE);
            for (LatLng latLng:lsLatLang) {
                polylines.add(latLng);
            }
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lsLatLang.get(0), 16));
            gMap.addPolyline(polylines);
        }
    }


}
