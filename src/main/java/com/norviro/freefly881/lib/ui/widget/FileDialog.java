/*
 * Browses the file system in an AlertDialog, listing the current folder's entries, with a ".." row
 * first when the parent is writable. Tapping a folder reloads the list and reopens the dialog;
 * tapping a file notifies the file listeners. In directory mode an accept button notifies the
 * directory listeners with the current folder. A neutral button switches to a new-folder state
 * that adds a text field under the list, then creates the typed folder and moves into it.
 * currentPath and fileList are shared by loading, item clicks and the buttons, and each reopen
 * builds a fresh dialog from them.
 */
package com.norviro.freefly881.lib.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.utils.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileDialog {
    private final String TAG = getClass().getName();
    private static final String PARENT_DIR = "..";
    private final Activity activity;
    /**
     * When true, the listing shows only readable, writable folders, and the accept button appears.
     */
    private boolean selectDirectoryOption;
    /**
     * Lower-cased suffix filter on file names; null lets every file through. Folders are listed
     * regardless, outside directory mode.
     */
    private String fileEndsWith;
    private Dialog dialog;
    /**
     * Recreated on each createFileDialog and added to the list only in new-folder state.
     */
    private EditText et;

    private File currentPath;

    /**
     * Names shown in the list, indexed by item position; holds ".." at index 0 when the parent row
     * was added.
     */
    private String[] fileList;
    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
    private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();

    /**
     * @param activity
     * @param path
     */
    public FileDialog(Activity activity, File path) {
        this.activity = activity;
        currentPath = path;
        // A start path that does not exist falls back to the application media folder.
        if(!currentPath.exists()){
            currentPath = new File(Util.getApplicationBasicMediaFolder(null));
        }
        loadFileList(currentPath);
    }

    /**
     * @return file dialog
     */
    @SuppressWarnings("deprecation")
    public Dialog createFileDialog(boolean isNewFolderState) {
        dialog = null;
        // builder.show() below both builds and displays the dialog; the result is kept in dialog
        // so reopenDialog can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        // The accept button reports currentPath as it is at the moment of the press.
        if (selectDirectoryOption) {
            builder.setPositiveButton(activity.getResources().getString(R.string.file_dialog_accept),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, currentPath.getPath());
                    fireDirectorySelectedEvent(currentPath);
                }
            });
        }
        et = new EditText(activity);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(lp);
        setViewsByState(builder, isNewFolderState);
        dialog = builder.show();
        return dialog;
    }

    private void setViewsByState(AlertDialog.Builder builder, boolean isNewFolderState){
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.file_dialog_create_folder_view, null);
        builder.setView(dialogLayout);
        ListView lv = (ListView) dialogLayout.findViewById(R.id.files_list);
        // The adapter reads fileList as it is now; after a reload the dialog is rebuilt so the new
        // entries appear.
        lv.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1,
                fileList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which,
                                    long id) {
                // The position maps straight into fileList, so ".." resolves to the parent folder
                // through getChosenFile.
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                if (chosenFile.isDirectory()) {
                    loadFileList(chosenFile);
                    reopenDialog(false);
                } else fireFileSelectedEvent(chosenFile);
            }
        });
        // In new-folder state the text field becomes the list footer, the list scrolls to its end,
        // and the field takes focus.
        if(isNewFolderState){
            lv.addFooterView(et);
            lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            lv.setSelection(lv.getAdapter().getCount() - 1);
            et.requestFocusFromTouch();
            builder.setNeutralButton(activity.getResources().getString(R.string.file_dialog_ok),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // For example, currentPath "/sdcard/Music" and the typed name "Clips" give
                    // "/sdcard/Music/Clips".
                    String newFolderPath = currentPath + "/" + et.
                            getText().toString();
                    createFolderByName(newFolderPath);
                    // A folder that could not be made is not entered: the dialog reopens on the
                    // current folder.
                    loadFileList(new File(newFolderPath));
                    reopenDialog(false);
                }
            });
        } else {
            // In normal state the neutral button only reopens the dialog in new-folder state.
            builder.setNeutralButton(activity.getResources().getString(R.string.file_dialog_create_folder),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    reopenDialog(true);
                }
            });
        }
    }
    /**
     * Closes the current dialog and builds a new one from the present currentPath and fileList.
     */
    private void reopenDialog(boolean isNewFolderState){
        dialog.cancel();
        dialog.dismiss();
        showDialog(isNewFolderState);
    }
    /**
     * mkdirs also creates any missing parent folders; an existing path is left alone and the
     * result is not checked.
     */
    private void createFolderByName(String filePath){
        File newFile = new File(filePath);
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void removeFileListener(FileSelectedListener listener) {
        fileListenerList.remove(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
        // Reloads so the listing matches the new mode's filter at once.
        loadFileList(currentPath);
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        dirListenerList.add(listener);
    }

    public void removeDirectoryListener(DirectorySelectedListener listener) {
        dirListenerList.remove(listener);
    }

    /**
     * Show file dialog
     */
    public void showDialog() {
        createFileDialog(false).show();
    }
    /**
     * Show file dialog by state
     */
    public void showDialog(boolean isNewFolderState) {
        createFileDialog(isNewFolderState).show();
        // Clearing these flags lets the dialog window take focus and the input method, so the
        // keyboard can open for the folder name field.
        if(isNewFolderState){
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void fireFileSelectedEvent(final File file) {
        // ListenerList calls the handler once for each registered FileSelectedListener, passing it
        // the chosen file.
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
            @Override
            public void fireEvent(FileSelectedListener listener) {
                listener.fileSelected(file);
            }
        });
    }

    private void fireDirectorySelectedEvent(final File directory) {
        dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
            @Override
            public void fireEvent(DirectorySelectedListener listener) {
                listener.directorySelected(directory);
            }
        });
    }

    /**
     * A path that does not exist changes nothing: currentPath and fileList keep their values.
     */
    private void loadFileList(File path) {
        List<String> r = new ArrayList<String>();
        if (path.exists()) {
            this.currentPath = path;
            // ".." is offered only when the parent exists and is writable, and it is always the
            // first entry.
            if (path.getParentFile() != null && path.getParentFile().canWrite()) r.add(PARENT_DIR);
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    if (!sel.canRead()) return false;
                    // In directory mode files are hidden and only writable folders remain;
                    // otherwise folders always pass, and files must end with fileEndsWith when it
                    // is set. E.g. with ".wav", "Greeting.WAV" passes because the name is
                    // lower-cased first.
                    if (selectDirectoryOption) return (sel.isDirectory() && sel.canWrite());
                    else {
                        boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                        return endsWith || sel.isDirectory();
                    }
                }
            };
            // File.list returns null when the path is not a folder or cannot be read.
            String[] fileList1 = path.list(filter);
            Log.d(TAG, "fileList1:" + fileList1 + ", length:" + (fileList1 != null ? fileList1.length : ""));
            if(fileList1 != null) {
                for (String file : fileList1) {
                    r.add(file);
                }
                // fileList changes only here or in the else branch, so the earlier listing stays
                // until a listing of an existing path finishes.
                fileList = r.toArray(new String[]{});
            } else {
                fileList = new String[]{};
                // An unlistable path falls back to the application media folder, unless it is
                // that folder: it then stays, with an empty list.
                File mediaFolder = new File(Util.getApplicationBasicMediaFolder(null));
                if (!path.equals(mediaFolder)) {
                    loadFileList(mediaFolder);
                }
            }
        }
    }

    private File getChosenFile(String fileChosen) {
        // ".." maps to the parent folder; any other name resolves against currentPath.
        if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
        else return new File(currentPath, fileChosen);
    }

    public void setFileEndsWith(String fileEndsWith) {
        // Lower-cased once here, to match the lower-cased names compared in the filter.
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
    }

    /**
     * File selection listener.
     */
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    /**
     * Directory selection listener.
     */
    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }
}
