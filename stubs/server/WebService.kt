// Stand-in for the social network's web service (login with CSRF cookie and two-factor step,
// profiles, GraphQL-style list queries, post details, follow/unfollow, search, images and videos)
// and for its private API (follower/following lists), answering from State.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

internal object WebService {
    /** Largest page any list endpoint hands out, so the small seed still pages. */
    private const val PAGE = 3
    private const val FOLLOWERS_HASH = "56066f031e6239f35a904ac20c9f37d9"
    private const val FOLLOWINGS_HASH = "c56ee0ae1f89cdbd1c89e2bc6b8f3d18"
    private const val LIKERS_HASH = "e0f59e4a1c8d78d0161873bc2ee7ec44"
    private const val MEDIA_QUERY_ID = "17888483320059182"

    private val state get() = StubServer.state
    private val loginRequired get() = JSONObject().put("status", "fail").put("message", "login_required")

    fun web(req: Req, path: String) {
        val viewer = viewer(req)
        val parts = path.trimEnd('/').split("/")
        when {
            path == "" -> home(req, viewer)
            path == "accounts/login/" -> { req.setCookie("csrftoken", token()); req.html(200, "Log in") }
            path == "accounts/login/ajax/" && req.method == "POST" -> csrf(req) { login(req) }
            path == "accounts/login/ajax/two_factor/" && req.method == "POST" -> csrf(req) { twoFactor(req) }
            path == "graphql/query/" -> query(req, viewer)
            path == "web/search/topsearch/" -> search(req, viewer)
            parts.size == 4 && parts[0] == "web" && parts[1] == "friendships" && req.method == "POST" ->
                if (viewer == null) req.json(loginRequired, 403)
                else csrf(req) { friendship(req, viewer, parts[2], parts[3]) }
            parts.size == 2 && parts[0] == "img" -> req.send(200, StubServer.png(parts[1]), "image/png")
            // Answers only a bare MP4 file-type header with no video in it, unlike the real
            // service, which sends the recorded clip.
            parts.size == 2 && parts[0] == "video" && state.media.any { it.kind == "video" && "${it.shortcode}.mp4" == parts[1] } ->
                req.send(200, byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(12), "video/mp4")
            parts.size == 2 && parts[0] == "p" -> post(req, viewer, parts[1])
            parts.size == 1 && path.endsWith("/") && parts[0].isNotEmpty() -> profile(req, viewer, parts[0])
            else -> req.html(404, "Sorry, this page isn't available.")
        }
    }

    fun privateApi(req: Req, path: String) {
        val viewer = viewer(req) ?: return req.json(loginRequired, 403)
        val parts = path.trimEnd('/').split("/")
        if (parts.size != 3 || parts[0] != "friendships" || parts[2] !in listOf("followers", "following"))
            return req.json(JSONObject().put("status", "fail").put("message", "Page not found"), 404)
        val target = state.users[parts[1]]
        if (target == null || state.blockedBetween(target.id, viewer.id))
            return req.json(JSONObject().put("status", "fail").put("message", "User not found"), 404)
        val list = if (parts[2] == "followers") state.followersOf(target.id) else state.followingsOf(target.id)
        val start = offset(req.param("max_id")) ?: return badCursor(req)
        val (slice, next) = page(list, PAGE, start)
        val users = JSONArray(slice.map { JSONObject().put("pk", it.id).put("username", it.username)
            .put("full_name", it.fullName).put("profile_pic_url", pic(it)).put("is_private", false) })
        req.json(JSONObject().put("status", "ok").put("users", users).put("big_list", next != null)
            .put("page_size", PAGE).putOpt("next_max_id", next))
    }

    // ---- login ----

    private fun login(req: Req) {
        val user = state.byName(req.param("username").orEmpty())
        fun refused(message: String) = JSONObject().put("authenticated", false).put("user", user != null)
            .put("status", "ok").put("message", message)
        when {
            user == null -> req.json(refused("The username you entered doesn't belong to an account. " +
                "Please check your username and try again."))
            user.password != req.param("password") -> req.json(refused("The password you entered is incorrect."))
            user.twoFactor -> {
                val identifier = token()
                state.pendingTwoFactor[identifier] = user.id
                val info = JSONObject().put("username", user.username).put("two_factor_identifier", identifier)
                req.json(JSONObject().put("status", "fail").put("message", "").put("two_factor_required", true)
                    .put("two_factor_info", info))
            }
            else -> loggedIn(req, user)
        }
    }

    private fun twoFactor(req: Req) {
        val identifier = req.param("identifier").orEmpty()
        val user = state.pendingTwoFactor[identifier]?.let { state.users[it] }
        when {
            user == null || !user.username.equals(req.param("username"), true) -> req.json(JSONObject()
                .put("status", "fail").put("message", "This code is no longer valid. Please log in again."))
            // Accepts only the one fixed code from Seed, unlike the real service, which checks a
            // code sent to the user for this login.
            req.param("verificationCode")?.trim() != Seed.TWO_FACTOR_CODE -> req.json(JSONObject()
                .put("status", "fail").put("message", "Please check the security code and try again."))
            else -> { state.pendingTwoFactor.remove(identifier); loggedIn(req, user) }
        }
    }

    private fun loggedIn(req: Req, user: State.User) {
        val session = token()
        state.sessions[session] = user.id
        req.setCookie("sessionid", session)
        req.setCookie("ds_user_id", user.id)
        req.setCookie("csrftoken", token())
        req.json(JSONObject().put("authenticated", true).put("user", true).put("userId", user.id).put("status", "ok"))
    }

    /** Runs [action] only when the x-csrftoken header equals the csrftoken cookie. */
    private fun csrf(req: Req, action: () -> Unit) {
        val cookie = req.cookies["csrftoken"]
        if (cookie.isNullOrEmpty() || cookie != req.header("x-csrftoken"))
            req.json(JSONObject().put("status", "fail").put("message", "CSRF token missing or incorrect"), 403)
        else action()
    }

    // ---- pages ----

    /** The home page lists links to the posts the viewer may see, newest first. */
    private fun home(req: Req, viewer: State.User?) {
        val posts = state.media.reversed().filter { viewer == null || !state.blockedBetween(it.owner.id, viewer.id) }
        req.html(200, posts.joinToString("<br>") {
            "<a href=\"${StubServer.webUrl("p/${it.shortcode}/")}\">@${it.owner.username}: ${it.caption}</a>"
        })
    }

    private fun profile(req: Req, viewer: State.User?, username: String) {
        val user = state.byName(username)
        if (user == null || (viewer != null && state.blockedBetween(user.id, viewer.id)))
            return req.html(404, "Sorry, this page isn't available.")
        // Without __a=1 the profile page holds only the text @username, unlike the real service,
        // which sends a full page.
        if (req.query["__a"] != "1") return req.html(200, "@${user.username}")
        if (viewer != null && viewer != user) state.recordView(user.id, viewer.id)
        // is_private is false here, in the private API lists and in search, so every account reads
        // as public, whereas the real service reports each account's own setting.
        val json = personNode(user)
            .put("is_private", false)
            .put("followed_by_viewer", viewer != null && (viewer.id to user.id) in state.follows)
            .put("follows_viewer", viewer != null && (user.id to viewer.id) in state.follows)
            .put("edge_followed_by", JSONObject().put("count", state.followersOf(user.id).size))
            .put("edge_follow", JSONObject().put("count", state.followingsOf(user.id).size))
            .put("edge_owner_to_timeline_media", edge(state.mediaOf(user.id), 12, 0) { mediaNode(it) })
        req.json(JSONObject().put("graphql", JSONObject().put("user", json)))
    }

    private fun post(req: Req, viewer: State.User?, shortcode: String) {
        val m = state.media.firstOrNull { it.shortcode == shortcode }
        if (m == null || (viewer != null && state.blockedBetween(m.owner.id, viewer.id)))
            return req.html(404, "Sorry, this page isn't available.")
        // Without __a=1 the post page holds only the image tag and the caption, not a full page as
        // the real service sends.
        if (req.query["__a"] != "1")
            return req.html(200, "<img src=\"${StubServer.webUrl("img/${m.shortcode}.png")}\"> ${m.caption}")
        req.json(JSONObject().put("graphql", JSONObject().put("shortcode_media", mediaNode(m))))
    }

    private fun query(req: Req, viewer: State.User?) {
        val vars = req.param("variables")?.let { JSONObject(it) } ?: JSONObject()
        fun v(name: String) = req.param(name) ?: vars.opt(name)?.toString()
        val first = (v("first")?.toIntOrNull() ?: PAGE).coerceIn(1, PAGE)
        val start = offset(v("after")) ?: return badCursor(req)
        val kind = req.param("query_hash") ?: req.param("query_id")
        if (kind == LIKERS_HASH) {
            val m = state.media.firstOrNull { it.shortcode == v("shortcode") }
                ?.takeUnless { viewer != null && state.blockedBetween(it.owner.id, viewer.id) }
            val media = m?.let { JSONObject().put("shortcode", it.shortcode)
                .put("edge_liked_by", edge(it.likers, first, start) { u -> personNode(u) }) }
            val data = JSONObject().put("shortcode_media", media ?: JSONObject.NULL)
            return req.json(JSONObject().put("data", data).put("status", "ok"))
        }
        if (kind !in listOf(FOLLOWERS_HASH, FOLLOWINGS_HASH, MEDIA_QUERY_ID))
            return req.json(JSONObject().put("status", "fail").put("message", "invalid query"), 400)
        if (kind != MEDIA_QUERY_ID && viewer == null) return req.json(loginRequired, 403)
        val user = v("id")?.let { state.users[it] }?.takeUnless { viewer != null && state.blockedBetween(it.id, viewer.id) }
        val data = user?.let {
            when (kind) {
                FOLLOWERS_HASH -> JSONObject()
                    .put("edge_followed_by", edge(state.followersOf(it.id), first, start) { u -> personNode(u) })
                FOLLOWINGS_HASH -> JSONObject()
                    .put("edge_follow", edge(state.followingsOf(it.id), first, start) { u -> personNode(u) })
                else -> JSONObject()
                    .put("edge_owner_to_timeline_media", edge(state.mediaOf(it.id), first, start) { m -> mediaNode(m) })
            }
        }
        req.json(JSONObject().put("data", JSONObject().put("user", data ?: JSONObject.NULL)).put("status", "ok"))
    }

    private fun friendship(req: Req, viewer: State.User, id: String, action: String) {
        val target = state.users[id]
        val fail = JSONObject().put("status", "fail")
        when {
            target == null || action !in listOf("follow", "unfollow") -> req.json(fail, 404)
            action == "unfollow" -> {
                state.follows.remove(viewer.id to target.id)
                req.json(JSONObject().put("status", "ok"))
            }
            target == viewer || state.blockedBetween(viewer.id, target.id) ->
                req.json(fail.put("message", "Sorry, you can't follow this account."), 400)
            else -> {
                state.follows.add(viewer.id to target.id)
                req.json(JSONObject().put("status", "ok").put("result", "following"))
            }
        }
    }

    private fun search(req: Req, viewer: State.User?) {
        val q = req.param("query").orEmpty().trim()
        val found = if (q.isEmpty()) emptyList() else state.users.values.filter {
            (it.username.contains(q, true) || it.fullName.contains(q, true)) &&
                (viewer == null || (it.id to viewer.id) !in state.blocks)
        }
        val users = JSONArray(found.mapIndexed { i, u -> JSONObject().put("position", i).put("user",
            JSONObject().put("pk", u.id).put("username", u.username).put("full_name", u.fullName)
                .put("profile_pic_url", pic(u)).put("is_private", false)) })
        // Places and hashtags always come back empty, whereas the real search also returns
        // matching places and hashtags.
        req.json(JSONObject().put("users", users).put("places", JSONArray()).put("hashtags", JSONArray())
            .put("status", "ok"))
    }

    // ---- JSON shapes ----

    private fun personNode(u: State.User) = JSONObject().put("id", u.id).put("username", u.username)
        .put("full_name", u.fullName).put("profile_pic_url", pic(u)).put("is_verified", false)

    private fun mediaNode(m: State.Media): JSONObject {
        val caption = if (m.caption.isEmpty()) JSONArray() else
            JSONArray().put(JSONObject().put("node", JSONObject().put("text", m.caption)))
        val node = JSONObject()
            .put("__typename", when (m.kind) { "video" -> "GraphVideo"; "carousel" -> "GraphSidecar"; else -> "GraphImage" })
            .put("id", m.id).put("shortcode", m.shortcode)
            .put("display_url", StubServer.webUrl("img/${m.shortcode}.png"))
            .put("thumbnail_src", StubServer.webUrl("img/${m.shortcode}_thumb.png"))
            .put("is_video", m.kind == "video")
            .put("dimensions", dimensions(m))
            .put("taken_at_timestamp", m.takenAt)
            .put("edge_media_preview_like", JSONObject().put("count", m.likers.size))
            .put("edge_media_to_comment", JSONObject().put("count", m.comments))
            .put("edge_media_to_caption", JSONObject().put("edges", caption))
            .put("owner", JSONObject().put("id", m.owner.id).put("username", m.owner.username))
        if (m.kind == "video") node.put("video_url", StubServer.webUrl("video/${m.shortcode}.mp4"))
        // Every carousel gets exactly three children with the parent's size, unlike real albums,
        // whose number and size of pictures vary.
        if (m.kind == "carousel") node.put("edge_sidecar_to_children", JSONObject().put("edges", JSONArray((1..3).map {
            JSONObject().put("node", JSONObject().put("__typename", "GraphImage").put("id", "${m.id}$it")
                .put("display_url", StubServer.webUrl("img/${m.shortcode}_$it.png"))
                .put("dimensions", dimensions(m)).put("is_video", false))
        })))
        return node
    }

    private fun dimensions(m: State.Media) = JSONObject().put("height", m.height).put("width", m.width)

    /** {count, page_info:{has_next_page, end_cursor}, edges:[{node}]} for one page of [list]. */
    private fun <T> edge(list: List<T>, size: Int, start: Int, node: (T) -> JSONObject): JSONObject {
        val (slice, next) = page(list, size, start)
        return JSONObject().put("count", list.size)
            .put("page_info", JSONObject().put("has_next_page", next != null).put("end_cursor", next ?: JSONObject.NULL))
            .put("edges", JSONArray(slice.map { JSONObject().put("node", node(it)) }))
    }

    /** The page starting at [start] and the cursor of the next page (null at the end). */
    private fun <T> page(list: List<T>, size: Int, start: Int): Pair<List<T>, String?> {
        val end = minOf(list.size, start + size)
        val slice = if (start >= list.size) emptyList() else list.subList(start, end)
        val next = if (end >= list.size) null
            else Base64.getUrlEncoder().withoutPadding().encodeToString("offset:$end".toByteArray())
        return slice to next
    }

    /** The list offset of a cursor we handed out; "" or absent is the start, anything else is null. */
    private fun offset(cursor: String?): Int? {
        if (cursor.isNullOrEmpty()) return 0
        return try {
            String(Base64.getUrlDecoder().decode(cursor)).removePrefix("offset:").toInt().takeIf { it >= 0 }
        } catch (e: IllegalArgumentException) { null }
    }

    private fun badCursor(req: Req) = req.json(JSONObject().put("status", "fail").put("message", "invalid cursor"), 400)

    private fun viewer(req: Req) = req.cookies["sessionid"]?.let { state.sessions[it] }?.let { state.users[it] }

    private fun pic(u: State.User) = StubServer.webUrl("img/u_${u.username}.png")

    private fun token() = UUID.randomUUID().toString().replace("-", "")
}
