// Stand-in server for the outside web services the app names and no run may reach: Google's
// directions (XML) and static map, and the university's sign-in. The app's JVM reaches it through
// the standard proxy settings (http.proxyHost/https.proxyHost = 127.0.0.1): plain requests come in
// absolute form, https ones as CONNECT tunnels answered with TLS from the given key store.
// Run: java stubs/StandIn.java PORT KEYSTORE PASSWORD ACCOUNTS_FILE
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StandIn {
    static SSLSocketFactory tls;
    static Path cuentas;

    public static void main(String[] args) throws Exception {
        char[] clave = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) { ks.load(in, clave); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        cuentas = Paths.get(args[3]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> atender(s)).start();
            }
        }
    }

    static void atender(Socket s) {
        try (Socket socket = s) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String linea;
            while ((linea = leerCabecera(in)) != null) {
                String[] partes = linea.split(" ");
                if (partes[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    SSLSocket seguro = (SSLSocket) tls.createSocket(socket, in, true);
                    seguro.setUseClientMode(false);
                    in = new BufferedInputStream(seguro.getInputStream());
                    out = seguro.getOutputStream();
                } else {
                    responder(partes[1], out);
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** Reads a request's head and returns its first line, or null at the end of the stream. */
    static String leerCabecera(InputStream in) throws IOException {
        String primera = null;
        StringBuilder l = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') continue;
            if (c != '\n') { l.append((char) c); continue; }
            if (l.length() == 0) return primera;
            if (primera == null) primera = l.toString();
            l.setLength(0);
        }
        return null;
    }

    static Map<String, String> parametros(String consulta) {
        Map<String, String> p = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** The target is absolute (http://host/path?query) or only the path; the query may hold raw '|'. */
    static void responder(String objetivo, OutputStream out) throws IOException {
        String ruta = objetivo.replaceFirst("^https?://[^/]*", "");
        int q = ruta.indexOf('?');
        Map<String, String> p = parametros(q < 0 ? null : ruta.substring(q + 1));
        ruta = q < 0 ? ruta : ruta.substring(0, q);
        byte[] cuerpo;
        String tipo;
        int estado = 200;
        if (ruta.equals("/maps/api/directions/xml")) {
            cuerpo = direcciones(p).getBytes(StandardCharsets.UTF_8);
            tipo = "application/xml; charset=UTF-8";
        } else if (ruta.equals("/maps/api/staticmap")) {
            // Google's static map service requires a size, but here a missing size falls back to
            // 600x250.
            cuerpo = mapaEstatico(p.getOrDefault("size", "600x250"));
            tipo = "image/png";
        } else if (ruta.equals("/JaveMovil/rs/movilservicereg/login")) {
            cuerpo = ingreso(p.get("user"), p.get("contrasena")).getBytes(StandardCharsets.UTF_8);
            tipo = "application/json; charset=UTF-8";
        } else {
            estado = 404;
            cuerpo = "Not Found".getBytes(StandardCharsets.UTF_8);
            tipo = "text/plain";
        }
        out.write(("HTTP/1.1 " + estado + (estado == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + tipo
                + "\r\nContent-Length: " + cuerpo.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(cuerpo);
        out.flush();
    }

    /** One leg per pair of consecutive points, each with one step whose polyline joins its two ends. */
    static String direcciones(Map<String, String> p) {
        String origen = p.get("origin"), destino = p.get("destination");
        if (origen == null || destino == null || origen.isEmpty() || destino.isEmpty()) {
            return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
        }
        List<String> puntos = new ArrayList<>();
        puntos.add(origen);
        // optimize:true is stripped and the waypoints are kept in the given order, whereas Google
        // reorders them when asked to optimize.
        String paradas = p.getOrDefault("waypoints", "").replace("optimize:true|", "");
        for (String w : paradas.split("\\|")) {
            if (!w.isEmpty()) puntos.add(w);
        }
        puntos.add(destino);
        // Each leg carries only its step polyline. Google's answer also holds distances,
        // durations, locations and an overview polyline, none of which appear here.
        StringBuilder x = new StringBuilder("<DirectionsResponse><status>OK</status><route>");
        for (int i = 0; i + 1 < puntos.size(); i++) {
            x.append("<leg><step><polyline><points>")
             .append(codificar(puntos.get(i), puntos.get(i + 1)).replace("&", "&amp;").replace("<", "&lt;"))
             .append("</points></polyline></step></leg>");
        }
        return x.append("</route></DirectionsResponse>").toString();
    }

    /** Google's encoded polyline format for the given "lat,lng" points. */
    static String codificar(String... puntos) {
        StringBuilder sb = new StringBuilder();
        long previo[] = {0, 0};
        for (String punto : puntos) {
            String[] c = punto.split(",");
            for (int k = 0; k < 2; k++) {
                long v = Math.round(Double.parseDouble(c[k].trim()) * 1e5);
                long d = v - previo[k];
                previo[k] = v;
                d = d < 0 ? ~(d << 1) : d << 1;
                while (d >= 0x20) {
                    sb.append((char) ((0x20 | (d & 0x1f)) + 63));
                    d >>= 5;
                }
                sb.append((char) (d + 63));
            }
        }
        return sb.toString();
    }

    static byte[] mapaEstatico(String tamano) throws IOException {
        String[] wh = tamano.split("x");
        BufferedImage img = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The image is one flat colour at the requested size. Unlike Google's rendered map,
        // center, zoom, markers and paths are ignored.
        g.setColor(new Color(0xBBDEFB));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** The accounts file has one account a line: user|password|nombre|correo|emplid|documento. */
    static String ingreso(String usuario, String contrasena) throws IOException {
        for (String linea : Files.readAllLines(cuentas, StandardCharsets.UTF_8)) {
            String[] c = linea.split("\\|");
            if (c.length == 6 && c[0].equals(usuario) && c[1].equals(contrasena)) {
                return "{\"nombre\":\"" + c[2] + "\",\"correo\":\"" + c[3] + "\",\"emplid\":\"" + c[4]
                        + "\",\"documento\":\"" + c[5] + "\"}";
            }
        }
        return "{\"nombre\":null,\"correo\":null,\"emplid\":null,\"documento\":null}";
    }
}
