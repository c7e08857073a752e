package com.example.safeboard

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.example.safeboard.viewmodel.BooruViewModel
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The view model outlives configuration changes, unlike the pool players released in
     * onDestroy.
     */
    private val viewModel: BooruViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize Google Mobile Ads SDK off the main thread; failures are only logged
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // The completion callback is empty, so nothing waits for initialization.
                MobileAds.initialize(this@MainActivity) { }
            } catch (t: Throwable) {
                Log.w("SafeBoardAds", "AdMob init failed", t)
            }
        }
        setContent {
            SafeBoardTheme {
                SafeBoardApp(viewModel = viewModel)
            }
        }
    }

    override fun onPause() {
        // Pause all playing videos when the app goes to background
        VideoPlayerPool.pauseAll()
        super.onPause()
    }

    override fun onStop() {
        // Pause all players while the activity is not visible
        VideoPlayerPool.pauseAll()
        super.onStop()
    }

    override fun onDestroy() {
        // Also runs when the activity is recreated after a configuration change, releasing pooled
        // players then too.
        VideoPlayerPool.releaseAll()
        super.onDestroy()
    }
}
