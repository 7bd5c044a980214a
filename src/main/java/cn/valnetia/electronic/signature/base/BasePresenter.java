/*
 * Base presenter that keeps the attached view and the application context. When built with binding
 * enabled, it registers itself through an EventBusRegistrar in attachView and unregisters in
 * detachView, so attachView must run before detachView can release anything.
 */
package cn.valnetia.electronic.signature.base;

import android.content.Context;

import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.event.EventBusRegistrar;

/**
 *
 * MVP模式的 presenter 基类
 */
public abstract class BasePresenter<V extends BaseView> {

    protected   V           view;

    protected Context context;
    private EventBusRegistrar binder;
    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it false, so no
     * registrar is ever created.
     */
    private boolean bindingEnabled;

    public BasePresenter() {
        this.context = EApplication.getInstance();
    }

    public BasePresenter( boolean enabled){
        this.bindingEnabled = enabled;
        this.context = EApplication.getInstance();
    }


    public void attachView(V view) {
        try{
            this.view = view;
            if (bindingEnabled) {
                this.binder = EventBusRegistrar.of(this);
                this.binder.register();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void detachView() {
        this.view = null;
        if (bindingEnabled) {
            if(this.binder!=null) this.binder.unregister();
        }
    }
}
