// State kept by the stand-in servers: the social network's web service (accounts, follows,
// blocks, posts, logins, profile views) and the analytics backend (uploaded snapshots and the
// like). Tests change it through the public methods; every method takes the state's lock.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

class State internal constructor() {
    internal class User(val id: String, val username: String, val fullName: String,
                        val password: String, val twoFactor: Boolean)

    internal class Media(val id: String, val shortcode: String, val owner: User, val kind: String,
                         val caption: String, val comments: Int, val width: Int, val height: Int,
                         val takenAt: Long, val likers: MutableList<User>)

    /** One upload to the analytics backend. */
    internal class Snapshot(val time: Long, val data: Any)

    internal val users = LinkedHashMap<String, User>()             // id -> user
    internal val follows = LinkedHashSet<Pair<String, String>>()   // follower id to target id, oldest first
    internal val blocks = HashSet<Pair<String, String>>()          // blocker id to blocked id
    internal val media = ArrayList<Media>()                        // oldest first
    internal val sessions = HashMap<String, String>()              // sessionid -> user id
    internal val pendingTwoFactor = HashMap<String, String>()      // identifier -> user id
    internal val profileViews = HashMap<String, MutableList<String>>() // viewed id -> viewer ids, newest first

    // analytics backend, keyed by the app user's id
    internal val backendUsers = HashMap<String, JSONObject>()
    internal val followerUploads = HashMap<String, MutableList<Snapshot>>()
    internal val followingUploads = HashMap<String, MutableList<Snapshot>>()
    internal val mediaUploads = HashMap<String, MutableList<Snapshot>>()
    internal val likeUploads = HashMap<String, MutableList<Snapshot>>()
    internal val blockers = HashMap<String, LinkedHashSet<String>>()
    internal val people = HashMap<String, JSONObject>()           // every person seen in an upload, by id
    internal val pushes = ArrayList<JSONObject>()
    internal val transactionsByUser = HashMap<String, MutableList<JSONObject>>()

    /** While true the analytics backend answers every call with 503, as when it is down. */
    @Volatile var backendDown = false

    init { reset() }

    /** Restores the seed data and forgets logins and everything uploaded to the backend. */
    @Synchronized fun reset() {
        listOf(users, sessions, pendingTwoFactor, profileViews, backendUsers, followerUploads,
            followingUploads, mediaUploads, likeUploads, blockers, people, transactionsByUser).forEach { it.clear() }
        listOf(follows, blocks, media, pushes).forEach { it.clear() }
        backendDown = false
        Seed.users.forEach { users[it.id] = User(it.id, it.username, it.fullName, it.password, it.twoFactor) }
        Seed.follows.forEach { (a, b) -> follow(a, b) }
        Seed.blocks.forEach { (a, b) -> block(a, b) }
        val start = 1_600_000_000L
        Seed.media.forEachIndexed { i, m ->
            media.add(Media((3_000_000 + i).toString(), m.shortcode, user(m.owner), m.kind, m.caption, m.comments,
                m.width, m.height, start + i * 86_400L, m.likers.split(" ").map { user(it) }.toMutableList()))
        }
    }

    /** [follower] starts following [target] (usernames); does nothing when either blocks the other. */
    @Synchronized fun follow(follower: String, target: String) {
        val a = user(follower); val b = user(target)
        if (a != b && !blockedBetween(a.id, b.id)) follows.add(a.id to b.id)
    }

    @Synchronized fun unfollow(follower: String, target: String) {
        follows.remove(user(follower).id to user(target).id)
    }

    /** [blocker] blocks [blocked]; like the real service, this ends follows in both directions. */
    @Synchronized fun block(blocker: String, blocked: String) {
        val a = user(blocker); val b = user(blocked)
        blocks.add(a.id to b.id)
        follows.remove(a.id to b.id); follows.remove(b.id to a.id)
    }

    @Synchronized fun follows(follower: String, target: String) = (user(follower).id to user(target).id) in follows

    /** The id (a string) of a seed username. */
    @Synchronized fun idOf(username: String) = user(username).id

    /** Bodies posted to the backend's "transaction" endpoint for this user id, oldest first. */
    @Synchronized fun transactions(userId: String): List<JSONObject> = transactionsByUser[userId].orEmpty().toList()

    /** How many follower lists the backend has been sent for this user id. */
    @Synchronized fun followerUploadCount(userId: String) = followerUploads[userId]?.size ?: 0

    // ---- helpers for the handlers (called with the lock held) ----

    internal fun user(username: String) = users.values.firstOrNull { it.username == username }
        ?: throw IllegalArgumentException("no seed user $username")

    internal fun byName(username: String) = users.values.firstOrNull { it.username.equals(username, true) }

    internal fun blockedBetween(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    /** Newest follower first, as the web service lists them. */
    internal fun followersOf(id: String) = follows.filter { it.second == id }.map { users[it.first]!! }.reversed()

    internal fun followingsOf(id: String) = follows.filter { it.first == id }.map { users[it.second]!! }.reversed()

    /** Newest post first. */
    internal fun mediaOf(id: String) = media.filter { it.owner.id == id }.reversed()

    internal fun recordView(viewed: String, viewer: String) {
        val list = profileViews.getOrPut(viewed) { ArrayList() }
        list.remove(viewer); list.add(0, viewer)
    }

    internal fun keep(map: HashMap<String, MutableList<Snapshot>>, userId: String, data: Any) {
        map.getOrPut(userId) { ArrayList() }.add(Snapshot(System.currentTimeMillis(), data))
    }

    /** A person as the backend answers it: "_id", not "id". Also remembers the person. */
    internal fun person(node: JSONObject): JSONObject {
        val id = (node.opt("id") ?: node.opt("_id") ?: node.opt("pk"))?.toString() ?: ""
        val p = JSONObject().put("_id", id).put("username", node.optString("username"))
            .put("full_name", node.optString("full_name")).put("profile_pic_url", node.optString("profile_pic_url"))
        people[id] = p
        return p
    }

    internal fun personOf(u: User) = person(JSONObject().put("id", u.id).put("username", u.username)
        .put("full_name", u.fullName).put("profile_pic_url", StubServer.webUrl("img/u_${u.username}.png")))

    internal fun peopleOf(data: Any?): List<JSONObject> {
        val arr = data as? JSONArray ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { person(it) }
    }
}
