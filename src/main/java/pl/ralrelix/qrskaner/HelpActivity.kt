/*
 * Shows the help screen with a toolbar whose navigation button closes it with a slide animation.
 * It fills the name and phone fields from the help contact held in TokenStorage.
 */
package pl.ralrelix.qrskaner

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar

import pl.ralrelix.qrskaner.storage.TokenStorage

class HelpActivity : AppCompatActivity(R.layout.activity_help) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
            // The slide-in-left and slide-out-right pair plays the exit as the reverse of a
            // forward transition.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }

        val nameTv = findViewById<TextView>(R.id.helpNameTv)
        val phoneTv = findViewById<TextView>(R.id.helpPhoneTv)

        val storage = TokenStorage(this)
        val help = storage.getHelpContact()
        // With no stored contact, both text views keep whatever text the layout gives them.
        if (help != null) {
            nameTv.text = help.name
            phoneTv.text = help.phone
        }
    }
}
