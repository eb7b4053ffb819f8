/*
 * Builds one Retrofit client for the points API and returns the same ApiService on every later
 * call. getInstance is synchronized, so concurrent first callers cannot build two clients. The
 * base URL comes from a string resource through AppConfigurator, Gson turns response bodies into
 * MarkerWrap, and callbacks are posted to the main looper.
 */
package kz.melrano.ar.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Model.MarkerWrap;
import kz.melrano.ar.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The service points API, through Retrofit. Answers are delivered on the main thread.
 */
public class RetrofitBuilder {
    /**
     * Null until the first getInstance call and cached from then on.
     */
    private static ApiService service;

    public interface ApiService {
        /**
         * The path is relative to the base URL, and Retrofit requires that base URL to end with a
         * slash.
         */
        @GET("poi")
        Call<MarkerWrap> getMarkers(@Query("latitude") String latitude, @Query("longitude") String longitude);
    }

    public static synchronized ApiService getInstance() {
        if (service == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(AppConfigurator.getInstance().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Retrofit hands each enqueue callback to this executor, so posting it
                            // to the main handler lets callbacks touch views.
                            mainHandler.post(command);
                        }
                    })
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}
