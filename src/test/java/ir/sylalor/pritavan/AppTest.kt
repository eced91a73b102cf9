package ir.sylalor.pritavan

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartsAndItsChannelsAnswer() {
        var dart: DartExecutor? = null
        DartExecutor.DartEntrypoint.main = { dart = it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, dart!!.invokeNative("ir.sylalor.pritavan/app", "isBootReceiverEnabled").value)
    }
}
