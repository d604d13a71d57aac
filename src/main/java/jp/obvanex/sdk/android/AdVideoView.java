/*
 * Plays an ad video in a full-size VideoView and reports its life cycle to an AdListener. Callers
 * run prepare, which needs the data, listener and activity before any failure can be reported, and
 * can then block in awaitPrepared. That wait ends when onPrepared stores the MediaPlayer or when
 * any failure path counts the same latch down. start, pause and resumePlayback keep a play count,
 * a saved seek position and a playing flag. Completion reports position and duration once per
 * start, and errors stop playback, report failure, drop the ad and close the activity.
 */
package jp.obvanex.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.MaioVideoBridge;
import com.safedk.android.utils.Logger;

import java.util.concurrent.CountDownLatch;

class AdVideoView extends VideoView implements VideoPlayer, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * This latch is released in onPrepared, once the MediaPlayer exists, or when playback fails.
     */
    private final CountDownLatch preparedLatch = new CountDownLatch(1);
    /**
     * Nothing in this class counts this latch down or awaits it.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final CountDownLatch finishedLatch = new CountDownLatch(1);
    private boolean adStarted = false;
    private Activity activity;
    private int playCount;
    private int seekPosition;
    private AdData adData;
    private AdListener adListener;
    private AdMedia adMedia;
    private MediaPlayer mediaPlayer;
    /**
     * isPlaying returns this flag rather than VideoView's own state; start sets it and
     * handleCompletion clears it.
     */
    public boolean playing = false;

    public AdVideoView(Context context, int seekPosition) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setKeepScreenOn(true);
        // resumePlayback seeks here, and pause overwrites it with the current position.
        this.seekPosition = seekPosition;
    }

    // maps a level of 0..100 onto a logarithmic player volume
    private void setVolumeLevel(int level) {
        // Logarithmic volume: level 100 gives remaining 0 and volume 1.0, level 0 gives 1 - log
        // 100 / log 100 = 0, and level 90 gives 1 - log 10 / log 100 = 0.5.
        int remaining = 100 - level;
        // If mediaPlayer is null, because playback is not yet prepared or has been released,
        // setVolume throws and the ad is failed and the activity closed.
        try {
            float volume = (float) (1.0 - (remaining > 0 ? Math.log(remaining) : 0.0) / Math.log(100.0));
            this.mediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            adListener.onFailed(FailNotificationReason.VIDEO, adData.adId);
            activity.finish();
        }
    }

    private void startWithTracking() {
        Logger.d("MaioVideo|SafeDK: Partial-Video> Ljp/obvanex/sdk/android/ELnce;->safedk_videoview_ELnce_VideoViewPlay_1cd25093e0b187dede2869d94281a264()V");
        try {
            Logger.d("VideoBridge", "VideoViewPlay: player " + this);
            CreativeInfoManager.a("jp.obvanex.sdk.android", this);
        } catch (Exception e) {
            Logger.d("VideoBridge", "exception in VideoViewPlay: " + e.getMessage());
        }
        super.start();
    }

    @Override
    public void unmute() {
        try {
            setVolumeLevel(100);
        } catch (Exception e) {
            adListener.onFailed(FailNotificationReason.VIDEO, adData.adId);
            activity.finish();
        }
    }

    @Override
    public boolean isPrepared() {
        return this.mediaPlayer != null;
    }

    @Override
    public int getPlayCount() {
        return this.playCount;
    }

    /**
     * Dereferences mediaPlayer, so it is only valid after onPrepared and before release.
     */
    @Override
    public int getVideoHeight() {
        return this.mediaPlayer.getVideoHeight();
    }

    @Override
    public void awaitPrepared() throws InterruptedException {
        this.preparedLatch.await();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void setVideoSize(int width, int height) {
        // Fixes the surface to the given pixel size and centres the view inside MATCH_PARENT frame
        // parameters.
        getHolder().setFixedSize(width, height);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        this.setLayoutParams(params);
        forceLayout();
    }

    public void prepare(final AdData adData, AdMedia media, final AdListener adListener, Activity activity) {
        this.adData = adData;
        this.adListener = adListener;
        this.activity = activity;
        this.adMedia = media;

        // Listeners are attached before the path is set, so prepare, completion and error
        // callbacks for this file reach this view.
        this.setOnPreparedListener(this);
        this.setOnCompletionListener(this);

        this.setOnErrorListener(this);
        // The fields above must already be assigned here, because failPlayback uses adListener,
        // adData, adMedia and activity at once.
        if (media.resolveFile(media.file) == null) {
            failPlayback();
        } else {
            MaioVideoBridge.VideoViewSetVideoPath(this, media.resolveFile(media.file).getPath());
        }
    }

    @Override
    public void release() {
        // Only drops the stored reference, so isPrepared turns false and the size getters can no
        // longer be used.
        this.mediaPlayer = null;
    }

    @Override
    public void resumePlayback() {
        seekTo(this.seekPosition);
        start();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.d("Maio|SafeDK: Execution> Ljp/obvanex/sdk/android/ELnce;->onCompletion(Landroid/media/MediaPlayer;)V");
        CreativeInfoManager.onVideoCompleted("jp.obvanex.sdk.android", mediaPlayer);
        handleCompletion(mediaPlayer);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.error("VideoView#onError", "what=" + what + ", extra=" + extra, null);
        if (isPlaying()) {
            MaioVideoBridge.VideoViewStop(this);
        }
        release();
        failPlayback();
        // Returning true marks the error as handled, so VideoView does not go on to call the
        // completion listener.
        return true;
    }

    private void failPlayback() {
        // Counted down first, so a thread blocked in awaitPrepared wakes even if a later call in
        // this method throws.
        this.preparedLatch.countDown();
        adListener.onFailed(FailNotificationReason.VIDEO, adData.adId);
        AdManager.removeAd(adMedia.adId);
        activity.finish();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (1 == 0) {
            setMeasuredDimension(0, 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        this.preparedLatch.countDown();
    }

    @Override
    public void pause() {
        super.pause();
        this.seekPosition = getCurrentPosition();
    }

    @Override
    public void mute() {
        try {
            setVolumeLevel(0);
        } catch (Exception e) {
            adListener.onFailed(FailNotificationReason.VIDEO, adData.adId);
            activity.finish();
        }
    }

    @Override
    public int getVideoWidth() {
        return this.mediaPlayer.getVideoWidth();
    }

    public void handleCompletion(MediaPlayer player) {
        playing = false;
        if (this.adStarted) {
            // Positions are reported in whole seconds by integer division, e.g. 15999 ms becomes
            // 15.
            this.adListener.onFinishedAd(player.getCurrentPosition() / 1000, false, player.getDuration() / 1000, this.adData.adId);
        }
        // Clearing the flag means a further completion without a new start reports nothing.
        this.adStarted = false;
    }

    @Override
    public void start() {
        startWithTracking();
        // Only the first start seeks to the end and back to 0; playCount is incremented
        // afterwards, so later starts skip this.
        if (this.playCount == 0) {
            seekTo(getDuration());
            seekTo(0);
        }
        this.playCount++;
        this.adStarted = true;
        playing = true;
    }
}
