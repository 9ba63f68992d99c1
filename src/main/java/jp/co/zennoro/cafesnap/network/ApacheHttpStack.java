/*
 * Sends Volley requests over HTTP, routing multipart uploads through an Apache HttpClient and
 * every other request to the HttpURLConnection path of the parent stack. For a MultipartRequest,
 * performRequest builds an HttpPost from the request's content type, multipart body and headers.
 * It then creates a connection manager and client for that single call and shuts the manager down
 * before returning. Both paths send a User-Agent made from the app name and version, read through
 * the stored context, followed by the system http.agent property.
 */
package jp.co.zennoro.cafesnap.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.co.zennoro.cafesnap.request.MultipartRequest;
import jp.co.zennoro.cafesnap.util.AppInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpStack によるHTTP通信処理
 * 目的：マルチパートの送信
 */
public class ApacheHttpStack extends HurlStack {

    /**
     * Context used only to look up the app name and version for the User-Agent header on both
     * request paths.
     */
    Context context;

    public ApacheHttpStack(Context ctx) {
        context = ctx;
    }

    /**
     * Uses setHeader, so a name already on the request is replaced rather than duplicated; the map
     * applied later wins on a clash.
     */
    private void addHeaders(HttpPost request, Map<String, String> additionalHeaders) {
        for (String headerName : additionalHeaders.keySet()) {
            request.setHeader(headerName, additionalHeaders.get(headerName));
        }
    }

    /**
     * Attaches the multipart entity only for MultipartRequest instances; any other request is left
     * without a body.
     */
    private static void setRequestBody(HttpEntityEnclosingRequestBase httpRequest, Request<?> request)
        throws AuthFailureError {
        if (request instanceof MultipartRequest) {
            MultipartRequest mpRequest = (MultipartRequest) request;
            httpRequest.setEntity(mpRequest.buildEntity());
        }
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
        throws IOException, AuthFailureError {
        if (!(request instanceof MultipartRequest)) {
            return super.performRequest(request, additionalHeaders);
        }

        final HttpPost nhr = new HttpPost(request.getUrl());
        String contentType = request.getBodyContentType();
        nhr.addHeader("Content-Type", contentType);
        setRequestBody(nhr, request);
        addHeaders(nhr, additionalHeaders);
        // Applied after additionalHeaders, so a header of the same name from the request overrides
        // the one passed in by Volley.
        addHeaders(nhr, request.getHeaders());
        HttpParams httpParams = nhr.getParams();

        String appName = AppInfo.getAppName(context) + "/" + AppInfo.getVersionName(context);
        // setHeader replaces any User-Agent that either header map supplied; for name "App" and
        // version "1.2" the value starts with "App/1.2 ".
        nhr.setHeader("User-Agent", appName + " " + System.getProperty("http.agent"));
        int timeoutMs = request.getTimeoutMs();

        // The connect timeout is fixed at 5000 ms, while the read timeout follows the request's
        // retry policy.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
        final SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", new PlainSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A new manager per call means connections are not pooled between requests; it is shut
        // down in the finally block below.
        final ThreadSafeClientConnManager connManager
            = new ThreadSafeClientConnManager(httpParams, schemes);
        final HttpClient client = new DefaultHttpClient(connManager, httpParams);
        try {
            HttpResponse response = client.execute(nhr);
            if (response.getEntity() != null) {
                // Reads the whole body into memory so the caller can still read it after the
                // finally block shuts the connection manager down.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            connManager.shutdown();
        }
    }

    /**
     * Path for every non-multipart request: adds the same User-Agent to each connection the parent
     * stack opens.
     */
    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        String appName = AppInfo.getAppName(context) + "/" + AppInfo.getVersionName(context);
        HttpURLConnection connection = super.createConnection(url);
        connection.setRequestProperty("User-Agent", appName + " " + System.getProperty("http.agent"));
        return connection;
    }

}
