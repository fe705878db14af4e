/*
 * Carries one document to sign between Android components as a Parcelable: its name, raw bytes,
 * file type, a deprecated format and a signature policy. writeToParcel and the Parcel constructor
 * must keep the same field order: name, bytes, file type, format, then policy. Apart from the
 * package-private policy field, values are set only by the Parcel constructor.
 */
package app.sign.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvivan.lib.bean.sign.FileType;
import com.talvivan.lib.bean.sign.SignaturePolicy;
import com.talvivan.lib.bean.sign.TypeFormatSign;

public class SignatureDocument implements Parcelable {

    private String fileName;
    private FileType fileType;

    /**
     * Array de Bytes que componen el fichero a firmar en binario.
     */
    private byte[] dataToSign;

    // ATTRIBUTES USED FOR SIGNATURES
    @Deprecated
    private TypeFormatSign typeFormat;


    /**
     * Package-private, so classes in app.sign.beans can set it directly; it is parcelled as a
     * Serializable.
     */
    SignaturePolicy policy;

    /*
     * Constructor
     */

    public SignatureDocument(Parcel parcel)
    {
        // Reads fields in the exact order writeToParcel writes them; changing one side alone
        // misaligns every later field.
        this.fileName=parcel.readString();
        this.dataToSign=parcel.createByteArray();
        // Each Parcelable is read with its own class's loader so that the framework can
        // instantiate it.
        this.fileType=parcel.readParcelable(FileType.class.getClassLoader());
        this.typeFormat=parcel.readParcelable(TypeFormatSign.class.getClassLoader());
        this.policy=(SignaturePolicy)parcel.readSerializable();
    }

    public byte[] getDataToSign() {
        return dataToSign;
    }
    public String getFileName() {
        return fileName;
    }
    public SignaturePolicy getPolicy() {
        return policy;
    }
    public FileType getFileType() {
        return fileType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Deprecated
    public TypeFormatSign getTypeFormat() {
        return this.typeFormat;
    }
    @Override
    public String toString() {
        // dataToSign prints as the array's identity, not its contents.
        return "DocumentVO: \n\tfileName:" + fileName + "\n\ttypeFile:" + fileType + "\n\tdataToSign:"
                + dataToSign + "\n\tPolicy:" + policy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileName);
        dest.writeByteArray(this.dataToSign);
        dest.writeParcelable(this.fileType,flags);
        dest.writeParcelable(this.typeFormat,flags);
        dest.writeSerializable(this.policy);


    }

    /**
     * Parcelable needs a public static field named CREATOR. This one uses the raw Creator type, so
     * createFromParcel returns Object and callers must cast.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new SignatureDocument(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new SignatureDocument[size];
        }
    };
}
