/*
 * Declares the backend endpoints as Retrofit calls. They cover transcription, sign-up and login,
 * reading and saving preferences, reply suggestions, translation, suggestion history, text
 * recognition and subscription status. Each method is a suspend function, so it must be called
 * from a coroutine. It returns the decoded response body or throws when the call fails. The paths
 * are relative and resolve against the base URL given when Retrofit builds this interface.
 */
package com.zenderix.android.data.remote

import com.zenderix.android.domain.model.AudioRequest
import com.zenderix.android.domain.model.HistoryItem
import com.zenderix.android.domain.model.LoginRequest
import com.zenderix.android.domain.model.OcrRequest
import com.zenderix.android.domain.model.OcrResult
import com.zenderix.android.domain.model.PostRequest
import com.zenderix.android.domain.model.Preferences
import com.zenderix.android.domain.model.RegisterRequest
import com.zenderix.android.domain.model.Replies
import com.zenderix.android.domain.model.Session
import com.zenderix.android.domain.model.Subscription
import com.zenderix.android.domain.model.Transcript
import com.zenderix.android.domain.model.TranslateRequest
import com.zenderix.android.domain.model.Translation
import com.zenderix.android.domain.model.User
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface EsiApi {
    @POST("api/audio/transcribe") suspend fun transcribe(@Body body: AudioRequest): Transcript
    @POST("api/auth/register") suspend fun register(@Body body: RegisterRequest): User
    @POST("api/auth/login") suspend fun login(@Body body: LoginRequest): Session
    @GET("api/user/preferences") suspend fun preferences(): Preferences
    /**
     * Posts to the same path the GET above reads, and decodes the stored Preferences from the
     * reply.
     */
    @POST("api/user/preferences") suspend fun savePreferences(@Body body: Preferences): Preferences
    /**
     * The trailing slash here and on the ocr path is sent as written.
     */
    @POST("api/suggest/") suspend fun generate(@Body body: PostRequest): Replies
    @POST("api/suggest/translate") suspend fun translate(@Body body: TranslateRequest): Translation
    @GET("api/suggest/history") suspend fun history(): List<HistoryItem>
    @POST("api/ocr/") suspend fun ocr(@Body body: OcrRequest): OcrResult
    @GET("api/payment/subscription") suspend fun subscription(): Subscription
}
