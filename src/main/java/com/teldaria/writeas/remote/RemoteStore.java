/*
 * Static entry points that publish, update, fetch, unpublish and delete posts through WriteApi and
 * report back via OnFinishedCallback. Each call picks an API instance through useHiddenService. It
 * also wraps the caller's callback, so a Retrofit result becomes onSuccess with the body string,
 * onNoConnection, or onFailure with a status code. publish and update also send the default
 * locale's language and whether it is right-to-left.
 */
package com.teldaria.writeas.remote;

import android.content.Context;

import com.teldaria.writeas.OnFinishedCallback;
import com.teldaria.writeas.utils.RTLUtils;
import com.teldaria.writeas.utils.ResponseUtils;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RemoteStore
{
    /**
     * Both branches use the shared RestClient singleton; which WriteApi is returned depends only
     * on useHiddenService.
     */
    private static WriteApi getApi(Context ctx)
    {
        if (useHiddenService(ctx))
        {
            return RestClient.getInstance(ctx).getHiddenApi();
        }
        else
        {
            return RestClient.getInstance(ctx).getApi();
        }

    }

    /**
     * A null callback is allowed: the request is still sent and its result is dropped.
     */
    private static Callback<String> getCallbackWrapper(final OnFinishedCallback<String> callback)
    {
        return new Callback<String>()
        {
            @Override
            public void success(String json, Response response)
            {
                if (callback != null)
                {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                if (callback != null)
                {
                    // Network errors go to onNoConnection; any other failure reports the status
                    // code that ResponseUtils extracts.
                    if (ResponseUtils.isNetworkError(retrofitError))
                    {
                        callback.onNoConnection();
                    }
                    else
                    {
                        callback.onFailure(ResponseUtils.getStatusCode(retrofitError));
                    }
                }
            }
        };
    }

    public static void publish(final Context ctx, String content, String font, OnFinishedCallback<String> callback)
    {
        // The locale is read on each call, so a change of device language applies to the next
        // request.
        Locale l = Locale.getDefault();
        getApi(ctx).publish(content, font, l.getLanguage(), RTLUtils.isRTL(l), getCallbackWrapper(callback));
    }

    public static void unpublish(Context ctx, String postId, String postToken, OnFinishedCallback<String> callback)
    {
        getApi(ctx).unpublish(postId, postToken, getCallbackWrapper(callback));
    }

    public static void get(Context ctx, String id, OnFinishedCallback<String> callback)
    {
        getApi(ctx).getPost(id, getCallbackWrapper(callback));
    }

    public static void update(Context ctx,
                              String id,
                              String postToken,
                              String content,
                              OnFinishedCallback<String> callback)
    {
        Locale l = Locale.getDefault();
        getApi(ctx).update(id, postToken, content, l.getLanguage(), RTLUtils.isRTL(l),
                           getCallbackWrapper(callback));
    }

    public static void delete(Context ctx,
                              String id,
                              String postToken,
                              final OnFinishedCallback<String> callback)
    {
        // The two routes send deletion differently: the hidden-service call posts a form, the
        // other sends an HTTP DELETE with query parameters.
        if (useHiddenService(ctx))
        {
            RestClient.getInstance(ctx).getHiddenApi().deletePostHidden(id,
                                                                  postToken,
                                                                  getCallbackWrapper(callback));
        }
        else
        {
            RestClient.getInstance(ctx).getApi().deletePost(id, postToken, getCallbackWrapper
                    (callback));
        }
    }

    /**
     * Returns false for any context, so requests take the getApi route and delete goes through
     * deletePost.
     */
    public static boolean useHiddenService(Context ctx)
    {
        return false;
    }
}
