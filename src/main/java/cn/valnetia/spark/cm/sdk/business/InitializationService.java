/*
 * Runs SDK initialisation on an AsyncTask. The task reads the "unitid_license" asset into
 * UnitidLicense, then calls SparkBusiness.init with the user ID. It reports an InitResponse on the
 * main thread. A license failure returns before business init is tried. An empty user ID is
 * rejected at once, and no task is started.
 */
package cn.valnetia.spark.cm.sdk.business;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.ixvolio.jcee.cm.b.c;
import cn.valnetia.gmcore.UnitidLicense;
import cn.valnetia.spark.cm.sdk.SparkApplicationContext;
import cn.valnetia.spark.cm.sdk.data.response.InitResponse;
import cn.valnetia.spark.cm.sdk.listener.InitResultListener;
import cn.valnetia.spark.cm.sdk.utils.FileUtils;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * 初始化服务
 */
public class InitializationService {

    private static class InitTask extends AsyncTask<String, Void, InitResponse> {
        /**
         * Holding the listener weakly lets it be collected while the task runs. Then get() yields
         * null, and the resulting exception is caught and logged in notifyResult.
         */
        private WeakReference<InitResultListener> listenerRef;

        public InitTask(InitResultListener listener) {
            super();
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected InitResponse doInBackground(String... strings) {
            return init(strings);
        }

        @Override
        protected void onPostExecute(InitResponse response) {
            notifyResult(response);
        }

        // 初始化
        protected InitResponse init(String... strings) {
            InitResponse response = new InitResponse();

            try {
                // This needs SparkApplicationContext.init to have run. Otherwise the null context
                // throws here, and that lands in the generic catch as a read failure.
                InputStream is = SparkApplicationContext.getInstance().getAssets().open("unitid_license");
                UnitidLicense.setUnitidLicense(FileUtils.readDataFromInputStream(is));
            } catch (FileNotFoundException e) {
                response.setMessage("授权文件未找到");
                response.setSuccess(false);
                return response;
            } catch (Exception e) {
                response.setMessage("授权文件读取失败");
                response.setSuccess(false);
                return response;
            }

            try {
                // strings[0] is the user ID that initService passed to execute.
                SparkBusiness.getInstance().init(strings[0]);
                response.setMessage("init success");
                response.setSuccess(true);
            } catch (c e) {
                response.setMessage(e.getMessage());
                response.setSuccess(false);
            } catch (Throwable e) {

            }

            return response;
        }

        // 通知初始化结果
        protected void notifyResult(InitResponse response) {
            super.onPostExecute(response);
            try {
                // Exceptions from a collected listener or from the listener's own onResult are
                // logged, not rethrown.
                listenerRef.get().onResult(response);
            } catch(Exception e) {
                LogUtils.e("unitid_mcm_sdk", e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化服务
     *
     * @param userId   用户ID
     * @param listener 初始化结果监听
     */
    public static void initService(String userId, InitResultListener listener) {
        // The rejection is reported synchronously on the caller's thread, not through
        // onPostExecute.
        if (TextUtils.isEmpty(userId)) {
            InitResponse response = new InitResponse();
            response.setMessage("user id can not be null or empty");
            response.setSuccess(false);
            listener.onResult(response);
        } else {
            // 开始初始化............
            InitTask task = new InitTask(listener);
            task.execute(userId);
        }
    }
}
