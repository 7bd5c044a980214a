// STAND-IN for the face-liveness SDK and its camera (cn.valnetia.liveness; served by no registry).
package cn.valnetia.liveness;

/**
 * Stand-in for the face-liveness SDK's result status (the SDK is not served by any registry).
 */
public enum FaceStatusEnum {
    OK,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout
}
