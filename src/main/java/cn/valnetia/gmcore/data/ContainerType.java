/*
 * Maps key container kinds to integer codes; get turns any code other than 1 to 3, including 0 and
 * negatives, into NoKey.
 */
package cn.valnetia.gmcore.data;

public enum ContainerType {
    NoKey(0),
    RSA(1),
    SM2_COOP(2),
    SM2_LOCAL(3);

    private int mType = 0;

    ContainerType(int ct) {
        mType = ct;
    }

    public final int value() {
        return mType;
    }

    public static ContainerType get(int value) {
        switch (value) {
            case 1:
                return RSA;
            case 2:
                return SM2_COOP;
            case 3:
                return SM2_LOCAL;
            default:
                return NoKey;
        }
    }
}
