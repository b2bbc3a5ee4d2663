package instruments.opengles;

// SKELETON (issue 8): replaced by the stand-in
public class ModelSurfaceView {
}
