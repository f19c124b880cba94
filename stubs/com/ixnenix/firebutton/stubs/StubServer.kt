// Stand-in for every HTTPS host the app calls: one JDK HttpsServer on ${stub.ip}:443 routing on Host header and path.
package com.ixnenix.firebutton.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** The build (pom.xml) maps the app's hosts to stub.ip and trusts stub.keystore; [chain] is the ledger tests read. */
class StubServer private constructor(val chain: SolanaNode) : AutoCloseable {
    private val jupiter = Jupiter(chain)
    private val markets = Markets(chain)
    private val server = HttpsServer.create(InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls())
        createContext("/", ::handle)
        start()
    }

    companion object {
        private val QUOTES = listOf("quote-api.jup.ag/v6/quote", "api.jup.ag/swap/v1/quote", "lite-api.jup.ag/swap/v1/quote").map { "GET $it" }
        private val RUG_REPORT = Regex("GET api\\.rugcheck\\.xyz/v1/tokens/(\\w+)/report")

        /** Reads the system properties stub.data, stub.keystore, stub.pass and stub.ip. */
        fun start() = StubServer(SolanaNode(JSONObject(File(System.getProperty("stub.data")).readText())))

        private fun tls(): SSLContext {
            val pass = System.getProperty("stub.pass", "changeit").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.keystore")).inputStream().use { load(it, pass) } }
            val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
            val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
            // Under Robolectric Conscrypt comes first, and SunJSSE's tables built with it break JDK TLS: build them without it.
            synchronized(Security::class.java) {
                val conscrypt = Security.getProviders()[0].takeIf { it.name == "Conscrypt" }
                conscrypt?.let { Security.removeProvider(it.name) }
                try { ctx.createSSLEngine().supportedCipherSuites } finally { conscrypt?.let { Security.insertProviderAt(it, 1) } }
            }
            return ctx
        }
    }

    private fun route(call: String, query: Map<String, String>, body: String): Pair<Int, Any> = when {
        // The body must be a single JSON object, so a JSON-RPC batch, which Solana's RPC accepts
        // as an array, gets Method not found.
        call == "POST api.mainnet-beta.solana.com/" -> 200 to chain.rpc(body)
        call in QUOTES -> jupiter.quote(query)
        call == "POST api.jup.ag/swap/v1/swap" -> jupiter.swap(body)
        call == "GET api.jup.ag/price/v3" -> jupiter.prices(query["ids"])
        call == "GET lite-api.jup.ag/tokens/v2/search" -> jupiter.search(query["query"])
        // Any number of comma-separated mints is accepted, where DexScreener allows at most 30
        // addresses per request.
        call.startsWith("GET api.dexscreener.com/latest/dex/tokens/") -> markets.dex(call.substringAfterLast('/'))
        RUG_REPORT.matches(call) -> markets.rug(RUG_REPORT.find(call)!!.groupValues[1])
        else -> 404 to JSONObject().put("error", "No stand-in for $call")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().decodeToString()
            val (code, out) = try { route("${ex.requestMethod} $host${ex.requestURI.path}", query, body) } catch (e: Exception) {
                500 to JSONObject().put("error", e.toString())
            }
            val bytes = out.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    override fun close() = server.stop(0)
}
