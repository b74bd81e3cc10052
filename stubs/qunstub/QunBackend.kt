/*
 * Stand-in for the Qun backend and its crash-report server, which can't be had here: a small
 * in-memory server on the JDK's HTTP server, speaking the JSON that QunApiService and the app's
 * models define (every reply ApiResponse {code, message, data}, code 0 for success). Written from
 * the app's callers; it serves only the endpoints the app calls. Seed data: seed.json beside it.
 */
package qunstub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Serves the app's API from in-memory lists over the JDK HttpServer on 127.0.0.1. Construction
 * loads districts, tags, configs and an admin user from the seed file and registers routes, then
 * start() begins serving; port 0 gets a free port, which baseUrl reads. Each request runs under
 * the backend's own lock, the one forgetTokens also takes. Route paths turn {n} and {s} into regex
 * groups, a Bearer token maps through tokens to a user, and routes not marked open answer 401
 * without one. Handlers return data or Done, or throw ApiError for an error reply.
 */
data class User(
    val id: Int, val phone: String, @Transient var password: String, var nickname: String,
    var avatar_url: String = "", var user_group: String = "normal", var verified_status: Int = 0,
    var verified_remark: String = "", val max_create_groups: Int = 1, var global_muted: Int = 0,
    val status: Int = 1, var default_district_id: Int? = null, val created_at: String = now()
)

data class Group(
    val id: Int, var name: String, var cover_image: String, var description: String, var owner_id: Int,
    val district_id: Int?, var tag_ids: List<Int>, val group_no: String, val invite_code: String,
    val created_at: String = now(), var is_people_life: Int = 0, val status: Int = 1
)

data class MemberRow(
    val id: Int, val group_id: Int, val user_id: Int, var role: String, var muted: Int = 0,
    var is_pinned: Int = 0, var pinned_at: String? = null, var nickname_in_group: String? = null,
    val joined_at: String = now(), var last_read_id: Int = 0
)

data class MessageRow(
    val id: Int, val group_id: Int, val user_id: Int, val type: String, val content: String,
    val image_urls: List<String>, val video_url: String, val video_cover: String, val created_at: String = now()
)

data class District(val id: Int, val name: String, val adcode: String, val province: String, val city: String, val sort_order: Int)
data class Tag(val id: Int, var name: String, var color: String, var sort_order: Int, var status: Int = 1)
data class Config(val id: Int, val config_key: String, var config_value: String, val description: String, var updated_at: String = now())
data class Cert(
    val id: Int, val user_id: Int, val real_name: String, val id_number: String, val reason: String,
    var status: Int = 1, var remark: String? = null, var reviewed_at: String? = null, val created_at: String = now()
)
data class Upload(val bytes: ByteArray, val contentType: String)

class ApiError(val code: Int, message: String, val http: Int = 200) : Exception(message)

/** A success whose message the app shows to the user. */
class Done(val message: String, val data: Any? = null)

/** Crash reports larger than this are refused. */
const val MAX_CRASH_REPORT = 64 * 1024

fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

class QunBackend(port: Int = 0, seedFile: String = System.getProperty("qun.stub.seed", "stubs/qunstub/seed.json")) {
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, Int>()
    val groups = mutableListOf<Group>()
    val members = mutableListOf<MemberRow>()
    val messages = mutableListOf<MessageRow>()
    val districts = mutableListOf<District>()
    val tags = mutableListOf<Tag>()
    val configs = mutableListOf<Config>()
    val certs = mutableListOf<Cert>()
    val reports = mutableListOf<Pair<Int, Int>>()
    val uploads = mutableMapOf<String, Upload>()
    val downloads = mutableMapOf<String, Int>()
    val crashReports = mutableListOf<JsonObject>()
    /** Paths that fail as an unreachable network would: the connection closes with no reply. */
    val unreachable = mutableSetOf<String>()
    private var nextId = 1
    private fun id() = nextId++

    private class Call(val ex: HttpExchange, val params: Map<String, String>, val body: ByteArray, val path: List<String>, val me: User?)
    private class Route(val method: String, val pattern: Regex, val open: Boolean, val handle: (Call) -> Any?)
    private val routes = mutableListOf<Route>()
    private fun route(method: String, path: String, open: Boolean = false, handle: (Call) -> Any?) {
        routes += Route(method, Regex(path.replace("{n}", "(\\d+)").replace("{s}", "([^/]+)")), open, handle)
    }

    init {
        val seed = gson.fromJson(File(seedFile).readText(), JsonObject::class.java)
        seed.getAsJsonArray("districts").forEach { districts += gson.fromJson(it, District::class.java) }
        seed.getAsJsonArray("tags").forEach { t ->
            val o = t.asJsonObject
            tags += Tag(id(), o["name"].asString, o["color"].asString, o["sort_order"].asInt)
        }
        seed.getAsJsonArray("configs").forEach { c ->
            val o = c.asJsonObject
            configs += Config(id(), o["config_key"].asString, o["config_value"].asString, o["description"].asString)
        }
        val admin = seed.getAsJsonObject("admin")
        users += User(id(), admin["phone"].asString, admin["password"].asString, admin["nickname"].asString, user_group = "admin")
        routes()
        server.createContext("/") { ex -> synchronized(this) { serve(ex) } }
    }

    fun start(): QunBackend = apply { server.start() }
    fun stop() = server.stop(0)

    /** Forgets every session, as a server restart would; the app then has to log in again. */
    @Synchronized fun forgetTokens() = tokens.clear()

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val params = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes()
        if (path in unreachable) return ex.close()
        if (ex.requestMethod == "GET" && path.startsWith("/uploads/")) {
            val up = uploads[path]
            if (up == null) return reply(ex, 404, "{}")
            downloads[path] = (downloads[path] ?: 0) + 1
            ex.responseHeaders.add("Content-Type", up.contentType)
            ex.sendResponseHeaders(200, up.bytes.size.toLong())
            ex.responseBody.use { it.write(up.bytes) }
            return
        }
        for (r in routes) {
            if (r.method != ex.requestMethod) continue
            val m = r.pattern.matchEntire(path) ?: continue
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val me = tokens[token]?.let { uid -> users.first { it.id == uid } }
            if (!r.open && me == null) return reply(ex, 401, gson.toJson(mapOf("code" to 401, "message" to "未登录")))
            return try {
                val data = r.handle(Call(ex, params, body, m.groupValues.drop(1), me))
                val done = data as? Done ?: Done("ok", data)
                reply(ex, 200, gson.toJson(mapOf("code" to 0, "message" to done.message, "data" to done.data)))
            } catch (e: ApiError) {
                reply(ex, e.http, gson.toJson(mapOf("code" to e.code, "message" to e.message)))
            }
        }
        reply(ex, 404, gson.toJson(mapOf("code" to 404, "message" to "not found")))
    }

    private fun reply(ex: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun Call.json(): JsonObject = gson.fromJson(String(body), JsonObject::class.java) ?: JsonObject()
    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { !it.isJsonNull }?.asInt
    private fun Call.user(): User = me!!
    private fun fail(message: String): Nothing = throw ApiError(1, message)
    private fun Call.n(i: Int = 0) = path[i].toInt()

    private fun group(id: Int) = groups.firstOrNull { it.id == id } ?: throw ApiError(404, "群不存在")
    private fun member(groupId: Int, userId: Int) = members.firstOrNull { it.group_id == groupId && it.user_id == userId }
    private fun manager(groupId: Int, user: User): MemberRow {
        val m = member(groupId, user.id)
        if (m == null || (m.role != "owner" && m.role != "admin")) fail("无权限")
        return m
    }
    private fun owner(groupId: Int, user: User) = manager(groupId, user).also { if (it.role != "owner") fail("仅群主可操作") }
    private fun admin(c: Call) { if (c.user().user_group != "admin") throw ApiError(403, "无权限", 403) }

    private fun auth(user: User): Map<String, Any> {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return mapOf("token" to token, "user" to user)
    }

    private fun groupJson(g: Group, me: User): Map<String, Any?> {
        val mine = member(g.id, me.id)
        val msgs = messages.filter { it.group_id == g.id }
        val last = msgs.lastOrNull()
        return mapOf(
            "id" to g.id, "name" to g.name, "cover_image" to g.cover_image, "description" to g.description,
            "owner_id" to g.owner_id, "member_count" to members.count { it.group_id == g.id }, "message_count" to msgs.size,
            "status" to g.status, "created_at" to g.created_at, "tag_ids" to g.tag_ids,
            "tag_names" to tags.filter { it.id in g.tag_ids }.map { it.name },
            "owner_nickname" to users.firstOrNull { it.id == g.owner_id }?.nickname,
            "latest_message" to last?.let { when (it.type) { "image" -> "[图片]"; "video" -> "[视频]"; else -> it.content } },
            "lm_time" to last?.created_at,
            "unread_count" to if (mine == null) 0 else msgs.count { it.id > mine.last_read_id && it.user_id != me.id },
            "is_pinned" to (mine?.is_pinned ?: 0), "pinned_at" to mine?.pinned_at, "is_joined" to if (mine != null) 1 else 0,
            "is_people_life" to g.is_people_life, "group_no" to g.group_no, "invite_code" to mine?.let { g.invite_code }
        )
    }

    private fun memberJson(m: MemberRow) = mapOf(
        "id" to m.id, "group_id" to m.group_id, "user_id" to m.user_id, "role" to m.role, "muted" to m.muted,
        "is_pinned" to m.is_pinned, "pinned_at" to m.pinned_at, "nickname_in_group" to m.nickname_in_group,
        "joined_at" to m.joined_at, "user" to users.first { it.id == m.user_id }
    )

    private fun messageJson(m: MessageRow): Map<String, Any?> {
        val u = users.first { it.id == m.user_id }
        val role = member(m.group_id, u.id)?.role
        val sender = mapOf(
            "id" to u.id, "nickname" to (member(m.group_id, u.id)?.nickname_in_group?.takeIf { it.isNotEmpty() } ?: u.nickname),
            "avatar_url" to u.avatar_url,
            "role_tag" to when (role) { "owner" -> "群主"; "admin" -> "管理员"; else -> null },
            "role_color" to when (role) { "owner" -> "#FF9800"; "admin" -> "#2196F3"; else -> null }
        )
        return mapOf(
            "id" to m.id, "content" to m.content, "type" to m.type, "image_urls" to m.image_urls, "video_url" to m.video_url,
            "video_cover" to m.video_cover, "created_at" to m.created_at, "time_display" to m.created_at.substring(11, 16), "user" to sender
        )
    }

    private fun certJson(c: Cert) = mapOf(
        "id" to c.id, "user_id" to c.user_id, "real_name" to c.real_name, "reason" to c.reason, "status" to c.status,
        "created_at" to c.created_at, "user" to users.firstOrNull { it.id == c.user_id }
    )

    /** Parts of a multipart/form-data body by field name: (content type, bytes). */
    private fun Call.parts(): Map<String, Pair<String, ByteArray>> {
        val boundary = ("--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')).toByteArray()
        val out = mutableMapOf<String, Pair<String, ByteArray>>()
        var at = indexOf(body, boundary, 0)
        while (at >= 0) {
            val start = at + boundary.size + 2
            val next = indexOf(body, boundary, start)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val headers = String(body, start, headerEnd - start)
            val name = Regex("name=\"([^\"]+)\"").find(headers)?.groupValues?.get(1)
            val type = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
            if (name != null) out[name] = type to body.copyOfRange(headerEnd + 4, next - 2)
            at = next
        }
        return out
    }

    private fun indexOf(data: ByteArray, what: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - what.size) {
            for (j in what.indices) if (data[i + j] != what[j]) continue@outer
            return i
        }
        return -1
    }

    private fun Call.upload(field: String, kind: String): String {
        val (type, bytes) = parts()[field] ?: fail("缺少文件")
        if (bytes.isEmpty()) fail("文件为空")
        val path = "/uploads/$kind-${UUID.randomUUID()}"
        uploads[path] = Upload(bytes, type)
        return baseUrl + path
    }

    private fun routes() {
        // ===== Auth =====
        route("POST", "/api/auth/register", open = true) { c ->
            val b = c.json()
            val phone = b.str("phone")?.trim().orEmpty()
            val password = b.str("password").orEmpty()
            if (phone.isEmpty() || password.isEmpty()) fail("手机号和密码不能为空")
            if (users.any { it.phone == phone }) fail("该手机号已注册")
            val user = User(id(), phone, password, "用户" + phone.takeLast(4))
            users += user
            auth(user)
        }
        route("POST", "/api/auth/login", open = true) { c ->
            val b = c.json()
            val user = users.firstOrNull { it.phone == b.str("phone")?.trim() && it.password == b.str("password") }
                ?: fail("手机号或密码错误")
            auth(user)
        }
        route("GET", "/api/auth/me") { it.user() }
        route("PUT", "/api/auth/profile") { c ->
            val b = c.json()
            val u = c.user()
            b.str("nickname")?.let { if (it.trim().length !in 1..20) fail("昵称需1-20个字符"); u.nickname = it.trim() }
            b.str("avatar_url")?.let { u.avatar_url = it }
            b.int("default_district_id")?.let { id -> if (districts.none { it.id == id }) fail("区县不存在"); u.default_district_id = id }
            u
        }
        route("POST", "/api/auth/change-password") { c ->
            val b = c.json()
            val current = b.str("current_password").orEmpty()
            val next = b.str("new_password").orEmpty()
            if (current.isNotEmpty() && current != c.user().password) fail("原密码错误")
            if (next.length < 6) fail("新密码至少6位")
            c.user().password = next
            null
        }
        route("POST", "/api/auth/certification/request") { c ->
            val b = c.json()
            val name = b.str("real_name")?.trim().orEmpty()
            val idNumber = b.str("id_number")?.trim().orEmpty()
            if (name.isEmpty() || idNumber.isEmpty()) fail("姓名和身份证号不能为空")
            if (certs.any { it.user_id == c.user().id && it.status == 1 }) fail("已有待审核的申请")
            certs += Cert(id(), c.user().id, name, idNumber, b.str("reason").orEmpty())
            c.user().verified_status = 1
            null
        }
        route("GET", "/api/auth/certification/status") { c ->
            val cert = certs.lastOrNull { it.user_id == c.user().id }
            mapOf("status" to (cert?.status ?: 0), "remark" to cert?.remark, "reviewed_at" to cert?.reviewed_at)
        }

        // ===== Groups =====
        route("GET", "/api/groups/tags") { tags.filter { it.status == 1 }.sortedBy { it.sort_order } }
        route("GET", "/api/groups") { c ->
            val keyword = c.params["keyword"]
            val list = groups.filter { g ->
                g.status == 1 && (c.params["districtId"]?.let { g.district_id == it.toInt() } ?: true) &&
                    (keyword?.let { g.name.contains(it) } ?: true) && (c.params["tagId"]?.let { it.toInt() in g.tag_ids } ?: true)
            }.map { groupJson(it, c.user()) }
            mapOf("list" to list, "total" to list.size, "page" to 1, "limit" to list.size)
        }
        route("POST", "/api/groups") { c ->
            val b = c.json()
            val name = b.str("name")?.trim().orEmpty()
            if (name.isEmpty()) fail("群名称不能为空")
            val u = c.user()
            val gid = id()
            val g = Group(gid, name, b.str("cover_image").orEmpty(), b.str("description").orEmpty(), u.id, b.int("district_id"),
                b.getAsJsonArray("tag_ids")?.map { it.asInt } ?: emptyList(), (100000 + gid).toString(),
                UUID.randomUUID().toString().take(6).uppercase())
            groups += g
            members += MemberRow(id(), gid, u.id, "owner")
            groupJson(g, u)
        }
        route("GET", "/api/groups/{n}") { c -> groupJson(group(c.n()), c.user()) }
        route("PUT", "/api/groups/{n}") { c ->
            val g = group(c.n())
            manager(g.id, c.user())
            val b = c.json()
            b.str("name")?.let { if (it.isBlank()) fail("群名称不能为空"); g.name = it.trim() }
            b.str("description")?.let { g.description = it }
            b.str("cover_image")?.let { g.cover_image = it }
            b.getAsJsonArray("tag_ids")?.let { a -> g.tag_ids = a.map { it.asInt } }
            groupJson(g, c.user())
        }
        route("POST", "/api/groups/{n}/join") { c ->
            val g = group(c.n())
            if (member(g.id, c.user().id) == null) members += MemberRow(id(), g.id, c.user().id, "member")
            null
        }
        route("POST", "/api/groups/{n}/leave") { c ->
            val m = member(c.n(), c.user().id) ?: fail("你不在该群")
            if (m.role == "owner") fail("群主请先转让群主")
            members -= m
            null
        }
        route("PUT", "/api/groups/{n}/pin") { c ->
            val m = member(c.n(), c.user().id) ?: fail("请先加入该群")
            m.is_pinned = 1 - m.is_pinned
            m.pinned_at = if (m.is_pinned == 1) now() else null
            mapOf("is_pinned" to m.is_pinned)
        }
        route("POST", "/api/groups/{n}/read") { c ->
            member(c.n(), c.user().id)?.let { m -> m.last_read_id = messages.filter { it.group_id == m.group_id }.maxOfOrNull { it.id } ?: 0 }
            null
        }
        route("PUT", "/api/groups/{n}/nickname") { c ->
            val m = member(c.n(), c.user().id) ?: fail("请先加入该群")
            m.nickname_in_group = c.json().str("nickname")?.trim()
            null
        }
        route("GET", "/api/groups/{n}/members") { c ->
            val order = listOf("owner", "admin", "member")
            members.filter { it.group_id == group(c.n()).id }.sortedBy { order.indexOf(it.role) }.map { memberJson(it) }
        }
        route("GET", "/api/groups/{n}/admins") { c ->
            members.filter { it.group_id == group(c.n()).id && it.role != "member" }.sortedBy { it.role != "owner" }.map { m ->
                val u = users.first { it.id == m.user_id }
                mapOf("member_id" to m.id, "user_id" to u.id, "role" to m.role, "nickname" to u.nickname, "avatar_url" to u.avatar_url, "phone" to u.phone)
            }
        }
        route("POST", "/api/groups/{n}/admins") { c ->
            val g = group(c.n())
            owner(g.id, c.user())
            val target = users.firstOrNull { it.phone == c.json().str("phone")?.trim() } ?: fail("用户不存在")
            val m = member(g.id, target.id) ?: fail("该用户不是群成员")
            if (m.role != "member") fail("该用户已是管理员")
            if (members.count { it.group_id == g.id && it.role == "admin" } >= 3) fail("管理员已达上限（3人）")
            m.role = "admin"
            Done("已设为管理员")
        }
        route("DELETE", "/api/groups/{n}/admins/{n}") { c ->
            owner(c.n(), c.user())
            val m = member(c.n(), c.n(1))?.takeIf { it.role == "admin" } ?: fail("该用户不是管理员")
            m.role = "member"
            null
        }
        route("PUT", "/api/groups/{n}/owner") { c ->
            val g = group(c.n())
            val old = owner(g.id, c.user())
            val m = member(g.id, c.json().int("user_id") ?: 0) ?: fail("该用户不是群成员")
            old.role = "member"
            m.role = "owner"
            g.owner_id = m.user_id
            null
        }

        // ===== Messages =====
        route("GET", "/api/groups/{n}/messages") { c ->
            val limit = c.params["limit"]?.toInt() ?: 50
            val before = c.params["before_id"]?.toInt() ?: Int.MAX_VALUE
            val older = messages.filter { it.group_id == group(c.n()).id && it.id < before }
            val page = older.takeLast(limit)
            val list = (if (c.params["sort"] == "desc") page.reversed() else page).map { messageJson(it) }
            mapOf("list" to list, "hasMore" to (older.size > page.size), "lastId" to (page.firstOrNull()?.id ?: 0))
        }
        route("POST", "/api/groups/{n}/messages") { c ->
            val g = group(c.n())
            val m = member(g.id, c.user().id) ?: fail("请先加入该群")
            if (m.muted == 1 || c.user().global_muted == 1) fail("您已被禁言")
            val b = c.json()
            val type = b.str("type") ?: "text"
            val images = b.getAsJsonArray("image_urls")?.map { it.asString } ?: emptyList()
            val content = b.str("content")?.trim().orEmpty()
            when (type) {
                "image" -> if (images.isEmpty()) fail("图片不能为空")
                "video" -> if (b.str("video_url").isNullOrBlank()) fail("视频不能为空")
                else -> if (content.isEmpty()) fail("消息不能为空")
            }
            val msg = MessageRow(id(), g.id, c.user().id, type, content, images, b.str("video_url").orEmpty(), b.str("video_cover").orEmpty())
            messages += msg
            m.last_read_id = msg.id
            messageJson(msg)
        }
        route("DELETE", "/api/messages/{n}") { c ->
            val msg = messages.firstOrNull { it.id == c.n() && it.group_id == c.params["groupId"]?.toInt() } ?: fail("消息不存在")
            if (msg.user_id != c.user().id) manager(msg.group_id, c.user())
            messages -= msg
            null
        }
        route("POST", "/api/messages/{n}/report") { c ->
            if (messages.none { it.id == c.n() }) fail("消息不存在")
            reports += c.n() to c.user().id
            null
        }
        for ((action, muted) in listOf("mute-user" to 1, "unmute-user" to 0)) {
            route("POST", "/api/groups/{n}/$action") { c ->
                val g = group(c.n())
                manager(g.id, c.user())
                val target = member(g.id, c.json().int("targetUserId") ?: 0) ?: fail("该用户不是群成员")
                if (target.role == "owner") fail("不能禁言群主")
                target.muted = muted
                null
            }
        }

        // ===== Uploads =====
        route("POST", "/api/upload/image") { c -> mapOf("url" to c.upload("image", "image")) }
        route("POST", "/api/upload/video") { c -> mapOf("url" to c.upload("video", "video")) }
        route("POST", "/api/upload/group-cover") { c -> mapOf("url" to c.upload("image", "cover")) }
        route("POST", "/api/upload/avatar") { c -> c.user().apply { avatar_url = c.upload("file", "avatar") } }

        // ===== Districts =====
        route("GET", "/api/districts") { c ->
            val keyword = c.params["keyword"]
            val found = districts.filter { d ->
                (keyword == null || d.name.contains(keyword) || d.city.contains(keyword) || d.province.contains(keyword)) &&
                    (c.params["city"]?.let { d.city == it } ?: true)
            }
            val limit = c.params["limit"]?.toInt() ?: 50
            val page = c.params["page"]?.toInt() ?: 1
            mapOf("list" to found.drop((page - 1) * limit).take(limit), "total" to found.size, "page" to page, "limit" to limit)
        }
        route("GET", "/api/districts/recommended") { districts.filter { it.sort_order > 0 }.sortedByDescending { it.sort_order } }

        // ===== Admin =====
        route("GET", "/api/admin/stats") { c ->
            admin(c)
            val today = now().take(10)
            mapOf(
                "total_users" to users.size, "total_groups" to groups.size, "total_messages" to messages.size,
                "pending_certs" to certs.count { it.status == 1 }, "today_messages" to messages.count { it.created_at.startsWith(today) },
                "active_groups" to messages.filter { it.created_at.startsWith(today) }.map { it.group_id }.distinct().size
            )
        }
        route("GET", "/api/admin/users") { c -> admin(c); users }
        route("PUT", "/api/admin/users/{n}/group") { c ->
            admin(c)
            val u = users.firstOrNull { it.id == c.n() } ?: fail("用户不存在")
            u.user_group = c.json().str("user_group")?.takeIf { it.isNotBlank() } ?: fail("用户组不能为空")
            null
        }
        route("GET", "/api/admin/config") { c -> admin(c); configs }
        route("PUT", "/api/admin/config/{s}") { c ->
            admin(c)
            val key = URLDecoder.decode(c.path[0], "UTF-8")
            val cfg = configs.firstOrNull { it.config_key == key } ?: fail("配置不存在")
            cfg.config_value = c.json().str("config_value") ?: fail("配置值不能为空")
            cfg.updated_at = now()
            null
        }
        route("GET", "/api/admin/messages") { c ->
            admin(c)
            val limit = c.params["limit"]?.toInt() ?: 50
            val page = c.params["page"]?.toInt() ?: 1
            val all = messages.reversed()
            val list = all.drop((page - 1) * limit).take(limit).map { m ->
                val u = users.first { it.id == m.user_id }
                mapOf("id" to m.id, "content" to m.content, "type" to m.type, "created_at" to m.created_at, "user_id" to u.id,
                    "user_nickname" to u.nickname, "user_avatar" to u.avatar_url, "group_id" to m.group_id,
                    "group_name" to groups.firstOrNull { it.id == m.group_id }?.name)
            }
            mapOf("list" to list, "total" to all.size, "page" to page, "has_more" to (all.size > page * limit))
        }
        route("DELETE", "/api/admin/messages/{n}") { c ->
            admin(c)
            if (!messages.removeIf { it.id == c.n() }) fail("消息不存在")
            null
        }
        route("GET", "/api/admin/tags") { c -> admin(c); tags.sortedBy { it.sort_order } }
        route("POST", "/api/admin/tags") { c ->
            admin(c)
            val b = c.json()
            val name = b.str("name")?.trim().orEmpty()
            if (name.isEmpty()) fail("标签名不能为空")
            Tag(id(), name, b.str("color") ?: "#666666", b.int("sort_order") ?: 0).also { tags += it }
        }
        route("PUT", "/api/admin/tags/{n}") { c ->
            admin(c)
            val t = tags.firstOrNull { it.id == c.n() } ?: fail("标签不存在")
            val b = c.json()
            b.str("name")?.let { if (it.isBlank()) fail("标签名不能为空"); t.name = it }
            b.str("color")?.let { t.color = it }
            b.int("sort_order")?.let { t.sort_order = it }
            b.int("status")?.let { t.status = it }
            t
        }
        route("DELETE", "/api/admin/tags/{n}") { c ->
            admin(c)
            if (!tags.removeIf { it.id == c.n() }) fail("标签不存在")
            null
        }
        route("GET", "/api/admin/certifications") { c ->
            admin(c)
            certs.filter { cert -> c.params["status"]?.let { cert.status == it.toInt() } ?: true }.map { certJson(it) }
        }
        route("PUT", "/api/admin/certifications/{n}") { c ->
            admin(c)
            val cert = certs.firstOrNull { it.id == c.n() } ?: fail("申请不存在")
            if (cert.status != 1) fail("该申请已处理")
            cert.status = when (c.json().str("action")) { "approve" -> 2; "reject" -> 3; else -> fail("未知操作") }
            cert.remark = if (cert.status == 3) "未通过审核" else null
            cert.reviewed_at = now()
            users.first { it.id == cert.user_id }.apply { verified_status = cert.status; verified_remark = cert.remark.orEmpty() }
            null
        }

        // ===== Crash reports =====
        route("POST", "/api/crash/report", open = true) { c ->
            if (c.body.size > MAX_CRASH_REPORT) throw ApiError(413, "报告过大", 413)
            val report = c.json()
            if (report.str("exception") == null) fail("缺少异常信息")
            crashReports += report
            null
        }
    }
}

/** Runs the stand-in on its own: port from the qun.stub.port property (default 8080). */
fun main() {
    val backend = QunBackend(System.getProperty("qun.stub.port", "8080").toInt()).start()
    println("Qun backend stand-in at ${backend.baseUrl}")
}
