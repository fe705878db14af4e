/*
 * Android string resource ids held as int constants, so callers pass them wherever a resource id
 * is expected; the private constructor keeps the class from being instantiated.
 */
package app.signature;

import com.talvivan.inbox.signe.R;

/** The texts of the S Pen path. */
public final class SignatureStrings {

    private SignatureStrings() {
    }

    /**
     * Each value is an R.string id, not the text; it is turned into text through a Context or
     * Resources lookup.
     */
    public static final int sdkNotSupported = R.string.spen_sdk_not_supported;
    public static final int sdkNotInstalled = R.string.spen_sdk_not_installed;
    public static final int sdkUpdateRequired = R.string.spen_sdk_update_required;
    public static final int sdkUpdateRecommended = R.string.spen_sdk_update_recommended;
    public static final int sdkDialogTitle = R.string.spen_sdk_dialog_title;
    public static final int penNotEnabled = R.string.spen_pen_not_enabled;
    public static final int noteDocError = R.string.spen_note_doc_error;
}
