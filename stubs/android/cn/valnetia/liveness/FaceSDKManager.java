// STAND-IN for the face-liveness SDK and its camera (cn.valnetia.liveness; served by no registry).
package cn.valnetia.liveness;

/**
 * Stand-in for the face-liveness SDK's manager (the SDK is not served by any registry): holds the
 * shared FaceConfig.
 */
public final class FaceSDKManager {

    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    private FaceConfig faceConfig = new FaceConfig();

    private FaceSDKManager() {
    }

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}
