// Stand-in for the app's two servers, which can't be had: the message service (RegistrationWebService,
// UserChatService) under /messageservice/ and the advert service (AdvertWebService) under
// /advertservice/. It answers every endpoint of those Retrofit interfaces from an in-memory store,
// with the JSON shapes of the app's DTOs, and hands back uploaded avatars (users/download-avtar/{name})
// to the app's image loads; a refusal is an HTTP error status. Adverts come from
// adverts.json beside this file, or from the file that -Dstub.adverts names. Start:
// StubServer.start(port); stubs/host/Host.kt starts it for the app.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/**
 * Serves each request under one lock on the instance: serve collapses doubled slashes in the path,
 * decodes the query, and hands handle a lambda that parses the body as a JSON object only when a
 * route calls it, while the form and multipart routes read the raw body themselves. handle picks a
 * branch by the string "METHOD path". serve sends a null result as 204 with no body, a ByteArray
 * as raw bytes, and anything else as Gson JSON. A Refused becomes its own status with an error
 * object, and any other exception becomes 400.
 */
class StubServer private constructor(private val server: HttpServer) {
    val port: Int get() = server.address.port

    class Refused(val status: Int, message: String) : Exception(message)

    private class Account(
        val userId: Long, var blockChainAddr: String, var password: String, val deviceId: String,
        val deviceAlreadyRegistered: Boolean, val authToken: String = UUID.randomUUID().toString(),
        var nickName: String = "", var avtar: String = "", var tncVersion: String = "", var walletBalance: Double = 0.0
    )

    private class Chat(val id: Long, val userOne: Long, val userTwo: Long, val createdTime: Long) {
        val messages = ArrayList<JsonObject>()
    }

    private val gson = Gson()
    private val accounts = ArrayList<Account>()
    private val chats = ArrayList<Chat>()
    private val transactions = HashMap<Long, MutableList<Map<String, Any>>>()
    private val devices = HashMap<String, JsonObject>()
    private val avatars = HashMap<String, ByteArray>()
    private val advertViews = HashMap<Long, Int>()

    private fun adverts(): List<JsonObject> = JsonParser.parseString(
        System.getProperty("stub.adverts")?.let { File(it).readText() } ?: StubServer::class.java.getResource("/adverts.json")!!.readText()
    ).asJsonArray.map { (it as JsonObject).apply { addProperty("visitedCount", advertViews[this["id"].asLong] ?: 0) } }

    private fun account(userId: Long) = accounts.find { it.userId == userId } ?: throw Refused(404, "no user $userId")

    private fun details(a: Account) = mapOf("userId" to a.userId, "nickName" to a.nickName, "blockChainAddr" to a.blockChainAddr, "avtar" to a.avtar)

    private fun response(a: Account) = details(a) + mapOf(
        "authToken" to a.authToken, "tncVersion" to a.tncVersion, "walletBalance" to a.walletBalance,
        "deviceAlreadyRegistered" to a.deviceAlreadyRegistered
    )

    private fun chatDTO(c: Chat) = mapOf("chatUserOneId" to c.userOne, "chatUserTwoId" to c.userTwo, "createdTime" to c.createdTime, "isAllowedReply" to true, "id" to c.id)

    private fun chatOf(one: Long, two: Long): Chat {
        account(one)
        account(two)
        return chats.find { (it.userOne == one && it.userTwo == two) || (it.userOne == two && it.userTwo == one) }
            ?: Chat(chats.size + 1L, one, two, System.currentTimeMillis()).also { chats.add(it) }
    }

    private fun chat(id: Long) = chats.find { it.id == id } ?: throw Refused(404, "no chat $id")

    /** A page of a listing; an empty page is 204 No Content, which the app's Maybe calls read as "no result". */
    private fun <T> page(items: List<T>, page: Int, size: Int): Any? = items.drop(page * size).take(size).ifEmpty { null }

    private fun position(chat: Chat, messageId: String?): Int =
        chat.messages.indexOfFirst { it["messageId"].asString == messageId }.also { if (it < 0) throw Refused(404, "unknown message") }

    /** The messages strictly between two messages, in either order. */
    private fun messagesBetween(chat: Chat, firstId: String?, secondId: String?): List<JsonObject> {
        val (from, to) = listOf(position(chat, firstId), position(chat, secondId)).sorted()
        return chat.messages.subList(from + 1, to)
    }

    private fun handle(method: String, path: String, q: Map<String, String>, body: () -> JsonObject, exchange: HttpExchange): Any? {
        val route = "$method $path"
        fun long(name: String) = q[name]?.toLongOrNull() ?: throw Refused(400, "missing $name")
        fun int(name: String) = long(name).toInt()
        return when {
            route == "POST /messageservice/users/register" -> {
                val b = body()
                val address = b["blockChainAddr"].asString
                if (accounts.any { it.blockChainAddr.equals(address, true) }) throw Refused(409, "address registered")
                val deviceId = b["deviceId"].asString
                val account = Account(accounts.size + 1L, address, b["password"].asString, deviceId, accounts.any { it.deviceId == deviceId })
                accounts.add(account)
                response(account)
            }
            route == "POST /messageservice/users/login" -> {
                val b = body()
                val id = b["blockChainAddr"].asString
                val account = accounts.find { (it.blockChainAddr.equals(id, true) || (it.nickName.isNotEmpty() && it.nickName == id)) && it.password == b["password"].asString }
                response(account ?: throw Refused(401, "wrong address or password"))
            }
            route == "POST /messageservice/users/upload-avtar" -> {
                account(long("userID"))
                val (fileType, bytes) = multipartFile(exchange)
                val name = UUID.randomUUID().toString() + ".jpg"
                avatars[name] = bytes
                mapOf("fileName" to name, "fileType" to fileType, "size" to bytes.size)
            }
            route.startsWith("GET /messageservice/users/download-avtar/") -> avatars[path.substringAfterLast("/")] ?: throw Refused(404, "no avatar")
            route == "PUT /messageservice/users" -> {
                val b = body()
                val account = account(b["userId"].asLong)
                val nickName = b["nickName"].asString
                if (accounts.any { it !== account && it.nickName.equals(nickName, true) }) throw Refused(409, "nickname taken")
                account.nickName = nickName
                b["avtar"]?.takeUnless { it.isJsonNull }?.let { account.avtar = it.asString }
                b["blockChainAddress"]?.takeUnless { it.isJsonNull }?.let { account.blockChainAddr = it.asString }
                response(account)
            }
            route == "POST /messageservice/users/tnc" -> {
                val b = body()
                account(b["userId"].asLong).tncVersion = b["tncVersion"].asString
                b
            }
            route == "POST /messageservice/users/change-password" -> {
                val b = body()
                val account = account(b["userId"].asLong)
                if (account.password != b["currentPassword"].asString) throw Refused(401, "wrong password")
                account.password = b["newPassword"].asString
                b
            }
            route == "POST /messageservice/device" -> body().also { devices[it["deviceId"].asString] = it }
            route == "POST /messageservice/users/save-transaction" -> {
                val b = body()
                val account = account(b["userId"].asLong)
                val coins = b["coinsEarned"].asDouble
                account.walletBalance += coins
                val list = transactions.getOrPut(account.userId) { ArrayList() }
                list.add(0, mapOf(
                    "transactionId" to transactions.values.sumOf { it.size } + 1, "transactionReference" to "ADVERT_WATCHED",
                    "transactionReferenceId" to b["advertId"].asString, "transactionType" to "CREDIT",
                    "transactionCoins" to coins, "createTime" to System.currentTimeMillis()
                ))
                mapOf("userId" to account.userId, "walletBalance" to account.walletBalance)
            }
            route == "GET /messageservice/users/transaction-history" ->
                page(transactions[account(long("userId")).userId].orEmpty(), int("page"), int("size"))
            route == "GET /messageservice/users/chat-user" -> {
                val userId = long("userId")
                val mine = chats.filter { it.userOne == userId || it.userTwo == userId }
                if (mine.isEmpty()) null else mapOf(
                    "chatDetails" to mine.map { chatDTO(it) },
                    "userDetails" to mine.map { details(account(if (it.userOne == userId) it.userTwo else it.userOne)) }
                )
            }
            route == "GET /messageservice/users/search" -> {
                val userId = account(long("userId")).userId
                val text = q["searchText"].orEmpty()
                val found = accounts.filter { it.userId != userId && (it.nickName.contains(text, true) || it.blockChainAddr.contains(text, true)) }
                page(found.map { details(it) }, int("page"), int("size"))
            }
            route == "GET /messageservice/chat/chat-master" -> chatDTO(chatOf(long("chatUserOneId"), long("chatUserTwoId")))
            route == "POST /messageservice/chat/send" -> {
                val b = body()
                val chat = chatOf(b["senderId"].asLong, b["receiverId"].asLong)
                chat.messages.add(JsonObject().apply {
                    addProperty("chatId", chat.id)
                    add("contentType", b["messageContentType"])
                    add("createdTime", b["createdTime"])
                    add("messageBody", b["messageBody"])
                    add("messageDesciptionJSON", b["messageDescriptionJSON"])
                    add("messageId", b["messageId"])
                    add("messageSubject", b["messageSubject"])
                    add("messageType", b["messageType"])
                    add("receiverId", b["receiverId"])
                    add("senderId", b["senderId"])
                })
                b
            }
            route.matches(Regex("GET /messageservice/chat/\\d+/.*")) -> {
                val chat = chat(path.split("/")[3].toLong())
                when (path.substringAfterLast("/")) {
                    "history" -> chat.messages.drop(int("offset")).take(HISTORY_PAGE)
                    "recent-messages" -> chat.messages.drop(position(chat, q["latestMessageId"]) + 1)
                    "missing-messages" -> messagesBetween(chat, q["fromMessageId"], q["toMessageId"])
                    else -> throw Refused(404, "no route $route")
                }
            }
            route == "POST /advertservice/xpcadvertlist" -> {
                account(formBody(exchange)["app_user_id"]!!.toLong())
                adverts().ifEmpty { null }
            }
            route == "POST /advertservice/xpcmarkadvertview" -> {
                val form = formBody(exchange)
                account(form["user_id"]!!.toLong())
                val advert = adverts().find { it["id"].asString == form["add_id"] } ?: throw Refused(404, "no advert")
                advertViews[advert["id"].asLong] = advert["visitedCount"].asInt + 1
                mapOf("status" to "viewed")
            }
            else -> throw Refused(404, "no route $route")
        }
    }

    private fun formBody(exchange: HttpExchange) = query(String(exchange.requestBody.readBytes()))

    /** The single file part of a multipart/form-data body: its content type and bytes. */
    private fun multipartFile(exchange: HttpExchange): Pair<String, ByteArray> {
        val boundary = ("--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")).toByteArray()
        val bytes = exchange.requestBody.readBytes()
        val headerEnd = indexOf(bytes, "\r\n\r\n".toByteArray(), 0)
        val headers = String(bytes, 0, headerEnd)
        val end = indexOf(bytes, "\r\n".toByteArray() + boundary, headerEnd)
        if (headerEnd < 0 || end < 0) throw Refused(400, "no file part")
        val type = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
        return type to bytes.copyOfRange(headerEnd + 4, end)
    }

    private fun indexOf(bytes: ByteArray, part: ByteArray, from: Int): Int =
        (from..bytes.size - part.size).firstOrNull { i -> part.indices.all { bytes[i + it] == part[it] } } ?: -1

    private fun serve(exchange: HttpExchange) {
        val (status, answer) = try {
            val uri = exchange.requestURI
            val result = synchronized(this) {
                handle(exchange.requestMethod, uri.path.replace("//", "/"), query(uri.rawQuery.orEmpty()),
                    { JsonParser.parseString(String(exchange.requestBody.readBytes())).asJsonObject }, exchange)
            }
            if (result == null) 204 to null else 200 to (result as? ByteArray ?: gson.toJson(result).toByteArray())
        } catch (refused: Refused) {
            refused.status to gson.toJson(mapOf("error" to refused.message)).toByteArray()
        } catch (e: Exception) {
            400 to gson.toJson(mapOf("error" to e.toString())).toByteArray()
        }
        val bytes = answer ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", if (status == 200 && exchange.requestURI.path.contains("/download-avtar/")) "image/jpeg" else "application/json")
        exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val HISTORY_PAGE = 50

        fun query(raw: String): Map<String, String> = raw.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

        /** Listens on 127.0.0.1 at the port (0: any free port). */
        fun start(port: Int): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = StubServer(http)
            http.createContext("/") { stub.serve(it) }
            http.start()
            return stub
        }
    }
}
