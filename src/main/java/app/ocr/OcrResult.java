package app.ocr;

/**
 * The outcome of one OCR pass: status is true when the document type was recognised and read. The
 * fields read are handed back in the ImageOptions given to recognize.
 */
public class OcrResult {
    public final boolean status;

    public OcrResult(boolean status, String name, String passportNumber, String address, String country,
                     int documentType) {
        this.status = status;
    }
}
