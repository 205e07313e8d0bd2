/*
 * The view of a 360-degree video: a GLES 2 GLSurfaceView drawn by a FrameRenderer over a
 * SphereDrawer. While attached it feeds the rotation-vector sensor, when the device has one, to the
 * renderer; the SurfaceTexture that the renderer posts back is handed to the player as its video
 * surface.
 */
package app.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.exoplayer.ExoPlayer;

/** GLSurfaceView do vídeo 360: orientação do sensor entra, SurfaceTexture vai para o player. */
public class RenderOwner extends GLSurfaceView implements SensorEventListener {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FrameRenderer renderer;
    public final ExoPlayer player;
    private final SensorManager sensors;
    private final float[] rotation = new float[16];
    private final float[] orientation = new float[3];

    public RenderOwner(Context context, ExoPlayer player) {
        super(context);
        this.player = player;
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        setEGLContextClientVersion(2);
        renderer = new FrameRenderer(this, new SphereDrawer());
        setRenderer(renderer);
    }

    public void setTexture(SurfaceTexture texture) {
        player.setVideoSurface(new Surface(texture));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onDetachedFromWindow() {
        sensors.unregisterListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The angle is the pitch, in radians, that sets the axis of the look rotation.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        renderer.updateOrientation(rotation, orientation[1]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
