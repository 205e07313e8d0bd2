/*
 * Builds a model-view-projection matrix from orientation updates and hands it to a listener on
 * every frame. updateOrientation and onDrawFrame share the sensor and rotation matrices under the
 * object lock, while the projection is rebuilt whenever the surface size changes. When the surface
 * is created, the listener supplies a SurfaceTexture, which is posted to the owner through the
 * owner's handler.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer GL: monta a matriz MVP a partir da orientação recebida e entrega
 * cada frame ao listener para desenho.
 */
public final class FrameRenderer implements GLSurfaceView.Renderer, OrientationSource {

    private static final float FOV = 45.0f;

    public final float[] projection = new float[16];
    public final float[] mvpMatrix = new float[16];
    public final float[] sensorMatrix = new float[16]; // atualizada por updateOrientation
    public final float[] rotationMatrix = new float[16]; // rotação do olhar
    public final float[] modelMatrix = new float[16];    // fixa (identidade)
    public final float[] modelView = new float[16];
    public final float[] combined = new float[16];
    public float angle;
    public float tilt;
    public final FrameListener listener;
    public final RenderOwner owner;

    public FrameRenderer(RenderOwner owner, FrameListener listener) {
        this.owner = owner;
        this.listener = listener;
        Matrix.setIdentityM(sensorMatrix, 0);
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
        tilt = (float) Math.PI;
    }

    /** Copia a nova matriz de sensor e recalcula a rotação em torno do eixo dado pelo ângulo recebido. */
    @Override
    public synchronized void updateOrientation(float[] newMatrix, float pitch) {
        System.arraycopy(newMatrix, 0, sensorMatrix, 0, sensorMatrix.length);
        tilt = -pitch;
        // angle is in degrees about an axis in the XY plane: pitch 1 gives tilt -1 rad and an
        // axis of about (0.54, -0.84, 0); with angle 0 the rotation is identity.
        Matrix.setRotateM(rotationMatrix, 0, -angle, (float) Math.cos(tilt), (float) Math.sin(tilt), 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The lock keeps both products from reading a matrix that updateOrientation is halfway
        // through copying; projection is written only by onSurfaceChanged on the GL thread, so its
        // product can run outside the lock.
        synchronized (this) {
            // combined = sensorMatrix * modelMatrix
            Matrix.multiplyMM(combined, 0, sensorMatrix, 0, modelMatrix, 0);
            // modelView = rotationMatrix * combined
            Matrix.multiplyMM(modelView, 0, rotationMatrix, 0, combined, 0);
        }
        // mvpMatrix = projection * modelView
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, modelView, 0);

        listener.drawFrame(mvpMatrix);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        float ratio = (float) width / height;
        // tela larga (ratio > 1) reduz o FOV vertical; senão usa 90 graus.
        float fov = ratio > 1.0f
                ? (float) (2.0 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(FOV)) / ratio)))
                : FOV * 2.0f;
        Matrix.perspectiveM(projection, 0, fov, ratio, 0.1f, 100.0f);
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // cria a SurfaceTexture no contexto GL e a entrega ao dono pela thread do handler dele
        SurfaceTexture st = listener.createSurfaceTexture();
        owner.handler.post(() -> owner.setTexture(st));
    }
}
