/*
 * Hosts the Flutter UI and bridges it to FloatingVideoService. Calls on the method channel
 * "demo.plugin" do one of three things: pass the stream URL, position and play state into the
 * service intent and bind the service; queue the next URL in FloatingVideoService.nextSong; or ask
 * for overlay permission. Values flow back to Flutter over the message channel
 * "samples.flutter.io/message2": service callbacks, 886 on each pause, and 8860 after returning to
 * the foreground. The bound service and its window stay up while the activity is in the background
 * and are unbound when it comes back.
 */
package kk.zyc.con.fluttermusic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity implements ServiceConnection {
    private static final String CHANNEL = "demo.plugin";
    /**
     * Reused for every bind; each "interaction" call replaces its "qqq" extra before binding.
     */
    private Intent intent;
    /**
     * True between onPause and the next onResume, so onResume acts only when returning from the
     * background.
     */
    private boolean isPause;
    /**
     * Set after bindService and cleared after unbinding; both unbind calls check it first.
     */
    private boolean isService = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = new Intent(MainActivity.this, FloatingVideoService.class);

        MethodChannel methodChannel = new MethodChannel(getFlutterView(), CHANNEL);
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {

            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("interaction")) {
                    Bundle bundle = new Bundle();

                    String m3u8Url = call.argument("url");
                    Log.d("zzz", "我在安卓浪" + m3u8Url);
                    bundle.putString("m3u8Url", m3u8Url);
                    // Position and isPlay arrive boxed; a missing argument is null, and unboxing
                    // it in putInt or putBoolean throws NullPointerException.
                    Integer Position = call.argument("Position");
                    bundle.putInt("Position", Position);
                    Boolean isPlay = call.argument("isPlay");
                    bundle.putBoolean("isPlay", isPlay);


                    intent.putExtra("qqq", bundle);
                    // Reports success even when the permission screen was opened instead of
                    // binding.
                    startFloatingVideoService();
                    result.success("success");
                } else if (call.method.equals("nextSong")) {
                    String URL = call.argument("url");
                    Log.d("zzz", "安卓新数据" + URL);
                    // Only stores the URL; the service reads it when the current track completes.
                    FloatingVideoService.nextSong = URL;
                    result.success(null);
                } else if (call.method.equals("permissions")) {
                    requestOverlayPermission();
                    result.success(null);
                } else {
                    result.notImplemented();
                }

            }

        });
        GeneratedPluginRegistrant.registerWith(this);


    }

    /**
     * Request code that routes the permission screen's result to onActivityResult.
     */
    static final int REQUEST_OVERLAY_PERMISSION = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                }
            }
        }
    }

    public void requestOverlayPermission() {
        // From Android M on, overlays need an explicit grant, so the settings screen for this
        // package opens; older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            }
        }

    }


    public void startFloatingVideoService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                return;
            }
        }



        // BIND_AUTO_CREATE creates the service if needed, and its onBind shows the window, so no
        // startService call is made.
        bindService(intent, this, BIND_AUTO_CREATE);
        isService = true;

    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast works only because the service runs in this process and returns its own Binder
        // class.
        FloatingVideoService.Binder binder = (FloatingVideoService.Binder) service;
        FloatingVideoService floatingVideoService = binder.getService();

        floatingVideoService.setCallback(new FloatingVideoService.Callback() {
            @Override
            public void onDataChange(int position) {
                // 886 comes from the service's completion listener and is forwarded to Flutter as
                // 10086; any other value is a playback position, sent unchanged.
                if (position == 886) {
                    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(getFlutterView(),
                            "samples.flutter.io/message2", StandardMessageCodec.INSTANCE);

                    channel.send(10086, new BasicMessageChannel.Reply<Object>() {
                        public void reply(Object reply) {
                            System.out.println("onReply: " + reply);
                        }
                    });
                } else {
                    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(getFlutterView(),
                            "samples.flutter.io/message2", StandardMessageCodec.INSTANCE);

                    channel.send(position, new BasicMessageChannel.Reply<Object>() {
                        public void reply(Object reply) {
                            System.out.println("onReply: " + reply);
                        }
                    });
                }
            }


        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        isPause = true;
        // Flutter gets 886 on every pause, whether or not the service is running.
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(getFlutterView(),
                "samples.flutter.io/message2", StandardMessageCodec.INSTANCE);

        channel.send(886, new BasicMessageChannel.Reply<Object>() {
            public void reply(Object reply) {
                System.out.println("onReply: " + reply);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (isPause) {
            Log.d("zcc", "进去前台");
            // Unbinds only if the service was created and this activity still holds the binding.
            if (FloatingVideoService.isStarted) {
                if (isService){
                    unbindService(this);
                    isService = false;
                }
            }
            isPause = false;
            // The unbind destroys the service in a message posted to the main looper; 8860 is posted
            // after it, so Flutter gets the final position first.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(getFlutterView(),
                            "samples.flutter.io/message2", StandardMessageCodec.INSTANCE);

                    channel.send(8860, new BasicMessageChannel.Reply<Object>() {
                        public void reply(Object reply) {
                            System.out.println("onReply: " + reply);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }


    @Override
    public void onDestroy() {
        // Drops a binding still held when the activity is destroyed, for example when it was
        // paused and never resumed.
        if (isService) {
            unbindService(this);
        }
        super.onDestroy();
    }


}
