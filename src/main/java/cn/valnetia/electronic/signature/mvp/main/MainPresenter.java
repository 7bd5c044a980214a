/*
 * Presenter for the main screen, adding nothing to the BasePresenter it extends.
 */
package cn.valnetia.electronic.signature.mvp.main;

import cn.valnetia.electronic.signature.base.BasePresenter;

public class MainPresenter extends BasePresenter<MainView> {
}
