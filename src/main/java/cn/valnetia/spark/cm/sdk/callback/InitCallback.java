/*
 * Receives the single InitResponse produced by one initialization attempt.
 */
package cn.valnetia.spark.cm.sdk.callback;

import cn.valnetia.spark.cm.sdk.data.response.InitResponse;

public interface InitCallback {

    void onInitResult(InitResponse response);

}
