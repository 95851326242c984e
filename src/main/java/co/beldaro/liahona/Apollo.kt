/*
 * Builds one shared GraphQL client on first use and returns that same instance afterwards. It
 * sends both queries and persisted queries as POST requests, through an OkHttp client with
 * 30-second connect, write and read timeouts.
 */
package co.beldaro.liahona

import com.apollographql.apollo.ApolloClient
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object Apollo {
    private var instance: ApolloClient? = null

    /**
     * The server property is read only when the instance is first built, so later changes to it
     * have no effect.
     */
    fun client(): ApolloClient =
        instance ?: ApolloClient.builder()
            // The system property "liahona.server" points the app at another server, such as the stand-in.
            .serverUrl(System.getProperty("liahona.server", "https://graphql-api.example/api/"))
            .useHttpGetMethodForPersistedQueries(false)
            .useHttpGetMethodForQueries(false)
            .okHttpClient(OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build())
            .build()
            .also { instance = it }

}
