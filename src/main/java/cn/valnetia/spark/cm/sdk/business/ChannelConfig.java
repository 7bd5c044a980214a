/*
 * Holds one constant channel flag, IS_UNITID, fixed to true.
 */
package cn.valnetia.spark.cm.sdk.business;

public class ChannelConfig {
    public static final Boolean IS_UNITID = true;

}
