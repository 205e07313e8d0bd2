/*
 * Draws an equirectangular video frame on the inside of a sphere centred on the camera. On the GL
 * thread, createSurfaceTexture makes an external (OES) texture with a SurfaceTexture on it and
 * builds the program and the sphere's latitude strips; drawFrame latches the newest video frame
 * and draws the strips with the given MVP matrix.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Desenha o vídeo 360 por dentro de uma esfera. */
public final class SphereDrawer implements FrameListener {
    private static final int ROWS = 32;
    private static final int COLUMNS = 64;
    private static final float RADIUS = 50f;
    private static final String VERTEX = "uniform mat4 uMvp;attribute vec4 aPos;attribute vec2 aTex;"
            + "varying vec2 vTex;void main(){gl_Position=uMvp*aPos;vTex=aTex;}";
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;uniform samplerExternalOES uTex;varying vec2 vTex;"
            + "void main(){gl_FragColor=texture2D(uTex,vTex);}";

    private SurfaceTexture texture;
    private int program;
    private FloatBuffer vertices;

    @Override
    public SurfaceTexture createSurfaceTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        // One triangle strip per row, x y z u v for each vertex; v runs from the top (0) down.
        float[] v = new float[ROWS * (COLUMNS + 1) * 2 * 5];
        int k = 0;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col <= COLUMNS; col++) {
                for (int r = row; r <= row + 1; r++) {
                    double lat = Math.PI * r / ROWS;
                    double lon = 2 * Math.PI * col / COLUMNS;
                    v[k++] = (float) (RADIUS * Math.sin(lat) * Math.sin(lon));
                    v[k++] = (float) (RADIUS * Math.cos(lat));
                    v[k++] = (float) (-RADIUS * Math.sin(lat) * Math.cos(lon));
                    v[k++] = (float) col / COLUMNS;
                    v[k++] = (float) r / ROWS;
                }
            }
        }
        vertices = ByteBuffer.allocateDirect(v.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(v);
        texture = new SurfaceTexture(id[0]);
        return texture;
    }

    @Override
    public void drawFrame(float[] mvp) {
        texture.updateTexImage();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        attribute("aPos", 3, 0);
        attribute("aTex", 2, 3);
        int perRow = (COLUMNS + 1) * 2;
        for (int row = 0; row < ROWS; row++) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, row * perRow, perRow);
        }
    }

    private void attribute(String name, int size, int offset) {
        int location = GLES20.glGetAttribLocation(program, name);
        vertices.position(offset);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 5 * Float.BYTES, vertices);
        GLES20.glEnableVertexAttribArray(location);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
