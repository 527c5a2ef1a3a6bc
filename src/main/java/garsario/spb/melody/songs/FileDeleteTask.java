package garsario.spb.melody.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. The result is false also when the file was not there.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        // This runs on the main thread after doInBackground.
        callback.onDeleteResult(isDeleted);
    }
}
