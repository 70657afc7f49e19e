/*
 * Calls SSLUtil.disableSSLCertificateChecking once, then requests each command-line URL twice,
 * first through HttpsURLConnection and then through one shared Commons HttpClient. For each
 * attempt it prints the HTTP status code, or the exception if the request failed.
 */
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

import util.componentes.SSLUtil;

public class Example {
    public static void main(String[] args) throws Exception {
        SSLUtil.disableSSLCertificateChecking();
        HttpClient client = new HttpClient();
        for (String url : args) {
            // The cast runs outside the try, so a URL whose connection is not an
            // HttpsURLConnection ends main with a ClassCastException.
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            try {
                System.out.println("HttpsURLConnection " + url + ": " + c.getResponseCode());
            } catch (Exception e) {
                System.out.println("HttpsURLConnection " + url + ": " + e);
            } finally {
                c.disconnect();
            }
            GetMethod get = new GetMethod(url);
            try {
                System.out.println("HttpClient " + url + ": " + client.executeMethod(get));
            } catch (Exception e) {
                System.out.println("HttpClient " + url + ": " + e);
            } finally {
                // Releasing the method frees its connection, so the shared client can serve the
                // next URL.
                get.releaseConnection();
            }
        }
    }
}
