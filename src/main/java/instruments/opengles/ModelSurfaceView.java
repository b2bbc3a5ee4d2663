package instruments.opengles;

/**
 * Stand-in for the OpenGL instrument renderer's surface view, which is not rebuilt here: only the
 * type that STD_Altimeter names. No instrument draws through it.
 */
public class ModelSurfaceView {
}
