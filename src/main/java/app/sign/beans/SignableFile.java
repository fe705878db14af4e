/*
 * Holds a file's name, raw bytes and type for signing, and renders the name and type, but not the
 * bytes, as a small JSON object. Because it is Serializable, the bytes travel with it.
 */
package app.sign.beans;

import com.talvivan.lib.bean.sign.FileType;

import java.io.Serializable;

public class SignableFile implements Serializable {

    private String name;
    /**
     * The array is stored and returned by reference, so a caller's changes to it show in this
     * object.
     */
    private byte[] bytes;
    private FileType fileType;

    public SignableFile(final String name,final byte[] bytes,FileType fileType) {
        super();
        this.name = name;
        this.bytes = bytes;
        this.fileType = fileType;
    }

    public byte[] getBytes() {
        return this.bytes;
    }
    public FileType getFileType() {
        return this.fileType;
    }

    /**
     * @param bytes the bytes to set
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The image flag is always written as false; the type's extension, MIME type and name go under
     * typeFile, and the file name sits at the top level.
     */
    public String toJson(){
        return "{\"typeFile\":{\"extension\":\""+getFileType().getExtension()+"\",\"imagen\":false,\"mimetype\":\""+getFileType().getMimeType()+"\",\"name\":\""+getFileType().getName()+"\"},\"name\":\""+getName()+"\"}";
    }
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Bytes prints the array's identity, not its contents.
        return "FileVO : \n\tName:" + this.name+ "\n\tTypeFile:" + this.fileType + "\n\tBytes:" + this.bytes;
    }
}
