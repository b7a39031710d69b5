package mob.exchange.tech.wss.ext

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Client for the socket: no read timeout, since a quiet socket is not a dead one, and pings keep
 * the connection checked instead.
 */
fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .pingInterval(30, TimeUnit.SECONDS)
    .build()
