package com.soltano.file_manager.database;

/**
 * One row of the file_manager table. The fields are public so that UFileManager reads and writes
 * them directly and fastjson puts every one of them into the module's callback.
 */
public class UFile {

    /**
     * id has no setter. The tests show that writes are keyed by path, and that an id set by the
     * caller is not kept.
     */
    public long id;
    public String user;
    public String name;
    public String type;
    public String suffix;
    public String path;
    /**
     * size is the file length in bytes, for example 10 for the ten-byte my_doc.txt.
     */
    public long size;
    public long time;

    public void setUser(String user) {
        this.user = user;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
