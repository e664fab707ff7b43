/*
 * Drives sign-in on Robolectric and reads the outcome from the next started activity, the latest
 * dialog and UserHelper's stored login. SplashActivity sends the user to LoginActivity when there
 * is no session and to MainActivity when there is one. A wrong password shows an error dialog and
 * brings the form back. A two-factor account has to answer a challenge dialog, where a cancel or a
 * wrong code returns to the form and the right code reaches MainActivity. The last test checks the
 * login screen's policy slider, whose scheduled scrolling stops once the activity is destroyed,
 * and the intents fired by its privacy and contact buttons.
 */
package com.telvalia.instagram

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telvalia.instagram.activities.LoginActivity
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.activities.SplashActivity
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class LoginTest : AppTest() {
    @Test
    fun splashOpensLoginWithoutSessionAndMainWithOne() {
        val splash = start(SplashActivity::class.java)
        // With no session yet, splash starts LoginActivity and finishes itself, so it is not left
        // on the back stack.
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        // signIn with its default arguments logs in as demo_user, as the username check below
        // confirms.
        val login = signIn()
        val main = next(login, MainActivity::class.java)
        assertEquals("demo_user", UserHelper.userInfo!!.getString("username"))
        assertTrue(UserHelper.checkLogin(context))
        main.finish()

        // A second splash, now with a stored session, goes straight to MainActivity.
        val again = start(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndBringsTheFormBack() {
        // A wrong password leaves an AlertDialog showing, makes the sign-in button visible again
        // and starts no activity.
        val login = signIn(password = "wrong")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.email_sign_in_button).visibility)
        assertEquals(null, shadowOf(login).nextStartedActivity)
        // The profile step depends on the failed login step, so it fails too.
        assertEquals(listOf(WorkInfo.State.FAILED), WorkManager.getInstance().getWorkInfosByTag("getUserWork").get().map { it.state })
    }

    @Test
    fun twoFactorRejectsAWrongCodeAndSignsInWithTheRightOne() {
        // secure_user needs a two-factor step, and the first challenge dialog is cancelled with
        // its negative button.
        val login = signIn("secure_user", "secure_pass")
        // a cancelled challenge brings the form back
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.email_sign_in_button).visibility)
        // Each retry presses the sign-in button again to bring up a new challenge dialog.
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        idle()
        // 000000 is a wrong code, so the latest dialog becomes one titled R.string.error and no
        // activity starts.
        answerChallenge(login, "000000")
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(login.getString(R.string.error), title(error))
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.email_sign_in_button).visibility)
        assertEquals(null, shadowOf(login).nextStartedActivity)

        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        idle()
        // 123456 passes the challenge, so MainActivity starts with secure_user stored as the
        // logged-in user.
        answerChallenge(login, "123456")
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("secure_user", UserHelper.userInfo!!.getString("username"))
        assertTrue(UserHelper.checkLogin(context))
    }

    @Test
    fun loginScreenShowsPolicyTextsAndOpensPrivacyPolicyAndContactMail() {
        // the slider turns while the screen lives, and no longer once it is gone
        val gone = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        assertTrue(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO)
        // After pause, stop and destroy, the queue is empty (reported as Duration.ZERO), so the
        // slider no longer posts to a destroyed screen.
        gone.pause().stop().destroy()
        idle()
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)

        val login = start(LoginActivity::class.java)
        val slider = login.findViewById<RecyclerView>(R.id.policySlider)
        val texts = login.resources.getStringArray(R.array.login_policy_texts)
        // The adapter holds one item per string in login_policy_texts, and the first laid-out
        // child shows the first string.
        assertEquals(texts.size, slider.adapter!!.itemCount)
        assertEquals(texts[0], slider.getChildAt(0).findViewById<TextView>(R.id.textSliderText).text.toString())

        // The privacy button opens a VIEW intent on UrlHelper.PRIVACY_POLICY_URL.
        login.findViewById<Button>(R.id.privacyPolicyButton).performClick()
        val browser = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(UrlHelper.PRIVACY_POLICY_URL, browser.dataString)

        login.findViewById<Button>(R.id.contactUsButton).performClick()
        val mail = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mailto data is decoded before the prefix check because it may be percent-encoded,
        // and the raw string serves as the failure message.
        assertTrue(mail.dataString, Uri.decode(mail.dataString).startsWith("mailto:info@contact.example"))
    }

    /**
     * Reads the dialog title through AppCompat's alertTitle id, and throws if the dialog has no
     * such view.
     */
    private fun title(dialog: AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** Checks that the challenge dialog is up, types the code into it and sends it. */
    private fun answerChallenge(login: LoginActivity, code: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The challenge dialog is recognised by its title_two_factor title.
        assertEquals(login.getString(R.string.title_two_factor), title(dialog))
        (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(code)
        // The code goes into the first child of the dialog's custom frame, and the positive button
        // submits it; idle lets the result show before the caller checks it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
