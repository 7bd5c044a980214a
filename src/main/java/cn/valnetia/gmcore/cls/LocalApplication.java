/*
 * Implements an application as a directory whose container files end in .ctr, each opened as a
 * LocalContainer over its file. Instances start open; after SKF_CloseApplication every container
 * operation fails with SAR_FAIL through checkOpened. One helper validates container names and maps
 * them to files.
 */
package cn.valnetia.gmcore.cls;

import cn.valnetia.gmcore.data.ResultCode;
import cn.valnetia.gmcore.excep.SecureCoreException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 软件密码模块的应用：一个目录，每个容器是其中一个文件
 */
public class LocalApplication implements ILocalApplication {

    private static final String SUFFIX = ".ctr";

    private final File dir;

    private boolean opened = true;

    public LocalApplication(File dir) {
        this.dir = dir;
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void SKF_CloseApplication() {
        opened = false;
    }

    @Override
    public void SKF_EnumContainer(List<String> containerNames) throws SecureCoreException {
        checkOpened();
        String[] names = dir.list();
        if (names == null) {
            // An unreadable directory enumerates as no containers rather than as an error, unlike
            // the device level.
            return;
        }
        Arrays.sort(names);
        for (String name : names) {
            if (name.endsWith(SUFFIX)) {
                // Strips the suffix, so "work.ctr" gives "work"; files without the suffix are
                // skipped.
                containerNames.add(name.substring(0, name.length() - SUFFIX.length()));
            }
        }
    }

    @Override
    public ILocalContainer SKF_CreateContainer(String containerName) throws SecureCoreException {
        checkOpened();
        File file = containerFile(containerName);
        try {
            // createNewFile returns false when the file already exists, so a duplicate name gives
            // SAR_INVALIDPARAMERR; an I/O error gives SAR_FAIL.
            if (!file.createNewFile()) {
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
            }
        } catch (IOException e) {
            throw new SecureCoreException(ResultCode.SAR_FAIL);
        }
        return new LocalContainer(file);
    }

    @Override
    public ILocalContainer SKF_OpenContainer(String containerName) throws SecureCoreException {
        checkOpened();
        File file = containerFile(containerName);
        if (!file.exists()) {
            throw new SecureCoreException(ResultCode.SAR_FILE_NOT_EXIST);
        }
        return new LocalContainer(file);
    }

    @Override
    public ResultCode SKF_DeleteContainer(String containerName) {
        File file;
        // Exceptions from the checks become their result codes, because this method returns a code
        // instead of throwing.
        try {
            checkOpened();
            file = containerFile(containerName);
        } catch (SecureCoreException e) {
            return e.getResultCode();
        }
        if (!file.exists()) {
            return ResultCode.SAR_FILE_NOT_EXIST;
        }
        return file.delete() ? ResultCode.SAR_OK : ResultCode.SAR_FAIL;
    }

    private File containerFile(String containerName) throws SecureCoreException {
        // Empty names and names containing the separator are rejected, so each container file sits
        // directly inside the application directory.
        if (containerName == null || containerName.length() == 0 || containerName.contains(File.separator)) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
        }
        return new File(dir, containerName + SUFFIX);
    }

    private void checkOpened() throws SecureCoreException {
        if (!opened) {
            throw new SecureCoreException(ResultCode.SAR_FAIL);
        }
    }
}
