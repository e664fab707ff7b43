// Stand-in for the analytics backend: keeps the user record, every uploaded follower, following,
// media and liker list as a timed snapshot, the blocker lists, push tokens and transactions, and
// computes the analytics, follower comparisons and charts from those snapshots.
package stubs.server

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object Backend {
    private val state get() = StubServer.state

    fun handle(req: Req, path: String) {
        val userId = req.query["userId"] ?: req.query["id"]
        try {
            when ("${req.method} $path") {
                "POST upsert" -> upsert(req)
                "POST list/follower/upsert" -> upload(req, userId, state.followerUploads, JSONArray(req.body))
                "POST list/following/upsert" -> upload(req, userId, state.followingUploads, JSONArray(req.body))
                "POST list/media/upsert" -> upload(req, userId, state.mediaUploads, JSONArray(req.body))
                "POST list/media/like/upsert" -> upload(req, userId, state.likeUploads, JSONObject(req.body))
                "GET analytics/basic" -> basic(req, userId)
                "POST list/blocker" -> blockers(req, userId, JSONObject(req.body))
                "GET analytics/followers2" -> followers2(req, userId)
                "GET charts/basic" -> charts(req, userId)
                "POST push" -> { state.pushes.add(JSONObject(req.body)); req.json(ok()) }
                "POST transaction" -> if (userId == null) req.json(fail("userId missing"), 400) else {
                    state.transactionsByUser.getOrPut(userId) { ArrayList() }.add(JSONObject(req.body))
                    req.json(ok())
                }
                else -> req.json(fail("not found"), 404)
            }
        } catch (e: JSONException) {
            req.json(fail("bad JSON body: ${e.message}"), 400)
        }
    }

    private fun upsert(req: Req) {
        val user = JSONObject(req.body)
        val id = user.opt("id")?.toString() ?: return req.json(fail("id missing"), 400)
        state.backendUsers[id] = user
        state.person(user)
        req.json(ok())
    }

    private fun upload(req: Req, userId: String?, into: HashMap<String, MutableList<State.Snapshot>>, data: Any) {
        if (userId == null) return req.json(fail("id missing"), 400)
        // remember the people in follower, following and liker lists (for the blocker answer)
        when {
            into === state.mediaUploads -> {}
            data is JSONObject -> data.keys().forEach { state.peopleOf(data.opt(it)) }
            else -> state.peopleOf(data)
        }
        state.keep(into, userId, data)
        req.json(ok())
    }

    private fun basic(req: Req, userId: String?) {
        val followers = userId?.let { state.followerUploads[it] }
        if (followers.isNullOrEmpty()) return req.json(JSONObject().put("status", false))
        val latest = state.peopleOf(followers.last().data)
        val previous = followers.getOrNull(followers.size - 2)?.let { state.peopleOf(it.data) } ?: latest
        val followings = state.followingUploads[userId].orEmpty()
        val followingLatest = followings.lastOrNull()?.let { state.peopleOf(it.data) }.orEmpty()
        val followingPrevious = followings.getOrNull(followings.size - 2)?.let { state.peopleOf(it.data) } ?: followingLatest
        val media = (state.mediaUploads[userId]?.lastOrNull()?.data as? JSONArray).objects()
        fun top(edge: String) = JSONArray(media.sortedByDescending { it.optJSONObject(edge)?.optInt("count") ?: 0 }
            .take(10).map { JSONObject().put("media", it) })
        val viewers = state.profileViews[userId].orEmpty().mapNotNull { state.users[it] }.map { state.personOf(it) }
        val data = JSONObject()
            .put("follower_list", JSONArray(latest))
            .put("following_list", JSONArray(followingLatest))
            .put("gained_followers", JSONArray(minus(latest, previous)))
            .put("lost_followers", JSONArray(minus(previous, latest)))
            .put("unfollowings", JSONArray(minus(followingPrevious, followingLatest)))
            .put("media_most_popular", top("edge_media_preview_like"))
            .put("media_most_commented", top("edge_media_to_comment"))
            .put("users_most_liked", JSONArray(mostLiked(userId)))
            .put("users_view_profile", JSONArray(viewers))
            .put("nearby_users", JSONArray())
            .put("blocker_list", JSONArray())
        req.json(JSONObject().put("status", true).put("data", data))
    }

    /** People who liked the user's posts, most likes first, from the latest liker list of each post. */
    private fun mostLiked(userId: String): List<JSONObject> {
        val byPost = LinkedHashMap<String, Any?>()
        for (upload in state.likeUploads[userId].orEmpty()) {
            val posts = upload.data as JSONObject
            posts.keys().forEach { byPost[it] = posts.opt(it) }
        }
        val counts = LinkedHashMap<String, Pair<JSONObject, Int>>()
        byPost.values.flatMap { state.peopleOf(it) }.filter { it.getString("_id") != userId }.forEach {
            val id = it.getString("_id")
            counts[id] = it to (counts[id]?.second ?: 0) + 1
        }
        return counts.values.sortedByDescending { it.second }.map { it.first }
    }

    private fun blockers(req: Req, userId: String?, body: JSONObject) {
        if (userId == null) return req.json(fail("userId missing"), 400)
        val kept = state.blockers.getOrPut(userId) { LinkedHashSet() }
        kept.addAll(body.optJSONArray("blocker_list").strings())
        kept.removeAll(body.optJSONArray("not_blocker_list").strings().toSet())
        val list = kept.map { state.people[it] ?: state.person(JSONObject().put("id", it)) }
        req.json(ok().put("data", JSONObject().put("blocker_list", JSONArray(list))))
    }

    private fun followers2(req: Req, userId: String?) {
        val followers = userId?.let { state.followerUploads[it]?.lastOrNull() }
            ?: return req.json(JSONObject().put("status", false))
        val mine = state.peopleOf(followers.data)
        val following = state.followingUploads[userId]?.lastOrNull()?.let { state.peopleOf(it.data) }.orEmpty()
        req.json(ok().put("data", JSONObject().put("not_my_followers", JSONArray(minus(following, mine)))
            .put("not_my_followings", JSONArray(minus(mine, following)))))
    }

    private fun charts(req: Req, userId: String?) {
        val followers = userId?.let { state.followerUploads[it] }
        if (followers.isNullOrEmpty()) return req.json(JSONObject().put("status", false))
        fun points(list: List<State.Snapshot>) =
            JSONArray(list.map { JSONObject().put("value", (it.data as JSONArray).length()) })
        val charts = JSONObject().put("followers", points(followers))
            .put("followings", points(state.followingUploads[userId].orEmpty()))
        req.json(ok().put("data", JSONObject().put("charts", charts)))
    }

    private fun minus(a: List<JSONObject>, b: List<JSONObject>): List<JSONObject> {
        val ids = b.map { it.getString("_id") }.toSet()
        return a.filter { it.getString("_id") !in ids }
    }

    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { get(it).toString() }
    private fun ok() = JSONObject().put("status", true)
    private fun fail(message: String) = JSONObject().put("status", false).put("message", message)
}
