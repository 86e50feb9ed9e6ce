/*
 * Holds one downloaded file's details for the upload list: date, time, size and names as strings,
 * the epoch time as a long, and imgsts as an int status. The constructor sets every value once,
 * and there are no setters, so callers only read them through the getters.
 */
package in.pridetra.app.focus.Model;

/**
 * One downloaded file as the upload list shows it; imgsts is its upload status.
 */
public class filePojo {

    private String date;
    private String time;
    private String filesize;
    private String filename;
    private long epochtime;
    private int imgsts;
    private String originalfilename;

    /**
     * Stores all seven arguments exactly as given, with no checks, so a null passed here comes
     * back unchanged from its getter.
     */
    public filePojo(String date, String time, String filesize, String filename, long epochtime, int imgsts, String originalfilename) {
        this.date = date;
        this.time = time;
        this.filesize = filesize;
        this.filename = filename;
        this.epochtime = epochtime;
        this.imgsts = imgsts;
        this.originalfilename = originalfilename;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getFilename() {
        return filename;
    }

    public long getEpochtime() {
        return epochtime;
    }

    public int getImgsts() {
        return imgsts;
    }

    public String getOriginalfilename() {
        return originalfilename;
    }
}
