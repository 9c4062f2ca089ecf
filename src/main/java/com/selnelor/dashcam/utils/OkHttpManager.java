package com.selnelor.dashcam.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttp client. Requests run on OkHttp's threads and so do the callbacks; the response
 * is closed after onSuccess returns.
 */
public class OkHttpManager {
    private static OkHttpManager instance;
    private final OkHttpClient client = new OkHttpClient();

    public interface HttpCallBack {
        void onSuccess(Response response);

        void onFailure(Exception e);
    }

    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    /** GETs url; any HTTP status reaches onSuccess, a failed or malformed request onFailure. */
    public void getUrl(String url, final HttpCallBack callBack) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            callBack.onFailure(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    callBack.onSuccess(response);
                } finally {
                    response.close();
                }
            }
        });
    }
}
