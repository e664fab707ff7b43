/*
 * Shows the login screen, sends the typed username and password to WorkerHelper.loginInstagram,
 * and takes the outcome through the public OnSuccessLogin and OnFailLogin methods. A success logs
 * the login to Firebase and Answers, opens MainActivity and closes this screen. A failure either
 * shows the error or, for a two-factor challenge, asks for a code and sends the login again with
 * the challenge data. The static self reference is set in onCreate and cleared in onDestroy; the
 * two-factor dialog passes it to the repeated login. While the screen exists, a handler turns a
 * horizontal slider of policy texts every five seconds.
 */
package com.telvalia.instagram.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import com.google.android.material.textfield.TextInputEditText
import com.telvalia.instagram.R
import com.telvalia.instagram.getId
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.helpers.WorkerHelper
import de.cketti.mailto.EmailIntentBuilder
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), LifecycleOwner {

    /**
     * Set once the first success has been handled, so any later OnSuccessLogin call returns before
     * logging or starting MainActivity a second time.
     */
    private var fuse = false

    /** Runs the policy slider; onDestroy removes what it still has queued. */
    private val sliderHandler = Handler()

    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Gives code without an activity reference access to this instance; the two-factor send
        // button hands it back to WorkerHelper.
        self = this


        // The default user agent of a throwaway WebView is stored through UserHelper.saveAgent
        // before any login can be started.
        UserHelper.saveAgent(this,WebView(this).settings.userAgentString)

        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener {
            attemptLogin()
        }


        findViewById<Button>(R.id.privacyPolicyButton).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.PRIVACY_POLICY_URL))
            startActivity(browserIntent)
        }

        findViewById<Button>(R.id.contactUsButton).setOnClickListener {
            EmailIntentBuilder.from(self!!)
                .to("info@contact.example")
                .subject("Instalyzer Support")
                .start()
        }

        // Started once per onCreate; the loop it starts ends only when onDestroy clears the
        // handler.
        setPolicySlider()


    }

    private fun setPolicySlider() {

        // The string array must hold at least one text, because the scroll position is taken
        // modulo its size.
        val values: ArrayList<String> = resources.getStringArray(R.array.login_policy_texts).toCollection(ArrayList())
        val layoutManager =LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.policySlider).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.policySlider).adapter = TextListAdapter(values)

        var i = 0;
        // Reschedules itself every 5000 ms until the activity is destroyed; i keeps growing and
        // the modulo wraps the position, e.g. with 3 texts it scrolls to 1, 2, 0, 1, and so on.
        fun nextText() {
            sliderHandler.postDelayed({
                i++
                findViewById<RecyclerView>(R.id.policySlider)
                    .smoothScrollToPosition(i % values.size)
                nextText()
            }, 5000)
        }

        nextText()

    }
    /**
     * Binds one slider page per text; the adapter position indexes values directly, so the count
     * and the positions always match the list.
     */
    class TextListAdapter(val values: java.util.ArrayList<String>)
        : RecyclerView.Adapter<TextListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.text_slider_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = values[position]
            holder.textView.text = item
        }

        override fun getItemCount() = values.size

        /**
         * The TextView is looked up once per holder, so binding only sets its text.
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val textView: TextView = mView.findViewById(R.id.textSliderText)

            override fun toString(): String {
                return super.toString() + " '" + textView.text + "'"
            }
        }
    }
    /**
     * UserHelper.userInfo must be set before this is called, because the !! reads throw on null.
     * Both analytics calls record the same username and id before the screen changes.
     */
    fun OnSuccessLogin() {
        if (fuse)
            return
        // The id comes from the id, _id, pk lookup; if none is present, toString of the null
        // result records the text "null".
        FirebaseHelper.logEvent(applicationContext,"login", mapOf("username" to UserHelper.userInfo!!["username"].toString(),"user_id" to UserHelper.userInfo!!.getId().toString()))
        Answers.getInstance().logLogin(
            LoginEvent()
                .putMethod("instagram")
                .putCustomAttribute("username", UserHelper.userInfo!!["username"].toString())
                .putCustomAttribute("userId", UserHelper.userInfo!!.getId().toString())
                .putSuccess(true))

        startActivity(Intent(this, MainActivity::class.java))
        finish()
        // The guard is set after finish, so it takes effect before any later call on the same
        // instance.
        fuse = true

    }


    /**
     * The "error" entry chooses the path. For "two_factor", the "result" entry must hold JSON text
     * describing the challenge.
     */
    fun OnFailLogin(outputData: Data) {
        if (outputData.getString("error") == "two_factor") {
            val jsonObject = JSONObject(outputData.getString("result"))
            val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            alertDialogBuilder.setTitle(resources.getString(R.string.title_two_factor))
            alertDialogBuilder.setMessage(resources.getString(R.string.desc_two_factor))
            val input = EditText(this)
            input.inputType = InputType.TYPE_CLASS_TEXT
            alertDialogBuilder.setView(input)

            alertDialogBuilder.setPositiveButton(resources.getString(R.string.send)) { dialog, _ ->
                jsonObject.put("verificationCode", input.text.toString())
                // Username and password are left empty because the challenge object carries the
                // login state. self must still be set when the button is pressed, since !! throws
                // once onDestroy has cleared it.
                WorkerHelper.loginInstagram(
                    isTwoFactor = true,
                    twoFactorInfo = jsonObject.toString(),
                    username = "",
                    password = "",
                    activity = LoginActivity.self!!
                )
            }
            // Cancelling the code brings the form back for another try.
            alertDialogBuilder.setNegativeButton(resources.getString(R.string.cancel)) { _, _ -> showProgress(false) }
            alertDialogBuilder.setOnCancelListener { showProgress(false) }
            alertDialogBuilder.show()


            // The event is sent only when two_factor_info is present; that object must then have a
            // username string, or getString throws a JSONException.
            if (jsonObject.has("two_factor_info")){
                Answers.getInstance().logCustom(CustomEvent("Two Factor")
                    .putCustomAttribute("username",jsonObject.getJSONObject("two_factor_info").getString("username")))
            }

        } else {

            // The raw error text becomes a custom attribute, so each distinct message is reported
            // as its own value.
            Answers.getInstance().logLogin(
                LoginEvent()
                .putMethod("instagram")
                    .putCustomAttribute("error",outputData.getString("error"))
                .putSuccess(false))
            // The error string is shown unchanged as the dialog message. The neutral button has no
            // listener, so it only dismisses the dialog.
            AlertDialog
                .Builder(this)
                .setTitle(resources.getString(R.string.error))
                .setMessage(outputData.getString("error"))
                .setNeutralButton(resources.getString(R.string.ok), null).show()
            // The two-factor path leaves the spinner showing while the dialog waits, and restores
            // the form only when the code is cancelled.
            showProgress(false)
        }
    }

    /**
     * self and the queued slider callbacks are cleared before super, so the self-posting runnable
     * cannot fire again on a dead view. self is cleared whichever instance it holds.
     */
    override fun onDestroy() {
        self = null
        sliderHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    /**
     * Attempts to sign in with the account entered in the login form.
     */
    private fun attemptLogin() {


        // The form is hidden before the request starts; a failure or a cancelled two-factor code
        // brings it back.
        showProgress(true)
        // Both fields are read at click time and passed as typed, without trimming. The result
        // comes back later through OnSuccessLogin or OnFailLogin.
        WorkerHelper.loginInstagram(
            isTwoFactor = false,
            username = findViewById<EditText>(R.id.usernameText).text.toString(),
            password = findViewById<TextInputEditText>(R.id.passwordText).text.toString(),
            twoFactorInfo = "",
            activity = this
        )


    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
    }


    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    private fun isPasswordValid(password: String): Boolean {
        return password.length > 4
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both fades use the platform's short animation duration.
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            // Visibility is set at once and again at the end of the animation, so the final state
            // holds even if the fade is interrupted. For example, show=true makes the button GONE
            // and fades it to 0, while the spinner becomes VISIBLE and fades to 1.
            findViewById<Button>(R.id.email_sign_in_button).visibility = if (show) View.GONE else View.VISIBLE
            findViewById<Button>(R.id.email_sign_in_button).animate().setDuration(shortAnimTime).alpha(
                (if (show) 0 else 1).toFloat()
            )
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<Button>(R.id.email_sign_in_button).visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

            findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(R.id.login_progress).animate().setDuration(shortAnimTime).alpha(
                (if (show) 1 else 0).toFloat()
            )
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.email_sign_in_button).visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * ADDRESS and IS_PRIMARY are column indexes into PROJECTION, so 0 and 1 must follow the order
     * of that array.
     */
    object ProfileQuery {
        val PROJECTION: Array<String> = arrayOf(
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY
        )
        val ADDRESS = 0
        val IS_PRIMARY = 1
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {

        /**
         * Id to identity READ_CONTACTS permission request.
         */
        private val REQUEST_READ_CONTACTS = 0
        val TAG = "LoginActivity"
        /**
         * Holds one instance at a time: each onCreate overwrites it, and each onDestroy sets it to
         * null.
         */
        var self :LoginActivity? = null

        /**
         * A dummy authentication store containing known user names and passwords.
         */
        private val DUMMY_CREDENTIALS = arrayOf("foo@example.com:hello", "bar@example.com:world")
    }
}
