package com.telvalia.instagram

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.telvalia.instagram.activities.LoginActivity
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UserHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.util.concurrent.Executor

/**
 * Each test starts with the stand-in servers at their seed state, an empty app and a WorkManager
 * that runs work at once on the calling thread.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    lateinit var context: Context

    @Before
    fun startApp() {
        StubServer.start()
        StubServer.reset()
        context = ApplicationProvider.getApplicationContext()
        val sync = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(sync), true))
        context.getDir("data", Context.MODE_PRIVATE).deleteRecursively()
        // The app keeps its session and caches in statics, which outlive a test.
        UserHelper.userInfo = null
        UserHelper.instaCookies = null
        UserHelper.userAgent = null
        UserHelper.followerIds.clear()
        UserHelper.followingIds.clear()
        LastUpdatedData.observerList.clear()
        (LastUpdatedData::class.java.getDeclaredField("cachedDataMap").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        InAppHelper.isSubscribed = false
    }

    @After
    fun stopApp() {
        MainActivity.self = null
        WorkManagerImpl.setDelegate(null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work that answers from other threads. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    /** Signs in through the login screen, as a person does. */
    fun signIn(username: String = "demo_user", password: String = "demo_pass"): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.usernameText).setText(username)
        login.findViewById<EditText>(R.id.passwordText).setText(password)
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        idle()
        return login
    }

    /** The activity that the given one started last, built and shown. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }
}
