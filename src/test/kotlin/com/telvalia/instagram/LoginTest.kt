package com.telvalia.instagram

import android.widget.Button
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.telvalia.instagram.activities.LoginActivity
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.activities.SplashActivity
import com.telvalia.instagram.helpers.UserHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {
    @Test
    fun splashOpensLoginWithoutSessionAndMainWithOne() {
        val splash = start(SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val login = signIn()
        val main = next(login, MainActivity::class.java)
        assertEquals("demo_user", UserHelper.userInfo!!.getString("username"))
        assertTrue(UserHelper.checkLogin(context))
        main.finish()

        val again = start(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndBringsTheFormBack() {
        val login = signIn(password = "wrong")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.email_sign_in_button).visibility)
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }
}
