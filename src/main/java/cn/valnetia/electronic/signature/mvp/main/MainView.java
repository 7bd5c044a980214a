/*
 * View contract for the main screen, adding nothing to BaseView.
 */
package cn.valnetia.electronic.signature.mvp.main;

import cn.valnetia.electronic.signature.base.BaseView;

public interface MainView extends BaseView {
}
