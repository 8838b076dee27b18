/*
 * dispatchTakePictureIntent creates an empty .jpg named by time in the photo folder, stores its
 * path in config.myPhotoPath, and starts the camera writing into it. The subclass then calls
 * addPhotoToGallery to have the media scanner index that file, or callBroadCast to scan the whole
 * folder.
 */
package sydavex.msafe2017.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import sydavex.msafe2017.clsumum.config;

/**
 * A fragment that takes photos: the camera writes to a new file under mSafe2017 on external storage,
 * whose path is kept in config.myPhotoPath, and answers the subclass's onActivityResult with 11111.
 */
public abstract class CameraTaken extends Fragment {

    protected void dispatchTakePictureIntent() {
        try {
            // Named by local time down to the second, so two photos taken within one second get
            // the same name.
            File aphoto = new File(fotoDir(), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
            aphoto.createNewFile();
            // The path is stored before the camera starts, so addPhotoToGallery can find the file
            // when the result comes back.
            config.myPhotoPath.set_path(aphoto.getAbsolutePath());
            Intent aintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            aintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(aphoto));
            startActivityForResult(aintent, 11111);
        } catch (Exception ex) {
            // Any failure, such as the file not being creatable, is only printed, and the camera
            // is not started.
            ex.printStackTrace();
        }
    }

    protected void addPhotoToGallery() {
        scan(new File(config.myPhotoPath.get_path()));
    }

    protected void callBroadCast() {
        scan(fotoDir());
    }

    private void scan(File iFile) {
        Intent aintent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        aintent.setData(Uri.fromFile(iFile));
        getActivity().sendBroadcast(aintent);
    }

    private static File fotoDir() {
        File adir = new File(Environment.getExternalStorageDirectory(), "mSafe2017");
        // mkdirs runs on every call so the folder exists before a file is created in it. Its
        // result is not checked.
        adir.mkdirs();
        return adir;
    }
}
