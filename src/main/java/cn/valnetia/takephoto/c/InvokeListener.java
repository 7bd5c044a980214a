package cn.valnetia.takephoto.c;

import cn.valnetia.takephoto.b.InvokeParam;

/**
 * 宿主在取图前检查权限；返回 WAIT 时等权限结果，由 PermissionManager.handlePermissionResult 继续。
 */
public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
