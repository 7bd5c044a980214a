/*
 * Runs the inherited liveness-detection screen and reports its outcome to other screens as a
 * SelectableItem posted on EventBus, then finishes. On success, the base64 best-frame image
 * becomes the item's title and the item is marked selected. On a timeout, the item is marked
 * unselected and carries a timeout message. Any other status posts nothing here. It also reports
 * resume and stop to MobclickAgent.
 */
package cn.valnetia.electronic.signature.view.activity;

import android.os.Bundle;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.events.SelectableItem;
import cn.valnetia.electronic.signature.view.base.PresentationLayerFuncHelper;
import cn.valnetia.liveness.FaceLivenessActivity;
import cn.valnetia.liveness.FaceStatusEnum;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * 活体检测
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity {

    public PresentationLayerFuncHelper mLayerHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created after super.onCreate, so it is null until then. onBackPressed
        // checks for null.
        mLayerHelper = new PresentationLayerFuncHelper(this);
    }


    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message,
                                     HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // 这里可以得到检测成功与否的状态，同时也可以拿到检测过程中最好的一帧的截图（如果参数设置为需要的话）
        if (status == FaceStatusEnum.OK && mIsCompletion) {

            this.stopPreview();
            SelectableItem selectableItem = new SelectableItem();
            try {
                // If "bestImage0" is missing, setSelected is not called, so the item is posted in
                // its default state.
                String livenessData = base64ImageMap.get("bestImage0");
                if (livenessData != null) {
                    selectableItem.setSelected(true);
                    selectableItem.setTitle(livenessData);
                }
            } catch (Exception e) {
                e.printStackTrace();
                selectableItem.setSelected(false);
                selectableItem.setContent(getString(R.string.string_get_liveness_data_failed));
            } finally {
                // The finally block posts the item and finishes, whether the data was read or an
                // exception was caught.
                EventBus.getDefault().post(selectableItem);
                finish();
            }
        } else if (status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout) {
            SelectableItem selectableItem = new SelectableItem();
            selectableItem.setSelected(false);
            selectableItem.setContent(getString(R.string.string_liveness_time_out));
            EventBus.getDefault().post(selectableItem);
            finish();
        }
    }


    @Override
    public void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    public void onStop() {
        // The session end is reported from onStop rather than onPause.
        MobclickAgent.onPause(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // While a progress dialog is showing, back only hides it and leaves the screen open.
        if (mLayerHelper != null && mLayerHelper.isShowing()) {
            mLayerHelper.hideProgressDialog();
            return;
        }
        super.onBackPressed();
    }
}
