/*
 * Lets an advisor sign in with a uid and then opens MainActivity. onCreate binds the views first
 * and then refills the field from the uid saved in the activity's private preferences, because
 * getStoreUid strips the prefix label that bindView sets. The keyboard Done action and the button
 * both call login. login builds a JSON body from the Global flags and the prefixed uid and sends
 * it through the advisor REST client. A successful reply saves the uid, stores the access token in
 * Global.token and starts MainActivity, while a failure only shows a toast.
 */
package com.dev.com.advisorpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dev.com.advisorpro.global.Global
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        bindView()
        getStoreUid()

    }

    fun bindView () {
        val edit : TextInputEditText = findViewById(R.id.input_field)
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE)
        // The prefix label is shown only when a flag is set; if this check and the Armonea check
        // both pass, the later block wins and the label reads "BEA-".
        if (Global.getInstance().getColisee(this) || Global.getInstance().getStaging(this)) {
            findViewById<TextView>(R.id.prefix).visibility = View.VISIBLE
            findViewById<TextView>(R.id.prefix).text = "FRC-"
        }

        if (Global.getInstance().getArmonea(this)) {
            findViewById<TextView>(R.id.prefix).visibility = View.VISIBLE
            findViewById<TextView>(R.id.prefix).text = "BEA-"
        }

        findViewById<TextInputEditText>(R.id.input_field).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                // Only Done is consumed; other actions return false so their default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login()
                    handled = true
                }
                return handled
            }
        })

        findViewById<Button>(R.id.button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                login()
            }
        })
    }

    private fun getStoreUid () {
        // Reads the uid saved by the last successful login, defaulting to an empty string, and
        // removes the prefix so the field shows the bare id: with prefix "FRC-", a saved
        // "FRC-1234" fills the field with "1234".
        val sharedPref = this.getPreferences(Context.MODE_PRIVATE) ?: return

        val inputText = sharedPref.getString("uid", "")?.replace(findViewById<TextView>(R.id.prefix).text.toString(), "")
        findViewById<TextInputEditText>(R.id.input_field).setText(inputText)
    }

    private fun login () {
        // Inputs of zero or one character are rejected before any request is made.
        if (findViewById<TextInputEditText>(R.id.input_field).text.toString().length <= 1) {
            Toast.makeText(this, "Please fill login field", Toast.LENGTH_SHORT).show()
        } else {
            hideKeyboard()
            var uid = findViewById<TextInputEditText>(R.id.input_field).text.toString().replace(" ", "")
            findViewById<ProgressBar>(R.id.progressBar3).visibility = View.VISIBLE

            val requestBody = JsonObject()
            // addProperty replaces an existing member, so when several flags are set the last
            // matching check decides group_id.
            if (Global.getInstance().getStaging(this)) {
                requestBody.addProperty("group_id", "48")
            }

            if (Global.getInstance().getColisee(this)) {
                requestBody.addProperty("group_id", "1")
            }

            if (Global.getInstance().getArmonea(this)) {
                requestBody.addProperty("group_id", "76")
            }

            // Removing the prefix and then prepending it keeps it from doubling: with "FRC-",
            // typed "FRC-12 34" and "12 34" both become "FRC-1234" after the spaces are dropped
            // above. The label's text is used whether or not the label is visible.
            uid = uid.replace(findViewById<TextView>(R.id.prefix).text.toString(), "")
            uid = findViewById<TextView>(R.id.prefix).text.toString() + uid

            requestBody.addProperty("uid", uid)

            Global.getInstance().getRestClientAdvisor(this@LoginActivity).login(requestBody).enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progressBar3).visibility = View.INVISIBLE
                    Toast.makeText(this@LoginActivity, "Please try again", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    findViewById<ProgressBar>(R.id.progressBar3).visibility = View.INVISIBLE
                    if (response.isSuccessful()) {
                        // commit writes synchronously, so the uid is stored before MainActivity
                        // starts and getStoreUid can restore it next time.
                        val sharedPref = this@LoginActivity.getPreferences(Context.MODE_PRIVATE) ?: return
                        with (sharedPref.edit()) {
                            putString("uid", uid)
                            commit()
                        }
                        // Null when the body or its access_token member is missing.
                        Global.token = response.body()?.get("access_token")?.asString
                        intent = Intent(this@LoginActivity, MainActivity::class.java)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@LoginActivity, resources.getString(R.string.errorLogin), Toast.LENGTH_LONG).show()
                    }
                }
            })
        }

    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to a new View when nothing has focus, so there is still a view to take a
        // window token from.
        inputMethodManager.hideSoftInputFromWindow(
            (currentFocus ?: View(this)).windowToken, 0
        )
    }

}
