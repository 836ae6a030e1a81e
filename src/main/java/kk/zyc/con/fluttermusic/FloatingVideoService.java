/*
 * Plays a video stream in a small overlay window drawn over other apps, plus a drop target near
 * the bottom of the screen that ends the process. onCreate builds the layout params for both
 * windows, one MediaPlayer and the hidden target image. Binding (onBind) or starting
 * (onStartCommand) then inflates the video view, wires the player's surface, prepare and
 * completion listeners, and loads the URL carried in the intent's "qqq" bundle. When a track ends,
 * the player switches to the URL in the static nextSong field, which MainActivity writes, and
 * reports to the registered Callback. The Callback must be set before a track completes or the
 * service is destroyed, because both paths call it without a null check.
 */
package kk.zyc.con.fluttermusic;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;

public class FloatingVideoService extends Service {

    private WindowManager windowManager;
    /**
     * Position and size of the video window; the touch listener moves it by changing x and y and
     * re-applying it with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Close target, placed once in onCreate and afterwards only read as the point the dropped
     * video window is compared against.
     */
    private WindowManager.LayoutParams closeLayoutParams;
    private View displayView;
    private MediaPlayer mediaPlayer;
    private ImageView imageView;
    private boolean isMove;
    /**
     * URL played after the current track completes; MainActivity writes it from a Flutter call,
     * and the completion listener reads it.
     */
    public static String nextSong = "";
    /**
     * Chooses what onPrepared does: true starts at once from the beginning, false restores
     * position and play state from bundle.
     */
    public static boolean isNextSong = false;
    /**
     * Extras of the last intent shown; onPrepared reads Position and isPlay from it.
     */
    private Bundle bundle;
    /**
     * Set true in onCreate; MainActivity checks it before unbinding.
     */
    public static boolean isStarted= false;

    @Override
    public IBinder onBind(Intent intent) {
        // The window appears as soon as a client binds, so binding alone, without startService,
        // shows and plays the video.
        showFloatingWindow(intent);
        // getService on the returned Binder hands the client this instance so it can call
        // setCallback.
        return new Binder();
    }

    public class Binder extends android.os.Binder {
        public FloatingVideoService getService() {
            return FloatingVideoService.this;
        }
    }

    /**
     * Receives either a playback position in milliseconds from onDestroy or the value 886 from the
     * completion listener.
     */
    public interface Callback {
        void onDataChange(int position);
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        int currentapiVersion = Build.VERSION.SDK_INT;
        // TYPE_APPLICATION_OVERLAY is used from Android O on, and TYPE_PHONE on older versions.
        if (currentapiVersion >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {

            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Not focusable and not touch-modal, so keys and touches outside the window still reach
        // the app underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // 400x225 px, a 16:9 box, first placed 300 px from the top-left corner.
        layoutParams.width = 400;
        layoutParams.height = 225;

        layoutParams.x = 300;
        layoutParams.y = 300;

        closeLayoutParams = new WindowManager.LayoutParams();

        if (currentapiVersion >= Build.VERSION_CODES.O) {
            closeLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {

            closeLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        closeLayoutParams.format = PixelFormat.RGBA_8888;
        closeLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        closeLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        closeLayoutParams.width = 400;
        closeLayoutParams.height = 225;
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        // The target has the same 400 px width, so width/2 - 200 centers it horizontally; on a
        // 1080x1920 display it sits at (340,1420).
        closeLayoutParams.x = width / 2 - 200;
        closeLayoutParams.y = height - 500;
        // One player serves the whole service lifetime; each showFloatingWindow call reconfigures
        // it.
        mediaPlayer = new MediaPlayer();
        imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.screen_cancle);
        // Added hidden now and made visible only while a finger is down on the video window.
        imageView.setVisibility(View.INVISIBLE);
        windowManager.addView(imageView, closeLayoutParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Also shows the window when the service is started rather than bound.
        showFloatingWindow(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow(Intent intent) {
        // A fresh view is inflated on every call and stored in displayView, which onDestroy later
        // removes.
        displayView = LayoutInflater.from(this).inflate(R.layout.video_display, null);
        displayView.setOnTouchListener(new FloatingOnTouchListener());
        displayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("zzz", "我是悬浮框");
                Intent intent = getPackageManager().
                        getLaunchIntentForPackage(getPackageName());//跳回MainActivity
                startActivity(intent);
            }
        });

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        SurfaceView surfaceView = displayView.findViewById(R.id.video_display_surfaceview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        // The player can draw only once the surface exists, so the display is attached in
        // surfaceCreated rather than here.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                mediaPlayer.setDisplay(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });

        // Runs when prepareAsync finishes. For the first source, the saved Position is sought and
        // playback starts only if isPlay was true. For a track queued by the completion listener,
        // playback starts at once from the beginning.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (isNextSong) {
                    mediaPlayer.start();
                } else {
                    int Position = bundle.getInt("Position");
                    mediaPlayer.seekTo(Position);
                    boolean isPlay = bundle.getBoolean("isPlay");
                    if (isPlay) {
                        mediaPlayer.start();
                    }
                }
            }
        });


        // When a track ends, the activity is told with 886 first; then the player loads nextSong,
        // prepares it asynchronously, and onPrepared starts it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("tag", "Service播放完毕" + nextSong);

                callback.onDataChange(886);

                try {
                    isNextSong = true;
                    // The player must be reset before it takes a new source. If setDataSource
                    // throws, the player stays reset, nothing plays and the error is logged.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(FloatingVideoService.this, Uri.parse(nextSong));
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    Log.e("tag", "cannot open " + nextSong, e);
                }
            }
        });
        // Assigned before prepareAsync so onPrepared can read Position and isPlay; if the intent
        // lacks the "qqq" extra, bundle is null and the next line throws.
        bundle = intent.getBundleExtra("qqq");

        String m3u8Url = bundle.getString("m3u8Url");

        try {
            // Cleared so onPrepared restores the passed-in position instead of starting from zero.
            isNextSong = false;
            mediaPlayer.setDataSource(this, Uri.parse(m3u8Url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("tag", "cannot open " + m3u8Url, e);
        }

        // The window is added only after the player is set up and the surface callback is
        // registered.
        windowManager.addView(displayView, layoutParams);

    }


    /**
     * Drags the video window with the finger and shows the close target for the length of the
     * touch. x and y hold the last raw screen position, so each move applies only the change since
     * the previous event; downX and downY keep the start point for the drag threshold.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;
        private int downX;
        private int downY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    downX = x;
                    downY = y;
                    imageView.setVisibility(View.VISIBLE);

                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    // Deltas are relative to the previous event: moving from (500,800) to
                    // (520,790) shifts the window from (300,300) to (320,290).
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    layoutParams.x += movedX;
                    layoutParams.y += movedY;

                    windowManager.updateViewLayout(view, layoutParams);
                    // Moving more than 5 px from the down point, in any direction, counts as a drag.
                    // Returning true then consumes the event, so the click that reopens the app does
                    // not fire.
                    if (Math.abs(nowX - downX) > 5 || Math.abs(nowY - downY) > 5) {
                        isMove = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    imageView.setVisibility(View.INVISIBLE);

                    // Dropping the window onto the close button exits the app
                    int offsetX = closeLayoutParams.x - layoutParams.x;
                    int distanceX = 0;
                    if (offsetX < 0) {
                        distanceX = -offsetX;
                    } else {
                        distanceX = offsetX;
                    }
                    int offsetY = closeLayoutParams.y - layoutParams.y;
                    int distanceY;
                    if (offsetY < 0) {
                        distanceY = -offsetY;
                    } else {
                        distanceY = offsetY;
                    }
                    // Both top-left corners must be within 100 px on each axis. With the window at
                    // (350,1450) and the target at (340,1420), distanceX=10 and distanceY=30, so
                    // the process exits. System.exit ends the whole app, not only this service.
                    if (distanceX < 100 && distanceY < 100) {
                        Log.d("tag", "小窗重合");
                        System.exit(0);
                    }


                    Log.d("tag", "小窗x" + layoutParams.x + "小窗y" + layoutParams.y + "关闭窗x" + closeLayoutParams.x + "关闭窗y" + closeLayoutParams.y);

                    break;
            }
            // A tap returns false, so the view's own touch handling still delivers the click.
            return isMove;
        }
    }

    @Override
    public void onDestroy() {
        // The last playback position goes to the activity before the player stops and is released.
        // This requires setCallback to have run.
        if (displayView != null) {
            if (mediaPlayer != null) {
                callback.onDataChange(mediaPlayer.getCurrentPosition());
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            // Removes the latest video view and the close target that onCreate added.
            windowManager.removeView(displayView);
            windowManager.removeView(imageView);
        }
        super.onDestroy();
    }

}
