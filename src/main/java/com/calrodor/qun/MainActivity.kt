/*
 * Starts the app's Compose UI: the activity puts the navigation host inside the app theme and a
 * full-screen surface.
 */
package com.calrodor.qun

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.calrodor.qun.ui.navigation.QunNavigation

class MainActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    setContent {

      QunAppTheme {

        // The surface sits inside the theme, so colorScheme.background resolves to the chosen
        // light or dark scheme's background.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {

          QunNavigation()

        }

      }

    }
  }
}
