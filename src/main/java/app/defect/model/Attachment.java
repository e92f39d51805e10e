/*
 * Holds one attachment's id, name, link and format, read from a JSON object or left as empty
 * strings, plus an optional thumbnail bitmap. loadThumbnail chooses how to build the thumbnail
 * from a format string. Image formats are fetched synchronously through the Universal Image Loader
 * singleton, video formats get a frame from MediaMetadataRetriever, and any other format clears
 * the thumbnail. Neither constructor fills the thumbnail, so callers run loadThumbnail themselves,
 * and both of its loading paths block the calling thread.
 */
package app.defect.model;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Serializable {

    private String id,name,link,format;
    /**
     * Null until loadThumbnail or setThumbnail sets it; it is never read from JSON.
     */
    private Bitmap thumbnail;

    /**
     * Starts every text field at the empty string, so the getters of a blank attachment return ""
     * rather than null.
     */
    public Attachment(){
        setId("");
        setName("");
        setLink("");
        setFormat("");
        setThumbnail(null);
        validateFormat("");
    }

    // Only recognises the supported formats; nothing is done with the result.
    private void validateFormat(String attachmentFormat) {
        switch(attachmentFormat){
            case "jpg":
            case "jpeg":
            case "png":
            case "pneg":
                break;

            case "mp4":
            case "flv":
            case "avi":
            case "mov":
            case "wmv":
                break;
        }
    }

    /**
     * Returns the frame the retriever picks when no time is given, or null when opening or
     * decoding fails. The retriever is released in finally on both outcomes, so its native
     * resources are freed either way.
     */
    private Bitmap loadVideoFrame(String path){
        MediaMetadataRetriever media = null;
        try{
            media = new MediaMetadataRetriever();
            media.setDataSource(path, new HashMap<String, String>());
            return media.getFrameAtTime();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // media is still null if the constructor itself threw, so release is skipped in that
            // case.
            if (media != null) {
                try {
                    media.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Switches on the format argument, not the stored format field. That argument must not be
     * null, because a switch on a null String throws NullPointerException. Matching is
     * case-sensitive: "JPG" falls to the default branch and clears the thumbnail.
     */
    public void loadThumbnail(String filePath,String format){
        ImageLoader imageLoader = ImageLoader.getInstance();

        switch(format){

            case "jpg":
            case "jpeg":
            case "png":
            case "pneg":
                // An empty path leaves any earlier thumbnail unchanged instead of clearing it. The
                // options honour EXIF orientation and cache the decoded image on disk and in
                // memory.
                if(!filePath.equalsIgnoreCase("")) {
                    DisplayImageOptions.Builder option = new DisplayImageOptions.Builder();
                    option.considerExifParams(true);
                    option.cacheOnDisk(true);
                    option.cacheInMemory(true);
                    setThumbnail(imageLoader.loadImageSync(filePath, option.build()));
                }
                break;

                case "mp4":
                        case "avi":
                            case "mov":
                                case "flv":
                                    case "wmv":
                                        setThumbnail(loadVideoFrame(filePath));

                                        break;

                default:
                    setThumbnail(null);
                    break;

        }

    }



    /**
     * Keys are read in order, and the first missing one throws; the exception is printed and
     * parsing stops. For example, if attachmentFormat is missing, id, name and link are set but
     * format stays null.
     */
    public Attachment(JSONObject jsonObj){
        try{//attachmentId,attachmentName,attachmentLink,attachmentFormat
            setId(jsonObj.getString("attachmentId"));
            setName(jsonObj.getString("attachmentName"));
            setLink(jsonObj.getString("attachmentLink"));
            setFormat(jsonObj.getString("attachmentFormat"));

            validateFormat(format);

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
