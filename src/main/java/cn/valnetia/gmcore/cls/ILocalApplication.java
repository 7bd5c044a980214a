/*
 * Application level of the SKF hierarchy: enumerates, creates, opens and deletes named containers,
 * and can be closed, with isOpened reporting that state. Creating and opening throw
 * SecureCoreException, while deletion reports a ResultCode.
 */
package cn.valnetia.gmcore.cls;

import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;

import java.util.List;

/**
 * SKF 应用接口
 */
public interface ILocalApplication {

    boolean isOpened();

    void SKF_CloseApplication();

    void SKF_EnumContainer(List<String> containerNames) throws SecureCoreException;

    ILocalContainer SKF_CreateContainer(String containerName) throws SecureCoreException;

    ILocalContainer SKF_OpenContainer(String containerName) throws SecureCoreException;

    ResultCode SKF_DeleteContainer(String containerName);
}
