package com.pellarex.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit service lazily. The system property "pellarex.api" replaces the base URL,
 * so runs and tests can point the app at a backend on this machine.
 */
public class ApiClient {

    private static final String BASE_URL = "https://www.pellarex.example/api/";
    private static PetApiService service;

    public static synchronized PetApiService getApiService() {
        if (service == null) {
            // Callbacks run on the main looper, where the activities touch their views.
            service = new Retrofit.Builder()
                    .baseUrl(System.getProperty("pellarex.api", BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(PetApiService.class);
        }
        return service;
    }

    /**
     * The "detail" of a refused call's error body, or the fallback when there is none. The body can
     * be read only once.
     */
    public static String errorDetail(Response<?> response, String fallback) {
        try {
            ResponseBody errBody = response.errorBody();
            if (errBody != null) {
                JsonObject err = new Gson().fromJson(errBody.string(), JsonObject.class);
                if (err != null && err.has("detail")) return err.get("detail").getAsString();
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * For the calls that answer {"msg", "coins"}: toasts msg, caches coins in pet_prefs and runs
     * onDone; a refusal toasts its "detail" or failText.
     */
    public static Callback<JsonObject> actionCallback(Context ctx, String failText, Runnable onDone) {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject r = response.body();
                    if (r.has("coins")) {
                        ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).edit()
                                .putInt("coins", r.get("coins").getAsInt()).apply();
                    }
                    Toast.makeText(ctx, r.has("msg") ? r.get("msg").getAsString() : "成功", Toast.LENGTH_SHORT).show();
                    onDone.run();
                } else {
                    Toast.makeText(ctx, errorDetail(response, failText), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ctx, "网络错误", Toast.LENGTH_SHORT).show();
            }
        };
    }
}
