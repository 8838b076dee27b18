package sydavex.msafe2017.clsumum;

/**
 * Absolute path of the last photo the camera was asked to write.
 */
public class PhotoPath {
    /**
     * Empty until the first photo is requested.
     */
    private String _path = "";

    public void set_path(String _path) {
        this._path = _path;
    }

    public String get_path() {
        return _path;
    }
}
