// Seed data for the in-process stand-in servers: a few accounts of the social network's web
// service, who follows and who blocks whom, and the accounts' posts with their likers.
package stubs.server

internal object Seed {
    class U(val id: String, val username: String, val fullName: String,
            val password: String = "secret", val twoFactor: Boolean = false)

    /** kind is "image", "carousel" (three pictures) or "video"; likers are usernames. */
    class M(val owner: String, val shortcode: String, val kind: String, val caption: String,
            val comments: Int, val likers: String, val width: Int = 1080, val height: Int = 1080)

    const val TWO_FACTOR_CODE = "123456"

    val users = listOf(
        U("1001", "demo_user", "Demo User", "demo_pass"),
        U("1002", "secure_user", "Secure User", "secure_pass", twoFactor = true),
        U("1003", "alice_w", "Alice Walker"),
        U("1004", "bob_builder", "Bob Builder"),
        U("1005", "carol_c", "Carol Chen"),
        U("1006", "dave_d", "Dave Diaz"),
        U("1007", "erin_e", "Erin Evans"),
        U("1008", "frank_f", "Frank Foster"),
    )

    /** "a>b" means a follows b; oldest first, so the last one listed is the newest follower. */
    val follows = """
        alice_w>demo_user bob_builder>demo_user dave_d>demo_user erin_e>demo_user
        demo_user>alice_w demo_user>bob_builder demo_user>carol_c demo_user>secure_user
        alice_w>bob_builder bob_builder>alice_w carol_c>alice_w secure_user>alice_w
        dave_d>erin_e erin_e>carol_c frank_f>alice_w
    """.trim().split(Regex("\\s+")).map { it.substringBefore('>') to it.substringAfter('>') }

    /** blocker to blocked */
    val blocks = listOf("frank_f" to "demo_user")

    /** Oldest first. */
    val media = listOf(
        M("demo_user", "DmoCoffee01", "image", "Morning coffee", 3, "alice_w bob_builder dave_d"),
        M("demo_user", "DmoTrip0002", "carousel", "Weekend trip, three views", 5,
            "alice_w carol_c erin_e bob_builder"),
        M("demo_user", "DmoSkate003", "video", "First kickflip!", 1, "alice_w", 1920, 1080),
        M("demo_user", "DmoDesk0004", "image", "", 0, "bob_builder dave_d", 1080, 1350),
        M("demo_user", "DmoSunset05", "image", "Sunset at the pier", 2,
            "alice_w bob_builder carol_c dave_d erin_e secure_user"),
        M("secure_user", "SecLock0001", "image", "Locked down", 1, "alice_w"),
        M("alice_w", "AliGarden01", "image", "Tomatoes are in", 4, "bob_builder carol_c demo_user"),
        M("alice_w", "AliRun00002", "video", "5k done", 2, "bob_builder", 1920, 1080),
        M("bob_builder", "BobShed0001", "image", "New shed", 6, "alice_w demo_user"),
        M("carol_c", "CarolCat001", "image", "Meet Miso", 8, "alice_w erin_e demo_user"),
        M("dave_d", "DaveBike001", "image", "Commute", 0, "erin_e"),
        M("erin_e", "ErinBake001", "image", "Sourdough attempt #3", 3, "dave_d carol_c"),
        M("frank_f", "FrankFish01", "image", "Caught nothing", 1, "alice_w"),
    )
}
