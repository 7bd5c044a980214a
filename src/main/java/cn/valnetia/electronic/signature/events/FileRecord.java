/*
 * Result holder for one download: a file, a saved flag and a path string.
 */
package cn.valnetia.electronic.signature.events;

import java.io.File;

/**
 * 安装包下载结果：saved 为 true 时 file 可安装，否则 path 为错误信息
 */
public class FileRecord {
    private File file;
    /**
     * Starts false, so a record that was never marked saved falls on the error side of the rule
     * above.
     */
    private boolean saved;
    private String path;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
