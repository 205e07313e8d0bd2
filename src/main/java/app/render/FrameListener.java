package app.render;

import android.graphics.SurfaceTexture;

/** Desenha os frames do FrameRenderer, na thread GL. */
public interface FrameListener {
    /** Cria, no contexto GL, a SurfaceTexture em que o player entrega o vídeo. */
    SurfaceTexture createSurfaceTexture();

    void drawFrame(float[] mvp);
}
