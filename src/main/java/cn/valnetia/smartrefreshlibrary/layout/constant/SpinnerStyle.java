package cn.valnetia.smartrefreshlibrary.layout.constant;

/**
 * 尾部随上拉出现的方式：Translate 随内容平移进入，Scale 原地由小变大。
 */
public enum SpinnerStyle {
    Translate, Scale
}
