/*
 * Binds one subscriber object to the default EventBus so callers can register and unregister it
 * without tracking registration state themselves.
 */
package cn.valnetia.electronic.signature.event;

import org.greenrobot.eventbus.EventBus;

/**
 * 为一个订阅者注册、注销 EventBus（重复注册或未注册时注销都不出错）
 */
public final class EventBusRegistrar {
    private final Object subscriber;

    private EventBusRegistrar(Object subscriber) {
        this.subscriber = subscriber;
    }

    public static EventBusRegistrar of(Object subscriber) {
        return new EventBusRegistrar(subscriber);
    }

    public void register() {
        // Checking isRegistered first turns a repeat call into a no-op instead of reaching
        // EventBus's own duplicate-registration error.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregister() {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
