// Stands in for the app's REST server (network/ServerInterface.java): a small working server on loopback,
// state in memory, seed data in seed.json beside this file.
package com.veldalix.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO

class ServerStandIn private constructor(seed: JsonObject) {

    class User(val id: String, var name: String, var surname: String, val role: String? = null) {
        var fbId: String? = null
        var googleToken: String? = null
        var adminStatus = "APPROVED"
        /** Exception name answered for this user (UserBannedException, UserSuspendedException, UserRejectedException). */
        var blockedWith: String? = null
        var blockMessage: String? = null
        var interests: List<String> = listOf()
        var intro = ""
        var userpic: String? = null
        var facebookLikes: List<String> = listOf()
        var pushToken: String? = null
        /** The body of the user's last /login (device, campaign), as the server would log it. */
        var lastLogin: JsonObject? = null
        /** The install campaign sent with the latest /login. */
        val campaign: String? get() = lastLogin?.get("campaign")?.takeUnless { it.isJsonNull }?.asString
        var location: Location? = null
        var lastActive = now()
        val ignored = HashSet<String>()
    }

    data class Location(val latitude: Double, val longitude: Double, val accuracy: Double = 0.0)

    class Community(val id: String, val name: String, val topicIds: List<String>, val managerId: String,
                    val logo: String, val center: Location, val radiusKm: Double, val joinInfo: String, val info: String) {
        /** userId -> none, pending, joined, left, banned or rejected */
        val states = HashMap<String, String>()
    }

    class Message(val id: String, val from: String, val to: String, val dialogId: String, val time: Long, val type: Int,
                  val text: String?, val venueId: String?, val communityId: String?, val communityStatus: String? = null,
                  val communityOrganizerId: String? = null)

    private class ApiError(val exception: String, message: String, val status: Int = 400) : Exception(message)

    /** Dates go out in UTC, as the 'Z' of DATE_FORMAT says (the app reads them as local time and adds its zone's offset back). */
    private val gson = GsonBuilder().registerTypeAdapter(Date::class.java, JsonSerializer<Date> { d, _, _ ->
        JsonPrimitive(SimpleDateFormat(DATE_FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d))
    }).serializeNulls().disableHtmlEscaping().create()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    private val minInterests = seed["configuration"].asJsonObject["minInterests"].asInt
    private val maxInterests = seed["configuration"].asJsonObject["maxInterests"].asInt
    private val interests = seed["interests"].asJsonArray
    private val greets = seed["greets"].asJsonArray
    private val topics = seed["topics"].asJsonArray
    private val venues = seed["venues"].asJsonArray.map { it.asJsonObject }
    private val users = LinkedHashMap<String, User>()
    private val communities = LinkedHashMap<String, Community>()
    val globalCommunityId: String = seed["globalCommunityId"].asString
    val supportUserId: String = seed["supportUserId"].asString
    private val tokens = HashMap<String, String>()
    private val messages = ArrayList<Message>()
    private val dialogIds = HashMap<String, String>()
    private val readUpTo = HashMap<String, Long>()
    private val pictures = HashMap<String, ByteArray>()
    private var seq = 0
    private var lastTime = 0L

    init {
        seed["users"].asJsonArray.map { it.asJsonObject }.forEach {
            users[it.str("id")!!] = User(it.str("id")!!, it.str("name")!!, it.str("surname")!!, it.str("role"))
                .apply { intro = it.str("intro") ?: "" }
        }
        seed["communities"].asJsonArray.map { it.asJsonObject }.forEach {
            val area = it["area"].asJsonObject
            communities[it.str("id")!!] = Community(it.str("id")!!, it.str("name")!!, it["topicIds"].asJsonArray.map { t -> t.asString },
                it.str("managerId")!!, it.str("logo") ?: "", Location(area["latitude"].asDouble, area["longitude"].asDouble),
                area["radiusKm"].asDouble, it.str("joinInfo") ?: "", it.str("info") ?: "")
        }
        http.createContext("/") { handle(it) }
        http.start()
        System.setProperty("veldalix.apiEndpoint", url)
    }

    fun stop() = http.stop(0)

    // ---- admin side, as the server's admin (and tests) would use it ----

    @Synchronized fun user(id: String): User? = users[id]
    @Synchronized fun userByFbId(fbId: String): User? = users.values.firstOrNull { it.fbId == fbId }
    @Synchronized fun userByGoogleToken(googleToken: String): User? = users.values.firstOrNull { it.googleToken == googleToken }
    @Synchronized fun userByToken(token: String): User? = tokens[token]?.let { users[it] }
    @Synchronized fun managerOf(communityId: String): User = users[communities[communityId]!!.managerId]!!

    /** A user with a location, approved in the global community unless told otherwise, so it is among the people nearby. */
    @Synchronized fun addUser(name: String, surname: String, latitude: Double? = null, longitude: Double? = null,
                              interests: List<String> = listOf("maa"), fbId: String? = null, communityStatus: String = "APPROVED"): User {
        val u = newUser(name, surname)
        u.fbId = fbId
        u.interests = interests
        if (latitude != null && longitude != null) u.location = Location(latitude, longitude)
        global.states[u.id] = STATUS.entries.first { it.value.equals(communityStatus, true) }.key
        return u
    }

    /** A new token for the user, as /login would give (e.g. for a returning user's saved token). */
    @Synchronized fun issueToken(userId: String): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = userId }

    @Synchronized fun setAdminStatus(userId: String, status: String) { users[userId]!!.adminStatus = status }

    /** The global community status (APPROVED, PENDING, REJECTED, BANNED, LEFT, NONE). */
    @Synchronized fun setCommunityStatus(userId: String, status: String) =
        setCommunityState(userId, globalCommunityId, STATUS.entries.first { it.value.equals(status, true) }.key)

    /** A user's state in a community (none, pending, joined, left, banned, rejected); the manager tells the user of a change. */
    @Synchronized fun setCommunityState(userId: String, communityId: String, state: String) {
        val c = communities[communityId]!!
        val old = state(c, userId)
        c.states[userId] = state
        if (state != old && state != "none" && state != "left") {
            val text = when (state) {
                "pending" -> "Your request to join ${c.name} is waiting for review."
                "joined" -> "Welcome to ${c.name}!"
                "rejected" -> "Your request to join ${c.name} was declined."
                else -> "You were banned from ${c.name}."
            }
            addMessage(c.managerId, userId, text, 3, null, c.id, state)
        }
    }

    /** Every call of a blocked user answers this exception (a banned user may still sign out; suspended and rejected only fail the status calls). */
    @Synchronized fun block(userId: String, exception: String, message: String) {
        users[userId]!!.apply { blockedWith = exception; blockMessage = message }
    }

    /** One user writes to another; answers the stored message in the app's UserMessage JSON (as a push would carry it). */
    @Synchronized fun sendMessage(fromUserId: String, toUserId: String, text: String, venueId: String? = null, communityId: String? = null): JsonObject =
        messageJson(addMessage(fromUserId, toUserId, text, if (venueId != null) 2 else 1, venueId, communityId))

    @Synchronized fun conversation(userA: String, userB: String): List<Message> =
        messages.filter { (it.from == userA && it.to == userB) || (it.from == userB && it.to == userA) }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val path = ex.requestURI.rawPath
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes: ByteArray = synchronized(this) {
            if (path.startsWith("/userpic/")) {
                type = "image/jpeg"
                pictures[path.removePrefix("/userpic/")] ?: ByteArray(0).also { status = 404 }
            } else if (path.startsWith("/pictures/")) {
                type = "image/png"
                SEED_PICTURE
            } else {
                val answer = try {
                    obj("error" to null, "result" to route(ex.requestMethod, path.split("/").filter { it.isNotEmpty() }, query(ex), body, ex))
                } catch (e: ApiError) {
                    if (e.exception == "NotFoundException") status = 404
                    errorJson(e.exception, e.message!!, e.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    errorJson("ServerError", e.toString(), 500)
                }
                gson.toJson(answer).toByteArray()
            }
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(method: String, p: List<String>, q: Map<String, String>, body: ByteArray, ex: HttpExchange): Any? {
        val at = p.joinToString("/")
        val head = p.firstOrNull()
        when {
            at == "login" -> return login(json(body).asJsonObject)
            at == "interests" && method == "GET" -> return obj("interests" to interests)
            at == "greets" -> return obj("greets" to greets)
            at == "configuration" -> return obj("minInterests" to minInterests, "maxInterests" to maxInterests)
        }
        val me = me(ex, at)
        val here = q.loc() ?: me.location
        return when {
            at == "authenticate" || at == "userstatus" ->
                obj("communityId" to globalCommunityId, "communityStatus" to STATUS[state(global, me.id)], "adminStatus" to me.adminStatus)
            at == "interests" -> {
                me.interests = json(body).asJsonArray.map { it.asString }
                obj("interestIds" to me.interests)
            }
            at == "move" -> ok(json(body).asJsonObject.let { me.location = Location(it["latitude"].asDouble, it["longitude"].asDouble, it["accuracy"]?.asDouble ?: 0.0) })
            at == "move/nodata" -> ok(run { me.location = null })
            at == "global/members" -> page(q, "users", people(me, here, null).map { profile(it, me, here) }, global.managerId)
            at == "global/dialogs" -> page(q, "dialogs", dialogs(me, null), global.managerId)
            at == "chat/message" || at == "chat/messageGlobal" -> {
                val r = json(body).asJsonObject
                val to = findUser(r.str("recipientId"))
                val venueId = r.str("venueId")?.takeIf { it.isNotBlank() }
                if (venueId != null) findVenue(venueId)
                val communityId = r.str("communityId") ?: globalCommunityId.takeIf { at == "chat/messageGlobal" }
                obj("message" to messageJson(addMessage(me.id, to.id, r.str("text"), r["type"]?.asInt ?: 1, venueId, communityId)))
            }
            (head == "chat" || head == "chatGlobal") && p.size == 2 -> {
                val conv = conversation(me.id, findUser(p[1]).id)
                val list = if (q["direction"] == "old") conv.filter { it.time < (q["timestamp"]?.toLong() ?: Long.MAX_VALUE) }
                           else conv.filter { it.time > (q["lastUpdate"]?.toLong() ?: 0L) }
                obj("messages" to list.takeLast(PAGE_SIZE).map { messageJson(it) })
            }
            head == "chat" && p.size == 3 && p[2] == "read" -> ok(run { readUpTo["${me.id}|${findUser(p[1]).id}"] = lastTime })
            at == "user/intro" -> profileOf(me.also { it.intro = json(body).asJsonObject.str("intro") ?: "" })
            at == "user/userpic" -> {
                val name = "${me.id}-${++seq}.jpg"
                pictures[name] = multipartPart(ex, body, "userpic") ?: throw ApiError("NoFileProvided", "No picture was uploaded")
                me.userpic = "$url/userpic/$name"
                profileOf(me)
            }
            head == "user" && p.size == 3 -> {
                val u = findUser(p[1])
                when (p[2]) {
                    "profile" -> obj("profile" to profile(u, me, me.location, q["includeFacebookLikes"] == "true"))
                    "ignore" -> ok(me.ignored.add(u.id))
                    "extra" -> obj("likes" to u.facebookLikes, "lastActivity" to now() - u.lastActive,
                        "commonCommunities" to communities.values.filter { state(it, me.id) == "joined" && state(it, u.id) == "joined" }.map { communityJson(it, me) })
                    else -> throw notFound(method, at)
                }
            }
            at == "community/list" -> obj("topics" to topics,
                "communities" to communities.values.filter { it.id != globalCommunityId }.map { communityJson(it, me) },
                "communitySupportUser" to profile(users[supportUserId]!!, me, me.location))
            head == "community" && p.size >= 3 -> {
                val c = communities[p[1]] ?: throw ApiError("CommunityNotFoundException", "No such community", 404)
                when (p.drop(2).joinToString("/")) {
                    "join/info" -> obj("htmlData" to c.joinInfo)
                    "info" -> obj("htmlData" to c.info, "manager" to profile(users[c.managerId]!!, me, me.location))
                    "join", "joinGlobal" -> join(me, c, json(body).let { it.isJsonObject && it.asJsonObject["join"]?.asBoolean == true })
                    "leave" -> ok(setCommunityState(me.id, c.id, "left"))
                    "pagedmembers" -> page(q, "users", people(me, me.location, c.states.filterValues { it == "joined" }.keys)
                        .map { profile(it, me, me.location) }, c.managerId)
                    "pageddialogs" -> page(q, "dialogs", dialogs(me, c), c.managerId)
                    else -> throw notFound(method, at)
                }
            }
            at == "inPublicCommunity" -> obj("result" to (distance(q.loc(), global.center)?.let { it <= global.radiusKm * 1000 } ?: false))
            at == "venue/list" -> {
                val wanted = q["interests"].orEmpty().split(",").filter { it.isNotBlank() }
                obj("venues" to venues.map { it to distance(q.loc(), venueLocation(it)) }
                    .filter { (v, d) -> d != null && d <= VENUE_RADIUS_M && (wanted.isEmpty() || v["interests"].asJsonArray.any { it.asString in wanted }) }
                    .sortedBy { it.second }.map { venueJson(it.first) })
            }
            head == "venue" && p.size == 2 -> obj("venue" to venueJson(findVenue(p[1])))
            at == "pushToken/android" -> ok(run { me.pushToken = json(body).asJsonObject.str("android") })
            at == "signout" -> ok(tokens.remove(ex.requestHeaders.getFirst(HEADER_TOKEN)))
            else -> throw notFound(method, at)
        }
    }

    private fun login(r: JsonObject): JsonObject {
        val fbId = r.str("fbId").orEmpty()
        val googleToken = r.str("googleToken").orEmpty()
        val u = when {
            fbId.isNotEmpty() -> userByFbId(fbId) ?: newUser("User ${seq + 1}", "Facebook").also { it.fbId = fbId }
            googleToken.isNotEmpty() -> userByGoogleToken(googleToken) ?: newUser("User ${seq + 1}", "Google").also { it.googleToken = googleToken }
            else -> throw ApiError("InvalidLoginException", "Neither a Facebook nor a Google account was given")
        }
        u.blockedWith?.takeIf { it == "UserBannedException" }?.let { throw ApiError(it, u.blockMessage ?: it, 403) }
        u.lastActive = now()
        u.lastLogin = r
        return obj("token" to issueToken(u.id), "profile" to profile(u, null, null))
    }

    private fun me(ex: HttpExchange, at: String): User {
        val u = tokens[ex.requestHeaders.getFirst(HEADER_TOKEN) ?: ""]?.let { users[it] }
            ?: throw ApiError("InvalidTokenProvided", "Invalid token provided", 401)
        val blocked = u.blockedWith
        if (blocked != null && at != "signout" && (blocked == "UserBannedException" || at == "authenticate" || at == "userstatus"))
            throw ApiError(blocked, u.blockMessage ?: blocked, 403)
        u.lastActive = now()
        return u
    }

    private fun join(me: User, c: Community, accepted: Boolean): JsonObject {
        if (!accepted) return obj("manager" to null, "dialogId" to "", "messages" to JsonArray())
        when (state(c, me.id)) {
            "banned" -> throw ApiError("CommunityBannedException", "You were banned from ${c.name}", 403)
            "none", "left" -> setCommunityState(me.id, c.id, "pending")
        }
        return obj("manager" to profile(users[c.managerId]!!, me, me.location), "dialogId" to dialogId(me.id, c.managerId),
            "messages" to conversation(me.id, c.managerId).takeLast(PAGE_SIZE).map { messageJson(it) })
    }

    // ---- state helpers ----

    private val global get() = communities[globalCommunityId]!!

    private fun state(c: Community, userId: String) = c.states[userId] ?: "none"

    private fun newUser(name: String, surname: String) = User(String.format("%024x", ++seq), name, surname).also { users[it.id] = it }

    private fun findUser(id: String?) = users[id] ?: throw ApiError("UserNotFoundException", "No such user", 404)

    private fun findVenue(id: String) = venues.firstOrNull { it.str("id") == id } ?: throw ApiError("VenueNotFoundException", "No such venue", 404)

    private fun dialogId(a: String, b: String) = dialogIds.getOrPut(listOf(a, b).sorted().joinToString("|")) { String.format("%024x", ++seq) }

    private fun addMessage(from: String, to: String, text: String?, type: Int, venueId: String?, communityId: String?, communityStatus: String? = null): Message {
        lastTime = maxOf(now(), lastTime + 1)
        val m = Message(String.format("%024x", ++seq), from, to, dialogId(from, to), lastTime, type, text, venueId, communityId,
            communityStatus, if (type == 3) communities[communityId]?.managerId else null)
        messages.add(m)
        return m
    }

    private fun unread(me: String, other: String) = messages.count { it.from == other && it.to == me && it.time > (readUpTo["$me|$other"] ?: 0L) }

    /** Users with a location approved in the global community (or the given members), nearest first. */
    private fun people(me: User, from: Location?, among: Collection<String>?): List<User> = users.values
        .filter { it.id != me.id && it.id !in me.ignored && it.blockedWith != "UserBannedException" &&
            (among?.contains(it.id) ?: (it.location != null && state(global, it.id) == "joined")) }
        .sortedBy { distance(from, it.location) ?: Double.MAX_VALUE }

    /** Dialogs derived from messages, latest first; a community's are those with its manager or its members. */
    private fun dialogs(me: User, c: Community?): List<JsonObject> {
        val last = LinkedHashMap<String, Message>()
        messages.filter { it.from == me.id || it.to == me.id }.forEach { last[if (it.from == me.id) it.to else it.from] = it }
        return last.entries.filter { (other, _) -> other !in me.ignored && (c == null || other == c.managerId || c.states.containsKey(other)) }
            .sortedByDescending { it.value.time }
            .map { (other, m) ->
                obj("userProfile" to profile(users[other]!!, me, me.location), "id" to m.dialogId, "lastMessage" to messageJson(m),
                    "userIds" to listOf(me.id, other), "unreadCount" to unread(me.id, other), "communityId" to c?.id)
            }
    }

    // ---- JSON in the app's shapes (services/v1) ----

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, v as? JsonElement ?: gson.toJsonTree(v)) } }

    private fun ok(@Suppress("UNUSED_PARAMETER") done: Any?) = obj("result" to true)

    private fun errorJson(exception: String, message: String, status: Int) =
        obj("error" to obj("message" to message, "status" to status, "userMessage" to message, "exception" to exception), "result" to null)

    private fun notFound(method: String, at: String) = ApiError("NotFoundException", "No such call: $method /$at", 404)

    /** ResponseAllData: one page of users or dialogs, pages counted from 1. */
    private fun page(q: Map<String, String>, key: String, items: List<JsonObject>, managerId: String?): JsonObject {
        val pageNo = (q["pageNo"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return obj("totalPages" to maxOf(1, (items.size + PAGE_SIZE - 1) / PAGE_SIZE), "currentPageNo" to pageNo,
            "users" to JsonArray(), "dialogs" to JsonArray(), "nearbyUserIds" to JsonArray(), "managerId" to managerId)
            .apply { add(key, gson.toJsonTree(items.drop((pageNo - 1) * PAGE_SIZE).take(PAGE_SIZE))) }
    }

    private fun profileOf(u: User) = obj("profile" to profile(u, null, null))

    private fun profile(u: User, viewer: User?, from: Location?, likes: Boolean = false) = obj(
        "id" to u.id, "name" to u.name, "surname" to u.surname, "userpic" to u.userpic, "userpicLarge" to u.userpic,
        "interests" to u.interests, "distance" to distance(from, u.location)?.let { reduce(it.toInt()) },
        "unreadCount" to (viewer?.let { unread(it.id, u.id) } ?: 0), "facebookLikes" to (if (likes) u.facebookLikes else null),
        "intro" to u.intro, "role" to u.role)

    private fun messageJson(m: Message) = obj("id" to m.id, "userId1" to m.from, "dialogId" to m.dialogId, "userId2" to m.to,
        "timestamp" to Date(m.time), "venueId" to m.venueId, "type" to m.type, "text" to m.text, "communityId" to m.communityId,
        "communityStatus" to m.communityStatus, "communityOrganizerId" to m.communityOrganizerId)

    private fun communityJson(c: Community, me: User): JsonObject {
        val state = state(c, me.id)
        return obj("id" to c.id, "name" to c.name, "topicIds" to c.topicIds, "mine" to (state == "joined"), "pending" to (state == "pending"),
            "distance" to distance(me.location, c.center)?.let { reduce(it.toInt()) }, "logo" to absolute(c.logo), "logoBig" to absolute(c.logo),
            "managerId" to c.managerId, "status" to state, "state" to state,
            "unreadDialogsCount" to dialogs(me, c).count { it["unreadCount"].asInt > 0 })
    }

    /** The seed's venue (opening hours by weekday) with absolute picture URLs. */
    private fun venueJson(v: JsonObject) = v.deepCopy().apply {
        remove("interests")
        this["pictures"].asJsonArray.forEach { it.asJsonObject.addProperty("url", absolute(it.asJsonObject.str("url") ?: "")) }
    }

    private fun venueLocation(v: JsonObject) = v["location"].asJsonObject.let { Location(it["latitude"].asDouble, it["longitude"].asDouble) }

    private fun absolute(path: String) = if (path.startsWith("/")) url + path else path

    // ---- request helpers ----

    private fun json(body: ByteArray): JsonElement = JsonParser().parse(String(body, Charsets.UTF_8).ifBlank { "{}" })

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun Map<String, String>.loc(): Location? {
        val lat = this["latitude"]?.toDoubleOrNull()
        val lon = this["longitude"]?.toDoubleOrNull()
        return if (lat != null && lon != null) Location(lat, lon, this["accuracy"]?.toDoubleOrNull() ?: 0.0) else null
    }

    /** The bytes of one part of a multipart/form-data body. */
    private fun multipartPart(ex: HttpExchange, body: ByteArray, name: String): ByteArray? {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return null
        val text = String(body, Charsets.ISO_8859_1)
        val header = text.indexOf("name=\"$name\"").takeIf { it >= 0 } ?: return null
        val start = text.indexOf("\r\n\r\n", header) + 4
        val end = text.indexOf("\r\n--$boundary", start).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(start, end)
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    companion object {
        const val SEED_FILE = "stubs/server/com/veldalix/server/seed.json"
        const val PAGE_SIZE = 20
        const val HEADER_TOKEN = "x-skill-token"
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        const val VENUE_RADIUS_M = 50_000.0
        /** Community state -> communityStatus answered by /authenticate and /userstatus. */
        val STATUS = mapOf("none" to "NONE", "pending" to "PENDING", "joined" to "APPROVED", "rejected" to "REJECTED",
            "banned" to "BANNED", "left" to "LEFT")

        /** Starts on an ephemeral loopback port and points the app's apiEndpoint setting at it. */
        fun start(seed: File = File(SEED_FILE)): ServerStandIn = ServerStandIn(JsonParser().parse(seed.readText()).asJsonObject)

        /** Every seed picture (logos, venue pictures): a small 3x2 PNG. */
        private val SEED_PICTURE: ByteArray by lazy {
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        }

        /** Real wall time (Date is not redirected to Robolectric's clock). */
        private fun now() = Date().time

        /** Metres between two points (haversine), null when either is unknown. */
        private fun distance(a: Location?, b: Location?): Double? {
            if (a == null || b == null) return null
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val h = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2).let { it * it }
            return 2 * 6_371_000.0 * Math.asin(Math.sqrt(h))
        }

        /** Distances are sent coarse, as the app shows them: below 500 m 0, below 1 km to hundreds, else to kilometres. */
        private fun reduce(m: Int) = when { m < 500 -> 0; m < 1000 -> m / 100 * 100; else -> m / 1000 * 1000 }
    }
}
