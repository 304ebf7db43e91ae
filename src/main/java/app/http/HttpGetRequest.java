package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.logging.Logger;

/**
 * Esta clase representa una solicitud HTTP de tipo GET.
 */
public class HttpGetRequest {

    /**
     * Used exactly as given; the query is only built and appended inside execute().
     */
    private final String url;
    /**
     * Raw map whose entries are read as String to String, so non-String keys or values fail with
     * ClassCastException while the query is built.
     */
    private final Map params;
    private final Map headers;

    /**
     * Crea una solicitud de tipo GET con URL y parametros
     *
     * @param url URL de la solicitud GET.
     * @param params Parametros de la solicitud GET.
     */
    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        // Starts empty; addHeader fills it, and each key holds a single value.
        headers = new HashMap();
    }

    /**
     * Convierte un mapa de parametros en formato "key1=value1&key2=value2", teniendo en cuenta los
     * caracteres especiales para incluir en una URL.
     *
     * @param params Parametros de la solicitud GET.
     *
     * @return String de parametros codificados.
     *
     * @throws UnsupportedEncodingException
     */
    private String buildQuery(Map params) throws UnsupportedEncodingException{
        StringBuilder query = new StringBuilder();

        // Parameters come out in the map's own iteration order.
        Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();

        // Sin parametros la query queda vacia
        if (!itr.hasNext()) {
            return "";
        }

        // El primer parametro se añade sin amperson
        Map.Entry<String, String> param = itr.next();
        // Only values go through URLEncoder and keys are appended as they are; e.g. {"q": "a b"}
        // gives "q=a+b", and a null value gives "q=".
        query.append(param.getKey());
        query.append("=");
        query.append(
                param.getValue() != null
                        ? URLEncoder.encode(param.getValue(), "UTF-8")
                        : ""
        );

        // Los parametros siguientes se añaden con amperson
        while(itr.hasNext()) {
            param = itr.next();
            query.append("&");
            query.append(param.getKey());
            query.append("=");
            query.append(
                    param.getValue() != null
                            ? URLEncoder.encode(param.getValue(), "UTF-8")
                            : ""
            );
        }
        return query.toString();
    }

    /**
     * Concatena la query a la URL.
     *
     * @param url URL existente.
     * @param params Parametros de la solicitud GET.
     *
     * @return URL enlazada con los parametros.
     *
     * @throws UnsupportedEncodingException
     */
    private String appendQuery(String url, Map params)
            throws UnsupportedEncodingException {

        // With no parameters the URL is returned unchanged, without a trailing "?".
        String query = buildQuery(params);

        // Construir la URL si no se especifican parametros
        if(query.isEmpty()) {
            return url;
        }

        StringBuilder urlBuilder = new StringBuilder(url);

        if(url.contains("?")) {
            // Si la URL ya tiene parametros se añaden los nuevos
            if(!url.endsWith("&")) {
                urlBuilder.append("&");
            }
            urlBuilder.append(query);
        }
        else {
            // Si la URL no tiene parametros se añade una interrogacion
            urlBuilder.append("?");
            urlBuilder.append(query);
        }

        return urlBuilder.toString();
    }

    /**
     * Lee completamente el flujo de datos en UTF-8 de un objeto InputStream.
     *
     * @param stream Flujo de datos.
     *
     * @return Cadena de texto en formato UTF-8.
     */
    private String readStream(InputStream stream) throws IOException {
        // Always decoded as UTF-8, whatever charset the response declares.
        Reader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        char[] buff = new char[8192];
        int read;

        while ((read = in.read(buff)) != -1) {
            builder.append(buff, 0, read);
        }
        return builder.toString();
    }

    /**
     * Lanza la solicitud HTTP GET.
     *
     * @return Objeto de respuesta de la llamada HTTP.
     */
    public HttpResponse execute() throws IOException {
        InputStream inputStream = null;
        HttpsURLConnection conn = null;

        try {
            String file = appendQuery(url, params);
            Logger.getLogger().i("GET Request URL: " + file);

            URL getUrl = new URL(file);
            // The cast admits only https URLs; an http URL fails here with ClassCastException.
            conn = (HttpsURLConnection)getUrl.openConnection();
            // 10 * 1000 ms, so 10 seconds each for connecting and for reading.
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod("GET");

            // Cabeceras inyectables
            Iterator<Map.Entry<String, String>> itrHeaders = headers.entrySet().iterator();

            while(itrHeaders.hasNext()) {
                Map.Entry<String, String> headerEntry = itrHeaders.next();
                conn.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }

            // Iniciar solicitud HTTP
            conn.connect();
            int resCode = conn.getResponseCode();
            // HttpURLConnection throws an IOException here for status 400 and above, so a response
            // is returned only for lower codes.
            inputStream = conn.getInputStream();

            String content = null;
            if(inputStream != null) {
                content = readStream(inputStream);
            }

            return new HttpResponse(resCode, content);

        }
        finally {
            // Cerrar conexion y flujo de entrada
            if(inputStream != null) {
                // The stream is closed before disconnect, and both run even when the request
                // throws.
                inputStream.close();
            }

            if(conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A second call with the same key replaces the earlier value; returns this so calls can be
     * chained.
     */
    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }
}
