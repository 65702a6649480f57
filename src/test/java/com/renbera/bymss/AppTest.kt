/*
 * Gives every Robolectric test the same start: ads on, each fake media player 60 000 ms long and
 * appended to players in creation order, and MainActivity set up to resumed with the record screen
 * showing. click and the other helpers run the main looper after acting. Posted work such as
 * fragment transactions and toasts has therefore happened before an assert reads it.
 */
package com.renbera.bymss

import android.Manifest
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renbera.bymss.homepage.HomePageFragment
import com.renbera.bymss.splash.SerialConfig
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** Keeps the PlaybackParams a player gets, which Robolectric's own shadow drops. */
@Implements(MediaPlayer::class)
class ParamsShadowMediaPlayer : ShadowMediaPlayer() {
    /**
     * The last PlaybackParams given. params() reads it with !!, so asking before any
     * setPlaybackParams call throws.
     */
    var params: PlaybackParams? = null

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }
}

/** Launches MainActivity as the device would and drives it through its views. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ParamsShadowMediaPlayer::class], qualifiers = "w480dp-h1600dp")
abstract class AppTest {
    lateinit var activity: MainActivity
    val players = mutableListOf<MediaPlayer>()

    @Before
    fun launch() {
        // adFlag is a global object field, so a test that set 0 would otherwise leak into the next
        // test.
        SerialConfig.adFlag = 1
        // MediaInfo takes a duration and a preparation delay: 60 000 ms long and prepared at once.
        // Tests therefore idle 61 000 ms to reach completion.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) = click(view<View>(id))

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, which fails
     * here.
     */
    fun row(listId: Int, position: Int): View = view<RecyclerView>(listId).findViewHolderForAdapterPosition(position)!!.itemView

    fun params(player: MediaPlayer) = Shadow.extract<ParamsShadowMediaPlayer>(player).params!!

    /**
     * Throws ClassCastException while the performance screen is showing.
     */
    fun home() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomePageFragment

    /** The record screen's recorder, which it keeps private. */
    fun recorder() = shadowOf(
        HomePageFragment::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(home()) as MediaRecorder
    )

    fun grantMic() = shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Records on the record screen; the test writes [bytes] where the microphone would. */
    fun record(bytes: ByteArray = byteArrayOf(1, 2, 3)) {
        grantMic()
        click(R.id.fl_record)
        // Filled between the start and stop taps, so the recording file has known content.
        File(home().recordedFilePath).writeBytes(bytes)
        click(R.id.fl_record)
    }
}
