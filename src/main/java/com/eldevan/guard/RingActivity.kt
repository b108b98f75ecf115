package com.eldevan.guard

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/** The ring screen: its button stops the ring and closes it. */
class RingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ring)
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            Ringer.stop(this)
            finish()
        }
    }
}
