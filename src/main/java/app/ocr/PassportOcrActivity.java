/*
 * Reads identity fields such as passport number, name, address and country from a photographed
 * document page, using OpenCV to clean and segment the image and Tesseract to read the text.
 * recognize is the entry point: it turns the bitmap into a Mat scaled to 800 pixels wide, finds
 * text blocks with detectTextBlocks, then hands the blocks to a reader chosen by the document
 * type. Each reader matches block positions against fixed pixel coordinates, calls recognizeText
 * on the matching regions and writes the results into the caller's ImageOptions, which recognize
 * then copies into an OcrResult. headerPending is set from firstPage at the start of each call and
 * lets readers take an address; extractFields and readThaiFields clear it once they have done so.
 * onResume loads the OpenCV native library.
 */
package app.ocr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.ixririx.ioicommunity.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/**
 * The Tesseract engines and headerPending are instance state shared by every call, so two
 * recognize calls on one instance must not run at the same time.
 */
public class PassportOcrActivity extends Activity implements Serializable {
    /**
     * Fallback engine for every type that has no engine of its own below; recognizeText sets its
     * character whitelist from the scope before each read.
     */
    private TessBaseAPI ocrGeneral;
    /**
     * Initialised with the num language data and used only when the type is DIGIT_ENGINE and the
     * scope is SCOPE_DIGITS.
     */
    private TessBaseAPI ocrDigits;
    /**
     * Read only for the MRZ type, with a whitelist of digits, capitals and a few punctuation marks
     * including the MRZ filler '<'.
     */
    private TessBaseAPI ocrAlphanumeric;
	/**
	 * Read only for the REGION_ENGINE type.
	 */
	private TessBaseAPI ocrRegion;
    /**
     * Read only for the EXTRA_ENGINE type.
     */
    private TessBaseAPI ocrExtra;

    // camera calibration
    private Mat distCoeffs = new Mat();
    /**
     * Both calibration matrices start empty here and are replaced in the constructor by a filled
     * 3x3 camera matrix and a 1x5 distortion vector.
     */
    private Mat cameraMatrix = new Mat();

    /**
     * Maps the three-letter issuing-state code from the first MRZ line to a country name; parseMrz
     * stores the code itself when no entry matches. The raw HashMap type means values come back as
     * Object and need a String cast.
     */
    private HashMap countryNames = new HashMap<String, String>();

    /**
     * Set from recognize's firstPage argument on each call; while it is true, readers may read a
     * tall strip of the page as the address.
     */
    private boolean headerPending;

    /**
     * Evaluated once when the class is loaded. TessBaseAPI.init looks for the language files in a
     * tessdata folder under this directory, so the traineddata files must be in place there before
     * the engines are initialised.
     */
    private static final String dataPath = Environment.getExternalStorageDirectory().toString() + "/Tess";

    /**
     * Handed to OpenCVLoader.initAsync in onResume when the library is not bundled, or invoked
     * directly with status 0 when it is.
     */
    private org.opencv.android.BaseLoaderCallback loaderCallback = new OpenCvLoaderCallback(this,this);


    /**
     * Called by the framework when the activity is created. Creates the five engines, initialises
     * ocrGeneral, ocrDigits, ocrAlphanumeric and ocrRegion from dataPath, fills the calibration
     * matrices and builds countryNames, so recognize needs no further setup for those engines.
     */
    public PassportOcrActivity() {
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();

        ocrGeneral = new TessBaseAPI();
        ocrDigits = new TessBaseAPI();

        ocrAlphanumeric = new TessBaseAPI();
		ocrRegion = new TessBaseAPI();

        ocrExtra=new TessBaseAPI();


        // Utils.loadResource reads each raw resource and decodes it as an image with flag 1,
        // colour; any exception is only printed, so construction carries on to the init calls
        // below.
        try {
            Utils.loadResource(this.getApplicationContext(), R.raw.eng, 1);
            Utils.loadResource(this.getApplicationContext(), R.raw.num, 1);
            Utils.loadResource(this.getApplicationContext(), R.raw.ocr, 1);
            Utils.loadResource(this.getApplicationContext(), R.raw.ocr, 1);
            Utils.loadResource(this.getApplicationContext(), R.raw.ocrimg, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Page segmentation mode 6 makes Tesseract treat each image as one uniform block of text;
        // every engine initialised here uses the same mode.
        ocrGeneral.init(dataPath,"");
        ocrGeneral.setPageSegMode(6);

        // The num language data must exist in the tessdata folder under dataPath for this init to
        // succeed.
        ocrDigits.init(dataPath,"num");
        ocrDigits.setPageSegMode(6);

        ocrAlphanumeric.init(dataPath,"");
        ocrAlphanumeric.setPageSegMode(6);

		ocrRegion.init(dataPath,"");
        ocrRegion.setPageSegMode(6);


        // Type 5 is OpenCV's CV_32F, one 32-bit float per element.
        cameraMatrix = new Mat(3, 3, 5);
        distCoeffs = new Mat(1, 5, 5);

        // Standard pinhole layout: focal lengths on the diagonal at (0,0) and (1,1), principal
        // point in the last column at (0,2) and (1,2), zeros below, and 1 at (2,2).
        cameraMatrix.put(0, 0, new double[]{1861.090707});
        cameraMatrix.put(0, 1, new double[]{0});
        cameraMatrix.put(0, 2, new double[]{863.556359});
        cameraMatrix.put(1, 0, new double[]{0});
        cameraMatrix.put(1, 1, new double[]{1860.678467});
        cameraMatrix.put(1, 2, new double[]{573.103870});
        cameraMatrix.put(2, 0, new double[]{0});
        cameraMatrix.put(2, 1, new double[]{0});
        cameraMatrix.put(2, 2, new double[]{1});

        // OpenCV's five-term distortion order: two radial terms, two tangential terms, then the
        // third radial term.
        distCoeffs.put(0, 0, new double[]{-0.531525});
        distCoeffs.put(0, 1, new double[]{0.856521});
        distCoeffs.put(0, 2, new double[]{0.001309});
        distCoeffs.put(0, 3, new double[]{-0.008943});
        distCoeffs.put(0, 4, new double[]{-2.135944});

        // parseMrz always looks up exactly three characters, so only entries with a three-letter
        // key can ever be matched.
        countryNames.put("", "AFGHANISTAN");
        countryNames.put("", "ALAND ISLANDS");
        countryNames.put("", "ALBANIA");
        countryNames.put("", "ALGERIA");
        countryNames.put("", "AMERICAN SAMOA");
        countryNames.put("AND", "ANDORRA");
        countryNames.put("" , "ANGOLA");
        countryNames.put("", "ANGUILLA");
        countryNames.put("", "ANTARCTICA");
        countryNames.put("", "ATIGUA AND BARBUDA");
        countryNames.put("ARG", "ARGENTINA");
        countryNames.put("", "ARMENIA");
        countryNames.put("", "ARUBAN");
        countryNames.put("", "AUSTRALIA");
        countryNames.put("", "AUSTRIA");
        countryNames.put("", "AZERBAIJIAN");
        countryNames.put("", "BAHAMS");
        countryNames.put("", "BAHRAIN");
        countryNames.put("", "BANGLADESH");
        countryNames.put("", "BARBODOS");
        countryNames.put("", "BELARUS");
        countryNames.put("", "");
        countryNames.put("", "BELIZE");
        countryNames.put("", "BENIN");
        countryNames.put("", "BERMUDA");
        countryNames.put("BTN", "BHUTAN");
        countryNames.put("", "BOLIVIA");
        countryNames.put("", "BOSNIA AND HERZEGOVINA");
        countryNames.put("", "BOTSWANA");
        countryNames.put("", "BOUVET ISLAND");
        countryNames.put("", "BRAZIL");
        countryNames.put("", "BRITISH VIRGIN ISLANDS");
        countryNames.put("", "BRITISH INDIAN OCEAN TERRITORY");
        countryNames.put("", "BRUNEI DARUSSALAM");
        countryNames.put("", "BULGARIA");
        countryNames.put("", "BURKINA FASO");
        countryNames.put("", "BURUNDI");
        countryNames.put("", "CAMBODIA");
        countryNames.put("", "CAMEROON");
        countryNames.put("CAN", "CANADA");
        countryNames.put("", "CAPE VERDE");
        countryNames.put("", "CAYMAN ISLANDS");
        countryNames.put("", "CENTRAL AFRICAN REPUBLIC");
        countryNames.put("", "CHAD");
        countryNames.put("", "CHILE");
        countryNames.put("", "CHINA");
        countryNames.put("", "HONG KONG");
        countryNames.put("MAC", "MACAO");
        countryNames.put("", "CHRISTMAS ISLAND");
        countryNames.put("", "COCOS (KEELING) ISLANDS");
        countryNames.put("COL", "COLOMBIA");
        countryNames.put("", "COMOROS");
        countryNames.put("", "CONGO (BRAZZAVILLE)");
        countryNames.put("", "CONGO");
        countryNames.put("", "COOK ISLANDS");
        countryNames.put("", "COSTA RICA");
        countryNames.put("", "COTE D\'LVOIRE");
        countryNames.put("", "CROATIA");
        countryNames.put("", "CUBA");
        countryNames.put("", "CYPRUS");
        countryNames.put("", "CZECH REPUBLIC");
        countryNames.put("", "DENMARK");
        countryNames.put("", "DJIBOUTI");
        countryNames.put("", "DOMINICA");
        countryNames.put("DOM", "DOMINICAN REPUBLIC");
        countryNames.put("", "ECUADOR");
        countryNames.put("", "EGYPT");
        countryNames.put("", "EL SALVADOR");
        countryNames.put("", "EQUATORIAL GUINEA");
        countryNames.put("", "ERITREA");
        countryNames.put("", "ESTONIA");
        countryNames.put("", "ETHIOPIA");
        countryNames.put("", "FALKLAND ISLANDS");
        countryNames.put("", "FAROE ISLANDS");
        countryNames.put("", "");
        countryNames.put("", "FINLAND");
        countryNames.put("", "FRANCE");
        countryNames.put("", "FRENCH GUIANA");
        countryNames.put("", "FRENCH POLYNESIA");
        countryNames.put("", "FRENCH SOUTHERN TERRITORIES");
        countryNames.put("", "GABON");
        countryNames.put("", "GAMBIA");
        countryNames.put("", "GEORGIA");
        countryNames.put("", "GERMANY");
        countryNames.put("", "GHANA");
        countryNames.put("", "GIBRALTAR");
        countryNames.put("", "GREECE");
        countryNames.put("", "GREENLAND");
        countryNames.put("", "GRENADA");
        countryNames.put("", "GUADELOUPE");
        countryNames.put("", "GUAM");
        countryNames.put("", "GUATEMALA");
        countryNames.put("", "GUERNSEY");
        countryNames.put("", "GUINEA");
        countryNames.put("", "GUINEA-BISSAU");
        countryNames.put("", "");
        countryNames.put("", "HAITI");
        countryNames.put("", "HEARD ISLAND AND MCDONALD ISLANDS");
        countryNames.put("", "HOLY SEE");
        countryNames.put("", "HONDURAS");
        countryNames.put("", "HUNGARY");
        countryNames.put("", "ICELAND");
        countryNames.put("", "INDIA");
        countryNames.put("", "INDONESIA");
        countryNames.put("", "IRAN");
        countryNames.put("", "");
        countryNames.put("", "IRELAND");
        countryNames.put("", "");
        countryNames.put("", "");
        countryNames.put("", "ITALY");
        countryNames.put("", "JAMAICA");
        countryNames.put("", "JAPAN");
        countryNames.put("", "JERSEY");
        countryNames.put("", "JORDAN");
        countryNames.put("", "KAZAKHSTAN");
        countryNames.put("", "KENYA");
        countryNames.put("", "KIRIBATI");
        countryNames.put("", "NORTH KOREA");
        countryNames.put("", "SOUTH KOREA");
        countryNames.put("", "");
        countryNames.put("", "");
        countryNames.put("", "");
        countryNames.put("", "LATVIA");
        countryNames.put("", "LEBONON");
        countryNames.put("", "LESOTHO");
        countryNames.put("", "LIBERIA");
        countryNames.put("", "LIBYA");
        countryNames.put("", "LIECHTENSTEIN");
        countryNames.put("", "LITHUANIA");
        countryNames.put("", "LUXEMBOURG");
        countryNames.put("", "MACEDONIA");
        countryNames.put("", "MADAGASCAR");
        countryNames.put("", "MALAWI");
        countryNames.put("", "MALAYSIA");
        countryNames.put("", "MALAYSIA");
        countryNames.put("", "MALAYSIA");
        countryNames.put("", "MALDIVES");
        countryNames.put("", "MALI");
        countryNames.put("", "MALTA");
        countryNames.put("", "MARSHALL ISLANDS");
        countryNames.put("", "MARTINIQUE");
        countryNames.put("", "MAURITANIA");
        countryNames.put("", "MAURITIUS");
        countryNames.put("", "MAYOTTE");
        countryNames.put("", "MEXICO");
        countryNames.put("", "MICRONESIA");
        countryNames.put("", "MOLDOVA");
        countryNames.put("", "MONACO");
        countryNames.put("", "MONGOLIA");
        countryNames.put("", "MONTENEGRO");
        countryNames.put("", "MONTSERRAT");
        countryNames.put("", "MOROCCO");
        countryNames.put("", "MOZAMBIQUE");
        countryNames.put("", "MYANMAR");
        countryNames.put("", "NAMIBIA");
        countryNames.put("", "NAURU");
        countryNames.put("", "NEPAL");
        countryNames.put("", "NETHERLANDS");
        countryNames.put("", "NETHERLANDS ANTILLES");
        countryNames.put("", "NEW CALEDONIA");
        countryNames.put("", "NEW ZEALAND");
        countryNames.put("", "NICARAGUA");
        countryNames.put("", "NIGER");
        countryNames.put("", "NIGERIA");
        countryNames.put("", "NIUE");
        countryNames.put("", "NORFOLK ISLAND");
        countryNames.put("", "NOTHERN MARIANA ISLANDS");
        countryNames.put("", "NORWAY");
        countryNames.put("", "OMAN");
        countryNames.put("", "PAKISTAN");
        countryNames.put("", "PALAU");
        countryNames.put("", "PALESTINIAN TERRITORY");
        countryNames.put("", "PANAMA");
        countryNames.put("PNG", "PAPUA NEW GUINEA");
        countryNames.put("", "PARAGUAY");
        countryNames.put("PER", "PERU");
        countryNames.put("", "PHILIPPINES");
        countryNames.put("", "PITCAIRN");
        countryNames.put("", "POLAND");
        countryNames.put("", "PORTUGAL");
        countryNames.put("", "PUERTO RICO");
        countryNames.put("", "QATAR");
        countryNames.put("", "REUNION");
        countryNames.put("", "ROMANIA");
        countryNames.put("", "RUSSIA FEDERATION");
        countryNames.put("", "RWANDA");
        countryNames.put("", "SAINT-BARTHELEMY");
        countryNames.put("", "SAINT HELENA");
        countryNames.put("", "SAINT KITTS AND NEVIS");
        countryNames.put("", "SAINT LUCIA");
        countryNames.put("", "SAINT-MARTIN");
        countryNames.put("", "SAINT PIERRE AND MIGUELON");
        countryNames.put("", "SAINT VINCENT AND GRENADINES");
        countryNames.put("", "SAMOA");
        countryNames.put("", "SAN MARINO");
        countryNames.put("", "SAO TOME AND PRINCIPE");
        countryNames.put("", "SAUDI ARABIA");
        countryNames.put("", "SENEGAL");
        countryNames.put("", "SERBIA");
        countryNames.put("", "SEYCHELLES");
        countryNames.put("", "SIERRA LEONE");
        countryNames.put("", "SINGAPORE");
        countryNames.put("", "SLOVAKIA");
        countryNames.put("", "SLOVENIA");
        countryNames.put("", "SOLOMON ISLANDS");
        countryNames.put("", "SOMALIA");
        countryNames.put("", "SOUTH AFRICA");
        countryNames.put("", "SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS");
        countryNames.put("", "SOUTH SUDAN");
        countryNames.put("", "SPAIN");
        countryNames.put("", "SRI LANKA");
        countryNames.put("", "SUDAN");
        countryNames.put("", "SURINAME");
        countryNames.put("", "SVALBARD AND JAN MAYEN LSLANDS");
        countryNames.put("", "SWAZILAND");
        countryNames.put("", "SWEDEN");
        countryNames.put("", "SWITZERLAND");
        countryNames.put("", "SYRIAN ARAB REPUBLIC");
        countryNames.put("", "TAIWAN");
        countryNames.put("", "TAJIKISTAN");
        countryNames.put("", "TANZANIA");
        countryNames.put("", "THAILAND");
        countryNames.put("TLS", "TIMOR-LESTE");
        countryNames.put("", "TOGO");
        countryNames.put("", "TOKELAU");
        countryNames.put("", "TONGA");
        countryNames.put("", "TRINIDAD AND TOBAGO");
        countryNames.put("", "TUNISIA");
        countryNames.put("", "TURKEY");
        countryNames.put("", "TURKMENISTAN");
        countryNames.put("", "TURKS AND CAICOS ISLANDS");
        countryNames.put("", "TUVALU");
        countryNames.put("", "UGANDA");
        countryNames.put("", "UKRAINE");
        countryNames.put("ARE", "UNITED ARAB EMIRATES");
        countryNames.put("", "UNITED KINGDOM");
        countryNames.put("", "UNITED STATES OF AMERICA");
        countryNames.put("", "UNITED STATES MINOR OUTLYING ISLANDS");
        countryNames.put("", "URUGUAY");
        countryNames.put("", "UZBEKISTAN");
        countryNames.put("", "VANUATU");
        countryNames.put("", "VENEZUELA");
        countryNames.put("", "");
        countryNames.put("", "VIRGIN ISLANDS");
        countryNames.put("", "WALLIS AND FUTUNA ISLANDS");
        countryNames.put("", "WESTERN SAHARA");
        countryNames.put("","YEMEN");
        countryNames.put("","ZAMBIA");
        countryNames.put("","ZIMBABWE");
    }


    /**
     * Cuts region out of a copy of imgRamp, prepares it according to method, type and scope, and
     * returns Tesseract's raw UTF-8 text. The engine is chosen by type: DIGIT_ENGINE with digit
     * scope uses ocrDigits, MRZ uses ocrAlphanumeric, EXTRA_ENGINE uses ocrExtra, REGION_ENGINE
     * uses ocrRegion, and anything else uses ocrGeneral with a whitelist picked from scope. region
     * must lie inside imgRamp, or submat throws.
     */
    private String recognizeText(Rect region, Mat imgRamp, int scope, int method, int format, int type) {
        Mat imgRecognizeTwo = new Mat();
        Mat img = new Mat();
        // The submat below shares memory with this clone rather than with imgRamp, so nothing done
        // through the view can reach the caller's image.
        Mat extractedRegion = imgRamp.clone();
        Mat imgColor = extractedRegion.submat(region);
        // Any contrast format other than CONTRAST_NONE converts the region to Lab and splits it
        // into L, a and b planes. CLAHE with clip limit 4.0 then equalises the L plane for
        // CONTRAST_LIGHTNESS or the a plane for CONTRAST_CHANNEL_A; any other value leaves the
        // planes as they are before they are merged.
        if(format!=OcrConstants.CONTRAST_NONE)
        {
            Mat labImg=new Mat();
            Mat lumImg=new Mat();
            Imgproc.cvtColor(imgColor,labImg,Imgproc.COLOR_BGR2Lab);
            List<Mat> lab=new ArrayList<Mat>();
            org.opencv.core.Core.split(labImg,lab);

            CLAHE clahe=Imgproc.createCLAHE();
            clahe.setClipLimit(4.0);
            Mat dst=new Mat();
            if(format==OcrConstants.CONTRAST_LIGHTNESS)
            {
                clahe.apply(lab.get(0),dst);
                lab.set(0,dst);
            }
            else if (format==OcrConstants.CONTRAST_CHANNEL_A)
            {
                clahe.apply(lab.get(1), dst);
                lab.set(1, dst);
            }
            org.opencv.core.Core.merge(lab,labImg);
            Imgproc.cvtColor(labImg,new Mat(),Imgproc.COLOR_Lab2BGR);

        }
		// Digit-scope reads with THIN_LINES or FILTER_ONLY take this branch whatever the method,
		// and get only an edge-preserving bilateral smoothing, with colour kept and no
		// thresholding.
		if((type == OcrConstants.THIN_LINES&&scope == OcrConstants.SCOPE_DIGITS)||
				(type == OcrConstants.FILTER_ONLY&&scope == OcrConstants.SCOPE_DIGITS))
        {
            Imgproc.bilateralFilter(imgColor, img, 11, 22.0, 5.5);
        }
        else if (method==OcrConstants.METHOD_ADAPTIVE) {
            Imgproc.bilateralFilter(imgColor, img, 11, 22.0, 5.5);
            Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
            if(type==OcrConstants.THAI_SECONDARY) {
                // sharpening kernel
                Mat kernel=new Mat(3,3, 5);

                // The centre weight of 5 and four neighbours at -1 sum to 1, so a flat area of
                // value v stays 5v - 4v = v while edges gain contrast; the corners stay zero from
                // setTo.
                kernel.setTo(Scalar.all(0.0));
                kernel.put(1,1,5);
                kernel.put(0,1,-1);
                kernel.put(2,1,-1);
                kernel.put(1,0,-1);
                kernel.put(1,2,-1);
                Imgproc.filter2D(img,img,img.depth(),kernel);
            }

            // The threshold is the mean of a 15x15 neighbourhood minus 25: a pixel at or below it
            // becomes 255 and everything else 0, so dark text comes out white on black.
            Imgproc.adaptiveThreshold(img, img, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY_INV, 15, 25.0);
            // With threshold 0 and an inverted binary type, every nonzero pixel becomes 0 and
            // every zero pixel 255, which flips the result back to dark text on a white
            // background.
            Imgproc.threshold(img,img,0.0,255.0,Imgproc.THRESH_BINARY_INV);
        }
        else if (method==OcrConstants.METHOD_GRAY){
            Imgproc.bilateralFilter(imgColor, img, 29, 58.0, 14.5);
            Imgproc.cvtColor(img, img, Imgproc.COLOR_RGB2GRAY);
        }
        else if(method==OcrConstants.METHOD_OTSU){
            // For these four types the region is converted to gray, sharpened for the two Thai
            // types, and binarised with Otsu, which picks the threshold from the histogram.
            if(type==OcrConstants.MALAYSIA_PASSPORT||
                    type==OcrConstants.THAI_PASSPORT||
                    type==OcrConstants.THAI_SECONDARY||
                    type==OcrConstants.DOUBLE_OTSU) {
                Imgproc.bilateralFilter(imgColor, img, 29, 58.0, 14.5);

                Imgproc.cvtColor(imgColor,img,Imgproc.COLOR_BGR2GRAY);
                Imgproc.cvtColor(imgColor,img,Imgproc.COLOR_BGR2GRAY);

                if(type==OcrConstants.THAI_PASSPORT||
                        type==OcrConstants.THAI_SECONDARY) {
                    // sharpening kernel
                    Mat kernel=new Mat(3,3, 5);

                    kernel.setTo(Scalar.all(0.0));
                    kernel.put(1,1,5);
                    kernel.put(0,1,-1);
                    kernel.put(2,1,-1);
                    kernel.put(1,0,-1);
                    kernel.put(1,2,-1);
                    Imgproc.filter2D(img, img, img.depth(), kernel);
                }

                // The first Otsu pass turns dark text white on black. On the now two-valued image,
                // the second pass picks a threshold below 255 and inverts again, so text ends up
                // dark on white.
                Imgproc.threshold(img,img,0.0,255.0,Imgproc.THRESH_OTSU+Imgproc.THRESH_BINARY_INV);
                Imgproc.threshold(img,img,0.0,255.0,Imgproc.THRESH_OTSU+Imgproc.THRESH_BINARY_INV);

                // Dilation grows the white background with a 2x3 cross, which thins the dark
                // strokes of the Thai passport text.
                if(type==OcrConstants.THAI_PASSPORT) {
                    Mat imgGauss = new Mat();
                    Imgproc.dilate(img, img,
                            Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(2, 3),
                                    new Point(1, 1)));
                }
            }
            else {
                // All other Otsu-method types get the wide bilateral filter; only EXTRA_ENGINE is
                // then converted to gray and binarised, with a single inverted Otsu pass that
                // leaves text white on black, while the rest keep the filtered colour image.
                int extra=OcrConstants.EXTRA_ENGINE;
                Imgproc.bilateralFilter(imgColor, img, 29, 58.0, 14.5);
                if(type==extra) {
                    Imgproc.cvtColor(imgColor,img,Imgproc.COLOR_BGR2GRAY);
                    Imgproc.threshold(img,img,0.0,255.0,Imgproc.THRESH_OTSU+Imgproc.THRESH_BINARY_INV);
                }
            }

        }
        else if(method==OcrConstants.METHOD_SMOOTH){
            Mat imgBlurred = new Mat();
            Mat gray = new Mat();
            Imgproc.cvtColor(imgColor, imgBlurred, 89);
            Imgproc.medianBlur( imgBlurred, gray, 3 );
            Imgproc.threshold(gray, img, 0.0, 255.0, Imgproc.THRESH_OTSU);

        }
        else if(method==OcrConstants.METHOD_MULTI_PASS){
            Mat imgFiltered = new Mat();
            Mat imgGray = new Mat();
            Mat imgHist = new Mat();
            Mat imgSmoothed = new Mat();
            Mat img2 = new Mat();
            Mat blurred= new Mat();

            Imgproc.bilateralFilter(imgColor, imgFiltered, 11, 22.0, 5.5);
            Imgproc.cvtColor(imgFiltered,imgGray,Imgproc.COLOR_BGR2GRAY);
            Imgproc.equalizeHist(imgGray,imgHist);
            Imgproc.bilateralFilter(imgHist, imgSmoothed, 9, 18.0, 4.5);
            // Fixed cut at 50 after equalisation: pixels brighter than 50 become white, so only
            // the darkest strokes stay black.
            Imgproc.threshold(imgSmoothed,img2,50.0,255.0,Imgproc.THRESH_BINARY);
            // After the 7x7 blur a pixel stays white only if it reaches 220, about 86 percent of
            // full white, which means nearly its whole neighbourhood was white; this thickens
            // black strokes and closes small white gaps inside them.
            Imgproc.GaussianBlur(img2,blurred,new Size( 7, 7 ), 0, 0 );
            Imgproc.threshold(blurred,img,220.0,255.0,Imgproc.THRESH_BINARY);
        }

        // Each engine branch converts img to an ARGB_8888 bitmap of the same size, reads it, and
        // clears the engine so its image does not carry over into the next read. Either method
        // must be one of the handled values or the digit-filter case must apply; otherwise img is
        // still empty and createBitmap throws for a zero width.
        Bitmap bmp = null;
        String recognizedText = "";
        if(type==OcrConstants.DIGIT_ENGINE&&scope == OcrConstants.SCOPE_DIGITS)
        {
            bmp = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(img, bmp);
            ocrDigits.setImage(bmp);
            recognizedText = ocrDigits.getUTF8Text();
            ocrDigits.clear();
        }
        else if (type==OcrConstants.MRZ)
        {
            // setVariable stays in force on the engine after clear, so each MRZ read starts from
            // this same whitelist.
            ocrAlphanumeric.setVariable("tessedit_char_whitelist", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.\'");
            bmp = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(img, bmp);
            ocrAlphanumeric.setImage(bmp);
            recognizedText = ocrAlphanumeric.getUTF8Text();
            ocrAlphanumeric.clear();
        }
        else if(type==OcrConstants.EXTRA_ENGINE)
        {
            bmp = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(img, bmp);
            ocrExtra.setImage(bmp);
            recognizedText = ocrExtra.getUTF8Text();
            ocrExtra.clear();
        }
        else if (type==OcrConstants.REGION_ENGINE)
        {
            bmp = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(img, bmp);
            ocrRegion.setImage(bmp);
            recognizedText = ocrRegion.getUTF8Text();
            ocrRegion.clear();

        }
        else
        {
            // ocrGeneral is shared by all remaining types, so each scope sets its own whitelist; a
            // scope matching none of these four keeps the whitelist from the previous general
            // read, or none before the first.
            if (scope == OcrConstants.SCOPE_DIGITS) {
                ocrGeneral.setVariable("tessedit_char_whitelist", "0123456789-");
            } else if (scope == OcrConstants.SCOPE_ALPHANUMERIC) {
                ocrGeneral.setVariable("tessedit_char_whitelist", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.\'");
            } else if (scope == OcrConstants.SCOPE_UPPERCASE) {
                ocrGeneral.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.\'");
            }
            else if (scope==OcrConstants.SCOPE_LETTERS)
            {
                ocrGeneral.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-</.\'");
            }
            bmp = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(img, bmp);
            ocrGeneral.setImage(bmp);
            recognizedText = ocrGeneral.getUTF8Text();
            ocrGeneral.clear();
        }
		imgColor.release();
        img.release();

        return recognizedText;
    }

    /**
     * Picks one digit string from two earlier readings, the fallback checkVal and, when needed, a
     * fresh METHOD_SMOOTH digit read of region. Candidates are compared by length after the scan
     * loops: exactly 12 characters is preferred, otherwise the longest.
     */
    private void correctCheckDigits(String checkValCheck1, String checkValCheck2, String checkVal, Rect region, Mat image, int documentType) {
        Character space=' ';
        Character dash='-';
        String CheckCheckCorrected="";
        String checkCorrected ="";
        String tempString = "";
        String tempString3 ="";
        String tempStringCheck2 = "";
        checkCorrected = checkValCheck1;
        int dashCountFirst=0;

        //check through the first stored value
        if (checkCorrected.length() > 2)
        {
            for(int i=0; i< checkCorrected.length()-2;i++ ) {

                if(checkCorrected.substring(i,i+1).equals(dash)){
                    dashCountFirst++;
                }
                else if(!checkCorrected.substring(i,i+1).equals(space)){
                    tempString = tempString + checkCorrected + checkCorrected.substring(i,i+1).toString();
                }
            }
        }

        checkCorrected=checkValCheck2;
        //check through the second stored value
        if(checkCorrected.length() > 2)
        {

            // Indexes stop at length minus 3, so the last two characters never reach
            // CheckCheckCorrected; a reading of two characters or fewer leaves it empty.
            for (int i = 0; i < checkCorrected.length() - 2; i++) {

                if (checkCorrected.substring(i, i + 1).equals(dash)) {
                    dashCountFirst++;
                } else if (!checkCorrected.substring(i, i + 1).equals(space)) {
                    CheckCheckCorrected += checkCorrected.substring(i, i + 1).toString();
                }
            }
        }


        //perform check on string itself
        if(tempString.length()==CheckCheckCorrected.length())
        {

            // With both candidates the same length, characters 2 and 3 of the first must read as a
            // value from 01 to 12: a 0 followed by 1 to 9, or a 1 followed by 0 to 2. For example
            // 07 and 12 pass, while 00 and 13 fail. The first candidate needs at least four
            // characters, and when index 2 holds 0 or 1, index 3 must be a digit, or substring or
            // parseLong throws.
            if((tempString.substring(2,3).equals("0")&&
                            Long.parseLong(tempString.substring(3,4).toString())>=1&&
                            Long.parseLong(tempString.substring(3,4).toString())<=57)||
                    tempString.substring(2,3).toString().equals("1")&&
                            Long.parseLong(tempString.substring(3,4).toString())>=0&&
                            Long.parseLong(tempString.substring(3,4).toString())<=2)
            {
                if(dashCountFirst<0)
                {
                    tempString3 = CheckCheckCorrected.toString();
                }
                else
                {
                    tempString3 = tempString.toString();
                }
            }
            else
            {
                //check string from image
                tempStringCheck2="";

                // When that check fails, the region is read again as digits with the smooth
                // method, and spaces and dashes are stripped from the new reading, again skipping
                // its last two characters.
                String checkRecognizedText = recognizeText(region, image, OcrConstants.SCOPE_DIGITS, OcrConstants.METHOD_SMOOTH, OcrConstants.CONTRAST_NONE, documentType);

                if(checkRecognizedText.length() > 2)
                {
                    for (int i = 0; i < checkRecognizedText.length() - 2; i++) {
                        if (!checkRecognizedText.substring(i, i + 1).equals(" ") && !checkRecognizedText.substring(i, i + 1).equals("-")) {
                            tempStringCheck2 = tempStringCheck2 +  checkRecognizedText.substring(i, i + 1);
                        }
                    }
                }

                // Here the two stored candidates have equal length, so both length clauses hold
                // and the fresh reading is chosen.
                if(tempStringCheck2.length()==12||((tempString.length()<=CheckCheckCorrected.length()||tempString.length()<=tempStringCheck2.length())&&
                        (CheckCheckCorrected.length()<=tempString.length()||CheckCheckCorrected.length()<=tempStringCheck2.length())))
                {
                    tempString3 = tempStringCheck2.toString();
                }
                else
                {
                    tempString3 = tempString.toString();
                }

            }
        }
        else if(tempString.length()== 12)
        {
            // The lengths differ: a candidate of exactly 12 characters wins outright, and the
            // first reading is checked before the second.
            tempString3 = tempString.toString();
        }
        else if(CheckCheckCorrected.length()== 12)
        {
            tempString3 = CheckCheckCorrected.toString();
        }
        else
        {
            // Thai passports make no fresh read here; the longer of the two stored candidates is
            // taken.
            if(documentType==OcrConstants.THAI_PASSPORT)
            {
                if(tempString.length()> CheckCheckCorrected.length())
                {
                    tempString3 = tempString.toString();
                }
                else
                {
                    if (CheckCheckCorrected.length()>tempString.length())
                    {
                        tempString3 = CheckCheckCorrected.toString();
                    }
                    else
                    {
                        tempString3 = checkVal;
                    }
                }
            }
            else {

                //check string from image
                tempStringCheck2 = "";

                // Other types re-read the region as in the equal-length case. A fresh reading of
                // exactly 12 wins; otherwise a stored candidate is taken only when it is strictly
                // longer than both others, and every tie goes to the fresh reading. For example,
                // lengths 10, 9 and 10 give the fresh reading.
                String checkRecognizedText = recognizeText(region, image, OcrConstants.SCOPE_DIGITS, OcrConstants.METHOD_SMOOTH, OcrConstants.CONTRAST_NONE, documentType);

                if (checkRecognizedText.length() > 2) {
                    for (int i = 0; i < checkRecognizedText.length() - 2; i++) {
                        if (!checkRecognizedText.substring(i, i + 1).equals(" ") && !checkRecognizedText.substring(i, i + 1).equals("-")) {
                            tempStringCheck2 = tempStringCheck2 + checkRecognizedText.substring(i, i + 1);
                        }
                    }
                }

                if (tempStringCheck2.length() == 12) {
                    tempString3 = tempStringCheck2.toString();
                } else {
                    if ((tempString.length() > CheckCheckCorrected.length() && tempString.length() > tempStringCheck2.length())) {
                        tempString3 = tempString.toString();
                    } else {
                        if ((CheckCheckCorrected.length() > tempString.length() && CheckCheckCorrected.length() > tempStringCheck2.length())) {
                            tempString3 = CheckCheckCorrected.toString();
                        } else {
                            tempString3 = tempStringCheck2.toString();

                        }
                    }
                }
            }
        }

        CheckCheckCorrected=tempString3;

        if(CheckCheckCorrected.length()>6) {
            if (CheckCheckCorrected.substring(4, 5).equals("8")) {
                CheckCheckCorrected.replace(CheckCheckCorrected.substring(4, 5), "3");
            } else if (CheckCheckCorrected.substring(4, 5).equals("7")) {
                CheckCheckCorrected.replace(CheckCheckCorrected.substring(4, 5), "4");
            } else if (CheckCheckCorrected.substring(4, 5).equals("9") || CheckCheckCorrected.substring(4, 5).equals("6")) {
                CheckCheckCorrected.replace(CheckCheckCorrected.substring(4, 5), "0");
            }
            if (CheckCheckCorrected.substring(2, 2).equals("2") || CheckCheckCorrected.substring(2, 3).equals("3") || CheckCheckCorrected.substring(2, 3).equals("5") || CheckCheckCorrected.substring(2, 3).equals("6") || CheckCheckCorrected.substring(2, 3).equals("8") || CheckCheckCorrected.substring(2, 3).equals("9") || CheckCheckCorrected.substring(2, 3).equals("0")) {
                CheckCheckCorrected.replace(CheckCheckCorrected.substring(2, 3), "0");
            }  else if (CheckCheckCorrected.substring(2, 3).equals("4") || CheckCheckCorrected.substring(2, 3).equals("7")|| CheckCheckCorrected.substring(2, 3).equals("1")) {
                CheckCheckCorrected.replace(CheckCheckCorrected.substring(2, 3), "1");
            }
            if (CheckCheckCorrected.substring(2, 3).equals("1")) {
                if(CheckCheckCorrected.substring(3, 4).equals("7")||CheckCheckCorrected.substring(3,4).equals("5")|| CheckCheckCorrected.substring(3, 4).equals("2")) {
                    CheckCheckCorrected.replace(CheckCheckCorrected.substring(3, 4), "2");
                } else if (CheckCheckCorrected.substring(3, 4).equals("4")|| CheckCheckCorrected.substring(3, 3).equals("1")) {
                    CheckCheckCorrected.replace(CheckCheckCorrected.substring(3, 4), "1");
                } else {
                    CheckCheckCorrected.replace(CheckCheckCorrected.substring(3, 4), "0");
                }
            }
        }
    }

    /**
     * Joins, in place, each box whose top lies in a band with another box that starts where the
     * first one ends, growing the first box's height and width; the joined box stays in the list.
     * Only MALAYSIA_PASSPORT gets a band, with tops strictly between 320 and 350. For any other
     * type both bounds stay 0, and no y can be above 0 and below 0, so the list is left unchanged.
     */
    private static void mergeOverlappingBoxes(List boxes,int docType) {
        {
            int lowerBound=0;

            int upperBound=0;

            if(docType==OcrConstants.MALAYSIA_PASSPORT)
            {
                lowerBound = 320;

                upperBound = 350;
            }
            for (int i = 0; i < boxes.size(); ++i) {
                if (((Rect) boxes.get(i)).y > lowerBound && ((Rect) boxes.get(i)).y < upperBound) {
                    // The inner scan stops before the last index, so the last box in the list is
                    // never taken as the lower partner; at most one partner is joined to each box.
                    for (int j = 0; j < boxes.size() - 1; ++j) {
                        if (j == i) {
                            continue;
                        }
                        int lowerBoundBox = ((Rect) boxes.get(i)).y + ((Rect) boxes.get(i)).height;

                        // A partner qualifies when its top lies from 4 pixels above to 5 pixels
                        // below this box's bottom, so bottom minus top must be in [-5, 5).
                        // Example: a box at y 330 with height 30 ends at 360; a partner at y 362
                        // gives -2 and is joined, making the height 30 plus the partner's height.
                        int compareVariance = 5;

                        // extend the box downwards over a box that starts where it ends
                        if (lowerBoundBox - ((Rect) boxes.get(j)).y >= -compareVariance && lowerBoundBox - ((Rect) boxes.get(j)).y < compareVariance) {
                            ((Rect) boxes.get(i)).height = ((Rect) boxes.get(i)).height + ((Rect) boxes.get(j)).height;

                            if(((Rect) boxes.get(i)).width < ((Rect) boxes.get(j)).width)
                            {
                                ((Rect) boxes.get(i)).width = ((Rect) boxes.get(j)).width;
                            }
                            // Setting j past the end stops the inner loop after the first join.
                            j = boxes.size() + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds text-like regions in imgColor and appends their bounding rectangles to blocksOfText,
     * in the order findContours returns the contours. The image is converted to gray, blurred,
     * turned into an edge or outline map, binarised with Otsu, and closed with a wide flat kernel
     * so the letters of a line fuse into one blob; a blob's box is kept when it is large enough
     * and well filled. Rectangles are in imgColor's own coordinates, so callers passing a
     * sub-image must add its offset.
     */
    private static void detectTextBlocks(Mat imgColor, ArrayList blocksOfText, int type) {
        Mat imgProcessed = new Mat();
        Mat img = new Mat();
        Mat blurred = new Mat();
        Mat binarized = new Mat();
        Mat closing = new Mat();
        Mat close = new Mat();
        // Rectangles are drawn on this copy, so imgColor itself is only read.
        Mat imgCopy = imgColor.clone();
        //convert to gray
        Imgproc.cvtColor(imgCopy, img, Imgproc.COLOR_BGR2GRAY);
        Mat canny = new Mat();
        Mat threshImg = new Mat();

        //gaussian blur image
        Imgproc.GaussianBlur(img, blurred, new Size(3, 3), 0, 0);

        //binarize image
        if(type==OcrConstants.MRZ) {
            // MRZ: a Sobel derivative with dx and dy both 1, a 3x3 kernel and scale 1.5 responds
            // to the dense character edges; convertScaleAbs takes absolute values back to 8-bit.
            Imgproc.Sobel(blurred,canny,2,
                    1,
                    1,3,1.5,0,4);
            org.opencv.core.Core.convertScaleAbs(canny,binarized);



        }
        else {

            Mat element=Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size( 3, 3 ));
            // Other types: an inverted mean adaptive threshold, 15x15 with offset 25, makes dark
            // text white, and the morphological gradient with a 3x3 ellipse (operation 4) keeps
            // the outlines of those white strokes.
            Imgproc.adaptiveThreshold(blurred, blurred, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY_INV , 15, 25.0);

            Imgproc.morphologyEx(blurred,binarized,4,element);

        }

        //binarize with Otsu
        Imgproc.threshold(binarized, closing, 0.0, 255.0, Imgproc.THRESH_OTSU);
        Mat element;
        // The closing kernel sets how far characters are joined: 21x3 for MRZ and DIGIT_ENGINE
        // bridges horizontal gaps of up to about 20 pixels while barely joining the lines above
        // and below.
        if(type==OcrConstants.MRZ||type==OcrConstants.DIGIT_ENGINE) {
            element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(21, 3));
        }
        else if(type==OcrConstants.THIN_LINES)
        {
            // THIN_LINES first dilates with a one-pixel-high 15x1 bar to stretch strokes sideways
            // and erodes with a 2x2 square to remove specks, then closes with the same bar.
            element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(15, 1));
            Imgproc.dilate(closing, closing, element);
            Imgproc.erode(closing, closing, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2)));
        }
        else {element = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(19, 3));}
        // Operation 3 is a morphological close, dilation then erosion with the chosen kernel;
        // types not named above use a 19x3 cross.
        Imgproc.morphologyEx(closing, close, 3, element);

        // A black canvas the size of the image, on which each contour is painted to measure how
        // full its bounding box is.
        Mat bloxFrame = Mat.zeros(closing.size(), org.opencv.core.CvType.CV_8UC1);
        //detect the contours
        ArrayList<MatOfPoint> contours=new ArrayList<MatOfPoint>();
        // RETR_CCOMP also returns holes as separate contours, so the inner gaps of a blob are
        // tested like any other contour.
        Imgproc.findContours(close, contours, new Mat(new Size(0, 0),org.opencv.core.CvType.CV_8UC1,new Scalar(0)), Imgproc.RETR_CCOMP,Imgproc.CHAIN_APPROX_SIMPLE,new Point(0, 0));
        //loop through the contours
        if(contours.size()>0)
        {
            int zero=0;
            while (zero<contours.size()) {

                Rect rectCheck=Imgproc.boundingRect(contours.get(zero));

                // mask is a view of bloxFrame over this box and is cleared before the contour is
                // drawn, so the count below includes only this contour's filled pixels.
                Mat mask = new Mat(bloxFrame,rectCheck);
                mask.setTo(new Scalar(0, 0, 0));
                // a thickness of -1 fills the contour
                Imgproc.drawContours(bloxFrame, contours, zero, new Scalar(255, 255, 255), -1);

                double perCent=0;

                // share of filled pixels inside the bounding box
                perCent=(Core.countNonZero(mask)/((double)rectCheck.width*(double)rectCheck.height));

                // Example: a 100x20 box with 700 filled pixels gives 0.35, which passes the 0.30
                // used for MRZ, THAI_PASSPORT and EXTRA_ENGINE but fails the default 0.45. A box
                // must also be more than 6 pixels in both dimensions to be kept.
                double perCentCriteria = 0.45;

                if((type==OcrConstants.MRZ)||
                        (type==OcrConstants.THAI_PASSPORT)||
                        (type==OcrConstants.EXTRA_ENGINE))
                {
                    perCentCriteria=0.30;
                }
                //draw bounding block on image
                if((perCent>perCentCriteria)&&(rectCheck.height>6 && rectCheck.width>6))
                {
                    Scalar green=new Scalar(0, 255, 0);

                    // Only the next contour in the list is tried as a partner.
                    int nextLoop=zero+1;
                    if(nextLoop < contours.size())
                    {
                        Rect rectCheck2 =Imgproc.boundingRect(contours.get(nextLoop));

                        int colonDist = 20;
                        int picMax = 5;
                        // join a block that ends just left of this one
                        if(Math.abs((rectCheck2.x +rectCheck2.width) - rectCheck.x)<colonDist &&
                                Math.abs((rectCheck2.x + rectCheck2.width) - rectCheck.x)>picMax&&type==OcrConstants.EXTRA_ENGINE) {
                            {
                                // Example for EXTRA_ENGINE: this box is at x 200, and the next box
                                // at x 150 with width 40 ends at 190, 10 pixels away and inside
                                // the 5-to-20 window. The box becomes x 150 with its own width
                                // plus 40 plus 10, and the next contour is skipped because zero is
                                // moved to it before the increment.
                                rectCheck.x=rectCheck2.x;
                                rectCheck.width=rectCheck.width +rectCheck2.width +10;
                                Imgproc.rectangle(imgCopy, new Point(rectCheck.x, rectCheck.y), new Point(rectCheck.x + rectCheck.width, rectCheck.y + rectCheck.height), green);

                                zero = nextLoop;


                            }
                        }
                    }
                    // The kept box is added once, after any join; the extra rectangle drawn at a
                    // join only marks the local copy.
                    Imgproc.rectangle(imgCopy, new Point(rectCheck.x,rectCheck.y), new Point(rectCheck.x+rectCheck.width, rectCheck.y+rectCheck.height), green);
                    blocksOfText.add(rectCheck);
                }

                zero++;
            }
        }
    }

    /**
     * Reads a Malaysian passport page from padded text blocks at fixed positions: the passport
     * number near (30, 110), the name near (30, 320) and, while headerPending, an address. Boxes
     * may be appended to printedBoxes during the loop, either sub-blocks split out of a tall box
     * or a default name area, and the loop visits them too because it checks size on every pass.
     * country is set to MALAYSIA at the end.
     */
    private void extractFields(Mat image, List printedBoxes, ImageOptions tags, int documentType) {

        int blankPlaceHolder = 0;
        tags.name = "";
        for (int k = 0; k < printedBoxes.size(); k++) {
            // Each box is widened by 2 pixels on every side; the position tests below use these
            // padded coordinates.
            int x = ((Rect)printedBoxes.get(k)).x - 2;
            int y = ((Rect)printedBoxes.get(k)).y - 2;
            int width = ((Rect)printedBoxes.get(k)).width + 4;
            int height = ((Rect)printedBoxes.get(k)).height + 4;
            Rect detectionArea = new Rect(x, y, width, height);

            //check for given name heading with subfield algorithm
            if((y>290&&y<320 && Math.abs(x - 30) < 20))
            {
                // Boxes taller than 40 in this band may hold several lines, so text blocks are
                // detected again inside the crop. Sub-blocks wider than 20 and taller than 13 are
                // shifted by the crop's origin into full-image coordinates, widened by 2, and
                // appended for later passes.
                if(detectionArea.height>40)
                {
                    Mat frame=new Mat();

                    frame=image.submat(detectionArea);

                    ArrayList blocksOfText= new ArrayList<Rect>();
                    detectTextBlocks(frame,blocksOfText,documentType);

                    for (int j = 0; j < blocksOfText.size(); j++) {
                        if(((Rect)blocksOfText.get(j)).width>20&&((Rect)blocksOfText.get(j)).height>13)
                        {
                            ((Rect)blocksOfText.get(j)).x += detectionArea.x;
                            ((Rect)blocksOfText.get(j)).y += detectionArea.y;
                            int newOffSet=2;
                            ((Rect)blocksOfText.get(j)).width=((Rect)blocksOfText.get(j)).width+newOffSet;
                            printedBoxes.add(((Rect)blocksOfText.get(j)));
                        }
                    }
                }
            }

            // Passport number: a digit read with the adaptive method, with dashes removed.
            if (Math.abs(x - 30) < 20 && Math.abs(y - 110) < 20) {
                String passportNo = recognizeText(detectionArea, image, OcrConstants.SCOPE_DIGITS, OcrConstants.METHOD_ADAPTIVE, OcrConstants.CONTRAST_NONE, documentType);
                tags.passportNumber = passportNo.replace("-", "");
            } else if (Math.abs(x - 30) < 20 && Math.abs(y - 320) < 20) {
                String name = "";
                int nameScope;

                // On a first page the address is taken from this same reading, so digits are
                // allowed; otherwise only capitals are.
                if(headerPending) {
                    name = recognizeText(detectionArea, image, OcrConstants.SCOPE_ALPHANUMERIC, OcrConstants.METHOD_ADAPTIVE, OcrConstants.CONTRAST_NONE, documentType);
                    nameScope = OcrConstants.SCOPE_ALPHANUMERIC;
                }
                else{
                    name = recognizeText(detectionArea, image, OcrConstants.SCOPE_UPPERCASE, OcrConstants.METHOD_ADAPTIVE, OcrConstants.CONTRAST_NONE, documentType);
                    nameScope = OcrConstants.SCOPE_UPPERCASE;
                }

                // A second reading with Otsu and the same scope is compared with the first by
                // counting characters other than spaces and dashes, excluding the last two of
                // each.
                String addLength2=recognizeText(detectionArea, image, nameScope, OcrConstants.METHOD_OTSU, OcrConstants.CONTRAST_NONE, documentType);

                String tempStringCheck = "";
                //iterate through name
                if(name.length() > 2)
                {
                    for(int p=0; p<name.length()-2;p++) {
                        if(!name.substring(p,p+1).equals(" ")&&!name.substring(p,p+1).equals("-")){
                            tempStringCheck = tempStringCheck +  name.substring(p,p+1).toString();
                        }
                    }
                }

                String nameCheck2=addLength2;
                String tempString5="";
                //iterate through second reading
                if(nameCheck2.length() > 2)
                {
                    for(int p=0; p<nameCheck2.length()-2;p++) {
                        if(!nameCheck2.substring(p,p+1).equals(" ")&&!nameCheck2.substring(p,p+1).equals("-")){
                            tempString5 = tempString5 +  nameCheck2.substring(p,p+1).toString();
                        }
                    }
                }

                // keep the reading with more characters, the first one on a tie
                if(tempString5.length()>tempStringCheck.length())
                {
                    name=nameCheck2;
                }

                String tempStringAdd="";
                String tempStringAdd2="";

                // text after the second line break goes to tempStringAdd
                if(name.length() >= 2)
                {
                    // Example: AAA, newline, BBB, newline, CCC leaves tempStringAdd2 as the first
                    // two lines with the break between them, and tempStringAdd as the second break
                    // followed by CCC; everything from the second line break onward goes to the
                    // address part.
                    Boolean newline=false;
                    int newlineCount=0;
                    for(int z=0; z< name.length();z++ ) {

                        if(name.substring(z,z+1).equals("\n"))
                        {
                            if( name.substring(z+1,z+1+1).equals("\n"))
                            {
                                if(z==name.length()-2)
                                {
                                    break;
                                }


                                name.replace(name.substring(z,z+1),",");



                                name.replace(name.substring(z+1,z+1+1)," ");

                            }
                            else
                            {
                                name.replace(name.substring(z,z+1),",");
                            }

                            if(newlineCount==0)
                            {
                                name.replace(name.substring(z,z+1)," ");}
                            else if(newlineCount>0)
                            {newline=true;}
                            newlineCount++;
                        }
                        if (newline)
                        {
                            tempStringAdd=tempStringAdd+name.substring(z,z+1);
                        }
                        else
                        {
                            tempStringAdd2=tempStringAdd2+name.substring(z,z+1);
                        }
                    }
                }
                String tempString2="";
                //conditional to filter out characters
                if(tempStringAdd2.length()>2)
                {
                    for(int b=0; b< tempStringAdd2.length();b++ ) {

                        if(!tempStringAdd2.substring(b,b+1).equals("-"))
                        {
                            tempString2=tempString2+tempStringAdd2.substring(b,b+1);
                        }
                    }
                }

                // Dots are stripped, and a name already set earlier in the loop is placed after
                // this one, with a space between.
                tags.name = !tags.name.isEmpty()?
                        tempString2.replace("", "")
                                .replace("", "")
                                .replace("", "")
                                .replace("", "")
                                .replace(".", "")
                        +" "+tags.name:
                        tempString2.replace("", "")
                                .replace("", "")
                                .replace("", "")
                                .replace("", "")
                                .replace(".", "");
                // Line breaks left in the name become spaces.
                tags.name= tags.name.replace("\n", " ");

                // The first page's address is taken from this reading only once, because
                // headerPending is cleared before it is stored.
                if(headerPending)
                {
                    headerPending=false;
                    if(tempStringAdd.length() > 2)
                    {
                        for(int a=0; a< tempStringAdd.length()-2;a++ ) {

                            if(tempStringAdd.substring(a,a+1).equals('\n'))
                            {
                                tempStringAdd.replace(tempStringAdd.substring(a,a+1),",");

                                if(tempStringAdd.substring(a+1,a+1).equals('\n'))
                                {
                                    tempStringAdd.replace(tempStringAdd.substring(a,a+1)," ");
                                }
                            }
                        }
                    }
                    tags.address=tempStringAdd;
                }
            }
            else if (headerPending&&(Math.abs(x - 30) < 20&&y>0)){
                // Any other box at the left margin while headerPending is set takes the address
                // from a strip 400 wide, running from the image top down to two pixels above the
                // bottom. Its x lies between 11 and 49, so x + 400 stays inside the 800-pixel
                // width.
                headerPending=false;

                x = ((Rect)printedBoxes.get(k)).x - 2;
                int lowerBound = image.rows()-2;
                String name2 = recognizeText(new Rect(x,0,400,lowerBound), image, OcrConstants.SCOPE_ALPHANUMERIC, OcrConstants.METHOD_OTSU, OcrConstants.CONTRAST_NONE, documentType);

                // The last two characters of the reading are dropped, one per substring call.
                if(name2.length() > 2)
                {
                    name2 = name2.substring(0,name2.length()-1);
                    name2 = name2.substring(0,name2.length()-1);
                }

                for(int p=0; p<name2.length()-2;p++) {

                    if(name2.substring(p,p+1).equals('\n'))
                    {
                        name2.substring(p,p+1).replace(name2.substring(p,p+1),",");

                        if(name2.substring(p,p+1).equals('\n'))
                        {
                            name2.substring(p,p+1).replace(name2.substring(p,p+1)," ");
                        }
                    }
                }
                tags.address=name2;
            }

            // no name found: add a default name area once
            if(k == printedBoxes.size() - 1)
            {
                if(tags.name.isEmpty()&&blankPlaceHolder==0)
                {
                    // Example: the default box at (29, 320) pads to (27, 318), which is within 20
                    // of (30, 320), so the appended box is read as the name on the next pass.
                    // blankPlaceHolder stops a second box from being added when that new box is
                    // itself the last one.
                    int x1=29;
                    int y1=320;
                    int blankWidth =300;
                    int blankHeight=50;
                    printedBoxes.add(new Rect(x1, y1, blankWidth, blankHeight));
                    blankPlaceHolder=1;
                }
            }



        }

        // Overwrites any country already set on tags.
        tags.country="MALAYSIA";
    }

    /**
     * Reads a layout whose fields sit around x 282 and x 470: the passport number near (470, 185),
     * with the country from the box on its row near x 282; the name from boxes near (282, 96) and
     * (282, 120); and, while headerPending, the address below a box near (282, 328). Positions use
     * the same 2-pixel padding as the other readers, with a tolerance of 25.
     */
    private void readLowerFields(Mat image, List printedBoxes, ImageOptions tags, int documentType) {
        // name starts empty so the two name boxes can be joined in either visiting order.
        tags.name="";


        for (int k = 0; k < printedBoxes.size(); k++) {
            int x = ((Rect)printedBoxes.get(k)).x - 2;
            int y = ((Rect)printedBoxes.get(k)).y - 2;
            int width = ((Rect)printedBoxes.get(k)).width + 4;
            int height = ((Rect)printedBoxes.get(k)).height + 4;
            Rect detectionArea = new Rect(x, y, width, height);

            {

                if ((Math.abs(x - 470) < 25 && Math.abs(y - 185) < 25)) {

                    String name2="";

                    // look for the box on the same row at x 282
                    for(int l=0; l<printedBoxes.size(); l++)
                    {
                        Rect rectSex=(Rect)printedBoxes.get(l);
                        int x2=rectSex.x - 2;
                        int y2=rectSex.y - 2;
                        int width2 = rectSex.width + 4;
                        int height2 = rectSex.height + 4;

                        // A box on the same row within 25 pixels, near x 282 and narrower than 200
                        // after padding, is read as the country.
                        if(Math.abs(x2 - (282)) < 25 && Math.abs(y2 - y) < 25 && width2 < 200) {
                            {
                                Rect detectionAreaSex=new Rect(x2, y2, width2, height2);

                                String sexCheck = recognizeText(detectionAreaSex, image, OcrConstants.SCOPE_UPPERCASE, OcrConstants.METHOD_GRAY, OcrConstants.CONTRAST_NONE, documentType);
                                if(sexCheck.length() > 2)
                                {
                                    String tempStringSex = sexCheck.replace("\n", sexCheck.substring(0,sexCheck.length()-1));
                                    sexCheck = tempStringSex.replace("\n", tempStringSex.substring(0,tempStringSex.length()-1));
                                }
                                // An OCR reading of MALAVSIA is taken as MALAYSIA; any other
                                // reading is stored as the country.
                                if("MALAVSIA".equals(sexCheck))
                                {
                                    tags.country="MALAYSIA";
                                }
                                else
                                {
                                    tags.country=sexCheck;
                                }

                                name2=sexCheck;
                                // Setting l past the end stops the search after the first matching
                                // box.
                                l=printedBoxes.size()+1;
                            }
                        }
                    }

                    if(name2 == "MALAYSIA")
                    {
                        recognizeText(detectionArea, image, OcrConstants.SCOPE_DIGITS, OcrConstants.METHOD_GRAY, OcrConstants.CONTRAST_NONE, documentType);
                        correctCheckDigits("", "", "", detectionArea, image, documentType);
                        tags.passportNumber = "";
                        tags.country= "MALAYSIA";
                    }
                    else
                    {
                        // Otherwise the passport number is read with letters and digits allowed
                        // and stored as read.
                        String passportNo = recognizeText(detectionArea, image, OcrConstants.SCOPE_ALPHANUMERIC, OcrConstants.METHOD_GRAY, OcrConstants.CONTRAST_NONE, documentType);

                        tags.passportNumber=passportNo;
                    }
                }
                else if ((Math.abs(x - 282) < 25 && Math.abs(y - 96) < 25))
                {
                    String name = recognizeText(detectionArea, image, OcrConstants.SCOPE_UPPERCASE, OcrConstants.METHOD_GRAY, OcrConstants.CONTRAST_NONE, documentType);

                    int width2 = name.length();

                    name.replace("","");
                    name.replace("","");
                    name.replace("","");
                    name.replace("","");


                    for(int h=0; h<name.length();h++) {
                        name.substring(h,h+1).equals('\n');
                    }

                    // This box's text is put in front of any name already set, and the (282, 120)
                    // branch appends its text after it, so the result is this line then that line
                    // whichever box is visited first. For example, with B already set, reading A
                    // here gives A B.
                    if(!tags.name.isEmpty())
                    {
                        tags.name = name+" "+tags.name;
                    }
                    else
                    {
                        tags.name = name;
                    }
                }
                else if (Math.abs(x - 282) < 25 && Math.abs(y - 120) < 25)
                {
                    String name=recognizeText(detectionArea, image, OcrConstants.SCOPE_UPPERCASE, OcrConstants.METHOD_GRAY, OcrConstants.CONTRAST_NONE, documentType);

                    for(int h1=0; h1<name.length();h1++) {

                        if(name.substring(h1,h1+1).equals('\n'))
                        {
                            name.replace(name.substring(h1,h1+1)," ");
                        }
                    }

                    name.replace("","");
                    name.replace("","");
                    name.replace("","");
                    name.replace("","");

                    // Appending keeps this line after the (282, 96) line; an empty name takes this
                    // text alone.
                    if(!tags.name.isEmpty())
                    {
                        tags.name += " "+name;
                    }
                    else
                    {
                        tags.name = name;
                    }
                }
                else {
                    // Address: while headerPending, a box near (282, 328) marks where the address
                    // begins. headerPending is not cleared here, so each matching box replaces the
                    // address.
                    if(headerPending &&(Math.abs(x-282)<25))
                    {
                        if(Math.abs(y - (328))<25)
                        {
                            x = ((Rect)printedBoxes.get(k)).x - 2;
                            y = ((Rect)printedBoxes.get(k)).y + 20;
                            // The strip starts 20 pixels below the box's top and ends two pixels
                            // above the image bottom. Example: a 600-row image and a box top at y
                            // 330 give a start at y 350 and a height of 600 - 2 - 350 = 248.
                            int lowerBound = image.rows()-2 - y;
                            String name2 = recognizeText(new Rect(x,y,400,lowerBound), image, OcrConstants.SCOPE_ALPHANUMERIC, OcrConstants.METHOD_GRAY, OcrConstants.CONTRAST_NONE, documentType);

                            // The last two characters of the reading are dropped, one per
                            // substring call.
                            if(name2.length() > 2)
                            {
                                name2 = name2.substring(0,name2.length()-1);
                                name2 = name2.substring(0,name2.length()-1);
                            }

                            for(int p=0; p<name2.length()-2;p++) {

                                if(name2.substring(p,p+1).equals('\n'))
                                {
                                    name2.substring(p,p+1).replace(name2.substring(p,p+1),",");

                                    if(name2.substring(p,p+1).equals('\n'))
                                    {
                                        name2.substring(p,p+1).replace(name2.substring(p,p+1)," ");
                                    }
                                }
                            }


                            tags.address=name2;
                        }
                    }
                    continue;
                }

            }
        }
    }

    /**
     * Reads the machine-readable zone: it finds the first qualifying box, reads a 90-pixel band
     * around it as two lines, then takes the issuing country and the name from line one and the
     * document number from line two. Only the first half of mrzBoxes is searched, so a list with a
     * single box is never searched; the method returns after the first box that qualifies, and if
     * none does, tags are left untouched.
     */
    private void parseMrz(Mat image, List mrzBoxes, ImageOptions tags, int documentType) {
        int i;

        for (i=0; i < mrzBoxes.size()/2;i++) {
            // Boxes are padded by 8 pixels on each side; the left, right and bottom edges are
            // clamped to the image, and the top is not.
            int x = ((Rect)mrzBoxes.get(i)).x - 8;
            int y = ((Rect)mrzBoxes.get(i)).y - 8;
            int width = ((Rect)mrzBoxes.get(i)).width + 16;
            int height = ((Rect)mrzBoxes.get(i)).height + 16;
            if(x<0)
            {
                x=0;
            }

            if(width+x>image.cols()-1)
            {
                width=image.cols()-1-x;
            }

            if(height+y>image.rows()-1)
            {
                height=image.rows()-1 - y;
            }
            Rect detectionArea = new Rect(x, y, width, height);



            // A box qualifies when its padded top is below y 350 and it is wider than 400.
            if (y>350&& width>400) {
                // The band is recentred to start 45 pixels above the padded top, with a height of
                // 90. Example: a padded top at 500 gives rows 455 to 544.
                detectionArea.y = detectionArea.y - 45;
                detectionArea.height = 90;

                // recognizeText sends MRZ-type reads to ocrAlphanumeric with its MRZ whitelist.
                String mrz_string = recognizeText(detectionArea, image, 12, OcrConstants.METHOD_OTSU, 31, documentType);

                // split the MRZ text into its two lines
                Boolean secondLine=false;

                int mrzLength = mrz_string.length();
                String l1 ="";
                String l2 ="";
                String tempString2="";

                if(mrzLength > 2)
                {
                    // Spaces are dropped; characters before the first line break go to l1 and all
                    // later ones to l2, further line breaks are skipped, and the last two
                    // characters are never read. Example: P<CANAAA<<BB, newline, X123, then two
                    // newlines, gives l1 P<CANAAA<<BB and l2 X123.
                    for (int h=0; h < mrz_string.length()-2; h++) {
                        if ((int) mrz_string.charAt(h) != (int) ' ') {
                            if ((int) mrz_string.charAt(h) == (int) '\n') {
                                secondLine = true;
                            } else {
                                if (secondLine) {
                                    l2 = l2 + mrz_string.charAt(h);
                                } else {
                                    l1 = l1 + mrz_string.charAt(h);
                                }
                            }
                        }
                    }
                }

                //issuing country value in MRZ takes from index 2 to 5
                if(l1.length()>5) {
                    // Example: l1 P<CANAAA<<BB gives CAN, which countryNames maps to CANADA.
                    String temp_country = l1.substring(2, 5);
                    int len = countryNames.size();
                    if (countryNames.containsKey(temp_country)) {
                        tags.country = (String) countryNames.get(temp_country);
                    } else {
                        tags.country = temp_country;
                    }

                    String tempString1 ="";

                    int cLt = 0;

                    // read the name, mapping digits misread for letters
                    for (int z=5;z < l1.length()-2; z++){

                        // A '<' followed by another '<' is skipped and counted, with the count
                        // kept across the whole line. A single '<', or the last one of a run,
                        // becomes one space unless more than two have been counted, which ends the
                        // name. Example: AAA<<BB<CC<<<<<X becomes AAA BB CC.
                        if ((int) l1.charAt(z) == (int) '<') {
                            if ((int) l1.charAt(z+1) == (int) '<') {
                                cLt++;
                                continue;
                            }
                            else if (cLt > 2) {
                                break;
                            }
                            else if (((int) l1.charAt(z+1)==(int) '\n')) {
                                break;
                            }
                            else {
                                tempString1 =tempString1+ ' ';
                            }
                        }
                        else if ((int) l1.charAt(z)==(int) '6') {
                            // Digit-to-letter pairs used here: 6 to G, 2 to Z, 3 and 8 to B, 4 to
                            // A, 0 to O, 1 to I; all other characters are copied.
                            tempString1 =tempString1+ 'G';
                            continue;
                        }
                        else if ((int) l1.charAt(z)==(int) '2') {
                            tempString1 =tempString1+ 'Z';
                            continue;
                        }
                        else if (((int) l1.charAt(z)==(int) '3' ||
                                (int) l1.charAt(z)==(int) '8')) {

                            tempString1 =tempString1+ 'B';
                            continue;
                        }
                        else if (((int) l1.charAt(z)==(int) '4')) {
                            tempString1 =tempString1+ 'A';
                            continue;
                        }

                        else if( ((int) l1.charAt(z)==(int) '0')) {
                            tempString1 =tempString1+ 'O';
                            continue;
                        }
                        else if (((int) l1.charAt(z)==(int) '1')) {
                            tempString1 =tempString1+ 'I';
                            continue;
                        }
                        else {
                            tempString1 =tempString1+ l1.charAt(z);
                            continue;
                        }
                    }

                    tags.name = tempString1;
                }

                // The number is built from at most the first 12 characters of l2, and only when l2
                // is longer than 12; otherwise passportNumber becomes an empty string.
                if(l2.length()> 12) {
                    for (int p=0;p < 12; p++)
                    {
                        char currentChar = l2.charAt(p);
                        // Position 0 is treated as a letter: 4 becomes A, 8 becomes B, 2 becomes
                        // Z, a 0 is dropped, and anything else is kept.
                        if(p==0) {
                            if (currentChar == (int) '4') {
                                tempString2=tempString2+ 'A';
                            }
                            else if ((int)l2.charAt(p) == (int) '8') {
                                tempString2=tempString2+ 'B';
                                continue;
                            }
                            else if (((int) l2.charAt(p)==(int) '2')) {
                                tempString2=tempString2+ 'Z';
                                continue;
                            }
                            else if((int) l2.charAt(p)==(int) '0')
                            {
                                tempString2=tempString2+ "";
                                continue;
                            }
                            else
                            {
                                tempString2=tempString2+ l2.charAt(p);
                                continue;
                            }
                        }
                        else
                        {
                            // Later positions are treated as digits: A becomes 4, B becomes 8, O
                            // or D becomes 0, and Z becomes 2.
                            if ((int) l2.charAt(p) == (int) 'A' &&
                                    p>0) {
                                tempString2=tempString2+ '4';
                            }
                            else if ((int) l2.charAt(p) == (int) 'B')
                            {
                                tempString2=tempString2+ '8';
                                continue;
                            }
                            else if (((int) l2.charAt(p) == (int) 'O')||(int) l2.charAt(p) == (int) 'D') {
                                tempString2=tempString2+ "0";
                                continue;
                            }
                            else if ((int) l2.charAt(p) == (int) 'Z') {
                                tempString2=tempString2+ '2';
                                continue;
                            }
                            else if(tempString2.length()>=8)
                            {
                                // past 8 characters only one more digit is taken
                                if(Character.isDigit(l2.charAt(p)))
                                {
                                    tempString2=tempString2+ l2.charAt(p);
                                }
                                break;
                            }
                            else
                            {
                                tempString2=tempString2+ l2.charAt(p);
                                continue;
                            }
                        }
                    }
                }

                // Example: l2 A12345678<9 keeps A, then 1 to 7 bring the length to 8, and 8 is
                // appended before the loop stops, giving A12345678.
                tags.passportNumber=tempString2;
                // Only the first qualifying box is used.
                return;
            }
        }

    }

    /**
     * Reads a Thai passport page: two boxes on the row near y 50 both give passportNumber, and
     * boxes near (360, 185) and (255, 165) give the name, each after the region is resized or
     * shifted to where the text sits. Boxes are visited from last to first, so when two boxes set
     * the same field, the one earlier in the list wins. A left-margin box while headerPending
     * gives the address, and country is set to THAILAND.
     */
    private void readThaiFields(Mat image, List printedBoxes, ImageOptions tags, int documentType) {
        for (int k = printedBoxes.size() - 1; k >= 0; k--) {
            int x = ((Rect)printedBoxes.get(k)).x - 2;
            int y = ((Rect)printedBoxes.get(k)).y - 2;
            int width = ((Rect)printedBoxes.get(k)).width + 4;
            int height = ((Rect)printedBoxes.get(k)).height + 4;
            Rect detectionArea = new Rect(x, y, width, height);


            if (Math.abs(x - (110 + 30)) < 20 && Math.abs(y - 50) < 20) {

                // Near (140, 50) the region is moved to x 355, narrowed to the padded width
                // divided by 1.6, and set to 50 high; for example, a width of 160 becomes 100.
                detectionArea.x=355;
                detectionArea.width=(int)(width / 1.6);
                detectionArea.height=50;

                String passportNo = recognizeText(detectionArea, image, OcrConstants.SCOPE_DIGITS, OcrConstants.METHOD_ADAPTIVE, OcrConstants.CONTRAST_NONE, documentType);
                String nameConcat="";

                // Spaces and dashes are removed only from readings longer than two characters; a
                // shorter reading stores an empty number.
                if(passportNo.length()>2)
                {
                    for(int k1=0; k1<passportNo.length(); k1++)
                    {
                        if(passportNo.charAt(k1)!=' '&&passportNo.charAt(k1)!='-')
                            nameConcat=nameConcat+passportNo.charAt(k1);
                    }
                }
                tags.passportNumber = nameConcat;
            }
            else if(Math.abs(x - (110 + 240)) < 20 && Math.abs(y - 50) < 20)
            {
                // Near (350, 50): a second reading of the number, 50 pixels tall, with lightness
                // contrast and Otsu; it writes the same field as the box near (140, 50).
                detectionArea.height=50;

                String issuingCountry = recognizeText(detectionArea, image, OcrConstants.SCOPE_DIGITS, OcrConstants.METHOD_OTSU, OcrConstants.CONTRAST_LIGHTNESS, documentType);
                String nameConcat="";

                if(issuingCountry.length()>2)
                {
                    for(int k1=0; k1<issuingCountry.length(); k1++)
                    {
                        if(issuingCountry.charAt(k1)!=' '&&issuingCountry.charAt(k1)!='-')
                            nameConcat=nameConcat+issuingCountry.charAt(k1);
                    }
                }
                tags.passportNumber = nameConcat;
            }
            else if(Math.abs(x - (110 + 250)) < 20 && Math.abs(y - (75 + 110)) < 20) {
                // Near (360, 185): letters, with dashes removed, appended after a space to the
                // current name.
                String surname = recognizeText(detectionArea, image, OcrConstants.SCOPE_LETTERS, OcrConstants.METHOD_OTSU, OcrConstants.CONTRAST_NONE, documentType);
                String nameConcat="";

                if(surname.length()>2)
                {
                    for(int k1=0; k1<surname.length(); k1++)
                    {
                        if(surname.charAt(k1)!='-')
                        nameConcat=nameConcat+surname.charAt(k1);
                    }
                }
                tags.name=tags.name +" "+nameConcat;
            }
            else if(Math.abs(x - (110 + 145)) < 20 && Math.abs(y - (75 + 90)) < 20)
            {
                // Near (255, 165) the region is shifted 55 right and 5 up and fixed at 270 by 30
                // before letters are read. Example: a padded box at x 250, y 160 gives the
                // rectangle (305, 155, 270, 30).
                detectionArea.x += 55;
                detectionArea.width = 270;
                detectionArea.height = 30;
                detectionArea.y = detectionArea.y - 5;

                String lastName = recognizeText(detectionArea, image, OcrConstants.SCOPE_LETTERS, OcrConstants.METHOD_OTSU, OcrConstants.CONTRAST_NONE, documentType);
                String nameConcat="";

                if(lastName.length()>2)
                {
                    for(int k1=0; k1<lastName.length(); k1++)
                    {
                        // Dots, dashes and apostrophes are removed.
                        if(lastName.charAt(k1)!='.'&&lastName.charAt(k1)!='-'&&lastName.charAt(k1)!='\'')
                            nameConcat=nameConcat+lastName.charAt(k1);
                    }
                }
                // This replaces the whole name, including any surname appended on an earlier
                // visit.
                tags.name=nameConcat;

            }
            else {
                // While headerPending, a box within 20 of x 30 and below the top starts the
                // address; headerPending is cleared, so only the first such box in visiting order
                // is read.
                if(headerPending &&(Math.abs(x-30)<20))
                {
                    if(y>0)
                    {
                        headerPending=false;

                        x = ((Rect)printedBoxes.get(k)).x - 2;
                        int lowerBound = image.rows()-2;
                        // The strip is 400 wide and runs from the image top down to two pixels
                        // above the bottom.
                        String name2 = recognizeText(new Rect(x,0,400,lowerBound), image, OcrConstants.SCOPE_ALPHANUMERIC, OcrConstants.METHOD_OTSU, OcrConstants.CONTRAST_NONE, documentType);

                        // The last two characters of the reading are dropped, one per substring
                        // call.
                        if(name2.length() > 2)
                        {
                            name2 = name2.substring(0,name2.length()-1);
                            name2 = name2.substring(0,name2.length()-1);
                        }

                        // Each line break becomes a comma, and a line break directly after it
                        // becomes a space. Example: AAA, two newlines, BBB becomes AAA, BBB with a
                        // comma and a space between.
                        for(int p=0; p<name2.length();p++) {

                            if((int)name2.charAt(p)==(int)'\n')
                            {
                                StringBuilder sb=new StringBuilder(name2);
                                sb.setCharAt(p,',');
                                name2=sb.toString();

                                if((int)name2.charAt(p+1)==(int)'\n')
                                {
                                    StringBuilder sb1=new StringBuilder(name2);
                                    sb1.setCharAt(p+1,' ');
                                    name2=sb1.toString();
                                }
                            }
                        }
                        tags.address=name2;
                    }
                }

                continue;
            }
        }

        // Set after the loop, overwriting any country already on tags.
        tags.country="THAILAND";

    }


    /**
     * Reads a second Thai page layout: the passport number near (430, 285) and the name from a box
     * near y 360 anywhere from x 296 to 464. Boxes are visited from last to first, so when several
     * match the same field, the earliest in the list is written last and kept. country is set to
     * THAILAND.
     */
    private void readSecondaryFields(Mat image, List printedBoxes, ImageOptions tags, int documentType) {
        for (int k = printedBoxes.size() - 1; k >= 0; k--) {
            int x = ((Rect)printedBoxes.get(k)).x - 2;
            int y = ((Rect)printedBoxes.get(k)).y - 2;
            int width = ((Rect)printedBoxes.get(k)).width + 4;
            int height = ((Rect)printedBoxes.get(k)).height + 4;
            Rect detectionArea = new Rect(x, y, width, height);


            if (Math.abs(x - (430)) < 20 && Math.abs(y - (285)) < 20) {

                // Digits with the adaptive method and lightness contrast.
                String passportNo = recognizeText(detectionArea, image, OcrConstants.SCOPE_DIGITS, OcrConstants.METHOD_ADAPTIVE, OcrConstants.CONTRAST_LIGHTNESS, documentType);
                String nameConcat="";

                // Spaces and dashes are removed with no length check, so a short reading is kept
                // as it is.
                for(int k1=0; k1<passportNo.length(); k1++)
                {
                    if(passportNo.charAt(k1)!=' '&&passportNo.charAt(k1)!='-')
                        nameConcat=nameConcat+passportNo.charAt(k1);
                }
                tags.passportNumber = nameConcat;
            }
            else if (Math.abs(x - 380) < 85
                    && Math.abs(y - (360)) < 20)
            {
                // Capitals with the adaptive method; dashes are removed only from readings longer
                // than two characters, otherwise the name becomes empty.
                String firstNames = recognizeText(detectionArea, image, OcrConstants.SCOPE_UPPERCASE, OcrConstants.METHOD_ADAPTIVE, OcrConstants.CONTRAST_NONE, documentType);
                String nameConcat="";

                if(firstNames.length() > 2)
                {
                    for(int k1=0; k1<firstNames.length(); k1++)
                    {
                        if(firstNames.charAt(k1)!='-')
                            nameConcat=nameConcat+firstNames.charAt(k1);
                    }
                }
                tags.name=nameConcat;
            }
        }

        tags.country="THAILAND";

    }


    /**
     * Entry point: converts bmp, scales it to 800 pixels wide, detects text blocks and runs the
     * reader for documentType, returning an OcrResult built from tags. Results are also written
     * into tags, so the caller's ImageOptions is changed in place. An empty image returns success
     * with tags unchanged; a documentType that has no reader returns failure with tags as they
     * were.
     */
    public OcrResult recognize(Bitmap bmp, ImageOptions tags, boolean firstPage, int documentType) {


        Mat imgRamp = new Mat();
        // bitmapToMat produces a four-channel RGBA Mat.
        Utils.bitmapToMat(bmp, imgRamp);

        Mat imgRecognize = imgRamp.clone();
        Mat imgRampNew= new Mat();

        // headerPending must be set before any reader runs, since the readers decide from it
        // whether to read an address.
        headerPending=firstPage;

        OcrResult result;
        if(imgRecognize.empty()) {
        	return new OcrResult (true, tags.name, tags.passportNumber, tags.address, tags.country, tags.documentType);
        }

        // Dropping alpha leaves three channels; the bilateral filters in recognizeText accept only
        // one or three.
        Imgproc.cvtColor(imgRecognize, imgRecognize, Imgproc.COLOR_RGBA2RGB);

        // field positions below are in pixels of the image scaled to 800 wide
        float desWidth = 800;
        // Example: a 2000x1500 photo gives a scaleFactor of 2.5 and is resized to 800x600; the
        // height is truncated toward zero.
        double scaleFactor = ((double)imgRecognize.cols()/(double)desWidth);
        int desHeight = (int)((imgRecognize.rows()/scaleFactor));

        Imgproc.resize(imgRecognize, imgRecognize, new Size( desWidth, desHeight));

        ArrayList blocksOfText= new ArrayList<Rect>();
        // NO_DETECTION skips block detection and leaves the list empty.
        if(documentType!=OcrConstants.NO_DETECTION) {
            detectTextBlocks(imgRecognize, blocksOfText, documentType);
        }

        if(documentType==OcrConstants.MALAYSIA_PASSPORT) {
            // For Malaysian pages, a box in the name band is extended over the box that starts
            // where it ends before fields are read.
            mergeOverlappingBoxes(blocksOfText, documentType);
            //get contents
            extractFields(imgRecognize, blocksOfText, tags, documentType);
            tags.documentType=OcrConstants.MALAYSIA_PASSPORT;
            if(tags.passportNumber!=null)
                tags.passportNumber.replace("\n","").replace("-", "");
            result = new OcrResult(true,
                    tags.name,
                    tags.passportNumber,
                    tags.address,
                    tags.country,
                    tags.documentType);
            return result;
        }
        else if(documentType==OcrConstants.LOWER_FIELDS) {
            readLowerFields(imgRecognize, blocksOfText, tags, documentType);
            tags.documentType=OcrConstants.LOWER_FIELDS;
            if(tags.passportNumber!=null)
                tags.passportNumber.replace("\n", "");
            result = new OcrResult(true,
                    tags.name,
                    tags.passportNumber,
                    tags.address,
                    tags.country,
                    tags.documentType);
            return result;
        }
        else if(documentType==OcrConstants.MRZ) {
            parseMrz(imgRecognize, blocksOfText, tags, documentType);
            tags.documentType=OcrConstants.MRZ;
            if(tags.passportNumber!=null)
                tags.passportNumber.replace("\n", "");
            result = new OcrResult(true,
                    tags.name,
                    tags.passportNumber,
                    tags.address,
                    tags.country,
                    tags.documentType);
            return result;
        }
        else if(documentType==OcrConstants.THAI_PASSPORT){
            readThaiFields(imgRecognize, blocksOfText, tags, documentType);
            tags.documentType=OcrConstants.THAI_PASSPORT;

            result = new OcrResult(true,
                    tags.name,
                    tags.passportNumber,
                    tags.address,
                    tags.country,
                    OcrConstants.THAI_PASSPORT);
            return result;
        }
        else if(documentType==OcrConstants.THAI_SECONDARY){
            readSecondaryFields(imgRecognize, blocksOfText, tags, documentType);
            tags.documentType=OcrConstants.THAI_SECONDARY;

            result = new OcrResult(true,
                    tags.name,
                    tags.passportNumber,
                    tags.address,
                    tags.country,
                    OcrConstants.THAI_SECONDARY);
            return result;
        }

        // Reached only for types that have no reader; success is false.
        result = new OcrResult(false,
                tags.name,
                tags.passportNumber,
                tags.address,
                tags.country,
                tags.documentType);
        return result;
    }


    /**
     * Loads OpenCV each time the activity resumes: the library bundled in the package when
     * initDebug finds it, otherwise the one provided through the OpenCV Manager.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            // initAsync returns at once, and loaderCallback is notified when the manager has
            // loaded the library.
            OpenCVLoader.initAsync("3.2.0", this, loaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            // Status 0 is LoaderCallbackInterface.SUCCESS, so the callback runs as if the manager
            // had loaded the library.
            loaderCallback.onManagerConnected(0);
        }
    }

}
