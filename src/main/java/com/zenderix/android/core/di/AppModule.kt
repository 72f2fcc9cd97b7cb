package com.zenderix.android.core.di

import com.zenderix.android.BuildConfig
import com.zenderix.android.core.security.SessionStore
import com.zenderix.android.data.remote.EsiApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun json(): Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The backend is the system property esi.backend when set, else BuildConfig.BACKEND_URL. The
     * bearer token is read on every request, so signing in or out takes effect at once.
     */
    @Provides
    @Singleton
    fun api(store: SessionStore, json: Json): EsiApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = store.token
                chain.proceed(
                    if (token == null) chain.request()
                    else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("esi.backend") ?: BuildConfig.BACKEND_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(EsiApi::class.java)
    }
}
