// Stand-in for Flutter's FlutterActivity: onCreate hands its engine to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity: Activity() {
    /**
     * Built when the activity is constructed, unlike Flutter's FlutterActivity, which creates its
     * engine during onCreate.
     */
    val flutterEngine = FlutterEngine()
    val context: Context get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
