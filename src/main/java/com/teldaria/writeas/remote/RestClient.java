/*
 * Builds and holds the Retrofit WriteApi used for requests. A lazily created singleton sets the
 * endpoint, a converter that returns response bodies as plain text, and an interceptor that sets
 * the User-Agent header on each request.
 */
package com.teldaria.writeas.remote;

import android.content.Context;

import com.teldaria.writeas.utils.MarketUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class RestClient
{
    private WriteApi api;
    private WriteApi hiddenApi;

    private static RestClient instance;

    /**
     * Created on the first call; the ctx passed on later calls is ignored.
     */
    public static RestClient getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new RestClient(ctx);
        }
        return instance;
    }

    /**
     * ctx is not kept here; only api is assigned.
     */
    private RestClient(Context ctx)
    {
        api = initApi();
    }

    private WriteApi initApi()
    {
        return new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(System.getProperty("api.endpoint", "https://write.as/api"))
                .setConverter(new StringConverter())
                .setRequestInterceptor(new ReqInterceptor())
                .build().create(WriteApi.class);
    }

    public WriteApi getApi()
    {
        return api;
    }

    @Deprecated
    public WriteApi getHiddenApi()
    {
        return hiddenApi;
    }

    private class ReqInterceptor implements RequestInterceptor
    {
        @Override
        public void intercept(RequestFacade request) {
            // Rebuilt for each request; the suffix is added only when MarketUtils.isChromeOS()
            // returns true.
            StringBuilder ua = new StringBuilder("Write.as v1.7.1;");
            ua.append(" Android");
            if (MarketUtils.isChromeOS()) {
                ua.append(" (Chrome OS)");
            }
            request.addHeader("User-Agent", ua.toString());
        }
    }

    private static class StringConverter
            implements Converter
    {

        @Override
        public Object fromBody(TypedInput typedInput, Type type)
                throws ConversionException
        {
            try
            {
                return fromStream(typedInput.in());
            }
            catch (IOException e)
            {
                // A read failure is reported as an error, not as a null body.
                throw new ConversionException(e);
            }
        }

        @Override
        public TypedOutput toBody(Object o)
        {
            return null;
        }

        /**
         * Reads line by line and appends the platform line separator after each line, so "\r\n"
         * endings are normalized and any non-empty output ends with a separator. Example: body
         * "a\nb" gives "a\nb\n" on Android; an empty body gives "".
         */
        public static String fromStream(InputStream in) throws IOException
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder out = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null)
            {
                out.append(line);
                out.append(newLine);
            }
            return out.toString();
        }
    }
}
