package app.ocr;

/**
 * The fields that PassportOcrActivity.recognize reads from an identity document; a field it finds
 * nothing for stays null.
 */
public class ImageOptions {
    public String name;
    public String idNumber;
    public String passportNumber;
    public String address;
    public String country;
    public String birthDate;
    public String gender;
    public String secondaryInfo;
    public String tertiaryInfo;
    public String additionalInfo;
    public int documentType;
}
