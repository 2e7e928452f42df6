/*
 * Implements Retrofit's Client by sending each request through a StrongHttpsClient routed via a
 * local proxy at 127.0.0.1. execute picks the proxy port, delegates to checkHTTP and turns any
 * exception into a status-0 response instead of throwing. checkHTTP serializes the Retrofit body
 * and sends it as a form entity for POST or as a query string otherwise. It then copies the
 * status, headers and body text into a Retrofit Response. A new HTTP client is created and shut
 * down for each call.
 */
package com.teldaria.writeas.remote;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;

import info.briletia.onionkit.trust.StrongHttpsClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class NetcipherClient implements Client {
    private static final String PROXY_HOST = "127.0.0.1";
    private static final int PROXY_HTTP_PORT = 8118;
    private static final int PROXY_SOCKS_PORT = 9050;
    private Context mContext;

    public NetcipherClient (Context context) {
        mContext = context;
    }

    @Override
    public Response execute(Request request) throws IOException {
        int proxyPort = -1;
        // The proxy type is set to HTTP here, so port 8118 is the one passed on.
        Proxy.Type mProxyType = Proxy.Type.HTTP;

        if (mProxyType == Proxy.Type.HTTP) {
            proxyPort = PROXY_HTTP_PORT;
        } else if (mProxyType == Proxy.Type.SOCKS) {
            proxyPort = PROXY_SOCKS_PORT;
        }

        String url = request.getUrl();
        String method = request.getMethod();

        Response response;
        try {
            response = checkHTTP(url, method, request.getBody(), mProxyType, PROXY_HOST, proxyPort);
        } catch (Exception e) {
            e.printStackTrace();

            // A failure becomes a Response with status 0, the exception message as the reason, no
            // headers and a null body, so callers must check the status.
            response = new Response(url, 0, e.getLocalizedMessage(), new ArrayList<Header>(), null);
        }

        return response;
    }

    public Response checkHTTP(String url, String method, TypedOutput params, Proxy.Type pType, String proxyHost, int proxyPort)
            throws KeyManagementException,
            UnrecoverableKeyException,
            NoSuchAlgorithmException,
            KeyStoreException,
            CertificateException,
            IOException
    {

        StrongHttpsClient httpclient = new StrongHttpsClient(mContext);

        // A null type disables the proxy; SOCKS and HTTP select the matching scheme with the given
        // host and port.
        if (pType == null)
            httpclient.useProxy(false, null, null, -1);
        else if (pType == Proxy.Type.SOCKS)
            httpclient.useProxy(true, "socks", proxyHost, proxyPort);
        else if (pType == Proxy.Type.HTTP)
            httpclient.useProxy(true, "http", proxyHost, proxyPort);

        StringBuilder fullUrl = new StringBuilder(url);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (params != null) {
            params.writeTo(baos);
        }

        if (!method.equals("POST") && baos.size() > 0) {
            fullUrl.append('?').append(baos.toString());
        }

        HttpUriRequest request;
        if (method.equals("POST")) {
            // POST uses the bare url and re-parses the body as URL-encoded name=value pairs into a
            // UTF-8 form entity, so the body is expected in that form.
            request = new HttpPost(url);

            List<NameValuePair> nvps = URLEncodedUtils.parse(baos.toString(), Charset.forName("UTF-8"));
            UrlEncodedFormEntity uf = new UrlEncodedFormEntity(nvps,"UTF-8");
            ((HttpPost)request).setEntity(uf);
        } else if (method.equals("DELETE")) {
            request = new HttpDelete(fullUrl.toString());
        } else {
            // Any method other than POST and DELETE, such as PUT, is sent as a GET.
            request = new HttpGet(fullUrl.toString());
        }

        HttpResponse response = httpclient.execute(request);

        int status = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();

        List<Header> headers = new ArrayList<>();
        for (ch.boye.httpclientandroidlib.Header h : response.getAllHeaders()){
            headers.add(new Header(h.getName(), h.getValue()));
        }

        StringBuffer sb = new StringBuffer();
        // A response without a body, such as 204 No Content, has no entity and reads as empty.
        InputStream is = response.getEntity() != null
                ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
        // Decoded with the platform default charset and read line by line, with '\n' appended to
        // each line, so CRLF endings come out as LF and non-empty text always ends in a newline.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
        }
        // Closing the stream releases the connection; the client made for this call is shut down.
        br.close();
        httpclient.getConnectionManager().shutdown();

        // The response carries the original url, not the one with a query string appended.
        return new Response(url, status, reason, headers, new TypedString(sb.toString()));
    }
}
