/*
 * Fields of a user's profile that an edit can target.
 */
package cn.valnetia.electronic.signature.config;

//个人信息编辑
public enum ProfileModifyType {
    NICKNAME,
    GENDER,
    EMAIL,
    ADDRESS
}
