/*
 * Stores podcast audio as app-private files named as the given name plus ".mp3", and reads or
 * deletes them by that same name. writePodcast writes a whole recording in order on a background
 * task. writePodcastChunck writes each part at its own offset through a RandomAccessFile, so parts
 * may arrive in any order. The static fileOutputStream is shared by writePodcastChunck and
 * WriteChunkTask.
 */
package com.callazo.callazo.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OpFile {

    private static String FILE_EXTENSION = ".mp3";
    private static FileOutputStream fileOutputStream;

    /**
     * Returns as soon as the task is queued. The file is written later, and write errors are only
     * printed, never thrown to the caller.
     */
    public static void writePodcast(Context context, String name, byte[][] mp3) throws IOException {
        new WriteTask(context, name, mp3).execute();
    }

    public static void writePodcastChunck(Context context, String name, byte[] part, int position,
                                          int staticSize, boolean first) throws IOException {
        // On the first chunk, opens the file in append mode, which creates it without truncating
        // existing content. The stream is closed again just below, because the chunks themselves
        // go through the RandomAccessFile.
        if (first) {
            fileOutputStream = null;
            fileOutputStream = context.openFileOutput(name + FILE_EXTENSION, Context.MODE_APPEND);
        }

        RandomAccessFile randomAccessFile = new RandomAccessFile(context.getFileStreamPath(name + FILE_EXTENSION), "rw");
        try {
            if (first) {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            }

            Log.d("SAVING CHUNK", "position: " + position + "static size: " + staticSize + " chunk size:" + part.length);
            // The offset is position times staticSize, so position 3 with a staticSize of 65536
            // writes at byte 196608. Every part except possibly the last must be exactly
            // staticSize bytes long for the parts to line up. The product is computed in int.
            randomAccessFile.seek(position * staticSize);
            randomAccessFile.write(part);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the file is released even when the write fails and the
            // IOException is swallowed.
            randomAccessFile.close();
        }
    }

    public static FileInputStream getFilePodcst(Context context, String name) throws FileNotFoundException {
        // Throws FileNotFoundException if nothing has been saved under this name.
        return context.openFileInput(name + FILE_EXTENSION);
    }

    public static boolean deleteFilePodcast(Context context, String name) {
        Log.e("Delete File  => ", name + FILE_EXTENSION);
        // Returns false when no file was deleted.
        return context.deleteFile(name + FILE_EXTENSION);
    }

    /**
     * Takes its data through the constructor, so execute is called with no arguments and params is
     * ignored.
     */
    private static class WriteTask extends AsyncTask<Context, Void, Void> {
        private final Context context;
        private final String name;
        private final byte[][] mp3;

        public WriteTask(Context context, String name, byte[][] mp3) {
            this.context = context;
            this.name = name;
            this.mp3 = mp3;
        }

        @Override
        protected Void doInBackground(Context... params) {
            FileOutputStream fos = null;
            try {
                Log.e("Write File => ", name + FILE_EXTENSION);
                // MODE_PRIVATE replaces any existing file, and the arrays are then written back to
                // back in array order.
                fos = context.openFileOutput(name + FILE_EXTENSION, Context.MODE_PRIVATE);

                for (byte[] aMp3 : mp3) {
                    fos.write(aMp3);
                }
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Writes one chunk to the shared stream and closes it after the last chunk. If no stream is
     * open, it does nothing.
     */
    private static class WriteChunkTask extends AsyncTask<Context, Void, Void> {
        private byte[] chunk = null;
        private boolean last = false;

        public WriteChunkTask(byte[] chunk, boolean last) {
            this.chunk = chunk;
            this.last = last;
        }

        @Override
        protected Void doInBackground(Context... params) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.write(chunk);
                    if (last) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
