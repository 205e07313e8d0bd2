package app.render;

/** Recebe a orientação do aparelho: matriz de rotação 4x4 e o pitch, o ângulo que dá o eixo do olhar. */
public interface OrientationSource {
    void updateOrientation(float[] matrix, float pitch);
}
