package com.lanvobex.milk_debug

import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric starts the manifest's App anew for each test; what App.onCreate starts for the
 * whole process (Koin, Firebase) is stopped after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun stopApp() {
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }
}
