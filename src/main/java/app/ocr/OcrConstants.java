package app.ocr;

/**
 * The codes PassportOcrActivity works with. Document types match the modes the callers pass
 * (CommonUtilities.modeOne for an identity card, modeTwo for a licence, modeFour for a passport);
 * the other types name a reading pass, and scope, method and contrast name the filters of one pass.
 */
public final class OcrConstants {

    public static final int NO_DETECTION = 0, MALAYSIA_PASSPORT = 1, LOWER_FIELDS = 2, THAI_PASSPORT = 3, MRZ = 4,
            THAI_SECONDARY = 5, THIN_LINES = 6, FILTER_ONLY = 7, DOUBLE_OTSU = 8, DIGIT_ENGINE = 9, EXTRA_ENGINE = 10,
            REGION_ENGINE = 11;

    public static final int SCOPE_ALPHANUMERIC = 0, SCOPE_UPPERCASE = 1, SCOPE_DIGITS = 2, SCOPE_LETTERS = 3;

    public static final int METHOD_OTSU = 0, METHOD_GRAY = 1, METHOD_ADAPTIVE = 2, METHOD_SMOOTH = 3, METHOD_MULTI_PASS = 4;

    public static final int CONTRAST_NONE = 0, CONTRAST_LIGHTNESS = 1, CONTRAST_CHANNEL_A = 2;

    private OcrConstants() {
    }
}
