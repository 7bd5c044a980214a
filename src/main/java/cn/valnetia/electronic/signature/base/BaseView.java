package cn.valnetia.electronic.signature.base;

/**
 *
 *
 * MVP模式 view 接口
 */
public interface BaseView {
}
